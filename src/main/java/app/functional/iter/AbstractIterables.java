package app.functional.iter;

/**
 * Iterable helpers shared by {@link Iterables}.
 */
public class AbstractIterables {

    /**
     * Views the source as an Iterable: each for-each loop walks a fresh iterator of the source.
     */
    @SuppressWarnings("unchecked")
    public static <T> Iterable<T> toIterable(IterableSource<? extends T> source) {
        // Unchecked cast: an Iterator over a subtype of T only ever yields T values.
        return () -> (java.util.Iterator<T>) source.iterator();
    }
}
