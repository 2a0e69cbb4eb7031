// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.transaction.base;

import java.util.ArrayList;

import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;

/**
 * Takes one snapshot per open transaction level before the first change at that level. An abort
 * restores it; a nested commit hands it to the parent level; the outermost commit calls
 * onFinalCommit once.
 */
public abstract class SnapshotParticipant<T> {
    private final ArrayList<T> snapshots = new ArrayList<>();

    protected abstract T createSnapshot();

    protected abstract void readSnapshot(T snapshot);

    protected void onFinalCommit() {}

    public void updateSnapshots(TransactionContext transaction) {
        int depth = transaction.nestingDepth();
        while (snapshots.size() <= depth) snapshots.add(null);
        if (snapshots.get(depth) != null) return;
        T snapshot = createSnapshot();
        if (snapshot == null) throw new IllegalStateException("createSnapshot returned null");
        snapshots.set(depth, snapshot);
        transaction.addCloseCallback(this::closed);
    }

    private void closed(TransactionContext transaction, boolean committed) {
        int depth = transaction.nestingDepth();
        // Replaced or restored snapshots are simply dropped here; Fabric API also hands each
        // discarded snapshot to releaseSnapshot.
        T snapshot = snapshots.set(depth, null);
        if (!committed) readSnapshot(snapshot);
        else if (depth == 0) transaction.addOuterCloseCallback(this::onFinalCommit);
        else if (snapshots.get(depth - 1) == null) {
            snapshots.set(depth - 1, snapshot);
            transaction.getOpenTransaction(depth - 1).addCloseCallback(this::closed);
        }
    }
}
