// Stand-in for the outside library lansaren.anvil.util: a marker that nothing here reads.
package lansaren.anvil.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a setting that may be left at its default.
 */
@Target(ElementType.FIELD)
public @interface Optional {
}
