package fluent.core.cursor;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CursorsTest
{
    @Test
    public void cursorAndIteratorWalkTheSource()
    {
        List<String> source = new ArrayList<>(Arrays.asList("a", "b", "c"));
        PeekIterator<String> cursor = Cursors.cursor(source);
        assertTrue(cursor.advance());
        assertEquals("a", cursor.current());
        cursor.remove();
        Iterator<String> rest = Cursors.iterator(cursor);
        assertTrue(rest.hasNext());
        assertTrue(rest.hasNext());
        assertEquals("b", rest.next());
        assertEquals("c", rest.next());
        assertFalse(rest.hasNext());
        try {
            rest.next();
            fail();
        } catch (NoSuchElementException expected) {
        }
        assertEquals(Arrays.asList("b", "c"), source);
    }
}
