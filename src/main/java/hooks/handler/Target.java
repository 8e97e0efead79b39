package hooks.handler;

/** The target that a request is applied to. */
public interface Target {
}
