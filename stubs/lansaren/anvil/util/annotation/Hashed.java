// Stand-in for the outside library lansaren.anvil.util: a marker that nothing here reads or decodes.
package lansaren.anvil.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a secret setting.
 */
@Target(ElementType.FIELD)
public @interface Hashed {
}
