package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.adapters.BaseParseAdapter;
import com.calmezo.airapp.data.adapters.PostFeedAdapter;
import com.calmezo.airapp.data.enums.FeedType;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.interfaces.GroupChangeListener;
import com.calmezo.airapp.interfaces.PostRemovedListener;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.KeyboardManager;
import com.parse.ParseUser;
import com.twotoasters.jazzylistview.JazzyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed of posts, shown as the first tab. The loaded list is cached in this fragment's own
 * arguments bundle in onPause and reused in onResume, so returning from a detail, search or
 * settings screen does not rebuild the list from scratch. A group change or a removed post deletes
 * that cache, so the next onResume builds a fresh adapter.
 */
public class PostFeedFragment extends ListFragment implements
        SearchView.OnQueryTextListener, SwipeRefreshLayout.OnRefreshListener,
        GroupChangeListener, PostRemovedListener, BaseParseAdapter.OnQueryRunListener {

    public static final String TAG = "PostFeedFragmentTag";
    public static final int TAB = 0;
    private static final String KEY_FRAGMENT_POST_FEED_LIST = "KEY_FRAGMENT_POST_FEED_LIST";
    private static final int MENU_SEARCH = Menu.FIRST;
    private static final int MENU_SETTINGS = Menu.FIRST + 1;
    private Context context = null;
    private FeedType feedType = null;
    private UserType userType = null;
    private PostFeedAdapter adapter = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * Starts at -1 so the first time the list end is reached, more data is loaded. It then holds
     * the last end position that triggered a load, so the same end position cannot trigger a
     * second load.
     */
    private int previousLastViewItem = -1;
    private PostFeedViewContainer viewContainer = null;

    /**
     * Always sets an argument bundle, even an empty one. onPause writes the cached list into
     * getArguments() without a null check, so this bundle must exist.
     */
    public static PostFeedFragment newInstance() {
        PostFeedFragment fragment = new PostFeedFragment();

        // Add data to the bundle
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    /************************************************************************************************/
    /* LIFE CYCLE METHODS																			*/
    /************************************************************************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Set the context
        this.context = activity;
    }

    /**
     * Needs a logged-in Parse user. The feed type is reset to ALL_POSTS every time the view is
     * recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set that we have an action bar menu here
        setHasOptionsMenu(true);

        // Obtain the current user type
        this.userType = UserType.fromValue(
                ParseUser.getCurrentUser().getInt("userType"));

        // Set the feed type as posts by default
        this.feedType = FeedType.ALL_POSTS;

        // Return the inflated layout
        return inflater.inflate(R.layout.fragment_post_feed, container, false);
    }

    /**
     * Listeners are registered every time the view is created (once each, as the listener is its
     * own key) and removed in onDestroy. The adapter does not exist yet here; it is created in
     * onResume, and scroll callbacks wait for it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subscribe to receive group change and post remove notifications
        ApplicationManager.getInstance().addGroupChangeListener(this);
        ApplicationManager.getInstance().addPostRemovedListener(this);

        // Initialize the fragment class fields
        initializeFragment();

        // Initialize the action bar items
        initializeActionBar();

        // Hide the keyboard
        KeyboardManager.HideActivityKeyboard(this.context);

        // Initialize the layout contents
        initializeLayoutContent(view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Add the search menu item
        MenuItem searchMenuItem = menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE,
                getString(R.string.options_menu_search_title));
        // COLLAPSE_ACTION_VIEW keeps search as an icon until it is tapped, then expands the
        // SearchView set below.
        MenuItemCompat.setShowAsAction(searchMenuItem,
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Set the icon to the menu item
        searchMenuItem.setIcon(R.drawable.ic_menu_search);

        // Add the settings menu item
        MenuItem settingsMenuItem = menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE,
                getString(R.string.options_menu_settings));
        MenuItemCompat.setShowAsAction(settingsMenuItem,
                MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        // Set the icon to the menu item
        settingsMenuItem.setIcon(R.drawable.ic_menu_settings);

        // Set the search view to the search item
        SearchView searchView = new SearchView(this.context);
        // Only a submitted query does anything; onQueryTextSubmit opens a separate search screen.
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);
        MenuItemCompat.setActionView(searchMenuItem, searchView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case MENU_SETTINGS:
                showSettings();
                break;
        }

        // Settings is not reported as consumed; the result always comes from the superclass.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a non-empty list is cached, so an empty result leaves any earlier cache as it was. The
     * cast requires the adapter's data set to be an ArrayList, or it throws ClassCastException.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Update the arguments with the list state
        if (this.adapter.getDataSet() != null && this.adapter.getDataSet().size() > 0)
            getArguments().putParcelableArrayList(
                    KEY_FRAGMENT_POST_FEED_LIST, (ArrayList<PostModel>) this.adapter.getDataSet());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unsubscribe, so that the application manager no longer holds this fragment
        ApplicationManager.getInstance().removeGroupChangeListener(this);
        ApplicationManager.getInstance().removePostRemovedListener(this);
        if (this.adapter != null) {
            this.adapter.removeListeners();
        }
    }

    /**
     * A new adapter is built on every resume, and the one it replaces stops listening. The user
     * type is read again from the current user rather than taken from the field.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (this.adapter != null) {
            this.adapter.removeListeners();
        }

        // Set the list adapter
        if (getArguments() != null
                && getArguments().containsKey(KEY_FRAGMENT_POST_FEED_LIST)) {
            // A cached list is handed straight to the adapter, with the final flag false. Without
            // a cache the flag is true.
            List<PostModel> dataSetRetrieved =
                    getArguments().getParcelableArrayList(KEY_FRAGMENT_POST_FEED_LIST);
            this.adapter = new PostFeedAdapter(this, this.context, this.feedType,
                    UserType.fromValue(ParseUser.getCurrentUser().getInt("userType")), false);
            this.adapter.setDataSet(dataSetRetrieved);
        } else
            this.adapter = new PostFeedAdapter(this, this.context, this.feedType,
                    UserType.fromValue(ParseUser.getCurrentUser().getInt("userType")), true);

        // Set the list adapter
        setListAdapter(this.adapter);

        // Subscribe to receive notifications form the adapter
        this.adapter.setOnQueryRunListener(this);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        PostModel selectedPostModel = (PostModel) getListView().getItemAtPosition(position);
        showPostModelDetail(selectedPostModel);
    }

    /************************************************************************************************/
    /* GROUP CHANGE LISTENERS   																	*/
    /************************************************************************************************/

    @Override
    public void groupChanged(UserType userType) {
        // Clean the fragment arguments
        if (getArguments() != null
                && getArguments().containsKey(KEY_FRAGMENT_POST_FEED_LIST))
            getArguments().remove(KEY_FRAGMENT_POST_FEED_LIST);
    }

    /****************************************
     * POST REMOVED LISTENERS   			*
     ****************************************/

    @Override
    public void PostRemoved(PostModel postModel) {
        // Clean the fragment arguments
        if (getArguments() != null
                && getArguments().containsKey(KEY_FRAGMENT_POST_FEED_LIST))
            getArguments().remove(KEY_FRAGMENT_POST_FEED_LIST);
    }

    /************************************************************************************************/
    /* ON QUERY RUN LISTENER																		*/
    /************************************************************************************************/

    @Override
    public void onLoaded() {
        // Check that the fragment has been added and handle the results
        if (isAdded()) {
            // The isAdded guard drops results that arrive after the fragment is detached. The
            // progress view is hidden in both branches; the list and the no-results text swap
            // visibility.
            if (this.adapter.getDataSet().size() > 0) {
                // Hide progress and change UI
                this.viewContainer.progress.setVisibility(View.GONE);
                this.viewContainer.listView.setVisibility(View.VISIBLE);

                // Set the no results text view visibility
                this.viewContainer.textViewNoResults.setVisibility(View.GONE);
            } else {
                // Hide progress and show no results message
                this.viewContainer.progress.setVisibility(View.GONE);
                this.viewContainer.listView.setVisibility(View.GONE);

                // Set the no results text and visibility
                this.viewContainer.textViewNoResults.setVisibility(View.VISIBLE);
                this.viewContainer.textViewNoResults.setText(getString(R.string.post_feed_no_results));
            }
        }
    }

    /**
     * Only shows the progress view; list and no-results visibility are left to onLoaded.
     */
    @Override
    public void onLoading() {
        // Change UI to show the progress
        this.viewContainer.progress.setVisibility(View.VISIBLE);
    }

    /************************************************************************************************/
    /* SEARCH VIEW OnQueryTextListener																*/
    /************************************************************************************************/

    @Override
    public boolean onQueryTextChange(String text) {
        // Text changes are consumed with no filtering while the user types.
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hide the keyboard
        KeyboardManager.HideActivityKeyboard(this.context);

        // Intercept the search object behaviour
        SearchFeedFragment searchFeedFragment = SearchFeedFragment.newInstance(query);
        // Replaces the main container and adds to the back stack, so Back returns to this feed.
        // That return goes through onPause/onResume and reuses the cached list.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.main_container, searchFeedFragment);
        transaction.addToBackStack(null);
        transaction.commit();

        return true;
    }

    /************************************************************************************************/
    /* PRIVATE METHODS  																			*/
    /************************************************************************************************/

    private void initializeFragment() {

    }

    /**
     * The host must be an ActionBarActivity. There is no up button because this is a top-level
     * tab.
     */
    private void initializeActionBar() {
        // Initialize the action bar
        ActionBar actionBar = ((ActionBarActivity) this.context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        // Set the custom view to the action bar
        ActionBarManager.SetCustomView(this.context, actionBar);

        // Set the title to the action bar
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.main_tab_text_posts));
    }

    private void initializeLayoutContent(View view) {

        this.viewContainer = PostFeedViewContainer.with(view);

        this.swipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.post_feed_swipe_refresh_layout);
        this.swipeRefreshLayout.setOnRefreshListener(this);

        // Set the list view scroll listener to put it on the swipe refresh layout
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        // Both swipe-refresh enabling and paging are skipped while the adapter is loading or the
        // progress view is shown.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Only react once onResume has made the adapter and while no load is in progress
                if (adapter != null && !adapter.isLoading && viewContainer.progress.getVisibility() != View.VISIBLE) {

                    // Detect the scroll to top and set the swipe refresh enabled or not
                    int topRowVerticalPosition =
                            viewContainer.listView == null || viewContainer.listView.getChildCount() == 0 ? 0
                                    : viewContainer.listView.getChildAt(0).getTop();
                    // Pull-to-refresh works only when the first row's top is at or below the list
                    // top, so a downward swipe elsewhere scrolls the list instead. An empty list
                    // counts as 0 and keeps refresh enabled.
                    swipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

                    // Load more data
                    int lastViewItem = firstVisibleItem + visibleItemCount;
                    // Example: firstVisibleItem 12 + visibleItemCount 8 = 20, equal to
                    // totalItemCount 20, loads once. Later scroll events at 20 are ignored until
                    // the total grows.
                    if (totalItemCount > 0 && lastViewItem == totalItemCount
                            && previousLastViewItem != lastViewItem) {
                        previousLastViewItem = lastViewItem;
                        adapter.loadMoreData();
                    }
                }
            }
        });
    }

    /**
     * The layout is handed to the adapter, which takes over the refresh indicator.
     */
    @Override
    public void onRefresh() {

        // The refreshed list starts a new paging, so the end of its first page loads more again
        previousLastViewItem = -1;

        // Reload the adapter data in background
        adapter.reloadData(this.swipeRefreshLayout);
    }

    private void showSettings() {

        SettingsFragment settingsFragment = SettingsFragment.newInstance();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.main_container, settingsFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * The adapter is only told when the type actually changes.
     */
    private void showAllPosts() {

        // Change the feed type if needed
        if (this.feedType != FeedType.ALL_POSTS) {
            this.feedType = FeedType.ALL_POSTS;
            this.adapter.setFeedType(this.feedType);
        }
    }

    private void showMyPosts() {

        // Change the feed type if needed
        if (this.feedType != FeedType.MY_POSTS) {
            this.feedType = FeedType.MY_POSTS;
            this.adapter.setFeedType(this.feedType);
        }
    }

    private void showPostModelDetail(PostModel postModel) {

        // Check if it is my post to show the correct post detail fragment
        ParseUser postOwnerUser = postModel.getUser();
        // TextUtils.equals tolerates null ids. The user's own posts open the editable detail
        // screen; all others open the read-only one.
        if (TextUtils.equals(postOwnerUser.getObjectId(), ParseUser.getCurrentUser().getObjectId())) {
            MyPostDetailFragment postDetailFragment = MyPostDetailFragment.newInstance(postModel);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left);
            transaction.replace(R.id.main_container, postDetailFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            PostDetailFragment postDetailFragment = PostDetailFragment.newInstance(postModel);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left);
            transaction.replace(R.id.main_container, postDetailFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /******************************************************************************************************
     * CLASSES AND ENUMERATIONS
     ******************************************************************************************************/

    private static class PostFeedViewContainer {

        /**
         * The layout must use a JazzyListView with id android.R.id.list, as ListFragment requires,
         * or these casts fail.
         */
        private JazzyListView listView = null;
        private LinearLayout progress = null;
        private TextView textViewNoResults = null;

        public static PostFeedViewContainer with(View view) {

            // Initialize PostFeedViewContainer
            PostFeedViewContainer container = new PostFeedViewContainer();

            // Retrieve the views
            container.listView =
                    (JazzyListView) view.findViewById(android.R.id.list);
            container.progress = (LinearLayout) view.findViewById(R.id.progress);
            container.textViewNoResults =
                    (TextView) view.findViewById(R.id.no_results);

            return container;
        }
    }
}
