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
     * Wraps a supplier as a supplier of the narrower type.
     * @param supplier The supplier
     * @param <T> The supplier's type
     * @return The wrapped supplier
     */
    public static<T> Supplier<T> wrapSupplier(Supplier<? super T> supplier){
        // The wildcard lets a supplier of any supertype of T be passed in; the result is typed as
        // Supplier<T> so callers can use it where the narrower type is expected.
        return Suppliers.wrap(supplier);
    }

}
