package com.RalleMex.Android.ScreenWatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.RalleMex.Android.ScreenWatcher.Controls.MonitoredPCListItem;
import com.RalleMex.Android.ScreenWatcher.Entities.ConnectionStatus;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettings;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettingsRepository;
import com.RalleMex.Android.ScreenWatcher.Entities.RefreshRate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import java.time.Duration;

public class WatchActivityTest extends AppTestBase {
	/**
	 * The row's message is empty once its thumbnail loaded; otherwise it shows a loading or error
	 * text.
	 */
	static String message(MonitoredPCListItem row) {
		return text(row, R.id.message);
	}

	/**
	 * Kept so that a test can pause and resume the watch activity it opened last.
	 */
	ActivityController<WatchActivity> watchController;

	/** Opens the first listed PC by its thumbnail and waits for its first snapshot. */
	WatchActivity openFirstPc() throws Exception {
		MainActivity main = launch();
		MonitoredPCListItem row = row(main, 0);
		// The thumbnail is clicked only after the row's load has finished.
		waitUntil(() -> message(row).isEmpty());
		row.findViewById(R.id.ImageButtonPCThumbnail).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(WatchActivity.class.getName(), started.getComponent().getClassName());
		// The activity is built from the intent MainActivity started, so its extras arrive as the
		// app set them.
		watchController = Robolectric.buildActivity(WatchActivity.class, started).setup();
		WatchActivity watch = watchController.get();
		// The snapshot is fetched on a background thread, so the test polls until it is shown.
		waitUntil(() -> snapshot(watch) != null);
		return watch;
	}

	static Drawable snapshot(WatchActivity watch) {
		return ((ImageView) watch.findViewById(R.id.ImageViewSnapshot)).getDrawable();
	}

	static int snapshotWidth(WatchActivity watch) {
		// The drawable's bitmap width reflects the scale the server applied.
		return ((BitmapDrawable) snapshot(watch)).getBitmap().getWidth();
	}

	@Test
	public void rowsShowThumbnailOrConnectionStatus() throws Exception {
		storePc("Right", "127.0.0.1", PASSWORD);
		// Same server and address but the wrong password, so the server answers 0 to
		// ValidatePassword.
		storePc("Wrong", "127.0.0.1", "guess");
		MonitoredPcSettings nothingThere = new MonitoredPcSettings();
		nothingThere.setIpAddress("127.0.0.1");
		// Nothing listens on port 1, so this row cannot connect at all.
		nothingThere.setPort(1);
		new MonitoredPcSettingsRepository(context).Create(nothingThere);
		MainActivity main = launch();

		// Waits until no row's message still starts with Loading, meaning every check has
		// finished.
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
		// A PC stored without a scale opens at 50%, so 200 * 50 / 100 = 100 pixels.
		assertEquals(SCREEN_WIDTH * 50 / 100, snapshotWidth(watch));
	}

	@Test
	public void zeroOrUnknownIdGoesBackToTheList() {
		// 0 stands for a missing id and 42 for an id that the empty database does not hold.
		for (long id : new long[] { 0, 42 }) {
			WatchActivity watch = Robolectric.buildActivity(WatchActivity.class,
					new Intent(context, WatchActivity.class).putExtra("pcId", id)).create().get();
			assertEquals(MainActivity.class.getName(), shadowOf(watch).getNextStartedActivity().getComponent().getClassName());
			// Exactly one activity is started: the list.
			assertNull(shadowOf(watch).getNextStartedActivity());
			assertTrue(watch.isFinishing());
		}
	}

	@Test
	public void refreshFetchesAndRatesRepeat() throws Exception {
		MonitoredPcSettings pc = storePc("Office", "127.0.0.1", PASSWORD);
		WatchActivity watch = openFirstPc();
		Drawable first = snapshot(watch);
		clickMenuItem(watch, "Refresh");
		// A new drawable object shows that the refresh fetched again.
		waitUntil(() -> snapshot(watch) != first);

		pc.setRefreshRate(RefreshRate.Every5Seconds);
		new MonitoredPcSettingsRepository(context).Update(pc);
		WatchActivity repeating = openFirstPc();
		Drawable shown = snapshot(repeating);
		// Moving the looper clock five seconds ahead makes the Every5Seconds refresh fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitUntil(() -> snapshot(repeating) != shown);

		// Saving the settings, or pausing and resuming, keeps one refresh loop rather than adding one
		Drawable beforeSave = snapshot(repeating);
		clickMenuItem(repeating, "Settings");
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> snapshot(repeating) != beforeSave);
		// Exactly one queued refresh shows that saving replaced the loop rather than starting a
		// second one.
		assertEquals(1, queuedRefreshes());
		Drawable beforeResume = snapshot(repeating);
		watchController.pause().resume();
		waitUntil(() -> snapshot(repeating) != beforeResume);
		assertEquals(1, queuedRefreshes());
	}

	/** Counts the refreshes that watch screens have queued on the main looper. */
	static int queuedRefreshes() {
		StringBuilder queue = new StringBuilder();
		Looper.getMainLooper().dump(line -> queue.append(line).append('\n'), "");
		// Splitting with limit -1 gives one piece more than the number of matches, so two queued
		// callbacks give 3 pieces and return 2; the escaped $ matches the inner class part of the
		// callback's name.
		return queue.toString().split("callback=" + WatchActivity.class.getName() + "\\$", -1).length - 1;
	}

	@Test
	public void settingsAreShownStoredAndUsed() throws Exception {
		MonitoredPcSettings pc = storePc("Office", "127.0.0.1", PASSWORD);
		pc.setRefreshRate(RefreshRate.EveryMinute);
		pc.setScaleFactor(80);
		new MonitoredPcSettingsRepository(context).Update(pc);
		WatchActivity watch = openFirstPc();

		clickMenuItem(watch, "Settings");
		AlertDialog dialog = latestDialog();
		Spinner rate = dialog.findViewById(R.id.SpinnerRefreshRate);
		SeekBar scale = dialog.findViewById(R.id.SeekBarScaleFactor);
		// The spinner's positions follow the order of the RefreshRate constants.
		assertEquals(RefreshRate.EveryMinute.ordinal(), rate.getSelectedItemPosition());
		assertEquals("80%", text(dialog.getWindow().getDecorView(), R.id.TextViewScaleValue));

		rate.setSelection(RefreshRate.Manually.ordinal());
		// Progress 70 is expected to store 30, so the bar's progress is not the percent itself;
		// 30% gives 200 * 30 / 100 = 60 pixels.
		scale.setProgress(70);
		Drawable before = snapshot(watch);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
		waitUntil(() -> snapshot(watch) != before);

		MonitoredPcSettings stored = new MonitoredPcSettingsRepository(context).GetById(pc.getId());
		assertEquals(RefreshRate.Manually, stored.getRefreshRate());
		assertEquals(30, stored.getScaleFactor());
		assertEquals(SCREEN_WIDTH * 30 / 100, snapshotWidth(watch));
	}

	@Test
	public void saveWritesTheSnapshotUnderThePcsAddress() throws Exception {
		storePc("Office", "127.0.0.1", PASSWORD);
		WatchActivity watch = openFirstPc();
		clickMenuItem(watch, "Save");

		// Snapshots are saved in a folder named after the PC's address.
		File folder = new File(Environment.getExternalStorageDirectory(), "ScreenWatcher/127.0.0.1");
		File[] saved = folder.listFiles();
		assertEquals(1, saved.length);
		// The name is four digits, then five dot-separated pairs of digits, then .png.
		assertTrue(saved[0].getName().matches("\\d{4}(\\.\\d\\d){5}\\.png"));
		assertEquals("Image saved to " + folder.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareSendsTheSavedSnapshot() throws Exception {
		storePc("Office", "127.0.0.1", PASSWORD);
		WatchActivity watch = openFirstPc();
		clickMenuItem(watch, "Share");

		Intent share = shadowOf(watch).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/png", share.getType());
		assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).contains("Office"));
		File sent = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The shared file sits in the same per-address folder that Save writes to.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ScreenWatcher/127.0.0.1"), sent.getParentFile());
		assertTrue(sent.length() > 0);
	}

	@Test
	public void shutdownIsSentOnlyWhenConfirmed() throws Exception {
		MonitoredPcSettings pc = storePc("Office", "127.0.0.1", PASSWORD);
		WatchActivity watch = openFirstPc();

		clickMenuItem(watch, "Shut down");
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		// validatePassword makes a real request, so ValidPassword shows the server is still
		// running after Cancel.
		assertEquals(ConnectionStatus.ValidPassword, pc.validatePassword());

		clickMenuItem(watch, "Shut down");
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		// After confirming, the server stops itself on another thread, so the test polls until
		// connecting fails.
		waitUntil(() -> pc.validatePassword() == ConnectionStatus.NoConnection);
	}

	@Test
	public void dragMovesAndPinchScalesTheSnapshot() throws Exception {
		storePc("Office", "127.0.0.1", PASSWORD);
		ImageView view = (ImageView) openFirstPc().findViewById(R.id.ImageViewSnapshot);
		float[] values = new float[9];

		// Dragging from 10,10 to 40,30 must translate the image by 30,20 and leave the scale at 1.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 40, 30, 0));
		view.getImageMatrix().getValues(values);
		assertEquals(30f, values[Matrix.MTRANS_X], 0.01f);
		assertEquals(20f, values[Matrix.MTRANS_Y], 0.01f);
		assertEquals(1f, values[Matrix.MSCALE_X], 0.01f);

		long t = 100;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The second finger's down event carries pointer index 1 in the action's index bits.
		view.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		// The fingers' spread grows from 100 to 300 pixels, roughly threefold; checking only for
		// more than 1.5 leaves room for the detector's thresholds.
		for (int spread = 120; spread <= 300; spread += 20)
			view.dispatchTouchEvent(pinch(t += 10, MotionEvent.ACTION_MOVE, spread));
		view.getImageMatrix().getValues(values);
		assertTrue(values[Matrix.MSCALE_X] > 1.5f);
	}

	/** Two fingers at 100,100 and spread pixels to the right of it. */
	static MotionEvent pinch(long time, int action, int spread) {
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		for (int i = 0; i < 2; i++) {
			fingers[i].id = i;
			at[i].x = 100 + i * spread;
			at[i].y = 100;
		}
		// Both fingers share downTime 100, the first finger's down time.
		return MotionEvent.obtain(100, time, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void upFinishesBackToTheList() throws Exception {
		storePc("Office", "127.0.0.1", PASSWORD);
		WatchActivity watch = openFirstPc();
		// android.R.id.home is the action bar's Up item.
		shadowOf(watch).clickMenuItem(android.R.id.home);
		assertTrue(watch.isFinishing());
	}
}
