// Stand-in for the platform's transaction handle: remembers a rollback mark; closing throws nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
