/*
 * Tests how the CardEventBus singleton counts image results for one page. After
 * setCandidateCount(n), observers are notified once results for n distinct keys have arrived. All
 * successes give showNext true and reset false, while a round with a failure gives false and true.
 * Observers are removed at the start and end because the singleton outlives the test.
 */
package com.altatro.recite.app.task.event;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CardEventBusTest {
    @Test
    public void pageUnlocksWhenAllImagesLoadedAndFallsBackOnFailure() {
        final List<String> events = new ArrayList<String>();
        CardEventBus bus = CardEventBus.getInstance();
        bus.deleteObservers();
        bus.addObserver(new CardObserver() {
            @Override
            public void onCardEvent(boolean showNext, boolean reset) {
                events.add(showNext + "/" + reset);
            }
        });
        bus.setCandidateCount(3);
        bus.notifyImageResult("0", true);
        // A repeated key must not count twice: after three results from only two distinct keys,
        // nothing has fired.
        bus.notifyImageResult("0", true);
        bus.notifyImageResult("1", true);
        assertEquals(0, events.size());
        bus.notifyImageResult("2", true);
        assertEquals("[true/false]", events.toString());

        bus.setCandidateCount(2);
        bus.notifyImageResult("http://img/a.jpg", true);
        // The second key's result fails, so this round notifies with false/true instead of
        // true/false.
        bus.notifyImageResult("http://img/b.jpg", false);
        assertEquals("[true/false, false/true]", events.toString());
        bus.deleteObservers();
    }
}
