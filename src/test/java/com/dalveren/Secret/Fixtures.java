/*
 * Puts data on the local SecretServer over plain HTTP as another client would, and writes a
 * logged-in user straight into UserDao. Tests call these before building activities, so the
 * screens find the data when they load.
 */
package com.dalveren.Secret;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import imp.UserDao;

import org.robolectric.RuntimeEnvironment;

/** Test-side helpers: data put on the stand-in server as another user would, and a logged-in user. */
final class Fixtures {
	private Fixtures() {
	}

	/** POSTs the form (name, value, ...) to the stand-in server, or GETs the page when there is none; returns its answer. */
	static String post(String path, String... form) throws Exception {
		// Form pairs become name=value joined by &, with each value URL-encoded as UTF-8. For
		// example ("viewCount", "1", "hasShowPagers", "0") gives viewCount=1&hasShowPagers=0. An
		// odd number of strings throws at form[i + 1].
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], UTF_8));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.app-host.example/secret/" + path).openConnection();
		// With no form the connection stays a GET; enabling output turns it into a POST.
		if (form.length > 0) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(UTF_8));
			}
		}
		// Reading the stream sends the request. An error status throws IOException here instead of
		// returning a body.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	/** A secret of the given kind, by a guest; content long enough for the app's rule. */
	static void secret(String kind, String name) throws Exception {
		// The content is the name plus a fixed sentence, and ContentTest and ListTest compare
		// against this exact text.
		post("86/submitSecret.php", "kind", kind, "name", name, "content", name + "：这是一段为了测试而写下的心事，内容足够长，超过了三十六个字的最低要求。");
	}

	/** Logs a user in the way LoginActivity leaves it: UserDao with password, nickname, email, getui id. */
	static UserDao login(String nickname, String email, String getuiId) {
		// Uses the application context, the store the activities read, so they treat this user as
		// logged in.
		UserDao dao = new UserDao(RuntimeEnvironment.getApplication());
		dao.addpassword("pw123456");
		dao.addnickname(nickname);
		dao.addemail(email);
		dao.addgetuiId(getuiId);
		return dao;
	}

	static String text(Object view) {
		// Throws ClassCastException when the view is not a TextView.
		return ((TextView) view).getText().toString();
	}
}
