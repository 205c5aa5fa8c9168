/*
 * Loads the current notification list from Parse off the main thread and shows it in a list, one
 * PostNotificationFeedItemView per entry. reloadData checks connectivity, marks the base adapter
 * as loading, remembers an optional pull-to-refresh layout and starts
 * NotificationFeedParseQueryTask. That task empties dataSet before querying and, on success, hands
 * the result to setDataSet. setDataSet sorts the list, stops the refresh spinner, counts unread
 * entries and pushes that count to the badge through ApplicationManager. The swipeRefreshLayout
 * field is state shared between reloadData and the task's callbacks, and it is cleared once a
 * refresh ends.
 */
package com.calmezo.airapp.data.adapters;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.models.PostNotificationModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.views.PostNotificationFeedItemView;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PostNotificationFeedAdapter extends BaseParseAdapter
{
    private Fragment fragment = null;
    private Context context = null;
    private List<PostNotificationModel> dataSet = null;
    /**
     * Holds a layout only while a reload that was given one is in flight; setDataSet and the
     * task's error path stop its spinner and set the field back to null.
     */
    private SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * With reload false no query runs, and dataSet stays null until reloadData or setDataSet
     * supplies a list.
     */
    public PostNotificationFeedAdapter(Fragment fragment, Context context, boolean reload)
    {
        super(context);

        this.fragment = fragment;
        this.context = context;

        if (reload)
        {
            // Passing null means there is no spinner to stop when the load finishes.
            reloadData(null);
        }
    }

    @Override
    public int getCount()
    {
        return this.dataSet.size();
    }

    @Override
    public PostNotificationModel getItem(int position)
    {
        return this.dataSet.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, so an id is not stable across reloads or re-sorts.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View viewToReturn = convertView;

        // A recycled convertView is cast to PostNotificationFeedItemView below; that holds because
        // this adapter only ever creates that row type.
        if (viewToReturn == null)
        {
            viewToReturn = new PostNotificationFeedItemView(this.context);
        }

        PostNotificationModel model = this.getItem(position);

        ((PostNotificationFeedItemView) viewToReturn).updateFromModel(model, position);

        return viewToReturn;
    }

    public void reloadData(SwipeRefreshLayout swipeRefreshLayout)
    {
        //### No internet connection
        if (!ApplicationManager.getInstance().checkNetworkConnection(this.context))
        {
            // Offline: an empty list keeps getCount valid. No query runs and the loading flag is
            // left untouched; a pull-to-refresh spinner is stopped.
            this.dataSet = new ArrayList<PostNotificationModel>();
            if (swipeRefreshLayout != null)
            {
                swipeRefreshLayout.setRefreshing(false);
            }
            this.notifyDataSetChanged();
            return;
        }

        super.setLoading(true);
        // Stored so the asynchronous callbacks can stop this particular spinner later; a null here
        // replaces any earlier layout.
        this.swipeRefreshLayout = swipeRefreshLayout;

        // The query is built on the calling thread and handed to execute, so the background task
        // only has to run it.
        ParseQueryAdapter.QueryFactory<PostNotificationModel> queryFactory = PostNotificationModel.createPostNotificationFeedAdapterQuery();
        ParseQuery<PostNotificationModel> query = queryFactory.create();

        //### Run in a background thread
        new NotificationFeedParseQueryTask(this.context, this).execute(query);
    }

    public List<PostNotificationModel> getDataSet()
    {
        return dataSet;
    }

    public void setDataSet(List<PostNotificationModel> dataSet)
    {
        //### Set properties
        this.dataSet = dataSet;
        // Sorting before notifyDataSetChanged means the list never shows the unsorted order.
        this.sortDataSet();

        //### Update UI
        if (this.swipeRefreshLayout != null)
        {
            this.swipeRefreshLayout.setRefreshing(false);
            this.swipeRefreshLayout = null;
        }

        // Go through the notifications for this user, and update the notification badge
        int badgeCount = 0;

        // Example: three notifications whose read flags are true, false and false give a badge
        // count of 2.
        for (PostNotificationModel postNotificationModel : this.dataSet)
        {
            if (!postNotificationModel.getRead())
            {
                badgeCount ++;
            }
        }

        super.setLoading(false);
        this.notifyDataSetChanged();

        // The cast requires the adapter's context to be a MainActivity; any other context throws
        // ClassCastException here, after the list has already been updated.
        ApplicationManager.getInstance().setNotificationBadgeCount((MainActivity) this.context, badgeCount);
    }

    private void sortDataSet()
    {
        // Sorting and then reversing gives the reverse of PostNotificationModel's compareTo order;
        // elements ordered a, b, c end up as c, b, a.
        Collections.sort(this.dataSet);
        Collections.reverse(this.dataSet);
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground on a worker thread,
     * so only the blocking find leaves the UI thread.
     */
    private class NotificationFeedParseQueryTask extends AsyncTask<ParseQuery<PostNotificationModel>, Void, List<PostNotificationModel>>
    {
        private Context context = null;
        private PostNotificationFeedAdapter adapter = null;
        /**
         * Written on the worker thread and read in onPostExecute, so a failed query can be told
         * apart from an empty result.
         */
        private ParseException parseException = null;

        //### Constructors
        public NotificationFeedParseQueryTask(Context context, PostNotificationFeedAdapter adapter)
        {
            this.context = context;
            this.adapter = adapter;
        }

        //### Lifecycle events
        protected void onPreExecute()
        {
            // Emptying the list before the query means the view shows nothing while loading, not
            // stale items.
            dataSet = new ArrayList<PostNotificationModel>();
            notifyDataSetChanged();
        }

        protected List<PostNotificationModel> doInBackground(ParseQuery<PostNotificationModel>... params)
        {
            ParseQuery<PostNotificationModel> query = params[0];

            List<PostNotificationModel> notificationsFound = null;

            try
            {
                // find blocks until the server answers, which is why it runs here and not on the
                // main thread.
                notificationsFound = query.find();
            }
            catch (ParseException exception)
            {
                this.parseException = exception;
                // Returning an empty list on failure means onPostExecute never receives null.
                notificationsFound = new ArrayList<PostNotificationModel>();
            }

            return notificationsFound;
        }

        protected void onPostExecute(List<PostNotificationModel> notificationsFound)
        {
            //### Connection error
            if (this.parseException != null)
            {
                // The error path repeats setDataSet's cleanup without calling it, so the list
                // stays empty and the badge count is left unchanged.
                if (adapter.swipeRefreshLayout != null)
                {
                    adapter.swipeRefreshLayout.setRefreshing(false);
                    adapter.swipeRefreshLayout = null;
                }
                adapter.setLoading(false);

                //### Show connection error
                ApplicationManager.getInstance().showConnectionError(this.context);
                return;
            }

            //### Set data set
            setDataSet(notificationsFound);
        }
    }
}
