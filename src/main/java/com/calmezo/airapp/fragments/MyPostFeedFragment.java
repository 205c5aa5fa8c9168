/*
 * Lists the current user's own posts in a paged, pull-to-refresh list built by PostFeedAdapter
 * with FeedType.MY_POSTS. A new adapter is made on every onResume, either from the post list kept
 * in the arguments when a detail was opened, or from scratch. The adapter reports progress through
 * onLoading and onLoaded, which switch between the spinner, the list and the no-results text.
 * Reaching the end of the list asks for the next page once per list length, and the pull gesture
 * is allowed only when the first visible row is not scrolled up. Post-removed notifications from
 * ApplicationManager keep the kept list in step with deletions made in MyPostDetailFragment.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.calmezo.airapp.interfaces.PostRemovedListener;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.KeyboardManager;
import com.parse.ParseUser;
import com.twotoasters.jazzylistview.JazzyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own posts, shown as the second tab.
 */
public class MyPostFeedFragment extends ListFragment implements
        SwipeRefreshLayout.OnRefreshListener, PostRemovedListener, BaseParseAdapter.OnQueryRunListener {

    /**
     * Arguments key for the post list kept across a trip to the post detail and back.
     */
    private static final String KEY_FRAGMENT_MY_POST_FEED_LIST = "KEY_FRAGMENT_MY_POST_FEED_LIST";
    private Context context = null;
    private PostFeedAdapter adapter = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * The list length at which more data was last requested; -1 means no request yet, so the first
     * time the end is reached always loads.
     */
    private int previousLastViewItem = -1;
    private MyPostFeedViewContainer viewContainer = null;

    public static MyPostFeedFragment newInstance() {
        MyPostFeedFragment fragment = new MyPostFeedFragment();

        // Add data to the bundle
        Bundle bundle = new Bundle();
        // An empty bundle is set so that showPostModelDetail and PostRemoved can write into
        // getArguments() later.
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with the post feed
        return inflater.inflate(R.layout.fragment_post_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Subscribe to receive post remove notifications
        ApplicationManager.getInstance().addPostRemovedListener(this);

        initializeActionBar();

        // Hide the keyboard
        KeyboardManager.HideActivityKeyboard(this.context);

        initializeLayoutContent(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter of an earlier resume stops listening
        if (this.adapter != null) {
            this.adapter.removeListeners();
        }
        // The new adapter starts its paging afresh, so the first end of list must be allowed to
        // load again.
        this.previousLastViewItem = -1;
        // The user type comes from the current Parse user's "userType" number, so a logged-in user
        // is required.
        UserType userType = UserType.fromValue(ParseUser.getCurrentUser().getInt("userType"));
        if (getArguments() != null
                && getArguments().containsKey(KEY_FRAGMENT_MY_POST_FEED_LIST)) {
            // A list kept for a post detail is used once
            List<PostModel> dataSetRetrieved =
                    getArguments().getParcelableArrayList(KEY_FRAGMENT_MY_POST_FEED_LIST);
            getArguments().remove(KEY_FRAGMENT_MY_POST_FEED_LIST);
            // The kept posts are handed over through setDataSet, and this adapter gets false as
            // its last argument; the other branch passes true and supplies no data.
            this.adapter = new PostFeedAdapter(this, this.context, FeedType.MY_POSTS, userType, false);
            this.adapter.setDataSet(dataSetRetrieved);
        } else
            this.adapter = new PostFeedAdapter(this, this.context, FeedType.MY_POSTS, userType, true);

        // Set the list adapter
        setListAdapter(this.adapter);

        // Subscribe to receive notifications form the adapter
        this.adapter.setOnQueryRunListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unsubscribe, so that the application manager no longer holds this fragment
        ApplicationManager.getInstance().removePostRemovedListener(this);
        // The adapter is null if onResume never ran.
        if (this.adapter != null) {
            this.adapter.removeListeners();
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Reads the post at the tapped position from the list view.
        PostModel selectedPostModel = (PostModel) getListView().getItemAtPosition(position);
        showPostModelDetail(selectedPostModel);
    }

    /****************************************
     * POST REMOVED LISTENERS   			*
     ****************************************/

    @Override
    public void PostRemoved(PostModel postModel) {
        // Take the removed post out of the list kept for the detail
        if (getArguments() != null
                && getArguments().containsKey(KEY_FRAGMENT_MY_POST_FEED_LIST)) {
            // The list stored by showPostModelDetail. If three posts were kept and the second is
            // deleted in the detail, it is removed here, and the next onResume builds the adapter
            // with the remaining two.
            List<PostModel> dataSet = getArguments().getParcelableArrayList(KEY_FRAGMENT_MY_POST_FEED_LIST);
            for (int i = 0; i < dataSet.size(); i++) {
                // Matched by object id; TextUtils.equals also accepts null ids. Only the first
                // match is removed.
                if (TextUtils.equals(dataSet.get(i).getObjectId(), postModel.getObjectId())) {
                    dataSet.remove(i);
                    break;
                }
            }
        }
    }

    /************************************************************************************************/
    /* ON QUERY RUN LISTENER																		*/
    /************************************************************************************************/

    @Override
    public void onLoaded() {
        // The query can finish after the fragment has left its activity; in that case the views
        // are left alone.
        if (isAdded()) {
            this.viewContainer.progress.setVisibility(View.GONE);
            // Shows either the list or the no-results text, never both.
            if (this.adapter.getDataSet().size() > 0) {
                this.viewContainer.listView.setVisibility(View.VISIBLE);
                this.viewContainer.textViewNoResults.setVisibility(View.GONE);
            } else {
                this.viewContainer.listView.setVisibility(View.GONE);
                this.viewContainer.textViewNoResults.setVisibility(View.VISIBLE);
                this.viewContainer.textViewNoResults.setText(getString(R.string.my_post_feed_no_results));
            }
        }
    }

    @Override
    public void onLoading() {
        // Showing the spinner also makes the scroll listener skip its refresh and paging checks
        // until onLoaded hides it.
        this.viewContainer.progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        // The refreshed list starts a new paging, so the end of its first page loads more again
        this.previousLastViewItem = -1;

        // Reload the adapter data in background
        adapter.reloadData(this.swipeRefreshLayout);
    }

    /************************************************************************************************/
    /* PRIVATE METHODS  																			*/
    /************************************************************************************************/

    private void initializeActionBar() {
        // A top-level tab: no up button
        ActionBar actionBar = ((ActionBarActivity) this.context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);

        ActionBarManager.SetCustomView(this.context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.main_tab_text_my_posts));
    }

    private void initializeLayoutContent(View view) {

        // Looked up again on each view creation, because the earlier view's widgets are gone.
        this.viewContainer = MyPostFeedViewContainer.with(view);

        this.swipeRefreshLayout =
                (SwipeRefreshLayout) view.findViewById(R.id.post_feed_swipe_refresh_layout);
        // The pull gesture calls onRefresh on this fragment.
        this.swipeRefreshLayout.setOnRefreshListener(this);

        // Pull to refresh at the top, and the next page at the end, as in the post feed
        this.viewContainer.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView,
                                 int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // setOnScrollListener calls onScroll at once, before onResume has made the adapter
                if (adapter != null && !adapter.isLoading && viewContainer.progress.getVisibility() != View.VISIBLE) {
                    // The top edge of the first visible row, or 0 when the list has no rows. A
                    // negative top, such as -30 after a partial scroll, disables the pull so it
                    // does not fight the list's own scrolling.
                    int topRowVerticalPosition = viewContainer.listView.getChildCount() == 0 ? 0
                            : viewContainer.listView.getChildAt(0).getTop();
                    swipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);

                    // Number of items up to the end of the visible range. With 10 items from
                    // position 10 and 20 in total, it equals totalItemCount, so one page is
                    // requested and 20 is stored. Further scroll events at the same length then
                    // skip the request until the list grows.
                    int lastViewItem = firstVisibleItem + visibleItemCount;
                    if (totalItemCount > 0 && lastViewItem == totalItemCount
                            && previousLastViewItem != lastViewItem) {
                        previousLastViewItem = lastViewItem;
                        adapter.loadMoreData();
                    }
                }
            }
        });
    }

    private void showPostModelDetail(PostModel postModel) {

        // Keep the list for the way back
        getArguments().putParcelableArrayList(
                KEY_FRAGMENT_MY_POST_FEED_LIST, (ArrayList<PostModel>) this.adapter.getDataSet());

        // The detail replaces main_container and goes on the back stack; coming back runs
        // onResume, which rebuilds the adapter from the kept list.
        MyPostDetailFragment postDetailFragment = MyPostDetailFragment.newInstance(postModel);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.main_container, postDetailFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /******************************************************************************************************
     * CLASSES AND ENUMERATIONS
     ******************************************************************************************************/

    private static class MyPostFeedViewContainer {

        private JazzyListView listView = null;
        private LinearLayout progress = null;
        private TextView textViewNoResults = null;

        public static MyPostFeedViewContainer with(View view) {
            MyPostFeedViewContainer container = new MyPostFeedViewContainer();
            // ListFragment requires its list to have the id android.R.id.list; the cast requires
            // that view to be a JazzyListView.
            container.listView = (JazzyListView) view.findViewById(android.R.id.list);
            container.progress = (LinearLayout) view.findViewById(R.id.progress);
            container.textViewNoResults = (TextView) view.findViewById(R.id.no_results);
            return container;
        }
    }
}
