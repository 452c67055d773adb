package com.elnorel.webservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableBase;
import com.elnorel.pojos.User;
import com.elnorel.publicworks.MainActivity;
import com.elnorel.publicworks.PublicWorksActivity;
import com.elnorel.stubs.WebServiceStub;
import com.elnorel.utils.Notification;
import com.elnorel.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * What the tests that log in share: the replacement server on loopback, the login screen as a
 * user fills it in, and waiting (bounded) for the app's chained tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerJobs {

	protected final Context app = RuntimeEnvironment.getApplication();
	protected final DataBase dataBase = new DataBase(null, app, null, 1);
	protected final Tools tools = new Tools(app);
	protected WebServiceStub server;

	@Before
	public void startServer() throws Exception {
		server = WebServiceStub.start(0);
		Values.SERVER = server.url();
		// Statics the app keeps between screens
		MainActivity.isLogin = false;
		Notification.downloading = false;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds; fails after 60 s (class loading on a slow machine). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Opens the login screen (no list kept, as at the start or after a logout),
	 * fills in its two fields and taps its button.
	 */
	protected MainActivity login(String username, String password) {
		PublicWorksActivity.adapter = null;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.username)).setText(username);
		EditText pass = main.findViewById(R.id.password);
		pass.setText(password);
		((ViewGroup) pass.getParent()).getChildAt(2).performClick();
		return main;
	}

	/** Logs in, waits for the download and takes the intent of the works screen it starts. */
	protected Intent loggedIn(String username, String password) throws Exception {
		final MainActivity main = login(username, password);
		waitFor(() -> started(main) != null);
		Intent works = shadowOf(main).getNextStartedActivity();
		assertEquals(PublicWorksActivity.class.getName(), works.getComponent().getClassName());
		return works;
	}

	protected User user(Intent intent) {
		return (User) intent.getExtras().getSerializable("user");
	}

	protected PublicWorksActivity open(Intent intent) throws Exception {
		PublicWorksActivity works = Robolectric.buildActivity(PublicWorksActivity.class, intent).setup().get();
		waitFor(() -> PublicWorksActivity.adapter != null);
		return works;
	}

	/** The screen the activity asked to start, or null. */
	protected Intent started(Activity activity) {
		return shadowOf(activity).peekNextStartedActivity();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected int notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	protected <T> ArrayList<T> rows(TableBase table, String where) {
		return dataBase.getRows(null, table, where, 0, "_id ASC");
	}
}
