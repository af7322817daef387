package com.RalleMex.Android.ScreenWatcher;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {
	@Test
	public void launcherListsStoredPCs() throws Exception {
		assertEquals(0, ((ListView) launch().findViewById(R.id.listview)).getAdapter().getCount());

		storePc("Office", "127.0.0.1", PASSWORD);
		storePc("Den", "127.0.0.2", PASSWORD);
		MainActivity activity = launch();

		assertEquals(2, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getCount());
		assertEquals("Den", ((TextView) row(activity, 1).findViewById(R.id.TextViewName)).getText().toString());
		assertEquals("127.0.0.2", ((TextView) row(activity, 1).findViewById(R.id.TextViewAddress)).getText().toString());
		assertEquals("Office", ((TextView) row(activity, 0).findViewById(R.id.TextViewName)).getText().toString());
	}
}
