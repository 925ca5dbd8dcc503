/*
 * Opens a Couchbase Lite database named "recite" in ReciteCache.cbResDir and builds named,
 * versioned map views over its Card, Statistic and ReciteLastLearnConfig documents, along with
 * queries on those views. The last-learn methods read bookId, so it must be set before they are
 * called. startSync leads to runSync, which moves documents from the placeholder owner to the user
 * on a background thread, registers observers and then starts a one-pass pull and push
 * replication. Both replications share one change listener shape that feeds counts to
 * ProgressObservable. An HTTP 401 fires FinishObservable, whose observer stops the sync and may
 * restart it after refreshing the login.
 */
package com.altatro.recite.support.book;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Predicate;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.View;
import com.couchbase.lite.auth.Authenticator;
import com.couchbase.lite.auth.AuthenticatorFactory;
import com.couchbase.lite.replicator.Replication;
import com.altatro.dict.util.CommonUtils;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.app.ApiClient;
import com.altatro.recite.app.AuthStore;
import com.altatro.recite.app.PreferenceStore;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.DataFileKind;
import com.altatro.recite.activity.MainActivity;
import com.altatro.recite.support.ReciteApi;
import com.altatro.recite.support.entities.CBLastLearnConfigDocument;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.client.HttpResponseException;

public final class SyncManager {
    /**
     * Time of the last sync notification; the change listener shows a new one only after more than
     * 600000 ms (10 minutes) have passed.
     */
    private long lastNotifyTime;
    /**
     * manager and database stay null when the constructor's setup throws; close and
     * createReplications check for null.
     */
    public Manager manager;
    public Database database;
    /**
     * Both replications are created together in createReplications and cleared together in
     * stopSync; runSync starts a sync only when neither one is running.
     */
    private Replication pullReplication;
    public Replication pushReplication;

    /**
     * stopSync removes every observer of progressObservable, including one passed in by a caller.
     */
    private ProgressObservable progressObservable;
    private FinishObservable finishObservable;

    private long lastSyncCheck;
    private int pendingCount;

    /**
     * Book that resolveLastLearnConfig, findLastLearnConfig and loadUnitConfig look up; these
     * methods read it without a null check.
     */
    public String bookId;

    /**
     * Any failure while opening deletes the whole cbResDir tree and leaves the fields unset, so
     * the next construction starts from an empty store.
     */
    public SyncManager() {
        try {
            manager = new Manager(new FilesDirContext(JniApi.appcontext), Manager.DEFAULT_OPTIONS);
            database = manager.getDatabase("recite");
            progressObservable = new ProgressObservable();
            finishObservable = new FinishObservable();
        } catch (Exception e) {
            ReciteCache.deleteRecursively(new File(ReciteCache.cbResDir));
        }
    }

    /**
     * Closes the database before the manager that opened it; either one may be null after a failed
     * constructor.
     */
    public final void close() {
        if (database != null) {
            database.close();
        }
        if (manager != null) {
            manager.close();
        }
    }

    /**
     * The stored last-learn config wins only if its unit id is higher and bookId has no "|".
     * Otherwise the unit-derived config is used, which is never null. bookId must be non-null
     * here.
     */
    public final CBLastLearnConfigDocument resolveLastLearnConfig() {
        CBLastLearnConfigDocument config;
        CBLastLearnConfigDocument unitDocument = loadUnitConfig();
        CBLastLearnConfigDocument lastLearnConfig = findLastLearnConfig();
        // Ties go to the unit-derived config: a stored unit id of 5 against a derived 3 returns
        // the stored one, while 3 against 3 returns the derived one.
        if (lastLearnConfig != null && lastLearnConfig.getUnitId() > unitDocument.getUnitId() && !bookId.contains("|")) {
            config = lastLearnConfig;
        } else {
            config = unitDocument;
        }
        return config;
    }

    /**
     * The view is keyed by book_id, so bookId is matched against book_id values. Only the first
     * matching row is used. Returns null when nothing matches or the query fails.
     */
    public final CBLastLearnConfigDocument findLastLearnConfig() {
        Document storedDocument;
        CBLastLearnConfigDocument document = null;
        try {
            // Equal start and end keys limit the run to rows whose key is exactly bookId.
            Query query = createLastLearnConfigQuery();
            query.setStartKey(this.bookId);
            query.setEndKey(this.bookId);
            QueryEnumerator enumerator = query.run();
            if (enumerator == null || enumerator.getCount() <= 0) {
                storedDocument = null;
            } else {
                storedDocument = enumerator.getRow(0).getDocument();
            }
            if (storedDocument != null) {
                document = CBLastLearnConfigDocument.fromDocument(storedDocument);
            }
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }
        return document;
    }

    /**
     * Finds the highest card unit number for the book in bookId. For example, units "b_3" and
     * "b_12" give key [bookId, 12] and unit bookId + "_12". With no rows or on any error the unit
     * is bookId + "_0".
     */
    private CBLastLearnConfigDocument loadUnitConfig() {
        CBLastLearnConfigDocument document = null;
        // Views persist by name, and a setMap call with an unchanged version keeps the existing
        // index; createCardUnitQuery registers the identical map under the same name and version
        // "1.4".
        View view = this.database.getView("View_CardUnit");
        view.setMap(new Mapper() {
            @Override
            public final void map(Map<String, Object> record, Emitter emitter) {
                // Only Card records whose unit contains an underscore are indexed; a unit "b_12"
                // emits key [book_id, 12] with no value.
                if (record != null && record.get("unit") != null && "Card".equals(record.get("type")) && record.get("unit").toString().contains("_")) {
                    String unit = record.get("unit").toString();
                    Object[] keys = new Object[2];
                    keys[0] = record.get("book_id");
                    // the unit number follows the first underscore
                    keys[1] = Integer.valueOf(unit.substring(unit.indexOf("_") + 1));
                    emitter.emit(keys, null);
                }
            }
        }, "1.4");
        Query query = view.createQuery();
        // With descending order the start key is the high end, so keys run from [bookId, 9999]
        // down to [bookId, 0]. Unit numbers above 9999 or below 0 fall outside this range. A limit
        // of 1 keeps only the highest number.
        List startKey = new ArrayList();
        startKey.add(this.bookId);
        startKey.add(9999);
        query.setStartKey(startKey);
        List endKey = new ArrayList();
        endKey.add(this.bookId);
        endKey.add(0);
        query.setEndKey(endKey);
        query.setDescending(true);
        query.setLimit(1);
        try {
            QueryEnumerator enumerator = query.run();
            if (enumerator.getCount() > 0) {
                // The row key comes back as a List, the stored form of the emitted array.
                List key = (List) enumerator.getRow(0).getKey();
                if (key.size() > 1) {
                    Object unitNumber = key.get(1);
                    document = new CBLastLearnConfigDocument(this.bookId);
                    document.setUnit(this.bookId + "_" + unitNumber);
                }
            }
        } catch (Exception e) {
        }
        // Reached with no rows, with a key shorter than two elements, or after any exception, all
        // of which leave document null.
        if (document == null) {
            document = new CBLastLearnConfigDocument(this.bookId);
            document.setUnit(this.bookId + "_0");
        }
        return document;
    }

    /**
     * Returns an unrestricted query over the View_CardUnit index that loadUnitConfig narrows to
     * one book; callers set their own keys and order.
     */
    public final Query createCardUnitQuery() {
        View view = this.database.getView("View_CardUnit");
        view.setMap(new Mapper() {
            @Override
            public final void map(Map<String, Object> record, Emitter emitter) {
                if (record != null && record.get("unit") != null && "Card".equals(record.get("type")) && record.get("unit").toString().contains("_")) {
                    String unit = record.get("unit").toString();
                    Object[] keys = new Object[2];
                    keys[0] = record.get("book_id");
                    keys[1] = Integer.valueOf(unit.substring(unit.indexOf("_") + 1));
                    emitter.emit(keys, null);
                }
            }
        }, "1.4");
        return view.createQuery();
    }

    /**
     * Keys are the book_id values of ReciteLastLearnConfig documents; findLastLearnConfig and
     * deleteBookData set start and end to a single book id.
     */
    public final Query createLastLearnConfigQuery() {
        View view = this.database.getView("LastLearnBookConfigs");
        view.setMap(new Mapper() {
            @Override
            public final void map(Map<String, Object> record, Emitter emitter) {
                if (record != null && "ReciteLastLearnConfig".equals(record.get("type"))) {
                    emitter.emit(record.get("book_id"), null);
                }
            }
        }, "1.1");
        return view.createQuery();
    }

    /**
     * Yields one row per Card of bookId, so the row count is the book's card total; deleteBookData
     * registers the same map to delete those rows' documents.
     */
    public final Query createCardCountQuery(String bookId) {
        View view = this.database.getView("CountTotalAllCardByBookId");
        view.setMap(new Mapper() {
            @Override
            public final void map(Map<String, Object> record, Emitter emitter) {
                if ("Card".equals(record.get("type"))) {
                    emitter.emit(record.get("book_id"), null);
                }
            }
        }, "1.1");
        Query query = view.createQuery();
        query.setStartKey(bookId);
        query.setEndKey(bookId);
        return query;
    }

    /**
     * Keys are [book_id, recite_date], so a range whose first element is fixed selects one book's
     * statistics in recite_date order.
     */
    public final Query createStatisticQuery() {
        View view = this.database.getView("View_StatisticByBookId");
        view.setMap(new Mapper() {
            @Override
            public final void map(Map<String, Object> record, Emitter emitter) {
                if ("Statistic".equals(record.get("type")) && record.get("recite_date") != null && record.get("book_id") != null) {
                    Object[] keys = new Object[2];
                    keys[0] = record.get("book_id");
                    keys[1] = record.get("recite_date");
                    emitter.emit(keys, null);
                }
            }
        }, "1.2");
        return view.createQuery();
    }

    /**
     * Keys are [book_id, due_time] with the card uuid as value, so a range over one book lists its
     * cards in due-time order without loading documents.
     */
    public final Query createDueCardQuery() {
        View view = this.database.getView("View_CardDue");
        view.setMap(new Mapper() {
            @Override
            public final void map(Map<String, Object> record, Emitter emitter) {
                if (record != null && record.get("book_id") != null && record.get("due_time") != null && record.get("uuid") != null && "Card".equals(record.get("type"))) {
                    Object[] keys = new Object[2];
                    keys[0] = record.get("book_id");
                    keys[1] = record.get("due_time");
                    emitter.emit(keys, record.get("uuid"));
                }
            }
        }, "1.4");
        return view.createQuery();
    }

    /**
     * Keys are [book_id, level] with the card uuid as value, which groups a book's cards by level.
     */
    public final Query createCardLevelQuery() {
        View view = this.database.getView("CardLevel");
        view.setMap(new Mapper() {
            @Override
            public final void map(Map<String, Object> record, Emitter emitter) {
                if (record != null && record.get("level") != null && record.get("book_id") != null && "Card".equals(record.get("type")) && record.get("uuid") != null) {
                    Object[] keys = new Object[2];
                    keys[0] = record.get("book_id");
                    keys[1] = record.get("level");
                    emitter.emit(keys, record.get("uuid"));
                }
            }
        }, "1.2");
        return view.createQuery();
    }

    /**
     * Indexes every document that has an owner property, keyed by that owner; it is used to find
     * placeholder-owned documents and to purge other owners.
     */
    public final Query createOwnerQuery() {
        View view = this.database.getView("View_DocsByOwner");
        view.setMap(new Mapper() {
            @Override
            public final void map(Map<String, Object> record, Emitter emitter) {
                if (record != null && record.get("owner") != null) {
                    emitter.emit(record.get("owner"), null);
                }
            }
        }, "1.2");
        return view.createQuery();
    }

    // Moves documents created before login from the default owner to the given owner.
    public final void assignOwnerToDocs(final String owner) {
        // The flag is stored per owner, so the move runs once per account; runSync reads and sets
        // the same key string, and the two must stay identical.
        if (!PreferenceStore.getInstance().getBoolean(owner + "_owner_assigend")) {
            Query query = createOwnerQuery();
            query.setStartKey("default-user_id");
            query.setEndKey("default-user_id");
            try {
                QueryEnumerator ownerEnumerator = query.run();
                while (ownerEnumerator.hasNext()) {
                    Document oldDoc = ownerEnumerator.next().getDocument();
                    String docId = null;
                    if ("Statistic".equals(oldDoc.getProperty("type"))) {
                        // Each known type gets an id built from its fields, for example owner
                        // "u1", book "b" and date "d" give "statistic-u-u1-u-b-u-d"; other types
                        // keep docId null.
                        docId = String.format("statistic-u-%s-u-%s-u-%s", owner, oldDoc.getProperty("book_id"), oldDoc.getProperty("recite_date"));
                    } else if ("ReciteLastLearnConfig".equals(oldDoc.getProperty("type"))) {
                        docId = ReciteCache.buildCacheKey(DataFileKind.CONFIG, (String) oldDoc.getProperty("book_id"));
                    } else if ("Card".equals(oldDoc.getProperty("type"))) {
                        docId = ReciteCache.buildCacheKey(DataFileKind.WORD, (String) oldDoc.getProperty("uuid"));
                    }
                    // The copy is saved under the new id before the old document is purged, and a
                    // purge removes it only locally, without a deletion that would replicate.
                    Map<String, Object> parameterMap = oldDoc.getUserProperties();
                    parameterMap.put("owner", owner);
                    new Document(this.database, docId).putProperties(parameterMap);
                    oldDoc.purge();
                }
                // Set only after every document has moved; an exception leaves the flag unset, and
                // the next call queries again and finds only the documents still owned by the
                // placeholder.
                PreferenceStore.getInstance().setBoolean(owner + "_owner_assigend", true);
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
    }

    public final void purgeOldOwnerDocs(final String owner) {
        boolean needPurge = false;
        Long lastPurge = PreferenceStore.getInstance().getLong("PREF_RECITE_LAST_REMOVE_OWNER_TIMER");
        // The stored value is a millisecond timestamp, and 259200000 ms is 72 hours; the change
        // listener resets it to 0, which makes the next call purge.
        if (System.currentTimeMillis() - lastPurge >= 259200000) {
            needPurge = true;
        }
        if (needPurge) {
            Query query = createOwnerQuery();
            // The post-filter keeps rows whose owner differs from owner, so the documents of every
            // other owner, including the placeholder, are purged locally.
            query.setPostFilter(new Predicate<QueryRow>() {
                @Override
                public final boolean apply(QueryRow row) {
                    return !row.getKey().equals(owner);
                }
            });
            try {
                QueryEnumerator ownerEnumerator = query.run();
                while (ownerEnumerator.hasNext()) {
                    ownerEnumerator.next().getDocument().purge();
                }
                // The timer moves forward only when the whole purge succeeded, so a failed run is
                // retried on the next call.
                PreferenceStore.getInstance().setLong("PREF_RECITE_LAST_REMOVE_OWNER_TIMER", System.currentTimeMillis());
            } catch (CouchbaseLiteException e) {
                e.printStackTrace();
            }
        }
    }

    public enum SyncMode {
        SYNC_MANUAL,
        SYNC_AUTO
    }

    /**
     * Manual mode syncs at once. Auto mode syncs only when the Wi-Fi-only preference is off or the
     * connectivity check passes, and only when 900000 ms (15 minutes) have passed since the stored
     * sync time. A logged-out user stops any sync that is running.
     */
    public final void startSync(SyncMode mode, Observer observer) {
        try {
            if (AuthStore.isLoggedIn()) {
                if (mode == SyncManager.SyncMode.SYNC_MANUAL) {
                    runSync(observer);
                } else if (mode == SyncMode.SYNC_AUTO) {
                    if (!PreferenceStore.getInstance().isReciteSyncWifi() || CommonUtils.isWifiOrMobileConnected(JniApi.appcontext)) {
                        if (System.currentTimeMillis() - PreferenceStore.getInstance().getLastSyncTime() >= 900000) {
                            runSync(observer);
                            // runSync returns right after starting its thread, or earlier, so the
                            // time is stored even when no replication actually started.
                            PreferenceStore.getInstance().setLastSyncTime(System.currentTimeMillis());
                        }
                    }
                }
            } else {
                stopSync();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void runSync(final Observer observer) {
        // No sync runs for an empty user id or for the placeholder id used before login.
        if (TextUtils.isEmpty(AuthStore.getUserId()) || "default-user_id".equals(AuthStore.getUserId())) {
            return;
        }
        // Calls made while either replication is running do nothing, so at most one sync thread
        // starts per idle period.
        if (this.pullReplication == null || !this.pullReplication.isRunning()) {
            if (this.pushReplication == null || !this.pushReplication.isRunning()) {
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        // This step repeats assignOwnerToDocs for the current user id, before
                        // replication can push documents still held by the placeholder owner.
                        PreferenceStore psPref = PreferenceStore.getInstance();
                        String userId = AuthStore.getUserId();
                        if (!psPref.getBoolean(userId + "_owner_assigend")) {
                            Query query = createOwnerQuery();
                            query.setStartKey("default-user_id");
                            query.setEndKey("default-user_id");
                            try {
                                QueryEnumerator ownerEnumerator = query.run();
                                while (ownerEnumerator.hasNext()) {
                                    Document oldDoc = ownerEnumerator.next().getDocument();
                                    String docId = null;
                                    if ("Statistic".equals(oldDoc.getProperty("type"))) {
                                        docId = String.format("statistic-u-%s-u-%s-u-%s", userId, oldDoc.getProperty("book_id"), oldDoc.getProperty("recite_date"));
                                    } else if ("ReciteLastLearnConfig".equals(oldDoc.getProperty("type"))) {
                                        docId = ReciteCache.buildCacheKey(DataFileKind.CONFIG, (String) oldDoc.getProperty("book_id"));
                                    } else if ("Card".equals(oldDoc.getProperty("type"))) {
                                        docId = ReciteCache.buildCacheKey(DataFileKind.WORD, (String) oldDoc.getProperty("uuid"));
                                    }
                                    Map<String, Object> parameterMap = oldDoc.getUserProperties();
                                    parameterMap.put("owner", userId);
                                    new Document(database, docId).putProperties(parameterMap);
                                    oldDoc.purge();
                                }
                                PreferenceStore.getInstance().setBoolean(userId + "_owner_assigend", true);
                            } catch (CouchbaseLiteException e) {
                                e.printStackTrace();
                            }
                        }
                        // A finish event, sent on HTTP 401, stops sync and drops this observer. If
                        // refreshSyncLogin returns true, the sync is restarted. Removing an
                        // observer during notification is allowed because Observable notifies from
                        // a copied list. An earlier sync's observer is dropped first, so one 401
                        // restarts the sync once.
                        getFinishObservable().deleteObservers();
                        getFinishObservable().addObserver(new Observer() {
                            @Override
                            public final void update(Observable observable, Object data) {
                                try {
                                    stopSync();
                                    getFinishObservable().deleteObserver(this);
                                    if (ReciteApi.refreshSyncLogin()) {
                                        runSync(null);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // Without a caller observer, a one-time observer broadcasts
                        // "com.altatro.sync_finish" when completed equals a total above zero. A
                        // total of zero never triggers it.
                        if (observer != null) {
                            getProgressObservable().addObserver(observer);
                        } else {
                            getProgressObservable().addObserver(new Observer() {
                                @Override
                                public final void update(Observable observable, Object data) {
                                    try {
                                        SyncManager.SyncProgress progress = (SyncProgress) data;
                                        if (progress.total > 0 && progress.completed == progress.total) {
                                            getProgressObservable().deleteObserver(this);
                                            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(JniApi.appcontext);
                                            broadcastManager.sendBroadcast(new Intent("com.altatro.sync_finish"));
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // Runs last so that the observers registered above receive the first
                        // change events.
                        startReplications();
                    }
                }).start();
            }
        }
    }

    /**
     * Clearing both replications makes the next startReplications build new ones, which read the
     * current access token again.
     */
    public final void stopSync() {
        try {
            this.progressObservable.deleteObservers();
            if (this.pullReplication != null) {
                this.pullReplication.stop();
                this.pullReplication = null;
            }
            if (this.pushReplication != null) {
                this.pushReplication.stop();
                this.pushReplication = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final void startReplications() {
        // Replications are built only when both are null; stopSync nulls both, so each sync after
        // a stop uses new instances.
        if (pullReplication == null && pushReplication == null) {
            createReplications();
        }
        // The pull is limited to the channel named by the user id; the change listener stops pulls
        // whose channel list is printed shorter than 10 characters.
        List<String> channels = new ArrayList<>();
        channels.add(AuthStore.getUserId());
        pullReplication.setChannels(channels);
        pullReplication.start();
        pushReplication.start();
    }

    private void createReplications() {
        URL syncUrl;
        try {
            // The path suffix comes from the LANGUAGE string resource; a malformed URL is rethrown
            // as an unchecked exception.
            syncUrl = new URL(ApiClient.serverUrl(String.format("https://sync.gateway.example/admin/recite%s/", JniApi.appcontext.getString(R.string.LANGUAGE))));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        if (database != null) {
            pullReplication = database.createPullReplication(syncUrl);
            // Non-continuous replications make one pass each time they are started and then stop.
            pullReplication.setContinuous(false);
            pullReplication.addChangeListener(createChangeListener());
            pushReplication = database.createPushReplication(syncUrl);
            pushReplication.setContinuous(false);
            pushReplication.addChangeListener(createChangeListener());

            // Both directions share one basic authenticator, made from the user id and the stored
            // access token read at this moment.
            Authenticator authenticator = AuthenticatorFactory.createBasicAuthenticator(AuthStore.getUserId(), JniApi.getAppSetting("tool_auth_AccessToken"));
            pullReplication.setAuthenticator(authenticator);
            pushReplication.setAuthenticator(authenticator);
        }
    }

    /**
     * Every notification uses id 100, so each call replaces the previous one, and the change
     * listener cancels it by the same id. FLAG_INSISTENT repeats the alert sound until the
     * notification is cancelled or opened. Tapping it opens MainActivity with SINGLE_TOP, which
     * reuses an instance already at the top.
     */
    protected static void showNotification(String title, String text) {
        Context context = JniApi.appcontext;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification(R.drawable.ic_launcher, text, System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT | Notification.FLAG_SHOW_LIGHTS;
        notification.setLatestEventInfo(context, title, text, contentIntent);
        notificationManager.notify(100, notification);
    }

    /**
     * Each replication gets its own listener. Every event reports errors, updates the notification
     * and passes that replication's counts to the progress observers.
     */
    private Replication.ChangeListener createChangeListener() {
        return new Replication.ChangeListener() {
            @Override
            public final void changed(Replication.ChangeEvent event) {
                Replication replication = event.getSource();
                if (event.getError() != null) {
                    Throwable lastError = event.getError();
                    // Only errors whose message mentions an existing change tracker are shown to
                    // the user.
                    if (lastError.getMessage().contains("existing change tracker")) {
                        showNotification("Replication Event", String.format("Sync error: %s:", lastError.getMessage()));
                    }
                    if (lastError instanceof HttpResponseException) {
                        int status = ((HttpResponseException) lastError).getStatusCode();
                        // A 401 fires the finish observer that runSync registered, which stops the
                        // sync and tries to refresh the login.
                        if (status == 401) {
                            finishObservable.emitFinished();
                        }
                    }
                }
                try {
                    // With nothing pending (zero changes, or completed at least equal to the
                    // total) the notification is cancelled. Otherwise a new one is shown at most
                    // every 600000 ms. For example, with 40 of 100 done and the last notification
                    // 5 minutes ago, nothing is shown.
                    if (replication.getChangesCount() <= 0 || replication.getCompletedChangesCount() >= replication.getChangesCount()) {
                        ((NotificationManager) JniApi.appcontext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(100);
                    } else if (System.currentTimeMillis() - lastNotifyTime <= 600000) {
                    } else {
                        showNotification(JniApi.appcontext.getString(R.string.sync_title), JniApi.appcontext.getString(R.string.sync_msg));
                        lastNotifyTime = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A pull without a real user channel is stopped and the owner purge timer is reset.
                if (replication.isPull() && replication.getChannels().toString().length() < 10) {
                    replication.stop();
                    PreferenceStore.getInstance().setLong("PREF_RECITE_LAST_REMOVE_OWNER_TIMER", 0L);
                }
                // Pull and push each report their own counts to one observable, so observers see
                // the two alternately and not a combined total; runSync's default observer can
                // broadcast when either one completes.
                updateProgress(replication.getCompletedChangesCount(), replication.getChangesCount(), replication.isRunning());
            }
        };
    }

    private void resetObservers() {
        progressObservable = new ProgressObservable();
        finishObservable = new FinishObservable();
    }

    /**
     * The lock means events from the pull and push listeners are never emitted at the same time.
     */
    private synchronized void updateProgress(int completed, int changesCount, boolean running) {
        progressObservable.emitProgress(completed, changesCount, running);
    }

    public final ProgressObservable getProgressObservable() {
        return progressObservable;
    }

    public final FinishObservable getFinishObservable() {
        return finishObservable;
    }

    /**
     * Observable delivers nothing unless setChanged is called before notifyObservers; each event
     * carries a new SyncProgress.
     */
    static final class ProgressObservable extends Observable {
        private void emitProgress(int completed, int total, boolean running) {
            SyncProgress progress = new SyncProgress();
            progress.completed = completed;
            progress.total = total;
            progress.running = running;
            setChanged();
            notifyObservers(progress);
        }
    }

    /**
     * Notifies with null data, so observers must not read the argument.
     */
    static final class FinishObservable extends Observable {
        private void emitFinished() {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * completed and total are the replication's completed and total change counts; running is its
     * isRunning state at the time of the event.
     */
    public static final class SyncProgress {
        public int completed;
        public boolean running;
        public int total;
    }

    /**
     * Deletes, rather than purges, a book's statistics, cards and last-learn configs in one
     * transaction, so the deletions can replicate. If the task returns false, runInTransaction
     * rolls back every deletion. The learning info in preferences is cleared outside the database
     * and stays cleared even after a rollback.
     */
    public final void deleteBookData(final String bookId) {
        database.runInTransaction(new TransactionalTask() {
            @Override
            public final boolean run() {
                boolean result;
                try {
                    PreferenceStore.getInstance().saveLearningInfo(null, bookId);
                    Query query = createStatisticQuery();
                    Object[] startKey = new Object[2];
                    startKey[0] = bookId;
                    // Both bounds of the second key element are strings ("0" and
                    // "97258118400000"), compared with recite_date under the view's key collation.
                    startKey[1] = "0";
                    Object[] endKey = new Object[2];
                    endKey[0] = bookId;
                    endKey[1] = "97258118400000";
                    query.setStartKey(startKey);
                    query.setEndKey(endKey);
                    QueryEnumerator enumerator = query.run();
                    while (enumerator.hasNext()) {
                        Document doc = enumerator.next().getDocument();
                        try {
                            // A failing delete is printed and skipped, so one bad document does
                            // not abort the transaction.
                            doc.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    {
                        // The view and version must match createCardCountQuery.
                        View cardCountView = database.getView("CountTotalAllCardByBookId");
                        cardCountView.setMap(new Mapper() {
                            private SyncManager owner;

                            @Override
                            public final void map(Map<String, Object> record, Emitter emitter) {
                                if ("Card".equals(record.get("type"))) {
                                    emitter.emit(record.get("book_id"), null);
                                }
                            }
                        }, "1.1");
                        Query cardCountQuery = cardCountView.createQuery();
                        cardCountQuery.setStartKey(bookId);
                        cardCountQuery.setEndKey(bookId);
                        QueryEnumerator cardEnumerator = cardCountQuery.run();
                        while (cardEnumerator.hasNext()) {
                            Document doc = cardEnumerator.next().getDocument();
                            try {
                                doc.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Query configQuery = createLastLearnConfigQuery();
                    configQuery.setStartKey(bookId);
                    configQuery.setEndKey(bookId);
                    // In this loop a failing delete is not caught, so it aborts the task and rolls
                    // back everything deleted so far.
                    Iterator configIterator = configQuery.run();
                    while (configIterator.hasNext()) {
                        ((QueryRow) configIterator.next()).getDocument().delete();
                    }
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning false makes runInTransaction roll back the deletions made before
                    // the exception.
                    result = false;
                }
                return result;
            }
        });
    }
}
