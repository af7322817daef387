package com.RalleMex.Android.ScreenWatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.RalleMex.Android.ScreenWatcher.Controls.MonitoredPCListItem;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettings;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettingsRepository;
import com.RalleMex.Android.ScreenWatcher.Entities.RefreshRate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class WatchActivityTest extends AppTestBase {
	static String message(MonitoredPCListItem row) {
		return ((TextView) row.findViewById(R.id.message)).getText().toString();
	}

	/** Opens the first listed PC by its thumbnail and waits for its first snapshot. */
	WatchActivity openFirstPc() throws Exception {
		MainActivity main = launch();
		MonitoredPCListItem row = row(main, 0);
		waitUntil(() -> message(row).isEmpty());
		row.findViewById(R.id.ImageButtonPCThumbnail).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(WatchActivity.class.getName(), started.getComponent().getClassName());
		WatchActivity watch = Robolectric.buildActivity(WatchActivity.class, started).setup().get();
		waitUntil(() -> snapshot(watch) != null);
		return watch;
	}

	static Drawable snapshot(WatchActivity watch) {
		return ((ImageView) watch.findViewById(R.id.ImageViewSnapshot)).getDrawable();
	}

	static int snapshotWidth(WatchActivity watch) {
		return ((BitmapDrawable) snapshot(watch)).getBitmap().getWidth();
	}

	@Test
	public void rowsShowThumbnailOrConnectionStatus() throws Exception {
		storePc("Right", "127.0.0.1", PASSWORD);
		storePc("Wrong", "127.0.0.1", "guess");
		MonitoredPcSettings nothingThere = new MonitoredPcSettings();
		nothingThere.setIpAddress("127.0.0.1");
		nothingThere.setPort(1);
		new MonitoredPcSettingsRepository(context).Create(nothingThere);
		MainActivity main = launch();

		waitUntil(() -> !message(row(main, 0)).startsWith("Loading") && !message(row(main, 1)).startsWith("Loading")
				&& !message(row(main, 2)).startsWith("Loading"));
		assertEquals("", message(row(main, 0)));
		assertTrue(((ImageView) row(main, 0).findViewById(R.id.background)).getDrawable() != null);
		assertEquals("Invalid Password", message(row(main, 1)));
		assertEquals("Failed to connect", message(row(main, 2)));
	}

	@Test
	public void thumbnailOpensThePcAtItsScale() throws Exception {
		storePc("Office", "127.0.0.1", PASSWORD);
		WatchActivity watch = openFirstPc();

		assertEquals("Office", watch.getTitle().toString());
		assertEquals(SCREEN_WIDTH * 50 / 100, snapshotWidth(watch));
	}

	@Test
	public void zeroOrUnknownIdGoesBackToTheList() {
		for (long id : new long[] { 0, 42 }) {
			WatchActivity watch = Robolectric.buildActivity(WatchActivity.class,
					new Intent(context, WatchActivity.class).putExtra("pcId", id)).create().get();
			assertEquals(MainActivity.class.getName(), shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
			assertTrue(watch.isFinishing());
		}
	}

	@Test
	public void refreshFetchesAndRatesRepeat() throws Exception {
		MonitoredPcSettings pc = storePc("Office", "127.0.0.1", PASSWORD);
		WatchActivity watch = openFirstPc();
		Drawable first = snapshot(watch);
		clickMenuItem(watch, "Refresh");
		waitUntil(() -> snapshot(watch) != first);

		pc.setRefreshRate(RefreshRate.Every5Seconds);
		new MonitoredPcSettingsRepository(context).Update(pc);
		WatchActivity repeating = openFirstPc();
		Drawable shown = snapshot(repeating);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitUntil(() -> snapshot(repeating) != shown);
	}

	@Test
	public void settingsAreShownStoredAndUsed() throws Exception {
		MonitoredPcSettings pc = storePc("Office", "127.0.0.1", PASSWORD);
		pc.setRefreshRate(RefreshRate.EveryMinute);
		pc.setScaleFactor(80);
		new MonitoredPcSettingsRepository(context).Update(pc);
		WatchActivity watch = openFirstPc();

		clickMenuItem(watch, "Settings");
		android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		Spinner rate = dialog.findViewById(R.id.SpinnerRefreshRate);
		SeekBar scale = dialog.findViewById(R.id.SeekBarScaleFactor);
		assertEquals(RefreshRate.EveryMinute.ordinal(), rate.getSelectedItemPosition());
		assertEquals("80%", ((TextView) dialog.findViewById(R.id.TextViewScaleValue)).getText().toString());

		rate.setSelection(RefreshRate.Manually.ordinal());
		scale.setProgress(70);
		Drawable before = snapshot(watch);
		press(dialog, android.app.AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> snapshot(watch) != before);

		MonitoredPcSettings stored = new MonitoredPcSettingsRepository(context).GetById(pc.getId());
		assertEquals(RefreshRate.Manually, stored.getRefreshRate());
		assertEquals(30, stored.getScaleFactor());
		assertEquals(SCREEN_WIDTH * 30 / 100, snapshotWidth(watch));
	}
}
