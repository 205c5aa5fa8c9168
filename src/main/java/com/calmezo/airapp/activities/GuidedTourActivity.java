/*
 * Runs the first-use tour as a portrait, full-screen activity: a ViewPager of six
 * GuidedTourFragment pages sits over a ListView filled from a string array, and the pages can
 * query that list through getLastVisibleViewItem and getViewByPosition. Every touch passes first
 * through a GestureDetector in dispatchTouchEvent. A single tap while the pager shows its last
 * page calls closeGuidedTour, which records the tour as shown, starts MainActivity and finishes.
 */
package com.calmezo.airapp.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.fragments.GuidedTourFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The guided tour: six GuidedTourFragment pages over a sample list of posts. Page 1's skip and a
 * tap on the last page close it.
 */
public class GuidedTourActivity extends ActionBarActivity {

    /**
     * Shared by the adapter's getCount and the tap check, so both agree that the last page index
     * is 5.
     */
    private static final int PAGE_COUNT = 6;

    private ListView listView = null;
    private ViewPager viewPager = null;
    private GestureDetector gestureDetector = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The tour covers the whole screen
        getSupportActionBar().hide();

        setContentView(R.layout.activity_guided_tour);

        // The list always has rows, so page 4 always finds a last visible row to frame
        listView = (ListView)findViewById(R.id.guided_tour_list);
        listView.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.guided_tour_list_rows)));

        viewPager = (ViewPager)findViewById(R.id.guided_tour_pager);
        // FragmentPagerAdapter asks getItem only for a page the fragment manager does not already
        // hold, and newInstance receives the zero-based page index.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return GuidedTourFragment.newInstance(position);
            }

            @Override
            public int getCount() {
                return PAGE_COUNT;
            }
        });

        // A tap on the last page closes the tour
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Page indexes run from 0 to PAGE_COUNT - 1, so with six pages only a tap while
                // index 5 is showing closes the tour.
                if (viewPager.getCurrentItem() == PAGE_COUNT - 1) {
                    closeGuidedTour();
                }
                // Returning false leaves the tap unclaimed, and dispatchTouchEvent ignores the
                // result anyway, so the tap still reaches the page's views.
                return false;
            }
        });
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Watches every touch on the screen, whichever view of the page receives it
        gestureDetector.onTouchEvent(event);
        // The detector only observes the event, which is always forwarded, so the pager still
        // swipes and the page views still get their clicks.
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this activity
        // inflates.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    /**
     * Position of the last list row that is visible.
     */
    public int getLastVisibleViewItem() {
        // The result is an adapter position, not a child index.
        return listView.getLastVisiblePosition();
    }

    /**
     * The row view at the given list position; a row that is not on screen is built by the adapter.
     */
    public View getViewByPosition(int position) {
        int firstPosition = listView.getFirstVisiblePosition();
        // Child views cover the visible positions without gaps; for example, a first position of 3
        // with 5 children gives a last position of 7.
        int lastPosition = firstPosition + listView.getChildCount() - 1;

        // With first 3 and last 7, position 9 gets a new view from the adapter, built with no
        // recycled view and not attached to the list, while position 5 returns child 2.
        if (position < firstPosition || position > lastPosition) {
            return listView.getAdapter().getView(position, null, listView);
        }
        return listView.getChildAt(position - firstPosition);
    }

    /**
     * Records the tour as shown and opens the main screen.
     */
    public void closeGuidedTour() {
        // The shown flag is set before leaving, and before MainActivity starts.
        ApplicationManager.getInstance().setShownGuidedTour(this);

        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes the tour off the back stack, so Back from MainActivity does not return
        // to it.
        finish();
    }
}
