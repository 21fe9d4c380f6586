// Stand-in for the platform's transaction handle: a rollback mark need not undo here; closing throws nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
