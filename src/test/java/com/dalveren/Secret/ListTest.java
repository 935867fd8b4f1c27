/*
 * Tests ListActivity, the paged list of secrets reached from a home tile or from My Space.
 * openFromTile waits until MainActivity shows its counts, taps a tile, then builds the list from
 * the intent that tap started; ContentTest reuses it and row. Pages hold 12 rows, and the loader
 * button fetches the next page and reports when all is loaded. A failed load shows a retry area,
 * and tapping it starts the load again.
 */
package com.dalveren.Secret;

import static com.dalveren.Secret.Fixtures.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubhost.Launcher;
import stubserver.SecretServer;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

	@Before
	public void setUp() {
		SecretServer.start();
		Launcher.online();
	}

	/** Opens the list the way the home tile does: MainActivity's click, its intent. */
	static ListActivity openFromTile(int tileId) throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tile is tapped only once its count is shown.
		Launcher.waitFor(() -> text(main.findViewById(R.id.kindTextView10)).contains("("));
		main.findViewById(tileId).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		// Building the list from the started intent reproduces what the tap would open.
		return Robolectric.buildActivity(ListActivity.class, next).setup().get();
	}

	static void waitForRows(ListActivity list, int rows) throws Exception {
		// An exact count, so a list that overshoots it never satisfies the wait.
		Launcher.waitFor(() -> list.ma != null && list.ma.getCount() == rows);
	}

	/** The list's row view at a position, once the list has been laid out. */
	static View row(ListActivity list, int position) {
		// Idling 100 ms lets the list lay out its rows before a child is fetched. The result is
		// null for a row off screen.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		return list.lv.getChildAt(position - list.lv.getFirstVisiblePosition());
	}

	@Test
	public void categoryListPagesUntilAllLoaded() throws Exception {
		ListActivity list = openFromTile(R.id.kindTextView8);
		String title = text(list.findViewById(R.id.title_text));
		// The title must be the kind followed by its count in brackets.
		assertTrue(title, title.matches("生活经历\\(\\d+\\)"));
		// Every non-digit is removed, so 生活经历(13) gives 13.
		int total = Integer.parseInt(title.replaceAll("\\D", ""));
		// The first page holds 12 rows.
		waitForRows(list, 12);
		Button loader = (Button) list.findViewById(R.id.loader);
		assertEquals("加载更多", loader.getText().toString());
		loader.performClick();
		Thread.sleep(500);
		assertEquals(12, list.ma.getCount());	// the next page joins the rows on the UI thread only
		// Then come the rest, up to the count in the title.
		waitForRows(list, total);
		assertEquals("数据加载完毕", loader.getText().toString());
		// At the end the loader says everything is loaded and is disabled.
		assertFalse(loader.isEnabled());
	}

	@Test
	public void newestTileListsEveryKindNewestFirst() throws Exception {
		String a = "人际新帖" + System.nanoTime(), b = "职场新帖" + System.nanoTime();
		// 工作职场 is posted after 人际社交, so it is newer and must come first.
		Fixtures.secret("人际社交", a);
		Fixtures.secret("工作职场", b);
		ListActivity list = openFromTile(R.id.kindTextView1);
		// The newest list's title shows 50 as its count.
		assertEquals("最新(50)", text(list.findViewById(R.id.title_text)));
		waitForRows(list, 12);
		// The newest list mixes kinds, newest first.
		assertEquals(b, text(row(list, 0).findViewById(R.id.item_title)));
		assertEquals(a, text(row(list, 1).findViewById(R.id.item_title)));
		assertTrue(text(row(list, 0).findViewById(R.id.item_content)).startsWith(b + "：这是一段"));
	}

	@Test
	public void emptyKindSaysNoData() throws Exception {
		// Tile 10's kind comes back with no secrets.
		ListActivity list = openFromTile(R.id.kindTextView10);
		Launcher.waitFor(() -> text(list.findViewById(R.id.emptyText)).equals("没有数据。"));
		assertEquals(View.GONE, list.findViewById(R.id.progress).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void failedLoadsOfferReloadAndRetry() throws Exception {
		// The intent carries only the kind extra, in the kind(count) form.
		Intent intent = new Intent().putExtra("kind", "生活经历(13)");
		SecretServer.stop();
		ListActivity list;
		try {
			list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
			// A load against the stopped server shows the retry area and a timeout toast.
			Launcher.waitFor(() -> list.findViewById(R.id.loadFialedWrap).getVisibility() == View.VISIBLE);
			assertEquals("加载超时,重新加载...", ShadowToast.getTextOfLatestToast());
		} finally {
			SecretServer.start();
		}
		// Retrying with the server back loads the first page and hides the retry area.
		list.findViewById(R.id.loadFialed).performClick();
		waitForRows(list, 12);
		assertEquals(View.GONE, list.findViewById(R.id.loadFialedWrap).getVisibility());
		Button loader = (Button) list.findViewById(R.id.loader);
		// The toast count is noted so the wait below needs a new toast, not the earlier one.
		int toasts = ShadowToast.shownToastCount();
		SecretServer.stop();
		try {
			loader.performClick();
			// A failed next page shows a toast and brings the loader back, keeping the 12 rows.
			Launcher.waitFor(() -> ShadowToast.shownToastCount() > toasts && loader.getVisibility() == View.VISIBLE);
			assertEquals("加载超时,重新加载...", ShadowToast.getTextOfLatestToast());
			assertEquals(12, list.ma.getCount());
		} finally {
			SecretServer.start();
		}
		// With the server back, the loader loads more rows.
		loader.performClick();
		Launcher.waitFor(() -> list.ma.getCount() > 12);
	}

	@Test
	public void mySecretsListTheUsersOwnAcrossPages() throws Exception {
		String email = "me" + System.nanoTime() + "@example.com", cid = "cid" + System.nanoTime();
		// Registered with the same getui_id that 13 of the secrets carry as mobile_id.
		Fixtures.post("registerUser.php", "email", email, "password", "pw123456", "nickname", "小明", "getui_id", cid);
		Fixtures.login("小明", email, cid);
		// 14 secrets, more than one page of 12.
		for (int i = 0; i < 14; i++) {
			// one of them sent from another phone: the list follows the account
			Fixtures.post("86/submitSecret.php", "kind", "心事隐私", "name", "我的第" + i + "件", "content", "我自己的一件心事，写得足够长，超过三十六个字的最低要求，只给自己看。",
					"nickname", "小明", "email", email, "mobile_id", i == 0 ? "other" + cid : cid);
		}
		MySpaceActivity space = Robolectric.buildActivity(MySpaceActivity.class).setup().get();
		space.findViewById(R.id.mySecret).performClick();
		Intent next = shadowOf(space).getNextStartedActivity();
		ListActivity list;
		// The first load fails on purpose, and the title must still show.
		SecretServer.stop();
		try {
			list = Robolectric.buildActivity(ListActivity.class, next).setup().get();
			Launcher.waitFor(() -> list.findViewById(R.id.loadFialedWrap).getVisibility() == View.VISIBLE);
		} finally {
			SecretServer.start();
		}
		assertEquals("我的心事", text(list.findViewById(R.id.title_text)));
		list.findViewById(R.id.loadFialed).performClick();
		waitForRows(list, 12);
		// Newest first: the one with index 13 heads the list.
		assertEquals("我的第13件", text(row(list, 0).findViewById(R.id.item_title)));
		list.findViewById(R.id.loader).performClick();
		// The second page brings the last two, including the one sent from the other phone.
		waitForRows(list, 14);
		assertEquals("数据加载完毕", text(list.findViewById(R.id.loader)));
	}
}
