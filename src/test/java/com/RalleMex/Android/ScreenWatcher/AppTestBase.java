/*
 * Shared setup for the Robolectric tests. Before each test it writes a 200 by 100 all-black PNG
 * into a temporary folder and starts a DesktopServer that serves it over HTTP with PASSWORD on
 * DesktopServer.PORT; after each test it stops that server. Helpers store PCs through the
 * repository, launch the manifest's launcher activity, and fetch list rows, dialogs and menu
 * items. After each simulated action they idle the main looper, so work the app posted there runs
 * before the test asserts. waitUntil polls while the app's network work runs on real threads.
 */
package com.RalleMex.Android.ScreenWatcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.RalleMex.Android.ScreenWatcher.Controls.MonitoredPCListItem;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettings;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettingsRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import desktopserver.DesktopServer;

/**
 * Starts the app as a device would and runs the desktop server stand-in on this machine's loopback.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/** Holds characters that a URL query must escape. */
	static final String PASSWORD = "my pass&#%1";
	/**
	 * Snapshot widths are checked against this; at scale 50 the server returns 200 * 50 / 100 =
	 * 100 pixels.
	 */
	static final int SCREEN_WIDTH = 200;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	DesktopServer server;
	/**
	 * Tests, the repository and launched activities all share this application context, so they
	 * all see the same database.
	 */
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void startDesktopServer() throws Exception {
		// The TemporaryFolder rule deletes this file after each test.
		File screen = folder.newFile("screen.png");
		ImageIO.write(new BufferedImage(SCREEN_WIDTH, 100, BufferedImage.TYPE_INT_RGB), "png", screen);
		server = new DesktopServer(screen, PASSWORD);
		// Only HTTP is started here, not UDP discovery, so tests that need discovery answers play
		// the PC themselves.
		server.startHttp(DesktopServer.PORT);
	}

	@After
	public void stopDesktopServer() {
		server.stop();
	}

	MonitoredPcSettings storePc(String name, String ip, String password) {
		MonitoredPcSettings pc = new MonitoredPcSettings();
		pc.setName(name);
		pc.setIpAddress(ip);
		pc.setPassword(password);
		// Tests call this before launch(), so the list that is built at launch already contains
		// the PC.
		return new MonitoredPcSettingsRepository(context).Create(pc);
	}

	/** Starts the activity that the manifest declares as the launcher. */
	MainActivity launch() throws Exception {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class is resolved from the manifest's launch intent; if the launcher is not
		// MainActivity, the cast below throws.
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
		// Runs the work that activity setup posted to the main looper, such as list population.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static MonitoredPCListItem row(Activity activity, int position) {
		ListView list = activity.findViewById(R.id.listview);
		// Idling first lets the list lay out its rows; getChildAt counts only the rows that were
		// laid out.
		shadowOf(Looper.getMainLooper()).idle();
		return (MonitoredPCListItem) list.getChildAt(position);
	}

	/** Runs the main looper until the background work that the app started has reported back. */
	static void waitUntil(BooleanSupplier done) throws InterruptedException {
		// Gives background requests up to 20 seconds before the test fails.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			// Each pass delivers results that threads posted back to the main looper before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("timed out");
			// A short sleep lets the app's network threads progress between checks.
			Thread.sleep(50);
		}
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Presses a dialog's button; the dialog hands the press on through the main looper. */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the action bar menu as the window does and clicks the item with the given title. */
	static void clickMenuItem(Activity activity, String title) {
		RoboMenu menu = new RoboMenu(activity);
		// The menu is built through the activity's own menu creation and matched by title, so a
		// renamed item fails here with "no menu item".
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		for (int i = 0; i < menu.size(); i++) {
			// The item's click is followed by an idle of the looper, so whatever the click posts
			// runs before this returns.
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				((org.robolectric.fakes.RoboMenuItem) menu.getItem(i)).click();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
