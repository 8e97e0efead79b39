package app.functional.core.util;

import functional.core.Supplier;

/**
 * Supplier helpers.
 */
public final class Suppliers {

    private Suppliers() {
    }

    /**
     * A supplier that returns what the wrapped supplier gives, typed as T.
     */
    public static <T> Supplier<T> wrap(Supplier<? extends T> supplier) {
        // Each get() calls the wrapped supplier again; nothing is cached.
        return () -> supplier.get();
    }
}
