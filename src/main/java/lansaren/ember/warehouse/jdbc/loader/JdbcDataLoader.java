/*
 * Buffers rows into a JDBC batch written through one insert statement, and reads a single long
 * through a select statement bound to a fixed term. A subclass fills the insert parameters per row
 * in doAppend; append then batches the row and commits once batchLimit rows are pending. Once
 * select or commit fails, the error is kept and every later select, append or commit first hands
 * it to LangUtil.rethrowUnchecked. close commits pending rows unless an error was kept, then
 * closes both statements and the connection.
 */
package lansaren.ember.warehouse.jdbc.loader;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.LangUtil;
import lansaren.ember.warehouse.api.loader.DataLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public abstract class JdbcDataLoader<T> implements DataLoader<T> {

    protected final Connection connection;
    protected final PreparedStatement select;
    protected final PreparedStatement insert;

    protected final long term;
    protected final int batchLimit;

    protected int batchSize;
    /**
     * First failure seen by select or commit; failures inside append are rethrown without being
     * stored here.
     */
    protected Throwable error;

    public JdbcDataLoader(
            Connection connection,
            PreparedStatement select,
            PreparedStatement insert,
            long term,
            int batchLimit) {

        this.connection = connection;
        this.select = select;
        this.insert = insert;

        this.term = term;
        this.batchLimit = batchLimit;
    }

    @Override
    public long select() {
        if (error != null)
            LangUtil.rethrowUnchecked(error);

        try {
            return doSelect();
        } catch (Throwable e) {
            error = e;

            throw LangUtil.rethrowUnchecked(e);
        }
    }

    protected long doSelect() throws Exception {
        select.setLong(1, term);
        ResultSet result = select.executeQuery();

        // Only the first column of the first row is read; an empty result gives Long.MIN_VALUE.
        return result.next() ? result.getLong(1) : Long.MIN_VALUE;
    }

    @Override
    public void append(T data) {
        if (error != null)
            LangUtil.rethrowUnchecked(error);

        try {
            doAppend(insert, data);
            insert.addBatch();

            // With batchLimit 3, the third append raises batchSize to 3 and flushes the batch.
            if (++batchSize >= batchLimit)
                commit(true);
        } catch (Exception e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    protected abstract void doAppend(PreparedStatement insert, T data) throws Exception;

    @Override
    public void commit(boolean hard) {
        if (error != null)
            LangUtil.rethrowUnchecked(error);

        if (batchSize > 0) {
            // The count is cleared before executeBatch, so a failed batch is not counted again on
            // a later commit.
            batchSize = 0;
            try {
                insert.executeBatch();
            } catch (Throwable e) {
                error = e;
                LangUtil.rethrowUnchecked(e);
            }
        }
    }

    @Override
    public void close() {
        try {
            if (error == null)
                commit(true);
        } finally {
            // Runs even when the final commit throws, closing in reverse of the order the factory
            // opened them.
            CloseHelper.close(
                    insert,
                    select,
                    connection);
        }
    }

}
