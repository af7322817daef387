/*
 * Drives the PC list through its UI as a user would. It adds a PC through the New PC menu dialog,
 * edits and deletes one through a row's buttons, reuses a row view for another position, and
 * auto-fills the name when the IP field loses focus. Each test checks both the record in the
 * repository and what the rows and toasts show. Name lookups reach the server that AppTestBase
 * runs on 127.0.0.1.
 */
package com.RalleMex.Android.ScreenWatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.RalleMex.Android.ScreenWatcher.Controls.MonitoredPCListItem;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettings;
import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettingsRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;

public class ListManagementTest extends AppTestBase {
	/**
	 * Sets the three fields' text without moving focus, so the IP field's focus-loss lookup is not
	 * triggered.
	 */
	static void type(AlertDialog dialog, String ip, String name, String password) {
		((EditText) dialog.findViewById(R.id.EditTextIPAddress)).setText(ip);
		((EditText) dialog.findViewById(R.id.EditTextComputerName)).setText(name);
		((EditText) dialog.findViewById(R.id.EditTextPassword)).setText(password);
	}

	@Test
	public void newPcIsStoredAndListed() throws Exception {
		MainActivity main = launch();
		clickMenuItem(main, "New PC");
		type(latestDialog(), "127.0.0.1", "Office", PASSWORD);
		// press also idles the main looper, so saving and the list refresh have run before the
		// asserts.
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);

		assertEquals("PC added", ShadowToast.getTextOfLatestToast());
		// Reading the record back by address shows it reached the database and not just the list.
		assertEquals("Office", new MonitoredPcSettingsRepository(context).GetByIpAddress("127.0.0.1").getName());
		// The database starts empty, so the new PC is the only row, at position 0.
		assertEquals("Office", text(row(main, 0), R.id.TextViewName));
	}

	@Test
	public void editShowsStoredValuesAndSavesChanges() throws Exception {
		MonitoredPcSettings pc = storePc("Office", "127.0.0.1", PASSWORD);
		MainActivity main = launch();
		row(main, 0).findViewById(R.id.ImageButtonEdit).performClick();
		AlertDialog dialog = latestDialog();
		// text() takes a View, so the dialog's fields are read through its decor view.
		assertEquals("127.0.0.1", text(dialog.getWindow().getDecorView(), R.id.EditTextIPAddress));
		assertEquals("Office", text(dialog.getWindow().getDecorView(), R.id.EditTextComputerName));
		assertEquals(PASSWORD, text(dialog.getWindow().getDecorView(), R.id.EditTextPassword));

		// All three fields change, so each assertion below shows that one field was saved.
		type(dialog, "localhost", "Den", "other");
		press(dialog, AlertDialog.BUTTON_POSITIVE);

		MonitoredPcSettings stored = new MonitoredPcSettingsRepository(context).GetById(pc.getId());
		assertEquals("Den", stored.getName());
		assertEquals("localhost", stored.getIpAddress());
		assertEquals("other", stored.getPassword());
		// The row shows the update without relaunching the activity.
		assertEquals("Den", text(row(main, 0), R.id.TextViewName));
		assertEquals("localhost", text(row(main, 0), R.id.TextViewAddress));
		assertEquals("PC updated", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAsksThenRemovesOnlyWhenConfirmed() throws Exception {
		MonitoredPcSettings pc = storePc("Office", "127.0.0.1", PASSWORD);
		MainActivity main = launch();
		MonitoredPCListItem row = row(main, 0);
		MonitoredPcSettingsRepository repo = new MonitoredPcSettingsRepository(context);

		row.findViewById(R.id.ImageButtonDelete).performClick();
		assertEquals("Delete Office?", shadowOf(latestDialog()).getMessage().toString());
		// Cancelling must leave both the record and the row as they were.
		press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Office", repo.GetById(pc.getId()).getName());
		assertEquals(View.VISIBLE, row.getVisibility());

		row.findViewById(R.id.ImageButtonDelete).performClick();
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
		// After confirming, the record is gone and the same row object is hidden with GONE rather
		// than the list being rebuilt.
		assertNull(repo.GetById(pc.getId()));
		assertEquals(View.GONE, row.getVisibility());
	}

	@Test
	public void recycledRowShowsItsNewPc() throws Exception {
		storePc("Office", "127.0.0.1", PASSWORD);
		storePc("Den", "localhost", PASSWORD);
		MainActivity main = launch();
		ListView list = (ListView) main.findViewById(R.id.listview);
		MonitoredPCListItem row = row(main, 0);

		// Passing row 0 as the convertView asks the adapter to reuse it for position 1, so it must
		// now show Den's values, not Office's.
		View recycled = list.getAdapter().getView(1, row, list);
		assertEquals("Den", text(recycled, R.id.TextViewName));
		assertEquals("localhost", text(recycled, R.id.TextViewAddress));
		// The click is made only after the row's load has finished and its message is empty.
		waitUntil(() -> text(row, R.id.message).isEmpty());
		recycled.findViewById(R.id.ImageButtonPCThumbnail).performClick();
		// The thumbnail must open position 1's id, which shows that the reused row's click follows
		// the new PC.
		assertEquals(list.getAdapter().getItemId(1), shadowOf(main).getNextStartedActivity().getLongExtra("pcId", 0));
	}

	@Test
	public void leavingTheIpFieldFillsTheNameFromTheServerOrTheIp() throws Exception {
		MainActivity main = launch();
		// In the first pass the server answers with the host name; it is stopped at the end of
		// that pass, so in the second pass the name falls back to the typed IP.
		for (String expected : new String[] { InetAddress.getLocalHost().getHostName(), "127.0.0.1" }) {
			clickMenuItem(main, "New PC");
			EditText ip = latestDialog().findViewById(R.id.EditTextIPAddress);
			ip.setText("127.0.0.1");
			// Focusing the IP field and then the password field makes the IP field lose focus,
			// which starts the lookup.
			ip.requestFocus();
			latestDialog().findViewById(R.id.EditTextPassword).requestFocus();
			// The lookup runs over the network, so the test polls until the name field is filled.
			waitUntil(() -> text(latestDialog().getWindow().getDecorView(), R.id.EditTextComputerName).length() > 0);
			assertEquals(expected, text(latestDialog().getWindow().getDecorView(), R.id.EditTextComputerName));
			server.stop();
		}
	}
}
