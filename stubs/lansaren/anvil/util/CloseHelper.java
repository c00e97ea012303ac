// Stand-in for the outside library lansaren.anvil.util: only the member that this project calls.
package lansaren.anvil.util;

public final class CloseHelper {

    private CloseHelper() {
    }

    /**
     * Closes each argument in the order given, skipping nulls. A failure to close one is dropped, so
     * it neither stops the rest nor replaces an exception that the caller is already throwing.
     */
    public static void close(AutoCloseable... closeables) {
        for (AutoCloseable closeable : closeables) {
            if (closeable == null)
                continue;

            try {
                closeable.close();
            } catch (Throwable ignored) {
                // nothing more can be done with a resource that does not close
            }
        }
    }

}
