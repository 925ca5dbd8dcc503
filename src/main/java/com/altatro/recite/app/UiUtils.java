/*
 * Static helpers for the recite app's screens. The start methods build intents with string-keyed
 * extras for the book, card, setting and login activities; each returns silently when the activity
 * is null and prints, rather than throws, any failure. The dialog builders report button presses
 * through a SyncListener whose onFinish is also wired to dismissal. The rest covers view
 * visibility, SDK-level checks, dp and pixel conversion, screen size, fitting a GridView's height
 * to its items, a start-of-today time check and device info text. It also covers saving a
 * screenshot to a fixed external-storage path that getScreenshotPath repeats, and setting an
 * EditText cursor drawable by reflection.
 */
package com.altatro.recite.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baoyz.pg.PG;
import com.altatro.dict.util.JniApi;
import com.altatro.recite.R;
import com.altatro.recite.activity.recite.BookDetailActivity;
import com.altatro.recite.activity.recite.BookListActivity;
import com.altatro.recite.activity.recite.CardExplainActivity;
import com.altatro.recite.activity.recite.CardListActivity;
import com.altatro.recite.activity.recite.ReciteSettingActivity;
import com.altatro.recite.activity.user.AboutActivity;
import com.altatro.recite.activity.user.CacheManageActivity;
import com.altatro.recite.activity.user.LoginActivity;
import com.altatro.recite.support.entities.BookEntity;
import com.altatro.recite.support.entities.ReciteCardEntity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

public final class UiUtils {

    /**
     * Reads the LANGUAGE resource through JniApi.appcontext, which must be set before this runs,
     * and is true only for exactly "en".
     */
    public static boolean isEnglishLanguage() {

        return JniApi.appcontext.getString(R.string.LANGUAGE)
                .equals("en");

    }


    public static void startBookDetail(final Activity from, final BookEntity bookEntity) {
        if (from == null) {
            return;
        }
        try {
            // The book is saved before the screen opens; if saving throws, the catch below skips
            // the launch.
            PreferenceStore.getInstance().saveBook(bookEntity);
            final Intent intent = new Intent(from, BookDetailActivity.class)
                    .putExtra("show_book_entity", bookEntity);
            from.startActivity(intent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void startBookList(final Activity from) {
        if (from == null) {
            return;
        }
        try {
            final Intent intent = new Intent(from, BookListActivity.class);
            from.startActivity(intent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }


    public static void startCardExplain(final Activity from,
                                        final ReciteCardEntity reciteCardEntity, final String word, final int requestCode) {
        if (from == null) {
            return;
        }
        try {
            // Any non-negative code opens the screen for a result, so from_review is always true
            // on this path and right_action is true only for code 2; code 0, for example, gives
            // true and false.
            if (requestCode >= 0) { // maybe from review
                final Intent intent = new Intent(from, CardExplainActivity.class)
                        .putExtra("show_card_explain_recite",
                                PG.convertParcelable(reciteCardEntity))
                        .putExtra("show_card_explain_from_review", requestCode >= 0)
                        .putExtra("show_card_explain_right_action", requestCode == 2);
                from.startActivityForResult(intent, requestCode);
            } else if (!TextUtils.isEmpty(null)) {
                // word lookup is disabled: the word argument is not used
                final Intent intent = new Intent(from, CardExplainActivity.class)
                        .putExtra("show_card_explain_word", (String) null);
                from.startActivity(intent);
            } else if (reciteCardEntity != null) {
                final Intent intent = new Intent(from, CardExplainActivity.class)
                        .putExtra("show_card_explain_recite",
                                PG.convertParcelable(reciteCardEntity));
                from.startActivity(intent);

            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void startReciteSetting(final Activity from, final int requestCode) {
        if (from == null) {
            return;
        }
        try {
            // Only -1 starts the screen plainly; any other code, negative ones included, asks for
            // a result.
            if (requestCode != -1) {
                from.startActivityForResult(
                        new Intent(from, ReciteSettingActivity.class), requestCode);
            } else {
                final Intent intent = new Intent(from, ReciteSettingActivity.class);
                from.startActivity(intent);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void startCardList(final Activity from, final String bookId, final String bookName) {
        if (from == null) {
            return;
        }
        try {
            // The card list receives the book by id and name under the show_book_ keys, which the
            // card list screen must read with the same names.
            final Intent showCardList = new Intent(from, CardListActivity.class)
                    .putExtra("show_book_id", bookId)
                    .putExtra("show_book_name", bookName);
            from.startActivity(showCardList);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The book-detail header menu: recite settings, the offline cache screen, About and the book list.
     */
    public static void showRightMenu(final Activity from) {
        if (from == null) {
            return;
        }
        try {
            final String[] items = {from.getString(R.string.setting_title),
                    from.getString(R.string.bookdetail_cachemange), from.getString(R.string.about_title),
                    from.getString(R.string.book_list_activity_title)};
            new AlertDialog.Builder(from).setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index 2, the About item, falls through to the last branch, which also
                    // catches any other index.
                    if (which == 0) {
                        startReciteSetting(from, -1);
                    } else if (which == 1) {
                        from.startActivity(new Intent(from, CacheManageActivity.class));
                    } else if (which == 3) {
                        startBookList(from);
                    } else {
                        from.startActivity(new Intent(from, AboutActivity.class));
                    }
                }
            }).show();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void startLogin(final Activity from) {
        if (from == null) {
            return;
        }
        try {
            final Intent intent = new Intent(from, LoginActivity.class);
            from.startActivity(intent);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * "mode" 3 is added only when register is set. The result comes back with request code 1.
     */
    public static void startLoginForResult(final Activity from, boolean register,
                                           final int requestCode) {
        if (from == null) {
            return;
        }
        try {
            final Intent intent = new Intent(from, LoginActivity.class);
            if (register) {
                // Mode 3 is the same extra startRegister sets; without it the login screen opens
                // with no mode extra.
                intent.putExtra("mode", 3);
            }
            from.startActivityForResult(intent, 1);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }

    public static void startRegister(final Activity from) {
        if (from == null) {
            return;
        }
        try {
            final Intent intent = new Intent(from, LoginActivity.class);
            // Opens the login screen in mode 3 without waiting for a result, unlike
            // startLoginForResult.
            intent.putExtra("mode", 3);
            from.startActivity(intent);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    public static void showMessageDialog(final Activity from, final String message) {

        // from must be non-null here, unlike the start methods, since the builder and string
        // lookups use it directly; the single button only dismisses.
        final AlertDialog alertDialog = new AlertDialog.Builder(from).create();
        alertDialog.setTitle(from.getString(R.string.app_name));
        alertDialog.setMessage(message);
        alertDialog.setButton(from.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();

    }

    public static void showConfirmDialog(final Activity from, final String title, final String message,
                                         final SyncListener listener) {

        final AlertDialog alertDialog = new AlertDialog.Builder(from).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, from.getString(R.string.dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            // onStart runs before dismiss, so the listener always sees onStart
                            // ahead of the onFinish that dismissal triggers.
                            listener.onStart();
                            alertDialog.dismiss();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, from.getString(R.string.dialog_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            listener.onFinish();
                            alertDialog.dismiss();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Because dismiss runs this listener, OK yields onStart then onFinish, Cancel yields
        // onFinish from its handler and again from dismissal, and a back press or outside tap
        // yields onFinish alone.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                listener.onFinish();
            }
        });

        alertDialog.show();

    }

    /**
     * Same flow as showConfirmDialog with caller-supplied button labels; any failure while
     * building or showing the dialog is swallowed without printing.
     */
    public static void showCustomConfirmDialog(final Activity from, final String title, final String message,
                                               final String positive, final String negative,
                                               final SyncListener listener) {
        try {
            final AlertDialog alertDialog = new AlertDialog.Builder(from).create();
            alertDialog.setTitle(title);
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, positive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            try {
                                listener.onStart();
                                alertDialog.dismiss();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, negative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            try {
                                listener.onFinish();
                                alertDialog.dismiss();
                            } catch (final Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(final DialogInterface dialog) {
                    listener.onFinish();
                }
            });

            alertDialog.show();
        } catch (final Exception e) {
        }

    }

    /**
     * Only a positive button: pressing it gives onStart then onFinish through dismissal, and any
     * other dismissal gives onFinish alone; listener must be non-null.
     */
    public static void showOneButtonDialog(final Activity from, final String title, final String message,
                                           final SyncListener listener) {

        final AlertDialog alertDialog = new AlertDialog.Builder(from).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, from.getString(R.string.dialog_button_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        try {
                            listener.onStart();
                            alertDialog.dismiss();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(final DialogInterface dialog) {
                listener.onFinish();
            }
        });

        alertDialog.show();

    }

    /**
     * Null-safe; GONE also removes the view from layout, unlike INVISIBLE.
     */
    public static void hideView(final View v) {
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    public static void showView(final View v) {
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Each version check compares the running SDK level with a fixed platform constant.
     */
    public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;// 11
    }

    public static boolean isHoneycombMr1OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;// 12
    }

    public static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;// 19
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for positive input: 3dp at
     * density 1.5 is 4.5, plus 0.5 gives 5.
     */
    public static int dipToPx(Context context, double dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Same rounding the other way: 5px at density 1.5 is about 3.33, plus 0.5 gives 3.83, which
     * casts to 3.
     */
    public static int pxToDip(Context context, double px) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the pixels to dps, based on density scale
        return (int) (px / scale + 0.5f);
    }

    public static int getScreenWidth(final Activity c) {
        final Display d = c.getWindowManager().getDefaultDisplay();
        int width = 0;
        try {
            // From HONEYCOMB_MR2 (API 13) getSize fills a Point; older levels, or a failure in
            // that branch, fall back to getWidth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                final Point point = new Point();
                d.getSize(point);
                width = point.x;
            } else {
                width = d.getWidth();
            }
        } catch (final Exception e) {
            e.printStackTrace();
            width = d.getWidth();
        }
        return width;
    }

    public static int getScreenHeight(final Activity c) {
        final Display d = c.getWindowManager().getDefaultDisplay();
        int height = 0;
        try {
            // Same version split as getScreenWidth, reading the y size or getHeight.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                final Point point = new Point();
                d.getSize(point);
                height = point.y;
            } else {
                height = d.getHeight();
            }
        } catch (final Exception e) {
            e.printStackTrace();
            height = d.getHeight();
        }
        return height;
    }

    /**
     * Sets GridView height dynamically based on the height of the items.
     *
     * @param gridView                   GridView to adjust the height to
     * @param columnNumber               Number of columns to be displayed
     */
    @TargetApi(16)
    public static void setGridViewHeightBasedOnChildren(GridView gridView, int columnNumber) {
        // Any failure, such as a columnNumber of 0 making the row division throw, is printed and
        // leaves the grid's height unchanged.
        try {
            ListAdapter listAdapter = gridView.getAdapter();
            if (listAdapter == null) {
                return;
            }

            int gridViewHeight = 0;

            // Items are measured against the grid's current width as an upper bound; before its
            // first layout getWidth returns 0.
            int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(gridView.getWidth(), View.MeasureSpec.AT_MOST);
            // One item is measured per row, a last partial row included: indices 0 up to rows - 1.
            // For example, 7 items in 3 columns make 3 rows and measure 3 items.
            int rows = (listAdapter.getCount() + columnNumber - 1) / columnNumber;
            for (int i = 0; i<rows; i++) {
                View listItem = listAdapter.getView(i, null, gridView);
                // A heightMeasureSpec of 0 is UNSPECIFIED mode, so each item takes its own wanted
                // height.
                listItem.measure(widthMeasureSpec, 0);

                gridViewHeight += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = gridView.getLayoutParams();
            // The spacing is multiplied by rows - 1. For example, 6 items in 3 columns with 100px
            // items and 8px spacing give 200 + 1 * 8, which is 208px.
            params.height = gridViewHeight + (rows - 1) * (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? gridView.getVerticalSpacing() : 10);
            gridView.setLayoutParams(params);
            gridView.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAfterStartOfToday(final long ms) {
        // True when ms is later than today's local midnight: 08:00 today gives true, 23:00
        // yesterday gives false. The MILLISECOND field keeps the current value, so the cutoff lies
        // less than a second past midnight.
        final Calendar calendar1 = Calendar.getInstance();
        calendar1.setTimeInMillis(ms);
        final Date limitDate = calendar1.getTime();

        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return limitDate.compareTo(calendar.getTime()) > 0;
    }

    public static String getDeviceInfo() {
        StringBuilder deviceInfo = new StringBuilder();
        // Gives text such as "System Version:19; Model:" followed by Build.MODEL.
        deviceInfo.append("System Version:");
        deviceInfo.append(Build.VERSION.SDK_INT).append("; ");
        deviceInfo.append("Model:").append(Build.MODEL);
        return deviceInfo.toString();
    }


    private static void saveBitmapToFile(final Bitmap bitmap, final String strFileName) {
        try {
            final File file = new File(strFileName);
            // Any old file is deleted first; a failed delete is printed and the write still goes
            // ahead.
            if (file.exists()) {
                file.delete();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
        try {
            final FileOutputStream fos = new FileOutputStream(strFileName);
            // PNG is lossless, so the quality value 50 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
            fos.flush();
            fos.close();
        } catch (final FileNotFoundException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    public static void captureScreen(final Activity activity) {
        try {
            // Called off the UI thread, this returns before the file is written, so reading
            // getScreenshotPath at once may find the old image; on the UI thread the runnable runs
            // immediately.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A finishing activity is skipped, so no file is written for it.
                    if (activity.isFinishing()) {
                        return;
                    }
                    final View view = activity.getWindow().getDecorView();
                    // The decor view's drawing cache supplies a bitmap of the whole window.
                    view.setDrawingCacheEnabled(true);
                    view.buildDrawingCache();
                    final Bitmap bmp = view.getDrawingCache();
                    // Fixed name src.png at the external storage root; each capture overwrites the
                    // last, and getScreenshotPath must build the same path.
                    final String strFileName = Environment.getExternalStorageDirectory().getPath()
                            + File.separator + "src.png";
                    saveBitmapToFile(bmp, strFileName);
                    // The bitmap is written before the cache is destroyed and recycled, since the
                    // cache bitmap itself is what gets saved.
                    view.destroyDrawingCache();
                    if (!bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            });
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must match the path built in captureScreen, or readers will look for the screenshot in the
     * wrong place.
     */
    public static String getScreenshotPath() {
        return Environment.getExternalStorageDirectory().getPath() + File.separator + "src.png";
    }

    public static void setCursorDrawable(EditText searchBox) {
        try {
            // Reflection sets TextView's private cursor drawable field to R.drawable.cursor; if
            // the field is missing or inaccessible, the error is ignored and the default cursor
            // stays.
            Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchBox, R.drawable.cursor);
        } catch (final Exception ignored) {
        }
    }
}
