/*
 * Shows posts matching a search built from a feed type, a user type and query text. reloadData
 * checks connectivity, sets the loading state and runs PostFeedParseQueryTask. That task empties
 * dataSet, runs the blocking find on a worker thread and passes the result to setDataSet on the
 * main thread. In this class, setDataSet is where loading ends and the view is notified, and it is
 * called offline, on success and on failure alike. Changing the feed type through setFeedType
 * starts a fresh reload.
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
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.views.PostFeedItemView;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;
import java.util.List;

public class SearchFeedAdapter extends BaseParseAdapter
{
    private Fragment fragment = null;
    /**
     * Set only in the constructor and passed unchanged into every query that reloadData builds.
     */
    private String queryText = null;

    private FeedType feedType = null;
    private UserType userType = null;

    private List<PostModel> dataSet = null;

    /**
     * With reload false dataSet stays null until reloadData or setDataSet supplies a list.
     */
    public SearchFeedAdapter(Fragment fragment, Context context, FeedType feedType, UserType userType, String queryText, boolean reload)
    {
        super(context);

        this.fragment = fragment;

        this.feedType = feedType;
        this.userType = userType;

        this.queryText = queryText;

        if (reload)
        {
            this.reloadData();
        }
    }

    @Override
    public int getCount()
    {
        return this.dataSet.size();
    }

    @Override
    public PostModel getItem(int position)
    {
        return this.dataSet.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, so an id does not follow a post across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View viewToReturn = convertView;

        // A recycled convertView is cast to PostFeedItemView below; that holds because this
        // adapter only ever creates that row type.
        if (viewToReturn == null)
        {
            viewToReturn = new PostFeedItemView(this.context);
        }

        PostModel model = this.getItem(position);

        ((PostFeedItemView) viewToReturn).updateFromModel(this.fragment, model, position);

        return viewToReturn;
    }

    public void reloadData()
    {
        //### No internet connection
        if (!ApplicationManager.getInstance().checkNetworkConnection(this.context))
        {
            // Offline, an empty list goes through setDataSet, which also clears the loading flag
            // and refreshes the view; no query runs.
            this.setDataSet(new ArrayList<PostModel>());
            return;
        }

        super.setLoading(true);

        // The factory combines the current feedType, userType and queryText, so a setFeedType call
        // changes which posts the next query fetches.
        ParseQueryAdapter.QueryFactory<PostModel> queryFactory = PostModel.createSearchFeedAdapterQuery(this.feedType, this.userType, this.queryText);
        ParseQuery<PostModel> query = queryFactory.create();

        new PostFeedParseQueryTask(this.context).execute(query);
    }

    public void setFeedType(FeedType feedType)
    {
        this.feedType = feedType;

        // The reload starts at once, so each call issues a new query even when the type is
        // unchanged.
        this.reloadData();
    }

    public List<PostModel> getDataSet()
    {
        return dataSet;
    }

    public void setDataSet(List<PostModel> dataSet)
    {
        this.dataSet = dataSet;

        super.setLoading(false);
        this.notifyDataSetChanged();
    }

    private class PostFeedParseQueryTask extends AsyncTask<ParseQuery<PostModel>, Void, List<PostModel>>
    {
        private ParseException parseException = null;
        private Context context;

        //### Constructors
        public PostFeedParseQueryTask(Context context)
        {
            this.context = context;
        }

        //### Lifecycle events
        protected void onPreExecute()
        {
            // Emptying the list before the query means the view shows nothing while loading, not
            // the previous results.
            dataSet = new ArrayList<PostModel>();
            notifyDataSetChanged();
        }

        protected List<PostModel> doInBackground(ParseQuery<PostModel>... params)
        {
            ParseQuery<PostModel> query = params[0];

            List<PostModel> postsFound = null;

            try
            {
                // find blocks until the server answers, so it runs only on this worker thread.
                postsFound = query.find();
            }
            catch (ParseException exception)
            {
                // An empty list on failure lets onPostExecute hand a non-null list to setDataSet.
                postsFound = new ArrayList<PostModel>();
                this.parseException = exception;
            }

            return postsFound;
        }

        /**
         * On error the list stays as emptied by onPreExecute, and the loading state ends.
         */
        protected void onPostExecute(List<PostModel> postsFound)
        {
            //### Connection error
            if (this.parseException != null)
            {
                //### Show connection error
                ApplicationManager.getInstance().showConnectionError(this.context);
                setDataSet(postsFound);
                return;
            }

            //### Set data set
            setDataSet(postsFound);
        }
    }
}
