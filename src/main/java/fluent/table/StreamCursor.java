/*
 * Combines Stream and Iterator into one type and declares shared int constants.
 */
package fluent.table;

import java.util.Iterator;

public interface StreamCursor<T>
        extends Stream<T>,
                Iterator<T>
{

    int ONE = 1, TWO = 2, FOUR = 4, SEVEN = ONE + TWO + FOUR, NEG_EIGHT = -8;

}
