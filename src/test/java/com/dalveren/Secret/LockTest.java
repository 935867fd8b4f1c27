/*
 * Drives the privacy-lock PIN dialog under Robolectric. Each test calls SecretServer.start and
 * Launcher.online, then gets a UserDao from Fixtures.login for a nickname unique to the run. type
 * taps the digit and undo keys on whichever dialog was shown last, then idles the main looper so
 * toasts and dismissals have landed. title reads that dialog's heading. The first test sets,
 * resets and clears a PIN from MySpaceActivity. The second checks which screens ask for the PIN as
 * they open.
 */
package com.dalveren.Secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import imp.LockScreenDialog;
import imp.UserDao;

import java.util.concurrent.TimeUnit;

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
public class LockTest {
	/**
	 * Indexed by digit value: DIGITS[c - '0'] maps '0' to '9' onto their keypad buttons. type
	 * therefore accepts only digits and '<'; any other character indexes outside the array and
	 * throws.
	 */
	static final int[] DIGITS = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4, R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
	UserDao dao;

	@Before
	public void setUp() {
		SecretServer.start();
		Launcher.online();
		// The System.nanoTime suffix makes the nickname differ from one test run to the next.
		dao = Fixtures.login("锁" + System.nanoTime(), "lock@example.com", "");
	}

	/** Taps the keys ("<" is undo) on the lock dialog showing now. */
	static Dialog type(String keys) {
		// Always targets the most recently shown dialog, so a lock must be open first. After a
		// correct PIN the same call still returns that dialog, now dismissed, which is why callers
		// can assert isShowing is false on its result.
		Dialog lock = ShadowDialog.getLatestDialog();
		for (char c : keys.toCharArray()) {
			lock.findViewById(c == '<' ? R.id.btn_undo : DIGITS[c - '0']).performClick();
		}
		// Idling 200 ms of main-looper time runs the work posted by the last tap, so the toast and
		// any dismissal are visible when type returns.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		return lock;
	}

	static String title(Dialog lock) {
		return Fixtures.text(lock.findViewById(R.id.lockScreen_tit));
	}

	@Test
	public void mySpaceSetsResetsAndTurnsOffThePin() {
		MySpaceActivity space = Robolectric.buildActivity(MySpaceActivity.class).setup().get();
		View resetRow = space.findViewById(R.id.updateLockScreenPasswordWrap);
		// The reset row stays hidden while no PIN exists and appears only after a second, matching
		// entry.
		assertEquals(View.GONE, resetRow.getVisibility());
		space.findViewById(R.id.turn_on_off_lockScreen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog lock = ShadowDialog.getLatestDialog();
		assertTrue(lock instanceof LockScreenDialog);
		assertEquals("设置隐私锁密码", title(lock));
		type("1234");
		assertEquals("请再次输入密码", ShadowToast.getTextOfLatestToast());
		// A first entry only prompts for a repeat; a mismatched repeat is refused and nothing is
		// stored, as the next assertion shows.
		type("1235");
		assertEquals("对不起，两次密码不一致", ShadowToast.getTextOfLatestToast());
		assertEquals("", dao.getlockScreenPassword());
		// The taps are 1, 2, 9, undo, 3, 4: the undo removes the 9, so the first entry is 1234 and
		// the following call confirms it.
		type("129<34");
		type("1234");
		assertEquals("密码设置成功!", ShadowToast.getTextOfLatestToast());
		// Success dismisses the dialog by itself.
		assertFalse(lock.isShowing());
		assertEquals(UserDao.digest("1234"), dao.getlockScreenPassword());	// no PIN in the file
		assertEquals(View.VISIBLE, resetRow.getVisibility());

		space.findViewById(R.id.updateLockScreenPassword).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("重置隐私锁密码", title(ShadowDialog.getLatestDialog()));
		type("5678");
		// A reset asks for the new PIN twice and never for the old one; the second call returns
		// the same dialog, now closed.
		assertFalse(type("5678").isShowing());
		assertEquals(UserDao.digest("5678"), dao.getlockScreenPassword());

		// Tapping the switch while a PIN is set clears it with no PIN typed and hides the reset
		// row again.
		space.findViewById(R.id.turn_on_off_lockScreen).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", dao.getlockScreenPassword());
		assertEquals(View.GONE, resetRow.getVisibility());
	}

	@Test
	public void pinIsAskedOnHomeAndOnPushedScreensOnly() {
		// With a PIN stored, MainActivity shows the lock as soon as it is set up.
		dao.addLockScreenPassword("2468");
		Robolectric.buildActivity(MainActivity.class).setup();
		Dialog lock = ShadowDialog.getLatestDialog();
		assertTrue(lock instanceof LockScreenDialog && lock.isShowing());
		assertEquals("输入密码", title(lock));
		type("2461");
		assertEquals("密码错误,请再次输入!", ShadowToast.getTextOfLatestToast());
		// A full back press, down then up, leaves the lock showing; only the right PIN closes it.
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(lock.isShowing());
		assertFalse(type("2468").isShowing());

		Intent secret = new Intent().putExtra("id", 13).putExtra("count", 2).putExtra("nickname", "游客").putExtra("name", "凌晨的天台")
				.putExtra("email", "").putExtra("date", "").putExtra("content", "x").putExtra("mobile_id", "").putExtra("kind", "生活经历");
		// Opened with from=list, ContentActity shows no lock, so the latest dialog is still the
		// home lock dismissed above.
		Robolectric.buildActivity(ContentActity.class, new Intent(secret).putExtra("from", "list")).setup();
		assertSame(lock, ShadowDialog.getLatestDialog());
		// Opened with from=message, the same page shows a new lock of its own.
		Robolectric.buildActivity(ContentActity.class, new Intent(secret).putExtra("from", "message")).setup();
		Dialog pushed = ShadowDialog.getLatestDialog();
		assertNotSame(lock, pushed);
		assertTrue(pushed instanceof LockScreenDialog && pushed.isShowing());
		assertFalse(type("2468").isShowing());

		Intent letters = new Intent().putExtra("kind", "fromMessage").putExtra("userId", "");
		Robolectric.buildActivity(ListLetterActivity.class, letters).setup();
		// ListLetterActivity started with kind fromMessage asks for the PIN as well.
		assertTrue(ShadowDialog.getLatestDialog() != pushed && ShadowDialog.getLatestDialog().isShowing());
		assertFalse(type("2468").isShowing());

		dao.addparams("lockScreenPassword", "1357");	// a PIN kept as typed, before digests
		Robolectric.buildActivity(MainActivity.class).setup();
		// A PIN saved as plain digits under the lockScreenPassword key still unlocks the home
		// screen.
		assertFalse(type("1357").isShowing());
	}
}
