/*
 * Shows posts found for a hashtag search as a pushed screen with an up arrow and no tabs. onCreate
 * normalizes the query text from the arguments, onCreateView fixes the user type and ALL_POSTS
 * feed type, and onActivityCreated passes all of these to a SearchFeedAdapter that either runs its
 * query or reuses a list stored in the arguments by onPause. The adapter reports progress through
 * onLoading and onLoaded, which switch between progress, list and no-results views. Back key and
 * the up arrow both remove the fragment through AppFragmentManager, and a tap opens the post's
 * detail screen.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.adapters.BaseParseAdapter;
import com.calmezo.airapp.data.adapters.SearchFeedAdapter;
import com.calmezo.airapp.data.enums.FeedType;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.parse.ParseUser;
import com.twotoasters.jazzylistview.JazzyListView;

import java.util.ArrayList;
import java.util.List;

public class SearchFeedFragment extends ListFragment implements BaseParseAdapter.OnQueryRunListener {

    public static final String TAG = "PostFeedFragmentTag";
    /**
     * Argument key for the raw search text given to newInstance.
     */
    private static final String KEY_FRAGMENT_QUERY_TEXT = "KEY_FRAGMENT_QUERY_TEXT";
    /**
     * Argument key under which onPause stores the loaded list for reuse when the view is rebuilt.
     */
    private static final String KEY_FRAGMENT_SEARCH_FEED_LIST = "KEY_FRAGMENT_SEARCH_FEED_LIST";
    public static final int TAB = 0;

    private Context context = null;
    private FeedType feedType = null;
    private UserType userType = null;
    private SearchFeedAdapter adapter = null;
    private String queryText = null;
    private SearchFeedViewContainer viewContainer = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    public static SearchFeedFragment newInstance(String queryText) {
        SearchFeedFragment fragment = new SearchFeedFragment();

        Bundle args = new Bundle();
        args.putString(KEY_FRAGMENT_QUERY_TEXT, queryText);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The first read of the arguments supplies the text; later reads give the stored value
        // again, and the normalizing is idempotent.
        if (args != null) {
            // Strip every '#' and prefix exactly one
            this.queryText = args.getString(KEY_FRAGMENT_QUERY_TEXT);
            this.queryText = this.queryText.replace("#", "");
            // For example "##sun#set" becomes "sunset" and then "#sunset"; "sunset" also ends as
            // "#sunset".
            this.queryText = "#" + this.queryText;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be MainActivity; its tabs are hidden while the search screen is shown.
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.setActionBarNoTabs();
        
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_post_feed, container, false);
        setHasOptionsMenu(true);

        // Both values are set here because onActivityCreated, which runs later, passes them to the
        // adapter's constructor.
        this.userType = UserType.fromValue(ParseUser.getCurrentUser().getInt("userType"));
        feedType = FeedType.ALL_POSTS;

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeFragment();
        initializeActionBar();
        initializeLayoutContent(view);
        
        final SearchFeedFragment fragment = this;
        // The root view needs focus to receive key events, so the key listener below can catch
        // Back.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up half of Back is consumed, so one press removes the fragment
                // once.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    AppFragmentManager.RemoveFromStack(fragment, context);

                    return true;
                } else {
                    return false;
                }
            }
        } );

    }

    /**
     * Adds no items, but setHasOptionsMenu(true) in onCreateView still routes the up arrow to
     * onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = false;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:

                AppFragmentManager.RemoveFromStack(this, context);
                bResult = true;
                break;

            default:
                bResult = super.onOptionsItemSelected(item);
                break;
        }
        
        return bResult;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlike the notification feed, the list is stored even when empty; the cast is needed
        // because putParcelableArrayList takes an ArrayList.
        getArguments().putParcelableArrayList(KEY_FRAGMENT_SEARCH_FEED_LIST, (ArrayList<PostModel>) adapter.getDataSet());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A stored list means the view is being rebuilt, so the adapter gets flag false and that
        // list instead of flag true and no data.
        if (getArguments() != null && getArguments().containsKey(KEY_FRAGMENT_SEARCH_FEED_LIST)) {
            List<PostModel> dataSet = getArguments().getParcelableArrayList(KEY_FRAGMENT_SEARCH_FEED_LIST);
            adapter = new SearchFeedAdapter(this, context, feedType, userType, queryText, false);
            adapter.setDataSet(dataSet);
            
        } else {
            adapter = new SearchFeedAdapter(this, context, feedType, userType, queryText, true);
        }

        // The listener is set before the adapter is attached so onLoading and onLoaded can update
        // the views from the start.
        adapter.setOnQueryRunListener(this);
        setListAdapter(adapter);
    }
    
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        PostModel selectedPostModel = (PostModel) getListView().getItemAtPosition(position);
        showPostModelDetail(selectedPostModel);
    }

    @Override
    public void onLoaded() {
        // With 0 results the list is hidden and the no-results view shows the search-specific
        // text; otherwise the list shows.
        if (adapter.getDataSet().size() > 0) {
            viewContainer.progress.setVisibility(View.GONE);
            viewContainer.listView.setVisibility(View.VISIBLE);
            viewContainer.textViewNoResults.setVisibility(View.GONE);
        } else {
            viewContainer.progress.setVisibility(View.GONE);
            viewContainer.listView.setVisibility(View.GONE);
            viewContainer.textViewNoResults.setVisibility(View.VISIBLE);
            viewContainer.textViewNoResults.setText(getString(R.string.search_feed_no_results));
        }

    }

    @Override
    public void onLoading() {
        viewContainer.progress.setVisibility(View.VISIBLE);
    }

    private void initializeFragment() {
        
    }
    
    private void initializeActionBar() {
        ActionBarActivity actionBarActivity = (ActionBarActivity) context;
        ActionBar actionBar = actionBarActivity.getSupportActionBar();
        // The up arrow is enabled because this screen is pushed on top of another;
        // onOptionsItemSelected handles it.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        ActionBarManager.SetCustomView(context, actionBar);

        // The title is the normalized query, for example "#sunset".
        ActionBarManager.SetActionBarTitle(actionBar, this.queryText);
        
    }
    
    private void initializeLayoutContent(View view) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.post_feed_swipe_refresh_layout);
        // Pull-to-refresh is turned off and no refresh listener is set, so the swipe gesture does
        // nothing on this screen.
        swipeRefreshLayout.setEnabled(false);
        viewContainer = SearchFeedViewContainer.with(view);

    }

    private void showAllPosts() {
        // Calls the adapter only on a real change of feed type.
        if (feedType != FeedType.ALL_POSTS) {
            feedType = FeedType.ALL_POSTS;
            adapter.setFeedType(feedType);
        }

    }

    private void showMyPosts() {
        // Same rule as showAllPosts, for the user's own posts.
        if (feedType != FeedType.MY_POSTS) {
            feedType = FeedType.MY_POSTS;
            adapter.setFeedType(feedType);
        }
    }
    
    private void showPostModelDetail(PostModel postModel) {
        ParseUser postOwnerUser = postModel.getUser();
        // Posts owned by the current user open MyPostDetailFragment, all others
        // PostDetailFragment; both are added to the back stack.
        if (TextUtils.equals(postOwnerUser.getObjectId(), ParseUser.getCurrentUser().getObjectId())) {
            MyPostDetailFragment postDetailFragment = MyPostDetailFragment.newInstance(postModel);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            transaction.replace(R.id.main_container, postDetailFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            PostDetailFragment postDetailFragment = PostDetailFragment.newInstance(postModel);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            transaction.replace(R.id.main_container, postDetailFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }

    }

    private static class SearchFeedViewContainer {
        private JazzyListView listView;
        private LinearLayout progress;
        private TextView textViewNoResults;

        public static SearchFeedViewContainer with(View view) {
            SearchFeedViewContainer viewContainer = new SearchFeedViewContainer();
            // The shared fragment_post_feed layout must provide a JazzyListView under
            // android.R.id.list, or this cast fails.
            viewContainer.listView = (JazzyListView) view.findViewById(android.R.id.list);
            viewContainer.progress = (LinearLayout) view.findViewById(R.id.progress);
            viewContainer.textViewNoResults = (TextView) view.findViewById(R.id.no_results);

            return viewContainer;

        }

    }
}
