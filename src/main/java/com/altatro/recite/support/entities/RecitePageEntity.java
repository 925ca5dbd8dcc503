package com.altatro.recite.support.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One quiz page: the question card among its candidates, and the candidates' pictures when the
 * book has them (images[i] belongs to candidates[i]).
 */
public class RecitePageEntity {
    public ReciteCardEntity questionCard;
    public List<ReciteCardEntity> candidates = new ArrayList<>();
    public List<byte[]> images;
    public boolean hasImage;
    public int rightAnswerIndex;

    public boolean containsId(String cardUuid) {
        for (ReciteCardEntity candidate : candidates) {
            if (candidate.card_uuid != null && candidate.card_uuid.equals(cardUuid)) {
                return true;
            }
        }
        return false;
    }

    public String[] candidateIds() {
        String[] ids = new String[candidates.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = candidates.get(i).card_uuid;
        }
        return ids;
    }
}
