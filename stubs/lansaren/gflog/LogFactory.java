// Stand-in for the outside logging library lansaren.gflog: only the members that this project calls.
package lansaren.gflog;

import java.util.logging.Logger;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new Log(Logger.getLogger(clazz.getName()));
    }

}
