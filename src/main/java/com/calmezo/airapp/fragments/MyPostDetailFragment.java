/*
 * Shows one of the user's own posts and lets them switch its privacy, delete it or open the posts
 * it inspired. The post arrives as a Parcelable in the arguments. onCreate reads it and builds the
 * notes adapter through PostDetailFragment helpers, which also draw the text and supply the flag
 * labels. onViewCreated hides the content, then either fetches fresh data in
 * InitializePageAsyncTask or, when offline, draws the local copy at once; either way,
 * updatePostContent is what reveals the content. The Back key and the up button both leave through
 * AppFragmentManager.RemoveFromStack. Deleting also notifies ApplicationManager's post-removed
 * listeners, such as the feed that opened this screen.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.enums.FlaggedStatus;
import com.calmezo.airapp.data.models.PostFlagModel;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.models.PostNoteModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.parse.ParseException;
import com.parse.ParseQueryAdapter;

/**
 * The user's own post with its notes, privacy, deletion, inspired posts and moderator flag.
 */
public class MyPostDetailFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle key for the post, written by newInstance and read in onCreate.
     */
    private static final String KEY_FRAGMENT_MY_POST_DETAIL = "KEY_FRAGMENT_MY_POST_DETAIL";

    private Context context = null;
    private PostModel postModel = null;
    /**
     * Built in onCreate, so it outlives view recreation and is attached to each new ListView.
     */
    private ParseQueryAdapter<PostNoteModel> noteAdapter = null;
    private MyPostDetailViewContainer viewContainer = null;

    public static MyPostDetailFragment newInstance(PostModel postModel) {
        MyPostDetailFragment fragment = new MyPostDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_FRAGMENT_MY_POST_DETAIL, postModel);
        fragment.setArguments(args);

        return fragment;
    }

    /************************************************************************************************/
    /* LIFE CYCLE METHODS																			*/
    /************************************************************************************************/

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance.
        this.postModel = getArguments().getParcelable(KEY_FRAGMENT_MY_POST_DETAIL);
        // context is already set here, because onAttach runs before onCreate.
        this.noteAdapter = PostDetailFragment.CreatePostNoteAdapter(this, this.context, this.postModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) this.context).setActionBarNoTabs();
        // Needed so onOptionsItemSelected receives the up button.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_my_post_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeActionBar();
        initializeLayoutContent(view);

        final MyPostDetailFragment fragment = this;
        // The root view must be focusable and focused, or it never receives the key events the
        // listener below handles.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of Back is handled and consumed; the press and all other keys
                // return false and pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    AppFragmentManager.RemoveFromStack(fragment, context);
                    return true;
                }
                return false;
            }
        });

        // Online, the task may refetch the post before drawing; offline, the copy from the
        // arguments is drawn as it is.
        if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            new InitializePageAsyncTask(this.context).execute();
        } else {
            updatePostContent();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is enabled in initializeActionBar and leaves the same way as Back.
        if (item.getItemId() == android.R.id.home) {
            AppFragmentManager.RemoveFromStack(this, this.context);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /************************************************************************************************/
    /* ON CLICK LISTENER																			*/
    /************************************************************************************************/

    @Override
    public void onClick(View view) {
        // Identity comparisons with the widgets of the current view container.
        if (view == this.viewContainer.buttonPrivate) {
            togglePrivate();
        } else if (view == this.viewContainer.buttonDelete) {
            deletePost();
        } else if (view == this.viewContainer.buttonInspired) {
            // Pushes the feed of posts inspired by this one, kept on the back stack so Back
            // returns here.
            InspiredPostFeedFragment inspiredPostFeedFragment = InspiredPostFeedFragment.newInstance(this.postModel);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
            transaction.replace(R.id.main_container, inspiredPostFeedFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /************************************************************************************************/
    /* PRIVATE METHODS  																			*/
    /************************************************************************************************/

    private void initializeActionBar() {
        ActionBar actionBar = ((ActionBarActivity) this.context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        ActionBarManager.SetCustomView(this.context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.my_post_detail_title));
    }

    private void initializeLayoutContent(View view) {
        this.viewContainer = MyPostDetailViewContainer.with(view);
        this.viewContainer.buttonPrivate.setOnClickListener(this);
        this.viewContainer.buttonDelete.setOnClickListener(this);
        this.viewContainer.buttonInspired.setOnClickListener(this);
        this.viewContainer.listViewNotes.setAdapter(this.noteAdapter);

        // Shown once the post is loaded
        this.viewContainer.layoutContent.setVisibility(View.INVISIBLE);
    }

    private void updatePostContent() {
        // Text and date are drawn by the shared PostDetailFragment helper.
        PostDetailFragment.ShowPostText(this, this.context, this.postModel, this.viewContainer.textViewText, this.viewContainer.textViewDate);
        // The counts string takes four values in this order: likes, hugs, me-toos and notes.
        this.viewContainer.textViewCounts.setText(getString(R.string.my_post_detail_counts,
                this.postModel.getLikeCount(), this.postModel.getHugCount(),
                this.postModel.getMeTooCount(), this.postModel.getNoteCount()));

        // A moderator's flag on the post
        PostFlagModel moderatorFlag = ApplicationManager.getInstance().findModeratorPostFlaggedStatus(this.postModel);
        // No moderator flag record, or one whose status is NOT_FLAGGED, hides the line; any other
        // status shows its label.
        if (moderatorFlag != null && moderatorFlag.getFlaggedStatus() != FlaggedStatus.NOT_FLAGGED) {
            this.viewContainer.textViewFlag.setText(getString(R.string.my_post_detail_flagged,
                    PostDetailFragment.GetFlaggedStatusText(this.context, moderatorFlag.getFlaggedStatus())));
            this.viewContainer.textViewFlag.setVisibility(View.VISIBLE);
        } else {
            this.viewContainer.textViewFlag.setVisibility(View.GONE);
        }

        // The posts inspired by this one
        int inspiredCount = this.postModel.getMeTooStoryCount();
        this.viewContainer.buttonInspired.setText(getString(R.string.my_post_detail_inspired, inspiredCount));
        // A count of 0 hides the button; a count of 3 shows it with 3 in its label.
        this.viewContainer.buttonInspired.setVisibility(inspiredCount > 0 ? View.VISIBLE : View.GONE);

        updatePrivateButton();
        // Reveals the content hidden by initializeLayoutContent; both the online and the offline
        // paths reach this line.
        this.viewContainer.layoutContent.setVisibility(View.VISIBLE);
    }

    private void updatePrivateButton() {
        // The label names the action, which is the opposite of the current state: a private post
        // shows make public.
        this.viewContainer.buttonPrivate.setText(getString(this.postModel.getIsPrivate()
                ? R.string.my_post_detail_make_public : R.string.my_post_detail_make_private));
    }

    /**
     * The server flips the post's private flag; the local copy follows.
     */
    private void togglePrivate() {
        // With no connection, the tap does nothing.
        if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            if (this.postModel.getIsPrivate()) {
                PostModel.SetPostPublic(this.context, this.postModel);
            } else {
                PostModel.SetPostPrivate(this.context, this.postModel);
            }
            // The local flag flips once the server call returns, which swaps the button label;
            // addUpdatedPost records the id with ApplicationManager so other screens can treat the
            // post as changed.
            this.postModel.setIsPrivate(!this.postModel.getIsPrivate());
            ApplicationManager.getInstance().addUpdatedPost(this.postModel.getObjectId());
            updatePrivateButton();
        }
    }

    private void deletePost() {
        if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            // With no connection, nothing happens. Otherwise, after the delete call, the listeners
            // (such as MyPostFeedFragment.PostRemoved) drop the post from their kept lists, and
            // then this screen closes.
            PostModel.DeletePost(this.context, this.postModel);
            ApplicationManager.getInstance().notifyPostRemoveListeners(this.postModel);
            AppFragmentManager.RemoveFromStack(this, this.context);
        }
    }

    /******************************************************************************************************
     * CLASSES AND ENUMERATIONS
     ******************************************************************************************************/

    /**
     * Fetches the post when it has no data, or when ApplicationManager marks it as changed.
     */
    private class InitializePageAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * The activity passed in at creation, used for the connection error.
         */
        private Context context = null;
        /**
         * Written on the background thread and read in onPostExecute, which runs afterwards on the
         * UI thread.
         */
        private ParseException parseException = null;

        public InitializePageAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Runs off the main thread; only a ParseException is caught, and it is kept for
                // onPostExecute.
                PostDetailFragment.FetchPostIfNeeded(postModel);
            } catch (ParseException e) {
                parseException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (parseException != null) {
                // A failed fetch shows the error, but the content is still drawn from the post as
                // it stands.
                ApplicationManager.getInstance().showConnectionError(this.context);
            }

            // The fragment may have been removed while the fetch ran; in that case its views are
            // not touched.
            if (isAdded()) {
                updatePostContent();
            }
        }
    }

    private static class MyPostDetailViewContainer {
        private LinearLayout layoutContent = null;
        private TextView textViewDate = null;
        private TextView textViewText = null;
        private TextView textViewCounts = null;
        private TextView textViewFlag = null;
        private Button buttonPrivate = null;
        private Button buttonDelete = null;
        private Button buttonInspired = null;
        private ListView listViewNotes = null;

        /**
         * Finds every widget once; each cast requires the layout's view to be of that type.
         */
        public static MyPostDetailViewContainer with(View view) {
            MyPostDetailViewContainer container = new MyPostDetailViewContainer();
            container.layoutContent = (LinearLayout) view.findViewById(R.id.my_post_detail_layout_content);
            container.textViewDate = (TextView) view.findViewById(R.id.my_post_detail_text_view_date);
            container.textViewText = (TextView) view.findViewById(R.id.my_post_detail_text_view_text);
            container.textViewCounts = (TextView) view.findViewById(R.id.my_post_detail_text_view_counts);
            container.textViewFlag = (TextView) view.findViewById(R.id.my_post_detail_text_view_flag);
            container.buttonPrivate = (Button) view.findViewById(R.id.my_post_detail_button_private);
            container.buttonDelete = (Button) view.findViewById(R.id.my_post_detail_button_delete);
            container.buttonInspired = (Button) view.findViewById(R.id.my_post_detail_button_inspired);
            container.listViewNotes = (ListView) view.findViewById(R.id.my_post_detail_list_view_notes);
            return container;
        }
    }
}
