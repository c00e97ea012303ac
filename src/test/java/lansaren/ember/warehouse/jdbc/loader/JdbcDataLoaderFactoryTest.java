/*
 * Drives the example factory and loader against a live MariaDB server named by system properties.
 * A separate admin connection, opened per test from the factory's own URL, counts rows, reads
 * versions and columns, and also breaks tables under an open loader. The tests cover first
 * creation, batching and term filtering, reopening and dropping, upgrading, refusals, setting
 * checks made before connecting, and how a failure is kept.
 */
package lansaren.ember.warehouse.jdbc.loader;

import lansaren.ember.warehouse.api.loader.DataLoaderContext;
import lansaren.ember.warehouse.jdbc.loader.example.ExampleDataLoader;
import lansaren.ember.warehouse.jdbc.loader.example.ExampleDataLoader.Row;
import lansaren.ember.warehouse.jdbc.loader.example.ExampleDataLoaderFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the factory and loader through the example's subclasses on the MariaDB that README starts,
 * each test on a database of its own.
 */
class JdbcDataLoaderFactoryTest {

    /**
     * Each server setting can be overridden with a -D system property; Integer.getInteger falls
     * back to 3306 when ember.port is absent or not a number.
     */
    private static final String HOST = System.getProperty("ember.host", "localhost");
    private static final int PORT = Integer.getInteger("ember.port", 3306);
    private static final String USER = System.getProperty("ember.user", "ember");
    private static final String PASSWORD = System.getProperty("ember.password", "ember");
    private static final DataLoaderContext TERM_1 = new DataLoaderContext(1);

    /**
     * Opened fresh for every test; its URL names no database, so every statement it runs qualifies
     * names with the test's database.
     */
    private Connection admin;

    @BeforeEach
    void connect() throws SQLException {
        admin = DriverManager.getConnection(settings().connectUrl());
    }

    @AfterEach
    void disconnect() throws SQLException {
        admin.close();
    }

    @Test
    void opensOnANewDatabase() throws SQLException {
        ExampleDataLoader loader = factory("ember_test_open").create(TERM_1);
        try {
            assertEquals(Long.MIN_VALUE, loader.select());
        } finally {
            loader.close();
        }
        assertEquals(0, query("SELECT COUNT(*) FROM ember_test_open.example"));
        assertEquals(2, version("ember_test_open"));
    }

    /**
     * With a batch limit of 2 the first two appends reach the limit and show up for the admin
     * connection before any commit. The third stays pending until commit, and select then gives
     * the maximum 3 rather than the last appended 2. Term 2's sequence 99 does not leak into term
     * 1's select, and close sends both term 2's row and the pending fourth row.
     */
    @Test
    void loadsInBatchesAndSelectsItsOwnTerm() throws SQLException {
        JdbcDataLoaderFactory<ExampleDataLoader> factory = factory("ember_test_load");
        factory.setBatchLimit(2);
        ExampleDataLoader other = factory.create(new DataLoaderContext(2));
        other.append(new Row(99, "other term"));
        other.close();
        assertEquals(1, rows("ember_test_load", 2));

        ExampleDataLoader loader = factory.create(TERM_1);
        try {
            loader.append(new Row(1, "a"));
            loader.append(new Row(3, "b"));
            assertEquals(2, rows("ember_test_load", 1));
            loader.append(new Row(2, "c"));
            assertEquals(2, rows("ember_test_load", 1));
            loader.commit(true);
            assertEquals(3, rows("ember_test_load", 1));
            assertEquals(3, loader.select());
            loader.append(new Row(4, "d"));
        } finally {
            loader.close();
        }
        assertEquals(4, rows("ember_test_load", 1));
    }

    /**
     * A reopened loader sees the rows an earlier one left, while setDropTable makes the next
     * create start from an empty table.
     */
    @Test
    void reopensKeepingRowsAndDropsToStartEmpty() throws SQLException {
        JdbcDataLoaderFactory<ExampleDataLoader> factory = factory("ember_test_reopen");
        ExampleDataLoader loader = factory.create(TERM_1);
        loader.append(new Row(5, "kept"));
        loader.close();
        loader = factory.create(TERM_1);
        assertEquals(5, loader.select());
        loader.close();

        // The dropped table is made at the current version, so this recorded version is replaced.
        execute("UPDATE ember_test_reopen.version SET version = ?", 1);
        factory.setDropTable(true);
        loader = factory.create(TERM_1);
        assertEquals(Long.MIN_VALUE, loader.select());
        loader.close();
        assertEquals(2, version("ember_test_reopen"));
    }

    /**
     * The table is built as it stood at version 1 without a text column, so reaching version 2
     * must add that column.
     */
    @Test
    void upgradesAnOlderTable() throws SQLException {
        JdbcDataLoaderFactory<ExampleDataLoader> factory = factory("ember_test_upgrade");
        tableAtVersionOne(factory, 1);
        factory.create(TERM_1).close();

        assertEquals(2, version("ember_test_upgrade"));
        assertEquals(1, query("SELECT COUNT(*) FROM information_schema.columns" +
                " WHERE table_schema = ? AND table_name = ? AND column_name = ?", "ember_test_upgrade", "example", "text"));
    }

    /**
     * Settings persist across the four calls, so createTable stays false throughout; from the
     * second call on, the table made by tableAtVersionOne is what each create meets. The cases run
     * in order: missing table, recorded 3 above the expected 2, recorded 1 with upgrades off, then
     * no version row at all.
     */
    @Test
    void refusesTablesItCannotUse() throws SQLException {
        JdbcDataLoaderFactory<ExampleDataLoader> factory = factory("ember_test_refuse");
        factory.setCreateTable(false);
        assertRefused(factory, "Table does not exist and createTable option is false");

        tableAtVersionOne(factory, 3);
        assertRefused(factory, "Actual version: 3. Expected version: 2. Downgrade is not supported");

        execute("UPDATE ember_test_refuse.version SET version = ?", 1);
        factory.setUpgradeTable(false);
        assertRefused(factory, "Table can not be upgraded because upgradeTable option is false");

        execute("DELETE FROM ember_test_refuse.version");
        assertRefused(factory, "Can't find any version records");
    }

    /**
     * The overriding createConnection fails the test if reached, so each expected exception proves
     * the settings were checked first. A missing host gives NullPointerException, and a batch
     * limit of 0 gives IllegalArgumentException.
     */
    @Test
    void checksSettingsBeforeConnecting() {
        JdbcDataLoaderFactory<ExampleDataLoader> factory = new ExampleDataLoaderFactory() {
            @Override
            protected Connection createConnection() {
                throw new AssertionError("connected before the settings were checked");
            }
        };
        assertEquals("Host is not specified", assertThrows(NullPointerException.class, () -> factory.create(TERM_1)).getMessage());

        factory.setHost(HOST);
        factory.setBatchLimit(0);
        assertEquals("Batch limit should be positive: 0",
                assertThrows(IllegalArgumentException.class, () -> factory.create(TERM_1)).getMessage());
    }

    /**
     * Dropping the table under the loader makes commit throw. The test then expects that very
     * exception object back from append, select and a second commit, and expects close to shut the
     * connection anyway.
     */
    @Test
    void keepsAFailedCommit() throws SQLException {
        ExampleDataLoader loader = factory("ember_test_commit").create(TERM_1);
        loader.append(new Row(1, "a"));
        execute("DROP TABLE ember_test_commit.example");

        SQLException error = assertThrows(SQLException.class, () -> loader.commit(true));
        assertSame(error, assertThrows(SQLException.class, () -> loader.append(new Row(2, "b"))));
        assertSame(error, assertThrows(SQLException.class, loader::select));
        assertSame(error, assertThrows(SQLException.class, () -> loader.commit(true)));
        loader.close();
        assertTrue(loader.connection.isClosed());
    }

    /**
     * After the select fails the table is restored, yet commit still rethrows the first error, and
     * close leaves the pending row unsent: 0 rows for term 1.
     */
    @Test
    void keepsAFailedSelectAndClosesWithoutSending() throws SQLException {
        ExampleDataLoader loader = factory("ember_test_select").create(TERM_1);
        loader.append(new Row(1, "pending"));
        execute("RENAME TABLE ember_test_select.example TO ember_test_select.away");
        SQLException error = assertThrows(SQLException.class, loader::select);
        execute("RENAME TABLE ember_test_select.away TO ember_test_select.example");

        assertSame(error, assertThrows(SQLException.class, () -> loader.commit(true)));
        loader.close();
        assertTrue(loader.connection.isClosed());
        assertEquals(0, rows("ember_test_select", 1));
    }

    // A factory on a database of the test's own, dropped first so that every run starts afresh.
    private JdbcDataLoaderFactory<ExampleDataLoader> factory(String database) throws SQLException {
        // Dropping first also clears whatever a failed earlier run left behind.
        execute("DROP DATABASE IF EXISTS " + database);
        JdbcDataLoaderFactory<ExampleDataLoader> factory = settings();
        factory.setDatabaseName(database);
        return factory;
    }

    // The example's factory pointed at the test server; its URL also serves the test's own connection.
    private static JdbcDataLoaderFactory<ExampleDataLoader> settings() {
        JdbcDataLoaderFactory<ExampleDataLoader> factory = new ExampleDataLoaderFactory();
        factory.setHost(HOST);
        factory.setPort(PORT);
        factory.setUsername(USER);
        factory.setPassword(PASSWORD);
        return factory;
    }

    // The example's table as it was at version 1, without the text column, in the factory's own
    // version table.
    private void tableAtVersionOne(JdbcDataLoaderFactory<ExampleDataLoader> factory, int recordedVersion) throws SQLException {
        // Uses the factory's own database and version-table statements, so the names match what
        // create looks for.
        execute(factory.createDatabaseQuery());
        execute("CREATE TABLE " + factory.getDatabaseName() + ".example (term BIGINT NOT NULL, sequence BIGINT NOT NULL)");
        execute(factory.createVersionTableQuery());
        // Takes the version as a parameter so that a test can record one above the factory's own,
        // such as 3.
        execute(factory.updateVersionQuery(recordedVersion));
    }

    /**
     * Accepts any RuntimeException and checks only the message's ending, with the full message
     * shown on failure.
     */
    private static void assertRefused(JdbcDataLoaderFactory<ExampleDataLoader> factory, String reason) {
        String message = assertThrows(RuntimeException.class, () -> factory.create(TERM_1)).getMessage();
        assertTrue(message.endsWith(reason), message);
    }

    /**
     * Reads the version row of the example table from that database's version table.
     */
    private long version(String database) throws SQLException {
        return query("SELECT version FROM " + database + ".version WHERE table_name = ?", "example");
    }

    /**
     * Counts the rows stored for one term in that database's example table.
     */
    private long rows(String database, long term) throws SQLException {
        return query("SELECT COUNT(*) FROM " + database + ".example WHERE term = ?", term);
    }

    /**
     * Asserts a row came back, so a missing row fails the test instead of reading as 0, then
     * returns the first column as a long.
     */
    private long query(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values); ResultSet result = statement.executeQuery()) {
            assertTrue(result.next(), sql);
            return result.getLong(1);
        }
    }

    private void execute(String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = prepare(sql, values)) {
            statement.execute();
        }
    }

    /**
     * Binds the values in order to parameters 1, 2 and so on; the caller closes the returned
     * statement.
     */
    private PreparedStatement prepare(String sql, Object... values) throws SQLException {
        PreparedStatement statement = admin.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            statement.setObject(i + 1, values[i]);
        return statement;
    }

}
