/*
 * Supplies the MariaDB statements that the generic JDBC factory runs to create the database, to
 * create, drop and version the table named example, and then to select and insert rows. The tests
 * expect that table at version 2, the number passed up with the name. Every query qualifies its
 * names with the database, since the connection URL names none.
 */
package lansaren.ember.warehouse.jdbc.loader.example;

import lansaren.ember.warehouse.api.loader.DataLoaderContext;
import lansaren.ember.warehouse.jdbc.loader.JdbcDataLoaderFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * A caller's factory for MariaDB. Its upgrade scripts are example-upgrade-N.sql beside it.
 */
public class ExampleDataLoaderFactory extends JdbcDataLoaderFactory<ExampleDataLoader> {

    public ExampleDataLoaderFactory() {
        super("example", 2);
    }

    @Override
    protected ExampleDataLoader create(
            DataLoaderContext context,
            Connection connection,
            PreparedStatement select,
            PreparedStatement insert) {

        // Hands the factory's current batch limit and the context's term to a loader built over
        // the given connection and statements.
        return new ExampleDataLoader(connection, select, insert, context.getTerm(), batchLimit);
    }

    @Override
    protected String connectUrl() {
        // Port 0 means MariaDB's own.
        return "jdbc:mariadb://" + host + ":" + (port == 0 ? 3306 : port) +
                "/?user=" + username + "&password=" + password;
    }

    @Override
    protected String createDatabaseQuery() {
        return "CREATE DATABASE IF NOT EXISTS " + databaseName;
    }

    @Override
    protected String existTableQuery() {
        // Yields 1 when the table is in the database and 0 otherwise, as a comparison result.
        return "SELECT COUNT(*) > 0 FROM information_schema.tables" +
                " WHERE table_schema = '" + databaseName + "' AND table_name = '" + tableName + "'";
    }

    @Override
    protected String createTableQuery() {
        return "CREATE TABLE " + databaseName + "." + tableName +
                " (term BIGINT NOT NULL, sequence BIGINT NOT NULL, text VARCHAR(255))";
    }

    @Override
    protected String dropTableQuery() {
        return "DROP TABLE " + databaseName + "." + tableName;
    }

    // One version table serves every table of the database, a row each.
    @Override
    protected String createVersionTableQuery() {
        return "CREATE TABLE IF NOT EXISTS " + databaseName + "." + versionTableName +
                " (table_name VARCHAR(64) PRIMARY KEY, version INT NOT NULL)";
    }

    @Override
    protected String selectVersionQuery() {
        return "SELECT version FROM " + databaseName + "." + versionTableName +
                " WHERE table_name = '" + tableName + "'";
    }

    @Override
    protected String updateVersionQuery(int version) {
        // REPLACE removes any row with the same table_name key before inserting, so recording 2
        // over 1 leaves one row reading 2.
        return "REPLACE INTO " + databaseName + "." + versionTableName +
                " (table_name, version) VALUES ('" + tableName + "', " + version + ")";
    }

    // Grouped, so that a term with no rows gives no row rather than a null maximum.
    @Override
    protected String selectQuery() {
        // For term 1 holding sequences 1, 3 and 2 this gives 3; for a term with no rows it gives
        // an empty result, and the tests then see Long.MIN_VALUE from select.
        return "SELECT MAX(sequence) FROM " + databaseName + "." + tableName + " WHERE term = ? GROUP BY term";
    }

    @Override
    protected String insertQuery() {
        return "INSERT INTO " + databaseName + "." + tableName + " (term, sequence, text) VALUES (?, ?, ?)";
    }

}
