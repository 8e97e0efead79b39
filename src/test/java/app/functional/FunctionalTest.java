/*
 * Checks two functional helpers: Iterables.toIterable turns an IterableSource, here a list's
 * iterator method, into something a for-each loop can read, and Functions.wrapSupplier adapts a
 * Supplier<String> to a Supplier<Object>.
 */
package app.functional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.functional.core.util.Functions;
import app.functional.iter.IterableSource;
import app.functional.iter.Iterables;
import functional.core.Supplier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;

public class FunctionalTest {

    @Test
    public void toIterableYieldsTheSourceItemsInOrder() {
        List<Integer> source = Arrays.asList(3, 1, 2);
        IterableSource<Integer> integers = source::iterator;
        List<Number> seen = new ArrayList<>();
        // The explicit <Number> reads an IterableSource<Integer> as Number elements, keeping the
        // source's order.
        for (Number n : Iterables.<Number>toIterable(integers)) {
            seen.add(n);
        }
        assertEquals(Arrays.<Number>asList(3, 1, 2), seen);
        // An empty source must give an iterator with no items.
        assertFalse(Iterables.toIterable(Collections.emptyList()::iterator).iterator().hasNext());
    }

    @Test
    public void wrapSupplierGivesWhatTheWrappedOneGives() {
        Supplier<String> wrapped = () -> "value";
        Supplier<Object> supplier = Functions.wrapSupplier(wrapped);
        assertEquals("value", supplier.get());
        assertNull(Functions.emptyValue());
    }
}
