package com.altatro.recite.support.entities;

/**
 * A book's learning summary, sent to the book screens and kept per book by PreferenceStore.
 */
public class BookLearningInfoEntity {
    public int learningCardCount;
    public int todayPendingCardCount;
    public int todayReciteCardCount;
    public int currentUnitNewCardCount;
    public int matureCardCount;
    public int totalCardCount;
    public int lastUnit;

    /**
     * Cards in learning over all cards, from 0 to 1; 0 without a total.
     */
    public double learningProgress() {
        if (totalCardCount <= 0) {
            return 0;
        }
        return Math.max(0, Math.min(1, learningCardCount * 1.0 / totalCardCount));
    }
}
