// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Nested transactions of one thread. Closing without commit rolls back everything its participants
 * recorded; only one outer transaction may be open at a time and they close innermost first.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<Transaction> CURRENT = new ThreadLocal<>();
    private final Transaction parent;
    private final int depth;
    private final List<CloseCallback> closeCallbacks = new ArrayList<>();
    private final List<Runnable> outerCallbacks;
    private boolean open = true;

    private Transaction(Transaction parent) {
        this.parent = parent;
        this.depth = parent == null ? 0 : parent.depth + 1;
        this.outerCallbacks = parent == null ? new ArrayList<>() : parent.outerCallbacks;
        CURRENT.set(this);
    }

    public static Transaction openOuter() {
        if (CURRENT.get() != null) throw new IllegalStateException("A transaction is already open on this thread");
        return new Transaction(null);
    }

    /** Opens a nested transaction of the given one, or an outer one when it is null. */
    public static Transaction openNested(TransactionContext maybeParent) {
        return maybeParent == null ? openOuter() : maybeParent.openNested();
    }

    @Override public Transaction openNested() {
        checkCurrent();
        return new Transaction(this);
    }

    @Override public int nestingDepth() { return depth; }

    @Override public void addCloseCallback(CloseCallback callback) { checkCurrent(); closeCallbacks.add(callback); }

    @Override public void addOuterCloseCallback(Runnable afterCommit) { outerCallbacks.add(afterCommit); }

    @Override public Transaction getOpenTransaction(int depth) {
        Transaction t = this;
        while (t.depth > depth) t = t.parent;
        if (t.depth != depth || !t.open) throw new IllegalStateException("No open transaction at depth " + depth);
        return t;
    }

    public void commit() { close(true); }

    @Override public void close() { if (open) close(false); }

    private void checkCurrent() {
        if (!open || CURRENT.get() != this) throw new IllegalStateException("Transaction is not the innermost open one");
    }

    private void close(boolean committed) {
        checkCurrent();
        open = false;
        // Close callbacks may register on the parent (a committed snapshot moves up), so it is current first.
        CURRENT.set(parent);
        try {
            // An abort undoes changes newest first; a commit hands them on (or finishes them) in order.
            for (int i = 0; i < closeCallbacks.size(); i++)
                closeCallbacks.get(committed ? i : closeCallbacks.size() - 1 - i).onClose(this, committed);
        } finally {
            if (parent == null) {
                // Outer callbacks run only after a commit and are dropped on abort; Fabric API
                // calls every outer close callback with the result either way.
                List<Runnable> after = committed ? List.copyOf(outerCallbacks) : List.of();
                outerCallbacks.clear();
                after.forEach(Runnable::run);
            }
        }
    }
}
