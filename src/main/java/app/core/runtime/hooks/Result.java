package app.core.runtime.hooks;

/** The result of one processing stage, handed from hook to hook. */
public interface Result<T> {
}
