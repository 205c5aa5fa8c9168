/*
 * Shared harness for the app's Robolectric tests. TestApplication resets static state and grants
 * permissions before the app's own start-up, and the helpers then drive the app as a user and the
 * server would. Users come from signUp, and server-side records from master, masterPost and
 * notification, which call the REST API with the master key. The UI is reached through
 * launchSplash, follow and shown. Every wait goes through idleUntil, which runs the paused main
 * looper while polling, so callbacks from background calls arrive only inside it. start needs a
 * signed-in user, and current and shown need main, which start sets.
 */
package com.calmezo.airapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.activities.SplashActivity;
import com.calmezo.airapp.data.enums.NotificationType;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Base class of the app's Robolectric tests, run against the local backend replacement
 * (stubs/server, started by stubs/server/start.sh; the server URL comes from the system property
 * "airapp.parse.server" that surefire sets).
 * <p>
 * Every test starts like a freshly started app process: Robolectric creates {@link TestApplication},
 * which clears what earlier tests left in static state (Parse, ApplicationManager), grants the
 * network permissions and then runs AirAppApplication.onCreate unchanged. No user is signed in at
 * that point (each test has its own app data directory).
 * <p>
 * Typical use:
 * <pre>
 *   ParseUser user = signUp(uniqueEmail(), PASSWORD, UserType.USER);
 *   start();                                        // restarts the app, sets main
 *   idleUntil(() -&gt; ..., WAIT);
 * </pre>
 * The main looper is paused (Robolectric's default): callbacks of ...InBackground calls and
 * AsyncTask results only arrive while a test idles it, e.g. through {@link #idleUntil}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestCase.TestApplication.class)
public abstract class AppTestCase {
    /** The local parse-server, e.g. http://127.0.0.1:1337/parse (no trailing slash). */
    public static final String SERVER =
            System.getProperty("airapp.parse.server", "http://127.0.0.1:1337/parse").replaceAll("/$", "");
    /**
     * Application id sent with every REST call in master.
     */
    public static final String APP_ID = "YOUR_PARSE_APP_ID";
    /** The master key of stubs/server/index.js. */
    public static final String MASTER_KEY = "airapp-local-master-key";
    /**
     * Shared password for test accounts.
     */
    protected static final String PASSWORD = "secret1";
    /**
     * Default idleUntil timeout in milliseconds, that is 20 seconds.
     */
    protected static final long WAIT = 20000;
    /**
     * Set by start and null before it, so current and shown work only after start.
     */
    protected MainActivity main;

    /**
     * The app's own AirAppApplication, preceded by the set-up an app process would have: no Parse
     * or ApplicationManager state from an earlier test, and INTERNET and ACCESS_NETWORK_STATE
     * granted before Parse.initialize (saveEventually checks them).
     */
    public static class TestApplication extends AirAppApplication {
        @Override
        public void onCreate() {
            // Must run first, because Parse.initialize in super.onCreate refuses to run a second
            // time in the same sandbox.
            resetStaticState();
            // Granted before super.onCreate so they are already held when Parse starts.
            shadowOf(this).grantPermissions(permission.INTERNET, permission.ACCESS_NETWORK_STATE);
            super.onCreate();
        }
    }

    /**
     * Robolectric keeps static fields between the tests of one sandbox: Parse refuses a second
     * initialize, and ApplicationManager would keep the previous test's user data and receivers.
     */
    static void resetStaticState() {
        // Parse and ApplicationManager internals are reached by reflection; any missing member or
        // access failure becomes an AssertionError and stops the test's set-up.
        try {
            // Stops the saveEventually queue's thread first: destroy leaves it running.
            Field queueField = Parse.class.getDeclaredField("eventuallyQueue");
            queueField.setAccessible(true);
            Object queue = queueField.get(null);
            // The queue is null when Parse has not been initialized in this sandbox, for example
            // before the first test.
            if (queue != null) {
                Method pause = queue.getClass().getMethod("pause");
                pause.setAccessible(true);
                pause.invoke(queue);
            }
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            // destroy clears Parse's initialized state, so the next initialize is accepted.
            destroy.invoke(null);
            Field instance = ApplicationManager.class.getDeclaredField("_instance");
            instance.setAccessible(true);
            // Clears the static _instance field, so the previous test's ApplicationManager object
            // can no longer be reached through it.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the app process anew on the same data (like a relaunch): the signed-in user and the
     * installation are read back from disk, and AirAppApplication.onCreate runs again (installation
     * link, data-set fetches, default font).
     */
    protected void restartApp() {
        // This runs TestApplication.onCreate, so static state is reset again before the app's
        // start-up runs a second time.
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** Starts the app for the signed-in user and waits for the notes, feelings and keywords. */
    protected void start() {
        restartApp();
        // The splash must route to MainActivity, which requires a user who is already signed in.
        main = launchSplash(MainActivity.class);
        ApplicationManager manager = ApplicationManager.getInstance();
        // Waits until all three data sets fetched at start-up are non-empty, and fails after WAIT.
        idleUntil(() -> manager.getDataSetFeelings().size() > 0 && manager.getDataSetNotes().size() > 0
                && manager.getDataSetRedFlagKeywords().size() > 0, WAIT);
    }

    /**
     * Idles the main looper until the condition holds; fails with an AssertionError after
     * timeoutMs milliseconds.
     */
    protected static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        // The deadline is checked only after one idle and one test of the condition, so even a
        // zero timeout does both once.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Runs every task queued on the main looper, including callbacks that background
            // threads posted since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                // A short pause lets background threads make progress before the next pass.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Launches SplashActivity (created, started, resumed) and follows the activity it starts,
     * which must be of the expected class; returns that activity, set up.
     */
    protected <T extends Activity> T launchSplash(Class<T> expected) {
        // setup runs create, start, resume and visible; the splash must finish during those steps.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue("SplashActivity did not finish", splash.isFinishing());
        return follow(expected);
    }

    /**
     * Takes the next activity started anywhere in the app (asserting its class), builds it with
     * the started intent and sets it up (created, started, resumed, visible).
     */
    protected <T extends Activity> T follow(Class<T> expected) {
        // Takes the oldest started-activity intent not yet taken, so each call consumes one start.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", next);
        // The intent holds only a component name, so class names are compared.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The activity is built with the intent that was actually started, so it receives its
        // extras.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** An address no other test uses. */
    protected static String uniqueEmail() {
        // Dashes are removed first, so the 16 characters after "t" are hex digits from a random
        // UUID.
        return "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 16) + "@example.com";
    }

    /**
     * Signs up and signs in a new user as CreateAccountActivity does (username = email, "userType"
     * = the type's value), blocking.
     */
    protected static ParseUser signUp(String email, String password, UserType userType) {
        ParseUser user = new ParseUser();
        user.setEmail(email);
        user.setUsername(email);
        user.setPassword(password);
        // Stores the type's numeric value under "userType", as CreateAccountActivity does.
        user.put("userType", userType.getValue());
        try {
            // A blocking sign-up also makes this user the current user.
            user.signUp();
        } catch (ParseException e) {
            throw new AssertionError("sign-up failed: " + e.getMessage(), e);
        }
        return user;
    }

    /** Signs the current user out (blocking). */
    protected static void logOut() {
        ParseUser.logOut();
    }

    /**
     * Calls the server's REST API with the master key, e.g.
     * {@code master("PUT", "/classes/Post/" + id, "{\"approvedStatus\":1}")} or
     * {@code master("GET", "/classes/Post?where=" + URLEncoder.encode(json, "UTF-8"), null)}.
     * Returns the response object; fails with an AssertionError on an HTTP error.
     */
    protected static JSONObject master(String method, String path, String jsonBody) {
        try {
            // path is appended to SERVER, which has no trailing slash, so path must start with a
            // slash.
            HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("X-Parse-Application-Id", APP_ID);
            connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY);
            // A null body sends no content and no content type, as for GET.
            if (jsonBody != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(jsonBody.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            // For error statuses the body comes on the error stream; getInputStream would throw
            // there.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop stops at end of stream; a null stream, which an error without a body can
            // give, leaves the text empty.
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            String text = body.toString("UTF-8");
            if (status >= 400) {
                throw new AssertionError(method + " " + path + " -> " + status + " " + text);
            }
            // An empty response body is read as an empty JSON object.
            return new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (AssertionError e) {
            // Rethrown unchanged so the HTTP error message is not wrapped by the catch below.
            throw e;
        } catch (Exception e) {
            // Network, IO and JSON failures become AssertionErrors that name the method and path.
            throw new AssertionError(method + " " + path + " failed", e);
        }
    }

    /** A JSON pointer for REST bodies and where clauses. */
    protected static String pointer(String className, String objectId) {
        // For example, pointer("Post", "abc") gives
        // {"__type":"Pointer","className":"Post","objectId":"abc"}.
        return "{\"__type\":\"Pointer\",\"className\":\"" + className + "\",\"objectId\":\"" + objectId + "\"}";
    }

    /** A post written with the master key, as moderation leaves it; returns its id. */
    protected static String masterPost(String userId, int userType, int approvedStatus, boolean isPrivate, String text, String extra) {
        // text goes between quotes exactly as given, so it must already be valid inside a JSON
        // string. extra goes right before the closing brace, so it must be empty or start with a
        // comma followed by further fields.
        return master("POST", "/classes/Post", "{\"user\":" + pointer("_User", userId) + ",\"userType\":" + userType
                + ",\"approvedStatus\":" + approvedStatus + ",\"isPrivate\":" + isPrivate + ",\"flaggedStatus\":0,\"text\":\""
                + text + "\"" + extra + "}").optString("objectId");
    }

    /** A notification written with the master key; returns its id. */
    protected static String notification(ParseUser user, NotificationType type, String postId, boolean read, long modifiedAt, String extra) {
        // modifiedAt is in epoch milliseconds and is written in UTC with millisecond precision, as
        // a Parse Date expects.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The post pointer is left out when postId is null; extra follows the same rule as in
        // masterPost.
        return master("POST", "/classes/PostNotification", "{\"user\":" + pointer("_User", user.getObjectId())
                + (postId == null ? "" : ",\"post\":" + pointer("Post", postId)) + ",\"notificationType\":" + type.getValue()
                + ",\"read\":" + read + ",\"modifiedAt\":{\"__type\":\"Date\",\"iso\":\"" + iso.format(new Date(modifiedAt))
                + "\"}" + extra + "}").optString("objectId");
    }

    protected Fragment current() {
        // Null until main shows a fragment in main_container.
        return main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Waits until the main screen shows a fragment of this type with its view. */
    protected Fragment shown(Class<? extends Fragment> type) {
        // Also waits for the fragment's view, so callers can look up child views straight away.
        idleUntil(() -> type.isInstance(current()) && current().getView() != null, WAIT);
        return current();
    }

    /** The row of the list that holds the object with this id, or -1. */
    protected static int position(ListFragment feed, String objectId) {
        ListAdapter adapter = feed.getListAdapter();
        // A null adapter counts as a list without rows, so the result is -1.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // equals is called on the given id, so items whose own id is still null are simply
            // skipped.
            if (objectId.equals(item(adapter, i).getObjectId())) {
                return i;
            }
        }
        return -1;
    }

    protected static ParseObject item(ListAdapter adapter, int position) {
        // The adapter's items must be ParseObjects, or the cast throws ClassCastException.
        return (ParseObject) adapter.getItem(position);
    }

    protected static void click(View root, int id) {
        // performClick returns false when the view has no click listener, so the assertion also
        // fails for views that do nothing on click.
        assertTrue(root.findViewById(id).performClick());
    }

    protected static String text(View root, int id) {
        // The view must exist and be a TextView; a missing id gives a NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
