/*
 * Walks through every way into the app and the launch checks that can stop it. Launching from the
 * splash screen covers log in, account creation with its embedded terms, the standalone terms
 * screen and the guided tour. It also covers push popups, moderator messages opened from a push,
 * the offline alert, and the log-out of a disabled account. Small helpers type into fields, read
 * text, search dialogs for a string and tap the screen. Tests that need an existing account sign
 * it up and log out before reaching the welcome screen. Steps that wait for the server use
 * idleUntil.
 */
package com.calmezo.airapp.entry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calmezo.airapp.AppTestCase;
import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.CreateAccountActivity;
import com.calmezo.airapp.activities.CreateAccountTermsActivity;
import com.calmezo.airapp.activities.GuidedTourActivity;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.activities.PrivacyPolicyActivity;
import com.calmezo.airapp.activities.WelcomeActivity;
import com.calmezo.airapp.data.enums.NotificationType;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.utils.DisplayManager;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Welcome, log in, create account, terms, guided tour, push, account and network checks. */
public class EntryTest extends AppTestCase {

    /**
     * Text is set straight into the EditText, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A signed-out start at the welcome screen, for a user that exists on the server. */
    private WelcomeActivity welcomeFor(String email) {
        // The account is created and then logged out, so the splash screen opens the welcome
        // screen for a user that exists on the server.
        signUp(email, "secret", UserType.USER);
        logOut();
        return launchSplash(WelcomeActivity.class);
    }

    /**
     * Both fields are filled on every call, so each call replaces whatever the last attempt typed.
     */
    private static void logIn(WelcomeActivity welcome, String email, String password) {
        type(welcome, R.id.welcome_edit_text_email, email);
        type(welcome, R.id.welcome_edit_text_password, password);
        welcome.findViewById(R.id.welcome_button_log_in).performClick();
    }

    private CreateAccountActivity join(WelcomeActivity welcome) {
        welcome.findViewById(R.id.welcome_button_join).performClick();
        return follow(CreateAccountActivity.class);
    }

    /**
     * Accepting enables the continue button, and continuing reveals the form, as
     * createAccountThenGuidedTour checks.
     */
    private static void acceptEmbeddedTerms(CreateAccountActivity activity) {
        ((RadioButton) activity.findViewById(R.id.create_account_terms_accept)).setChecked(true);
        activity.findViewById(R.id.create_account_terms_continue).performClick();
    }

    /**
     * The password is always "secret". Only the confirmation varies, which is how the mismatch
     * case is made.
     */
    private static void fillForm(CreateAccountActivity activity, String email, String confirm) {
        type(activity, R.id.create_account_edit_text_email, email);
        type(activity, R.id.create_account_edit_text_password, "secret");
        type(activity, R.id.create_account_edit_text_password_confirm, confirm);
    }

    /** Whether the dialog is showing with the given text somewhere in it. */
    private static boolean shows(Dialog dialog, int stringId) {
        // Gives false for a dismissed dialog even when it still holds the text. The text must
        // equal the whole content of one TextView.
        return dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), dialog.getContext().getString(stringId));
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // The instanceof test sits in the loop condition, so a view that is not a group skips the
        // loop and falls through to false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static void tap(Activity activity) {
        // Both events share the same down time t. The up event comes 50 ms later at the same point
        // (50, 200), which the activity sees as a tap rather than a drag.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 200, 0));
    }

    @Test
    public void logInOpensMainScreen() {
        String email = uniqueEmail();
        WelcomeActivity welcome = welcomeFor(email);
        // The welcome animation plays once
        assertTrue(ApplicationManager.getInstance().getShownWelcomeAnimation());
        // A new WelcomeActivity created after the flag is set has no animation on its content,
        // which shows the animation only runs the first time.
        assertNull(Robolectric.buildActivity(WelcomeActivity.class).create().get()
                .findViewById(R.id.welcome_layout_content).getAnimation());
        // The tour is marked as seen, so this log in goes straight to the main screen instead of
        // the guided tour.
        ApplicationManager.getInstance().setShownGuidedTour(welcome);

        logIn(welcome, email, "secret");
        idleUntil(() -> welcome.isFinishing(), WAIT);
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        follow(MainActivity.class);
    }

    @Test
    public void logInErrors() {
        String email = uniqueEmail();
        WelcomeActivity welcome = welcomeFor(email);

        // An empty email is rejected locally with the create-account missing-email message, and
        // the error panel becomes visible.
        logIn(welcome, "", "secret");
        assertEquals(welcome.getString(R.string.create_account_validation_missing_email),
                text(welcome, R.id.welcome_text_view_error));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_layout_error).getVisibility());
        logIn(welcome, email, "");
        // The empty-password check reuses the edit-account message.
        assertEquals(welcome.getString(R.string.edit_account_validation_password_missing),
                text(welcome, R.id.welcome_text_view_error));

        logIn(welcome, email, "wrong");
        String invalid = welcome.getString(R.string.welcome_validation_invalid_log_in);
        // The wrong password is refused by the server, so the test waits for the error text. The
        // user must stay signed out and the welcome screen open.
        idleUntil(() -> invalid.equals(text(welcome, R.id.welcome_text_view_error)), WAIT);
        assertNull(ParseUser.getCurrentUser());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void createAccountThenGuidedTour() {
        CreateAccountActivity activity = join(launchSplash(WelcomeActivity.class));
        View form = activity.findViewById(R.id.create_account_scroll_view);
        // The form stays hidden and continue stays disabled until the embedded terms are accepted.
        assertEquals(View.GONE, form.getVisibility());
        assertFalse(activity.findViewById(R.id.create_account_terms_continue).isEnabled());
        acceptEmbeddedTerms(activity);
        assertEquals(View.VISIBLE, form.getVisibility());

        // The terms' privacy policy link
        activity.showPrivacyPolicy();
        PrivacyPolicyActivity privacy = follow(PrivacyPolicyActivity.class);
        assertTrue(text(privacy, R.id.privacy_policy_text).contains("Privacy Policy"));
        shadowOf(privacy).clickMenuItem(android.R.id.home);
        assertTrue(privacy.isFinishing());

        // The email-in-use hint
        activity.findViewById(R.id.create_account_email_used).performClick();
        assertTrue(shows(ShadowDialog.getLatestDialog(), R.string.dialog_email_use_text));
        ShadowDialog.getLatestDialog().dismiss();

        // Validation, then sign-up
        String email = uniqueEmail();
        ((RadioButton) activity.findViewById(R.id.create_account_radio_caregiver)).setChecked(true);
        fillForm(activity, email, "other");
        activity.findViewById(R.id.create_account_button_create_account).performClick();
        // A mismatched confirmation is caught before any server call, and the error text shows the
        // mismatch message.
        assertEquals(activity.getString(R.string.create_account_validation_password_mismatch),
                text(activity, R.id.create_account_text_view_error));
        fillForm(activity, email, "secret");
        activity.findViewById(R.id.create_account_button_create_account).performClick();
        // The create screen finishes only after the server accepts the sign-up.
        idleUntil(() -> activity.isFinishing(), WAIT);
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
        assertEquals(UserType.CAREGIVER.getValue(), ParseUser.getCurrentUser().getInt("userType"));

        // First time: the guided tour, whose skip leads to the main screen
        GuidedTourActivity tour = follow(GuidedTourActivity.class);
        tour.findViewById(R.id.guided_tour_skip).performClick();
        follow(MainActivity.class);
        assertTrue(ApplicationManager.getInstance().hasShownGuidedTour(tour));
    }

    @Test
    public void createAccountRefusals() {
        String email = uniqueEmail();
        // welcomeFor has already registered this email, so sign-up with it must be refused by the
        // server.
        CreateAccountActivity activity = join(welcomeFor(email));
        acceptEmbeddedTerms(activity);
        fillForm(activity, email, "secret");

        // Group not chosen
        activity.findViewById(R.id.create_account_button_create_account).performClick();
        Dialog chooseGroup = ShadowDialog.getLatestDialog();
        assertTrue(shows(chooseGroup, R.string.dialog_choose_group_text));
        chooseGroup.dismiss();

        // Email taken
        ((RadioButton) activity.findViewById(R.id.create_account_radio_user)).setChecked(true);
        activity.findViewById(R.id.create_account_button_create_account).performClick();
        // Once a group is chosen the request reaches the server, whose refusal text contains
        // "already taken". The user stays signed out and the screen open.
        idleUntil(() -> text(activity, R.id.create_account_text_view_error).contains("already taken"), WAIT);
        assertNull(ParseUser.getCurrentUser());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void standaloneTermsAcceptOrUpCancels() {
        launchSplash(WelcomeActivity.class).findViewById(R.id.welcome_button_join).performClick();
        // The create-account screen is built from the intent that the join click started. setup()
        // runs it up to resumed, so pause().resume() later runs its resume logic again.
        ActivityController<CreateAccountActivity> createAccount = Robolectric.buildActivity(
                CreateAccountActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();

        // Accept
        createAccount.get().startActivity(new Intent(createAccount.get(), CreateAccountTermsActivity.class));
        CreateAccountTermsActivity terms = follow(CreateAccountTermsActivity.class);
        Button accept = (Button) terms.findViewById(R.id.create_account_terms_continue);
        assertFalse(accept.isEnabled());
        ((RadioButton) terms.findViewById(R.id.create_account_terms_accept)).setChecked(true);
        accept.performClick();
        // Accepting closes the terms screen and records the acceptance, and the create-account
        // screen stays open once it resumes.
        assertTrue(terms.isFinishing());
        assertTrue(ApplicationManager.getInstance().getAcceptedTermsOfUse());
        createAccount.pause().resume();
        assertFalse(createAccount.get().isFinishing());

        // Up cancels, which closes the create account screen too
        createAccount.get().startActivity(new Intent(createAccount.get(), CreateAccountTermsActivity.class));
        terms = follow(CreateAccountTermsActivity.class);
        // Home on the terms screen cancels. The create-account screen is expected to finish on its
        // next resume, since the terms were not accepted this time.
        shadowOf(terms).clickMenuItem(android.R.id.home);
        assertTrue(terms.isFinishing());
        createAccount.pause().resume();
        assertTrue(createAccount.get().isFinishing());
    }

    @Test
    public void guidedTourHasSixPagesClosesOnTheLastAndIsShownOnce() {
        String email = uniqueEmail();
        WelcomeActivity welcome = welcomeFor(email);
        logIn(welcome, email, "secret");
        idleUntil(() -> welcome.isFinishing(), WAIT);
        GuidedTourActivity tour = follow(GuidedTourActivity.class);

        ViewPager pager = (ViewPager) tour.findViewById(R.id.guided_tour_pager);
        // Six pages means indexes 0 to 5; index 3 is the fourth page and 5 is the last.
        assertEquals(6, pager.getAdapter().getCount());
        // Page 4's overlay frames the last visible row of the list
        pager.setCurrentItem(3, false);
        // The overlay is built after the page change, so the test waits up to 5000 ms for its top
        // part to exist.
        idleUntil(() -> tour.findViewById(R.id.guided_layout_top) != null, 5000);
        View row = tour.getViewByPosition(tour.getLastVisibleViewItem());
        // The top part's height is 90 dp converted to pixels plus the top of the last visible row,
        // so its lower edge lies 90 dp below that row's top.
        assertEquals((int) DisplayManager.convertDpToPixel(90, tour) + row.getTop(),
                tour.findViewById(R.id.guided_layout_top).getLayoutParams().height);

        // A tap on a page before the last does nothing; on the last page it closes the tour
        tap(tour);
        assertFalse(tour.isFinishing());
        pager.setCurrentItem(5, false);
        // Idling the main looper lets the change to the last page settle before the tap.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap(tour);
        assertTrue(tour.isFinishing());
        follow(MainActivity.class);
        // The next log in skips the tour
        assertTrue(ApplicationManager.getInstance().hasShownGuidedTour(tour));
    }

    @Test
    public void pushPopupIsShownAndModeratorMessageOpens() throws Exception {
        ParseUser user = signUp(uniqueEmail(), "secret", UserType.USER);
        // The RECEIVE broadcast carries the push payload as JSON text under com.parse.Data. The
        // popup it describes must appear when the main screen next launches.
        Intent receive = new Intent("com.parse.push.intent.RECEIVE")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.parse.Data",
                        "{\"alert\":\"News\",\"popupTitle\":\"Popup news\",\"linkTitle\":\"Read\",\"linkUrl\":\"http://example.com/\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(receive);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        launchSplash(MainActivity.class);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("Popup news", ((TextView) popup.findViewById(R.id.dialog_popup_title)).getText().toString());
        assertEquals("Read", ((Button) popup.findViewById(R.id.dialog_popup_link)).getText().toString());
        // The popup's close button must dismiss it.
        popup.findViewById(R.id.dialog_popup_close).performClick();
        assertFalse(popup.isShowing());

        // Opening a push that names a moderator message (a read one, which the launch query skips)
        String messageId = notification(user, NotificationType.DIRECT, null, true, System.currentTimeMillis(),
                ",\"message\":\"Hello\"");
        Intent open = new Intent("com.parse.push.intent.OPEN")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("com.parse.Data", "{\"alert\":\"Message\",\"moderatorMessageId\":\"" + messageId + "\"}");
        RuntimeEnvironment.getApplication().sendBroadcast(open);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Opening the push starts MainActivity, which shows the message dialog. Its open button
        // must switch to tab 3, the notifications tab.
        MainActivity opened = follow(MainActivity.class);
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        message.findViewById(R.id.dialog_moderator_message_open).performClick();
        assertEquals(3, opened.getSupportActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void offlineShowsConnectionErrorAndDisabledAccountIsLoggedOut() {
        ParseUser user = signUp(uniqueEmail(), "secret", UserType.USER);
        // The app is told it is offline before the launch. The main screen must then show the
        // connection-error alert and keep the user signed in.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        launchSplash(MainActivity.class);
        assertTrue(shows(ShadowAlertDialog.getLatestAlertDialog(), R.string.connection_error_title));
        assertNotNull(ParseUser.getCurrentUser());

        // This broadcast carries no no-connectivity extra. After it, the account is disabled on
        // the server with the master key.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        master("PUT", "/users/" + user.getObjectId(), "{\"disabled\":true}");
        // The next launch finds the account disabled. The user is logged out, and the app goes to
        // the welcome screen.
        launchSplash(MainActivity.class);
        idleUntil(() -> ParseUser.getCurrentUser() == null, WAIT);
        follow(WelcomeActivity.class);
    }
}
