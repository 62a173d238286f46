package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host platform's database access: the id counter that new records share, and
 * raw SQL on an in-memory H2 database whose tables come from schema.sql.
 */
public class DB {

    private static final long FIRST_ID = 1_000_000L;

    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);

    private static Connection connection;

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }

    /** Starts the counter again past every id already in use, and the database with empty tables. */
    public static void reset(long maxIdInUse) {
        NEXT_ID.set(Math.max(FIRST_ID, maxIdInUse + 1));
        try (Statement statement = connection().createStatement();
                InputStream schema = DB.class.getResourceAsStream("/schema.sql");
                Scanner scanner = new Scanner(schema, StandardCharsets.UTF_8.name())) {
            statement.execute("DROP ALL OBJECTS");
            statement.execute(scanner.useDelimiter("\\A").next());
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection to the stand-in database. */
    public static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:hsbs;DB_CLOSE_DELAY=-1");
        }
        return connection;
    }
}
