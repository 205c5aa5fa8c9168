package com.calmezo.airapp.data.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.views.PostFeedItemView;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed of posts inspired by one post, loaded by a single Parse query off the UI thread.
 */
public class InspiredPostFeedAdapter extends BaseParseAdapter {

    /**
     * Stays null until reloadData or setDataSet runs. When the adapter is built with
     * shouldLoadInitialData false, one of them must run before the list calls getCount.
     */
    private List<PostModel> dataSet = null;
    private PostModel postModel = null;
    private Fragment fragment = null;

    /* ----- Constructors ----- */

    public InspiredPostFeedAdapter(Fragment fragment, Context context, PostModel postModel, boolean shouldLoadInitialData) {
        super(context);

        // Initialise
        this.fragment = fragment;
        this.postModel = postModel;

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

        // Exit if no internet
        if (!ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            // When offline, the list becomes empty and no background query is started.
            this.setDataSet(new ArrayList<PostModel>());
            return;
        }

        // Fetch the parameterised query factory for this feed type
        ParseQueryAdapter.QueryFactory<PostModel> queryFactory = PostModel.createPostInspiredByFeedAdapterQuery(this.postModel);

        // Create the bespoke parse query from the factory
        ParseQuery<PostModel> query = queryFactory.create();

        // Execute the query in the background!
        new PostFeedParseQueryTask(this.context).execute(query);

    }


    public List<PostModel> getDataSet() {
        return this.dataSet;
    }

    public void setDataSet(List<PostModel> models) {
        this.dataSet = models;
        this.notifyDataSetChanged();
    }


    /* --- PostFeedParseQueryTask --- */

    private class PostFeedParseQueryTask extends AsyncTask<ParseQuery<PostModel>, Void, List<PostModel>> {

        private Context context;
        private ParseException parseException;

        public PostFeedParseQueryTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            // Replaced on the UI thread before the query starts, so getCount reports 0 while it
            // runs. On failure the list stays empty.
            InspiredPostFeedAdapter.this.setDataSet(new ArrayList<PostModel>());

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
                // Keep the error for onPostExecute
                postsFound = new ArrayList<PostModel>();
                // Kept for onPostExecute, which runs on the UI thread where the error dialog can
                // be shown.
                this.parseException = e;
            }

            return postsFound;
        }

        @Override
        protected void onPostExecute(List<PostModel> postsFound) {

            // On error the result is not applied; only the connection error is shown.
            if(this.parseException != null) {

                // Display connection error
                ApplicationManager.getInstance().showConnectionError(this.context);

            } else {

                // Update
                InspiredPostFeedAdapter.this.setDataSet(postsFound);

            }
        }
    }


}
