/*
 * Drives the help tab and the settings screens through the real activity against the local server,
 * with each test signing up a fresh user, launching from the splash screen and then tapping
 * through fragments. Waiting for async results goes through idleUntil, which polls a condition
 * until WAIT runs out. Started intents are read from the application's shadow, so each test takes
 * its intents in the order they were fired. The private helpers open settings from the feed menu,
 * fill the edit-account form, and check dial and welcome intents.
 */
package com.calmezo.airapp.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.calmezo.airapp.AppTestCase;
import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.activities.WelcomeActivity;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.fragments.DeleteAccountFragment;
import com.calmezo.airapp.fragments.EditAccountFragment;
import com.calmezo.airapp.fragments.FaqFragment;
import com.calmezo.airapp.fragments.GetHelpFragment;
import com.calmezo.airapp.fragments.GetHelpNowFragment;
import com.calmezo.airapp.fragments.PostFeedFragment;
import com.calmezo.airapp.fragments.SettingsFragment;
import com.calmezo.airapp.views.FaqListItemChildView;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * The help tab (FAQ, get help now) and settings (edit and delete account, export, feedback, log
 * out), each from SplashActivity against the local server.
 */
public class HelpTest extends AppTestCase {

    // A FAQ section opens, an answer expands, Up returns; the helplines are dialled
    @Test
    public void helpTabShowsFaqAnswersAndDialsHelplines() {
        signUp(uniqueEmail(), PASSWORD, UserType.USER);
        main = launchSplash(MainActivity.class);
        // Navigation item 4 is the help tab, and GetHelpFragment must be the fragment shown there.
        main.getSupportActionBar().setSelectedNavigationItem(4);
        View help = shown(GetHelpFragment.class).getView();
        ViewGroup sections = (ViewGroup) help.findViewById(R.id.get_help_layout_sections);
        // Child 1 of the sections layout is expected to be the "Your account" section, and that
        // same child is then clicked to open its FAQ.
        assertEquals("Your account", text(sections.getChildAt(1), R.id.faq_section_item_text));
        assertTrue(sections.getChildAt(1).performClick());

        Fragment faq = shown(FaqFragment.class);
        // Fails with a NullPointerException if the FAQ was opened without an arguments bundle, and
        // otherwise checks that the bundle holds no file descriptors.
        assertFalse(faq.getArguments().hasFileDescriptors());
        ExpandableListView list = (ExpandableListView) faq.getView().findViewById(R.id.faq_list_view);
        // The list fills asynchronously, so the test waits for three group rows before clicking
        // the first one.
        idleUntil(() -> list.getChildCount() == 3, WAIT);
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
        // Expanding group 0 inserts its child view at position 1, which is why the answer text is
        // read from child 1.
        idleUntil(() -> list.getChildAt(1) instanceof FaqListItemChildView, WAIT);
        assertEquals("Open Settings from the posts tab and choose Edit account.", text(list.getChildAt(1), R.id.faq_detail));

        // Up is sent straight to the fragment's menu handler to check that it returns to
        // GetHelpFragment.
        faq.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        help = shown(GetHelpFragment.class).getView();
        click(help, R.id.get_help_button_get_help_now);
        View now = shown(GetHelpNowFragment.class).getView();
        assertEquals("tel:18009506264", dialled(now, R.id.get_help_now_nami_helpline));
        assertEquals("tel:18002738255", dialled(now, R.id.get_help_now_lifeline));
    }

    // Edit account rejects an empty password and a mismatched confirmation, then changes email
    // and group with the dialog, the CHANGE_GROUP notification and a reset of the feed's cache
    @Test
    public void editAccountChangesEmailAndGroup() throws Exception {
        ParseUser user = signUp(uniqueEmail(), PASSWORD, UserType.USER);
        // The feed needs at least one post so that it loads a list, and that list is the cache
        // this test later expects to be cleared.
        masterPost(user.getObjectId(), 1, 1, false, "Cached", "");
        main = launchSplash(MainActivity.class);
        PostFeedFragment feed = (PostFeedFragment) shown(PostFeedFragment.class);
        idleUntil(() -> feed.getListAdapter() != null && feed.getListAdapter().getCount() > 0, WAIT);
        View edit = settings(R.id.settings_button_edit_account, EditAccountFragment.class);
        assertTrue(feed.getArguments().containsKey("KEY_FRAGMENT_POST_FEED_LIST"));

        assertEquals(user.getEmail(), text(edit, R.id.edit_account_edit_text_email));
        // Both fields are empty, so the save is expected to stop at the missing-password check
        // before any server call.
        save(edit, "", "");
        assertEquals(main.getString(R.string.edit_account_validation_password_missing), text(edit, R.id.edit_account_text_view_error));
        // The passwords differ, so the mismatch message must replace the missing-password one.
        save(edit, PASSWORD, "other");
        assertEquals(main.getString(R.string.edit_account_validation_password_mismatch), text(edit, R.id.edit_account_text_view_error));

        String email = uniqueEmail();
        ((EditText) edit.findViewById(R.id.edit_account_edit_text_email)).setText(email);
        edit.findViewById(R.id.edit_account_radio_caregiver).performClick();
        save(edit, PASSWORD, PASSWORD);
        View error = edit.findViewById(R.id.edit_account_layout_error);
        // The save either fails, which shows the error layout, or succeeds, which shows the
        // change-group dialog, so the wait ends on whichever comes first.
        idleUntil(() -> error.getVisibility() == View.VISIBLE || changeGroupDialog() != null, WAIT);
        // The error text is used as the failure message, so a server error is shown if the save
        // failed.
        assertEquals(text(edit, R.id.edit_account_text_view_error), View.GONE, error.getVisibility());
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        assertEquals(UserType.CAREGIVER.getValue(), ParseUser.getCurrentUser().getInt("userType"));
        assertFalse(feed.getArguments().containsKey("KEY_FRAGMENT_POST_FEED_LIST"));
        String where = URLEncoder.encode("{\"user\":" + pointer("_User", user.getObjectId()) + ",\"notificationType\":8}", "UTF-8");
        idleUntil(() -> master("GET", "/classes/PostNotification?where=" + where, null).optJSONArray("results").length() == 1, WAIT);
        logOut();
        // Logging in with the new email must yield the same objectId, which proves the username
        // was changed in place and no new account was created.
        assertEquals(user.getObjectId(), ParseUser.logIn(email, PASSWORD).getObjectId());
    }

    // Delete account reports an empty and a wrong password, then deletes with the right one
    @Test
    public void deleteAccountChecksPasswordAndReturnsToWelcome() throws Exception {
        ParseUser user = signUp(uniqueEmail(), PASSWORD, UserType.USER);
        main = launchSplash(MainActivity.class);
        View delete = settings(R.id.settings_button_delete_account, DeleteAccountFragment.class);
        View error = delete.findViewById(R.id.delete_account_layout_error);

        click(delete, R.id.delete_account_button_delete);
        // An empty password on the delete screen reuses the edit-account "password missing"
        // string.
        assertEquals(main.getString(R.string.edit_account_validation_password_missing), text(delete, R.id.delete_account_text_view_error));
        ((EditText) delete.findViewById(R.id.delete_account_edit_text_password)).setText("wrong1");
        click(delete, R.id.delete_account_button_delete);
        // The wrong password is checked on the server, so right after the click the error is still
        // hidden and only appears after idling.
        assertEquals(View.GONE, error.getVisibility());
        idleUntil(() -> error.getVisibility() == View.VISIBLE, WAIT);
        assertFalse(text(delete, R.id.delete_account_text_view_error).isEmpty());
        // A failed delete must leave the session logged in.
        assertNotNull(ParseUser.getCurrentUser());

        ((EditText) delete.findViewById(R.id.delete_account_edit_text_password)).setText(PASSWORD);
        click(delete, R.id.delete_account_button_delete);
        // A successful delete finishes MainActivity, and the test waits for that before checking
        // the welcome intent.
        idleUntil(main::isFinishing, WAIT);
        assertWelcome();
        String where = URLEncoder.encode("{\"objectId\":\"" + user.getObjectId() + "\"}", "UTF-8");
        // A master-key query for the user's objectId must return no rows, which proves the user
        // row was removed on the server.
        assertEquals(0, master("GET", "/users?where=" + where, null).getJSONArray("results").length());
    }

    // The export's content URI holds the user's posts; feedback opens the mail chooser;
    // log out returns to the welcome screen
    @Test
    public void settingsExportsPostsSendsFeedbackAndLogsOut() throws Exception {
        ParseUser user = signUp(uniqueEmail(), PASSWORD, UserType.USER);
        masterPost(user.getObjectId(), 1, 0, true, "My exported post", "");
        main = launchSplash(MainActivity.class);
        View settings = settings(0, SettingsFragment.class);

        click(settings, R.id.settings_button_export_data);
        Intent[] chooser = new Intent[1];
        // The lambda assigns into a one-element array because a captured local must be effectively
        // final, and the chooser intent is needed after the wait.
        idleUntil(() -> (chooser[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, WAIT);
        // The export is started as a chooser that wraps the real send intent in EXTRA_INTENT, and
        // the content URI is that intent's EXTRA_STREAM.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calmezo.airapp.email.provider", uri.getAuthority());
        InputStream in = main.getContentResolver().openInputStream(uri);
        // The "\A" delimiter makes Scanner return the whole stream as one token, so the check
        // covers the entire exported file.
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("My exported post"));

        click(settings, R.id.settings_button_send_feedback);
        // Feedback starts its chooser at once, with no wait, so it is the next started activity
        // after the export chooser.
        Intent feedback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, feedback.getAction());
        send = feedback.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("info@feedback.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Logging out finishes the activity and starts WelcomeActivity, and it clears ParseUser's
        // current user.
        click(settings, R.id.settings_button_logout);
        assertWelcome();
        assertNull(ParseUser.getCurrentUser());
    }

    /** Opens settings from the feed's menu, then the entry (0: none); returns the shown view. */
    private View settings(int entry, Class<? extends Fragment> type) {
        // Settings can only be reached from the feed's menu, so the feed must be shown first.
        shown(PostFeedFragment.class);
        shadowOf(main).clickMenuItem(Menu.FIRST + 1);
        View settings = shown(SettingsFragment.class).getView();
        // An entry of 0 stands for "stay on settings" because no view id is 0.
        if (entry == 0) {
            return settings;
        }
        click(settings, entry);
        return shown(type).getView();
    }

    /**
     * Returns the latest dialog only when it is showing and holds the change-group OK button, and
     * null otherwise, so idleUntil can poll it as a condition.
     */
    private static Dialog changeGroupDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.dialog_change_group_ok) != null ? dialog : null;
    }

    /**
     * Sets both password fields, even when empty, and taps save, so each call fully replaces what
     * the previous one typed.
     */
    private void save(View edit, String password, String confirm) {
        ((EditText) edit.findViewById(R.id.edit_account_edit_text_password)).setText(password);
        ((EditText) edit.findViewById(R.id.edit_account_edit_text_password_confirm)).setText(confirm);
        click(edit, R.id.edit_account_button_save);
    }

    /**
     * Taps a helpline button and returns the data URI of the ACTION_DIAL intent it started, which
     * is a tel: URI.
     */
    private String dialled(View now, int id) {
        click(now, id);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        return intent.getDataString();
    }

    /**
     * Expects WelcomeActivity to be the next started intent, so any intent fired earlier in the
     * test must already have been consumed.
     */
    private void assertWelcome() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

}
