/*
 * Shows one FAQ section as an expandable list of FaqListItemView rows, with the section's Question
 * as the action bar title. The section arrives as a Parcelable argument from newInstance. onCreate
 * reads it, onCreateView hands it to a FaqAdapter, and onViewCreated binds that adapter to the
 * list, so those lifecycle steps must keep that order. Two listeners on the list work together:
 * the group-click listener switches each row's expanded or collapsed look, and the group-expand
 * listener closes the previously opened group in the list itself. The back key and the up arrow
 * both pass this fragment to AppFragmentManager.RemoveFromStack.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.adapters.FaqAdapter;
import com.calmezo.airapp.data.models.FaqSectionModel;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.calmezo.airapp.views.FaqListItemView;

public class FaqFragment extends Fragment {

    private static final String KEY_FRAGMENT_FAQ_SECTION = "KEY_FRAGMENT_FAQ_SECTION";
    private FaqViewContainer viewContainer = null;
    private FaqAdapter adapter = null;
    private FaqSectionModel frequentlyAskedQuestions = null;

    /**
     * Holds the list view looked up once from the inflated layout in initializeLayoutContent, so
     * later code reuses it instead of searching again.
     */
    private static class FaqViewContainer {
        private ExpandableListView listViewFaq;

        public static FaqViewContainer with(View view) {
            FaqViewContainer instance = new FaqViewContainer();
            instance.listViewFaq = (ExpandableListView) view.findViewById(R.id.faq_list_view);
            return instance;
        }

    }

    /**
     * Puts the section in the arguments bundle, which the fragment framework keeps when it
     * recreates the fragment; onCreate reads it back under the same key.
     */
    public static FaqFragment newInstance(FaqSectionModel sectionModel) {
        FaqFragment instance = new FaqFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_FRAGMENT_FAQ_SECTION, sectionModel);
        instance.setArguments(args);
        return instance;
    }

    private Context context = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            frequentlyAskedQuestions = args.getParcelable(KEY_FRAGMENT_FAQ_SECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast throws ClassCastException before anything
        // is inflated.
        final MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setActionBarNoTabs();
        this.setHasOptionsMenu(true);
        // If no arguments were set, frequentlyAskedQuestions is still null here and the adapter
        // receives null.
        this.adapter = new FaqAdapter(this.getActivity(), frequentlyAskedQuestions);
        final View rootView = inflater.inflate(R.layout.fragment_faq, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initializeActionBar reads the section's Question and initializeLayoutContent binds the
        // adapter, so both need the section from onCreate and the adapter from onCreateView.
        this.initializeFragment();
        this.initializeActionBar();
        this.initializeLayoutContent(view);
        // The root view must be focusable and focused to receive key events; without this the
        // back-key listener below never fires.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        final FaqFragment fragment = this;
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handle = false;
                // Only the key release is consumed, so one press acts once; ACTION_DOWN and every
                // other key return false and pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    AppFragmentManager.RemoveFromStack(fragment, getActivity());
                    handle = true;
                }
                return handle;
            }
        } );
    }

    /**
     * Adds no items, but setHasOptionsMenu(true) is still needed for onOptionsItemSelected to
     * receive the up arrow.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id){
            // android.R.id.home is the up arrow enabled in initializeActionBar.
            case android.R.id.home:
                AppFragmentManager.RemoveFromStack(this, this.getActivity());
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onClick(View view) {

    }

    private void initializeFragment() {

    }

    private void initializeActionBar() {
        final ActionBar actionBar = ((ActionBarActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        ActionBarManager.SetCustomView(this.getActivity(), actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, this.frequentlyAskedQuestions.Question);
    }

    private void initializeLayoutContent(View rootView) {
        viewContainer = FaqViewContainer.with(rootView);
        // Null indicators remove the list's built-in arrows, so showExpanded and showCollapsed on
        // each row are the only open or closed cue.
        viewContainer.listViewFaq.setGroupIndicator(null);
        viewContainer.listViewFaq.setChildIndicator(null);
        // A transparent divider with height 1 leaves a one-pixel gap between rows and no visible
        // line.
        viewContainer.listViewFaq.setDivider(getResources().getDrawable(android.R.color.transparent));
        viewContainer.listViewFaq.setDividerHeight(1);
        viewContainer.listViewFaq.setAdapter(this.adapter);
        viewContainer.listViewFaq.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            // Remembers the last clicked row view so its look can be reset when another row opens.
            FaqListItemView previousGroupView = null;
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                final FaqListItemView groupView = (FaqListItemView)v;
                // This runs before the list toggles the group, so isGroupExpanded gives the state
                // before the click: true means the group is about to close.
                if (viewContainer.listViewFaq.isGroupExpanded(groupPosition)) {
                    groupView.showCollapsed();
                } else {
                    groupView.showExpanded();

                    // The expand listener collapses the earlier group in the list but does not
                    // change its view, so the view is reset here; the identity check skips the row
                    // that was just expanded.
                    if (previousGroupView != null && groupView != previousGroupView) {
                        previousGroupView.showCollapsed();
                    }
                }
                previousGroupView = groupView;
                // Returning false lets the list do its default expand or collapse, which in turn
                // fires onGroupExpand below.
                return false;
            }
        });

        viewContainer.listViewFaq.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            // -1 means no group has been expanded yet. Example: expanding group 2 and then group 5
            // collapses 2 and sets this to 5.
            int previousGroupPosition = -1;
            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding the same group again skips the collapse, which would otherwise close
                // the group just opened.
                if (groupPosition != previousGroupPosition) {
                    viewContainer.listViewFaq.collapseGroup(previousGroupPosition);
                }
                previousGroupPosition = groupPosition;
            }
        });
    }
}
