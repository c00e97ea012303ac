package lansaren.ember.warehouse.jdbc.loader;

import lansaren.ember.warehouse.jdbc.loader.example.ExampleDataLoaderFactory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class JdbcResourceUtilTest {

    static class FooBarDataLoaderFactory extends ExampleDataLoaderFactory {
    }

    static class ABCFooDataLoaderFactory extends ExampleDataLoaderFactory {
    }

    @Test
    void findsScriptsByNameAndSplitsThemIntoStatements() {
        // foo-bar-upgrade-3.sql: a blank statement is dropped, and one over two lines stays whole.
        assertArrayEquals(new String[] {"CREATE TABLE a (x INT)", "ALTER TABLE a\n    ADD COLUMN y INT"},
                JdbcResourceUtil.loadUpgradeScript(FooBarDataLoaderFactory.class, 3));
        // abcfoo-upgrade-1.sql: no dash inside a run of capitals.
        assertArrayEquals(new String[] {"SELECT 1"},
                JdbcResourceUtil.loadUpgradeScript(ABCFooDataLoaderFactory.class, 1));
    }

}
