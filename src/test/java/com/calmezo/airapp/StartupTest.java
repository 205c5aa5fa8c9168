/*
 * Starts the app for a signed-in user after seeding the local server with the master key, then
 * checks four start-up effects. The cached flag lookups must tell the user's own flags from a
 * moderator's, and the three data sets must hold no repeated names. The device's installation must
 * become linked to the user on the popup channel. At least one view in the main window must use a
 * loaded font. All rows are written before start(), because they must exist when start-up fetches
 * them.
 */
package com.calmezo.airapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/** What AirAppApplication.onCreate does for a signed-in user. */
public class StartupTest extends AppTestCase {
    @Test
    public void startUpLinksInstallationFetchesDataSetsAndSetsFont() throws Exception {
        ParseUser user = signUp(uniqueEmail(), "secret", UserType.USER);
        String userId = user.getObjectId();
        // A second user, made with the master key, writes the flag on myPost. The assertions below
        // expect only its flag to be found by the moderator lookup.
        String moderatorId = master("POST", "/users", "{\"username\":\"" + uniqueEmail() + "\",\"password\":\"m\",\"userType\":3}").getString("objectId");
        String otherPost = master("POST", "/classes/Post", "{}").getString("objectId");
        String myPost = master("POST", "/classes/Post", "{\"user\":" + pointer("_User", userId) + "}").getString("objectId");
        // The two flags cross over: the signed-up user flags otherPost and the second user flags
        // myPost. Each lookup must then find only the flag that belongs to it, and null for the
        // other post.
        master("POST", "/classes/PostFlag", "{\"flaggedStatus\":1,\"post\":" + pointer("Post", otherPost) + ",\"user\":" + pointer("_User", userId) + "}");
        master("POST", "/classes/PostFlag", "{\"flaggedStatus\":2,\"post\":" + pointer("Post", myPost) + ",\"user\":" + pointer("_User", moderatorId) + "}");

        // Must come after the seeding, so that the start-up queries see the flags just written.
        start();

        ApplicationManager manager = ApplicationManager.getInstance();
        // createWithoutData gives objects that hold only the objectId, so the lookups get nothing
        // but the post's id to go on.
        PostModel other = ParseObject.createWithoutData(PostModel.class, otherPost);
        PostModel mine = ParseObject.createWithoutData(PostModel.class, myPost);
        assertNotNull(manager.findPostFlaggedStatus(other));
        assertNull(manager.findPostFlaggedStatus(mine));
        assertNotNull(manager.findModeratorPostFlaggedStatus(mine));
        assertNull(manager.findModeratorPostFlaggedStatus(other));
        // The backend replacement loads its seed once, however often it was started
        for (List<? extends ParseObject> dataSet : Arrays.asList(manager.getDataSetNotes(),
                manager.getDataSetFeelings(), manager.getDataSetRedFlagKeywords())) {
            // If the distinct names equal the row count, no name occurs twice. A second load of
            // the seed would add duplicates and fail here.
            assertEquals(dataSet.size(), dataSet.stream().map(row -> row.getString("name")).distinct().count());
        }

        // The where clause is URL-encoded so that its quotes and braces survive in the query
        // string; it selects the installation record by this device's installation id.
        String where = URLEncoder.encode("{\"installationId\":\""
                + ParseInstallation.getCurrentInstallation().getInstallationId() + "\"}", "UTF-8");
        // A one-element array lets the lambda pass the matched row out, since a lambda can only
        // capture effectively final locals.
        JSONObject[] installation = new JSONObject[1];
        idleUntil(() -> {
            JSONArray results = master("GET", "/installations?where=" + where, null).optJSONArray("results");
            installation[0] = results.length() == 1 ? results.optJSONObject(0) : null;
            // Polling goes on until exactly one record exists and it already carries a user,
            // because the link may reach the server only some time after start().
            return installation[0] != null && installation[0].has("user");
        }, WAIT);
        assertEquals(userId, installation[0].getJSONObject("user").getString("objectId"));
        // The channels are compared as exact JSON text, so an extra channel or a different order
        // fails the test.
        assertEquals("[\"receivePopups\"]", installation[0].getJSONArray("channels").toString());

        assertTrue("no view uses the default font", usesLoadedFont(main.getWindow().getDecorView()));
    }

    /**
     * Searches the view tree depth first and stops at the first TextView whose typeface
     * TypefaceUtils reports as loaded. A tree with no such view, including a single non-text view,
     * gives false.
     */
    private static boolean usesLoadedFont(View view) {
        if (view instanceof TextView && TypefaceUtils.isLoaded(((TextView) view).getTypeface())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (usesLoadedFont(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
