/*
 * Exercises UiUtils against a Robolectric activity. One test clicks the positive button of a
 * confirm dialog and checks that the listener's callbacks fire in order, then launches the card
 * list and checks the started intent. The other test measures a grid's height from its adapter's
 * views. setUp builds a new activity for each test, so neither test sees the other's activity.
 */
package com.altatro.recite.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.altatro.recite.activity.recite.CardListActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so it can host dialogs and
        // start activities.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void confirmDialogReportsOkThenCloseAndOpensCardList() {
        final List<String> calls = new ArrayList<String>();
        UiUtils.showConfirmDialog(activity, "t", "m", new SyncListener() {
            @Override
            public void onStart() {
                calls.add("ok");
            }

            @Override
            public void onFinish() {
                calls.add("end");
            }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted; the assertion expects both
        // onStart and then onFinish to have run by this point.
        ShadowLooper.idleMainLooper();
        assertEquals("[ok, end]", calls.toString());

        UiUtils.startCardList(activity, "b1", "CET4");
        // Robolectric records started intents instead of launching them, and
        // getNextStartedActivity hands back the one startCardList issued.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("b1", intent.getStringExtra("show_book_id"));
    }

    @Test
    public void gridHeightTakesEveryRowAndSpacingBetweenRows() {
        GridView grid = new GridView(activity);
        // A width of 300 suits three columns; the height of 0 is what the method under test must
        // replace.
        grid.setLayoutParams(new ViewGroup.LayoutParams(300, 0));
        grid.setVerticalSpacing(8);
        // seven items of 100px in three columns: rows of three, three and one
        grid.setAdapter(new ArrayAdapter<String>(activity, 0, new String[7]) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = new View(activity);
                item.setMinimumHeight(100);
                return item;
            }
        });
        UiUtils.setGridViewHeightBasedOnChildren(grid, 3);
        // Expected height is three rows of 100px plus the 8px spacing twice, 300 + 16 = 316; no
        // spacing is counted above the first row or below the last.
        assertEquals(3 * 100 + 2 * 8, grid.getLayoutParams().height);
    }
}
