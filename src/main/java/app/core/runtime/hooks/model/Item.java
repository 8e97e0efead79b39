package app.core.runtime.hooks.model;

/** One item of a request, as filtered by the hooks. */
public interface Item {
}
