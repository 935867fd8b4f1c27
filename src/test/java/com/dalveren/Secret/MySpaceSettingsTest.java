/*
 * Exercises MySpaceActivity, the menu-key settings screen, DescriptionActivity, FeedBackActivity
 * and the analytics log under Robolectric, with SecretServer started and the network marked
 * connected. It uses click, type, dao and started from AccountTest. next reduces the intent an
 * activity started to its target class name. letter stores one private letter through DBManager,
 * and space builds a fresh MySpaceActivity so it reads the current user and letters. texts
 * flattens the text of every TextView under a view for content checks.
 */
package com.dalveren.Secret;

import static com.dalveren.Secret.AccountTest.click;
import static com.dalveren.Secret.AccountTest.dao;
import static com.dalveren.Secret.AccountTest.started;
import static com.dalveren.Secret.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import imp.UserDao;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sqlite.DBManager;
import sqlite.PrivateLetter;
import stubhost.Launcher;
import stubserver.SecretServer;

/** My space, settings, description, feedback and the analytics calls. */
@RunWith(RobolectricTestRunner.class)
public class MySpaceSettingsTest {

	@Before
	public void setUp() {
		SecretServer.start();
		Launcher.online();
	}

	/**
	 * Expects the started intent to name an explicit component; getComponent would otherwise be
	 * null and this would throw.
	 */
	static String next(Activity a) throws InterruptedException {
		return started(a).getComponent().getClassName();
	}

	/**
	 * Only the weight differs between callers: the first test stores 0 and sees the new-letter
	 * mark, the second stores 1 and sees it hidden. cid-a matches the getui id the first test
	 * sets.
	 */
	static void letter(int weight) {
		new DBManager(RuntimeEnvironment.getApplication()).add(List.of(
				new PrivateLetter("cid-b", "cid-a", "3", "标题", "你好", "生活经历", 0, weight, "2026-01-01 10:00:00")));
	}

	static MySpaceActivity space() {
		return Robolectric.buildActivity(MySpaceActivity.class).setup().get();
	}

	@Test
	public void mySpaceShowsNicknameNewLetterAndLinksThenLogsOut() throws Exception {
		UserDao dao = dao();
		dao.addemail("space@mail.example.com");
		dao.addnickname("星星");
		dao.addpassword("secret1");
		dao.addgetuiId("cid-a");
		letter(0);
		MySpaceActivity space = space();
		assertEquals("星星", Fixtures.text(space.findViewById(R.id.nickname)));
		assertEquals(View.VISIBLE, space.findViewById(R.id.hasNewLetter).getVisibility());

		// Each link is checked right after its own click, one started intent at a time.
		click(space, R.id.addSecret);
		assertEquals(SubmitSecretActivity.class.getName(), next(space));
		click(space, R.id.mySecret);
		Intent mine = started(space);
		assertEquals(ListActivity.class.getName(), mine.getComponent().getClassName());
		assertEquals("我的心事", mine.getStringExtra("kind"));
		assertEquals("space@mail.example.com", mine.getStringExtra("email"));
		assertEquals("cid-a", mine.getStringExtra("userId"));
		click(space, R.id.myPrivateLetter);
		assertEquals(ListLetterActivity.class.getName(), next(space));
		click(space, R.id.updatePassword);
		assertEquals(ResetPasswordActivity.class.getName(), next(space));
		click(space, R.id.feedBack);
		assertEquals(FeedBackActivity.class.getName(), next(space));
		click(space, R.id.description);
		assertEquals(DescriptionActivity.class.getName(), next(space));

		// Logging out shows a toast, returns to MainActivity and empties the stored email and
		// nickname, so isLogin turns false.
		click(space, R.id.exit_login);
		assertEquals("退出成功！", ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), next(space));
		assertFalse(dao.isLogin());
		assertEquals("", dao.getemail());
		assertEquals("", dao.getnickname());
	}

	@Test
	public void mySpaceHidesTheMarkForReadLettersAndSendsTheLoggedOutHome() throws Exception {
		dao().addpassword("secret1");
		letter(1);
		// A letter stored with weight 1 leaves the mark hidden.
		assertEquals(View.GONE, space().findViewById(R.id.hasNewLetter).getVisibility());

		// With the database cleared there is no account, and MySpaceActivity sends the visitor
		// straight to MainActivity when it is created.
		dao().clearDatabase();
		MySpaceActivity space = space();
		assertEquals(MainActivity.class.getName(), next(space));
	}

	@Test
	public void menuKeyOpensSettingsWhoseRowsOpenTheirScreens() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Only ACTION_DOWN of the menu key is dispatched; that alone starts SettingsActivity, from
		// MainActivity and from ListActivity alike.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(SettingsActivity.class.getName(), next(main));
		ListActivity list = Robolectric.buildActivity(ListActivity.class,
				new Intent().putExtra("kind", "人际社交(2)")).setup().get();
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent settings = started(list);
		assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());

		// SettingsActivity is built from the intent ListActivity actually started, so it opens the
		// same way it does in the app.
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
		click(s, R.id.feedBack);
		assertEquals(FeedBackActivity.class.getName(), next(s));
		click(s, R.id.description);
		DescriptionActivity d = Robolectric.buildActivity(DescriptionActivity.class, started(s)).setup().get();
		// texts gathers the whole window's text, so the check passes wherever in the layout the
		// description string sits.
		assertTrue(texts(d.getWindow().getDecorView()).contains(d.getString(R.string.descStrings)));
		click(d, R.id.back);
		assertTrue(d.isFinishing());
		// A back-key down alone finishes SettingsActivity.
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(s.isFinishing());
	}

	/**
	 * Depth-first. A TextView, including subclasses such as EditText and Button, returns its own
	 * text and stops there. A ViewGroup joins its children's results with a newline after each.
	 * Any other view gives an empty string. Hidden views are included, unlike Launcher.printTexts,
	 * which skips views that are not VISIBLE.
	 */
	static String texts(View v) {
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder b = new StringBuilder();
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((android.view.ViewGroup) v).getChildAt(i))).append('\n');
			}
		}
		return b.toString();
	}

	@Test
	public void feedbackIsRecordedByTheServerAndEmptyTextRefused() throws Exception {
		FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		// Content of only spaces counts as empty, so the check trims before testing.
		type(f, R.id.feedBackContent, "   ");
		click(f, R.id.submit_feedBack);
		assertEquals("反馈内容不能为空!", ShadowToast.getTextOfLatestToast());

		String text = "希望能加夜间模式 " + System.nanoTime();
		type(f, R.id.contactText, "qq 12345");
		type(f, R.id.feedBackContent, text);
		click(f, R.id.submit_feedBack);
		// The submit button is disabled as soon as the request goes out, before any reply arrives.
		assertFalse(f.findViewById(R.id.submit_feedBack).isEnabled());
		Launcher.waitFor(() -> "恭喜您,反馈提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		// SecretServer.feedbacks holds each posted form as a map. The match needs both this run's
		// nanoTime-tagged text under feedBackVal and the contact under contactVal.
		assertTrue(SecretServer.feedbacks.stream().anyMatch(m -> text.equals(m.get("feedBackVal")) && "qq 12345".equals(m.get("contactVal"))));
		// About 1.5 s of looper time after the success toast, the activity finishes itself.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		assertTrue(f.isFinishing());
	}

	@Test
	public void analyticsHearResumeAndPause() {
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		c.pause();
		// Only lines under the MobclickAgent tag are kept. Exactly one resume and then one pause
		// are expected, each naming the activity's simple class name.
		List<String> logged = ShadowLog.getLogsForTag("MobclickAgent").stream().map(l -> l.msg).collect(Collectors.toList());
		assertEquals(List.of("onResume LoginActivity", "onPause LoginActivity"), logged);
	}
}
