/*
 * Tests the main screen. Launching lists one row per stored PC. Discover stores each answering PC
 * once across repeated runs. The mail action sends the bundled desktop server zip through a
 * chooser. For discovery, the test fakes the Wi-Fi DHCP info so the app's broadcast stays on
 * loopback, and a thread answers as a PC on 127.0.0.2.
 */
package com.RalleMex.Android.ScreenWatcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.ListView;

import com.RalleMex.Android.ScreenWatcher.Entities.MonitoredPcSettingsRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

public class MainActivityTest extends AppTestBase {
	@Test
	public void launcherListsStoredPCs() throws Exception {
		// With an empty database the first launch shows no rows; the second launch comes after two
		// PCs were stored.
		assertEquals(0, ((ListView) launch().findViewById(R.id.listview)).getAdapter().getCount());

		storePc("Office", "127.0.0.1", PASSWORD);
		storePc("Den", "127.0.0.2", PASSWORD);
		MainActivity activity = launch();

		assertEquals(2, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
		// The asserts expect rows in the order the PCs were stored: Office first, Den second.
		assertEquals("Den", text(row(activity, 1), R.id.TextViewName));
		assertEquals("127.0.0.2", text(row(activity, 1), R.id.TextViewAddress));
		assertEquals("Office", text(row(activity, 0), R.id.TextViewName));
	}

	@Test
	public void discoverStoresEachNewResponderOnce() throws Exception {
		// A Wi-Fi network of this machine's loopback alone: its broadcast address is 127.0.0.1
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		// With an all-ones netmask the inverted mask is 0, so the broadcast address, the address
		// OR the inverted mask, is the address itself.
		dhcp.netmask = 0xffffffff;
		shadowOf((WifiManager) context.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
		MainActivity main = launch();
		MonitoredPcSettingsRepository repo = new MonitoredPcSettingsRepository(context);

		for (int run = 0; run < 2; run++) {
			// Reset so that in the second run a null toast shows that this run reported nothing.
			ShadowToast.reset();
			Thread pc = answerProbeFrom("127.0.0.2");
			clickMenuItem(main, "Discover");
			// The dialog shown while discovering closes when discovery ends.
			waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
			// Joining keeps one run's answering thread from overlapping the next.
			pc.join();
			// The first run reports one new computer; the second finds the same address already
			// stored, shows no toast, and the count stays 1.
			assertEquals(run == 0 ? "Found one computer" : null, ShadowToast.getTextOfLatestToast());
			assertEquals(1, repo.GetAll().size());
		}
		String address = InetAddress.getByName("127.0.0.2").getHostName();
		assertEquals(InetAddress.getLocalHost().getHostName(), repo.GetByIpAddress(address).getName());
		assertEquals(1, ((ListView) main.findViewById(R.id.listview)).getAdapter().getCount());
	}

	/** Plays a PC on another loopback address that answers the app's probe on its port. */
	static Thread answerProbeFrom(String address) {
		Thread pc = new Thread(() -> {
			// Port 0 takes any free port; binding to the given address makes the datagrams come
			// from 127.0.0.2.
			try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(address))) {
				byte[] answer = "ScreenWatcher".getBytes();
				// The app's socket takes the first datagram as its own probe; later ones are answers.
				for (int i = 0; i < 20; i++) {
					socket.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), 54321));
					Thread.sleep(250);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		pc.start();
		return pc;
	}

	@Test
	public void sendMailsTheBundledDesktopServer() throws Exception {
		MainActivity main = launch();
		clickMenuItem(main, "Send desktop server by mail");
		// The mail action first asks for confirmation, and only the positive button sends.
		press(latestDialog(), AlertDialog.BUTTON_POSITIVE);

		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("application/zip", send.getType());
		Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a copy in external storage under ScreenWatcher, not the raw resource
		// itself.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "ScreenWatcher/ScreenWatcher.zip"), new File(attached.getPath()));
		try (InputStream mailed = context.getContentResolver().openInputStream(attached);
				InputStream bundled = context.getResources().openRawResource(R.raw.windowsapplication)) {
			// The mailed file must equal the bundled raw resource byte for byte.
			assertArrayEquals(bundled.readAllBytes(), mailed.readAllBytes());
		}
		try (ZipInputStream zip = new ZipInputStream(context.getResources().openRawResource(R.raw.windowsapplication))) {
			// The zip's first entry is the server's source file.
			assertEquals("desktopserver/DesktopServer.java", zip.getNextEntry().getName());
		}
	}
}
