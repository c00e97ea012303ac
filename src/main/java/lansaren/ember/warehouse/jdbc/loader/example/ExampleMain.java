/*
 * Configures the example factory from the arguments, makes one loader for the given term and
 * streams parsed lines into it, committing once after the last line and closing the loader in
 * every case.
 */
package lansaren.ember.warehouse.jdbc.loader.example;

import lansaren.ember.warehouse.api.loader.DataLoaderContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Arguments: host port username password term. Reads rows "sequence text" from standard input and
 * loads them for the term, printing the latest sequence before and after.
 */
public class ExampleMain {

    public static void main(String[] args) throws IOException {
        ExampleDataLoaderFactory factory = new ExampleDataLoaderFactory();
        factory.setHost(args[0]);
        factory.setPort(Integer.parseInt(args[1]));
        factory.setUsername(args[2]);
        factory.setPassword(args[3]);

        ExampleDataLoader loader = factory.create(new DataLoaderContext(Long.parseLong(args[4])));
        try {
            // Prints Long.MIN_VALUE when the term has no rows yet.
            System.out.println(loader.select());

            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isBlank())
                    continue;

                // At most two fields: "7 red fox" gives sequence 7 and text "red fox", while "7"
                // alone gives an empty text; a non-numeric first field throws
                // NumberFormatException.
                String[] fields = line.trim().split("\\s+", 2);
                loader.append(new ExampleDataLoader.Row(Long.parseLong(fields[0]), fields.length > 1 ? fields[1] : ""));
            }

            loader.commit(true);
            System.out.println(loader.select());
        } finally {
            loader.close();
        }
    }

}
