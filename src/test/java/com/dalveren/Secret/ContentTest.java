/*
 * Drives the secret page (ContentActity) against the local SecretServer. Each test seeds a 家庭教育
 * secret with comments over HTTP through Fixtures, then reaches the page the way a user does: home
 * tile, list row, then the intent that row starts. The tests then check comment paging, retry
 * after a failed load, and posting a comment. setUp starts the server and puts the device online
 * before each test. Tests that stop the server restart it in a finally block, because the server
 * is driven through static calls and a stopped server would carry into later tests.
 */
package com.dalveren.Secret;

import static com.dalveren.Secret.Fixtures.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubhost.Launcher;
import stubserver.SecretServer;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	/**
	 * Runs before every test, so each one begins with the server up even if an earlier test
	 * stopped it.
	 */
	@Before
	public void setUp() {
		SecretServer.start();
		Launcher.online();
	}

	/** A new secret of 家庭教育 (tile 3) with the given number of comments; returns its title. */
	static String secretWithComments(int comments) throws Exception {
		// nanoTime makes the title unique, so assertions on it cannot match a secret left by
		// another test.
		String name = "父母的期待" + System.nanoTime();
		Fixtures.secret("家庭教育", name);
		// The first "id" in the 家庭教育 list answer is taken as the secret just posted, and every
		// comment below is attached to that id.
		Matcher id = Pattern.compile("\"id\":(\\d+)").matcher(
				Fixtures.post("86/getListSecrets.php", "kind", "家庭教育", "hasShowPagers", "0", "viewCount", "1"));
		// Fails at once if the list answer holds no id, rather than posting comments to nothing.
		assertTrue(id.find());
		// Comment i reads 第i条评论 and they are posted in order 0 to comments-1. With 9 comments the
		// newest is 第8条评论, which the page shows first. A count of zero posts none.
		for (int i = 0; i < comments; i++) {
			Fixtures.post("86/addComment.php", "id", id.group(1), "username", "路人" + i, "comment", "第" + i + "条评论");
		}
		return name;
	}

	/** The intent a user's tap on the newest 家庭教育 secret starts: home tile 3, then its row in the list. */
	static Intent tapNewestFamilySecret() throws Exception {
		// Needs the server up: the list must load before a row can be tapped.
		ListActivity list = ListTest.openFromTile(R.id.kindTextView3);
		Launcher.waitFor(() -> list.ma != null && list.ma.getCount() > 0);
		ListTest.row(list, 0).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		// Checked so that the page opened below is reached exactly as a list tap reaches it, not
		// through a push.
		assertEquals("list", next.getStringExtra("from"));
		return next;
	}

	static ContentActity openNewestFamilySecret() throws Exception {
		// setup() runs create, start and resume, so the page starts loading comments straight
		// away.
		return Robolectric.buildActivity(ContentActity.class, tapNewestFamilySecret()).setup().get();
	}

	static String comment(ContentActity page, int position) {
		// Builds the row through the adapter with no recycled view, so it works even for rows the
		// ListView has not laid out.
		return text(page.commentAdapter.getView(position, null, page.commentsListView).findViewById(R.id.commentText));
	}

	@Test
	public void secretPageShowsTheSecretAndPagesItsComments() throws Exception {
		String name = secretWithComments(9);
		ContentActity page = openNewestFamilySecret();
		assertEquals(name, text(page.findViewById(R.id.title)));
		assertEquals(name + "：这是一段为了测试而写下的心事，内容足够长，超过了三十六个字的最低要求。", text(page.findViewById(R.id.content)));
		assertEquals("家庭教育", text(page.findViewById(R.id.kind)));
		// The header counts all 9 comments even though only the first page has been loaded.
		assertEquals("全部评论9", text(page.findViewById(R.id.showComments)));
		Launcher.waitFor(() -> page.commentAdapter != null);
		// The first page holds 8 of the 9 comments.
		assertEquals(8, page.commentAdapter.getCount());
		assertEquals("第8条评论", comment(page, 0));
		ListView lv = page.commentsListView;
		// Scrolling to the last row brings the end into view, which asks for the next page. Idling
		// the main looper in 50 ms steps lets both the scroll and the joining of rows run.
		lv.smoothScrollToPosition(lv.getCount() - 1);
		Launcher.waitFor(() -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return page.commentAdapter.getCount() == 9;
		});
		// The ninth row is the oldest comment, so the second page neither skipped nor repeated
		// one.
		assertEquals("第0条评论", comment(page, 8));
	}

	@Test
	public void reachingTheEndTwiceBeforeThePageArrivesLoadsItOnce() throws Exception {
		secretWithComments(9);
		ContentActity page = openNewestFamilySecret();
		Launcher.waitFor(() -> page.commentAdapter != null);
		ListView lv = page.commentsListView;
		page.onScroll(lv, 0, 10, 10);	// the secret, 8 comments and the loader row: the end is in view
		// Two idle states in a row while the end is visible: each would ask for the next page, yet
		// only one load may happen.
		page.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		page.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Thread.sleep(500);
		assertEquals(8, page.commentAdapter.getCount());	// the page joins the rows on the UI thread only
		Launcher.waitFor(() -> page.commentAdapter.getCount() >= 9);
		// Waits again after the page arrives, giving a duplicate page time to land. A count of 9
		// rather than 10 proves that no duplicate arrived.
		Thread.sleep(500);
		ShadowLooper.idleMainLooper();
		assertEquals(9, page.commentAdapter.getCount());
		assertEquals("第0条评论", comment(page, 8));
	}

	@Test
	public void failedCommentsLoadOnTapOfTheTip() throws Exception {
		secretWithComments(2);
		// The intent is taken while the server is still up, since the list must load. Only the
		// page's own comment load runs with the server down.
		Intent next = tapNewestFamilySecret();
		ContentActity page;
		SecretServer.stop();
		try {
			page = Robolectric.buildActivity(ContentActity.class, next).setup().get();
			View tip = page.findViewById(R.id.loading_comment_tip);
			Launcher.waitFor(() -> tip.getVisibility() == View.VISIBLE);
			assertEquals("加载评论失败，手动点击加载。", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarted in finally so a failed assertion cannot leave the server down for the
			// following tests.
			SecretServer.start();
		}
		// Tapping the tip retries with the server back. Both comments load, with the oldest
		// (第0条评论) last.
		page.findViewById(R.id.loading_comment_tip).performClick();
		Launcher.waitFor(() -> page.commentAdapter != null);
		assertEquals(2, page.commentAdapter.getCount());
		assertEquals("第0条评论", comment(page, 1));
	}

	@Test
	public void loggedInCommentIsPostedListedAndPushed() throws Exception {
		secretWithComments(9);
		// A unique email and nickname make the comment go out as a logged-in user rather than a
		// guest.
		Fixtures.login("评论者", "c" + System.nanoTime() + "@example.com", "cid-c");
		ContentActity page = openNewestFamilySecret();
		Launcher.waitFor(() -> page.commentAdapter != null);
		// The + and % characters check that the text comes back unchanged after the round trip;
		// nanoTime keeps it unique.
		String words = "+1 100%同意" + System.nanoTime();
		((EditText) page.findViewById(R.id.commentEditText)).setText(words);
		page.findViewById(R.id.sure_submitComment).performClick();
		Launcher.waitFor(() -> "评论成功!".equals(ShadowToast.getTextOfLatestToast()));
		// The header goes from 9 to 10 and the new comment heads the list.
		assertEquals("全部评论10", text(page.findViewById(R.id.showComments)));
		assertEquals(words, comment(page, 0));
		// the next page neither repeats nor skips a comment
		ListView lv = page.commentsListView;
		lv.smoothScrollToPosition(lv.getCount() - 1);
		Launcher.waitFor(() -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return page.commentAdapter.getCount() >= 10;
		});
		// Exactly 10, so the comment just posted was not fetched a second time with the next page.
		assertEquals(10, page.commentAdapter.getCount());
		assertEquals("第0条评论", comment(page, 9));
		// The push request is waited for, then checked to have gone to the comment action with
		// msgtype 1 and this exact text.
		Launcher.waitFor(() -> SecretServer.pushRequests.stream().anyMatch(p -> words.equals(p.get("commentText"))));
		assertTrue(SecretServer.pushRequests.stream().anyMatch(p -> words.equals(p.get("commentText"))
				&& p.get("path").endsWith("/getui/action_86.php") && "1".equals(p.get("msgtype"))));
	}

	@Test
	public void emptyCommentRefusedAndGuestsAskedToLogIn() throws Exception {
		// No comments are needed: only the two ways a submit is refused are exercised.
		secretWithComments(0);
		Fixtures.login("评论者", "e" + System.nanoTime() + "@example.com", "cid-e");
		ContentActity page = openNewestFamilySecret();
		((EditText) page.findViewById(R.id.commentEditText)).setText("   ");
		page.findViewById(R.id.sure_submitComment).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(page.findViewById(R.id.sure_submitComment).isEnabled());

		// Clearing the user store logs the user out before the second tap.
		page.userdao.clearDatabase();
		((EditText) page.findViewById(R.id.commentEditText)).setText("游客想评论");
		page.findViewById(R.id.sure_submitComment).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("未登录不能评论", text(dialog.findViewById(R.id.title)));
		// The dialog's positive button must lead to LoginActivity.
		dialog.findViewById(R.id.positiveButton).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
