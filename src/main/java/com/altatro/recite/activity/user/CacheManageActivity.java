/*
 * Lists the books that have a downloaded image cache on disk, shows each one's size and download
 * state, and lets the user open a book, delete its image cache, or delete the book itself. Each
 * refresh goes through loadCacheInfo: a background task scans ReciteCache.booksDir, fills
 * cacheSizes and a list of BookEntity, then replaces books and refreshes the adapter on the UI
 * thread. The refresh runs 500 ms after every resume, whenever an image-finish local broadcast
 * arrives, and after each delete. Swipe buttons and long-press context menu items both end in
 * handleMenuAction, keyed by the same action codes.
 */
package com.altatro.recite.activity.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.app.CollectionUtils;
import com.altatro.recite.app.ReciteCache;
import com.altatro.recite.app.SyncListener;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.app.async.task.BackgroundTask;
import com.altatro.recite.app.async.task.TaskCallback;
import com.altatro.recite.app.async.task.TaskRunner;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.book.WordDatabase;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.service.download.DownloadHelper;
import com.altatro.recite.support.service.download.DownloadService;
import com.altatro.recite.support.service.download.DownloadTask;
import com.altatro.recite.view.CustomClipLoading;

import fluent.core.collect.function.BiPredicate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own listener for swipe menu clicks and swipe events. The swipe start and end
 * callbacks are empty.
 */
public class CacheManageActivity extends BaseFragmentActivity implements
        View.OnCreateContextMenuListener, SwipeMenuListView.OnMenuItemClickListener,
        SwipeMenuListView.OnSwipeListener {
    /**
     * Reads books and cacheSizes straight from this activity, so any change to either only shows
     * after notifyDataSetChanged.
     */
    CacheListAdapter adapter;
    private SwipeMenuCreator menuCreator;
    /**
     * Action codes used both as context menu item ids and as swipe button indexes. The swipe menu
     * adds delete-book first (index 0) and delete-cache second (index 1), so those two values must
     * keep that order. MENU_OPEN is 3 and can only come from the context menu.
     */
    private static final int MENU_DELETE_BOOK = 0;
    private static final int MENU_DELETE_CACHE = 1;
    private static final int MENU_OPEN = 3;
    private SwipeMenuListView listView;
    /**
     * Backs the list rows: row n shows books.get(n). Each scan replaces the whole list, and a null
     * scan result becomes an empty list, so it is not null once a scan has finished.
     */
    ArrayList<BookEntity> books = new ArrayList<BookEntity>();
    /**
     * Keyed by folder name. The adapter looks sizes up by book.id, so a book folder's name must
     * equal its book id. Written by the background scan while rows read it.
     */
    Map<String, Long> cacheSizes = Collections.synchronizedMap(new HashMap<String, Long>());
    View loadingLayout;
    /**
     * Rescans the cache each time the image-finish local broadcast arrives, so sizes and status
     * icons follow download progress. The rescan is posted to the UI thread before it runs.
     */
    private BroadcastReceiver imageFinishReceiver = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                public final void run() {
                    loadCacheInfo();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_cachemange);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.imageFinishReceiver,
                new IntentFilter("com.altatro.book.download.image_finish"));
        this.initViews();
    }

    @Override
    public final void initViews() {
        this.setTitleText(this.getString(R.string.cache_title));
        this.loadingLayout = this.findViewById(R.id.loading_layout);
        this.listView = (SwipeMenuListView) this.findViewById(R.id.sw_list);
        this.registerForContextMenu(this.listView);
        // Builds the two swipe buttons for every row: a red delete-book button 80 dp wide, then a
        // delete-cache button 70 dp wide. Their order sets the index that onMenuItemClick passes
        // on as the action code.
        this.menuCreator = new SwipeMenuCreator() {
            public final void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(CacheManageActivity.this.getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(255, 90, 90)));
                deleteItem.setWidth(UiUtils.dipToPx(CacheManageActivity.this.getApplicationContext(), 80.0));
                deleteItem.setTitle(R.string.menu_delete_book);
                deleteItem.setTitleSize(14);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
                deleteItem = new SwipeMenuItem(CacheManageActivity.this.getApplicationContext());
                deleteItem.setBackground(CacheManageActivity.this.getResources().getDrawable(R.drawable.menu_left));
                deleteItem.setWidth(UiUtils.dipToPx(CacheManageActivity.this.getApplicationContext(), 70.0));
                deleteItem.setTitleSize(14);
                deleteItem.setTitle(CacheManageActivity.this.getString(R.string.menu_delete_cache));
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        this.listView.setMenuCreator(this.menuCreator);
        this.listView.setOnMenuItemClickListener(this);
        this.listView.setOnSwipeListener(this);
        this.adapter = new CacheListAdapter(this);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Delays the first scan by 500 ms and skips it if the activity is finishing by then. The
        // loading overlay is shown here, and each scan result hides it again.
        new Handler().postDelayed(new Runnable() {
            public final void run() {
                if (!CacheManageActivity.this.isFinishing()) {
                    CacheManageActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                    loadCacheInfo();
                }
            }
        }, 500);
    }

    private void loadCacheInfo() {
        // Runs the disk scan on the shared TaskRunner and hands the result to onResult. The result
        // is either a list of BookEntity or null.
        TaskRunner.getInstance().execute(new BackgroundTask(new TaskCallback() {
            @Override
            public Object doInBackground() {
                Object resultBooks = null;
                // The result stays null when the books directory is missing or when no folder
                // qualifies. onResult treats both cases as "nothing cached".
                File booksDir = new File(ReciteCache.booksDir);
                if (booksDir.exists()) {
                    File[] files = booksDir.listFiles();
                    List<String> bookIds = new ArrayList<String>();
                    // Each folder is handled inside its own try, so a folder that throws is
                    // skipped and the scan goes on with the next one.
                    for (File file : files) {
                        try {
                            // A folder counts only if its total size is above zero and it holds an
                            // entry whose name contains images.db. For example, folder "12" of 3
                            // MB with images.db is added with size 3145728, while folder "13"
                            // without it is ignored.
                            long fileSize = ReciteCache.folderSize(file);
                            // only folders holding an images database count as cached books
                            if (fileSize > 0 && fluent.core.collect.Sequence.from(file.listFiles()).filterWithIndex(new BiPredicate() {
                                @Override
                                public boolean test(Object item, Object extra) {
                                    File entry = (File) item;
                                    return !(TextUtils.isEmpty(entry.getName())) && entry.getName().contains("images.db");
                                }

                                public boolean hasImagesDb(File file) {
                                    return !(TextUtils.isEmpty(file.getName())) && file.getName().contains("images.db");
                                }
                            }).toList().size() > 0) {
                                try {
                                    bookIds.add(file.getName());
                                    cacheSizes.put(file.getName(), fileSize);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                    // Book details are read from the word database for each folder name in scan
                    // order, so list order follows the order listFiles returns.
                    if (CollectionUtils.isNotEmpty(bookIds)) {
                        ArrayList<BookEntity> cachedBooks = new ArrayList<BookEntity>();
                        for(int i =0;i < bookIds.size();i++){
                            cachedBooks.add(WordDatabase.readBookInfo(bookIds.get(i)));
                        }
                        resultBooks = cachedBooks;
                    }
                }
                return resultBooks;
            }

            @Override
            public void onResult(final Object cachedBooks) {
                // Assigns the scan result straight to books. The UI changes (refresh the adapter,
                // hide the loading overlay, set the empty-view visibility) are posted to the UI
                // thread.
                books = (ArrayList<BookEntity>) cachedBooks;
                if (books != null) {
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            adapter.notifyDataSetChanged();
                            loadingLayout.setVisibility(View.GONE);
                            CacheManageActivity.this.findViewById(R.id.empty_layout).setVisibility(
                                    View.GONE);
                        }
                    });
                } else {
                    // A null result becomes an empty list so that getCount can still call size,
                    // and the empty layout is shown.
                    books = new ArrayList<BookEntity>();
                    runOnUiThread(new Runnable() {
                        public final void run() {
                            adapter.notifyDataSetChanged();
                            loadingLayout.setVisibility(View.GONE);
                            CacheManageActivity.this.findViewById(R.id.empty_layout).setVisibility(
                                    View.VISIBLE);
                        }
                    });
                }
            }
        }));
    }

    /**
     * Uses the long-pressed book's name as the menu header. If that lookup fails, the error is
     * printed and the three items are still added.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            menu.setHeaderTitle(this.books.get(position).name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The item ids are MENU_DELETE_BOOK, MENU_DELETE_CACHE and MENU_OPEN,
        // because handleMenuAction switches on them.
        menu.add(0, MENU_DELETE_BOOK, 0, R.string.menu_delete_book);
        menu.add(0, MENU_DELETE_CACHE, 0, R.string.menu_delete_cache);
        menu.add(0, MENU_OPEN, 0, R.string.menu_open);
    }

    /**
     * Passes the item id as the action code and the long-pressed row as the position, then returns
     * the superclass result.
     */
    public boolean onContextItemSelected(MenuItem item) {
        this.handleMenuAction(item.getItemId(),
                ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        return super.onContextItemSelected(item);
    }

    /**
     * Passes the swipe button index as the action code, so index 0 deletes the book and index 1
     * deletes its cache.
     */
    public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        this.handleMenuAction(index, position);
        return false;
    }

    public void onSwipeStart(int position) {
    }

    public void onSwipeEnd(int position) {
    }

    /**
     * Acts on the book at the given position. That position must still be in range of the current
     * books list, because the lookup happens before the switch.
     */
    private void handleMenuAction(int action, final int position) {
        final BookEntity entity = this.books.get(position);
        switch (action) {
            case MENU_DELETE_BOOK:
                // Asks for confirmation first. Only onStart does work, deleting the image database
                // and then the book through ReciteManager. Any failure is printed, and a rescan is
                // posted as long as the activity is not finishing.
                UiUtils.showConfirmDialog(CacheManageActivity.this, getString(R.string.menu_delete_book),
                        getString(R.string.cache_alter_delete_book), new SyncListener() {
                            @Override
                            public void onStart() {
                                loadCacheInfo();
                                try {
                                    ReciteCache.deleteImagesDb(entity.id);
                                    ReciteManager.getInstance().deleteBook(entity.id, true);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                if (!CacheManageActivity.this.isFinishing()) {
                                    CacheManageActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            loadCacheInfo();
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                break;
            case MENU_DELETE_CACHE:
                // Asks for confirmation, then shows the loading overlay and does the file work on
                // a new thread, away from the UI thread.
                UiUtils.showConfirmDialog(CacheManageActivity.this, getString(R.string.menu_delete_cache),
                        getString(R.string.cache_alter_delete_all), new SyncListener() {
                            @Override
                            public void onStart() {
                                CacheManageActivity.this.loadingLayout.setVisibility(View.VISIBLE);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // If a download task exists for this book, the
                                            // download service is asked to stop, the task and its
                                            // temporary image database are removed, and the
                                            // service is started again.
                                            final DownloadTask task = DownloadHelper
                                                    .getTaskById(entity.id);
                                            if (task != null) {
                                                DownloadService.requestStop();
                                                DownloadHelper.removeTask(task);
                                                ReciteCache.deleteImagesDbTmp(entity.id);
                                                DownloadHelper.startDownloadService(CacheManageActivity.this);
                                            }
                                        } catch (Exception e1) {
                                            e1.printStackTrace();
                                        }
                                        // Runs in its own try, so the image database is deleted
                                        // even when the download-task cleanup above throws.
                                        try {
                                            ReciteCache.deleteImagesDb(entity.id);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Rescans from the UI thread only while the activity is
                                        // alive. The scan result hides the loading overlay that
                                        // was shown before the thread started.
                                        if (!CacheManageActivity.this.isFinishing()) {
                                            CacheManageActivity.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    loadCacheInfo();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }

                            @Override
                            public void onFinish() {

                            }
                        });
                break;
            case MENU_OPEN:
                try {
                    // Opens the book detail screen for the chosen entry. A failure is only
                    // printed.
                    UiUtils.startBookDetail(CacheManageActivity.this, entity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Turns books into rows. Each row shows the name, the formatted size from cacheSizes and a
     * status icon based on ReciteCache.getDownloadState.
     */
    final class CacheListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private CacheManageActivity activity;

        public CacheListAdapter(CacheManageActivity activity) {
            super();
            this.activity = activity;
            this.inflater = LayoutInflater.from(this.activity);
        }

        public final int getCount() {
            return this.activity.books.size();
        }

        /**
         * Returns the position itself, not the book. Callers index books directly instead.
         */
        public final Object getItem(int position) {
            return position;
        }

        public final long getItemId(int position) {
            return (long) position;
        }

        /**
         * Recycles row views through an ItemViewHolder stored as the view tag, so findViewById
         * runs only when a row is first inflated.
         */
        public final View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder holder;
            if (convertView == null) {
                holder = new ItemViewHolder();
                convertView = this.inflater.inflate(R.layout.cachemange_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.item_name_text);
                holder.sizeText = (TextView) convertView.findViewById(R.id.item_size_text);
                holder.statusView = (CustomClipLoading) convertView.findViewById(R.id.item_status_image);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder) convertView.getTag();
            }

            BookEntity book = this.activity.books.get(position);
            holder.nameText.setText(book.name);
            holder.sizeText.setText(ReciteCache.formatFileSize(cacheSizes.get(book.id)));
            // State 0 shows failure, 1 and 2 both show loading, and 3 shows complete. Any other
            // value leaves the status the reused view had before.
            int downloadState = ReciteCache.getDownloadState(book.id);
            switch (downloadState) {
                case 0:
                    holder.statusView.setStatus(CustomClipLoading.LoadingStatus.STATUS_FAIL);
                    break;
                case 1:
                    holder.statusView.setStatus(CustomClipLoading.LoadingStatus.STATUS_LOADING);
                    break;
                case 2:
                    holder.statusView.setStatus(CustomClipLoading.LoadingStatus.STATUS_LOADING);
                    break;
                case 3:
                    holder.statusView.setStatus(CustomClipLoading.LoadingStatus.STATUS_COMPLETE);
                    break;
                default:
                    break;
            }
            return convertView;
        }

        private final class ItemViewHolder {
            public TextView nameText;
            public CustomClipLoading statusView;
            public TextView sizeText;

            private ItemViewHolder() {
                super();
            }
        }
    }

    /**
     * Stops the loading animation on every row view currently attached to the list. Any failure
     * while walking the rows is printed and the rest are skipped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            int count = this.listView.getChildCount();
            for (int i = 0; i < count; ++i) {
                CustomClipLoading loading = (CustomClipLoading) this.listView.getChildAt(i)
                        .findViewById(R.id.item_status_image);
                loading.stopLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Stops listening for image-finish broadcasts and asks the shared TaskRunner to cancel all its
     * tasks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.imageFinishReceiver);
        TaskRunner.getInstance().cancelAll();
    }
}
