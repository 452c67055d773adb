/*
 * Drives the login screen against the loopback web service that ServerJobs starts before each
 * test, then checks what the app stored and which screen it opened. An online login keeps the user
 * in the users table and downloads the supervisor's works before the works screen starts. A later
 * login without a network, or with the server stopped, is answered from that stored row. A wrong
 * password or a refused user type starts nothing and stores nothing.
 */
package com.elnorel.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.TablePublicWorks;
import com.elnorel.database.TableUsers;
import com.elnorel.pojos.PublicWork;
import com.elnorel.pojos.User;
import com.elnorel.publicworks.MainActivity;
import com.elnorel.publicworks.PublicWorksActivity;

import org.junit.Test;

import java.util.ArrayList;

public class LoginTest extends ServerJobs {

	private static final String SUPER123_SHA1 = "1363d4641c5b52056c9998d640d0757ffed1505a";

	@Test
	public void onlineLoginStoresTheUserDownloadsAndOpensTheWorks() throws Exception {
		final MainActivity main = login("supervisor", "super123");
		// The login and the download run as chained tasks, so the main looper is pumped until a
		// started activity is recorded.
		waitFor(() -> started(main) != null);

		Intent intent = started(main);
		assertEquals(PublicWorksActivity.class.getName(), intent.getComponent().getClassName());
		User user = user(intent);
		ArrayList<User> users = rows(new TableUsers(null), null);
		assertEquals(1, users.size());
		assertEquals(user.getId(), users.get(0).getId());
		assertEquals(11L, users.get(0).getIdExternal());
		assertEquals(SUPER123_SHA1, users.get(0).getPassword());
		assertEquals("S", users.get(0).getUserType());
		// The download ran before the screen opened
		ArrayList<PublicWork> works = rows(new TablePublicWorks(null), "id_supervisor=" + user.getId());
		assertEquals(2, works.size());
		assertEquals(101L, works.get(0).getId());
		assertFalse(MainActivity.isLogin);
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutNetworkAUserWhoLoggedInBeforeLogsInFromTheDatabase() throws Exception {
		long id = user(loggedIn("supervisor", "super123")).getId();
		// With no active network, and every server answer turned into a failure, this login can
		// only pass from the row the first login stored.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		server.setFailure(1, "no network expected");

		User user = user(loggedIn("supervisor", "super123"));
		assertEquals(id, user.getId());
		assertEquals(11L, user.getIdExternal());
		assertFalse(MainActivity.isLogin);
	}

	@Test
	public void aServerThatDoesNotAnswerFallsBackToTheDatabase() throws Exception {
		long id = user(loggedIn("supervisor", "super123")).getId();
		server.stop();
		assertEquals(id, user(loggedIn("supervisor", "super123")).getId());
	}

	@Test
	public void aWrongPasswordOrATypeNUserIsRefused() throws Exception {
		final MainActivity wrong = login("supervisor", "wrong");
		waitFor(() -> !MainActivity.isLogin);
		assertEquals("Usuario o contraseña incorrectos", toast());
		assertNull(started(wrong));

		// This account passes the server's password check, but its user type is refused with the
		// permission message; neither attempt leaves a users row.
		final MainActivity refused = login("consulta", "cons123");
		waitFor(() -> !MainActivity.isLogin);
		assertEquals(app.getString(R.string.user_permission_denyed), toast());
		assertNull(started(refused));
		assertTrue(rows(new TableUsers(null), null).isEmpty());
	}
}
