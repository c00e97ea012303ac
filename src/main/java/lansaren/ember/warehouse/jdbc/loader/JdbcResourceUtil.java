/*
 * Loads SQL scripts kept beside a factory class and splits them into single statements for
 * upgradeTable. The resource name comes from the factory's simple class name: the length of
 * DataLoaderFactory's simple name is cut from its end, the rest is lower-cased with dashes, and a
 * suffix is appended.
 */
package lansaren.ember.warehouse.jdbc.loader;

import lansaren.anvil.util.LangUtil;
import lansaren.ember.warehouse.api.loader.DataLoaderFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.stream.Collectors;

public class JdbcResourceUtil {

    public static String[] loadUpgradeScript(Class<? extends JdbcDataLoaderFactory> clazz, int version) {
        String script = loadResource(clazz, "-upgrade-" + version + ".sql");
        return splitIntoStatements(script);
    }

    public static String loadResource(Class<? extends JdbcDataLoaderFactory> clazz, String suffix) {
        String className = clazz.getSimpleName();
        String baseClassName = DataLoaderFactory.class.getSimpleName();
        // Assumes the name ends in that suffix, e.g. MyTableDataLoaderFactory gives MyTable; a
        // name shorter than the suffix makes substring throw.
        String prefix = className.substring(0, className.length() - baseClassName.length());

        String name = formatResourceName(prefix, suffix);
        try {
            // With no leading slash the name resolves against the class's package; a missing
            // resource yields null and ends in an exception that the catch rethrows.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(clazz.getResourceAsStream(name)))) {
                // Lines are joined with a line break, so a statement written over several lines
                // keeps its words apart.
                return reader.lines()
                    .collect(Collectors.joining("\n"));
            }
        } catch (Throwable e) {
            throw LangUtil.rethrowUnchecked(e);
        }
    }

    // converts a CamelCase prefix into a lower-case, dash-separated resource name
    private static String formatResourceName(String prefix, String suffix) {
        int length = prefix.length();
        StringBuilder builder = new StringBuilder(length + 5);
        boolean lastCharIsLower = false;
        for (int i = 0; i < length; i++) {
            char original = prefix.charAt(i);
            char lower = Character.toLowerCase(original);
            // A dash goes in only where an upper-case letter follows a lower-case one, so MyTable
            // becomes my-table while ABCTable becomes abctable.
            if (original != lower && lastCharIsLower)
                builder.append("-");

            builder.append(lower);
            lastCharIsLower = original == lower;
        }

        return builder
                .append(suffix)
                .toString();
    }

    private static String[] splitIntoStatements(String script) {
        ArrayList<String> statements = new ArrayList<>();
        // Every semicolon ends a statement, even inside a quoted literal; for example "A;\n B ;;"
        // yields A and B.
        for (String chunk : script.split(";")) {
            String statement = chunk.trim();
            if (!statement.isEmpty())
                statements.add(statement);
        }

        return statements.toArray(new String[0]);
    }

}
