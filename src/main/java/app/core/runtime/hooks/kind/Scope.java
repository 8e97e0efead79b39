package app.core.runtime.hooks.kind;

/** A kind that a hook stage is applied for. */
public interface Scope {
}
