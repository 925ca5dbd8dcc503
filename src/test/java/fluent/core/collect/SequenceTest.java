/*
 * Checks that sortedBy is stable and that toList hands out a copy the sequence does not share.
 */
package fluent.core.collect;

import fluent.core.collect.function.Function;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SequenceTest {

	@Test
	public void sortIsStableAndListsAreFreshCopies() {
		Sequence<String> sorted = Sequence.from(Arrays.asList("ccc", "b", "a", "dd")).sortedBy(new Function<String, Comparable>() {
			@Override
			public Comparable apply(String input) {
				return input.length();
			}
		});
		List<String> queue = sorted.toList();
		// Lengths 3, 1, 1, 2 sort to b and a (both length 1, kept in input order), then dd, then
		// ccc.
		assertEquals(Arrays.asList("b", "a", "dd", "ccc"), queue);
		// Removing from the returned list must leave the sequence's own items intact, as the next
		// two checks show.
		queue.remove(0);
		assertEquals(4, sorted.size());
		assertEquals(Arrays.asList("b", "a", "dd", "ccc"), sorted.toList());
	}
}
