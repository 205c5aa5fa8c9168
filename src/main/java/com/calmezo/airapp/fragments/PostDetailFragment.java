/*
 * Displays one post and lets the user react to it, add notes, flag it, hide it or block its
 * author. The post arrives through the fragment arguments. onCreate uses it to look up the user's
 * earlier flag and to build a PostUserSocialStatus and a notes adapter. onViewCreated binds the
 * views and keeps the content invisible until InitializePageAsyncTask has fetched the post and the
 * user's reactions; when offline it renders at once. Reaction buttons go through
 * PostUserSocialStatus, which reports back via UpdatePostUserSocialStatus, and saved notes come
 * back via noteSaved. Every change made here records the post's object id with
 * ApplicationManager.addUpdatedPost.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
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
import com.calmezo.airapp.data.models.PostUserSocialStatus;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.interfaces.NoteSavedListener;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.calmezo.airapp.utils.DateFormatter;
import com.calmezo.airapp.utils.PostManager;
import com.calmezo.airapp.views.PostNoteListItemView;
import com.parse.ParseException;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Another user's post with its notes, reactions, flagging, hiding, blocking and inspired posts.
 */
public class PostDetailFragment extends Fragment implements View.OnClickListener,
        PostUserSocialStatus.PostUserSocialStatusListener, NoteSavedListener {

    /**
     * Argument key under which newInstance stores the post and onCreate reads it back.
     */
    private static final String KEY_FRAGMENT_POST_DETAIL = "KEY_FRAGMENT_POST_DETAIL";

    /**
     * Set in onAttach, which runs before onCreate, so PostUserSocialStatus and the notes adapter
     * always receive the attached activity.
     */
    private Context context = null;
    private PostModel postModel = null;
    private PostUserSocialStatus postUserSocialStatus = null;
    /**
     * Null while the user has no flag on this post. flagPost replaces it with the saved flag, so a
     * second flag reuses that object instead of creating another.
     */
    private PostFlagModel postFlagModel = null;
    private ParseQueryAdapter<PostNoteModel> noteAdapter = null;
    /**
     * Built in initializeLayoutContent, so it stays null until onViewCreated; onClick and the
     * update methods depend on it.
     */
    private PostDetailViewContainer viewContainer = null;

    /**
     * Passing the post as a Parcelable argument lets the framework restore it when it recreates
     * the fragment through the no-argument constructor.
     */
    public static PostDetailFragment newInstance(PostModel postModel) {
        PostDetailFragment fragment = new PostDetailFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_FRAGMENT_POST_DETAIL, postModel);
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
        // getArguments() is only non-null when the fragment was created through newInstance.
        this.postModel = getArguments().getParcelable(KEY_FRAGMENT_POST_DETAIL);

        // The user's earlier flag on this post, if any
        this.postFlagModel = ApplicationManager.getInstance().findPostFlaggedStatus(this.postModel);
        // Passing this as the listener routes every reaction toggle back into
        // UpdatePostUserSocialStatus.
        this.postUserSocialStatus = new PostUserSocialStatus(this.context, this, this.postModel);
        // Built once per fragment instance rather than per view, and attached to the list view in
        // initializeLayoutContent.
        this.noteAdapter = CreatePostNoteAdapter(this, this.context, this.postModel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) this.context).setActionBarNoTabs();
        // Without this, the home (up) item would not reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_post_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeActionBar();
        initializeLayoutContent(view);

        final PostDetailFragment fragment = this;
        // The root view must be focusable and hold focus, or the key listener below never receives
        // the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A press sends both a down and an up event; acting only on ACTION_UP pops the
                // fragment once per press.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    AppFragmentManager.RemoveFromStack(fragment, context);
                    return true;
                }
                return false;
            }
        });

        // The post and the user's reactions are fetched off the main thread
        if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            new InitializePageAsyncTask(this.context).execute();
        } else {
            updatePostContent();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AppFragmentManager.RemoveFromStack(this, this.context);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /************************************************************************************************/
    /* LISTENERS																					*/
    /************************************************************************************************/

    @Override
    public void onClick(View view) {
        // Views are matched by identity against viewContainer, which works because
        // initializeLayoutContent registers this one listener on every button.
        if (view == this.viewContainer.buttonLike) {
            this.postUserSocialStatus.togglePostLike();
        } else if (view == this.viewContainer.buttonHug) {
            this.postUserSocialStatus.togglePostHug();
        } else if (view == this.viewContainer.buttonMeToo) {
            this.postUserSocialStatus.togglePostMeToo();
        } else if (view == this.viewContainer.buttonNote) {
            // The note screen receives this fragment and calls noteSaved on it after saving.
            showFragment(PostDetailNoteFragment.newInstance(this, this.postModel));
        } else if (view == this.viewContainer.buttonInspired) {
            // The compose screen receives this post as the one the new post is inspired by.
            showFragment(PostComposeFragment.newInstance(this.postModel));
        } else if (view == this.viewContainer.buttonFlag) {
            showFlagDialog();
        } else if (view == this.viewContainer.buttonHide) {
            hidePost();
        } else if (view == this.viewContainer.buttonBlock) {
            blockAuthor();
        }
    }

    /**
     * Called after a reaction was saved or deleted on the server; the counts are already changed.
     */
    @Override
    public void UpdatePostUserSocialStatus(PostModel postModel, boolean hasLike, boolean hasHug, boolean hasMeToo, boolean force) {
        // The id is recorded even when the fragment is detached. The buttons are updated only when
        // added, because getString needs an attached fragment.
        ApplicationManager.getInstance().addUpdatedPost(postModel.getObjectId());
        if (isAdded()) {
            updateSocialButtons(hasLike, hasHug, hasMeToo);
        }
    }

    /**
     * Called when PostDetailNoteFragment saved a note for this post.
     */
    @Override
    public void noteSaved() {
        // The count is raised locally instead of refetching the post; loadObjects reruns the notes
        // query so the new note appears in the list.
        this.postModel.setNoteCount(this.postModel.getNoteCount() + 1);
        ApplicationManager.getInstance().addUpdatedPost(this.postModel.getObjectId());
        this.noteAdapter.loadObjects();
    }

    /************************************************************************************************/
    /* PUBLIC METHODS																				*/
    /************************************************************************************************/

    /**
     * The notes of a post, newest first, each shown by a PostNoteListItemView.
     */
    public static ParseQueryAdapter<PostNoteModel> CreatePostNoteAdapter(final Fragment fragment, final Context context, PostModel postModel) {
        // A PostNoteListItemView is created only when the list has no view to recycle; a recycled
        // one is rebound to the current note through updateFromModel.
        ParseQueryAdapter<PostNoteModel> adapter = new ParseQueryAdapter<PostNoteModel>(context,
                PostNoteModel.createPostNoteAdapterQuery(postModel)) {
            @Override
            public View getItemView(PostNoteModel postNote, View view, ViewGroup parent) {
                if (view == null) {
                    view = new PostNoteListItemView(context);
                }
                ((PostNoteListItemView) view).updateFromModel(fragment, postNote);
                return view;
            }
        };
        // With pagination off, every note of the post is loaded by a single query.
        adapter.setPaginationEnabled(false);
        return adapter;
    }

    /**
     * Shows the post's styled text, whose hash tags open the search from the fragment, and its date.
     */
    public static void ShowPostText(Fragment fragment, Context context, PostModel postModel, TextView textViewText, TextView textViewDate) {
        // All style passes mark up the same SpannableString; only the hash-tag pass gets the
        // fragment, so tapping a tag can start navigation from it.
        SpannableString postText = new SpannableString(postModel.getPostText());
        PostManager.setPostStyle(context, postText);
        PostManager.setPostFirstSentenceStyle(context, postText);
        PostManager.setPostHashTagsStyle(context, fragment, postText);
        PostManager.setPostFeelingsStyle(context, postText);
        textViewText.setText(postText, TextView.BufferType.SPANNABLE);
        // Clickable spans react to taps only when the TextView uses LinkMovementMethod.
        textViewText.setMovementMethod(LinkMovementMethod.getInstance());
        textViewDate.setText(DateFormatter.FormatPostDate(postModel.getPostDate(), context));
    }

    /**
     * Fetches the post when it has no data, or when ApplicationManager marks it as changed; blocking.
     */
    public static void FetchPostIfNeeded(PostModel postModel) throws ParseException {
        // A post without data is loaded with fetchIfNeeded. One that has data but whose id
        // ApplicationManager has marked is reloaded with fetch. Both calls block, so this must run
        // off the main thread, as InitializePageAsyncTask does.
        if (!postModel.isDataAvailable()) {
            postModel.fetchIfNeeded();
        } else if (ApplicationManager.getInstance().postNeedsUpdating(postModel.getObjectId())) {
            postModel.fetch();
        }
    }

    /**
     * The reason shown for a flag; the reasons follow FlaggedStatus from INAPPROPRIATE on.
     */
    public static String GetFlaggedStatusText(Context context, FlaggedStatus flaggedStatus) {
        // The array index is the status value minus one: value 1 reads index 0. A value of 0 would
        // read index -1 and throw, so updateFlag excludes NOT_FLAGGED before calling this.
        return context.getResources().getStringArray(R.array.post_detail_flag_reasons)[flaggedStatus.getValue() - 1];
    }

    /************************************************************************************************/
    /* PRIVATE METHODS  																			*/
    /************************************************************************************************/

    private void initializeActionBar() {
        ActionBar actionBar = ((ActionBarActivity) this.context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        ActionBarManager.SetCustomView(this.context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.post_detail_title));
    }

    private void initializeLayoutContent(View view) {
        this.viewContainer = PostDetailViewContainer.with(view);
        this.viewContainer.buttonLike.setOnClickListener(this);
        this.viewContainer.buttonHug.setOnClickListener(this);
        this.viewContainer.buttonMeToo.setOnClickListener(this);
        this.viewContainer.buttonNote.setOnClickListener(this);
        this.viewContainer.buttonInspired.setOnClickListener(this);
        this.viewContainer.buttonFlag.setOnClickListener(this);
        this.viewContainer.buttonHide.setOnClickListener(this);
        this.viewContainer.buttonBlock.setOnClickListener(this);
        this.viewContainer.listViewNotes.setAdapter(this.noteAdapter);

        // Shown once the post is loaded
        this.viewContainer.layoutContent.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs after the fetch task ends, or at once when offline.
     */
    private void updatePostContent() {
        ShowPostText(this, this.context, this.postModel, this.viewContainer.textViewText, this.viewContainer.textViewDate);

        // The initial selection comes from PostUserSocialStatus, which InitializePageAsyncTask
        // fills through fetchUserSocialStatus.
        updateSocialButtons(this.postUserSocialStatus.hasPostLike(),
                this.postUserSocialStatus.hasPostHug(), this.postUserSocialStatus.hasPostMeToo());
        updateFlag();
        this.viewContainer.layoutContent.setVisibility(View.VISIBLE);
    }

    private void updateSocialButtons(boolean hasLike, boolean hasHug, boolean hasMeToo) {
        this.viewContainer.buttonLike.setSelected(hasLike);
        // Each label is a format string filled with the count held by postModel; for example, a
        // like count of 3 is substituted into post_detail_like.
        this.viewContainer.buttonLike.setText(getString(R.string.post_detail_like, this.postModel.getLikeCount()));
        this.viewContainer.buttonHug.setSelected(hasHug);
        this.viewContainer.buttonHug.setText(getString(R.string.post_detail_hug, this.postModel.getHugCount()));
        this.viewContainer.buttonMeToo.setSelected(hasMeToo);
        this.viewContainer.buttonMeToo.setText(getString(R.string.post_detail_metoo, this.postModel.getMeTooCount()));
        this.viewContainer.buttonNote.setText(getString(R.string.post_detail_note_count, this.postModel.getNoteCount()));
    }

    private void updateFlag() {
        // The label is shown only for a real flag; a null flag or NOT_FLAGGED hides it with GONE,
        // so it takes no space.
        if (this.postFlagModel != null && this.postFlagModel.getFlaggedStatus() != FlaggedStatus.NOT_FLAGGED) {
            this.viewContainer.textViewFlag.setText(getString(R.string.post_detail_flagged,
                    GetFlaggedStatusText(this.context, this.postFlagModel.getFlaggedStatus())));
            this.viewContainer.textViewFlag.setVisibility(View.VISIBLE);
        } else {
            this.viewContainer.textViewFlag.setVisibility(View.GONE);
        }
    }

    private void showFlagDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.context);
        dialogBuilder.setTitle(getString(R.string.post_detail_flag_title));
        // The items come from the same array as GetFlaggedStatusText. The dialog index starts at
        // 0, so the first item becomes fromValue(1), which GetFlaggedStatusText maps back to index
        // 0.
        dialogBuilder.setItems(R.array.post_detail_flag_reasons, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                flagPost(FlaggedStatus.fromValue(which + 1));
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * The user's flag on the post is created, or changed if there is one.
     */
    private void flagPost(FlaggedStatus flaggedStatus) {
        // Offline, the method returns with nothing saved and postFlagModel unchanged.
        if (!ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            return;
        }

        // Reusing the existing flag object means a repeated flag from this screen overwrites the
        // user's earlier flag rather than adding a second one.
        final PostFlagModel flag = (this.postFlagModel != null) ? this.postFlagModel : new PostFlagModel();
        flag.setPostModel(this.postModel);
        flag.setPostUser(ParseUser.getCurrentUser());
        flag.setFlaggedStatus(flaggedStatus);
        flag.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null) {
                    ApplicationManager.getInstance().showConnectionError(context);
                } else {
                    // The field is replaced only after a successful save.
                    postFlagModel = flag;
                    ApplicationManager.getInstance().addUpdatedPost(postModel.getObjectId());
                    // The save can finish after the user has left this screen; updateFlag calls
                    // getString, so it runs only while the fragment is added.
                    if (isAdded()) {
                        updateFlag();
                    }
                }
            }
        });
    }

    private void hidePost() {
        // Hides the post, notifies the hide listeners with the post id, then pops this screen;
        // offline, nothing happens.
        if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            PostModel.HidePost(this.context, this.postModel);
            ApplicationManager.getInstance().notifyPostHideListeners(this.postModel.getObjectId());
            AppFragmentManager.RemoveFromStack(this, this.context);
        }
    }

    private void blockAuthor() {
        if (ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            PostModel.AuthorBlock(this.context, this.postModel);
            // Block listeners receive the author's user id, not the post id.
            ApplicationManager.getInstance().notifyAuthorBlockListeners(this.postModel.getUser().getObjectId());
            AppFragmentManager.RemoveFromStack(this, this.context);
        }
    }

    /**
     * replace plus addToBackStack(null) lets a back-stack pop return to this post, with slide
     * animations.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.main_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /******************************************************************************************************
     * CLASSES AND ENUMERATIONS
     ******************************************************************************************************/

    /**
     * Fetches the post when it has no data (or ApplicationManager marks it as changed), and the
     * user's like, hug and me-too on it; both are blocking calls.
     */
    private class InitializePageAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the fragment's field of the same name; holds the activity passed by
         * onViewCreated.
         */
        private Context context = null;
        /**
         * Carries a fetch failure from the background thread to onPostExecute, where showing an
         * error on the UI is allowed.
         */
        private ParseException parseException = null;

        public InitializePageAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FetchPostIfNeeded(postModel);
            } catch (ParseException e) {
                parseException = e;
            }
            // Runs even when the post fetch failed, so the reaction state is still loaded.
            postUserSocialStatus.fetchUserSocialStatus(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An error is shown, but the content below is still rendered with whatever data is at
            // hand.
            if (parseException != null) {
                ApplicationManager.getInstance().showConnectionError(this.context);
            }

            // The task can outlive the fragment; updatePostContent needs attached views and
            // resources.
            if (isAdded()) {
                updatePostContent();
            }
        }
    }

    /**
     * Holds the views found once by id, so clicks and updates reuse them without searching the
     * layout again.
     */
    private static class PostDetailViewContainer {
        private LinearLayout layoutContent = null;
        private TextView textViewDate = null;
        private TextView textViewText = null;
        private TextView textViewFlag = null;
        private Button buttonLike = null;
        private Button buttonHug = null;
        private Button buttonMeToo = null;
        private Button buttonNote = null;
        private Button buttonInspired = null;
        private Button buttonFlag = null;
        private Button buttonHide = null;
        private Button buttonBlock = null;
        private ListView listViewNotes = null;

        /**
         * Each cast must match the view type in fragment_post_detail, or it throws
         * ClassCastException.
         */
        public static PostDetailViewContainer with(View view) {
            PostDetailViewContainer container = new PostDetailViewContainer();
            container.layoutContent = (LinearLayout) view.findViewById(R.id.post_detail_layout_content);
            container.textViewDate = (TextView) view.findViewById(R.id.post_detail_text_view_date);
            container.textViewText = (TextView) view.findViewById(R.id.post_detail_text_view_text);
            container.textViewFlag = (TextView) view.findViewById(R.id.post_detail_text_view_flag);
            container.buttonLike = (Button) view.findViewById(R.id.post_detail_button_like);
            container.buttonHug = (Button) view.findViewById(R.id.post_detail_button_hug);
            container.buttonMeToo = (Button) view.findViewById(R.id.post_detail_button_metoo);
            container.buttonNote = (Button) view.findViewById(R.id.post_detail_button_note);
            container.buttonInspired = (Button) view.findViewById(R.id.post_detail_button_inspired);
            container.buttonFlag = (Button) view.findViewById(R.id.post_detail_button_flag);
            container.buttonHide = (Button) view.findViewById(R.id.post_detail_button_hide);
            container.buttonBlock = (Button) view.findViewById(R.id.post_detail_button_block);
            container.listViewNotes = (ListView) view.findViewById(R.id.post_detail_list_view_notes);
            return container;
        }
    }
}
