package app.functional.iter;

/**
 * Commonly used iterable helpers.<br>
 * See {@link AbstractIterables} for more details.
 */
public final class Iterables extends AbstractIterables {

    /**
     * Converts an IterableSource to an Iterable.
     * @param source The IterableSource to convert
     * @param <T> The source type
     * @return the resulting iterable
     */
    public static<T> Iterable<T> toIterable(IterableSource<? extends T> source){
        // Delegates to the parent class; the wildcard lets a source of any subtype of T be viewed
        // as an Iterable of T.
        return AbstractIterables.toIterable(source);
    }

}
