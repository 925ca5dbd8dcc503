/*
 * Runs a spaced-repetition recitation session for one word book at a time, through one lazily
 * created shared instance. switchBook opens the book's word database, and its image database when
 * that file is present, loads the last learn config from the store and fills the queues. nextCard
 * and nextRecitePage take cards from newCards first and otherwise from reviewCards. fetchNextCard
 * refills reviewCards from the store's due-card query, or moves to the next unit when nothing is
 * due and 55% of the unit is above level 0. recordAnswer and markMastered update a card's level,
 * ease factor and due time, save it with the daily statistic document, and pay gold through
 * counters that flushCounters settles. The remaining methods report counts, charts and progress
 * from the same store, look up images in the image loader caches, and reset, delete or close book
 * data.
 */
package com.altatro.recite.support;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import fluent.core.collect.function.Predicate;
import fluent.core.collect.Group;
import fluent.core.collect.Sequence;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.couchbase.lite.replicator.Replication;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.app.DataFileKind;
import com.altatro.recite.app.CollectionUtils;
import com.altatro.recite.app.DateUtils;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.support.book.SyncManager;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.entities.BookLearningInfoEntity;
import com.altatro.recite.support.entities.CBBookStatisticDocument;
import com.altatro.recite.support.entities.CBCardReciteInfoDocument;
import com.altatro.recite.support.entities.CBLastLearnConfigDocument;
import com.altatro.recite.support.entities.ReciteCardEntity;
import com.altatro.recite.support.entities.RecitePageEntity;
import com.github.mikephil.charting.data.Entry;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;

public class ReciteManager {
    private static ReciteManager instance;
    /**
     * Sync store whose database holds recite info, statistics and the last learn config;
     * resetLearningData replaces it with a new one.
     */
    private SyncManager store;
    /**
     * Told by fetchNextCard and loadUnit when the queues change, and asked isReady before
     * fetchNextCard widens its search; may be null.
     */
    public ReciteCallback listener;
    /**
     * 当前背诵的书。
     */
    private String bookId;
    /**
     * Word database of the open book, null when no book is open; it is non-null whenever
     * bookSelected is true.
     */
    private WordDatabase currentBook;
    /**
     * Optional image database, opened only when the book's image file is present; nextRecitePage
     * reads candidate images from it.
     */
    private WordDatabase imageBook;
    /**
     * Due cards fetched from the store, served only once newCards is empty; recordAnswer appends
     * wrongly answered cards to its end.
     */
    private List<ReciteCardEntity> reviewCards;
    /**
     * Cards of the current unit with no recite info or a due time of 0; peekNextCard serves its
     * head before any due card.
     */
    private List<ReciteCardEntity> newCards;
    /**
     * Every card of the current unit, the base of the 55% mastery ratio.
     */
    private List<ReciteCardEntity> unitCards;
    /**
     * Counts every answer and every mastered card since the last payout; recordAnswer resets it on
     * each tenth, and flushCounters resets it too.
     */
    private int pendingCorrect;
    /**
     * Counts wrong answers since the last payout, reset on each tenth or by flushCounters.
     */
    private int pendingWrong;
    private static int MODE_NEW = 1;
    private static int MODE_REVIEW = 2;
    private static int currentIndex;
    /**
     * Holds the current unit name in the form bookId_n and its id; switchBook loads it and
     * fetchNextCard advances and saves it.
     */
    private CBLastLearnConfigDocument lastLearnConfig;
    /**
     * 每次查询到期卡片的最大数量
     */
    private static int PAGE_SIZE = 30;
    /**
     * Correct answers in a row; every fifth grants gold and resets it, and any wrong answer resets
     * it to 0.
     */
    private int reviewStreak;
    /**
     * Intervals that recordAnswer adds to the answer time: level 0 or 1 waits one day, level 2
     * three days, level 3 four days and level 4 NO_LIMIT_MILLIS.
     */
    private static long ONE_DAY_MILLIS = 86400000L;
    private static long THREE_DAYS_MILLIS = 259200000L;
    private static long FOUR_DAYS_MILLIS = 345600000L;
    private static long NO_LIMIT_MILLIS = 3153600000000L;
    private static long LONG_TERM_MILLIS = 7258118400000L;
    /**
     * fetchNextCard and queryDueCards compare extendTime with this value to recognise the widened
     * search, and queryDueCards then adds the current time to it.
     */
    private static long MAX_LIMIT_MILLIS = NO_LIMIT_MILLIS;
    /**
     * Static, and true only after switchBook has opened a book and loaded its unit; closeBook and
     * deleteBook clear it.
     */
    private static boolean bookSelected = false;

    /**
     * 获取实例
     *
     * @return ReciteManager
     */
    public static ReciteManager getInstance() {
        if (instance == null) {
            synchronized (ReciteManager.class) {
                if (instance == null) {
                    instance = new ReciteManager();
                    instance.initLists();
                    instance.store = new SyncManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns "" instead of the last id when no book is open, so deleteBook's comparison matches
     * only the open book.
     */
    final public String getBookId() {
        if (!bookSelected)
            return "";
        return bookId;
    }

    /**
     * Returns a fixed placeholder text when no book is open, and otherwise the unit name from the
     * last learn config.
     */
    final public String getUnitName() {
        if (!bookSelected)
            return "未知";
        return lastLearnConfig.getUnit();
    }

    /**
     * Starts syncing in the given mode only for a logged-in user; otherwise nothing starts and the
     * observer goes unused.
     */
    final public void addSyncObserver(SyncManager.SyncMode mode,
                                      Observer observer) {
        if (store == null) {
            return;
        }
        if (AuthStore.isLoggedIn()) {
            store.startSync(mode, observer);
        }
    }

    final public void stopSync() {
        if (store == null) {
            return;
        }
        store.stopSync();
    }

    /**
     * 重置所有数据到未背诵状态。
     */
    final public void resetLearningData() {
        // A running push replication is stopped first, and the store is torn down inside its
        // change listener, so the database directory is deleted only after replication has
        // stopped.
        try {
            if (store != null) {
                if (store.pushReplication != null && store.pushReplication.isRunning()) {
                    // Captured so that a listener left on an earlier store does nothing once store
                    // has been replaced.
                    final SyncManager oldStore = store;
                    store.pushReplication.addChangeListener(new Replication.ChangeListener() {
                        @Override
                        public void changed(Replication.ChangeEvent event) {
                            // Acts once, on the first event after the replication has stopped.
                            if (event.getSource().isRunning() || store != oldStore) {
                                return;
                            }
                            store.close();
                            ReciteCache.deleteRecursively(store.manager.getDirectory());
                            store = new SyncManager();
                        }
                    });
                    // The listener is attached before this call so the stop event it waits for
                    // cannot be missed.
                    stopSync();
                } else {
                    store.stopSync();
                    store.close();
                    ReciteCache.deleteRecursively(store.manager.getDirectory());
                    store = new SyncManager();
                }
            }
            // Clears the stored login and profile settings and the local gold and sign-in
            // counters; an exception anywhere in this method, including store teardown, skips
            // every later step without a report.
            JniApi.setAppSetting("tool_auth_UserName", "");
            JniApi.setAppSetting("tool_auth_Password", "");
            JniApi.setAppSetting("tool_auth_UserId", "");
            JniApi.setAppSetting("tool_auth_AccessToken", "");
            JniApi.setAppSetting("tool_auth_profile_email", "");
            JniApi.setAppSetting("tool_auth_profile_nickname", "");
            JniApi.setAppSetting("tool_auth_profile_gender", "");
            PreferenceStore.getInstance().setTotalGold(0);
            PreferenceStore.getInstance().setTotalSignDays(0);
            PreferenceStore.getInstance().setLastSignTime(0L);
        } catch (Exception e) {
        }
    }

    /**
     * 打开并切换到指定的书。
     *
     * @param bookId 书编号。
     * @return 是否成功打开。
     */
    public boolean switchBook(final String bookId) {
        // The book only reopens when the id changes, no config is loaded yet or no book is open.
        // Otherwise it returns true without any change. bookId must not be null.
        if (!bookId.equals(this.bookId) || lastLearnConfig == null || !bookSelected) {
            if (currentBook != null) {
                currentBook.close();
                currentBook = null;
            }
            if (imageBook != null) {
                imageBook.close();
                imageBook = null;
            }
            // The id is stored before the file checks, so after a failed switch this.bookId names
            // the new book while currentBook is null and no book is selected.
            bookSelected = false;
            this.bookId = bookId;
            store.bookId = bookId;
            //先检查是否下载了文本文件
            if (!ReciteCache.hasWordsDb(bookId)) {
                return false;
            }
            currentBook = new WordDatabase(bookId, 1);
            //如果读取信息失败，说明不完整，删除
            if (currentBook.getBookInfo() == null) {
                currentBook.close();
                currentBook = null;
                // The incomplete words file is deleted, so later calls fail at the hasWordsDb
                // check instead of opening it again.
                String wordsDbPath = ReciteCache.getWordsDbPath(bookId);
                File bookFile = new File(wordsDbPath);
                if (bookFile.exists()) {
                    bookFile.delete();
                }
                return false;
            }
            //再检查是否下载了图片文件，下载了再加载
            if (ReciteCache.hasImagesDb(bookId)) {
                imageBook = new WordDatabase(bookId, 2);
            }
            // Runs after store.bookId has been set above; loadUnit then fills unitCards and
            // newCards for the saved unit.
            lastLearnConfig = store.resolveLastLearnConfig();
            loadUnit(lastLearnConfig.getUnit());
        } else {
            return true;
        }
        // Every path that reaches this line has opened currentBook, so the book becomes selected
        // here.
        if (currentBook != null) {
            bookSelected = true;
        }
        // Runs on every reopen, but not when the book was already open and the method returned
        // early.
        store.purgeOldOwnerDocs(AuthStore.getUserId());
        return true;
    }

    /**
     * 初始化
     */
    public void initLists() {
        // Leaves the queues empty and bookId at "-", the same state deleteBook leaves; open
        // databases are not closed here.
        unitCards = new ArrayList<>();
        reviewCards = new ArrayList<>();
        newCards = new ArrayList<>();
        bookId = "-";

    }

    /**
     * Skips cards whose details fail to load. Their recite info is purged and the card leaves its
     * queue. Since peekNextCard serves new cards first, the skipped card is the head of newCards
     * whenever newCards is non-empty, and otherwise a card of reviewCards.
     */
    public RecitePageEntity nextRecitePage() {
        RecitePageEntity entity = null;
        ReciteCardEntity questionCard = peekNextCard();
        while (questionCard != null) {
            // Details load lazily from the word database the first time a card is reached; a card
            // that still lacks them after loading counts as broken.
            if (!questionCard.lazyDataLoaded) {
                currentBook.loadCardDetails(questionCard);
            }
            if (!questionCard.lazyDataLoaded) {
                if (questionCard.reciteInfo == null) {
                    loadReciteInfo(questionCard);
                }
                // loadReciteInfo has made reciteInfo non-null before purge is called on the store
                // database.
                questionCard.reciteInfo.purge(store.database);
                if (newCards.size() > 0) {
                    newCards.remove(0);
                } else {
                    reviewCards.remove(questionCard);
                }
            }
            // A loaded card keeps its place in its queue; it leaves only when recordAnswer or
            // markMastered handles it.
            if (questionCard.lazyDataLoaded) {
                if (questionCard.reciteInfo == null) {
                    loadReciteInfo(questionCard);
                }
                break;
            }
            questionCard = peekNextCard();
        }
        if (questionCard != null) {
            // A card without word text yields null but stays at the head of its queue, so the next
            // call returns null again.
            if (TextUtils.isEmpty(questionCard.word)) {
                return null;
            }
            entity = new RecitePageEntity();
            entity.questionCard = questionCard;
            // buildQuestionPage fills candidates and hasImage, and the page it returns is the one
            // used from here on.
            entity = currentBook.buildQuestionPage(entity);
            if (entity.hasImage) {
                WordDatabase imageBook = this.imageBook;
                if (imageBook != null) {
                    List<byte[]> imageList = new ArrayList<>();
                    if (imageBook.database != null) {
                        // Images are looked up for each candidate in order by card_uuid, and the
                        // loop stops at the first candidate without a row, so images holds a
                        // prefix aligned with candidates by index: with 4 candidates and no image
                        // for the third, it holds 2.
                        for (int i = 0; i < entity.candidates.size(); i++) {
                            Cursor rs = imageBook.database.rawQuery("SELECT imagefile FROM images where id = ?", new String[]{entity.candidates.get(i).card_uuid});
                            // Each cursor is closed on both paths before the next query runs.
                            if (rs != null && rs.moveToNext()) {
                                byte[] blob = rs.getBlob(0);
                                imageList.add(blob);
                                rs.close();
                            } else {
                                if (rs != null) {
                                    rs.close();
                                }
                                break;
                            }
                        }
                    }
                    // With no open database handle the list stays empty; with no image database at
                    // all, images is not set here.
                    entity.images = imageList;
                }
            }
        }
        return entity;
    }

    /**
     * Skips broken cards the same way as nextRecitePage but returns the card itself without
     * building a page, or null when no card can be found.
     */
    public ReciteCardEntity nextCard() {
        ReciteCardEntity questionCard = peekNextCard();
        while (questionCard != null) {
            if (!questionCard.lazyDataLoaded) {
                currentBook.loadCardDetails(questionCard);
            }

            if (!questionCard.lazyDataLoaded) {
                if (questionCard.reciteInfo == null) {
                    loadReciteInfo(questionCard);
                }
                questionCard.reciteInfo.purge(store.database);
                if (newCards.size() > 0) {
                    newCards.remove(0);
                } else {
                    reviewCards.remove(questionCard);
                }
            }
            if (questionCard.lazyDataLoaded) {
                if (questionCard.reciteInfo == null) {
                    loadReciteInfo(questionCard);
                }
                break;
            }
            questionCard = peekNextCard();
        }
        return questionCard;
    }


    /**
     * 加载卡片背诵信息。
     *
     * @param card 卡。
     */
    private void loadReciteInfo(ReciteCardEntity card) {
        // The document id is built from the word kind and the card uuid only; bookId is not part
        // of it.
        String infoId = ReciteCache.buildCacheKey(DataFileKind.WORD, card.card_uuid);
        Document infoDoc = store.database
                .getExistingDocument(infoId);
        if (infoDoc == null) {
            // A missing document becomes a new in-memory one tagged with this book and the unit
            // name bookId_unit_id; it reaches the database only when it is saved later.
            card.reciteInfo = new CBCardReciteInfoDocument(infoId, bookId, card.card_uuid, String.format("%s_%s", bookId, card.unit_id));
            card.reciteInfo.setDocId(infoId);
        } else {
            card.reciteInfo = CBCardReciteInfoDocument.fromDocument(infoDoc);
            // Raising a due time of 0 or less to 1 places the card inside the range queryDueCards
            // scans from 0, and it no longer matches loadUnit's due time 0 test for new cards.
            if (card.reciteInfo.getDueTime() <= 0) {
                card.reciteInfo.setDueTime(1);
            }
        }
    }

    /**
     * 获取下一张待复习的卡，没有时尝试进入下一单元。
     *
     * @return 卡片，没有则为null。
     */
    public ReciteCardEntity fetchNextCard(long extendTime) {
        // Loops only to retry once with the widened window; each pass replaces reviewCards with up
        // to PAGE_SIZE due cards.
        while (!CollectionUtils.isNotEmpty(reviewCards)) {
            reviewCards = queryDueCards(extendTime, PAGE_SIZE);
            if (listener != null) {
                listener.onQueueChanged();
            }
            if (reviewCards.size() == 0) {
                int unitId = lastLearnConfig.getUnitId();
                int size = unitCards.size();
                // Same 55% rule as isUnitMastered: 11 of 20 unit cards above level 0 gives 0.55
                // and advances, 10 gives 0.5 and does not; an empty unit counts as 1.
                double percent = size == 0 ? 1 : (Sequence.from(unitCards)
                        .filter(
                                ReviewLevelFilter.getInstance())
                        .size() * 1.0) / size;
                // Units are numbered from 0, so with 10 units, unit 9 never advances.
                if (percent >= 0.55
                        && unitId < currentBook.getBookInfo().getTotalUnits() - 1) {
                    // Unit names take the form bookId_n, which loadUnit splits at the first
                    // underscore.
                    lastLearnConfig.setUnit(bookId + "_" + (unitId + 1));
                    lastLearnConfig.setCreateTime(System.currentTimeMillis());
                    try {
                        lastLearnConfig.save(store.database);
                    } catch (CouchbaseLiteException e) {
                        e.printStackTrace();
                    }
                    // After loadUnit refills newCards, peekNextCard serves the new unit's first
                    // new card, or calls back into fetchNextCard when the unit has none.
                    loadUnit(lastLearnConfig.getUnit());
                    LocalBroadcastManager.getInstance(JniApi.appcontext).sendBroadcast(new Intent("com.altatro.recite_next_unit"));
                    return peekNextCard();
                }
                // extendTime equal to MAX_LIMIT_MILLIS means the widened search already ran and
                // found nothing, so it reports the book complete and ends with null.
                if (extendTime == MAX_LIMIT_MILLIS) {
                    if (listener != null) {
                        listener.onBookComplete();
                    }
                } else {
                    // The search widens only when a listener reports ready; without one the method
                    // returns null straight away.
                    if (listener != null && listener.isReady()) {
                        extendTime = MAX_LIMIT_MILLIS;
                        continue;
                    }
                }
                return null;
            }
        }
        return reviewCards.get(0);
    }

    /**
     * Does not remove the card; newCards take priority, and only an empty newCards leads to a
     * store query through fetchNextCard, with the current time as the window end.
     */
    public ReciteCardEntity peekNextCard() {
        if (CollectionUtils.isNotEmpty(newCards)) {
            return newCards.get(0);
        }
        return fetchNextCard(System.currentTimeMillis());
    }

    /**
     * Returns false without touching the card when no book is open.
     */
    public boolean loadCard(ReciteCardEntity card) {
        if (!bookSelected) {
            return false;
        }
        return currentBook.loadCardDetails(card);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    /**
     * @param unitName 30_2
     */
    public ArrayList<CBCardReciteInfoDocument> queryReciteInfoByUnit(String unitName) {
        ArrayList<CBCardReciteInfoDocument> arrayList = null;
        try {
            // Indexes store documents of type "Card" by their unit field; Couchbase Lite rebuilds
            // a view only when its version string changes, so any change to this map function
            // needs a new version in place of "1.2".
            View view = store.database.getView("CountByUnit");
            view.setMap(new Mapper() {
                @Override
                public void map(Map<String, Object> document, Emitter emitter) {
                    if (document != null && document.get("unit") != null && "Card".equals(document.get("type"))) {
                        emitter.emit(document.get("unit"), null);
                    }
                }
            }, "1.2");
            Query query = view.createQuery();
            // Equal start and end keys select the rows of exactly one unit.
            query.setStartKey(unitName);
            query.setEndKey(unitName);
            QueryEnumerator queryEnumerator = query.run();
            arrayList = new ArrayList<>();
            while (queryEnumerator.hasNext()) {
                QueryRow row = queryEnumerator.next();
                Document doc = row.getDocument();
                arrayList.add(CBCardReciteInfoDocument.fromDocument(doc));
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure returns null instead of an empty list.
            arrayList = null;
        }
        return arrayList;
    }

    /**
     * 查询出到期的卡片。
     *
     * @param extendTime 额外拓展时间，即未来一定时间内到期的卡片也会被查出。
     * @param maxCount   最大数量。
     * @return 到期卡片列表。
     */
    public ArrayList<ReciteCardEntity> queryDueCards(long extendTime,
                                                     int maxCount) {
        // extendTime is an absolute end time in milliseconds; only the MAX_LIMIT_MILLIS marker is
        // treated as a span and becomes now plus that span.
        if (extendTime == MAX_LIMIT_MILLIS) {
            extendTime = extendTime + System.currentTimeMillis();
        }
        // The range runs from [bookId, 0] to [bookId, extendTime], and at most PAGE_SIZE rows are
        // read.
        Query query = store.createDueCardQuery();
        query.setStartKey(Arrays.asList(bookId, 0L));
        query.setEndKey(Arrays.asList(bookId, extendTime));
        query.setLimit(PAGE_SIZE);
        try {
            QueryEnumerator result = query.run();
            ArrayList<ReciteCardEntity> dueCards = new ArrayList<>();
            while (result.hasNext()) {
                QueryRow row = result.next();
                // The row value is taken as the card id; each card built here is marked as a
                // review card without details, which load later through loadCardDetails.
                String cardId = (String) row.getValue();
                // A stored number reads back as an Integer when it fits, so it is read as a Number.
                long dueTime = ((Number) row.getDocument().getProperty("due_time")).longValue();
                // The strict comparison drops a card due exactly at extendTime, even though the
                // end key includes it. Any failure returns an empty list, as when nothing is due.
                if (dueTime < extendTime) {
                    ReciteCardEntity cardEntity = new ReciteCardEntity(cardId);
                    cardEntity.isReview = true;
                    dueCards.add(cardEntity);
                }
            }
            return dueCards;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * 开始单元。
     *
     * @param unitName 单元名。
     */
    public void loadUnit(String unitName) {
        // Names without an underscore map to unit 0. Others use the number after the first
        // underscore, so the book id must contain no underscore. For example, "abcd_12" gives
        // unit 12. A non-numeric suffix throws NumberFormatException.
        int unitId = 0;
        if (unitName != null && unitName.contains("_")) {
            int cutoffPos = unitName.indexOf("_");
            unitId = Integer.valueOf(unitName.substring(cutoffPos + 1));
        }
        // unitCards is replaced before infos are attached, so cards of the previous unit drop out.
        unitCards = currentBook.getCardIdsByUnit(unitId);
        ArrayList<CBCardReciteInfoDocument> infoList = queryReciteInfoByUnit(unitName);
        int count = infoList.size();
        if (count > 0) {
            // Infos are matched to cards by card_uuid; cards with no matching info are left as
            // they are.
            HashMap<String, CBCardReciteInfoDocument> cardInfo = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                cardInfo.put(infoList.get(i).getCardUUID(), infoList.get(i));
            }
            for (int i = 0; i < unitCards.size(); i++) {
                ReciteCardEntity e = unitCards.get(i);
                if (cardInfo.containsKey(e.card_uuid)) {
                    e.reciteInfo = cardInfo.get(e.card_uuid);
                }
            }
        }
        //refill queue.
        newCards = Sequence.from(unitCards).filter(new Predicate<ReciteCardEntity>() {
            @Override
            public boolean test(ReciteCardEntity card) {
                return card.reciteInfo == null
                        || card.reciteInfo.getDueTime() == 0;
            }

        }).toList();
        if (listener != null) {
            listener.onQueueChanged();
        }
    }

    /**
     * Parses unit names the same way as loadUnit: "b_3" gives 3, and a name without an underscore
     * gives 0.
     */
    final private static int parseUnitId(String unitName) {
        int unitId = 0;
        if (unitName != null && unitName.contains("_")) {
            int cutoffPos = unitName.indexOf("_");
            unitId = Integer.valueOf(unitName.substring(cutoffPos + 1));
        }
        return unitId;
    }

    /**
     * 当前单元是否已经背完，原则是单元里至少55%的卡等级大于0。
     *
     * @return 是否已背完。
     */
    public boolean isUnitMastered() {
        // Uses the same threshold as fetchNextCard's unit advance; an empty unit counts as
        // mastered.
        int size = unitCards.size();
        double percent = size == 0 ? 1 : (Sequence.from(unitCards)
                .filter(
                        ReviewLevelFilter.getInstance())
                .size() * 1.0) / size;
        return percent >= 0.55;
    }

    public void recordAnswer(ReciteCardEntity card, boolean correct) {
        try {
            // Statistics follow card.isReview, so a new card that was answered wrong and re-queued
            // into reviewCards still counts as new.
            boolean reviewMode = card.isReview;
            long deltaPlayTime = 5;
            String owner = AuthStore.getUserId();
            // Same statistic update as saveStatistic, with 5 added to the duration for every
            // answer.
            String docId = ReciteCache.buildCacheKey(DataFileKind.LOG, bookId);
            Document statDoc = store.database.getDocument(docId);
            CBBookStatisticDocument state = CBBookStatisticDocument.fromDocument(statDoc);
            state.setDocId(docId);
            state.setBookId(bookId);
            if (reviewMode) {
                state.setCountReview(state.getCountReview() + 1);
            } else {
                state.setCountNew(state.getCountNew() + 1);
            }
            if (correct) {
                state.setCountCorrect(state.getCountCorrect() + 1);
            } else {
                state.setCountIncorrect(state.getCountIncorrect() + 1);
            }
            state.setDuration(state.getDuration() + deltaPlayTime);
            state.setReciteDate(DateUtils.today());
            state.setOwner(owner);
            try {
                state.save(store.database);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
            // The card leaves whichever queue holds it before a wrong answer appends it to the end
            // of reviewCards.
            if (reviewCards != null && reviewCards.contains(card)) {
                reviewCards.remove(card);
            }
            if (newCards != null && newCards.contains(card)) {
                newCards.remove(card);
            }
            // reciteInfo must be loaded, as nextCard and nextRecitePage do; a null sends control
            // to the outer catch after the statistic is saved and the card has left its queue.
            int level = card.reciteInfo.getLevel();
            if (correct) {
                level++;
            } else {
                if (level >= 0) {
                    reviewCards.add(card);
                }
                level--;
            }
            // Levels stay within 0 to 4: a correct answer at level 4 stays 4 and a wrong one at
            // level 0 stays 0.
            level = Math.max(0, Math.min(level, 4));
            card.reciteInfo.setLevel(level);
            int quality = correct ? 1 : 0;
            card.reciteInfo.setLastEaseFactor(card.reciteInfo.getEaseFactor());
            // Ease factor update with quality 1 or 0, floored at 1.3: a correct answer subtracts
            // 0.54 and a wrong one 0.8, so 2.5 becomes 1.96 or 1.7.
            float newEaseFactor = (float) Math.max(1.3, card.reciteInfo.getLastEaseFactor() + (0.1 - (5 - quality) * (0.08 + (5 - quality) * 0.02)));
            card.reciteInfo.setEaseFactor(newEaseFactor);
            card.reciteInfo.setLastDueTime(System.currentTimeMillis());
            // Only correct review answers schedule the card into the future, with an interval that
            // grows with the new level.
            if (correct && card.isReview) {
                level = card.reciteInfo.getLevel();
                if (level <= 1) {
                    card.reciteInfo.setDueTime(card.reciteInfo.getLastDueTime() + ONE_DAY_MILLIS);
                } else if (level == 2) {
                    card.reciteInfo.setDueTime(card.reciteInfo.getLastDueTime() + THREE_DAYS_MILLIS);
                } else if (level == 3) {
                    card.reciteInfo.setDueTime(card.reciteInfo.getLastDueTime() + FOUR_DAYS_MILLIS);
                } else if (level == 4) {
                    card.reciteInfo.setDueTime(card.reciteInfo.getLastDueTime() + NO_LIMIT_MILLIS);
                } else {
                    card.reciteInfo.setDueTime(card.reciteInfo.getLastDueTime() + LONG_TERM_MILLIS);
                }
            } else if (correct) {
                card.reciteInfo.setDueTime(card.reciteInfo.getLastDueTime() - 10 * 60 * 1000);
            } else {
                card.reciteInfo.setDueTime(card.reciteInfo.getLastDueTime() - 20 * 60 * 1000);
            }
            try {
                card.reciteInfo.save(store.database);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 连续答对5次奖励金币
            if (correct) {
                reviewStreak++;
                if (reviewStreak == 5) {
                    reviewStreak = 0;
                    GoldManager.addGold(5, 5);
                }
            } else {
                reviewStreak = 0;
                pendingWrong++;
            }
            // Incremented for every answer, right or wrong; on every tenth it sets the bottom
            // setting preference flag, calls addGold with an amount of 0 and restarts from 0.
            pendingCorrect++;
            if (pendingCorrect > 0 && pendingCorrect % 10 == 0) {
                PreferenceStore.getInstance().setBoolean("key_recite_show_bottom_setting_case", true);
                GoldManager.addGold(pendingCorrect * 0, 6);
                pendingCorrect = 0;
            }
            // Every tenth wrong answer passes -10 to addGold and resets the count.
            if (pendingWrong > 0 && pendingWrong % 10 == 0) {
                GoldManager.addGold(pendingWrong * -1, 7);
                pendingWrong = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void markMastered(ReciteCardEntity card) {
        // The card is removed only from the queue its isReview flag names.
        if (card.isReview) {
            if (reviewCards != null) {
                reviewCards.remove(card);
            }
        } else {
            if (newCards != null) {
                newCards.remove(card);
            }
        }
        card.reciteInfo.setLastDueTime(System.currentTimeMillis());
        // Level 5 lies above the 0 to 4 range recordAnswer keeps, and ReviewLevelFilter and the
        // mature-card count both include it.
        card.reciteInfo.setLevel(5);
        // The long-term span is added to the previous due time, not to now, so a new card whose
        // due time is 0 ends up exactly that span after 0.
        card.reciteInfo.setDueTime(card.reciteInfo.getDueTime() + LONG_TERM_MILLIS);
        // Counts toward the every-tenth payout in recordAnswer, or toward flushCounters.
        pendingCorrect++;
        try {
            card.reciteInfo.save(store.database);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

    }

    /**
     * 保存背诵统计信息到数据库。如果添加过的话，会合并到一起。
     *
     * @param correct    是否正确
     * @param reviewMode 是否复习模式
     * @param playTime   记忆时长（未使用，每次固定累加5）
     */
    public void saveStatistic(boolean correct, boolean reviewMode, long playTime) {
        // This writes to the same document as recordAnswer, one per book and day: its id carries
        // today's date, so counters add up within the day only.
        String owner = AuthStore.getUserId();
        String docId = ReciteCache.buildCacheKey(DataFileKind.LOG, bookId);
        Document statDoc = store.database.getDocument(docId);
        CBBookStatisticDocument state = CBBookStatisticDocument.fromDocument(statDoc);
        state.setDocId(docId);
        state.setBookId(bookId);
        // reviewMode picks the new or the review counter and correct picks the right or the wrong
        // counter; each call adds 1 to one counter of each pair.
        if (reviewMode) {
            state.setCountReview(state.getCountReview() + 1);
        } else {
            state.setCountNew(state.getCountNew() + 1);
        }
        if (correct) {
            state.setCountCorrect(state.getCountCorrect() + 1);
        } else {
            state.setCountIncorrect(state.getCountIncorrect() + 1);
        }
        state.setDuration(state.getDuration() + 5L);
        state.setReciteDate(DateUtils.today());
        state.setOwner(owner);
        try {
            state.save(store.database);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 加载缓存图片。
     *
     * @param imageURL 图片key
     * @return Bitmap，无则为null。
     */
    public static Bitmap loadCachedBitmap(String imageURL) {
        Bitmap image = null;
        try {
            // Scans every key of the image loader's memory cache and returns the bitmap of the
            // first key that starts with imageURL, in the cache's key order; returns null when no
            // key matches or on any exception.
            MemoryCache bc = ImageLoader.getInstance().getMemoryCache();
            Collection<String> keys = bc.keys();
            Iterator<String> it = keys.iterator();
            ArrayList<String> names = new ArrayList<>();
            while (it.hasNext()) {
                String key = it.next();
                if (key.startsWith(imageURL)) {
                    names.add(key);
                }
            }
            List<Bitmap> list = new ArrayList<Bitmap>();
            for (int i = 0; i < names.size(); i++) {
                list.add(bc.get(names.get(i)));
            }
            if (CollectionUtils.isNotEmpty(list)) {
                image = list.get(0);
            }
            if (image != null) {
                image.isRecycled();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    public String getImagePath(ReciteCardEntity card) {
        String path = null;
        try {
            // Returns null for a card with no image key.
            if (!TextUtils.isEmpty(card.imagekey)) {
                String imageUrl = card.imageURL();
                File file = ImageLoader.getInstance().getDiskCache().get(imageUrl);
                if (file == null || !file.exists()) {
                    file = null;
                }
                if (file != null && file.exists()) {
                    path = file.getPath();
                } else {
                    Bitmap imageBitmap = loadCachedBitmap(card.imageURL());
                    if (imageBitmap != null) {
                        try {
                            ImageLoader.getInstance().getDiskCache().save(card.imageURL(), imageBitmap);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }
                    File bfile = ImageLoader.getInstance().getDiskCache().get(card.imageURL());
                    path = bfile.getPath();
                }
            }
        } catch (Exception e) {
        }
        return path;
    }

    /**
     * Returns 0 for a null or empty list.
     */
    public int getNewCardCount() {
        return !CollectionUtils.isNotEmpty(newCards) ? 0 : newCards.size();
    }

    public int getUnitCardCount() {
        return !CollectionUtils.isNotEmpty(unitCards) ? 0 : unitCards.size();
    }

    /**
     * Prefers the book info stored in preferences and falls back to reading it from the book's
     * file.
     */
    public int getBookTotalCards() {
        BookEntity book = PreferenceStore.getInstance().getBook(bookId);
        if (book == null)
            book = WordDatabase.readBookInfo(bookId);
        return book.getTotalCards();
    }

    public static ArrayList<BookEntity> getBooks() {
        // Returns null when listOfflineBooks gives null; otherwise it returns books with stored
        // info, plus the open book read from its file, and leaves out any entry whose stored id
        // differs from the listed id.
        ArrayList<BookEntity> bookList = new ArrayList<>();
        String[] books = ReciteCache.listOfflineBooks();
        if (books == null) {
            return null;
        }
        for (String bookId : books) {
            BookEntity book = PreferenceStore.getInstance().getBook(bookId);
            if (book == null) {
                if (bookId.equals(getInstance().bookId)) {
                    book = WordDatabase.readBookInfo(bookId);
                }
            }
            if (book != null && book.id.equals(bookId)) {
                bookList.add(book);
            }
        }
        return bookList;
    }

    public int getDueCount() {
        // Counts rows due up to now and reports at least the size of reviewCards, which can hold
        // cards re-queued after wrong answers; a query failure gives 0.
        int count = 0;
        try {
            Query query = store.createDueCardQuery();
            query.setStartKey(Arrays.asList(bookId, 0));
            query.setEndKey(Arrays.asList(bookId, System.currentTimeMillis()));
            QueryEnumerator result = query.run();
            count = result.getCount();
            if (reviewCards != null) {
                count = Math.max(count, reviewCards.size());
            }
        } catch (CouchbaseLiteException e) {
            count = 0;
        }
        return count;
    }

    public int getQueueSize() {
        if (newCards == null) {
            return 0;
        }
        return newCards.size();
    }

    /**
     * 统计当前单词本的背诵信息，保存后通过handler发送。
     */
    public void sendLearningInfo(Handler handler) {
        // Each block fills its own fields, and a failed query leaves its fields at their defaults.
        BookLearningInfoEntity info = new BookLearningInfoEntity();
        // TOTAL DUE
        try {
            // The same query runs twice: first up to a fixed end key to count every scheduled card
            // of the book, then up to now to count the cards due today.
            Query query = store.createDueCardQuery();
            query.setStartKey(Arrays.asList(bookId, 0));
            query.setEndKey(Arrays.asList(bookId, 14516236800000L));
            QueryEnumerator result = query.run();
            info.learningCardCount = result.getCount();
            query.setStartKey(Arrays.asList(bookId, 0));
            query.setEndKey(Arrays.asList(bookId, System.currentTimeMillis()));
            result = query.run();
            info.todayPendingCardCount = result.getCount();
        } catch (CouchbaseLiteException e) {
        }
        // TODAY RECITED
        try {
            // Only the first statistic row for the book and today is read.
            Query query = store.createStatisticQuery();
            query.setStartKey(Arrays.asList(bookId, DateUtils.today()));
            query.setEndKey(Arrays.asList(bookId, DateUtils.today()));
            QueryEnumerator result = query.run();
            if (result.hasNext()) {
                QueryRow current = result.next();
                CBBookStatisticDocument stat = CBBookStatisticDocument.fromDocument(current.getDocument());
                info.todayReciteCardCount = stat.getCountNew() + stat.getCountReview();
            }
        } catch (CouchbaseLiteException e) {
        }
        // Current unit new cards.
        info.currentUnitNewCardCount = getQueueSize();
        // Mature Cards.
        try {
            // Cards at level 4 or above count as mature, including markMastered's level 5.
            Query query = store.createCardLevelQuery();
            query.setStartKey(Arrays.asList(bookId, 4));
            query.setEndKey(Arrays.asList(bookId, 9999));
            QueryEnumerator result = query.run();
            info.matureCardCount = result.getCount();
        } catch (CouchbaseLiteException e) {
        }
        try {
            // lastUnit is one-based and capped at the unit count, so unit id 2 gives 3; a book
            // with no stored info fails here and the total falls back to 100.
            BookEntity bookInfo = PreferenceStore.getInstance().getBook(bookId);
            info.totalCardCount = bookInfo.getTotalCards();
            if (lastLearnConfig != null) {
                info.lastUnit = Math.min(bookInfo.getTotalUnits(), lastLearnConfig.getUnitId() + 1);
            }
        } catch (Exception e) {
            info.totalCardCount = 100;
        }
        // The result is cached in preferences so sendLearningInfoFor can answer without querying;
        // both methods send it with what set to 10.
        PreferenceStore.getInstance().saveLearningInfo(
                info, bookId);
        Message m = handler.obtainMessage();
        m.what = 10;
        m.obj = info;
        m.sendToTarget();
    }

    /**
     * 读取已保存的单词本背诵信息并通过handler发送。
     */
    public static void sendLearningInfoFor(String targetBookId, Handler handler) {
        // Saved info comes first; without it, only the open book is recomputed and any other book
        // gets an empty entity.
        BookLearningInfoEntity info = PreferenceStore.getInstance().getLearningInfo(
                targetBookId);
        if (info == null) {
            if (targetBookId.equals(getInstance().bookId)) {
                getInstance().sendLearningInfo(handler);
                return;
            }
            info = new BookLearningInfoEntity();
        }
        Message m = handler.obtainMessage();
        m.what = 10;
        m.obj = info;
        m.sendToTarget();
    }

    /**
     * 生成最近30天的统计数据。
     *
     * @return 30天统计数据。
     */
    public ArrayList<Entry> getLast30DaysChart(String bookId) {
        // The bookId parameter shadows the field, so the chart can cover any book in the store.
        ArrayList<Entry> result = new ArrayList<Entry>();
        try {
            try {
                final int periods = 30;
                Query query = store.createStatisticQuery();
                query.setStartKey(Arrays.asList(bookId,
                        DateUtils.daysAgo(periods)));
                query.setEndKey(Arrays.asList(bookId, DateUtils.today()));
                QueryEnumerator it = query.run();
                Map<String, CBBookStatisticDocument> stats = new HashMap<String, CBBookStatisticDocument>();
                while (it.hasNext()) {
                    QueryRow qr = it.next();
                    CBBookStatisticDocument stat = CBBookStatisticDocument.fromDocument(qr.getDocument());
                    // Rows are keyed by reciteDate, and a later row for the same date replaces an
                    // earlier one.
                    stats.put(stat.getReciteDate(), stat);
                }
                // Walks day by day from 29 days ago up to and including today: the bound is now
                // plus one day and the start is 30 days before it, which gives 30 entries at x
                // offsets 0 to 29.
                Calendar c = Calendar.getInstance();
                c.setTime(new Date(System.currentTimeMillis()));
                c.add(Calendar.DATE, 1);
                Date endDate = c.getTime();
                c.add(Calendar.DATE, -1 * periods);
                Date tmp = c.getTime();
                DateFormat df = new SimpleDateFormat(DateUtils.DATE_PATTERN);
                int offset = 0;
                while (tmp.before(endDate)) {
                    // A day matches only when DATE_PATTERN formats it the same way reciteDate was
                    // stored; an unmatched day plots 0.
                    CBBookStatisticDocument stat = stats.get(df.format(tmp));
                    if (stat == null) {
                        result.add(new Entry(0, offset++));
                    } else {
                        int value = stat.getCountNew() + stat.getCountReview();
                        result.add(new Entry(value, offset++));
                    }
                    c.setTime(tmp);
                    c.add(Calendar.DATE, 1);
                    tmp = c.getTime();
                }
            } catch (CouchbaseLiteException e) {
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取单词本进度
     */
    public static List<HashMap<BookEntity, Double>> getBookProgress() {
        // Returns null when there are no books; otherwise one single-entry map per book holding
        // its saved progress, or 0.0 when no info is saved.
        List<BookEntity> bookEntityList = ReciteManager.getBooks();
        if (CollectionUtils.isNotEmpty(bookEntityList)) {
            List<HashMap<BookEntity, Double>> mapList = new ArrayList<>();
            for (BookEntity bookEntity : bookEntityList) {
                HashMap<BookEntity, Double> hashMap = new HashMap<>();
                BookLearningInfoEntity infoEntity =
                        PreferenceStore.getInstance().getLearningInfo(bookEntity.id);
                if (infoEntity == null) {
                    hashMap.put(bookEntity, 0.0);
                } else {
                    hashMap.put(bookEntity, infoEntity.learningProgress());
                }
                mapList.add(hashMap);
            }
            return mapList;
        }
        return null;
    }

    public void attachReciteInfo(List<ReciteCardEntity> cardList, int unitId) {
        // Same matching as loadUnit, but for any unit of the current book and a caller's list;
        // newCards and unitCards are not changed.
        ArrayList<CBCardReciteInfoDocument> infoList = queryReciteInfoByUnit(bookId
                + "_" + unitId);
        int count = infoList.size();
        if (count > 0) {
            HashMap<String, CBCardReciteInfoDocument> cardInfo = new HashMap<>(count);
            for (int i = 0; i < count; i++) {
                cardInfo.put(infoList.get(i).getCardUUID(), infoList.get(i));
            }
            for (int i = 0; i < cardList.size(); i++) {
                ReciteCardEntity e = cardList.get(i);
                if (cardInfo.containsKey(e.card_uuid)) {
                    e.reciteInfo = cardInfo.get(e.card_uuid);
                }
            }
        }
    }

    /**
     * 获取当前单词本的所有内容
     */
    public List<Group<Integer, ReciteCardEntity>> getPagedCards() {
        // Returns an empty list when no book is open.
        if (!bookSelected) {
            return new ArrayList<>();
        }
        return currentBook.getSortedCards();
    }

    public static BookEntity.DataContentType getContentType(String bookId) {
        // Ids with the "studylist|" prefix are study lists, and every other id is a normal book.
        if (bookId.startsWith("studylist|")) {
            return BookEntity.DataContentType.STUDYLIST;
        }
        return BookEntity.DataContentType.NORMAL;
    }

    public void deleteBook(String targetBookId, boolean cleanFiles) {
        try {
            // The book's store data is deleted first; a failure is logged and the local reset
            // still runs.
            store.deleteBookData(targetBookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // getBookId is "" when no book is selected, so the session state and the last learn book
        // preference are reset only for the open book.
        if (targetBookId.equals(getBookId())) {
            PreferenceStore.getInstance().setLastLearnBookId("-");
            if (targetBookId.equals(bookId)) {
                if (currentBook != null) {
                    currentBook.close();
                    currentBook = null;
                }
            }
            closeImageBook(targetBookId);
            unitCards = new ArrayList<>();
            reviewCards = new ArrayList<>();
            newCards = new ArrayList<>();
            bookId = "-";
            bookSelected = false;
        }
        // Downloaded files are removed only on request, whether or not the book was open.
        if (cleanFiles) {
            ReciteCache.deleteBook(targetBookId);
        }
    }

    /**
     * Acts only on the current book id; the word database and the selection stay as they are.
     */
    public void closeImageBook(String targetBookId) {
        if (targetBookId.equals(bookId)) {
            if (imageBook != null) {
                imageBook.close();
                imageBook = null;
            }
        }
    }

    /**
     * Unlike deleteBook, this keeps the image database, the queues and bookId; because
     * bookSelected becomes false, a later switchBook to the same id reopens the book.
     */
    public void closeBook(String targetBookId) {
        if (targetBookId.equals(bookId)) {
            if (currentBook != null) {
                currentBook.close();
                currentBook = null;
            }
            bookSelected = false;
        }
    }

    /**
     * Settles counts left short of a tenth: the wrong-answer count is passed to addGold as a
     * negative amount, the answer count with 0, and both reset to 0.
     */
    public void flushCounters() {
        if (pendingCorrect > 0) {
            GoldManager.addGold(0 * pendingCorrect, 6);
            pendingCorrect = 0;        }
        if (pendingWrong > 0) {
            GoldManager.addGold(-1 * pendingWrong, 7);
            pendingWrong = 0;
        }
    }

}
