// Stand-in for the outside library lansaren.anvil.util: only the member that this project calls.
package lansaren.anvil.util;

public final class LangUtil {

    private LangUtil() {
    }

    /**
     * Throws the given throwable itself, checked or not, unwrapped. Declared to return so that
     * callers can write "throw LangUtil.rethrowUnchecked(e)" where the compiler needs a throw.
     */
    public static RuntimeException rethrowUnchecked(Throwable error) {
        LangUtil.<RuntimeException>throwAs(error);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void throwAs(Throwable error) throws E {
        throw (E) error;
    }

}
