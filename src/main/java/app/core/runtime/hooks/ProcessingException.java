package app.core.runtime.hooks;

/** Thrown by a Processor that could not process the engine's work. */
public class ProcessingException extends Exception {
    /**
     * Keeps the underlying failure as the cause, so its stack trace survives.
     */
    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
