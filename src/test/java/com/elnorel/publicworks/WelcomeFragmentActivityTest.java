/*
 * Tests the welcome tour on top of ServerJobs, using its loggedIn, open, dataBase and app. One
 * test follows a new user: the first list starts the tour, and after the tour's start a rebuilt
 * list and a new login no longer do, while info(null) still does. The other walks the seven pages
 * with the next and back arrows, checking the arrows' visibility and the circles' alpha. It then
 * presses the start button on the last page, which must store a welcome row for the user and
 * finish the tour.
 */
package com.elnorel.publicworks;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.database.TableMessages;
import com.elnorel.database.TableUsers;
import com.elnorel.pojos.User;
import com.elnorel.webservices.ServerJobs;

import org.junit.Test;
import org.robolectric.Robolectric;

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
public class WelcomeFragmentActivityTest extends ServerJobs {

	/**
	 * Moves the main looper's clock on by 100 ms, so the pager's page change and its callbacks run
	 * before the checks.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Returns true only if the list's next started activity is the tour. Reading it takes the
	 * intent off the queue, so each check sees only starts made after the one before.
	 */
	private static boolean opensTour(PublicWorksActivity works) {
		Intent next = shadowOf(works).getNextStartedActivity();
		return next != null && next.getComponent().getClassName().equals(WelcomeFragmentActivity.class.getName());
	}

	@Test
	public void firstUseOfRoleOpensTourAndInfoReopensIt() throws Exception {
		PublicWorksActivity first = open(loggedIn("nuevo", "nuevo123"));
		Intent tour = shadowOf(first).getNextStartedActivity();
		assertEquals(WelcomeFragmentActivity.class.getName(), tour.getComponent().getClassName());
		// Once the tour's start stores the flag, the list rebuilt with the same user (as the
		// details screen's back does) does not open it again.
		Robolectric.buildActivity(WelcomeFragmentActivity.class, tour).setup().get().start(null);
		assertFalse(opensTour(Robolectric.buildActivity(PublicWorksActivity.class, first.getIntent()).setup().get()));
		// A fresh login to the same account must also skip the tour, because the flag is stored
		// for that user.
		PublicWorksActivity works = open(loggedIn("nuevo", "nuevo123"));
		assertFalse(opensTour(works));
		works.info(null);
		assertTrue(opensTour(works));
	}

	@Test
	public void arrowsAndCirclesFollowThePageAndStartStoresTheFlag() throws Exception {
		// A user of type "D" is stored directly, so the tour can be opened without logging in.
		User user = new User(0L, 11L, "ana", "x", "Ana Ruiz", "t", "D", 0L, 0L);
		TableUsers tUsers = new TableUsers(user);
		user.setId(dataBase.insert(tUsers, null, tUsers.getContentValues(user, false), false, null));
		Intent intent = new Intent(app, WelcomeFragmentActivity.class);
		intent.putExtra("user", user);
		WelcomeFragmentActivity tour = Robolectric.buildActivity(WelcomeFragmentActivity.class, intent).setup().get();
		ViewPager pager = tour.findViewById(R.id.pager);
		View back = tour.findViewById(R.id.btn_back), next = tour.findViewById(R.id.btn_next);

		// On page 0, back is gone, the current page's circle has alpha 0.8 and the next circle
		// 0.5.
		assertEquals(View.GONE, back.getVisibility());
		assertEquals(0.8f, tour.findViewById(R.id.circle1).getAlpha(), 0.01);
		assertEquals(0.5f, tour.findViewById(R.id.circle2).getAlpha(), 0.01);
		next.performClick();
		idle();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, back.getVisibility());
		assertEquals(0.8f, tour.findViewById(R.id.circle2).getAlpha(), 0.01);
		// Five more clicks go from page 1 to page 6, the last, where next is hidden and circle7 is
		// the lit one.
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

		// Returns from page 5 to page 6, then finds the start button among the pager's views by
		// its text.
		next.performClick();
		idle();
		ArrayList<View> start = new ArrayList<View>();
		pager.findViewsWithText(start, tour.getString(R.string.start), View.FIND_VIEWS_WITH_TEXT);
		start.get(0).performClick();
		TableMessages tMessages = new TableMessages(user);
		// After start, the user's messages row must hold 1 in the welcome column.
		ArrayList<Object> rows = dataBase.getRows(null, tMessages, tMessages.getColumnIdUser() + "=" + user.getId(), 0, "");
		assertEquals(1, rows.size());
		assertEquals(Integer.valueOf(1), ((ContentValues) rows.get(0)).getAsInteger(tMessages.getColumnWelcome()));
		assertTrue(tour.isFinishing());
	}
}
