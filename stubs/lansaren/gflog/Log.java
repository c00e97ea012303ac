// Stand-in for the outside logging library lansaren.gflog: writes through java.util.logging.
package lansaren.gflog;

import java.util.logging.Logger;

public final class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    /**
     * Starts an entry whose %s placeholders are filled by its with calls, in order.
     */
    public LogEntry info(String template) {
        return new LogEntry(logger, template);
    }

}
