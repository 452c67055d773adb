/*
 * Runs a seven-page welcome tour in a ViewPager. setViews builds a WelcomeFirstFragment holding
 * the user and six WelcomeMiddleFragments configured through argument bundles, and passes them
 * with matching empty titles to a TabViewsAdapter. Seven indicator circles and the back and next
 * arrows are redrawn from the current page at start, on each resume and whenever the page listener
 * fires. start writes the user's welcome row to the messages table, which PublicWorksActivity
 * checks to skip the tour, then closes the screen.
 */
package com.elnorel.publicworks;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.adapters.TabViewsAdapter;
import com.elnorel.database.DataBase;
import com.elnorel.database.TableMessages;
import com.elnorel.fragments.BaseFragment;
import com.elnorel.fragments.WelcomeFirstFragment;
import com.elnorel.fragments.WelcomeMiddleFragment;
import com.elnorel.pojos.User;
import com.elnorel.utils.Tools;

import java.util.ArrayList;

public class WelcomeFragmentActivity extends FragmentActivity {

    private User user;
    private Tools tools;
    private ViewPager viewPager;

    /**
     * One indicator id per page in page order; setCircles relies on a circle's list position
     * matching its page index.
     */
    private final ArrayList<Integer> circles = new ArrayList<Integer>() {

        private static final long serialVersionUID = 1L;

        {
            add(R.id.circle1);
            add(R.id.circle2);
            add(R.id.circle3);
            add(R.id.circle4);
            add(R.id.circle5);
            add(R.id.circle6);
            add(R.id.circle7);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a Serializable User under "user", as PublicWorksActivity supplies.
        user = (User) getIntent().getExtras().getSerializable("user");
        tools = new Tools(this);
        setContentView(R.layout.activity_welcome);
        setViews();
    }

    private void setViews() {
        Bundle b = new Bundle();
        BaseFragment fragmentA = new WelcomeFirstFragment();
        b.putSerializable("user", user);
        fragmentA.setArguments(b);

        // Middle pages read layoutSize, layout, messageResource and imageResource; a new Bundle
        // per page keeps one page's values out of the next.
        b = new Bundle();
        b.putInt("layoutSize", 6);
        b.putInt("layout", 2);
        b.putInt("messageResource", R.string.introduction_one_one);
        b.putInt("imageResource", R.drawable.jabi_launcher);
        BaseFragment fragmentAa = new WelcomeMiddleFragment();
        fragmentAa.setArguments(b);

        b = new Bundle();  BaseFragment fragmentB = new WelcomeMiddleFragment();
        b.putInt("layoutSize", 6);
        b.putInt("layout", 1);
        // The director check runs after the supervisor one, so a user with both roles gets the
        // director text; a user with neither gets no messageResource key at all.
        if (user.isSupervisor())
            b.putInt("messageResource", R.string.introduction_supervisor_two);
        if (user.isDirector())
            b.putInt("messageResource", R.string.introduction_director_two);
        b.putInt("imageResource", R.drawable.list_1);
        fragmentB.setArguments(b);

        b = new Bundle();  BaseFragment fragmentC = new WelcomeMiddleFragment();
        b.putInt("layoutSize", 6);
        b.putInt("layout", 2);
        if (user.isSupervisor())
            b.putInt("messageResource", R.string.introduction_supervisor_three);
        if (user.isDirector())
            b.putInt("messageResource", R.string.introduction_director_three);
        b.putInt("imageResource", R.drawable.details_1);
        fragmentC.setArguments(b);

        b = new Bundle();  BaseFragment fragmentD = new WelcomeMiddleFragment();
        b.putInt("layoutSize", 6);
        b.putInt("layout", 1);
        if (user.isSupervisor())
            b.putInt("messageResource", R.string.introduction_supervisor_four);
        if (user.isDirector())
            b.putInt("messageResource", R.string.introduction_director_four);
        b.putInt("imageResource", R.drawable.phys_pr_1);
        fragmentD.setArguments(b);

        b = new Bundle();  BaseFragment fragmentE = new WelcomeMiddleFragment();
        b.putInt("layoutSize", 6);
        b.putInt("layout", 2);
        b.putInt("messageResource", R.string.introduction_five);
        b.putInt("imageResource", R.drawable.other_things_1);
        fragmentE.setArguments(b);

        b = new Bundle();  BaseFragment fragmentF = new WelcomeMiddleFragment();
        b.putInt("layoutSize", 6);
        b.putInt("layout", 6);
        b.putInt("messageResource", R.string.introduction_five);
        b.putInt("imageResource", R.drawable.jabi_greeting);
        fragmentF.setArguments(b);

        final ArrayList<BaseFragment> settingsFragments = new ArrayList<BaseFragment>();
        settingsFragments.add(fragmentA);    settingsFragments.add(fragmentAa);   settingsFragments.add(fragmentB);
        settingsFragments.add(fragmentC);   settingsFragments.add(fragmentD);   settingsFragments.add(fragmentE);
        settingsFragments.add(fragmentF);

        // Seven empty titles, one per fragment; both lists must stay the same length.
        final ArrayList<String> FragmentTitles = new ArrayList<String>();
        FragmentTitles.add("");            FragmentTitles.add("");            FragmentTitles.add("");
        FragmentTitles.add("");            FragmentTitles.add("");           FragmentTitles.add("");
        FragmentTitles.add("");
        FragmentStatePagerAdapter pagerAdapter = new TabViewsAdapter(getApplicationContext(), getSupportFragmentManager(), settingsFragments, FragmentTitles);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Page 0 and its indicators are drawn directly because the page listener is attached only
        // in onResume.
        viewPager.setCurrentItem(0);
        setCircles(0);
        setArrows(0);
    }

    /**
     * Stores a row with the user id and welcome set to 1, passing a where clause on the same id,
     * closes the database, vibrates and finishes.
     */
    public void start(View view) {
        TableMessages tMessages = new TableMessages(user);
        DataBase dataBase = new DataBase(user, this, null, 1);
        ContentValues row = new ContentValues();
        row.put(tMessages.getColumnIdUser(), user.getId());
        row.put(tMessages.getColumnWelcome(), 1);
        dataBase.insert(tMessages, null, row, true, tMessages.getColumnIdUser() + "=" + user.getId());
        dataBase.close();

        tools.vibrate(50);
        finish();
    }

    /**
     * Moves one page forward with smooth scrolling; the listener set in onResume redraws circles
     * and arrows.
     */
    public void next(View view) {
        if (viewPager.getCurrentItem() < 7) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    }

    public void back(View view) {
        if (viewPager.getCurrentItem() > 0) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
        }
    }

    /**
     * Fills every circle up to and including the position. Example: position 2 gives the first
     * three filled at alpha 0.8 and the other four empty at 0.5.
     */
    private void setCircles(int position) {
        int i = 0;

        for (int resource : circles) {
            if (i <= position) {
                ((ImageView) findViewById(resource)).setImageResource(R.drawable.filled_circle);
                ((ImageView) findViewById(resource)).setAlpha(0.8f);
            }
            else {
                ((ImageView) findViewById(resource)).setImageResource(R.drawable.empty_circle);
                ((ImageView) findViewById(resource)).setAlpha(0.5f);
            }
            i++;
        }
    }

    /**
     * Page 0 hides back, page 6, the last of seven, hides next, and any other page shows both
     * arrows.
     */
    private void setArrows(int position) {
        switch (position) {
            case 0:
                ((ImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.ic_back_disabled);
                ((ImageView) findViewById(R.id.btn_back)).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.btn_next)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.btn_next)).setImageResource(R.drawable.ic_next_enabled);
                break;
            case 6:
                ((ImageView) findViewById(R.id.btn_next)).setImageResource(R.drawable.ic_next_disabled);
                ((ImageView) findViewById(R.id.btn_next)).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.ic_back_enabled);
                ((ImageView) findViewById(R.id.btn_back)).setVisibility(View.VISIBLE);
                break;
            default:
                ((ImageView) findViewById(R.id.btn_back)).setImageResource(R.drawable.ic_back_enabled);
                ((ImageView) findViewById(R.id.btn_next)).setImageResource(R.drawable.ic_next_enabled);
                ((ImageView) findViewById(R.id.btn_back)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.btn_next)).setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setJabi(int position) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the current page and its indicators, since the listener was removed while
        // paused.
        viewPager.setCurrentItem(viewPager.getCurrentItem());
        setCircles(viewPager.getCurrentItem());
        setArrows(viewPager.getCurrentItem());

        // setOnPageChangeListener replaces the single listener rather than adding one, so
        // attaching it on every resume does not stack listeners.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                setCircles(page);
                setArrows(page);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        viewPager.setOnPageChangeListener(null);
    }

    /**
     * The back key does nothing here; leaving the tour goes through start, which stores the
     * welcome flag.
     */
    @Override
    public void onBackPressed() {}
}
