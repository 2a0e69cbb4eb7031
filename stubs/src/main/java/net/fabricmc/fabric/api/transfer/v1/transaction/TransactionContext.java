// Stand-in for Fabric API: written from this mod's calls; not the real class.
package net.fabricmc.fabric.api.transfer.v1.transaction;

/** An open transaction as storages see it; the mod only passes it on. */
public interface TransactionContext {
    int nestingDepth();

    Transaction openNested();

    /** Runs when this transaction closes: newest first on abort, in registration order on commit. */
    void addCloseCallback(CloseCallback callback);

    /** Runs once the outermost transaction has closed, when new transactions may be opened again. */
    void addOuterCloseCallback(Runnable afterCommit);

    Transaction getOpenTransaction(int depth);

    interface CloseCallback {
        void onClose(TransactionContext transaction, boolean committed);
    }
}
