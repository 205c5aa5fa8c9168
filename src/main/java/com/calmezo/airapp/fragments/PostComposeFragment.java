/*
 * Writes and saves a new post, either as a tab or pushed from the post that inspired it, which
 * newInstance places in the arguments. The typed text is trimmed, joined with the chosen feelings
 * and validated; it is then given hashtags and zero counts and saved in the background with Parse.
 * Feelings are picked on a pushed PostComposeFeelingFragment that calls back into
 * feelingItemsSelected. The selection is kept in a field and drawn when the view is rebuilt on
 * return. After a save, a red-flag keyword in the text opens the get help now screen; otherwise a
 * pushed compose screen closes itself. Only the pushed mode hides the tabs, shows the up button
 * and handles Back itself.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.constants.PostModelConstants;
import com.calmezo.airapp.data.enums.ApprovedStatus;
import com.calmezo.airapp.data.enums.FlaggedStatus;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.FeelingModel;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.models.RedFlagKeywordModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.interfaces.FeelingItemsSelectedListener;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.calmezo.airapp.utils.KeyboardManager;
import com.calmezo.airapp.utils.ModelValidator;
import com.calmezo.airapp.utils.PostManager;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes a new post, as the third tab or pushed from a post detail that inspired it.
 */
public class PostComposeFragment extends Fragment implements View.OnClickListener, FeelingItemsSelectedListener {

    /**
     * Bundle key for the inspiring post; the stored value is null in tab mode.
     */
    private static final String KEY_FRAGMENT_INSPIRED_BY_POST = "KEY_FRAGMENT_INSPIRED_BY_POST";

    private Context context = null;
    private PostModel inspiredByPost = null;
    /**
     * Starts empty and is replaced, not edited, by the picker callback and after each save.
     */
    private List<FeelingModel> selectedFeelings = new ArrayList<FeelingModel>();
    private PostComposeViewContainer viewContainer = null;

    /**
     * The tab passes null; a post detail passes its post.
     */
    public static PostComposeFragment newInstance(PostModel inspiredByPost) {
        PostComposeFragment fragment = new PostComposeFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_FRAGMENT_INSPIRED_BY_POST, inspiredByPost);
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
        // A null post stays null here, which selects tab mode throughout the class.
        if (getArguments() != null) {
            this.inspiredByPost = getArguments().getParcelable(KEY_FRAGMENT_INSPIRED_BY_POST);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Pushed over a post detail, the tabs stay hidden
        if (this.inspiredByPost != null) {
            ((MainActivity) this.context).setActionBarNoTabs();
        }
        // Needed so onOptionsItemSelected receives the up button.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_post_compose, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeActionBar();
        initializeLayoutContent(view);

        // Back leaves a pushed compose screen
        if (this.inspiredByPost != null) {
            final PostComposeFragment fragment = this;
            // The root view must be focusable and focused to receive the Back key; this is done
            // only in pushed mode, so the tab keeps the normal Back behaviour.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        AppFragmentManager.RemoveFromStack(fragment, context);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // In tab mode, home falls through to the default handling.
        if (item.getItemId() == android.R.id.home && this.inspiredByPost != null) {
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
        if (view == this.viewContainer.buttonFeeling) {
            showFeelings();
        } else if (view == this.viewContainer.buttonPost) {
            savePost();
        }
    }

    /**
     * Arrives while the picker is shown; the feelings line is drawn again with this view.
     */
    @Override
    public void feelingItemsSelected(List<FeelingModel> selectedItems) {
        this.selectedFeelings = selectedItems;
    }

    /************************************************************************************************/
    /* PRIVATE METHODS  																			*/
    /************************************************************************************************/

    private void initializeActionBar() {
        ActionBar actionBar = ((ActionBarActivity) this.context).getSupportActionBar();
        // The up button is shown only when this screen was pushed over a post.
        actionBar.setDisplayHomeAsUpEnabled(this.inspiredByPost != null);
        actionBar.setHomeButtonEnabled(this.inspiredByPost != null);
        ActionBarManager.SetCustomView(this.context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.main_tab_text_compose));
    }

    private void initializeLayoutContent(View view) {
        this.viewContainer = PostComposeViewContainer.with(view);
        this.viewContainer.buttonFeeling.setOnClickListener(this);
        this.viewContainer.buttonPost.setOnClickListener(this);

        if (this.inspiredByPost != null) {
            // The reference line has the inspiring post's text formatted into it.
            this.viewContainer.textViewInspired.setText(
                    String.format(getString(R.string.post_inspired_feed_reference), this.inspiredByPost.getPostText()));
            this.viewContainer.textViewInspired.setVisibility(View.VISIBLE);
        }

        // Runs on every view creation, so feelings chosen on the picker show up when Back returns
        // here; an empty selection hides the line.
        if (this.selectedFeelings.size() > 0) {
            SpannableString feelings = new SpannableString(getFeelingsText());
            PostManager.setPostFeelingsStyle(this.context, feelings);
            this.viewContainer.textViewFeelings.setText(feelings, TextView.BufferType.SPANNABLE);
            this.viewContainer.textViewFeelings.setVisibility(View.VISIBLE);
        } else {
            this.viewContainer.textViewFeelings.setVisibility(View.GONE);
        }
    }

    /**
     * " feeling sad, tired" for the chosen feelings, or "" when none were chosen.
     */
    private String getFeelingsText() {
        if (this.selectedFeelings.size() == 0) {
            return "";
        }

        List<String> names = new ArrayList<String>();
        for (FeelingModel feeling : this.selectedFeelings) {
            names.add(feeling.getName());
        }
        // The leading space lets this be appended straight after the typed text in validatePost.
        return String.format(" %s %s", getString(R.string.post_compose_feeling), TextUtils.join(", ", names));
    }

    private void showFeelings() {
        KeyboardManager.HideActivityKeyboard(this.context);

        // Passes this fragment as the listener, so the picker can report the chosen feelings back.
        showFragment(PostComposeFeelingFragment.newInstance(this));
    }

    private void savePost() {
        KeyboardManager.HideActivityKeyboard(this.context);

        // Validation runs before the network check, so an empty post gets its message even when
        // offline.
        ModelValidator<PostModel> validator = validatePost();
        if (!validator.isValid()) {
            Toast.makeText(this.context, validator.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        // Without a connection nothing is saved, and the typed text stays in place.
        if (!ApplicationManager.getInstance().checkNetworkConnection(this.context)) {
            return;
        }

        final PostModel postModel = validator.getModel();
        // Checked on the full text, feelings included, before the save starts, so the callback can
        // use the result.
        final boolean hasRedFlag = hasRedFlagKeyword(postModel.getPostText());
        postModel.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // On failure, the error is shown and the form keeps its text for another try.
                if (e != null) {
                    ApplicationManager.getInstance().showConnectionError(context);
                    return;
                }

                if (inspiredByPost != null) {
                    // Updates the inspiring post's inspired count and records its id with
                    // ApplicationManager, so screens showing that post can fetch it again.
                    PostModel.UpdatePostInspiredCount(context, inspiredByPost);
                    ApplicationManager.getInstance().addUpdatedPost(inspiredByPost.getObjectId());
                }

                // The toast uses the captured context, so it appears even if the fragment has
                // left; isAdded guards only the view updates below.
                Toast.makeText(context, context.getString(R.string.post_compose_saved), Toast.LENGTH_LONG).show();
                if (!isAdded()) {
                    return;
                }
                viewContainer.editTextPost.setText("");
                selectedFeelings = new ArrayList<FeelingModel>();
                viewContainer.textViewFeelings.setVisibility(View.GONE);

                // A red-flag keyword leads to help; otherwise a pushed compose screen closes
                if (hasRedFlag) {
                    // Help is pushed on top, so the compose screen stays on the back stack beneath
                    // it.
                    showFragment(GetHelpNowFragment.newInstance());
                } else if (inspiredByPost != null) {
                    AppFragmentManager.RemoveFromStack(PostComposeFragment.this, context);
                }
            }
        });
    }

    private ModelValidator<PostModel> validatePost() {
        PostModel model = new PostModel();
        // Only the trimmed typed text decides validity; feelings alone do not make a valid post.
        String text = this.viewContainer.editTextPost.getText().toString().trim();
        ParseUser user = ParseUser.getCurrentUser();

        model.setUser(user);
        model.setUserType(UserType.fromValue(user.getInt("userType")));
        // The typed text, such as "Rough day", is followed directly by the space-led feelings
        // suffix, so the saved text and its hashtags include the feelings.
        model.setPostText(text + getFeelingsText());
        model.put(PostModelConstants.FieldHashTags, getHashTags(model.getPostText()));
        // A new post starts not approved, not flagged and public, with every count at zero.
        model.setApprovedStatus(ApprovedStatus.NOTAPPROVED);
        model.setFlaggedStatus(FlaggedStatus.NOT_FLAGGED);
        model.setIsPrivate(false);
        model.setLikeCount(0);
        model.setHugCount(0);
        model.setMeTooCount(0);
        model.setMeTooStoryCount(0);
        model.setNoteCount(0);
        if (this.inspiredByPost != null) {
            model.setInspiredByPost(this.inspiredByPost);
        }

        // The model is built even when the post is invalid; savePost reads it only after isValid()
        // is true.
        if (TextUtils.isEmpty(text)) {
            return new ModelValidator<>(model, false, getString(R.string.post_compose_validation_missing_text));
        }

        return new ModelValidator<>(model, true, null);
    }

    /**
     * Each #tag in the text as search looks for it: from its '#' to the next space, without the
     * punctuation PostManager drops, lower case with one leading '#'. "#Calm, #a#B" gives
     * "#calm" and "#ab". Feelings written as #tags are found too.
     */
    private List<String> getHashTags(String text) {
        List<String> hashTags = new ArrayList<String>();
        // Splits on runs of whitespace; a leading blank gives an empty first word, which has no
        // '#' and is skipped.
        for (String word : text.split("\\s+")) {
            // Only the first '#' matters, and the text before it is dropped, so "x#Hi!" becomes
            // "#hi".
            int index = word.indexOf('#');
            if (index < 0) {
                continue;
            }
            String hashTag = word.substring(index).toLowerCase()
                    .replace("#", "").replace(".", "").replace("!", "").replace(",", "");
            // A word of only '#' and stripped punctuation gives an empty tag and is skipped; tags
            // that match after lower-casing are kept once, so "#Calm" and "#calm." give a single
            // "#calm".
            if (hashTag.length() > 0 && !hashTags.contains("#" + hashTag)) {
                hashTags.add("#" + hashTag);
            }
        }
        return hashTags;
    }

    private boolean hasRedFlagKeyword(String text) {
        // The match is a case-insensitive substring test, so the keyword "sad" also matches
        // "Sadly"; keywords with empty names are skipped.
        String lowerText = text.toLowerCase();
        for (RedFlagKeywordModel keyword : ApplicationManager.getInstance().getDataSetRedFlagKeywords()) {
            if (!TextUtils.isEmpty(keyword.getName()) && lowerText.contains(keyword.getName().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces main_container and adds to the back stack, so Back returns to this screen, whose
     * view is then rebuilt from the fields.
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

    private static class PostComposeViewContainer {
        private TextView textViewInspired = null;
        private EditText editTextPost = null;
        private TextView textViewFeelings = null;
        private Button buttonFeeling = null;
        private Button buttonPost = null;

        /**
         * Finds each widget once; the casts require the layout's views to be of these types.
         */
        public static PostComposeViewContainer with(View view) {
            PostComposeViewContainer container = new PostComposeViewContainer();
            container.textViewInspired = (TextView) view.findViewById(R.id.post_compose_text_view_inspired);
            container.editTextPost = (EditText) view.findViewById(R.id.post_compose_edit_text);
            container.textViewFeelings = (TextView) view.findViewById(R.id.post_compose_text_view_feelings);
            container.buttonFeeling = (Button) view.findViewById(R.id.post_compose_button_feeling);
            container.buttonPost = (Button) view.findViewById(R.id.post_compose_button_post);
            return container;
        }
    }
}
