/*
 * Shows one post as a tappable header above a list of related posts drawn by
 * InspiredPostFeedAdapter, and opens a detail screen for whichever post is tapped. The post
 * arrives as a Parcelable argument. In onViewCreated, when the network is available, a background
 * task fetches or refreshes the post through Parse, and only after that is the header filled and
 * shown. The adapter is built in onActivityCreated, after the view exists. onPause saves the
 * adapter's data set into the arguments bundle, so coming back to this fragment restores the list
 * instead of starting fresh. Detail screens replace the main container and go on the back stack,
 * so pressing back returns here and triggers that restore.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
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
import com.calmezo.airapp.data.adapters.InspiredPostFeedAdapter;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.calmezo.airapp.widgets.EllipsisTextView;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class InspiredPostFeedFragment extends ListFragment implements View.OnClickListener {

    /**
     * Holds the header text view and progress layout, found once in initializeLayoutContent and
     * used later by the click handler, the loading callbacks and the background task.
     */
    private static class InspiredPostFeedViewContainer  {

        EllipsisTextView textViewInspiredPost = null;
        private LinearLayout progress;

        public static InspiredPostFeedViewContainer with(View view) {
            InspiredPostFeedViewContainer instance = new InspiredPostFeedViewContainer();
            instance.textViewInspiredPost = (EllipsisTextView)view.findViewById(R.id.post_inspired_feed_text_view);
            instance.progress = (LinearLayout) view.findViewById(R.id.progress);
            return instance;
        }

    }

    /**
     * The second key stores the adapter's list between onPause and the next onActivityCreated.
     */
    private static final String KEY_FRAGMENT_INSPIRED_POST = "KEY_FRAGMENT_INSPIRED_POST";
    private static final String KEY_FRAGMENT_INSPIRED_POST_FEED_LIST = "KEY_FRAGMENT_INSPIRED_POST_FEED_LIST";

    public static InspiredPostFeedFragment newInstance(PostModel postModel) {
        InspiredPostFeedFragment instance = new InspiredPostFeedFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_FRAGMENT_INSPIRED_POST, postModel);
        instance.setArguments(args);
        return instance;
    }

    private Context context = null;
    private InspiredPostFeedViewContainer viewContainer = null;
    private InspiredPostFeedAdapter adapter = null;
    private PostModel postModel = null;
    private List<PostModel> dataSet = null;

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
            postModel = args.getParcelable(KEY_FRAGMENT_INSPIRED_POST);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The host must be a MainActivity; the action bar is switched to its no-tabs form before
        // the view is inflated.
        final MainActivity mainActivity = (MainActivity)context;
        mainActivity.setActionBarNoTabs();
        this.setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.fragment_inspired_post_feed, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.initializeFragment();
        this.initializeActionBar();
        this.initializeLayoutContent(view);

        // Focus lets the root view receive the back key; only ACTION_UP is consumed, so one press
        // removes the fragment once.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        final InspiredPostFeedFragment fragment = this;
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handle = false;
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP )
                {
                    AppFragmentManager.RemoveFromStack(fragment, context);
                    handle = true;
                }

                return handle;
            }
        } );

        // Without a connection the task never runs and the header stays invisible, because only
        // onPostExecute shows it.
        if(ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            final InitializePageAsyncTask initializeTask = new InitializePageAsyncTask(this.context);
            initializeTask.execute();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the post_feed menu items; any item other than the up arrow falls through to super
        // in onOptionsItemSelected.
        inflater.inflate(R.menu.post_feed, menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        switch (id) {
            case android.R.id.home:
                AppFragmentManager.RemoveFromStack(this, this.context);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The arguments bundle serves as storage because it outlives the view while this fragment
        // is replaced and later comes back from the back stack. The cast requires getDataSet to
        // return an ArrayList, and adapter is already set because onActivityCreated runs before
        // any pause.
        this.getArguments().putParcelableArrayList(KEY_FRAGMENT_INSPIRED_POST_FEED_LIST, (ArrayList<PostModel>)this.adapter.getDataSet());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With a saved list, the adapter gets it and false as its last argument; otherwise it gets
        // true and no list. Example: the first visit builds with true, and after opening a detail
        // and pressing back, the list saved in onPause is found and passed with false.
        if(this.getArguments() != null && this.getArguments().containsKey(KEY_FRAGMENT_INSPIRED_POST_FEED_LIST)) {
            final List<PostModel> dataSet = this.getArguments().getParcelableArrayList(KEY_FRAGMENT_INSPIRED_POST_FEED_LIST);
            this.adapter = new InspiredPostFeedAdapter(this, this.context, postModel, false);
            this.adapter.setDataSet(dataSet);
        } else {
            this.adapter = new InspiredPostFeedAdapter(this, this.context, postModel, true);
        }

        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The clicked item is read back from the list and cast, so the adapter's items must be
        // PostModel instances.
        PostModel selectedPostModel = (PostModel) getListView().getItemAtPosition(position);
        this.showPostModelDetail(selectedPostModel);
    }

    @Override
    public void onClick(View view) {
        // Only the header text view is registered with this listener, in initializeLayoutContent.
        if(view == this.viewContainer.textViewInspiredPost) {
            this.showPostModelDetail(this.postModel);
        }
    }

    /**
     * Both loading callbacks use viewContainer, so they only work after onViewCreated has run
     * initializeLayoutContent.
     */
    public void onLoaded() {
        this.viewContainer.progress.setVisibility(View.GONE);
    }

    public void onLoading() {
        this.viewContainer.progress.setVisibility(View.VISIBLE);
    }

    private void initializeFragment() {

    }

    private void initializeActionBar() {
        final ActionBar actionBar = ((ActionBarActivity)context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        ActionBarManager.SetCustomView(this.context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, "Inspired Posts");
    }

    private void initializeLayoutContent(View rootView) {
        this.viewContainer = InspiredPostFeedViewContainer.with(rootView);
        this.viewContainer.textViewInspiredPost.setOnClickListener(this);
        // Hidden until InitializePageAsyncTask finishes, so the header is never shown before
        // updatePostContent fills it.
        this.viewContainer.textViewInspiredPost.setVisibility(View.INVISIBLE);
    }

    private void updatePostContent() {

        // The resource is a format string with one slot, filled with the post text; this runs from
        // onPostExecute after the fetch attempt. SPANNABLE makes the view keep a Spannable buffer,
        // so spans can be applied to the text later.
        final SpannableString postText = new SpannableString(String.format(getString(R.string.post_inspired_feed_reference),postModel.getPostText()));
        viewContainer.textViewInspiredPost.setText(postText, TextView.BufferType.SPANNABLE);
    }

    private void showPostModelDetail(final PostModel postModel) {
        ParseUser postOwnerUser = postModel.getUser();
        // TextUtils.equals also handles null ids. The current user's own posts open
        // MyPostDetailFragment and all others open PostDetailFragment; apart from that, both
        // branches run the same transaction.
        if(TextUtils.equals(postOwnerUser.getObjectId(), ParseUser.getCurrentUser().getObjectId())) {
            final MyPostDetailFragment postDetailFragment = MyPostDetailFragment.newInstance(postModel);
            final FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            // Replacing this fragment takes it off screen, which runs onPause and saves the list;
            // addToBackStack lets back bring it back, where onActivityCreated restores that list.
            transaction.replace(R.id.main_container, postDetailFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        } else {
            final PostDetailFragment postDetailFragment = PostDetailFragment.newInstance(postModel);
            final FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            transaction.replace(R.id.main_container, postDetailFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * As an inner class, it reads and writes the fragment's postModel and viewContainer directly.
     * Network work runs in doInBackground, while UI updates and the error report wait for
     * onPostExecute on the main thread.
     */
    private class InitializePageAsyncTask extends AsyncTask<Void, Void, Void> {

        private Context context = null;
        private ParseException parseException = null;


        public InitializePageAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // In Parse, fetchIfNeeded loads the object only when its data is not yet
                // available, while fetch always reloads. An already loaded post is reloaded only
                // when ApplicationManager reports that its id needs updating.
                if(!postModel.isDataAvailable()) {
                    postModel.fetchIfNeeded();
                } else if(ApplicationManager.getInstance().postNeedsUpdating(postModel.getObjectId())){
                    postModel.fetch();
                }
            } catch (ParseException e) {
                // The exception is kept instead of shown because this runs off the main thread;
                // onPostExecute reports it.
                parseException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Nothing is shown once the user has left this screen
            if(!isAdded()) {
                return;
            }

            // After a failed fetch, the code still goes on to updatePostContent and shows the
            // header.
            if(parseException !=null)
            {
                ApplicationManager.getInstance().showConnectionError(this.context);
            }

            updatePostContent();
            viewContainer.textViewInspiredPost.setVisibility(View.VISIBLE);
        }
    }

}
