/*
 * Single-method contract: run against an engine, returning an untyped result.
 */
package hooks.handler;

import app.core.runtime.hooks.Engine;
import app.core.runtime.hooks.ProcessingException;

public interface Processor {
    Object process(Engine engine) throws ProcessingException;
}
