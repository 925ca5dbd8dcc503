package com.altatro.recite.support;

import b.a.b.b.s;

import com.altatro.recite.support.entities.ReciteCardEntity;

/**
 * True only for a card with recite info at level above 0, so cards never answered or still at
 * level 0 don't count.
 */
final class ReviewLevelFilter implements s<ReciteCardEntity> {

    private static ReviewLevelFilter instance = new ReviewLevelFilter();

    private ReviewLevelFilter() {
    }

    public static ReviewLevelFilter getInstance() {
        return instance;
    }

    @Override
    public boolean a(ReciteCardEntity card) {
        return card.reciteInfo != null && card.reciteInfo.getLevel() > 0;
    }
}
