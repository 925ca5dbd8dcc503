/*
 * Unpacks update's data, a boolean array, into onCardEvent: element 0 is showNext, element 1 is
 * reset; any other data type throws ClassCastException.
 */
package com.altatro.recite.app.task.event;

import java.util.Observable;
import java.util.Observer;

/**
 * Receives {@link CardEventBus} events as (showNext, reset).
 */
public abstract class CardObserver implements Observer {
    @Override
    public void update(Observable observable, Object data) {
        boolean[] event = (boolean[]) data;
        onCardEvent(event[0], event[1]);
    }

    public abstract void onCardEvent(boolean showNext, boolean reset);
}
