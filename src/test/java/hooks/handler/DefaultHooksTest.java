/*
 * Checks that DefaultHooks' hook methods hand back exactly the object they are given, and that a
 * Processor lambda can throw the checked ProcessingException with its message and cause kept
 * intact.
 */
package hooks.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.core.runtime.hooks.ProcessingException;
import app.core.runtime.hooks.Result;
import app.core.runtime.hooks.model.Item;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DefaultHooksTest {

    /**
     * The empty anonymous subclass adds no overrides, so every call below reaches DefaultHooks'
     * own methods.
     */
    private final DefaultHooks hooks = new DefaultHooks() { };

    @Test
    public void hooksPassTheirInputThroughUnchanged() {
        List<Item> items = new ArrayList<>();
        // assertSame checks identity, so a copy of the list would fail here.
        assertSame(items, hooks.filterItems(null, null, items));
        Result<?> result = new Result<Object>() { };
        assertSame(result, hooks.applyRequestResult(null, null, result));
        assertNull(hooks.applyRouteResult(null, null, null, null));
    }

    @Test
    public void aProcessorLambdaThrowsTheCheckedProcessingException() {
        RuntimeException cause = new IllegalStateException("engine stopped");
        Processor processor = engine -> {
            throw new ProcessingException("could not process", cause);
        };
        try {
            processor.process(null);
            // Reached only if process returns normally instead of throwing.
            fail("no exception");
        } catch (ProcessingException e) {
            assertSame(cause, e.getCause());
            assertEquals("could not process", e.getMessage());
        }
    }
}
