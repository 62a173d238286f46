package kd.bos.db.tx;

/** Stand-in for the host platform's transactions: the store is in memory, so a new transaction is a plain handle. */
public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
