package app.functional.iter;

/** A source of items that can be walked once per call to {@link #iterator()}. */
public interface IterableSource<T> {
    /**
     * Each call must return a new iterator, or a second walk sees nothing.
     */
    java.util.Iterator<T> iterator();
}
