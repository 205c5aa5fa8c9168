/*
 * Renders one page of a six-page guided tour hosted by GuidedTourActivity; the page number set in
 * newInstance picks the layout that onCreateView inflates. The first page wires a skip button that
 * asks the host to close the tour. The fourth page asks the host for a list item view and sizes
 * two overlay layouts so that the band between them lines up with that item. Each page that talks
 * to the host casts the context captured in onAttach, so the host must be a GuidedTourActivity.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.GuidedTourActivity;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.calmezo.airapp.utils.DisplayManager;

public class GuidedTourFragment extends Fragment {

    private static final String KEY_FRAGMENT_GUIDED_PAGE = "KEY_FRAGMENT_GUIDED_PAGE";

    /**
     * Callers pass a zero-based index, which is stored plus one: index 0 becomes page 1 and index
     * 5 becomes page 6, matching the cases in onCreateView.
     */
    public static GuidedTourFragment newInstance(int page) {
        GuidedTourFragment instance = new GuidedTourFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_FRAGMENT_GUIDED_PAGE, page + 1);
        instance.setArguments(args);
        return instance;
    }

    private Context context = null;
    /**
     * Stays 0 when there are no arguments, which matches no case in onCreateView.
     */
    private int page = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = this.getArguments();
        if (args != null) {
            page = args.getInt(KEY_FRAGMENT_GUIDED_PAGE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = null;
        // Values outside 1 to 6 match no case, so rootView stays null and the fragment has no
        // view.
        switch (page) {
            case 1:
                rootView = inflater.inflate(R.layout.fragment_guided_tour_1, container, false);
                final Button buttonSkip = (Button)rootView.findViewById(R.id.guided_tour_skip);
                buttonSkip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final GuidedTourActivity guidedTour = (GuidedTourActivity)context;
                        guidedTour.closeGuidedTour();
                    }
                });
                break;

            case 2:
                rootView = inflater.inflate(R.layout.fragment_guided_tour_2, container, false);
                break;

            case 3:
                rootView = inflater.inflate(R.layout.fragment_guided_tour_3, container, false);
                break;

            case 4:
                rootView = inflater.inflate(R.layout.fragment_guided_tour_4, container, false);
                // A fixed 90dp offset added to the item's top. Example: if this gives 180 px and
                // the item's top is 40 with height 100, the top layout is 180 + 40 = 220 px tall.
                int topOffset = (int)DisplayManager.convertDpToPixel(90, context);
                GuidedTourActivity activity = (GuidedTourActivity)context;
                int index = activity.getLastVisibleViewItem();
                View listItemView = activity.getViewByPosition(index);
                // Top and height come from the view the host returns, so the host's list must
                // already be laid out for them to be non-zero.
                int topItemViewOffset = listItemView.getTop();
                int viewHeight = listItemView.getHeight();
                RelativeLayout topLayout = (RelativeLayout)rootView.findViewById(R.id.guided_layout_top);
                RelativeLayout bottomLayout = (RelativeLayout)rootView.findViewById(R.id.guided_layout_bottom);
                // New LayoutParams replace the ones from XML, so only the width and height set
                // here apply to the top layout.
                RelativeLayout.LayoutParams topLayoutParams = new RelativeLayout.LayoutParams(
                        listItemView.getWidth(),
                        topOffset + topItemViewOffset);
                topLayout.setLayoutParams(topLayoutParams);

                // Continuing the example, if 10dp gives 20 px then topBorder is 19, and the bottom
                // layout's top margin is 180 + 40 + 100 + 19 = 339, leaving a 119 px band between
                // the two layouts.
                int topBorder = (int)DisplayManager.convertDpToPixel(10, context) - 1;
                // The bottom layout keeps its XML params, so its other rules stay and only the
                // margins change.
                RelativeLayout.LayoutParams bottomLayoutParams = (RelativeLayout.LayoutParams)bottomLayout.getLayoutParams();
                bottomLayoutParams.setMargins(0, topOffset + topItemViewOffset + viewHeight + topBorder, 0, 0);
                bottomLayout.setLayoutParams(bottomLayoutParams);
                break;

            case 5:
                rootView = inflater.inflate(R.layout.fragment_guided_tour_5, container, false);
                break;

            case 6:
                rootView = inflater.inflate(R.layout.fragment_guided_tour_6, container, false);
                break;
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id){
            case android.R.id.home:
                AppFragmentManager.RemoveFromStack(this, this.context);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
