/*
 * Drives the account screens under Robolectric against a test server started before each test,
 * covering register, login, password recovery and password change. Helpers fill fields, click, and
 * wait on background network work by polling for a started activity or a toast. Each test makes
 * its own email address so accounts from other tests on the same server cannot collide. Most
 * checks end by reading back the local UserDao store or the server's answer to a direct
 * Fixtures.post.
 */
package com.dalveren.Secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import imp.UserDao;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubhost.Launcher;
import stubserver.SecretServer;

/** Register, log in, recover and reset a password. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static final String SERVER = "http://www.app-server.example/secret/";

	@Before
	public void setUp() {
		// Runs before every test, so the server and online state are in place before any screen is
		// built.
		SecretServer.start();
		Launcher.online();
	}

	static String email(String what) {
		// System.nanoTime makes each address differ, so a registering test never meets an account
		// left by another.
		return what + "." + System.nanoTime() + "@mail-box.example.info";	// a dot before the @, a 4-letter domain
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Runs the tasks the click posted to the main looper; work on other threads still needs
		// waitFor.
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the app to start its next screen and returns that intent. */
	static Intent started(Activity a) throws InterruptedException {
		Launcher.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		// peek only looks, while getNextStartedActivity consumes the intent, so a later call waits
		// for the next screen.
		return shadowOf(a).getNextStartedActivity();
	}

	static void waitForToast(String text) throws InterruptedException {
		// Polls because the toast comes after a network reply on another thread.
		Launcher.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static <T extends Activity> T open(Intent intent, Class<T> type) {
		// setup takes the activity through create, start and resume with the given intent.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static LoginActivity login(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.email_text, email);
		type(login, R.id.password_text, password);
		click(login, R.id.login);
		return login;
	}

	static UserDao dao() {
		return new UserDao(RuntimeEnvironment.getApplication());
	}

	@Test
	public void registerFromHomeSendsPushIdAndOpensMySpace() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		// Takes the first broadcast whose action has the push SDK prefix. The clientid it carries
		// must match what RegisterActivity later sends.
		Intent push = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> i.getAction().startsWith("com.igexin.sdk.action.")).findFirst().get();
		assertEquals(10002, push.getIntExtra("action", 0));
		String cid = push.getStringExtra("clientid");
		assertEquals(cid, RegisterActivity.clientId);
		click(main, R.id.kindTextView12);	// my space, not logged in: login first
		LoginActivity login = open(started(main), LoginActivity.class);
		click(login, R.id.registerWrap);
		RegisterActivity register = open(started(login), RegisterActivity.class);
		String email = email("reg");
		type(register, R.id.user_email, email);
		type(register, R.id.user_password, "secret1");
		type(register, R.id.user_nickname, "小雨");
		click(register, R.id.register_btn);
		assertEquals(MySpaceActivity.class.getName(), started(register).getComponent().getClassName());
		assertEquals("小雨", dao().getnickname());
		// Logging in directly against the server shows that the registration stored this client
		// id.
		assertTrue(Fixtures.post("secretLoign.php", "email", email, "password", "secret1").contains("\"getui_id\":\"" + cid + "\""));

		// The same email on a fresh screen must be refused and must leave the button usable for
		// another try.
		register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(register, R.id.user_email, email);
		type(register, R.id.user_password, "secret2");
		type(register, R.id.user_nickname, "别人");
		click(register, R.id.register_btn);
		waitForToast("该邮箱已被注册");
		assertTrue(register.findViewById(R.id.register_btn).isEnabled());

		// a second user on the same model of phone gets a username of their own
		String other = email("other");
		// Only the email changes; the password and nickname fields still hold secret2 and 别人.
		type(register, R.id.user_email, other);
		click(register, R.id.register_btn);
		started(register);
		synchronized (SecretServer.class) {
			// Reads the server's account map while holding the SecretServer class lock.
			assertNotEquals(SecretServer.accounts.get(email).get("username"), SecretServer.accounts.get(other).get("username"));
		}
	}

	@Test
	public void registerRefusesBadInputBeforeAnyRequest() {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each row holds an email, password, nickname and the expected toast. Lengths 5 and 21
		// fall just outside the 6 to 20 limit, and the last nickname has 21 characters.
		String[][] cases = {{"no-at-sign", "secret1", "名", "邮箱格式错误no-at-sign"},
				{email("short"), "12345", "名", "请密码长度保持在6到20位数"},
				{email("long"), "123456789012345678901", "名", "请密码长度保持在6到20位数"},
				{email("nick"), "secret1", "", "昵称不能为空"},
				{email("nick"), "secret1", "一二三四五六七八九十一二三四五六七八九十一", "昵称长度应小于20位数"}};
		for (String[] c : cases) {
			type(register, R.id.user_email, c[0]);
			type(register, R.id.user_password, c[1]);
			type(register, R.id.user_nickname, c[2]);
			click(register, R.id.register_btn);
			// Read at once without waiting, so each refusal must be shown synchronously during the
			// click.
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			assertTrue(register.findViewById(R.id.register_btn).isEnabled());
		}
	}

	@Test
	public void loginOverHttpsStoresTheUserAndOpensMySpace() throws Exception {
		String email = email("login");
		// Registers straight on the server, so only the login flow runs in the app.
		Fixtures.post("registerUser.php", "email", email, "password", "secret1", "nickname", "阿木", "getui_id", "cid42");
		LoginActivity login = login(email, "secret1");
		assertEquals(MySpaceActivity.class.getName(), started(login).getComponent().getClassName());
		UserDao dao = dao();
		assertEquals(email, dao.getemail());
		assertEquals("阿木", dao.getnickname());
		assertTrue(dao.isLogin());
		// No stored preference value may equal the plain password.
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("dalveren_user", 0).getAll().containsValue("secret1"));
		assertEquals("cid42", dao.getgetuiId());
		assertFalse(dao.getuserId().isEmpty());
		// The stored user id must be neither empty nor "0".
		assertNotEquals("0", dao.getuserId());
	}

	@Test
	public void loginRefusesWrongPasswordAndBadInput() throws Exception {
		String email = email("wrong");
		Fixtures.post("registerUser.php", "email", email, "password", "secret1", "nickname", "x");
		LoginActivity login = login(email, "secret2");
		waitForToast("用户名或密码错误");
		assertTrue(login.findViewById(R.id.login).isEnabled());
		// A wrong password starts no screen and leaves the user logged out.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(dao().isLogin());

		login = login("not-an-email", "secret1");
		// Format and length errors are read without waiting, unlike the server refusal above.
		assertEquals("邮件格式错误", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.login).isEnabled());
		login = login(email, "12345");
		assertEquals("密码长度应在6到20之间", ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.login).isEnabled());
	}

	@Test
	public void forgotPasswordPageGivesANewPasswordThatLogsIn() throws Exception {
		String email = email("forgot");
		Fixtures.post("registerUser.php", "email", email, "password", "secret1", "nickname", "x");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.fogetPassword);
		GetPasswordActivity page = open(started(login), GetPasswordActivity.class);
		String url = shadowOf((WebView) page.findViewById(R.id.getpassword_webview)).getLastLoadedUrl();
		// The page path relative to SERVER, posted with no fields, returns a form with an email
		// input.
		assertTrue(Fixtures.post(url.substring(SERVER.length())).contains("name=\"email\""));
		// Posting the email returns a page with a six-digit new password, captured by group 1.
		Matcher m = Pattern.compile("新密码：(\\d{6})").matcher(Fixtures.post(url.substring(SERVER.length()), "email", email));
		assertTrue(m.find());
		login = login(email, m.group(1));
		assertEquals(MySpaceActivity.class.getName(), started(login).getComponent().getClassName());
	}

	/** Done when: an account made in the app logs in again after a password reset; the old password is refused. */
	@Test
	public void registerResetPasswordAndLogInAgain() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		String email = email("e2e");
		type(register, R.id.user_email, email);
		type(register, R.id.user_password, "oldpass1");
		type(register, R.id.user_nickname, "端到端");
		click(register, R.id.register_btn);
		MySpaceActivity space = open(started(register), MySpaceActivity.class);
		click(space, R.id.updatePassword);
		ResetPasswordActivity reset = open(started(space), ResetPasswordActivity.class);
		type(reset, R.id.old_password, "oldpass1");
		type(reset, R.id.new_password, "newpass2");
		type(reset, R.id.sure_password, "newpass2");
		click(reset, R.id.resetPasswordBt);
		waitForToast("密码更新成功");
		// The store keeps UserDao.digest of the new password, not the text itself.
		assertEquals(UserDao.digest("newpass2"), dao().getpassword());
		// Logging out clears the login, finishes MySpaceActivity and starts MainActivity.
		click(space, R.id.exit_login);
		assertFalse(dao().isLogin());
		assertTrue(space.isFinishing());
		assertEquals(MainActivity.class.getName(), started(space).getComponent().getClassName());

		// The old password must now fail on the server.
		LoginActivity login = login(email, "oldpass1");
		waitForToast("用户名或密码错误");
		login = login(email, "newpass2");
		assertEquals(MySpaceActivity.class.getName(), started(login).getComponent().getClassName());
		assertEquals("端到端", dao().getnickname());
	}

	@Test
	public void resetPasswordRefusesMismatchUnchangedAndWrongOld() throws Exception {
		String email = email("reset");
		Fixtures.post("registerUser.php", "email", email, "password", "secret1", "nickname", "x");
		started(login(email, "secret1"));
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		// Each row holds the old, new and confirm passwords and the expected toast. These are all
		// checked locally before any request, so no waiting is needed.
		String[][] cases = {{"secret1", "secret2", "secret3", "新密码和确认密码的不一致"},
				{"secret1", "secret1", "secret1", "新密码和旧密码一致"},
				{"12345", "secret2", "secret2", "旧密码长度不对"},
				{"secret1", "12345", "12345", "新密码长度不对"}};
		for (String[] c : cases) {
			type(reset, R.id.old_password, c[0]);
			type(reset, R.id.new_password, c[1]);
			type(reset, R.id.sure_password, c[2]);
			click(reset, R.id.resetPasswordBt);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
		}
		// A wrong old password fails only on the server, hence the wait.
		type(reset, R.id.old_password, "wrongold");
		type(reset, R.id.new_password, "secret2");
		type(reset, R.id.sure_password, "secret2");
		click(reset, R.id.resetPasswordBt);
		waitForToast("旧密码错误");
		assertEquals(UserDao.digest("secret1"), dao().getpassword());
		// The server still accepts secret1. The reply contains the start of the email:
		// email("reset") gives "reset." plus digits, so substring(0, 5) is "reset".
		assertTrue(Fixtures.post("secretLoign.php", "email", email, "password", "secret1").contains(email.substring(0, 5)));
	}
}
