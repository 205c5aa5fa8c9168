package com.calmezo.airapp.data.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.calmezo.airapp.data.enums.FeedType;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.interfaces.AuthorBlockListener;
import com.calmezo.airapp.interfaces.GroupChangeListener;
import com.calmezo.airapp.interfaces.PostHideListener;
import com.calmezo.airapp.views.PostFeedItemView;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Main post feed. It supports a full reload, pull-to-refresh for newer posts and paging for older
 * ones. It also reacts when ApplicationManager reports a hidden post, a blocked author or a group
 * change.
 */
public class PostFeedAdapter extends BaseParseAdapter implements PostHideListener, AuthorBlockListener, GroupChangeListener {

    private Fragment fragment = null;

    private FeedType feedType = null;
    private UserType userType = null;

    private List<PostModel> dataSet = null;

    private SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * Newest updatedAt in dataSet, or null. Used as a bound for pull-to-refresh.
     */
    private Date latestDate = null;

    /**
     * Oldest updatedAt in dataSet. After setDatasetDates it is never null, because it falls back
     * to the current time.
     */
    public Date earliestDate = null;

    /* ----- Constructors ----- */

    public PostFeedAdapter(Fragment fragment, Context context, FeedType feedType, UserType userType, boolean shouldLoadInitialData) {
        super(context);

        // Initialise
        this.fragment = fragment;
        this.feedType = feedType;
        this.userType = userType;

        // Hook into post hide events
        ApplicationManager.getInstance().addPostHideListener(this);

        // Hook into author block events
        ApplicationManager.getInstance().addAuthorBlockListener(this);

        // Hook into author group change events
        ApplicationManager.getInstance().addGroupChangeListener(this);

        // Load initial data if required
        if(shouldLoadInitialData) {
            this.reloadData();
        }

    }

    /**
     * Stops the hide, block and group change events, once the fragment replaces or drops this
     * adapter.
     */
    public void removeListeners() {
        ApplicationManager.getInstance().removePostHideListener(this);
        ApplicationManager.getInstance().removeAuthorBlockListener(this);
        ApplicationManager.getInstance().removeGroupChangeListener(this);
    }

    @Override
    public int getCount() {
        return this.dataSet.size();
    }

    @Override
    public PostModel getItem(int position) {
        return this.dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = new PostFeedItemView(this.context);
        }

        final PostModel model = this.getItem(position);

        ((PostFeedItemView) convertView).updateFromModel(this.fragment, model, position);

        return convertView;
    }


    /* --- Data --- */

    /**
     * Refresh all the data.
     */
    public void reloadData() {

        // Exit if no internet
        if (!ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            // When offline, the list becomes empty and the loading state is not touched.
            this.dataSet = new ArrayList<PostModel>();
            this.notifyDataSetChanged();
            return;
        }

        // Fetch the parameterised query factory for this feed type
        ParseQueryAdapter.QueryFactory<PostModel> queryFactory = PostModel.createPostFeedAdapterQuery(this.feedType, this.userType);

        // Show progress loading circle
        this.setLoading(true);

        // Create the bespoke parse query from the factory
        ParseQuery<PostModel> query = queryFactory.create();

        // Execute the query in the background!
        new PostFeedParseQueryTask(this.context, this).execute(query);

    }

    /**
     * Refresh only new data.
     */
    public void reloadData(SwipeRefreshLayout swipeRefreshLayout) {

        // Exit if no internet
        if (!ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            // The layout is not stored, so its refresh indicator is stopped here.
            swipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Copy relevant control references
        this.swipeRefreshLayout = swipeRefreshLayout;

        // Show progress loading circle
        this.setLoading(true);

        // Default to the epoch when no latest date is known
        if(this.latestDate == null) {
            // Date(1) is one millisecond after the epoch, so the query always gets a non-null
            // bound.
            this.latestDate = new Date(1);
        }

        // Fetch the parameterised query factory for this feed type
        ParseQueryAdapter.QueryFactory<PostModel> queryFactory = PostModel.createPostFeedNewItemsAdapterQuery(this.feedType, this.userType, this.latestDate, this.earliestDate);

        // Create the bespoke parse query from the factory
        ParseQuery<PostModel> query = queryFactory.create();

        // Execute the query in the background!
        new PostFeedNewItemsParseQueryTask(this.context, this).execute(query);

    }

    /**
     * Load only older data.
     */
    public void loadMoreData() {

        // Exit if no internet
        if (!ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            return;
        }

        // Show progress loading circle
        this.setLoading(true);

        // Resolve the oldest post date
        Date earliestDate = null;
        // The last row is taken as the oldest post. Its createdAt, not its updatedAt, becomes the
        // bound.
        if(this.dataSet != null && this.dataSet.size() > 0) {
            PostModel earliestPostModel = this.dataSet.get(this.dataSet.size() - 1);
            earliestDate = earliestPostModel.getCreatedAt();
        }

        // Default to the epoch
        if(earliestDate == null) {
            // An empty list or a post without createdAt falls back to Date(1).
            earliestDate = new Date(1);
        }

        // Fetch the parameterised query factory for this feed type
        ParseQueryAdapter.QueryFactory<PostModel> queryFactory = PostModel.createPostFeedEarlierAdapterQuery(this.feedType, this.userType, earliestDate);

        // Create the bespoke parse query from the factory
        ParseQuery<PostModel> query = queryFactory.create();

        // Execute the query in the background!
        new PostFeedEarlierItemsParseQueryTask(this.context, this).execute(query);

    }


    /* --- Feed Type --- */

    /**
     * Sets the feed type and refreshes the dataset for this new feed type.
     */
    public void setFeedType(FeedType feedType) {
        this.feedType = feedType;

        // Refresh the dataset with the new feed type data
        this.reloadData();

    }


    /* --- User Type --- */


    /**
     * Sets the user type for this dataset without reloading it.
     */
    public void setUserType(UserType userType) {
        // The next query uses the new type; the current rows stay until a reload.
        this.userType = userType;
    }


    /* --- Listview internals --- */

    public List<PostModel> getDataSet() {
        return this.dataSet;
    }

    public void setDataSet(List<PostModel> models) {
        this.dataSet = models;
        // Ends the loading state set before the query.
        this.setLoading(false);
        this.notifyDataSetChanged();

        // Must run after dataSet is assigned. It iterates the list, so models must not be null.
        this.setDatasetDates();

    }

    public void setDataSetPrepend(List<PostModel> models) {
        // The result replaces dataSet as a whole; rows not in the result are no longer shown.
        this.dataSet = models;
        this.setLoading(false);
        this.notifyDataSetChanged();

        if(this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(false);
            this.swipeRefreshLayout = null;
        }

        this.setDatasetDates();

    }

    public void setDataSetAppend(List<PostModel> newModels) {

        // Cleared first so that an empty page still ends the loading state.
        this.setLoading(false);

        // An empty page leaves the rows, the dates and the redraw untouched.
        if(newModels.size() == 0) {
            return;
        }

        // Null only if no load has finished yet; in that case the page becomes the whole list.
        if(this.dataSet == null) {
            this.dataSet = new ArrayList<PostModel>();
        }

        // Append the newly found posts
        this.dataSet.addAll(newModels);

        this.notifyDataSetChanged();

        this.setDatasetDates();

    }


    /* --- PostHideListener --- */


    @Override
    public void postHidden(String postId) {

        // Removes only the first row with this id, then stops. No redraw is sent when nothing
        // matched.
        boolean changed = false;

        // Remove any hidden post
        for(int i = 0; i < this.dataSet.size(); i++) {
            PostModel postModel = this.dataSet.get(i);
            if(TextUtils.equals(postModel.getObjectId(), postId)) {
                changed = true;
                this.dataSet.remove(i);
                break;
            }
        }

        if(changed) {
            this.notifyDataSetChanged();
        }

    }


    /* --- Dates --- */


    /**
     * Find the latest and earliest update dates in the dataset.
     */
    private void setDatasetDates() {

        // Reset
        this.latestDate = null;
        this.earliestDate = null;

        for(PostModel postModel : this.dataSet) {

            // Stop at the first post without a date
            if(postModel.getUpdatedAt() == null) {
                // Stops at the first post with no updatedAt. Posts after it are ignored even if
                // they have dates.
                break;
            }

            // Set default date
            if(this.latestDate == null) {
                this.latestDate = postModel.getUpdatedAt();
            }

            // Set default date
            if(this.earliestDate == null) {
                this.earliestDate = postModel.getUpdatedAt();
            }

            // Example: updatedAt 10:05, 10:00, 10:10 gives latest 10:10 and earliest 10:00.
            if(postModel.getUpdatedAt().getTime() > this.latestDate.getTime()) {
                this.latestDate = postModel.getUpdatedAt();
            }

            if(postModel.getUpdatedAt().getTime() < this.earliestDate.getTime()) {
                this.earliestDate = postModel.getUpdatedAt();
            }
        }

        // Default to now
        if(this.earliestDate == null) {
            // Reached when dataSet is empty or its first post has no date. latestDate stays null
            // then, so the next pull-to-refresh uses Date(1).
            this.earliestDate = new Date();
        }

    }


    /* --- Auth Block Listener --- */

    @Override
    public void authorBlocked(String userObjectId) {

        // Removes every row by this author. Each row must have a user.
        boolean changed = false;

        // Remove every post by the blocked author
        for(int i = 0; i < this.dataSet.size(); i++) {
            PostModel postModel = this.dataSet.get(i);
            ParseUser user = postModel.getUser();
            if(TextUtils.equals(user.getObjectId(), userObjectId)) {
                changed = true;
                this.dataSet.remove(i);
                // Steps back after a removal so the element shifted into slot i is checked too.
                // Example: if rows 0 and 1 are both by the author, removing row 0 moves the other
                // to index 0, and i-- makes the next pass read index 0 again.
                i--;
            }
        }

        if(changed) {
            this.notifyDataSetChanged();
        }

    }


    /* --- Group Change Listener --- */

    @Override
    public void groupChanged(UserType userType) {

        // Update the group type
        this.userType = userType;

    }


    /* --- PostFeedNewItemsParseQueryTask --- */

    private class PostFeedNewItemsParseQueryTask extends AsyncTask<ParseQuery<PostModel>, Void, List<PostModel>> {

        private Context context = null;
        private ParseException parseException = null;

        private PostFeedAdapter adapter = null;

        public PostFeedNewItemsParseQueryTask(Context context, PostFeedAdapter adapter) {
            this.context = context;

            // Kept so the error path can reach the adapter's refresh layout.
            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected List<PostModel> doInBackground(ParseQuery<PostModel>... params) {

            // Unlike the other two tasks, setLimit is not called here, so whatever limit the query
            // factory set applies.
            List<PostModel> postsFound;

            // Unwrap the query
            ParseQuery<PostModel> query = params[0];

            // Execute!
            try {
                // Execute the query
                postsFound = query.find();

                // Fetch the social notifications for the loaded posts
                HashMap<String, Object> params2 = new HashMap<String, Object>();

                ArrayList<String> postObjectIds = new ArrayList<String>();
                for (PostModel loadedPostModel : postsFound) {
                    String postId = loadedPostModel.getObjectId();
                    postObjectIds.add(postId);
                }
                // Sends the ids of the posts just found so the cloud function returns their likes,
                // hugs and me-toos for ApplicationManager.
                params2.put("posts", postObjectIds);

                // Going to remote cloud service!
                HashMap result = ParseCloud.callFunction("queryPostsSocialNotifications", params2);

                // Merge the results
                ApplicationManager.getInstance().addPostLikes((ArrayList) result.get("postLikes"));
                ApplicationManager.getInstance().addPostHugs((ArrayList) result.get("postHugs"));
                ApplicationManager.getInstance().addPostMeToos((ArrayList) result.get("postMeToos"));

            } catch (ParseException e) {
                // Keep the error for onPostExecute
                postsFound = new ArrayList<PostModel>();
                // A failure in the cloud call also lands here, so posts already found are dropped
                // and an empty list is returned.
                this.parseException = e;
            }

            return postsFound;
        }

        @Override
        protected void onPostExecute(List<PostModel> postsFound) {

            // On error the dataset and the dates are left as they were.
            if(this.parseException != null) {

                // Hide loading indicator - if any!
                if(this.adapter.swipeRefreshLayout != null) {
                    // Stops the pull-to-refresh spinner, which would otherwise keep running.
                    this.adapter.swipeRefreshLayout.setRefreshing(false);
                    this.adapter.swipeRefreshLayout = null;
                }
                this.adapter.setLoading(false);

                // Connection killed logic
                ApplicationManager.getInstance().showConnectionError(this.context);

            } else {

                // Update
                PostFeedAdapter.this.setDataSetPrepend(postsFound);

            }
        }
    }


    /* --- PostFeedEarlierItemsParseQueryTask --- */

    private class PostFeedEarlierItemsParseQueryTask extends AsyncTask<ParseQuery<PostModel>, Void, List<PostModel>> {

        private Context context = null;
        private ParseException parseException = null;

        private PostFeedAdapter adapter = null;

        public PostFeedEarlierItemsParseQueryTask(Context context, PostFeedAdapter adapter) {
            this.context = context;

            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {
        }


        @Override
        protected List<PostModel> doInBackground(ParseQuery<PostModel>... params) {

            // loadLimit is inherited from BaseParseAdapter and caps the size of each older page.
            List<PostModel> postsFound;

            // Unwrap the query
            ParseQuery<PostModel> query = params[0];

            // Cap the loading limit
            query.setLimit(PostFeedAdapter.this.loadLimit);

            // Execute!
            try {
                // Execute the query
                postsFound = query.find();

                // Fetch the social notifications for the loaded posts
                HashMap<String, Object> params2 = new HashMap<String, Object>();

                ArrayList<String> postObjectIds = new ArrayList<String>();
                for (PostModel loadedPostModel : postsFound) {
                    String postId = loadedPostModel.getObjectId();
                    postObjectIds.add(postId);
                }
                params2.put("posts", postObjectIds);

                // Going to remote cloud service!
                HashMap result = ParseCloud.callFunction("queryPostsSocialNotifications", params2);

                // Merge the results
                ApplicationManager.getInstance().addPostLikes((ArrayList) result.get("postLikes"));
                ApplicationManager.getInstance().addPostHugs((ArrayList) result.get("postHugs"));
                ApplicationManager.getInstance().addPostMeToos((ArrayList) result.get("postMeToos"));

            } catch (ParseException e) {
                // Keep the error for onPostExecute
                postsFound = new ArrayList<PostModel>();
                this.parseException = e;
            }

            return postsFound;
        }

        @Override
        protected void onPostExecute(List<PostModel> postsFound) {

            // On error nothing is appended. The next loadMoreData starts again from the same last
            // row.
            if(this.parseException != null) {

                // Hide loading indicator - if any!
                if(this.adapter.swipeRefreshLayout != null) {
                    this.adapter.swipeRefreshLayout.setRefreshing(false);
                    this.adapter.swipeRefreshLayout = null;
                }
                this.adapter.setLoading(false);

                // Connection killed logic
                ApplicationManager.getInstance().showConnectionError(this.context);

            } else {

                // Update
                PostFeedAdapter.this.setDataSetAppend(postsFound);

            }
        }
    }


    /* --- PostFeedParseQueryTask --- */

    private class PostFeedParseQueryTask extends AsyncTask<ParseQuery<PostModel>, Void, List<PostModel>> {

        private Context context = null;
        private ParseException parseException = null;

        private PostFeedAdapter adapter = null;

        public PostFeedParseQueryTask(Context context, PostFeedAdapter adapter) {
            this.context = context;

            this.adapter = adapter;
        }

        @Override
        protected void onPreExecute() {

            // Cleared before the query runs, so a failed reload leaves the feed empty.
            PostFeedAdapter.this.dataSet = new ArrayList<PostModel>();
            PostFeedAdapter.this.notifyDataSetChanged();

        }


        @Override
        protected List<PostModel> doInBackground(ParseQuery<PostModel>... params) {

            // The page size is capped at loadLimit, as in the earlier-items task.
            List<PostModel> postsFound;

            // Unwrap the query
            ParseQuery<PostModel> query = params[0];

            // Cap the loading limit
            query.setLimit(PostFeedAdapter.this.loadLimit);

            // Execute!
            try {
                // Execute the query
                postsFound = query.find();

                // Fetch the social notifications for the loaded posts
                HashMap<String, Object> params2 = new HashMap<String, Object>();

                ArrayList<String> postObjectIds = new ArrayList<String>();
                for (PostModel loadedPostModel : postsFound) {
                    String postId = loadedPostModel.getObjectId();
                    postObjectIds.add(postId);
                }
                params2.put("posts", postObjectIds);

                // Going to remote cloud service!
                HashMap result = ParseCloud.callFunction("queryPostsSocialNotifications", params2);

                // Merge the results
                ApplicationManager.getInstance().addPostLikes((ArrayList) result.get("postLikes"));
                ApplicationManager.getInstance().addPostHugs((ArrayList) result.get("postHugs"));
                ApplicationManager.getInstance().addPostMeToos((ArrayList) result.get("postMeToos"));

            } catch (ParseException e) {
                // Keep the error for onPostExecute
                postsFound = new ArrayList<PostModel>();
                this.parseException = e;
            }

            return postsFound;
        }

        @Override
        protected void onPostExecute(List<PostModel> postsFound) {

            if(this.parseException != null) {

                // Hide loading indicator - if any!
                if(this.adapter.swipeRefreshLayout != null) {
                    this.adapter.swipeRefreshLayout.setRefreshing(false);
                    this.adapter.swipeRefreshLayout = null;
                }
                this.adapter.setLoading(false);

                // Connection killed logic
                ApplicationManager.getInstance().showConnectionError(this.context);

            } else {

                // Update
                PostFeedAdapter.this.setDataSet(postsFound);

            }
        }
    }


}
