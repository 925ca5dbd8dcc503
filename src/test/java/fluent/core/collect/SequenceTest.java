package fluent.core.collect;

import fluent.core.collect.function.Function;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class SequenceTest {

	@Test
	public void sortIsStableAndListsAreFreshCopies() {
		Sequence<String> sorted = Sequence.a(Arrays.asList("ccc", "b", "a", "dd")).f(new Function<String, Comparable>() {
			@Override
			public Comparable apply(String input) {
				return input.length();
			}
		});
		List<String> queue = sorted.A();
		assertEquals(Arrays.asList("b", "a", "dd", "ccc"), queue);
		queue.remove(0);
		assertEquals(4, sorted.n());
		assertEquals(Arrays.asList("b", "a", "dd", "ccc"), sorted.A());
	}
}
