package com.altatro.recite.app.task.event;

import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

/**
 * Tells the image-answer page when all its option images have loaded (show the answers) or
 * when one failed (fall back to a text page). Observers are told on the caller's thread.
 */
public final class CardEventBus extends Observable {
    private static final CardEventBus instance = new CardEventBus();

    private final Set<String> loaded = new HashSet<String>();
    private int candidateCount;

    public static CardEventBus getInstance() {
        return instance;
    }

    public synchronized void setCandidateCount(int count) {
        loaded.clear();
        candidateCount = count;
    }

    public void notifyImageResult(String key, boolean ok) {
        boolean[] event = null;
        synchronized (this) {
            if (!ok) {
                event = new boolean[]{false, true};
            } else if (loaded.add(key) && loaded.size() == candidateCount) {
                event = new boolean[]{true, false};
            }
        }
        if (event != null) {
            setChanged();
            notifyObservers(event);
        }
    }
}
