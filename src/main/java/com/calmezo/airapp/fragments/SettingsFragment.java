/*
 * Runs the settings screen, where each button hands its work to another screen or to the host
 * MainActivity. Edit account and delete account open their own fragments on the back stack.
 * Feedback and log out are delegated to MainActivity. Export fetches the current user's posts with
 * the MY_POSTS feed query, turns them into plain text and passes that text to MainActivity to send
 * by email. The context saved in onAttach is cast to MainActivity and ActionBarActivity
 * throughout, so the host must be a MainActivity, and the back key and up arrow both pop this
 * fragment through AppFragmentManager.
 */
package com.calmezo.airapp.fragments;

import android.app.Activity;
import android.content.Context;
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

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.enums.FeedType;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.utils.ActionBarManager;
import com.calmezo.airapp.utils.AppFragmentManager;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

/**
 * Settings screen opened from the post feed menu: account, data export, feedback and log out.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach, before any view or click code uses it for the activity casts.
     */
    private Context context = null;
    /**
     * Null until onViewCreated builds it; onClick compares against its buttons.
     */
    private SettingsViewContainer viewContainer = null;

    /**
     * The screen needs no arguments, so no Bundle is attached.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment instance = new SettingsFragment();
        return instance;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.setActionBarNoTabs();

        // Without this, the home (up) item would not reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initializeActionBar();
        initializeLayoutContent(view);

        // The root view must be focusable and hold focus, or the key listener below never sees the
        // back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        final SettingsFragment fragment = this;
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handle = false;
                // The fragment is popped only on ACTION_UP, so one press pops it once; the down
                // event returns false.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        AppFragmentManager.RemoveFromStack(fragment, context);
                        handle = true;
                    }
                }
                return handle;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Home is the up arrow enabled in initializeActionBar.
            case android.R.id.home:
                AppFragmentManager.RemoveFromStack(this, context);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /************************************************************************************************/
    /* ON CLICK LISTENER																			*/
    /************************************************************************************************/

    @Override
    public void onClick(View view) {
        // Views are matched by identity against viewContainer; initializeLayoutContent registers
        // this listener on all five buttons.
        MainActivity mainActivity = (MainActivity) context;
        if (view == viewContainer.buttonEditAccount) {
            showFragment(EditAccountFragment.newInstance());
        } else if (view == viewContainer.buttonDeleteAccount) {
            showFragment(DeleteAccountFragment.newInstance());
        } else if (view == viewContainer.buttonExportData) {
            exportData();
        } else if (view == viewContainer.buttonSendFeedback) {
            mainActivity.sendFeedbackEmail();
        } else if (view == viewContainer.buttonLogout) {
            mainActivity.handleLogout();
        }
    }

    /************************************************************************************************/
    /* PRIVATE METHODS  																			*/
    /************************************************************************************************/

    private void initializeActionBar() {
        ActionBar actionBar = ((ActionBarActivity) context).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        ActionBarManager.SetCustomView(context, actionBar);
        ActionBarManager.SetActionBarTitle(actionBar, getString(R.string.settings_title));
    }

    private void initializeLayoutContent(View view) {
        viewContainer = SettingsViewContainer.with(view);
        viewContainer.buttonEditAccount.setOnClickListener(this);
        viewContainer.buttonDeleteAccount.setOnClickListener(this);
        viewContainer.buttonExportData.setOnClickListener(this);
        viewContainer.buttonSendFeedback.setOnClickListener(this);
        viewContainer.buttonLogout.setOnClickListener(this);
    }

    /**
     * Fetches all of the user's posts, newest first, and hands them as text to the email export.
     */
    private void exportData() {
        // Offline, nothing is fetched and no email is started.
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            final MainActivity mainActivity = (MainActivity) context;
            // The current user's "userType" number selects the query variant together with
            // FeedType.MY_POSTS; getCurrentUser must return a logged-in user, or this line throws.
            UserType userType = UserType.fromValue(ParseUser.getCurrentUser().getInt("userType"));
            ParseQuery<PostModel> query = PostModel.createPostFeedAdapterQuery(FeedType.MY_POSTS, userType).create();
            // The callback captures mainActivity rather than checking isAdded, so it still sends
            // the export if the user leaves this screen first.
            query.findInBackground(new FindCallback<PostModel>() {
                @Override
                public void done(List<PostModel> postModels, ParseException e) {
                    if (e != null) {
                        ApplicationManager.getInstance().showConnectionError(mainActivity);
                    } else {
                        // Each post becomes its date line, its text line and a blank line; two
                        // posts give "date1\ntext1\n\ndate2\ntext2\n\n". An empty list gives an
                        // empty string, which is still passed on.
                        StringBuilder emailData = new StringBuilder();
                        for (PostModel postModel : postModels) {
                            // The date is appended in its string form, as StringBuilder does for
                            // any object.
                            emailData.append(postModel.getPostDate()).append("\n");
                            emailData.append(postModel.getPostText()).append("\n\n");
                        }
                        mainActivity.sendExportedDataToEmail(emailData.toString());
                    }
                }
            });
        }
    }

    /**
     * replace plus addToBackStack(null) lets a back-stack pop return to settings, with slide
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

    private static class SettingsViewContainer {
        private Button buttonEditAccount = null;
        private Button buttonDeleteAccount = null;
        private Button buttonExportData = null;
        private Button buttonSendFeedback = null;
        private Button buttonLogout = null;

        /**
         * Each cast must match the view type in fragment_settings, or it throws
         * ClassCastException.
         */
        public static SettingsViewContainer with(View view) {
            SettingsViewContainer instance = new SettingsViewContainer();
            instance.buttonEditAccount = (Button) view.findViewById(R.id.settings_button_edit_account);
            instance.buttonDeleteAccount = (Button) view.findViewById(R.id.settings_button_delete_account);
            instance.buttonExportData = (Button) view.findViewById(R.id.settings_button_export_data);
            instance.buttonSendFeedback = (Button) view.findViewById(R.id.settings_button_send_feedback);
            instance.buttonLogout = (Button) view.findViewById(R.id.settings_button_logout);
            return instance;
        }
    }
}
