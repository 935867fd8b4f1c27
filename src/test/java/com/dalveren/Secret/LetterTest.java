/*
 * Exercises private letters end to end: sending from a secret page to its author or a commenter,
 * and letters arriving through the push receiver. It also covers the conversation list
 * (ListLetterActivity) with its read marks, the conversation dialog (LetterDialogActivity), and
 * removing a conversation. Pushes are played by deliver, which broadcasts the push action to the
 * app and drains the main looper, so the receiver has run by the time it returns. Results are
 * checked in three places: what SecretServer recorded in letters and pushRequests, what DBManager
 * stored locally, and the views.
 */
package com.dalveren.Secret;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import bean.SecretListItem;

import com.google.gson.Gson;

import imp.UserDao;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sqlite.DBManager;
import sqlite.PrivateLetter;
import stubhost.Launcher;
import stubserver.SecretServer;

@RunWith(RobolectricTestRunner.class)
public class LetterTest {
	/**
	 * The broadcast action deliver sends; the app's receiver reacts to it.
	 */
	static final String PUSH = "com.igexin.sdk.action.stub_appid";
	Application app;
	/**
	 * JUnit makes a new instance for each test, so every test gets its own suffix for names,
	 * emails and letter texts.
	 */
	String n = String.valueOf(System.nanoTime());

	@Before
	public void setUp() {
		SecretServer.start();
		Launcher.online();
		app = RuntimeEnvironment.getApplication();
	}

	/** The push service's delivery to the app's receiver. */
	static void deliver(Intent extras) {
		Application app = RuntimeEnvironment.getApplication();
		// Limited to the app's own package, so only its receiver gets the broadcast.
		Intent intent = new Intent(PUSH).setPackage(app.getPackageName()).putExtras(extras);
		app.sendBroadcast(intent);
		// Runs the receiver now. Without this, the started activity or stored letter would not yet
		// exist when the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pushLetter(String from, String to, String text, String extra) throws Exception {
		// Builds a comma-separated key:value payload with msgtype 2. The letter text, title and
		// date are URL-encoded, while the names go in raw. extra is appended as is, so it must
		// start with a comma, e.g. ",privateLetterTransimission:1".
		String payload = "msgtype:2,id:7,kind:生活经历,privateLetter:" + URLEncoder.encode(text, UTF_8) + ",username:" + from
				+ ",recipitent:" + to + ",title:" + URLEncoder.encode("雨中等车", UTF_8) + ",date:" + URLEncoder.encode("2025-03-04 05:06:07", UTF_8) + extra;
		// action 10001 with the payload as bytes is the delivery shape the receiver acts on.
		deliver(new Intent().putExtra("action", 10001).putExtra("payload", payload.getBytes(UTF_8)));
	}

	static boolean has(List<Map<String, String>> list, String key, String value) {
		// Locks the list itself while streaming over it, since the server side fills these lists
		// while the test polls them.
		synchronized (list) {
			return list.stream().anyMatch(m -> value.equals(m.get(key)));
		}
	}

	static int count(List<PrivateLetter> letters, String content) {
		// Counts stored letters with exactly this content. A result of 1 shows a letter was stored
		// once and not duplicated.
		return (int) letters.stream().filter(l -> content.equals(l.content)).count();
	}

	static View row(ListView list, int position) {
		// An exact 480x800 measure and layout makes the list create its child views. getChildAt is
		// relative to the first visible row and gives null for a row off screen.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger pressing the list, moving 360 px down and lifting. */
	static void pullDown(ListView list) {
		long t = SystemClock.uptimeMillis();
		// y runs 100 (DOWN), then 160 to 460 in six MOVEs, then UP at 460. That is 360 px in all,
		// and every event shares one timestamp.
		for (int y = 100; y <= 460; y += 60) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 100 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 240, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 240, 460, 0));
	}

	static String text(View row, int id) {
		return Fixtures.text(row.findViewById(id));
	}

	/** Sends with the server down: the user is told the letter did not go. */
	static void sendFails(View send) throws Exception {
		SecretServer.stop();
		try {
			// The click must happen while the server is down. The restart is in finally, so a
			// timeout in the wait cannot leave the server stopped.
			send.performClick();
			Launcher.waitFor(() -> "私信发送失败,请稍后再发。".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			SecretServer.start();
		}
	}

	@Test
	public void privateLetterFromSecretPageToAuthorAndCommenter() throws Exception {
		// Submitted with an author nickname, so a letter to the author has a named recipient.
		Fixtures.post("86/submitSecret.php", "kind", "秘密糗事", "name", "夏天的井" + n, "content", "小时候外婆家院子里有一口井，夏天把西瓜吊下去冰着。",
				"nickname", "作者" + n, "email", "", "mobile_id", "m" + n);
		// Gson maps the list answer to SecretListItem, and the first item is the secret just
		// posted.
		SecretListItem s = new Gson().fromJson(Fixtures.post("86/getListSecrets.php", "kind", "秘密糗事", "hasShowPagers", "0", "viewCount", "1"),
				SecretListItem[].class)[0];
		Fixtures.post("86/addComment.php", "id", String.valueOf(s.getId()), "comment", "我也记得", "username", "评论者" + n);
		// Carries the same extras a list tap passes, so the page knows its secret without the
		// list.
		Intent fromList = new Intent(app, ContentActity.class).putExtra("id", s.getId()).putExtra("count", s.getCount())
				.putExtra("nickname", s.getNickname()).putExtra("name", s.getName()).putExtra("email", s.getEmail())
				.putExtra("date", s.getDate()).putExtra("content", s.getContent()).putExtra("mobile_id", s.getMobile_id())
				.putExtra("kind", "秘密糗事").putExtra("from", "list");
		ContentActity page = Robolectric.buildActivity(ContentActity.class, fromList).setup().get();
		TextView edit = (TextView) page.findViewById(R.id.privateLetterEditText);
		View send = page.findViewById(R.id.sure_submitprivateLetter);

		// logged out: the login prompt
		page.findViewById(R.id.letterContainer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		edit.setText("你好");
		send.performClick();
		assertEquals("未登录不能私信", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title));

		Fixtures.login("读者" + n, "r" + n + "@example.com", "cid" + n);
		// Once logged in, text of spaces alone is refused with a toast.
		edit.setText("  ");
		send.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("私信内容不能为空", ShadowToast.getTextOfLatestToast());

		// to the author
		assertEquals("与楼主私信", Fixtures.text(page.findViewById(R.id.privateLetter_win_title)));
		edit.setText("写给作者" + n);
		send.performClick();
		DBManager db = new DBManager(app);
		// Waits for both the server's copy and exactly one local copy of the sent letter.
		Launcher.waitFor(() -> has(SecretServer.letters, "privateLetter", "写给作者" + n) && count(db.query(), "写给作者" + n) == 1);
		// A successful send hides the letter window.
		assertEquals(View.GONE, page.findViewById(R.id.submit_privateLetter).getVisibility());
		Map<String, String> letter = SecretServer.letters.stream().filter(m -> ("写给作者" + n).equals(m.get("privateLetter"))).findFirst().get();
		// The author's nickname must be the recipient and the logged-in nickname the sender.
		assertEquals("作者" + n, letter.get("recipitent"));
		assertEquals("读者" + n, letter.get("username"));
		Launcher.waitFor(() -> has(SecretServer.pushRequests, "privateLetter", "写给作者" + n));
		// The push for a letter must go to the private-letter action, not the comment one.
		assertEquals("/secret/getui/action_privateLetter_86.php", SecretServer.pushRequests.stream()
				.filter(m -> ("写给作者" + n).equals(m.get("privateLetter"))).findFirst().get().get("path"));
		// The local copy must keep the same sender and recipient.
		PrivateLetter kept = db.query().stream().filter(l -> ("写给作者" + n).equals(l.content)).findFirst().get();
		assertEquals("读者" + n, kept.username);
		assertEquals("作者" + n, kept.recipitent);

		// to a commenter, from the comment row
		ListView comments = (ListView) page.findViewById(R.id.show_comments_list);
		// Rows are the secret, then the comments, then the loader row. More than two rows means
		// the comment has loaded, and it sits at row 1.
		Launcher.waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() > 2);
		// The letter icon on the comment row addresses the window to that commenter.
		row(comments, 1).findViewById(R.id.letterLog).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("与评论者" + n + "私信", Fixtures.text(page.findViewById(R.id.privateLetter_win_title)));
		edit.setText("写给评论者" + n);
		send.performClick();
		Launcher.waitFor(() -> has(SecretServer.letters, "recipitent", "评论者" + n) && count(db.query(), "写给评论者" + n) == 1);
		// The icon is tapped again because the successful send hid the window.
		row(comments, 1).findViewById(R.id.letterLog).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		edit.setText("没送到" + n);
		// This third letter must fail with the server down.
		sendFails(send);

		// a comment after the letters pushes the secret's own date: the page that push opens shows it
		((TextView) page.findViewById(R.id.commentEditText)).setText("评论" + n);
		page.findViewById(R.id.sure_submitComment).performClick();
		Launcher.waitFor(() -> has(SecretServer.pushRequests, "commentText", "评论" + n));
		// commentContent is the payload the app sent with its comment push. Delivering it back
		// plays the push that a reader of that secret would receive.
		String pushed = SecretServer.pushRequests.stream().filter(m -> ("评论" + n).equals(m.get("commentText"))).findFirst().get().get("commentContent");
		// Cleared so that the next started activity can only come from this delivery.
		shadowOf(app).clearNextStartedActivities();
		deliver(new Intent().putExtra("action", 10001).putExtra("payload", pushed.getBytes(UTF_8)));
		ContentActity opened = Robolectric.buildActivity(ContentActity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		assertEquals(s.getDate(), Fixtures.text(opened.findViewById(R.id.dateTime)));
	}

	@Test
	public void pushedLetterShowsUnreadOpensReadsAsReadAndTakesAReply() throws Exception {
		Fixtures.login("我" + n, "me" + n + "@example.com", "");
		// Without privateLetterTransimission, the receiver opens the letter list with kind
		// fromMessage.
		pushLetter("对方" + n, "我" + n, "在吗" + n, "");
		Intent toList = shadowOf(app).getNextStartedActivity();
		assertEquals(ListLetterActivity.class.getName(), toList.getComponent().getClassName());
		assertEquals("fromMessage", toList.getStringExtra("kind"));

		ListLetterActivity letters = Robolectric.buildActivity(ListLetterActivity.class, toList).setup().get();
		ListView list = (ListView) letters.findViewById(R.id.privateLetter_list);
		// Position 0 holds no conversation; the first one is at position 1. For the same reason
		// the adapter count minus 2 is read as the number of conversations.
		View first = row(list, 1);
		assertEquals("[未读]", text(first, R.id.isNew));
		assertEquals("在吗" + n, text(first, R.id.content));
		assertEquals("对方" + n + "回复：", text(first, R.id.nickname));

		// The row view's id is passed on, as a string, as the conversation id.
		list.performItemClick(first, 1, list.getItemIdAtPosition(1));
		Intent toDialog = shadowOf(letters).getNextStartedActivity();
		assertEquals(LetterDialogActivity.class.getName(), toDialog.getComponent().getClassName());
		assertEquals(String.valueOf(first.getId()), toDialog.getStringExtra("id"));
		LetterDialogActivity dialog = Robolectric.buildActivity(LetterDialogActivity.class, toDialog).setup().get();
		ListView talk = (ListView) dialog.findViewById(R.id.letterdilog_listview);
		// One message of view type 0. Received letters use type 0 and one's own letters use type
		// 1.
		assertEquals(1, talk.getAdapter().getCount());
		View received = row(talk, 0);
		assertEquals("对方" + n, text(received, R.id.tv_username));
		assertEquals("在吗" + n, text(received, R.id.tv_chatcontent));
		assertEquals(0, talk.getAdapter().getItemViewType(0));
		assertEquals("雨中等车", Fixtures.text(dialog.findViewById(R.id.dialog_title)));
		// Main-looper time passes with the conversation open, before the list is read again.
		ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);

		// a pull down by touch re-reads the list, whose rows all fit on screen
		pullDown(list);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// Having been opened, the conversation's row now reads [已读].
		assertEquals("[已读]", text(row(list, 1), R.id.isNew));

		((TextView) dialog.findViewById(R.id.et_sendmessage)).setText("在的" + n);
		// The reply shows at once as row 1 under 自己, before the test waits on the server.
		dialog.findViewById(R.id.btn_send).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, talk.getAdapter().getCount());
		assertEquals("自己", text(row(talk, 1), R.id.tv_username));
		assertEquals(1, talk.getAdapter().getItemViewType(1));
		DBManager db = new DBManager(app);
		// A reply is recorded by the server, pushed to the other party, and kept once locally.
		Launcher.waitFor(() -> has(SecretServer.letters, "privateLetter", "在的" + n)
				&& has(SecretServer.pushRequests, "privateLetter", "在的" + n) && count(db.query(), "在的" + n) == 1);
		Map<String, String> reply = SecretServer.letters.stream().filter(m -> ("在的" + n).equals(m.get("privateLetter"))).findFirst().get();
		assertEquals("我" + n, reply.get("username"));
		assertEquals("对方" + n, reply.get("recipitent"));
		// The conversation now holds the received letter and the reply.
		assertEquals(2, db.queryUserPrivates(String.valueOf(first.getId())).size());

		// the next letter: the list shows it unread and the dialog holds the talk in order
		pushLetter("对方" + n, "我" + n, "好的" + n, ",privateLetterTransimission:1");
		pullDown(list);
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// Still one conversation, marked unread again by the new letter.
		assertEquals(1, list.getAdapter().getCount() - 2);
		assertEquals("[未读]", text(row(list, 1), R.id.isNew));
		list.performItemClick(row(list, 1), 1, 1);
		dialog = Robolectric.buildActivity(LetterDialogActivity.class, shadowOf(letters).getNextStartedActivity()).setup().get();
		ListView again = (ListView) dialog.findViewById(R.id.letterdilog_listview);
		String[] talked = {"在吗" + n, "在的" + n, "好的" + n};
		for (int i = 0; i < 3; i++) {
			assertEquals(talked[i], text(row(again, i), R.id.tv_chatcontent));
			// Types 0, 1 and 0 show received, sent and received letters, in the order they
			// happened.
			assertEquals(i == 1 ? 1 : 0, again.getAdapter().getItemViewType(i));
		}
		((TextView) dialog.findViewById(R.id.et_sendmessage)).setText("没送到" + n);
		sendFails(dialog.findViewById(R.id.btn_send));
	}

	@Test
	public void longPressRemovesOneConversation() throws Exception {
		assertTrue(Robolectric.buildActivity(ListLetterActivity.class).create().get().isFinishing());	// logged out: back home
		Fixtures.login("我" + n, "me" + n + "@example.com", "");
		// Both pushes only store their letters, and 乙's arrives second.
		pushLetter("甲" + n, "我" + n, "甲的信", ",privateLetterTransimission:1");
		pushLetter("乙" + n, "我" + n, "乙的信", ",privateLetterTransimission:1");
		List<PrivateLetter> sent = new java.util.ArrayList<>();
		// A letter of mine to 丁 is written straight into the local store and has no reply.
		sent.add(new PrivateLetter("我" + n, "丁" + n, "3", "父亲的信", "给丁的信", "家庭教育", 1, 1, "2025-03-04 05:06:08"));
		new DBManager(app).add(sent);
		MySpaceActivity space = Robolectric.buildActivity(MySpaceActivity.class).setup().get();
		space.findViewById(R.id.myPrivateLetter).performClick();
		Intent fromSpace = shadowOf(space).getNextStartedActivity();
		ListLetterActivity letters = Robolectric.buildActivity(ListLetterActivity.class, fromSpace).setup().get();
		ListView list = (ListView) letters.findViewById(R.id.privateLetter_list);
		// Conversations are newest first: 乙, then 甲, then the one with 丁.
		assertEquals("乙的信", text(row(list, 1), R.id.content));
		assertEquals("甲的信", text(row(list, 2), R.id.content));

		assertEquals("给丁的信", text(row(list, 3), R.id.content));

		// Removes 甲's conversation, which moves 丁's up to row 2.
		remove(list, 2);
		assertEquals(2, list.getAdapter().getCount() - 2);
		assertEquals("乙的信", text(row(list, 1), R.id.content));
		remove(list, 2);	// a letter of mine nobody answered
		assertEquals(1, list.getAdapter().getCount() - 2);
		DBManager db = new DBManager(app);
		// Removal deletes the stored letters of that conversation and leaves 乙's untouched.
		assertEquals(0, count(db.query(), "甲的信") + count(db.query(), "给丁的信"));
		assertEquals(1, count(db.query(), "乙的信"));
	}

	/** Long press on a row, then the context menu's item. */
	static void remove(ListView list, int position) {
		// A long press shows the context menu as an AlertDialog whose first item is the removal.
		row(list, position).performLongClick();
		ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("移除与此人的私信", items.getAdapter().getItem(0).toString());
		// Clicking item 0 and draining the looper lets the list redraw before the caller checks
		// it.
		items.performItemClick(row(items, 0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receiverHandsOutClientIdOpensPushedSecretAndStoresLettersOnce() throws Exception {
		String email = "cid" + n + "@example.com";
		// The user must exist on the server before the client id can be saved against them.
		Fixtures.post("registerUser.php", "email", email, "password", "pw", "nickname", "推送" + n);
		// Starts with getui id "old", so the wait below proves that it gets replaced.
		UserDao dao = Fixtures.login("推送" + n, email, "old");
		Robolectric.buildActivity(SplashActivity.class).create();
		// Initialising the push SDK yields a client id, which is kept in the SDK's shared
		// preferences.
		com.igexin.slavesdk.MessageManager.getInstance().initialize(app);
		shadowOf(Looper.getMainLooper()).idle();
		String cid = app.getSharedPreferences("igexin_stub", 0).getString("clientid", null);
		assertNotNull(cid);
		// Every activity's static client id field must hold that same value.
		for (String id : new String[] {MainActivity.clientId, ContentActity.clientID, SubmitSecretActivity.clientId,
				MySpaceActivity.clientId, LetterDialogActivity.clientId, RegisterActivity.clientId}) {
			assertEquals(cid, id);
		}
		// The stored getui id changes from "old" to the new client id.
		Launcher.waitFor(() -> cid.equals(dao.getgetuiId()));

		// msgtype 1, as ContentActity's comment push writes it (a guest's secret has no email)
		String payload = "msgtype:1,id:13,name:凌晨的天台,kind:生活经历,content:" + URLEncoder.encode("天台上的风", UTF_8)
				+ ",email:,nickname:游客,count:2,date:" + URLEncoder.encode("2025-03-04 05:06:07", UTF_8) + ",mobile_id:m" + n;
		deliver(new Intent().putExtra("action", 10001).putExtra("payload", payload.getBytes(UTF_8)));
		// msgtype 1 opens the secret page directly, with from=message.
		Intent toSecret = shadowOf(app).getNextStartedActivity();
		assertEquals(ContentActity.class.getName(), toSecret.getComponent().getClassName());
		assertEquals("message", toSecret.getStringExtra("from"));
		ContentActity page = Robolectric.buildActivity(ContentActity.class, toSecret).setup().get();
		assertEquals("凌晨的天台", Fixtures.text(page.findViewById(R.id.title)));
		assertEquals("天台上的风", Fixtures.text(page.findViewById(R.id.content)));

		// msgtype 2 carrying privateLetterTransimission: stored only; a repeat is not stored again
		shadowOf(app).clearNextStartedActivities();
		pushLetter("丙" + n, "推送" + n, "丙的信", ",privateLetterTransimission:1");
		// The same letter a second time.
		pushLetter("丙" + n, "推送" + n, "丙的信", ",privateLetterTransimission:1");
		// Store-only letters start no activity.
		assertNull(shadowOf(app).getNextStartedActivity());
		PrivateLetter stored = new DBManager(app).query().get(0);
		assertEquals("丙的信", stored.content);
		assertEquals(0, stored.weight);
		// The repeat was not stored again.
		assertEquals(1, count(new DBManager(app).query(), "丙的信"));
	}
}
