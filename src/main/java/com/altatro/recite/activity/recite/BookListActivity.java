/*
 * Shows the word books grouped by category in a floating-group expandable list, and opens a book's
 * detail screen when a child row is tapped. initViews attaches a BookListAdapter wrapped in a
 * FloatingGroupAdapter and then starts LoadBooksTask. That task fills the shared bookRepository on
 * a background thread. Back on the UI thread, it either hands the category names and grouped books
 * to the adapter or shows a dialog whose only button closes the activity through
 * FinishOnClickListener. The progress bar stays visible from the start of the task until its
 * result is handled.
 */
package com.altatro.recite.activity.recite;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;

import com.altatro.recite.R;
import com.altatro.recite.activity.BaseFragmentActivity;
import com.altatro.recite.activity.adapter.BookListAdapter;
import com.altatro.recite.app.UiUtils;
import com.altatro.recite.support.BookCatalog;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.view.cusExpandableListView.FloatingGroupAdapter;
import com.altatro.recite.view.cusExpandableListView.FloatingGroupExpandableListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 选择一本单词书开始学习的界面
 */
public class BookListActivity extends BaseFragmentActivity implements ExpandableListView.OnChildClickListener {
    private FloatingGroupExpandableListView bookListView;
    private BookListAdapter adapter = null;
    private ProgressBar progressBar = null;
    /**
     * Catalog created and reloaded lazily by LoadBooksTask; it stays null until the first
     * background run, and later runs reuse the already loaded data.
     */
    private BookCatalog bookRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_list);
        // initViews looks views up by id, so it must run after setContentView.
        initViews();
    }

    @Override
    public final void initViews() {
        setTitleText(getString(R.string.book_list_activity_title));
        setTopBarColor(R.color.com_top_bg_color);

        progressBar = (ProgressBar) findViewById(R.id.progress);

        bookListView = (FloatingGroupExpandableListView) findViewById(R.id.book_list);
        adapter = new BookListAdapter(BookListActivity.this);
        // The raw adapter is kept in the field because click lookups and setData go to it, while
        // the list itself only sees the wrapper.
        FloatingGroupAdapter wrapperAdapter = new FloatingGroupAdapter(adapter);
        bookListView.setAdapter(wrapperAdapter);
        bookListView.setOnChildClickListener(this);
        bookListView.setOnCreateContextMenuListener(this);
        
        // Loading starts only after the adapter is attached, so the list is empty until
        // onPostExecute binds data.
        new LoadBooksTask().execute();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        try {
            // The child is cast to BookEntity; an exception from a bad position or cast is caught
            // and logged below, and the click still counts as handled.
            BookEntity item = (BookEntity) adapter.getChild(groupPosition, childPosition);
            if (item != null) {
                UiUtils.startBookDetail(this, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returning true marks every child click as consumed, whether or not a detail screen was
        // opened.
        return true;
    }

    /**
     * Takes no input, never publishes progress, and yields a Boolean that the shown code always
     * sets to true.
     */
    final class LoadBooksTask extends AsyncTask<Void, Object, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread; the null check means reload happens at most once per
            // activity instance.
            if (bookRepository == null) {
                bookRepository = new BookCatalog();
                bookRepository.reload();
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // UI work is skipped when the activity is already closing, since the task can complete
            // after the user has left.
            if (!isFinishing()) {
                ArrayList<String> categories = bookRepository.categoryNames;
                LinkedHashMap<String, ArrayList<BookEntity>> books = bookRepository.booksByCategory;

                progressBar.setVisibility(View.GONE);

                // An empty category map counts as a failed load; the dialog is not cancelable, so
                // its OK button, which finishes the activity, is the only way out.
                if (books.isEmpty()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BookListActivity.this);
                    AlertDialog mAlertDialog = dialogBuilder
                            .setTitle(getString(R.string.dialog_init_booklist_fail))
                            .setMessage(getString(R.string.dialog_init_booklist_fail_msg))
                            .setIcon(R.drawable.ic_launcher)
                            .setPositiveButton(getString(R.string.dialog_button_ok), new FinishOnClickListener(BookListActivity.this))
                            .setCancelable(false)
                            .create();

                    mAlertDialog.show();
                } else {
                    adapter.setData(categories, books);
                    // A new wrapper is set so the list re-reads the adapter after setData.
                    FloatingGroupAdapter wrapperAdapter = new FloatingGroupAdapter(adapter);
                    bookListView.setAdapter(wrapperAdapter);
                }
            }
        }

        /**
         * Same one-time lazy catalog load as doInBackground, returning true.
         */
        protected final Boolean loadBooks() {
            if (bookRepository == null) {
                bookRepository = new BookCatalog();
                bookRepository.reload();
            }

            return true;
        }

        /**
         * Same steps as onPostExecute: on a live activity it hides the progress bar, then shows
         * the closing dialog for an empty catalog or binds the data otherwise.
         */
        protected final void showBooks(Boolean result) {
            super.onPostExecute(result);

            if (!isFinishing()) {
                ArrayList<String> categories = bookRepository.categoryNames;
                LinkedHashMap<String, ArrayList<BookEntity>> books = bookRepository.booksByCategory;

                progressBar.setVisibility(View.GONE);

                if (books.isEmpty()) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BookListActivity.this);
                    AlertDialog mAlertDialog = dialogBuilder
                            .setTitle(getString(R.string.dialog_init_booklist_fail))
                            .setMessage(getString(R.string.dialog_init_booklist_fail_msg))
                            .setIcon(R.drawable.ic_launcher)
                            .setPositiveButton(getString(R.string.dialog_button_ok), new FinishOnClickListener(BookListActivity.this))
                            .setCancelable(false)
                            .create();

                    mAlertDialog.show();
                } else {
                    adapter.setData(categories, books);
                    FloatingGroupAdapter wrapperAdapter = new FloatingGroupAdapter(adapter);
                    bookListView.setAdapter(wrapperAdapter);
                }
            }
        }
    }
}
