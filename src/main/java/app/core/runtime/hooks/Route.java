package app.core.runtime.hooks;

/** A request-processing type that the hooks pass through; it carries no members of its own here. */
public interface Route {
}
