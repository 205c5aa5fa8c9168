package com.calmezo.airapp.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calmezo.airapp.AirAppApplication;
import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.PostNotificationModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.fragments.GetHelpFragment;
import com.calmezo.airapp.fragments.MyPostFeedFragment;
import com.calmezo.airapp.fragments.PostComposeFragment;
import com.calmezo.airapp.fragments.PostFeedFragment;
import com.calmezo.airapp.fragments.PostNotificationFeedFragment;
import com.calmezo.airapp.utils.AirAppPushBroadcastReceiver;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.RefreshCallback;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Main Activity For The Application
 */
public class MainActivity extends ActionBarActivity implements ActionBar.TabListener {

    // Fragments
    private PostFeedFragment fragmentPostFeed = null;
    private MyPostFeedFragment fragmentMyPostFeed = null;
    private PostNotificationFeedFragment fragmentPostNotificationFeed = null;
    private PostComposeFragment fragmentPostCompose = null;
    private GetHelpFragment fragmentGetHelp = null;

    @Override
    public void onStart() {
        super.onStart();
        // Uncaught exceptions are reported through Flurry, and each session started here is closed
        // in onStop.
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.onStartSession(this, AirAppApplication.getFlurryApplicationKey());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Android overloaded methods
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Tab setup runs before setContentView. Selecting tab 0 calls onTabSelected, which puts a
        // fragment replace for R.id.main_container into the tab transaction.
        super.onCreate(savedInstanceState);

        // Set the orientation of the app
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Initialize any data and services
        initializeActivity();
        initializeActionBar();

        // Render the display
        setContentView(R.layout.activity_main);
        // Any pending popup is shown once and then cleared, so a later onCreate does not show it
        // again.
        initializeLayoutContent();

        // Fetch any unread messages and moderation messages
        if (ApplicationManager.getInstance().checkNetworkConnection(this)) {
            fetchUnreadMessages();
            fetchUnreadModeratorMessages();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check the user object for updates
        final Activity activity = this;
        if (ApplicationManager.getInstance().checkNetworkConnection(this)) {
            // This assumes a logged-in user, because getCurrentUser() is dereferenced without a
            // null check.
            ParseUser.getCurrentUser().refreshInBackground(new RefreshCallback() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // Check for network connection problems
                    if (e != null) {
                        ApplicationManager.getInstance().showConnectionError(activity);
                    }

                    // Check if the user has been disabled
                    if (ParseUser.getCurrentUser().getBoolean("disabled")) {
                        // handleLogout finishes this activity and opens the welcome screen.
                        handleLogout();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // ActionBar Methods

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Set the tab selected icon
        int tabPosition = tab.getPosition();
        // Each selection inflates a fresh "on" view, so the tab 3 badge has to be set again at the
        // end of this method.
        tab.setCustomView(null);
        tab.setCustomView(getSelectedViewForTab(tabPosition));

        // Reset all prior fragments so we don't have a epic backstack
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        // Render the new fragment
        fragmentTransaction.replace(R.id.main_container, getFragmentForTab(tabPosition), getFragmentTagForTab(tabPosition));

        // Update the notification badge count
        int unreadNotifications = ApplicationManager.getInstance().getNotificationBadgeCount();
        // This also restores the badge after the unselected tab was given a fresh "off" view
        // without the count.
        setNotificationBadgeCount(unreadNotifications);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // Set the tab unselected icon
        int tabIndex = tab.getPosition();
        tab.setCustomView(null);
        // Swaps in the "off" layout, which is a newly inflated view, so any badge on this tab is
        // not carried over.
        tab.setCustomView(getViewForTab(tabIndex));
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    // Application Methods

    /**
     * Overriding the attachBaseContext for calligraphy
     * @param newBase
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped so Calligraphy can apply its fonts to views inflated in this
        // activity.
        super.attachBaseContext(new CalligraphyContextWrapper(newBase));
    }

    // Support Methods

    /**
     * Update the action bar to display the tabs. If the tabs are already shown,
     * only the notification badge count is updated.
     *
     */
    public void setActionBarTabs(int tabToSelect) {
        // When tabs are already shown, tabToSelect is ignored and only the badge is refreshed.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            // Update the notification badge count
            int unreadNotifications = ApplicationManager.getInstance().getNotificationBadgeCount();
            setNotificationBadgeCount(unreadNotifications);
        } else {
            // Show the tabs in the action bar
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // We create the tabs if we have to, and select the requested tab
            if (actionBar.getTabCount() == 0) {
                // Five tabs, indexes 0 to 4, which must match the cases in getViewForTab,
                // getSelectedViewForTab and getFragmentForTab.
                for (int i = 0; i < 5; i++) {
                    ActionBar.Tab tab = actionBar.newTab();
                    tab.setCustomView(getViewForTab(i));
                    tab.setTabListener(this);
                    actionBar.addTab(tab);
                }
            }

            // Selecting a tab calls onTabSelected, which loads that tab's fragment.
            actionBar.setSelectedNavigationItem(tabToSelect);

            // Update the notification badge count
            int unreadNotifications = ApplicationManager.getInstance().getNotificationBadgeCount();
            setNotificationBadgeCount(unreadNotifications);
        }
    }

    /**
     * Update the action bar to display NO tabs. Nothing happens if tabs are already
     * the desired state.
     */
    public void setActionBarNoTabs() {
        ActionBar actionBar = getSupportActionBar();
        // Changes the mode only when needed, so repeated calls do nothing.
        if (actionBar.getNavigationMode() != ActionBar.NAVIGATION_MODE_STANDARD) {
            // Display the NO tabs action bar
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    /**
     * Update the notification badge count on the navigation tab if appropriate.
     * Nothing happens if nothing needs to be updated.
     */
    public void setNotificationBadgeCount(int unreadCount) {
        // Check if the tabs are set - if not, we don't do anything
        ActionBar actionBar = getSupportActionBar();
        if (actionBar.getTabCount() >= 3) {
            // We get the TextView Tab
            ActionBar.Tab tab = actionBar.getTabAt(PostNotificationFeedFragment.TAB);
            TextView notificationCountView = (TextView) tab.getCustomView().findViewById(R.id.tab_badge);

            // Check if we should hide the view
            if (unreadCount <= 0) {
                notificationCountView.setVisibility(View.GONE);
            } else {
                // Update the text and turn on visibility
                notificationCountView.setText(Integer.toString(unreadCount));
                notificationCountView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Initialize any Activity services and configuration
     */
    private void initializeActivity() {
    }

    /**
     * Initialize the action bar
     */
    private void initializeActionBar() {
        // Set up the action bar (tabs for this application)
        setActionBarTabs(0);
    }

    /**
     * Configure the layout and any functionality for Activity controls
     */
    private void initializeLayoutContent() {
        final ApplicationManager applicationManager = ApplicationManager.getInstance();

        if (applicationManager.hasPopupData()) {
            final HashMap<String, String> popupData = applicationManager.getPopupData();

            // A dialog with no title bar that uses the dialog_popup layout.
            final Dialog popupDialog = new Dialog(this);
            popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            popupDialog.setContentView(R.layout.dialog_popup);

            TextView popupTitleTextView = (TextView) popupDialog.findViewById(R.id.dialog_popup_title);
            Button popupLinkButton = (Button) popupDialog.findViewById(R.id.dialog_popup_link);
            Button popupDismissButton = (Button) popupDialog.findViewById(R.id.dialog_popup_close);
            View verticalSeparator = popupDialog.findViewById(R.id.dialog_popup_top_separator);

            popupTitleTextView.setText(popupData.get("popupTitle"));

            // If there is a link title, show the optional link button and separator
            if ((popupData.get("linkTitle") == null) || (popupData.get("linkTitle").length() == 0)) {
                popupLinkButton.setVisibility(View.INVISIBLE);
                verticalSeparator.setVisibility(View.INVISIBLE);
            } else {
                popupLinkButton.setText(popupData.get("linkTitle"));
                popupLinkButton.setVisibility(View.VISIBLE);
                verticalSeparator.setVisibility(View.VISIBLE);
            }

            popupDismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDialog.dismiss();
                }
            });


            popupLinkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, then opens linkUrl with whatever app handles ACTION_VIEW
                    // for it.
                    popupDialog.dismiss();

                    Uri uri = Uri.parse(popupData.get("linkUrl"));
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                }
            });

            popupDialog.show();
            // Cleared right after showing, so the popup appears at most once per set of popup
            // data.
            applicationManager.clearPopupData();
        }
    }

    /**
     * Query server for unread moderator messages
     */
    private void fetchUnreadModeratorMessages() {
        // Check if a Moderator Notification is associated with the notification that was clicked to come here.
        Intent currentIntent = this.getIntent();
        // A moderator message id in the launching intent means the user arrived from that push
        // notification.
        String moderatorMessageId = AirAppPushBroadcastReceiver.ExtractModeratorMessageId(currentIntent);

        // No notification associated, so let's check for server messages
        if (TextUtils.isEmpty(moderatorMessageId)) {
            ParseQuery<PostNotificationModel> query = PostNotificationModel.createPostNotificationUnreadModeratorMessageQuery();
            final MainActivity activity = this;
            query.getFirstInBackground(new GetCallback<PostNotificationModel>() {
                public void done(PostNotificationModel postNotificationModel, ParseException e) {
                    // Manage any errors coming from the server
                    if ((e != null) && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                        ApplicationManager.getInstance().showConnectionError(activity);
                    } else {
                        // If no error and unread messages found, render the modal dialog to the user
                        if (postNotificationModel != null) {
                            String objectId = postNotificationModel.getObjectId();
                            showUnreadModeratorMessageDialog(objectId);
                        }
                    }
                }
            });

            // We already know the message to show the user
        } else {
            // The id from the push intent is shown directly, without a server query.
            showUnreadModeratorMessageDialog(moderatorMessageId);
        }
    }

    /**
     * Query the server for the count of unread messages
     */
    private void fetchUnreadMessages() {
        ParseQuery<PostNotificationModel> query = PostNotificationModel.createPostNotificationUnreadMessageQuery();
        final MainActivity activity = this;
        query.countInBackground(new CountCallback() {
            public void done(int count, ParseException e) {
                // OBJECT_NOT_FOUND is not treated as a connection failure, so the count is still
                // passed on.
                if ((e != null) && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    ApplicationManager.getInstance().showConnectionError(activity);
                } else {
                    ApplicationManager.getInstance().setNotificationBadgeCount(activity, count);
                }
            }
        });
    }

    /**
     * Handle the logout request from the user
     */
    public void handleLogout() {
        // Log out the user
        ParseUser.logOut();

        // Return the user back to the welcome screen
        Intent welcomeActivityIntent = new Intent(this, WelcomeActivity.class);
        startActivity(welcomeActivityIntent);
        // Finishing removes MainActivity from the back stack, so Back from the welcome screen
        // cannot return to it.
        finish();
    }

    /**
     * Show the unread moderator message to the user
     * @param messageId Parse objectId for the message
     */
    protected void showUnreadModeratorMessageDialog(final String messageId) {
        final Dialog moderatorMessageDialog = new Dialog(this);
        moderatorMessageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        moderatorMessageDialog.setContentView(R.layout.dialog_moderator_message);

        Button moderatorMessageDialogIgnoreButton = (Button) moderatorMessageDialog.findViewById(R.id.dialog_moderator_message_ignore);
        Button moderatorMessageDialogOpenButton = (Button) moderatorMessageDialog.findViewById(R.id.dialog_moderator_message_open);

        moderatorMessageDialogIgnoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                moderatorMessageDialog.dismiss();
            }
        });

        moderatorMessageDialogOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message id is stored before tab 3 is selected, so it is already set when
                // that tab is loaded.
                ApplicationManager.getInstance().setModeratorMessageId(messageId);
                moderatorMessageDialog.dismiss();

                // Have the view jump to the notifications tab
                getSupportActionBar().setSelectedNavigationItem(PostNotificationFeedFragment.TAB);
            }
        });

        moderatorMessageDialog.show();
    }

    /**
     * Return the text associated with a specific tab in the tab list.
     * @param tabIndex Zero based index of the tab requested
     * @return Returns the resource id of the string for the tab
     */
    private int getTextForTab(int tabIndex) {
        int textResourceId = -1;
        switch (tabIndex) {
            case 0: {
                textResourceId = R.string.main_tab_text_posts;
                break;
            }
            case 1: {
                textResourceId = R.string.main_tab_text_my_posts;
                break;
            }
            case 2: {
                textResourceId = R.string.main_tab_text_compose;
                break;
            }
            case 3: {
                textResourceId = R.string.main_tab_text_notifications;
                break;
            }
            case 4: {
                textResourceId = R.string.main_tab_text_help;
                break;
            }
        }

        return textResourceId;
    }

    /**
     * Get the fragment for the corresponding tab index
     * @param tabIndex Zero base tab index
     * @return Fragment to associate with the tab
     */
    private Fragment getFragmentForTab(int tabIndex) {
        // Stays null for an index outside 0 to 4.
        Fragment fragment = null;

        switch (tabIndex) {
            case 0: {
                // Lazy load the fragment and save a reference
                if (fragmentPostFeed == null) {
                    fragmentPostFeed = PostFeedFragment.newInstance();
                }
                fragment = fragmentPostFeed;
                break;
            }
            case 1: {
                // Lazy load the fragment and save a reference
                if (fragmentMyPostFeed == null) {
                    fragmentMyPostFeed = MyPostFeedFragment.newInstance();
                }
                fragment = fragmentMyPostFeed;
                break;
            }
            case 2: {
                // Lazy load the fragment and save a reference
                if (fragmentPostCompose == null) {
                    // The compose tab is created with a null argument.
                    fragmentPostCompose = PostComposeFragment.newInstance(null);
                }
                fragment = fragmentPostCompose;
                break;
            }
            case 3: {
                // Lazy load the fragment and save a reference
                if (fragmentPostNotificationFeed == null) {
                    fragmentPostNotificationFeed = PostNotificationFeedFragment.newInstance();
                }
                fragment = fragmentPostNotificationFeed;
                break;
            }
            case 4: {
                // Lazy load the fragment and save a reference
                if (fragmentGetHelp == null) {
                    fragmentGetHelp = GetHelpFragment.newInstance();
                }
                fragment = fragmentGetHelp;
                break;
            }
        }

        return fragment;
    }

    /**
     * Return the Android fragment manager tag associated with a specific Tab index
     * @param tabIndex tab Index position of the desired tag
     * @return Returns the tag in String form
     */
    private String getFragmentTagForTab(int tabIndex) {
        String fragmentTag = null;
        switch (tabIndex) {
            case 0: {
                fragmentTag = "PostFeedFragmentTag";
                break;
            }
            case 1: {
                fragmentTag = "MyPostFeedFragmentTag";
                break;
            }
            case 2: {
                fragmentTag = "PostComposeFragmentTag";
                break;
            }
            case 4: {
                fragmentTag = "GetHelpFragmentTag";
                break;
            }
        }
        return fragmentTag;
    }

    /**
     * Return the tab view with the correct icon for the requested tab object
     * @param tabIndex Zero based tab index
     * @return The unselected view for the tab
     */
    private View getViewForTab(int tabIndex) {
        // Returns null for an index outside 0 to 4.
        View view = null;

        switch (tabIndex) {
            case 0: {
                view = renderTabView(R.layout.tab_all_posts_off);
                break;
            }
            case 1: {
                view = renderTabView(R.layout.tab_my_posts_off);
                break;
            }
            case 2: {
                view = renderTabView(R.layout.tab_compose_off);
                break;
            }
            case 3: {
                view = renderTabView(R.layout.tab_notifications_off);
                break;
            }
            case 4: {
                view = renderTabView(R.layout.tab_help_off);
                break;
            }
        }

        return view;
    }

    /**
     * Returns the selected ("on") tab layout for a tab index, or null outside 0 to 4.
     */
    private View getSelectedViewForTab(int tabIndex) {
        View view = null;

        switch (tabIndex) {
            case 0: {
                view = renderTabView(R.layout.tab_all_posts_on);
                break;
            }
            case 1: {
                view = renderTabView(R.layout.tab_my_posts_on);
                break;
            }
            case 2: {
                view = renderTabView(R.layout.tab_compose_on);
                break;
            }
            case 3: {
                view = renderTabView(R.layout.tab_notifications_on);
                break;
            }
            case 4: {
                view = renderTabView(R.layout.tab_help_on);
                break;
            }
        }

        return view;
    }

    private View renderTabView(int resourceId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with no parent drops the root layout params from the XML, so MATCH_PARENT is
        // set explicitly below.
        View view = inflater.inflate(resourceId, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * Pass the data via intent to an new email based on the user's configuration
     * @param emailData Formatted string data to send to theuser
     */
    public void sendExportedDataToEmail(String emailData) {
        try {
            // Create the temp file
            File path = this.getCacheDir();
            // createTempFile adds a generated part between the prefix and the suffix, so each
            // export gets a new file. It throws if the prefix is shorter than three characters.
            File file = File.createTempFile(getString(R.string.settings_export_filename), getString(R.string.settings_export_filename_extension), path);
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(emailData);
            fileWriter.flush();
            fileWriter.close();

            // Content URI for the file through the app's email content provider
            Uri uri = Uri.parse("content://com.calmezo.airapp.email.provider/" + file.getName());

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            // The recipient, subject and body are left empty for the user to fill in. Only the
            // attachment is supplied.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

            this.startActivity(Intent.createChooser(emailIntent, "Creating Email ..."));
        } catch (Exception e) {
            // Any failure while writing the file or starting the chooser is shown to the user as a
            // long toast.
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     *  Open a new email to send feedback
     */
    public void sendFeedbackEmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The feedback address is placed in the recipients field of the email.
        String aEmailList[] = { "info@feedback.example" };

        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "" );
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "" );
        // The chooser lets the user pick the email app.
        MainActivity.this.startActivity(Intent.createChooser(emailIntent, "Creating Email ..."));
    }
}
