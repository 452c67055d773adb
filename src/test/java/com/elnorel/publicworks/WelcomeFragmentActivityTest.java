package com.elnorel.publicworks;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableMessages;
import com.elnorel.database.TableUsers;
import com.elnorel.pojos.User;
import com.elnorel.stubs.WebServiceStub;
import com.elnorel.webservices.Values;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The welcome tour: opened by the works list on the first use of a role and by the info button;
 * its pages, arrows and circles; start stores the welcome flag.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeFragmentActivityTest {

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Thread.sleep(20);
	}

	/** Logs in on the login screen and opens the works list that the login starts. */
	private static PublicWorksActivity login(String username, String password) throws Exception {
		PublicWorksActivity.adapter = null;
		MainActivity.isLogin = false;
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.username)).setText(username);
		((EditText) main.findViewById(R.id.password)).setText(password);
		main.login(null);
		Intent works = null;
		for (int i = 0; i < 300 && works == null; i++) {
			idle();
			works = shadowOf(main).getNextStartedActivity();
		}
		assertEquals(PublicWorksActivity.class.getName(), works.getComponent().getClassName());
		return Robolectric.buildActivity(PublicWorksActivity.class, works).setup().get();
	}

	private static boolean opensTour(PublicWorksActivity works) {
		Intent next = shadowOf(works).getNextStartedActivity();
		return next != null && next.getComponent().getClassName().equals(WelcomeFragmentActivity.class.getName());
	}

	@Test
	public void firstUseOfRoleOpensTourAndInfoReopensIt() throws Exception {
		WebServiceStub server = WebServiceStub.start(0);
		try {
			Values.SERVER = server.url();
			PublicWorksActivity first = login("nuevo", "nuevo123");
			Intent tour = shadowOf(first).getNextStartedActivity();
			assertEquals(WelcomeFragmentActivity.class.getName(), tour.getComponent().getClassName());
			// Once the tour's start stores the flag, the list rebuilt with the same user (as the
			// details screen's back does) does not open it again.
			Robolectric.buildActivity(WelcomeFragmentActivity.class, tour).setup().get().start(null);
			assertFalse(opensTour(Robolectric.buildActivity(PublicWorksActivity.class, first.getIntent()).setup().get()));
			PublicWorksActivity works = login("nuevo", "nuevo123");
			assertFalse(opensTour(works));
			works.info(null);
			assertTrue(opensTour(works));
		} finally {
			server.stop();
		}
	}

	@Test
	public void arrowsAndCirclesFollowThePageAndStartStoresTheFlag() throws Exception {
		User user = new User(0L, 11L, "ana", "x", "Ana Ruiz", "t", "D", 0L, 0L);
		DataBase dataBase = new DataBase(user, RuntimeEnvironment.getApplication(), null, 1);
		TableUsers tUsers = new TableUsers(user);
		user.setId(dataBase.insert(tUsers, null, tUsers.getContentValues(user, false), false, null));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeFragmentActivity.class);
		intent.putExtra("user", user);
		WelcomeFragmentActivity tour = Robolectric.buildActivity(WelcomeFragmentActivity.class, intent).setup().get();
		ViewPager pager = tour.findViewById(R.id.pager);
		View back = tour.findViewById(R.id.btn_back), next = tour.findViewById(R.id.btn_next);

		assertEquals(View.GONE, back.getVisibility());
		assertEquals(0.8f, tour.findViewById(R.id.circle1).getAlpha(), 0.01);
		assertEquals(0.5f, tour.findViewById(R.id.circle2).getAlpha(), 0.01);
		next.performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(0.8f, tour.findViewById(R.id.circle2).getAlpha(), 0.01);
		for (int page = 2; page <= 6; page++) {
			next.performClick();
			idle();
		}
		assertEquals(6, pager.getCurrentItem());
		assertEquals(View.GONE, next.getVisibility());
		assertEquals(0.8f, tour.findViewById(R.id.circle7).getAlpha(), 0.01);
		back.performClick();
		idle();
		assertEquals(5, pager.getCurrentItem());
		assertEquals(0.5f, tour.findViewById(R.id.circle7).getAlpha(), 0.01);

		next.performClick();
		idle();
		ArrayList<View> start = new ArrayList<View>();
		pager.findViewsWithText(start, tour.getString(R.string.start), View.FIND_VIEWS_WITH_TEXT);
		start.get(0).performClick();
		TableMessages tMessages = new TableMessages(user);
		ArrayList<Object> rows = dataBase.getRows(null, tMessages, tMessages.getColumnIdUser() + "=" + user.getId(), 0, "");
		assertEquals(1, rows.size());
		assertEquals(Integer.valueOf(1), ((ContentValues) rows.get(0)).getAsInteger(tMessages.getColumnWelcome()));
		assertTrue(tour.isFinishing());
	}
}
