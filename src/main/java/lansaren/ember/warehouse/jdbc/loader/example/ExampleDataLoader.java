/*
 * Binds each example row into the insert statement, putting the loader's term before the row's own
 * sequence and text.
 */
package lansaren.ember.warehouse.jdbc.loader.example;

import lansaren.ember.warehouse.jdbc.loader.JdbcDataLoader;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * Stores each row with the loader's term.
 */
public class ExampleDataLoader extends JdbcDataLoader<ExampleDataLoader.Row> {

    public record Row(long sequence, String text) {
    }

    public ExampleDataLoader(
            Connection connection,
            PreparedStatement select,
            PreparedStatement insert,
            long term,
            int batchLimit) {

        super(connection, select, insert, term, batchLimit);
    }

    @Override
    protected void doAppend(PreparedStatement insert, Row row) throws Exception {
        // Parameter order 1, 2, 3 must match the columns term, sequence, text of the factory's
        // insert query; doAppend only binds them and sends nothing itself.
        insert.setLong(1, term);
        insert.setLong(2, row.sequence());
        insert.setString(3, row.text());
    }

}
