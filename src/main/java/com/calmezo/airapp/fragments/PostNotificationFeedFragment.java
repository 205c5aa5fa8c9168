/*
 * Shows the signed-in user's notification feed as a tab: a PostNotificationFeedAdapter fills the
 * list, and each tap marks the notification read and opens a screen chosen by its type. The
 * adapter is built in onActivityCreated, which runs after onViewCreated has looked up the views,
 * so the adapter's onLoading/onLoaded callbacks can toggle the progress, list and no-results
 * views. The loaded list is kept in the fragment's argument Bundle across onPause and reused when
 * the view is rebuilt; PostRemoved drops that copy so the next build reloads. ApplicationManager
 * is shared state: it holds this fragment as a post-removed listener between onViewCreated and
 * onDestroy, and it holds a pending moderator message id that the fragment opens once its view
 * exists.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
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
import com.calmezo.airapp.data.adapters.PostNotificationFeedAdapter;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.models.PostNotificationModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.interfaces.PostRemovedListener;
import com.calmezo.airapp.utils.ActionBarManager;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class PostNotificationFeedFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener,
        BaseParseAdapter.OnQueryRunListener, PostRemovedListener {

    /**
     * Public tag and tab index for callers that place this fragment; nothing in this class reads
     * them.
     */
    public static final String TAG = "PostNotificationFeedFragmentTag";
    public static final int TAB = 3;
    /**
     * Bundle key under which onPause stores the adapter's list and onActivityCreated reads it
     * back.
     */
    private static final String KEY_FRAGMENT_POST_NOTIFICATION_FEED_LIST = "KEY_FRAGMENT_POST_NOTIFICATION_FEED_LIST";

    /**
     * Set to the host activity in onAttach; the action bar setup casts it to ActionBarActivity, so
     * the host must be one.
     */
    private Context context = null;
    private PostNotificationFeedViewContainer viewContainer = null;
    private PostNotificationFeedAdapter adapter = null;
    private SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * An empty Bundle is attached so getArguments() is non-null later, giving onPause somewhere to
     * store the loaded list.
     */
    public static PostNotificationFeedFragment newInstance() {
        PostNotificationFeedFragment fragment = new PostNotificationFeedFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_post_notification_feed, container, false);
        // Without this the fragment's onCreateOptionsMenu is not called and the post_feed menu is
        // not shown.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paired with the removal in onDestroy, so ApplicationManager stops holding this fragment
        // once it is destroyed.
        ApplicationManager.getInstance().addPostRemovedListener(this);
        initializeFragment();
        initializeActionBar();
        initializeLayoutContent(view);
        // Runs last, after the views and action bar exist, because a found message replaces this
        // fragment in main_container.
        showModeratorMessageDirectly();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.post_feed, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cast is needed because putParcelableArrayList takes an ArrayList; a null or empty
        // list is not stored, so an earlier stored list stays in the Bundle.
        if (adapter.getDataSet() != null && adapter.getDataSet().size() > 0) {
            getArguments().putParcelableArrayList(KEY_FRAGMENT_POST_NOTIFICATION_FEED_LIST, (ArrayList<PostNotificationModel>) adapter.getDataSet());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribe, so that the application manager no longer holds this fragment
        ApplicationManager.getInstance().removePostRemovedListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A stored list exists once onPause has seen items and PostRemoved has not cleared it; the
        // adapter then gets flag false and the stored data, otherwise flag true and no data.
        if (getArguments() != null && getArguments().containsKey(KEY_FRAGMENT_POST_NOTIFICATION_FEED_LIST)) {
            List<PostNotificationModel> dataSet = getArguments().getParcelableArrayList(KEY_FRAGMENT_POST_NOTIFICATION_FEED_LIST);
            adapter = new PostNotificationFeedAdapter(this, context, false);
            adapter.setDataSet(dataSet);
        } else {
            adapter = new PostNotificationFeedAdapter(this, context, true);
            setListAdapter(adapter);

        }

        setListAdapter(adapter);
        // From here the adapter reports query progress through onLoading and onLoaded.
        adapter.setOnQueryRunListener(this);

    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // The row's model comes from the ListView rather than the adapter directly, so the cast
        // must match what the adapter returns.
        PostNotificationModel model = (PostNotificationModel) getListView().getItemAtPosition(position);

        // The badge is lowered only on the first tap: setRead(true) makes later taps on the same
        // row skip this block.
        if (!model.getRead()) {
            PostNotificationModel.SetNotificationRead(context, model);
            model.setRead(true);
            // Decrease badge number
            ApplicationManager.getInstance().decreaseNotificationBadgeCount();
        }

        // Types not listed here do nothing beyond the read marking above.
        switch (model.getNotificationType()) {
            case SOCIAL:
            case NOTES:
            case PENDING:
            case APPROVED: {
                showPostModelDetail(model.getPostModel());
            }
            break;

            case DISAPPROVED:
            case DIRECT: {
                // By this point the model is already read, so showModeratorDirectMessage only
                // opens the screen.
                showModeratorDirectMessage(model);
            }
            break;

            case INSPIRED: {
                showInspiredPost(model.getPostModel());
            }
            break;

            case CHANGE_GROUP: {
                // Passes the adapter its own current list again and opens no other screen.
                adapter.setDataSet(adapter.getDataSet());
            }
            break;
        }

    }

    @Override
    public void onLoaded() {
        // Queries finish in the background, so the views are touched only while the fragment is
        // still added to its activity.
        if (isAdded()) {
            // Progress is always hidden; with, say, 0 items the no-results text shows instead of
            // the list, with 5 items the list shows.
            if (adapter.getDataSet().size() > 0) {
                viewContainer.progress.setVisibility(View.GONE);
                viewContainer.listView.setVisibility(View.VISIBLE);
                viewContainer.textViewNoResults.setVisibility(View.GONE);
            } else {
                viewContainer.progress.setVisibility(View.GONE);
                viewContainer.listView.setVisibility(View.GONE);
                viewContainer.textViewNoResults.setVisibility(View.VISIBLE);
            }
        }

    }

    @Override
    public void onLoading() {
        // Only the progress view changes; the list and no-results views keep their state until
        // onLoaded.
        viewContainer.progress.setVisibility(View.VISIBLE);
    }

    private void initializeFragment() {

    }

    private void initializeActionBar() {
        ActionBarActivity actionBarActivity = (ActionBarActivity) context;
        ActionBar actionBar = actionBarActivity.getSupportActionBar();
        // Up navigation is off because this is a tab screen rather than a pushed one.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        ActionBarManager.SetCustomView(context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.main_tab_text_notifications));

    }

    private void initializeLayoutContent(View view) {
        viewContainer = PostNotificationFeedViewContainer.with(view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.post_notification_feed_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The scroll listener gates the swipe-to-refresh gesture so a downward drag inside a
        // scrolled list scrolls instead of refreshing.
        viewContainer.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is only enabled while the list is scrolled to the top
                int topRowVerticalPosition =
                        (viewContainer.listView == null || viewContainer.listView.getChildCount() == 0) ?
                                0 : viewContainer.listView.getChildAt(0).getTop();
                // Uses the top of the first visible row: 0 when the list is at its start or empty
                // enables refresh, while a row scrolled 30 px up gives -30 and disables it.
                swipeRefreshLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });
    }

    @Override
    public void onRefresh() {
        // The refresh layout is handed to the adapter's reload together with the request.
        adapter.reloadData(swipeRefreshLayout);
    }

    @Override
    public void PostRemoved(PostModel postModel) {
        // Dropping the stored list makes the next onActivityCreated build the adapter with flag
        // true instead of restoring a list that may still hold the removed post.
        if (getArguments() != null && getArguments().containsKey(KEY_FRAGMENT_POST_NOTIFICATION_FEED_LIST)) {
            getArguments().remove(KEY_FRAGMENT_POST_NOTIFICATION_FEED_LIST);
        }
    }

    private void showPostModelDetail(PostModel postModel) {
        ParseUser postOwnerUser = postModel.getUser();
        // TextUtils.equals also accepts nulls; posts owned by the current user open
        // MyPostDetailFragment, all others PostDetailFragment.
        if (TextUtils.equals(postOwnerUser.getObjectId(), ParseUser.getCurrentUser().getObjectId())) {
            MyPostDetailFragment postDetailFragment = MyPostDetailFragment.newInstance(postModel);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            // Both branches replace main_container and add to the back stack, so Back returns to
            // this feed.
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

    /**
     * Without network nothing happens. The query runs in the background, and its result is used
     * only while this fragment is added. An empty result also does nothing; only the first result
     * decides the group check.
     */
    private void showInspiredPost(final PostModel postModel) {
        // Check for network connection
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            ParseQueryAdapter.QueryFactory<PostModel> inspiredPostFactory = PostModel.createPostInspiredByFeedAdapterQuery(postModel);
            ParseQuery<PostModel> inspiredPostModelQuery = inspiredPostFactory.create();
            inspiredPostModelQuery.findInBackground(new FindCallback<PostModel>() {
                @Override
                public void done(List<PostModel> postModelList, ParseException ex) {
                    if (!isAdded()) {
                        return;
                    }

                    if (ex != null) {
                        ApplicationManager.getInstance().showConnectionError(context);
                    } else if (postModelList != null && postModelList.size() != 0) {
                        PostModel inspiredPostModel = postModelList.get(0);

                        // Check group type
                        if (!isCorrectGroupType(inspiredPostModel)) {
                            showIncorrectGroupDialog();

                        } else {
                            // With two or more results the feed is opened for the tapped
                            // notification's post, not for any of the results.
                            if (postModelList.size() > 1) {
                                // show post feed
                                InspiredPostFeedFragment inspiredPostFeedFragment = InspiredPostFeedFragment.newInstance(postModel);
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                                transaction.replace(R.id.main_container, inspiredPostFeedFragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            } else if (postModelList.size() == 1) {
                                // show post detail of only item from post model list
                                PostDetailFragment postDetailFragment = PostDetailFragment.newInstance(postModelList.get(0));
                                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
                                transaction.replace(R.id.main_container, postDetailFragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                            }
                        }
                    }
                }
            });
        }
    }

    private boolean isCorrectGroupType(PostModel postModel) {
        // Compares the post's user type value with the current user's "userType" integer; for
        // example 2 and 2 match, 2 and 1 do not.
        return postModel.getUserType().getValue() == ParseUser.getCurrentUser().getInt("userType");
    }

    private void showIncorrectGroupDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(getString(R.string.incorrect_group_dialog_title));
        alertDialogBuilder
                .setMessage(getString(R.string.incorrect_group_dialog_message))
                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Opens a moderator message whose id ApplicationManager holds, for example one set before this
     * view was created. Without network, or when the user has left the feed before the message
     * arrives, the id is left in place for a later attempt.
     */
    private void showModeratorMessageDirectly() {
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            final String moderatorMessageId = ApplicationManager.getInstance().getModeratorMessageId();
            if (moderatorMessageId != null) {
                // The id is cleared before the query starts, so another onViewCreated while it
                // runs does not query the same message again.
                ApplicationManager.getInstance().setModeratorMessageId(null);
                ParseQuery<PostNotificationModel> query = PostNotificationModel.createPostNotificationModeratorMessageQuery(moderatorMessageId);
                query.getFirstInBackground(new GetCallback<PostNotificationModel>() {
                    @Override
                    public void done(PostNotificationModel postNotificationModel, ParseException e) {
                        if (!isAdded()) {
                            // The user has left the feed: the message opens when its view is
                            // created again.
                            ApplicationManager.getInstance().setModeratorMessageId(moderatorMessageId);
                        } else if (e != null) {
                            // Error connecting
                            ApplicationManager.getInstance().showConnectionError(context);
                        } else {
                            // An error in the query leaves the id cleared, so the message is not
                            // retried automatically.
                            showModeratorDirectMessage(postNotificationModel);
                        }
                    }
                });
            }
        }

    }

    private void showModeratorDirectMessage(PostNotificationModel postNotificationModel) {
        // A message opened from the list is already read here; one opened from the pending id is
        // marked read without changing the badge count.
        if (!postNotificationModel.getRead()) {
            PostNotificationModel.SetNotificationRead(context, postNotificationModel);

        }

        PostNotificationAdminFragment postNotificationAdminFragment = PostNotificationAdminFragment.newInstance(postNotificationModel);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.main_container, postNotificationAdminFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Holds the feed's three views, looked up once per created view.
     */
    private static class PostNotificationFeedViewContainer {
        private ListView listView;
        private LinearLayout progress;
        private TextView textViewNoResults;

        public static PostNotificationFeedViewContainer with(View view) {
            PostNotificationFeedViewContainer viewContainer = new PostNotificationFeedViewContainer();
            // ListFragment finds its list by android.R.id.list, so the layout must use that id.
            viewContainer.listView = (ListView) view.findViewById(android.R.id.list);
            viewContainer.progress = (LinearLayout) view.findViewById(R.id.progress);
            viewContainer.textViewNoResults = (TextView) view.findViewById(R.id.no_results);

            return viewContainer;

        }

    }
}
