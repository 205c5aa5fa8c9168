/*
 * Backs a feed of PostModel rows filtered by feed type, user type and a text query, loaded from
 * Parse in the background. reloadData sets the loading flag, builds a query from
 * PostModel.createNoteFeedAdapterQuery and starts a PostFeedParseQueryTask. That task empties the
 * list on the UI thread, runs the query off it, and passes the results to setDataSet, which clears
 * the loading flag and notifies the view. setFeedType swaps the feed type and reloads.
 */
package com.calmezo.airapp.data.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.calmezo.airapp.data.enums.FeedType;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.views.PostFeedItemView;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;
import java.util.List;

public class NoteFeedAdapter extends BaseParseAdapter {

    private Fragment fragment = null;
    private String queryText = null;

    private FeedType feedType = null;
    private UserType userType = null;

    /**
     * Null until the first query task starts or setDataSet runs; getCount and getItem read it
     * without a check, so a caller passing shouldLoadInitialData as false must call setDataSet or
     * reloadData before the list view asks for rows.
     */
    private List<PostModel> dataSet = null;

    public NoteFeedAdapter(Fragment fragment, Context context, FeedType feedType, UserType userType, String queryText, boolean shouldLoadInitialData) {
        super(context);

        // Initialise
        this.fragment = fragment;
        this.feedType = feedType;
        this.userType = userType;
        this.queryText = queryText;

        // Load initial data if required
        if (shouldLoadInitialData) {
            this.reloadData();
        }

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
        // Ids are positions, so an id does not stay with a post across reloads.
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
     * Reloads the Parse query.
     */
    public void reloadData() {

        // Show progress loading circle
        this.setLoading(true);

        // Fetch the parameterised query factory for this feed type
        ParseQueryAdapter.QueryFactory<PostModel> queryFactory = PostModel.createNoteFeedAdapterQuery(this.feedType, this.userType, this.queryText);

        // Create the bespoke parse query from the factory
        ParseQuery<PostModel> query = queryFactory.create();

        // Execute the query in the background!
        new PostFeedParseQueryTask().execute(query);

    }


    /* --- Feed Type --- */

    public void setFeedType(FeedType feedType) {
        this.feedType = feedType;

        // Refresh the dataset with the new feed type data
        this.reloadData();

    }


    /* --- Listview internals --- */


    public List<PostModel> getDataSet() {
        return this.dataSet;
    }

    public void setDataSet(List<PostModel> models) {
        this.dataSet = models;
        this.setLoading(false);
        this.notifyDataSetChanged();
    }


    /* --- PostFeedParseQueryTask --- */

    private class PostFeedParseQueryTask extends AsyncTask<ParseQuery<PostModel>, Void, List<PostModel>> {

        @Override
        protected void onPreExecute() {
            // Assigned directly rather than through setDataSet, so the loading flag set by
            // reloadData stays on while the query runs and the view shows no rows.
            NoteFeedAdapter.this.dataSet = new ArrayList<PostModel>();
            NoteFeedAdapter.this.notifyDataSetChanged();
        }


        @Override
        protected List<PostModel> doInBackground(ParseQuery<PostModel>... params) {

            List<PostModel> postsFound;

            // Unwrap the query
            ParseQuery<PostModel> query = params[0];

            // Execute!
            try {
                // Execute the query
                postsFound = query.find();

            } catch (ParseException e) {
                // Silent fail
                postsFound = new ArrayList<PostModel>();

            }

            // A ParseException is dropped and an empty list returned, so a failed load ends with
            // no rows and the loading flag cleared, and no error is shown.
            return postsFound;
        }

        /**
         * If several reloads overlap, the task that finishes last decides the list shown.
         */
        @Override
        protected void onPostExecute(List<PostModel> postsFound) {
            // Update
            NoteFeedAdapter.this.setDataSet(postsFound);

        }
    }


}
