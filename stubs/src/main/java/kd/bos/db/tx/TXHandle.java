package kd.bos.db.tx;

/** Stand-in for the host platform's transaction handle: closing it ends nothing more. */
public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
