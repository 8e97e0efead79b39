package app.functional.core.util;

import functional.core.Supplier;

/**
 * Supplier helpers.
 */
public final class Suppliers {

    private Suppliers() {
    }

    /**
     * A supplier that returns what the wrapped supplier gives, typed as T. The caller vouches that
     * the wrapped supplier only gives values of T.
     */
    @SuppressWarnings("unchecked")
    public static <T> Supplier<T> wrap(Supplier<? super T> supplier) {
        return () -> (T) supplier.get();
    }
}
