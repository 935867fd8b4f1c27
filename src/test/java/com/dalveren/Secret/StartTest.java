/*
 * Runs the splash screen for 1.9 s of looper time and checks that it has finished after starting
 * MainActivity. It then builds MainActivity from that very intent and checks the first and third
 * category tiles.
 */
package com.dalveren.Secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubhost.Launcher;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void splashHandsOverToMainWhoseTilesShow() {
		Launcher.online();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash must finish and start MainActivity within this 1.9 s, or the next assertions
		// fail.
		ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
		assertTrue(splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		TextView newest = (TextView) main.findViewById(R.id.kindTextView1);
		TextView family = (TextView) main.findViewById(R.id.kindTextView3);
		assertEquals(View.VISIBLE, newest.getVisibility());
		assertEquals("最新", newest.getText().toString());
		// The third tile is checked only by its start, because tiles can later gain a count in
		// parentheses, the mark SubmitTest waits for.
		assertTrue(family.getText().toString().startsWith("家庭教育"));
	}
}
