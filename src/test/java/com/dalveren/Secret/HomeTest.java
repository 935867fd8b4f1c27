/*
 * Checks MainActivity's home screen against SecretServer. The kind tiles must show each kind's
 * count from getKinds, and the latest-secrets strip must flip in and open its full text. An
 * offline device must be offered network settings, and an update must be offered only when the
 * server reports a newer version code. Tests wait until tile 10 shows a "(" before reading counts.
 */
package com.dalveren.Secret;

import static com.dalveren.Secret.Fixtures.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubhost.Launcher;
import stubserver.SecretServer;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		SecretServer.start();
		Launcher.online();
	}

	@Test
	public void tilesCountAndLatestSecretsFlipInAndOpen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A "(" in tile 10 means its count has been written in.
		Launcher.waitFor(() -> text(main.findViewById(R.id.kindTextView10)).contains("("));
		String kinds = Fixtures.post("getKinds.php");
		// Tiles 2 to 10 pair index for index with SecretServer.KINDS.
		int[] tiles = {R.id.kindTextView2, R.id.kindTextView3, R.id.kindTextView4, R.id.kindTextView5, R.id.kindTextView6,
				R.id.kindTextView7, R.id.kindTextView8, R.id.kindTextView9, R.id.kindTextView10};
		for (int i = 0; i < tiles.length; i++) {
			String kind = SecretServer.KINDS.get(i), tile = text(main.findViewById(tiles[i]));
			// Cuts the count out of a tile's "kind(count)" text: for 人际社交(12) the cut is
			// substring(5, 7), which gives 12. That number must then appear as the kind's count in
			// the getKinds JSON.
			assertTrue(kinds.contains("{\"kind\":\"" + kind + "\",\"count\":" + tile.substring(kind.length() + 1, tile.length() - 1) + "}"));
		}
		View lab1 = main.findViewById(R.id.lab1), lab2 = main.findViewById(R.id.lab2);
		TextView news = (TextView) main.findViewById(R.id.lab2News);
		// lab2 stays hidden until the latest news has loaded.
		assertEquals(View.GONE, lab2.getVisibility());
		Launcher.waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return news.getText().length() > 0;
		});
		// Two more seconds of main-looper time let the flip finish, leaving lab1 hidden and lab2
		// shown.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, lab1.getVisibility());
		assertEquals(View.VISIBLE, lab2.getVisibility());
		news.performClick();
		ShadowLooper.idleMainLooper();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String shown = news.getText().toString(), full = text(dialog.findViewById(R.id.last_news));
		assertTrue(shown.endsWith("..."));
		// The shown line loses its last four characters (the ellipsis and one more) before
		// comparing. The full text must then be longer and start with what remains.
		assertTrue(full.length() > shown.length() && full.startsWith(shown.substring(0, shown.length() - 4)));
		// The dialog holds three secrets, one per line.
		assertEquals(3, full.split("\n").length);
	}

	@Test
	public void offlineHomeOffersNetworkSettings() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);	// an offline WiFi-only device: no mobile radio at all
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// WiFi is present but disconnected, so neither kind of network is usable.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("网络状态", text(dialog.findViewById(R.id.title)));
		assertEquals("网络不可用，是否进行网络设置？", text(dialog.findViewById(R.id.message)));
		dialog.findViewById(R.id.positiveButton).performClick();
		// The positive button closes the dialog and starts the wireless settings screen.
		assertFalse(dialog.isShowing());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// Offline, the tiles keep their bare names with no count.
		assertEquals("最新", text(main.findViewById(R.id.kindTextView1)));
		assertEquals("人际社交", text(main.findViewById(R.id.kindTextView2)));
	}

	@Test
	public void updateOfferedOnlyForNewerVersionAndHandedToInstaller() throws Exception {
		MainActivity same = Robolectric.buildActivity(MainActivity.class).setup().get();
		Launcher.waitFor(() -> text(same.findViewById(R.id.kindTextView10)).contains("("));
		// Half a second plus an idle gives a version check time to return. With version 1, no
		// dialog may appear.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertNull(ShadowDialog.getLatestDialog());
		// versionCode is a static field on SecretServer. It is set back to 1 in finally so later
		// tests see no update.
		SecretServer.versionCode = 2;
		try {
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Launcher.waitFor(() -> ShadowDialog.getLatestDialog() != null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("软件更新", text(dialog.findViewById(R.id.title)));
			dialog.findViewById(R.id.positiveButton).performClick();
			Intent[] install = new Intent[1];
			// The install intent starts only after the download, so the test polls for it. The
			// one-slot array lets the lambda hand the intent out.
			Launcher.waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
			assertEquals(Intent.ACTION_VIEW, install[0].getAction());
			assertEquals("application/vnd.android.package-archive", install[0].getType());
			// The installer intent points at the downloaded file, whose bytes are what the server
			// returned for version 2.
			assertEquals("APK2", new String(Files.readAllBytes(Paths.get(install[0].getData().getPath()))));
		} finally {
			SecretServer.versionCode = 1;
		}
	}
}
