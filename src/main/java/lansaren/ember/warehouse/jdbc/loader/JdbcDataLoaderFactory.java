/*
 * Builds JdbcDataLoader instances from configurable connection and table settings, taking every
 * SQL string and the connect URL from subclass methods. create validates settings in conclude,
 * opens a connection, optionally creates the database, then verifyTable drops, creates, upgrades
 * or rejects the table depending on whether it exists and how its stored version compares with
 * tableVersion. Only then are the select and insert statements prepared and passed with the
 * connection to the subclass create. If a step fails, whatever was opened is closed and the error
 * rethrown.
 */
package lansaren.ember.warehouse.jdbc.loader;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.anvil.util.annotation.Hashed;
import lansaren.anvil.util.annotation.Optional;
import lansaren.ember.warehouse.api.loader.DataLoaderContext;
import lansaren.ember.warehouse.api.loader.DataLoaderFactory;
import lansaren.gflog.Log;
import lansaren.gflog.LogFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Objects;

public abstract class JdbcDataLoaderFactory<T extends JdbcDataLoader> implements DataLoaderFactory<T> {

    protected static final Log LOG = LogFactory.getLog(JdbcDataLoaderFactory.class);

    /**
     * Schema version this factory expects; the no-argument constructor sets 0.
     */
    protected final int tableVersion;

    protected String host;
    @Optional protected int port;
    @Optional protected String databaseName = "ember";
    @Optional protected String tableName;
    @Optional protected String versionTableName = "version";
    @Optional protected String username;
    @Hashed @Optional protected String password;
    @Optional protected boolean createDatabase = true;
    @Optional protected boolean createTable = true;
    @Optional protected boolean dropTable = false;
    @Optional protected boolean upgradeTable = true;
    /**
     * 65536 rows per batch by default; conclude rejects zero or negative values.
     */
    @Optional protected int batchLimit = 64 * 1024;

    public JdbcDataLoaderFactory() {
        this.tableVersion = 0;
    }

    public JdbcDataLoaderFactory(String tableName, int tableVersion) {
        this.tableName = tableName;
        this.tableVersion = tableVersion;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getVersionTableName() {
        return versionTableName;
    }

    public void setVersionTableName(String versionTableName) {
        this.versionTableName = versionTableName;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isCreateDatabase() {
        return createDatabase;
    }

    public void setCreateDatabase(boolean createDatabase) {
        this.createDatabase = createDatabase;
    }

    public boolean isCreateTable() {
        return createTable;
    }

    public void setCreateTable(boolean createTable) {
        this.createTable = createTable;
    }

    public boolean isDropTable() {
        return dropTable;
    }

    public void setDropTable(boolean dropTable) {
        this.dropTable = dropTable;
    }

    public boolean isUpgradeTable() {
        return upgradeTable;
    }

    public void setUpgradeTable(boolean upgradeTable) {
        this.upgradeTable = upgradeTable;
    }

    public int getBatchLimit() {
        return batchLimit;
    }

    public void setBatchLimit(int batchLimit) {
        this.batchLimit = batchLimit;
    }

    @Override
    public T create(DataLoaderContext context) {
        // Fails before any connection is opened when host is null or batchLimit is not positive.
        conclude();

        Connection connection = null;
        PreparedStatement select = null;
        PreparedStatement insert = null;
        try {
            connection = createConnection();
            // One plain statement serves every schema step and is closed before the prepared
            // statements are made.
            try (Statement statement = connection.createStatement()) {
                createDatabase(statement);
                verifyTable(statement);
            }

            select = connection.prepareStatement(selectQuery());
            insert = connection.prepareStatement(insertQuery());
        } catch (Throwable e) {
            // Closes in reverse order of opening; entries still null are the ones never reached.
            CloseHelper.close(
                    insert,
                    select,
                    connection);

            LangUtil.rethrowUnchecked(e);
        }

        return create(
                context,
                connection,
                select,
                insert);
    }

    /**
     * Subclasses overriding this can add their own checks while keeping these two.
     */
    protected void conclude() {
        Objects.requireNonNull(host, "Host is not specified");
        if (batchLimit <= 0)
            throw new IllegalArgumentException("Batch limit should be positive: " + batchLimit);
    }

    protected Connection createConnection() throws Exception {
        return DriverManager.getConnection(connectUrl());
    }

    protected void createDatabase(Statement statement) throws Exception {
        if (createDatabase)
            statement.execute(createDatabaseQuery());
    }

    protected void verifyTable(Statement statement) throws Exception {
        boolean exists = existTable(statement);
        // With dropTable set, an existing table is dropped and built anew, so its stored version
        // is never consulted.
        if (exists && dropTable) {
            dropTable(statement);
            exists = false;
        }

        if (exists) {
            // Example: stored 1 and expected 3 upgrades through versions 2 and 3; stored 4 and
            // expected 3 goes to downgradeTable, which always throws; equal versions leave the
            // table as it is.
            int tableVersionActual = selectVersion(statement);
            if (tableVersionActual < tableVersion)
                upgradeTable(statement, tableVersionActual);
            else if (tableVersionActual > tableVersion)
                downgradeTable(statement, tableVersionActual);
        } else
            createTable(statement);
    }

    protected boolean existTable(Statement statement) throws Exception {
        ResultSet result = statement.executeQuery(existTableQuery());
        // An empty result and a false first column both count as the table being absent.
        return result.next() && result.getBoolean(1);
    }

    protected void dropTable(Statement statement) throws Exception {
        // The %s placeholders are filled by the with calls in order: database, then table.
        LOG.info("Warehouse: Database: %s. Table: %s. Dropping table...")
            .with(databaseName)
            .with(tableName);

        statement.execute(dropTableQuery());
    }

    protected void createTable(Statement statement) throws Exception {
        // Reached when the table is missing, either from the start or after a drop.
        if (!createTable)
            throw new IllegalArgumentException("Database: " + databaseName + ". Table: " + tableName + ". Table does not exist and createTable option is false");

        LOG.info("Warehouse: Database: %s. Table: %s. Creating table...")
            .with(databaseName)
            .with(tableName);

        statement.execute(createTableQuery());
        // The version table is made after the data table and stamped with tableVersion, so a new
        // table needs no upgrade scripts.
        statement.execute(createVersionTableQuery());
        updateVersion(statement, tableVersion);
    }

    protected void upgradeTable(Statement statement, int versionFrom) throws Exception {
        if (!upgradeTable)
            throw new IllegalArgumentException("Database: " + databaseName + ". Table: " + tableName + ". Table can not be upgraded because upgradeTable option is false");

        // Each step runs one script and records its version before the next, so if a statement
        // fails the stored version stays at the last completed step and a later create resumes
        // from there.
        for (int version = versionFrom; version < tableVersion; version++) {
            int versionNext = version + 1;
            LOG.info("Warehouse: Database: %s. Table: %s. Upgrading from %s to %s...")
                .with(databaseName)
                .with(tableName)
                .with(version)
                .with(versionNext);

            // Scripts are looked up per target version, for example foo-upgrade-2.sql for a
            // FooDataLoaderFactory going from 1 to 2.
            for (String statementTemplate : JdbcResourceUtil.loadUpgradeScript(getClass(), versionNext)) {
                // Only these two placeholders are replaced, and the names go in as plain text.
                String command = statementTemplate
                    .replace("${databaseName}", databaseName)
                    .replace("${tableName}", tableName);

                LOG.info("        -> %s")
                    .with(command);

                statement.execute(command);
            }

            updateVersion(statement, versionNext);

            LOG.info("Warehouse: Database: %s. Table: %s. Upgraded from %s to %s.")
                .with(databaseName)
                .with(tableName)
                .with(version)
                .with(versionNext);
        }
    }

    protected void downgradeTable(Statement statement, int versionFrom) throws Exception {
        throw new IllegalArgumentException("Database: " + databaseName + ". Table: " + tableName +
                ". Actual version: " + versionFrom + ". Expected version: " + tableVersion + ". Downgrade is not supported");
    }

    protected void updateVersion(Statement statement, int version) throws Exception {
        // Used both when a table is created and after each upgrade step, with whatever SQL the
        // subclass builds for that version.
        statement.execute(updateVersionQuery(version));
    }

    protected int selectVersion(Statement statement) throws Exception {
        ResultSet result = statement.executeQuery(selectVersionQuery());
        // A version table with no rows stops create here rather than guessing a version.
        if (!result.next())
            throw new IllegalStateException("Can't find any version records");

        return result.getInt(1);
    }

    /**
     * Receives the open connection and both prepared statements; once they are passed to a
     * JdbcDataLoader, its close is what closes them.
     */
    protected abstract T create(
            DataLoaderContext context,
            Connection connection,
            PreparedStatement select,
            PreparedStatement insert);

    protected abstract String connectUrl();

    protected abstract String createDatabaseQuery();

    protected abstract String existTableQuery();

    protected abstract String createTableQuery();

    protected abstract String dropTableQuery();

    protected abstract String createVersionTableQuery();

    protected abstract String selectVersionQuery();

    protected abstract String updateVersionQuery(int version);

    protected abstract String selectQuery();

    protected abstract String insertQuery();

}
