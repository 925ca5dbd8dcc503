package com.altatro.recite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	private final Context ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

	/** AlarmEditActivity.styleTimePicker casts the framework hour/minute/amPm views to NumberPicker. */
	@Test
	public void alarmTimePickerHasNumberPickerWheels() {
		View root = LayoutInflater.from(ctx).inflate(R.layout.activity_alarm_edit, new FrameLayout(ctx), false);
		View picker = root.findViewById(R.id.alarm_timepicker);
		for (String name : new String[] { "hour", "minute", "amPm" }) {
			assertTrue(name, picker.findViewById(Resources.getSystem().getIdentifier(name, "id", "android")) instanceof NumberPicker);
		}
	}

	/** SwitchButton decodes bitmaps; ShareDialog casts modal_in/out to AnimationSet; positional formats. */
	@Test
	public void resourcesHaveTheFormsTheCodeCasts() {
		assertEquals(100, BitmapFactory.decodeResource(ctx.getResources(), R.drawable.switch_track).getWidth());
		assertNotNull(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.switch_thumb_activited));
		assertTrue(AnimationUtils.loadAnimation(ctx, R.anim.modal_in) instanceof AnimationSet);
		assertTrue(AnimationUtils.loadAnimation(ctx, R.anim.modal_out) instanceof AnimationSet);
		assertEquals(8, ctx.getResources().getStringArray(R.array.alarm_set).length);
		assertEquals(5, ctx.getResources().getStringArray(R.array.user_profile_list_value).length);
		assertEquals("3 words studied\n2 right, 1 wrong\nGold earned: 4\nTime: 1:05",
				String.format(ctx.getString(R.string.f_recite_finish_info), 3, 2, 1, "earned", 4, "1:05"));
		assertEquals(" CNY", ctx.getString(R.string.price_unit));
	}

	/** The asset daily.db carries the Proverbs/History tables WordDatabase.getDailyProverb reads. */
	@Test
	public void dailyDbAssetHoldsProverbs() throws Exception {
		File file = new File(ctx.getCacheDir(), "daily.db");
		InputStream in = ctx.getAssets().open("daily.db");
		OutputStream out = new FileOutputStream(file);
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		out.close();
		in.close();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), null);
		Cursor c = db.rawQuery("select id, alpha, proverb, trans from Proverbs order by RANDOM() limit 1", null);
		assertTrue(c.moveToFirst());
		assertTrue(new String(c.getBlob(2), "UTF-8").length() > 0);
		c.close();
		c = db.rawQuery("SELECT * from History", null);
		assertEquals(4, c.getColumnCount());
		c.close();
		db.close();
	}
}
