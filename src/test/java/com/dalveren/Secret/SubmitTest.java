/*
 * Covers sending a secret from the home tile and from a list's add button. It checks the refusals
 * for incomplete forms and a failed send. It follows the new secret through the tile count, the
 * list, its page and a comment. home waits until tile 10 shows a count, and submitFromHome taps
 * tile 11 and builds SubmitSecretActivity from the intent it started. fill sets the name, the
 * spinner kind and the content as a user would, then taps submit. Names carry a System.nanoTime
 * suffix so lookups find this run's secret.
 */
package com.dalveren.Secret;

import static com.dalveren.Secret.Fixtures.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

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
public class SubmitTest {
	/**
	 * Longer than the 36-character minimum the form enforces; its 35-character prefix is used to
	 * trip that check.
	 */
	static final String CONTENT = "每天晚上我都会一个人在阳台上坐很久，看着楼下来来往往的人，想着那些没有说出口的话和没有完成的事。";

	@Before
	public void setUp() {
		SecretServer.start();
		Launcher.online();
	}

	/** Home with its tiles loaded; tile 11 opens SubmitSecretActivity with the kinds JSON. */
	static MainActivity home() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tile counts come from the server; a '(' in tile 10 shows they have loaded.
		Launcher.waitFor(() -> text(main.findViewById(R.id.kindTextView10)).contains("("));
		return main;
	}

	static SubmitSecretActivity submitFromHome(MainActivity main) {
		main.findViewById(R.id.kindTextView11).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(SubmitSecretActivity.class, next).setup().get();
	}

	/** Fills the form as a user does (the kind picked from the spinner) and taps 发表. */
	static void fill(SubmitSecretActivity submit, String name, String kind, String content) {
		((EditText) submit.findViewById(R.id.secret_name)).setText(name);
		Spinner spinner = (Spinner) submit.findViewById(R.id.secret_kind);
		SpinnerAdapter kinds = spinner.getAdapter();
		// Selects by label. If nothing matches, the spinner keeps its current selection; with
		// duplicate labels the last match wins.
		for (int i = 0; i < kinds.getCount(); i++) {
			if (kinds.getItem(i).toString().equals(kind)) {
				spinner.setSelection(i);
			}
		}
		((EditText) submit.findViewById(R.id.secret_content)).setText(content);
		submit.findViewById(R.id.submit_secret).performClick();
		// Idling runs the click's posted work, so a validation toast is set before the caller
		// checks it; server replies still need waitFor.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void secretSubmittedFromHome() throws Exception {
		Fixtures.login("投稿人", "s" + System.nanoTime() + "@example.com", "cid-s");
		SubmitSecretActivity submit = submitFromHome(home());
		Spinner spinner = (Spinner) submit.findViewById(R.id.secret_kind);
		// The kinds come with the home intent, so the spinner holds all ten items at once without
		// waiting.
		assertEquals(10, spinner.getAdapter().getCount());
		assertEquals("选择类别", spinner.getAdapter().getItem(0).toString());
		assertEquals("童年记忆", spinner.getAdapter().getItem(9).toString());
		String name = "阳台上的夜晚" + System.nanoTime();
		fill(submit, name, "感情婚姻", CONTENT);
		Launcher.waitFor(() -> "恭喜您,提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		// After success the name field is locked, and a second tap is refused with a repeat toast
		// rather than sent again.
		assertFalse(submit.findViewById(R.id.secret_name).isEnabled());
		// Fixtures.post on the server's list endpoint checks that the secret is stored there, not
		// just that the app showed a toast.
		assertTrue(Fixtures.post("86/getListSecrets.php", "kind", "感情婚姻", "hasShowPagers", "0", "viewCount", "1").contains(name));
		submit.findViewById(R.id.submit_secret).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("不能重复提交!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void formFromListFetchesKindsAndRefusesIncompleteSecrets() throws Exception {
		Fixtures.login("投稿人", "r" + System.nanoTime() + "@example.com", "cid-r");
		ListActivity list = Robolectric.buildActivity(ListActivity.class, new Intent().putExtra("kind", "未分类(1)")).setup().get();
		list.findViewById(R.id.addSecret).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		// From a list the kinds extra is empty, so the form gets them itself; the wait for ten
		// items covers that.
		assertEquals("", next.getStringExtra("kinds"));
		SubmitSecretActivity submit = Robolectric.buildActivity(SubmitSecretActivity.class, next).setup().get();
		Spinner spinner = (Spinner) submit.findViewById(R.id.secret_kind);
		Launcher.waitFor(() -> spinner.getAdapter().getCount() == 10);
		// A name of a single space counts as empty.
		fill(submit, " ", "未分类", CONTENT);
		assertEquals("名称不能为空!", ShadowToast.getTextOfLatestToast());
		// Picking the prompt item counts as no kind chosen.
		fill(submit, "没选类别", "选择类别", CONTENT);
		assertEquals("类别不能为空!", ShadowToast.getTextOfLatestToast());
		fill(submit, "太短了", "未分类", CONTENT.substring(0, 35));
		assertEquals("内容字数过短，不应少于36字，谢谢！", ShadowToast.getTextOfLatestToast());
		// Refused forms stay editable.
		assertTrue(submit.findViewById(R.id.secret_name).isEnabled());
		// With the server stopped, the send fails, the failure toast shows and submit is enabled
		// again for a retry. The finally block restarts the server whether or not the assertions
		// pass.
		SecretServer.stop();
		try {
			fill(submit, "没有送达", "未分类", CONTENT);
			Launcher.waitFor(() -> "不好意思,提交失败,稍后提交".equals(ShadowToast.getTextOfLatestToast()));
			assertTrue(submit.findViewById(R.id.submit_secret).isEnabled());
		} finally {
			SecretServer.start();
		}
	}

	@Test
	public void submittedSecretIsCountedListedOpenedAndCommented() throws Exception {
		Fixtures.login("夜猫子", "n" + System.nanoTime() + "@example.com", "cid-n");
		MainActivity main = home();
		String before = text(main.findViewById(R.id.kindTextView5));
		// Drops every non-digit from the tile text, so 心事隐私(7) gives 7, and the list title must
		// then show 8.
		int count = Integer.parseInt(before.replaceAll("\\D", ""));
		String name = "说不出口的话" + System.nanoTime();
		fill(submitFromHome(main), name, "心事隐私", CONTENT);
		Launcher.waitFor(() -> "恭喜您,提交成功！".equals(ShadowToast.getTextOfLatestToast()));

		ListActivity list = ListTest.openFromTile(R.id.kindTextView5);	// a new home; its tile's text is the list's title
		// The new secret raises the kind's count by one in the reopened home's tile.
		assertEquals("心事隐私(" + (count + 1) + ")", text(list.findViewById(R.id.title_text)));
		Launcher.waitFor(() -> list.ma != null && list.ma.getCount() > 0);
		// The new secret comes first in the list and starts with 0 comments.
		assertEquals(name, text(ListTest.row(list, 0).findViewById(R.id.item_title)));
		assertEquals("0", text(ListTest.row(list, 0).findViewById(R.id.item_counts)));
		ListTest.row(list, 0).performClick();
		ContentActity page = Robolectric.buildActivity(ContentActity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals(name, text(page.findViewById(R.id.title)));
		assertEquals(CONTENT, text(page.findViewById(R.id.content)));
		assertEquals("全部评论0", text(page.findViewById(R.id.showComments)));
		((EditText) page.findViewById(R.id.commentEditText)).setText("我也一样");
		// After the comment, a reopened list shows a count of 1, and the page lists the comment
		// first with the nickname the user logged in with.
		page.findViewById(R.id.sure_submitComment).performClick();
		Launcher.waitFor(() -> "评论成功!".equals(ShadowToast.getTextOfLatestToast()));

		ListActivity again = ListTest.openFromTile(R.id.kindTextView5);
		Launcher.waitFor(() -> again.ma != null && again.ma.getCount() > 0);
		assertEquals("1", text(ListTest.row(again, 0).findViewById(R.id.item_counts)));
		ListTest.row(again, 0).performClick();
		ContentActity reopened = Robolectric.buildActivity(ContentActity.class, shadowOf(again).getNextStartedActivity()).setup().get();
		Launcher.waitFor(() -> reopened.commentAdapter != null);
		assertEquals("全部评论1", text(reopened.findViewById(R.id.showComments)));
		assertEquals("我也一样", ContentTest.comment(reopened, 0));
		// The adapter's first row is built directly, with no parent to recycle, to read its
		// nickname field.
		assertEquals("夜猫子", text(reopened.commentAdapter.getView(0, null, reopened.commentsListView).findViewById(R.id.nickname)));
	}
}
