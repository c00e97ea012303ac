// Stand-in for the outside logging library lansaren.gflog: one message being filled in.
package lansaren.gflog;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogEntry {

    private static final String PLACEHOLDER = "%s";

    private final Logger logger;
    private final String template;
    private final StringBuilder message = new StringBuilder();
    private int position;

    LogEntry(Logger logger, String template) {
        this.logger = logger;
        this.template = template;
        writeWhenFilled();
    }

    /**
     * Fills the next placeholder. The message is written once the last one is filled.
     */
    public LogEntry with(Object value) {
        int placeholder = template.indexOf(PLACEHOLDER, position);
        if (placeholder < 0)
            throw new IllegalStateException("No placeholder left in: " + template);

        message.append(template, position, placeholder).append(value);
        position = placeholder + PLACEHOLDER.length();
        writeWhenFilled();
        return this;
    }

    private void writeWhenFilled() {
        if (template.indexOf(PLACEHOLDER, position) < 0)
            logger.logp(Level.INFO, logger.getName(), null, message.append(template, position, template.length()).toString());
    }

}
