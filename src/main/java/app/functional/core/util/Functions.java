package app.functional.core.util;

import functional.core.Supplier;

/**
 * Utility classes for general functions
 */
public final class Functions extends AbstractFunctions {

    /**
     * Returns the empty value.
     * @return The empty value
     */
    public static Object emptyValue(){
        return AbstractFunctions.emptyValue();
    }

    /**
     * Wraps a supplier as a supplier of the wider type.
     * @param supplier The supplier
     * @param <T> The wrapped supplier's type
     * @return The wrapped supplier
     */
    public static<T> Supplier<T> wrapSupplier(Supplier<? extends T> supplier){
        // The wildcard lets a supplier of any subtype of T be passed in; the result is typed as
        // Supplier<T> so callers can use it where the wider type is expected.
        return Suppliers.wrap(supplier);
    }

}
