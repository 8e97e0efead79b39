package app.functional.core.util;

/**
 * Function helpers shared by {@link Functions}.
 */
public class AbstractFunctions {

    /**
     * The empty value: null.
     */
    public static Object emptyValue() {
        // Returned as Object so that any reference type can take it after a cast.
        return null;
    }
}
