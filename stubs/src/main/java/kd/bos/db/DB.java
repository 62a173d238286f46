package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the host platform's database access: here the id counter that new records share. */
public class DB {

    private static final long FIRST_ID = 1_000_000L;

    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }

    /** Starts the counter again, past every id already in use. */
    public static void resetIds(long maxIdInUse) {
        NEXT_ID.set(Math.max(FIRST_ID, maxIdInUse + 1));
    }
}
