/*
 * Tests the post flows end to end, so several users sign up in turn, each session creates posts
 * through the client SDK, and the master key approves them, seeds rows and checks server state.
 * After setup, start launches the app as the last signed-up user, and tabs, list taps and pickers
 * drive the fragments while idleUntil polls both the UI and the server. The helpers share main,
 * which showTab, assertResults and pressBack use, and they read server rows through rows, which
 * builds a where clause on one key. Detail screens count as ready only once their content layout
 * is visible.
 */
package com.calmezo.airapp.posts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calmezo.airapp.AppTestCase;
import com.calmezo.airapp.R;
import com.calmezo.airapp.data.enums.ApprovedStatus;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.fragments.GetHelpNowFragment;
import com.calmezo.airapp.fragments.InspiredPostFeedFragment;
import com.calmezo.airapp.fragments.MyPostDetailFragment;
import com.calmezo.airapp.fragments.MyPostFeedFragment;
import com.calmezo.airapp.fragments.PostComposeFeelingFragment;
import com.calmezo.airapp.fragments.PostComposeFragment;
import com.calmezo.airapp.fragments.PostDetailFragment;
import com.calmezo.airapp.fragments.PostDetailNoteFragment;
import com.calmezo.airapp.fragments.PostFeedFragment;
import com.calmezo.airapp.fragments.PostNotificationFeedFragment;
import com.calmezo.airapp.fragments.SearchFeedFragment;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * My posts, compose, post details, search and inspired posts from SplashActivity against the local
 * server: users of one group reacting to each other's posts, approved through the master key.
 */
public class PostsTest extends AppTestCase {

    /**
     * Item id handed to the feeling and note pickers' menu handler to confirm the picked rows.
     */
    private static final int MENU_DONE = 1;

    @Test
    public void myPostsTabListsOnlyTheUsersPostsAndOpensTheirDetail() throws Exception {
        // The first user's post must not appear, because the second sign-up makes a different user
        // current before its own posts are made.
        signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        post("Someone else's post", true);
        signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        PostModel approved = post("My approved post", true);
        PostModel pending = post("My pending post", false);
        start();

        MyPostFeedFragment feed = (MyPostFeedFragment) showTab(1, MyPostFeedFragment.class);
        idleUntil(() -> feed.getListAdapter() != null && feed.getListAdapter().getCount() == 2, WAIT);
        // The pending post, saved last, is expected first, so the tab lists the owner's unapproved
        // posts too, newest first.
        assertEquals(pending.getObjectId(), item(feed.getListAdapter(), 0).getObjectId());
        assertEquals(approved.getObjectId(), item(feed.getListAdapter(), 1).getObjectId());

        clickPost(feed, pending.getObjectId());
        View detail = shownContent(MyPostDetailFragment.class, R.id.my_post_detail_layout_content);
        assertEquals("My pending post", text(detail, R.id.my_post_detail_text_view_text));
    }

    // The text, the chosen feelings and the hashtags written on save
    @Test
    public void composeSavesTextFeelingsAndHashtagsForApproval() throws Exception {
        ParseUser user = signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        start();
        PostComposeFragment compose = (PostComposeFragment) showTab(2, PostComposeFragment.class);
        ((EditText) compose.getView().findViewById(R.id.post_compose_edit_text)).setText("Rough day at work #Calm, #a#B");

        click(compose.getView(), R.id.post_compose_button_feeling);
        PostComposeFeelingFragment feelings = (PostComposeFeelingFragment) shown(PostComposeFeelingFragment.class);
        // checkRow ticks the checkbox directly, because the picker rows are built from the adapter
        // rather than laid out.
        checkRow(feelings.getListView(), "#Sad");
        feelings.onOptionsItemSelected(new RoboMenuItem(MENU_DONE));
        View view = shown(PostComposeFragment.class).getView();
        assertEquals(" feeling #Sad", text(view, R.id.post_compose_text_view_feelings));

        click(view, R.id.post_compose_button_post);
        idleUntil(() -> string(R.string.post_compose_saved).equals(ShadowToast.getTextOfLatestToast()), WAIT);
        JSONArray posts = postsOf(user.getObjectId());
        assertEquals(1, posts.length());
        JSONObject saved = posts.getJSONObject(0);
        assertEquals("Rough day at work #Calm, #a#B feeling #Sad", saved.getString("text"));
        // Tags are lowercased, a trailing comma is dropped, and "#a#B" is merged into one tag
        // "#ab"; the feeling's tag comes last, after the text's own tags.
        assertEquals("[\"#calm\",\"#ab\",\"#sad\"]", saved.getJSONArray("hashtags").toString());
        // A post saved from compose is not approved, so it waits for moderation.
        assertEquals(ApprovedStatus.NOTAPPROVED.getValue(), saved.getInt("approvedStatus"));
    }

    // Empty text is refused; a red-flag keyword leads to the help screen
    @Test
    public void composeRefusesEmptyTextAndRoutesRedFlagsToHelp() throws Exception {
        ParseUser user = signUp(uniqueEmail(), PASSWORD, UserType.USER);
        start();
        PostComposeFragment compose = (PostComposeFragment) showTab(2, PostComposeFragment.class);
        EditText editText = (EditText) compose.getView().findViewById(R.id.post_compose_edit_text);

        editText.setText("   ");
        click(compose.getView(), R.id.post_compose_button_post);
        assertEquals(string(R.string.post_compose_validation_missing_text), ShadowToast.getTextOfLatestToast());
        assertEquals(0, postsOf(user.getObjectId()).length());

        editText.setText("Some nights I want to die");
        click(compose.getView(), R.id.post_compose_button_post);
        shown(GetHelpNowFragment.class);
        // The red-flag text is still saved once while the help screen is shown.
        assertEquals(1, postsOf(user.getObjectId()).length());
    }

    // Another user likes, hugs, me-toos, notes and flags the post; the owner sees it
    @Test
    public void postDetailReactionsNotesAndFlagReachTheOwner() throws Exception {
        String ownerEmail = uniqueEmail();
        signUp(ownerEmail, PASSWORD, UserType.CAREGIVER);
        PostModel post = post("A hard week. Still here", true);
        // The reader is signed up last, so start() runs as the reader and the owner's post appears
        // in the reader's feed.
        ParseUser reader = signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        start();

        View detail = openFromFeed(post);
        for (int id : new int[] {R.id.post_detail_button_like, R.id.post_detail_button_hug, R.id.post_detail_button_metoo}) {
            click(detail, id);
            // Each reaction is awaited before the next tap, so the three server calls never
            // overlap.
            idleUntil(() -> detail.findViewById(id).isSelected(), WAIT);
        }
        assertEquals("Like (1)", text(detail, R.id.post_detail_button_like));

        click(detail, R.id.post_detail_button_note);
        PostDetailNoteFragment notes = (PostDetailNoteFragment) shown(PostDetailNoteFragment.class);
        checkRow(notes.getListView(), "#StayStrong");
        notes.onOptionsItemSelected(new RoboMenuItem(MENU_DONE));
        View back = shownContent(PostDetailFragment.class, R.id.post_detail_layout_content);
        idleUntil(() -> ((ListView) back.findViewById(R.id.post_detail_list_view_notes)).getAdapter().getCount() == 1, WAIT);
        // The note button shows the count from the server's notes list, which is awaited first.
        assertEquals("Add a note (1 notes)", text(back, R.id.post_detail_button_note));

        click(back, R.id.post_detail_button_flag);
        // Item index 4 of the flag dialog is expected to give the "Spam" label and a flaggedStatus
        // of 5 on the PostFlag row.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        idleUntil(() -> back.findViewById(R.id.post_detail_text_view_flag).getVisibility() == View.VISIBLE, WAIT);
        assertEquals("You flagged this post: Spam", text(back, R.id.post_detail_text_view_flag));
        JSONObject flag = rows("PostFlag", "post", "Post", post.getObjectId()).getJSONObject(0);
        assertEquals(5, flag.getInt("flaggedStatus"));
        assertEquals(reader.getObjectId(), flag.getJSONObject("user").getString("objectId"));

        // The owner sees the counts, the note and the notifications
        logOut();
        ParseUser.logIn(ownerEmail, PASSWORD);
        // Exactly two notifications for the post are awaited before the app starts as the owner,
        // so the feed reads a settled state.
        idleUntil(() -> rows("PostNotification", "post", "Post", post.getObjectId()).length() == 2, WAIT);
        start();
        PostNotificationFeedFragment notifications = (PostNotificationFeedFragment) showTab(3, PostNotificationFeedFragment.class);
        idleUntil(() -> notifications.getListAdapter() != null && notifications.getListAdapter().getCount() == 2, WAIT);
        for (int i = 0; i < 2; i++) {
            assertEquals(post.getObjectId(), item(notifications.getListAdapter(), i).getParseObject("post").getObjectId());
        }

        MyPostFeedFragment myPosts = (MyPostFeedFragment) showTab(1, MyPostFeedFragment.class);
        clickPost(myPosts, post.getObjectId());
        View mine = shownContent(MyPostDetailFragment.class, R.id.my_post_detail_layout_content);
        // The counts line combines the reader's like, hug, me-too and note, each of which was
        // counted once.
        assertEquals("1 likes, 1 hugs, 1 me too, 1 notes", text(mine, R.id.my_post_detail_text_view_counts));
        idleUntil(() -> ((ListView) mine.findViewById(R.id.my_post_detail_list_view_notes)).getAdapter().getCount() == 1, WAIT);
    }

    // A second tap takes the reaction back, with its count and the owner's notification
    @Test
    public void likeTappedTwiceIsTakenBack() throws Exception {
        signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        PostModel post = post("Please like me once", true);
        signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        start();

        View detail = openFromFeed(post);
        click(detail, R.id.post_detail_button_like);
        idleUntil(() -> detail.findViewById(R.id.post_detail_button_like).isSelected(), WAIT);
        // The notification from the first like is awaited before the second tap, so the undo has a
        // row to remove.
        idleUntil(() -> rows("PostNotification", "post", "Post", post.getObjectId()).length() == 1, WAIT);
        click(detail, R.id.post_detail_button_like);
        idleUntil(() -> !detail.findViewById(R.id.post_detail_button_like).isSelected(), WAIT);
        assertEquals("Like (0)", text(detail, R.id.post_detail_button_like));
        // The second tap must bring the stored likeCount back to 0, not only the button label.
        assertEquals(0, master("GET", "/classes/Post/" + post.getObjectId(), null).getInt("likeCount"));
        idleUntil(() -> rows("PostNotification", "post", "Post", post.getObjectId()).length() == 0, WAIT);
    }

    // Private and public, a moderator's flag, delete
    @Test
    public void myPostDetailTogglesPrivacyShowsModeratorFlagAndDeletes() throws Exception {
        signUp(uniqueEmail(), PASSWORD, UserType.USER);
        PostModel post = post("Thinking out loud", true);
        // Creates a user with userType 3 through the master key, and the flag below is then
        // expected to read as a moderator's.
        JSONObject moderator = master("POST", "/users", "{\"username\":\"" + uniqueEmail() + "\",\"password\":\"x\",\"userType\":3}");
        master("POST", "/classes/PostFlag", "{\"post\":" + pointer("Post", post.getObjectId())
                + ",\"user\":" + pointer("_User", moderator.getString("objectId")) + ",\"flaggedStatus\":1}");
        start();
        MyPostFeedFragment feed = (MyPostFeedFragment) showTab(1, MyPostFeedFragment.class);
        clickPost(feed, post.getObjectId());
        View detail = shownContent(MyPostDetailFragment.class, R.id.my_post_detail_layout_content);
        assertEquals("Flagged by a moderator: Inappropriate", text(detail, R.id.my_post_detail_text_view_flag));

        click(detail, R.id.my_post_detail_button_private);
        // The button label flips at once, before the server confirms, and only the stored
        // isPrivate value is polled.
        assertEquals(string(R.string.my_post_detail_make_public), text(detail, R.id.my_post_detail_button_private));
        idleUntil(() -> master("GET", "/classes/Post/" + post.getObjectId(), null).optBoolean("isPrivate"), WAIT);
        click(detail, R.id.my_post_detail_button_private);
        idleUntil(() -> !master("GET", "/classes/Post/" + post.getObjectId(), null).optBoolean("isPrivate"), WAIT);

        click(detail, R.id.my_post_detail_button_delete);
        MyPostFeedFragment back = (MyPostFeedFragment) shown(MyPostFeedFragment.class);
        idleUntil(() -> back.getListAdapter() != null, WAIT);
        // A position of -1 means the deleted post is no longer in the reloaded list.
        assertEquals(-1, position(back, post.getObjectId()));
        // A null className makes rows match objectId as a plain string, so this polls until the
        // Post row is gone on the server.
        idleUntil(() -> rows("Post", "objectId", null, post.getObjectId()).length() == 0, WAIT);
    }

    // A tapped #tag, the search box, and a hashnote
    @Test
    public void searchFindsPostsByTappedTagTypedTagAndHashnote() throws Exception {
        // Random tag and note names keep the search from matching posts left by other tests.
        String tag = "t" + UUID.randomUUID().toString().substring(0, 8);
        String note = "n" + UUID.randomUUID().toString().substring(0, 8);
        signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        PostModel tagged = post("Walking helps #" + tag, true);
        // post() does not fill hashtags, so the tag is written directly, because the search
        // matches that array.
        master("PUT", "/classes/Post/" + tagged.getObjectId(), "{\"hashtags\":[\"#" + tag + "\"]}");
        PostModel noted = post("Nobody writes back", true);
        signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        HashMap<String, Object> params = new HashMap<>();
        params.put("postId", noted.getObjectId());
        params.put("notes", Arrays.asList("#" + note));
        // The call runs as the second user, which makes that user the author of the note on the
        // first user's other post.
        ParseCloud.callFunction("postUpdateNotes", params);
        start();

        PostFeedFragment feed = (PostFeedFragment) shown(PostFeedFragment.class);
        // The query is typed in upper case with no '#', and the expected title "#" plus upper case
        // shows that a '#' is added and the case is kept.
        feed.onQueryTextSubmit(tag.toUpperCase());
        // The search fragment is returned so Up can take the test back to the feed before the next
        // query.
        assertResults("#" + tag.toUpperCase(), tagged).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        ((PostFeedFragment) shown(PostFeedFragment.class)).onQueryTextSubmit("#" + note);
        assertResults("#" + note, noted).onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        View detail = openFromFeed(tagged);
        TextView textView = (TextView) detail.findViewById(R.id.post_detail_text_view_text);
        ((Spanned) textView.getText()).getSpans(0, textView.length(), ClickableSpan.class)[0].onClick(textView);
        assertResults("#" + tag, tagged);
    }

    // A post inspired by another one, listed from the original's detail
    @Test
    public void inspiredPostIsCountedAndListedForTheOriginalsOwner() throws Exception {
        String ownerEmail = uniqueEmail();
        signUp(ownerEmail, PASSWORD, UserType.CAREGIVER);
        PostModel original = post("I started running again", true);
        ParseUser reader = signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        start();

        click(openFromFeed(original), R.id.post_detail_button_inspired);
        View compose = shown(PostComposeFragment.class).getView();
        assertEquals("Inspired by: \"I started running again\"", text(compose, R.id.post_compose_text_view_inspired));
        ((EditText) compose.findViewById(R.id.post_compose_edit_text)).setText("Your post got me out the door");
        click(compose, R.id.post_compose_button_post);
        shownContent(PostDetailFragment.class, R.id.post_detail_layout_content);
        // The reader has made no other post, so the first row of their posts is the one just
        // composed.
        JSONObject inspired = postsOf(reader.getObjectId()).getJSONObject(0);
        assertEquals(original.getObjectId(), inspired.getJSONObject("inspiredByPost").getString("objectId"));
        // The original's meTooStoryCount is expected to reach 1 only after the inspired post is
        // approved, so approval comes before the poll.
        master("PUT", "/classes/Post/" + inspired.getString("objectId"), "{\"approvedStatus\":1}");
        idleUntil(() -> master("GET", "/classes/Post/" + original.getObjectId(), null).optInt("meTooStoryCount") == 1, WAIT);
        // A private post inspired by it stays out of the list
        masterPost(reader.getObjectId(), 2, 1, true, "Only for me", ",\"inspiredByPost\":" + pointer("Post", original.getObjectId()));

        logOut();
        ParseUser.logIn(ownerEmail, PASSWORD);
        start();
        clickPost((ListFragment) showTab(1, MyPostFeedFragment.class), original.getObjectId());
        View detail = shownContent(MyPostDetailFragment.class, R.id.my_post_detail_layout_content);
        assertEquals("Posts inspired by this (1)", text(detail, R.id.my_post_detail_button_inspired));
        click(detail, R.id.my_post_detail_button_inspired);
        InspiredPostFeedFragment feed = (InspiredPostFeedFragment) shown(InspiredPostFeedFragment.class);
        idleUntil(() -> feed.getListAdapter().getCount() == 1, WAIT);
        assertEquals(inspired.getString("objectId"), item(feed.getListAdapter(), 0).getObjectId());

        // One press of Back closes one screen
        pressBack();
        // Back from the inspired list must land on the owner's detail screen, not skip past it.
        assertTrue(current() instanceof MyPostDetailFragment);
        pressBack();
        assertTrue(current() instanceof MyPostFeedFragment);
    }

    // A hidden post, and every post of a blocked author, leave the feed
    @Test
    public void hiddenPostAndBlockedAuthorLeaveTheFeed() throws Exception {
        signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        PostModel first = post("First of two", true);
        PostModel second = post("Second of two", true);
        // The third user is the reader, and the first two users' posts appear in the reader's
        // feed.
        signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        PostModel other = post("Someone else entirely", true);
        signUp(uniqueEmail(), PASSWORD, UserType.CAREGIVER);
        start();

        click(openFromFeed(other), R.id.post_detail_button_hide);
        PostFeedFragment feed = (PostFeedFragment) shown(PostFeedFragment.class);
        idleUntil(() -> position(feed, first.getObjectId()) >= 0, WAIT);
        // Hiding removes only that one post, which the first user's post still being listed
        // confirms.
        assertEquals(-1, position(feed, other.getObjectId()));

        click(openFromFeed(second), R.id.post_detail_button_block);
        PostFeedFragment back = (PostFeedFragment) shown(PostFeedFragment.class);
        idleUntil(() -> back.getListAdapter() != null, WAIT);
        // Blocking the second post's author also removes the first post, which the same author
        // wrote and the reader never touched.
        assertEquals(-1, position(back, first.getObjectId()));
        assertEquals(-1, position(back, second.getObjectId()));
    }

    /* --- helpers --- */

    /** A post of the current user, saved blocking; approved through the master key if asked. */
    private static PostModel post(String text, boolean approve) throws ParseException {
        PostModel post = new PostModel();
        post.setUser(ParseUser.getCurrentUser());
        // The post's userType is copied from the current user's stored int, which must be a value
        // UserType.fromValue accepts.
        post.setUserType(UserType.fromValue(ParseUser.getCurrentUser().getInt("userType")));
        post.setPostText(text);
        post.setIsPrivate(false);
        post.setApprovedStatus(ApprovedStatus.NOTAPPROVED);
        // save() blocks, so the objectId is set before it is used in the approval URL.
        post.save();
        if (approve) {
            // Approval goes through the master key, setting approvedStatus to 1 on the saved row.
            master("PUT", "/classes/Post/" + post.getObjectId(), "{\"approvedStatus\":1}");
        }
        return post;
    }

    /**
     * Matches Post rows whose user pointer is this user, read with the master key so unapproved
     * posts are included.
     */
    private static JSONArray postsOf(String userId) throws Exception {
        return rows("Post", "user", "_User", userId);
    }

    /** Rows of a class whose key equals the pointer (or the plain value when className is null). */
    private static JSONArray rows(String table, String key, String className, String value) {
        try {
            // For example, rows("Post", "objectId", null, id) builds {"objectId":"id"}, while a
            // className wraps the value with pointer(className, value).
            String where = "{\"" + key + "\":" + (className == null ? "\"" + value + "\"" : pointer(className, value)) + "}";
            return master("GET", "/classes/" + table + "?where=" + URLEncoder.encode(where, "UTF-8"), null).getJSONArray("results");
        } catch (Exception e) {
            // Any failure, such as encoding, the request or a missing "results", fails the test as
            // an AssertionError, so polling lambdas can call this without declaring an exception.
            throw new AssertionError(e);
        }
    }

    /** Waits for a detail screen to show its loaded content; returns its view. */
    private View shownContent(Class<? extends Fragment> type, int contentId) {
        // Waits until the current fragment has the right type, has a view, and shows its content
        // layout, because content stays hidden while loading.
        idleUntil(() -> type.isInstance(current()) && current().getView() != null
                && current().getView().findViewById(contentId).getVisibility() == View.VISIBLE, WAIT);
        return current().getView();
    }

    /**
     * Selects an action-bar navigation tab and waits for its fragment, so the tab index must match
     * the expected type.
     */
    private Fragment showTab(int tab, Class<? extends Fragment> type) {
        main.getSupportActionBar().setSelectedNavigationItem(tab);
        return shown(type);
    }

    /** Opens another user's post from the feed tab; returns the loaded detail view. */
    private View openFromFeed(PostModel post) {
        // The post must be visible in the current user's feed tab, meaning it is approved and
        // written by someone else.
        clickPost((ListFragment) shown(PostFeedFragment.class), post.getObjectId());
        return shownContent(PostDetailFragment.class, R.id.post_detail_layout_content);
    }

    private static void clickPost(ListFragment feed, String postId) {
        // The row may load after the list is shown, so its position is polled first.
        idleUntil(() -> position(feed, postId) >= 0, WAIT);
        int position = position(feed, postId);
        // A null view is passed, and the position doubles as the row id, so the click relies only
        // on the adapter position.
        feed.getListView().performItemClick(null, position, position);
    }

    /** Ticks the checkbox of the picker row with this text, as a tap does. */
    private static void checkRow(ListView listView, String text) {
        // Each row is built fresh with a null convertView, and ticking its checkbox changes the
        // state that the adapter's row reflects.
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            CheckBox checkBox = (CheckBox) row.findViewById(R.id.feeling_list_checkbox);
            if (checkBox == null) {
                // Note rows use a different checkbox id from feeling rows, so one helper serves
                // both pickers.
                checkBox = (CheckBox) row.findViewById(R.id.note_list_checkbox);
            }
            if (text.equals(checkBox.getText().toString())) {
                checkBox.performClick();
                return;
            }
        }
        // Throws when no row has the text, so a missing feeling or note fails the test here.
        throw new AssertionError("no row " + text);
    }

    /**
     * Waits for the expected post in the results, then checks the custom action-bar title, and
     * returns the fragment so callers can send Up.
     */
    private SearchFeedFragment assertResults(String title, PostModel expected) {
        SearchFeedFragment search = (SearchFeedFragment) shown(SearchFeedFragment.class);
        idleUntil(() -> position(search, expected.getObjectId()) >= 0, WAIT);
        TextView actionBarTitle = (TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_title);
        assertEquals(title, actionBarTitle.getText().toString());
        return search;
    }

    /** One press of the device's Back key: key-down, then key-up, as the system delivers them. */
    private void pressBack() {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            main.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
            // Idling the main looper after each event lets the key-down handling finish before
            // key-up, as a real press would.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Resolves a string resource through the application, for use in comparisons with toasts and
     * labels.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
