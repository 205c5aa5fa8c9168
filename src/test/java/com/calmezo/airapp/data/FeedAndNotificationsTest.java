/*
 * Drives the post feed, the notification feed and moderator messages from a real launch against
 * the local server, waiting on the adapters' isLoading flag between steps. Each test seeds its
 * rows before start(), so the first load already sees them. Rows a user cannot write themselves
 * (posts with an approval value, notifications, profile fields) are written with the master key.
 * The helpers wait for an adapter to load, check feed order, simulate pull to refresh, toggle
 * connectivity and end server sessions. Refresh tests depend on that order: end the session or go
 * offline, then refresh, then assert.
 */
package com.calmezo.airapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calmezo.airapp.AppTestCase;
import com.calmezo.airapp.R;
import com.calmezo.airapp.data.adapters.BaseParseAdapter;
import com.calmezo.airapp.data.enums.NotificationType;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.PostNotificationModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.fragments.MyPostDetailFragment;
import com.calmezo.airapp.fragments.PostDetailFragment;
import com.calmezo.airapp.fragments.PostFeedFragment;
import com.calmezo.airapp.fragments.PostNotificationAdminFragment;
import com.calmezo.airapp.fragments.PostNotificationFeedFragment;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The post feed, notifications and moderator messages, each from SplashActivity against the local
 * server; rows that moderators write (approved posts, notifications) are made
 * with the master key.
 */
public class FeedAndNotificationsTest extends AppTestCase {

    /**
     * Group values passed to masterPost: a post in the CAREGIVER group must stay out of a USER
     * reader's feed.
     */
    private static final int USER = 1, CAREGIVER = 2;

    // Newest first, a page of loadLimit rows, the next page on scrolling, pull to refresh
    @Test
    public void postFeedListsGroupPostsNewestFirstPagesAndRefreshes() throws Exception {
        // The author signs up first. The reader who signs up at 178 becomes the current user, so
        // the feed shows the author's posts to someone else.
        String author = signUp(uniqueEmail(), PASSWORD, UserType.USER).getObjectId();
        List<String> mine = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            // Inserting at index 0 keeps mine newest first. The last post created (i == 20) gets
            // likeCount 3, so mine.get(0) is the row expected to read "3 Likes".
            mine.add(0, masterPost(author, USER, 1, false, "Feed post " + i, i == 20 ? ",\"likeCount\":3" : ""));
            Thread.sleep(2); // each post gets its own createdAt: the feed orders and pages by it alone
        }
        signUp(uniqueEmail(), PASSWORD, UserType.USER);
        start();

        PostFeedFragment feed = (PostFeedFragment) shown(PostFeedFragment.class);
        BaseParseAdapter adapter = loaded(feed);
        // Posts left on the server by other tests can also match, so the count is a lower bound
        // and positions are looked up by id rather than assumed.
        assertTrue(adapter.getCount() >= 20);
        // position() gives the row index of the given post id. The row is rendered through the
        // adapter so that its like-count label can be read.
        View row = adapter.getView(position(feed, mine.get(0)), null, feed.getListView());
        assertEquals("3 Likes", text(row, R.id.post_feed_item_text_view_like_count));

        // Scrolling to the last row loads the older page
        feed.getListView().setSelection(adapter.getCount() - 1);
        // More than 20 rows can only appear once the second page has been added.
        idleUntil(() -> !adapter.isLoading && adapter.getCount() > 20, WAIT);
        assertNewestFirst(feed, mine);

        // This post is written after both pages were loaded, so only the refresh can bring it into
        // the list, and it must come in at the top.
        String newest = masterPost(author, USER, 1, false, "Written after loading", "");
        feed.onRefresh();
        idleUntil(() -> !adapter.isLoading && position(feed, newest) >= 0, WAIT);
        // Added to the expected order only after the refresh, since it must now lead every earlier
        // post.
        mine.add(0, newest);
        assertNewestFirst(feed, mine);

        // The list that the feed keeps while a post is open can go into a saved state
        feed.getListView().performItemClick(null, 0, 0);
        shown(PostDetailFragment.class);
        // Checked while the detail screen is open, which is when the feed keeps its list in its
        // arguments bundle.
        assertFalse(feed.getArguments().hasFileDescriptors());
    }

    // Only approved, public, visible posts of the user's group, without the user's hidden
    // posts and blocked authors, on a load and on a refresh
    @Test
    public void postFeedLeavesOutHiddenBlockedOtherGroupUnapprovedAndPrivatePosts() throws Exception {
        String author = signUp(uniqueEmail(), PASSWORD, UserType.USER).getObjectId();
        String blocked = signUp(uniqueEmail(), PASSWORD, UserType.USER).getObjectId();
        String shown = masterPost(author, USER, 1, false, "Shown", "");
        List<String> left = new ArrayList<>();
        // Each post in left is excluded for one reason, given by its text. The fourth argument
        // true marks the private one, and approval value 0 marks the unapproved one.
        left.add(masterPost(author, USER, 1, false, "Hidden by the reader", ""));
        left.add(masterPost(blocked, USER, 1, false, "By a blocked author", ""));
        left.add(masterPost(author, CAREGIVER, 1, false, "Other group", ""));
        left.add(masterPost(author, USER, 0, false, "Not approved", ""));
        left.add(masterPost(author, USER, 1, true, "Private", ""));
        left.add(masterPost(author, USER, 1, false, "Hidden by a moderator", ",\"isHidden\":true"));
        ParseUser reader = signUp(uniqueEmail(), PASSWORD, UserType.USER);
        // The reader's hidden ids and blocked authors are set with the master key. The hidden list
        // holds plain id strings and the blocked list holds _User pointers.
        master("PUT", "/users/" + reader.getObjectId(), "{\"postsHidden\":[\"" + left.get(0) + "\"],\"authorsBlocked\":["
                + pointer("_User", blocked) + "]}");
        // fetch() pulls those fields into the local current user before start(), so the first feed
        // query can already apply them.
        reader.fetch();
        start();

        PostFeedFragment feed = (PostFeedFragment) shown(PostFeedFragment.class);
        BaseParseAdapter adapter = loaded(feed);
        // Pass 0 checks the first load and pass 1 checks the list after a refresh. Each pass then
        // refreshes and waits for the load to end.
        for (int pass = 0; pass < 2; pass++) {
            assertTrue(position(feed, shown) >= 0);
            for (String id : left) {
                assertEquals(-1, position(feed, id));
            }
            feed.onRefresh();
            idleUntil(() -> !adapter.isLoading, WAIT);
        }
    }

    // A refresh that fails (the session has ended) or runs offline ends the load, stops the
    // spinner and tells the list of the emptied rows
    @Test
    public void failedOrOfflineRefreshEndsTheLoad() throws Exception {
        String email = uniqueEmail();
        ParseUser user = signUp(email, PASSWORD, UserType.USER);
        String post = masterPost(user.getObjectId(), USER, 1, false, "Before the refresh", "");
        // One notification gives the notification feed a known count of 1 before the refresh is
        // made to fail.
        notification(user, NotificationType.NOTES, post, false, System.currentTimeMillis(), ",\"noteCount\":1");
        start();
        // Tab index 3 holds the notification feed; badge() reads the same tab.
        main.getSupportActionBar().setSelectedNavigationItem(3);
        PostNotificationFeedFragment notifications = (PostNotificationFeedFragment) shown(PostNotificationFeedFragment.class);
        BaseParseAdapter adapter = loaded(notifications);
        assertEquals(1, adapter.getCount());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) notifications.getView().findViewById(R.id.post_notification_feed_swipe_refresh_layout);

        // Deleting the sessions makes the refresh's query fail for an ended session, not for a
        // network fault.
        endSessions(user);
        refresh(swipe, notifications::onRefresh);
        // Read right after the refresh call, before any reply, so the rows must be cleared and the
        // list told as soon as the refresh starts.
        assertEquals(0, notifications.getListView().getCount());
        idleUntil(() -> !adapter.isLoading, WAIT);
        // The spinner that refresh() turned on must be off once the failed load ends.
        assertFalse(swipe.isRefreshing());

        // Logging in again makes a new session, so the next refresh succeeds and restores the
        // single row before the offline case.
        ParseUser.logIn(email, PASSWORD);
        notifications.onRefresh();
        idleUntil(() -> !adapter.isLoading && adapter.getCount() == 1, WAIT);
        connected(false);
        refresh(swipe, notifications::onRefresh);
        // Asserted without waiting: offline, the refresh must stop the spinner and clear the rows
        // straight away.
        assertFalse(swipe.isRefreshing());
        assertEquals(0, notifications.getListView().getCount());

        connected(true);
        main.getSupportActionBar().setSelectedNavigationItem(0);
        PostFeedFragment feed = (PostFeedFragment) shown(PostFeedFragment.class);
        BaseParseAdapter feedAdapter = loaded(feed);
        SwipeRefreshLayout feedSwipe = (SwipeRefreshLayout) feed.getView().findViewById(R.id.post_feed_swipe_refresh_layout);
        // The post feed gets the same two cases. Connectivity is restored first so that the feed's
        // first load can finish.
        connected(false);
        refresh(feedSwipe, feed::onRefresh);
        assertFalse(feedSwipe.isRefreshing());
        connected(true);
        // Ends the session made at 257, so this refresh fails on the server even though the device
        // is online.
        endSessions(user);
        refresh(feedSwipe, feed::onRefresh);
        idleUntil(() -> !feedAdapter.isLoading, WAIT);
        assertFalse(feedSwipe.isRefreshing());
    }

    // Unread badge, newest first by modifiedAt, a tap marks read and opens the post; an inspired
    // post's notification opens the post it inspired
    @Test
    public void notificationsShowBadgeNewestFirstAndATapMarksReadAndOpensThePost() throws Exception {
        String reader = signUp(uniqueEmail(), PASSWORD, UserType.USER).getObjectId();
        ParseUser user = signUp(uniqueEmail(), PASSWORD, UserType.USER);
        String post = masterPost(user.getObjectId(), USER, 1, false, "My post", "");
        // The reader's post names the user's post as its inspiration, so the INSPIRED notification
        // has a post of someone else's to open.
        masterPost(reader, USER, 1, false, "Yours got me going", ",\"inspiredByPost\":" + pointer("Post", post));
        long now = System.currentTimeMillis();
        // modifiedAt values are 1, 2, 3 and 4 minutes ago, so the feed must list notes, group,
        // social, inspired. Only notes and social are unread, which gives the badge value 2.
        String notes = notification(user, NotificationType.NOTES, post, false, now - 60000, ",\"noteCount\":1");
        String group = notification(user, NotificationType.CHANGE_GROUP, null, true, now - 120000, "");
        String social = notification(user, NotificationType.SOCIAL, post, false, now - 180000, ",\"likeCount\":2,\"hugCount\":1");
        notification(user, NotificationType.INSPIRED, post, true, now - 240000, "");
        start();
        // The badge is filled in some time after the launch, so the test waits for both the text
        // and the visibility.
        idleUntil(() -> "2".equals(badge().getText().toString()) && badge().getVisibility() == View.VISIBLE, WAIT);

        main.getSupportActionBar().setSelectedNavigationItem(3);
        PostNotificationFeedFragment feed = (PostNotificationFeedFragment) shown(PostNotificationFeedFragment.class);
        BaseParseAdapter adapter = loaded(feed);
        assertEquals(4, adapter.getCount());
        assertEquals(notes, item(adapter, 0).getObjectId());
        assertEquals(group, item(adapter, 1).getObjectId());
        assertEquals(social, item(adapter, 2).getObjectId());
        // Row 2 is the SOCIAL notification with likeCount 2 and hugCount 1. Its unread text must
        // begin with the sentence built from those two counts.
        View row = adapter.getView(2, null, feed.getListView());
        assertTrue(text(row, R.id.post_notification_feed_item_not_read_text_view_text)
                .startsWith("Your post has 2 likes and 1 hug."));

        // Tapping the unread social row lowers the badge from 2 to 1 at once, and opens the user's
        // own post in MyPostDetailFragment.
        feed.getListView().performItemClick(null, 2, 2);
        assertEquals("1", badge().getText().toString());
        Fragment detail = shown(MyPostDetailFragment.class);
        // The read flag reaches the server in the background, so the test polls the row with the
        // master key.
        idleUntil(() -> master("GET", "/classes/PostNotification/" + social, null).optBoolean("read"), WAIT);

        // Home returns to the notification feed, which must still list all four rows after being
        // shown again.
        detail.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        PostNotificationFeedFragment again = (PostNotificationFeedFragment) shown(PostNotificationFeedFragment.class);
        assertEquals(4, loaded(again).getCount());
        // Row 3 is the INSPIRED notification. It opens the reader's post in PostDetailFragment,
        // not the user's own post.
        again.getListView().performItemClick(null, 3, 3);
        shown(PostDetailFragment.class);
    }

    // The dialog at launch opens the moderator message, which is marked read; its post opens
    @Test
    public void unreadModeratorMessageIsOfferedAtLaunchAndOpensWithItsPost() throws Exception {
        ParseUser user = signUp(uniqueEmail(), PASSWORD, UserType.USER);
        // The post belongs to the user, so tapping it from the message must open
        // MyPostDetailFragment.
        String post = masterPost(user.getObjectId(), USER, 2, false, "Words that were removed", "");
        // An unread DIRECT notification with a message is what the launch check offers in a
        // dialog.
        String message = notification(user, NotificationType.DIRECT, post, false, System.currentTimeMillis(),
                ",\"message\":\"Please keep names out of posts.\"");
        start();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), WAIT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // performClick returns true only when a click listener ran; that listener must also
        // dismiss the dialog.
        assertTrue(dialog.findViewById(R.id.dialog_moderator_message_open).performClick());
        assertFalse(dialog.isShowing());

        View admin = shown(PostNotificationAdminFragment.class).getView();
        assertEquals("Please keep names out of posts.", text(admin, R.id.post_notification_admin_text_view_message));
        assertTrue(text(admin, R.id.post_notification_admin_text_view_post).contains("Words that were removed"));
        // Opening the message marks it read on the server; the test polls for it because the save
        // runs in the background.
        idleUntil(() -> master("GET", "/classes/PostNotification/" + message, null).optBoolean("read"), WAIT);

        click(admin, R.id.post_notification_admin_text_view_post);
        shown(MyPostDetailFragment.class);
    }

    // The notification feed caches parcelled copies; the admin screen opens from such a copy
    @Test
    public void parcelledNotificationOpensTheAdminScreen() throws Exception {
        ParseUser user = signUp(uniqueEmail(), PASSWORD, UserType.USER);
        String post = masterPost(user.getObjectId(), USER, 1, false, "Parcelled post", "");
        String id = notification(user, NotificationType.DIRECT, post, true, System.currentTimeMillis() - 5000,
                ",\"message\":\"From a copy\"");
        start();
        // The notification is loaded through the same query the moderator-message screen uses, so
        // the copy starts from a fully fetched object.
        PostNotificationModel original = PostNotificationModel.createPostNotificationModeratorMessageQuery(id).getFirst();
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // The position is rewound to 0 so that reading starts where writing began. recycle() then
        // returns the Parcel to its pool, and it must not be used after that.
        parcel.setDataPosition(0);
        PostNotificationModel copy = PostNotificationModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(id, copy.getObjectId());
        assertEquals(NotificationType.DIRECT, copy.getNotificationType());
        assertTrue(copy.getRead());
        // Both dates must survive the round trip, because the notification feed orders by
        // modifiedAt.
        assertEquals(original.getModifiedAt(), copy.getModifiedAt());
        assertEquals(original.getUpdatedAt(), copy.getUpdatedAt());

        // The admin fragment is built only from the copy. Its message and post text must come from
        // the parcelled fields alone.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, PostNotificationAdminFragment.newInstance(copy)).commit();
        View admin = shown(PostNotificationAdminFragment.class).getView();
        assertEquals("From a copy", text(admin, R.id.post_notification_admin_text_view_message));
        assertTrue(text(admin, R.id.post_notification_admin_text_view_post).contains("Parcelled post"));
    }

    /* --- helpers --- */

    private static BaseParseAdapter loaded(ListFragment feed) {
        // Waits until the list has an adapter and that adapter has finished loading, then returns
        // it for further waits on its isLoading.
        idleUntil(() -> feed.getListAdapter() != null && !((BaseParseAdapter) feed.getListAdapter()).isLoading, WAIT);
        return (BaseParseAdapter) feed.getListAdapter();
    }

    /** No row is newer than the one above it, and the given posts appear in their order. */
    private static void assertNewestFirst(ListFragment feed, List<String> newestFirst) {
        ListAdapter adapter = feed.getListAdapter();
        // Compares adjacent rows, so equal createdAt values pass but any row newer than the one
        // above it fails.
        for (int i = 1; i < adapter.getCount(); i++) {
            Date above = item(adapter, i - 1).getCreatedAt();
            assertFalse(above.before(item(adapter, i).getCreatedAt()));
        }
        for (int i = 1; i < newestFirst.size(); i++) {
            // An id that is not in the list has position -1, which breaks the strict increase, so
            // a missing post fails as well.
            assertTrue(position(feed, newestFirst.get(i)) > position(feed, newestFirst.get(i - 1)));
        }
    }

    /** A pull to refresh: the spinner turns, the fragment is called. */
    private static void refresh(SwipeRefreshLayout swipe, Runnable onRefresh) {
        // The spinner is turned on before the call, as a real pull would do, so the tests can
        // check that the fragment turns it off.
        swipe.setRefreshing(true);
        onRefresh.run();
    }

    private static void connected(boolean connected) {
        // The broadcast carries EXTRA_NO_CONNECTIVITY as the inverse of the wanted state. The wait
        // holds until ApplicationManager's own check agrees, so later steps see the new state.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
        idleUntil(() -> ApplicationManager.getInstance().hasNetworkConnection(RuntimeEnvironment.getApplication()) == connected, WAIT);
    }

    /** Ends the user's sessions on the server, as an expired or revoked session is. */
    private static void endSessions(ParseUser user) throws Exception {
        // Sessions are looked up by a _User pointer to the user, and each one found is deleted
        // with the master key. A user with no sessions leaves the loop empty.
        String where = URLEncoder.encode("{\"user\":" + pointer("_User", user.getObjectId()) + "}", "UTF-8");
        JSONArray sessions = master("GET", "/sessions?where=" + where, null).getJSONArray("results");
        for (int i = 0; i < sessions.length(); i++) {
            master("DELETE", "/sessions/" + sessions.getJSONObject(i).getString("objectId"), null);
        }
    }

    private TextView badge() {
        // The unread badge sits in the custom view of the notification tab at index 3.
        return (TextView) main.getSupportActionBar().getTabAt(3).getCustomView().findViewById(R.id.tab_badge);
    }
}
