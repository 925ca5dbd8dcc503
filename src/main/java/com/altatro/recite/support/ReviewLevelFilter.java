/*
 * Shared predicate that counts a card as learned when it has recite info with a level above 0,
 * used for the unit mastery ratio.
 */
package com.altatro.recite.support;

import fluent.core.collect.function.Predicate;

import com.altatro.recite.support.entities.ReciteCardEntity;

final class ReviewLevelFilter implements Predicate<ReciteCardEntity> {

    private static ReviewLevelFilter instance = new ReviewLevelFilter();

    private ReviewLevelFilter() {
    }

    public static ReviewLevelFilter getInstance() {
        return instance;
    }

    @Override
    public boolean test(ReciteCardEntity card) {
        return card.reciteInfo != null && card.reciteInfo.getLevel() > 0;
    }
}
