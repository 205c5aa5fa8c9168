/*
 * Extends the Parse push receiver at two points. On arrival, a push whose JSON data holds a popup
 * title passes that title, the link title and the link URL to ApplicationManager, and then the
 * normal Parse handling runs. On open, it starts MainActivity with the push's extras, and the
 * default open handling is not called. GetPushData parses the JSON string that Parse stores under
 * KEY_PUSH_DATA. ExtractModeratorMessageId reuses GetPushData so MainActivity can read the message
 * id from the intent it was started with.
 */
package com.calmezo.airapp.utils;

import android.content.Context;
import android.content.Intent;

import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONObject;

/**
 * Receives Parse pushes. Popup data in a push is kept for MainActivity's popup dialog, and an
 * opened push starts MainActivity with the push data, which may name a moderator message.
 */
public class AirAppPushBroadcastReceiver extends ParsePushBroadcastReceiver {

    private static final String KEY_POPUP_TITLE = "popupTitle";
    private static final String KEY_LINK_TITLE = "linkTitle";
    private static final String KEY_LINK_URL = "linkUrl";
    private static final String KEY_MODERATOR_MESSAGE_ID = "moderatorMessageId";

    @Override
    protected void onPushReceive(Context context, Intent intent) {
        // A missing intent, missing data or invalid JSON all give null here, so a malformed push
        // still reaches the normal handling below.
        JSONObject pushData = GetPushData(intent);
        if (pushData != null && pushData.has(KEY_POPUP_TITLE)) {
            // Only the popup title is required. optString gives an empty string for a missing link
            // title or URL.
            ApplicationManager.getInstance().setPopupData(pushData.optString(KEY_POPUP_TITLE),
                    pushData.optString(KEY_LINK_TITLE),
                    pushData.optString(KEY_LINK_URL));
        }

        // Runs after the popup data is stored, so that data is already in place when the normal
        // handling shows the push.
        super.onPushReceive(context, intent);
    }

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        // MainActivity reads the push data from its intent's extras
        Intent activityIntent = new Intent(context, MainActivity.class);
        activityIntent.putExtras(intent.getExtras());
        // NEW_TASK is required to start an activity from a receiver's context. CLEAR_TOP brings an
        // existing MainActivity forward and drops the activities above it.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(activityIntent);
    }

    /**
     * Returns the moderator message id carried by the push data of the intent, or null.
     */
    public static String ExtractModeratorMessageId(Intent intent) {
        JSONObject pushData = GetPushData(intent);
        if (pushData == null || !pushData.has(KEY_MODERATOR_MESSAGE_ID)) {
            return null;
        }
        // The key may be present with a non-string value; optString then returns that value as
        // text.
        return pushData.optString(KEY_MODERATOR_MESSAGE_ID);
    }

    private static JSONObject GetPushData(Intent intent) {
        // A null intent, or one without push data, yields null without parsing.
        String data = (intent == null ? null : intent.getStringExtra(KEY_PUSH_DATA));
        try {
            return (data == null ? null : new JSONObject(data));
        }
        catch (Exception e) {
            // Any parsing failure counts as no data.
            return null;
        }
    }
}
