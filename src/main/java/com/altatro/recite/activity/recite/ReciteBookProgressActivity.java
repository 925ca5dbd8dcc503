/*
 * Lists the user's books with their study progress in a swipeable list, and lets the user open,
 * reset or delete each book. Each row is a map whose first entry holds the book and its progress
 * fraction. The adapter, the item click handler and the swipe menu handler all read that first
 * entry at the row's position. loadBookList fetches the maps through ReciteManager.getBookProgress
 * on TaskRunner and swaps them into bookProgressList on the UI thread. A swipe-menu action first
 * asks for confirmation. deleteOrResetBook then calls ReciteManager on TaskRunner and reloads the
 * list, so the rows are re-read rather than edited in place.
 */
package com.altatro.recite.activity.recite;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.activity.user.CacheManageActivity;
import com.altatro.recite.app.CollectionUtils;
import com.altatro.recite.app.SyncListener;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.app.async.task.BackgroundTask;
import com.altatro.recite.app.async.task.TaskCallback;
import com.altatro.recite.app.async.task.TaskRunner;
import com.altatro.recite.support.ReciteManager;
import com.altatro.recite.support.entities.BookEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReciteBookProgressActivity extends BaseFragmentActivity
implements AdapterView.OnItemClickListener,SwipeMenuListView.OnMenuItemClickListener,SwipeMenuListView.OnSwipeListener{

    /**
     * Rows shown by the adapter. loadBookList replaces the whole list instead of changing it, and
     * every handler indexes it by list position.
     */
    List<HashMap<BookEntity,Double>> bookProgressList = new ArrayList<HashMap<BookEntity,Double>>();
    BookProgressAdapter adapter;
    /**
     * Builds the two buttons shown when a row is swiped. The order they are added sets their
     * indexes: reset is 0 and delete is 1. onMenuItemClick relies on this, so reordering them
     * would swap the actions.
     */
    private SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            SwipeMenuItem reset = new SwipeMenuItem(
                    getApplicationContext());
            reset.setBackground(new ColorDrawable(Color.rgb(0x4F,0x7D, 0xF1)));
            // 80 dp is converted to pixels so the button keeps the same physical width across
            // screen densities.
            reset.setWidth(UiUtils.dipToPx(getApplicationContext(),80));
            reset.setTitle(ReciteBookProgressActivity.this.getString(R.string.recite_bookpro_resetbook));
            reset.setTitleSize(14);
            reset.setTitleColor(Color.WHITE);
            menu.addMenuItem(reset);
            SwipeMenuItem delete = new SwipeMenuItem(
                    getApplicationContext());
            delete.setBackground(new ColorDrawable(Color.rgb(0xFF,0x5A, 0x5A)));
            delete.setWidth(UiUtils.dipToPx(getApplicationContext(),80));
            delete.setTitle(ReciteBookProgressActivity.this.getString(R.string.alert_delete));
            delete.setTitleSize(14);
            delete.setTitleColor(Color.WHITE);
            menu.addMenuItem(delete);
        }
    };
    
    /**
     * Overlay shown while the book list loads. It must be found before loadBookList runs, because
     * that method shows it first.
     */
    View  loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_recitebookpro);
        this.initViews();
    }

    @Override
    public void initViews() {
        this.setTitleText(getString(R.string.mybook_title));
        
        try {

                // The right-hand title button opens cache management. The block is wrapped so that
                // a failure while setting it up only prints a trace, and the list below is still
                // built.
                this.setRightLayout(R.layout.recite_dict_right_layout,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {

                               ReciteBookProgressActivity.this.startActivity(new Intent(ReciteBookProgressActivity.this,
                                                        CacheManageActivity.class));
                            }
                        });

                // The button comes from the inflated right layout. The null check skips
                // relabelling when that view is not found.
                Button bt = (Button)this.findViewById(R.id.bt);
                if(bt!=null){
                    bt.setText(this.getString(R.string.cache_title));
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
        
        
        SwipeMenuListView menuList = (SwipeMenuListView) this.findViewById(R.id.pr_sw_list);
        menuList.setOnItemClickListener(this);
        menuList.setMenuCreator(menuCreator);
        menuList.setOnMenuItemClickListener(this);
        menuList.setOnSwipeListener(this);
        // The adapter reads bookProgressList on every call, so assigning that field and calling
        // notifyDataSetChanged is enough to refresh the rows.
        adapter = new BookProgressAdapter();
        menuList.setAdapter(adapter);

        this.loadingLayout = this.findViewById(R.id.loading_layout);
        // Loading starts last, after loadingLayout and the adapter exist, since loadBookList uses
        // both.
        this.loadBookList();

    }

    void loadBookList(){

        this.loadingLayout.setVisibility(View.VISIBLE);
        // The fetch runs through TaskRunner. The result callback posts every view and list change
        // with runOnUiThread.
        TaskRunner.getInstance().execute(new BackgroundTask(new TaskCallback() {

            @Override
            public Object doInBackground() {

                return ReciteManager.getBookProgress();
            }

            @Override
            public void onResult(Object result) {
                try {
                    // Anything that is not a List, including null, takes the else branch and shows
                    // the empty layout.
                    if (result != null && result instanceof List<?>) {
                        @SuppressWarnings("unchecked")
                        final List<HashMap<BookEntity, Double>> bookList = (List<HashMap<BookEntity, Double>>) result;
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ReciteBookProgressActivity.this.loadingLayout.setVisibility(View.GONE);
                                ReciteBookProgressActivity.this.findViewById(R.id.empty_layout).setVisibility(View.GONE);
                                // The list is replaced only when the new one has entries. An empty
                                // result leaves the previous rows in place and the empty layout
                                // hidden.
                                if (CollectionUtils.isNotEmpty(bookList)) {
                                    bookProgressList = bookList;
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        });
                    }else{
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                // A fresh empty list makes getCount return 0 before the adapter is
                                // notified.
                                ReciteBookProgressActivity.this.bookProgressList = new ArrayList<HashMap<BookEntity,Double>>();
                                adapter.notifyDataSetChanged();
                                ReciteBookProgressActivity.this.loadingLayout.setVisibility(View.GONE);
                                ReciteBookProgressActivity.this.findViewById(R.id.empty_layout).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            HashMap<BookEntity, Double> map = bookProgressList.get(position);
            // The book is the first key of the row's map. Copying keySet into a list gives index
            // access to it.
            final BookEntity b = new ArrayList<BookEntity>(map.keySet()).get(0);
            // isOnline is cleared on the entity before it is passed to the detail screen.
            b.isOnline = false;
            UiUtils.startBookDetail(this, b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
     public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
        boolean delete = false;
        try {
            // The index follows the menuCreator order: 1 is delete, and any other index (0) is
            // reset.
            delete = index == 1;
            HashMap<BookEntity, Double> map = bookProgressList.get(position);
            // Only the id is captured for the dialog callback, so the later work does not depend
            // on the row still being at this position.
            final String bookId = new ArrayList<BookEntity>(map.keySet()).get(0).id;
            if (delete) {
                UiUtils.showConfirmDialog(this,
                        this.getString(R.string.recite_bookpro_deletebook),
                        this.getString(
                                R.string.recite_bookpro_deletebook_msg),
                        new SyncListener() {
                            // This field shadows the outer delete flag and fixes this callback to
                            // delete. The reset branch below fixes false the same way.
                            private boolean delete = true;
                            @Override
                            public void onStart() {
                                ReciteBookProgressActivity.this.deleteOrResetBook(bookId,delete);
                            }

                            @Override
                            public void onFinish() {

                            }
                        
                    });
            } else {
                UiUtils.showConfirmDialog(this,
                        this.getString(R.string.recite_bookpro_resetbook),
                        this.getString(
                                R.string.recite_bookpro_resetbook_tips),
                        new SyncListener() {
                            private boolean delete = false;

                            @Override
                            public void onStart() {
                                ReciteBookProgressActivity.this.deleteOrResetBook(bookId,delete);
                            }

                            @Override
                            public void onFinish() {

                            }
                        
                    });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // True is returned on every path, including when the lookup throws.
        return true;
    }

    @Override
    public void onSwipeStart(int arg0) {
    }

    @Override
    public void onSwipeEnd(int arg0) {
    }

    /**
     * Both swipe actions go through the same ReciteManager.deleteBook call, and the delete flag
     * tells it which one is meant. The progress dialog stays up until the UI callback below
     * dismisses it.
     */
    private void deleteOrResetBook(final String id,final boolean  delete){
        ReciteBookProgressActivity.this.showProgressDialog(ReciteBookProgressActivity.this, null, null);
        TaskRunner.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                // Runs off the UI thread through TaskRunner. If it throws, the
                                // trace is printed and the UI callback below is not posted.
                                ReciteManager.getInstance().deleteBook(id, delete);
                                ReciteBookProgressActivity.this
                                        .runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgressDialog();
                                                // Reloading re-reads progress from ReciteManager
                                                // instead of editing the local list.
                                                loadBookList();
                                            }
                                        });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaskRunner.getInstance().shutdown();
    }


    /**
     * Adapter over bookProgressList that reuses row views through a ViewHolder stored as the
     * view's tag.
     */
    final class BookProgressAdapter extends BaseAdapter {
        private LayoutInflater inflater = LayoutInflater
                .from(ReciteBookProgressActivity.this);

        @Override
        public int getCount() {
            return bookProgressList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the map. The handlers read bookProgressList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                // Inflated with a null parent, so this call does not apply layout params from a
                // parent.
                convertView = inflater.inflate(R.layout.list_bookpro_item,
                        null);
                holder.title = (TextView) convertView
                        .findViewById(R.id.item_content_text);
                holder.percent = (TextView) convertView
                        .findViewById(R.id.item_pro);
                holder.progressBar = (ProgressBar) convertView
                        .findViewById(R.id.item_pr);
                // Storing the holder on the view lets a recycled convertView skip the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            try {
                HashMap<BookEntity, Double> map = bookProgressList
                        .get(position);
                // HashMap's values and keySet iterate in the same order, so index 0 of each gives
                // the key and value of the same entry.
                List<Double> values = new ArrayList<Double>(map.values());
                List<BookEntity> keys = new ArrayList<BookEntity>(
                        map.keySet());
                holder.title.setText(keys.get(0).name);
                // The fraction is scaled to a percentage with two decimals: 0.456 gives "45.60%".
                String percent = String.format("%.2f",
                        values.get(0) * 100)
                        + "%";
                // Single-digit percentages get a leading zero so they keep the same width. For
                // example, 0.05 gives "5.00%" (5 chars), which becomes "05.00%", while "100.00%"
                // is 7 chars and is left unchanged.
                if (percent.length() < 6) {
                    percent = "0" + percent;
                }
                holder.percent.setText(percent);
                // The bar gets the truncated whole percentage: 0.456 scales to 45.6, and intValue
                // gives 45.
                holder.progressBar
                        .setProgress(Double.valueOf(values.get(0) * 100)
                                .intValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }

        private final class ViewHolder {
            public TextView title;
            public TextView percent;
            public ProgressBar progressBar;
        }

    }
}
