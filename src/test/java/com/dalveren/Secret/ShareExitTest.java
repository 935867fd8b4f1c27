/*
 * Checks ContentActity's share button and the exit confirmation on the home screen. secret builds
 * an explicit ContentActity intent with a full set of secret extras; its from extra says which
 * path opened the page, and both tests use list.
 */
package com.dalveren.Secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubhost.Launcher;
import stubserver.SecretServer;

@RunWith(RobolectricTestRunner.class)
public class ShareExitTest {
	/**
	 * The link the shared text must end with, after a space.
	 */
	static final String LINK = "http://www.app-server.example/secret/official/index.html";

	@Before
	public void setUp() {
		SecretServer.start();
		Launcher.online();
	}

	static Intent secret(String from) {
		return new Intent(RuntimeEnvironment.getApplication(), ContentActity.class).putExtra("id", 12).putExtra("count", 0)
				.putExtra("nickname", "游客").putExtra("name", "夜班公交").putExtra("email", "").putExtra("date", "2025-01-01 10:00:00")
				.putExtra("content", "%E6%9C%AB%E7%8F%AD%E8%BD%A6").putExtra("mobile_id", "").putExtra("kind", "生活经历").putExtra("from", from);
	}

	@Test
	public void shareHandsTitleTextAndLinkToTheChooser() {
		ContentActity page = Robolectric.buildActivity(ContentActity.class, secret("list")).setup().get();
		page.findViewById(R.id.onekeyShare).performClick();
		// The share is started as an ACTION_CHOOSER intent that wraps the ACTION_SEND intent, so
		// Android's own chooser picks the target app.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("夜班公交", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The text is the bracketed prefix, the content, a space and LINK.
		assertEquals("【掏心事】末班车 " + LINK, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backOnHomeConfirmedFinishesEveryActivity() {
		Activity page = Robolectric.buildActivity(ContentActity.class, secret("list")).setup().get();
		Activity space = Robolectric.buildActivity(MySpaceActivity.class).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A back-key down on home opens a confirmation dialog instead of finishing the activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确定要退出吗?", Fixtures.text(confirm.findViewById(R.id.message)));
		assertFalse(main.isFinishing());
		confirm.findViewById(R.id.positiveButton).performClick();
		assertFalse(confirm.isShowing());
		// Confirming finishes every activity built in this test, not only home, so all open
		// screens close together.
		assertTrue(main.isFinishing() && page.isFinishing() && space.isFinishing());
	}
}
