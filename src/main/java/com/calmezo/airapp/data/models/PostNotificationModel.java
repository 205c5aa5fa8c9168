/*
 * Wraps one notification record from Parse: its type, message, counts of likes, hugs, me-toos,
 * notes and inspired-bys on a post, a read flag and a modifiedAt date. Static factories build the
 * feed, unread and moderator-message queries for the current user. Static helpers ask cloud
 * functions to create, delete or mark notifications, and each is guarded by a network check. The
 * Parcelable pair copies the fields in one fixed order, and getUpdatedAt falls back to the
 * parceled date when the copy has none from the server.
 */
package com.calmezo.airapp.data.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmezo.airapp.data.enums.NotificationSubType;
import com.calmezo.airapp.data.enums.NotificationType;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.parse.FunctionCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Parse subclass stored under the server class "PostNotification": one notice for the user about
 * one of their posts, their group, or a moderator message. Notifications are written by cloud
 * functions and by moderators; the app only reads them. Ordered by modifiedAt. The Parcelable side
 * carries the fields the feed and the admin screen read, the post included, and the updatedAt
 * date in a separate field.
 */
@ParseClassName("PostNotification")
public class PostNotificationModel extends ParseObject implements Parcelable, Comparable<PostNotificationModel> {

    /**
     * Date of a copy rebuilt from a parcel, which has no updatedAt of its own.
     */
    private Date updatedDate = null;

    /**
     * Parse subclasses need a public constructor with no arguments, and createFromParcel also uses
     * it.
     */
    public PostNotificationModel() { }

    public PostModel getPostModel() {
        // The post's fields are loaded only when the query included "post", as the feed and
        // moderator-message queries do, or when the post came from a parcel.
        return (PostModel) get("post");
    }

    public NotificationType getNotificationType() {
        // A missing key reads as 0 through getInt before fromValue maps it.
        return NotificationType.fromValue(getInt("notificationType"));
    }

    public String getMessage() {
        return getString("message");
    }

    public int getLikeCount() {
        return getInt("likeCount");
    }

    public int getHugCount() {
        return getInt("hugCount");
    }

    public int getMeTooCount() {
        return getInt("meTooCount");
    }

    public int getNoteCount() {
        return getInt("noteCount");
    }

    public int getInspiredByCount() {
        return getInt("inspiredByCount");
    }

    public Date getModifiedAt() {
        return getDate("modifiedAt");
    }

    public boolean getRead() {
        return getBoolean("read");
    }

    /**
     * Local only: the server copy is marked through SetNotificationRead.
     */
    public void setRead(boolean value) {
        put("read", value);
    }

    @Override
    public Date getUpdatedAt() {
        Date updatedAt = super.getUpdatedAt();
        // An object fetched from the server returns its own date; a copy rebuilt from a parcel has
        // none, so updatedDate fills in.
        return (updatedAt != null) ? updatedAt : updatedDate;
    }

    /**
     * Older notifications compare lower, so the feed's sort-then-reverse lists the newest first.
     */
    @Override
    public int compareTo(PostNotificationModel another) {
        // Both notifications need a modifiedAt; for example, one modified on Monday compares below
        // one modified on Tuesday and gives a negative result.
        return getModifiedAt().compareTo(another.getModifiedAt());
    }

    /**
     * The queries below read the current user each time they are built.
     */
    public static ParseQueryAdapter.QueryFactory<PostNotificationModel> createPostNotificationFeedAdapterQuery() {
        return new ParseQueryAdapter.QueryFactory<PostNotificationModel>() {
            public ParseQuery<PostNotificationModel> create() {
                ParseQuery<PostNotificationModel> query = new ParseQuery<>(PostNotificationModel.class);
                // The current user is read again on each create, so the next load after a change
                // of user queries the new user's feed.
                query.whereEqualTo("user", ParseUser.getCurrentUser());
                query.include("post");
                // The server returns the newest first, which is the reverse of the oldest-first
                // order compareTo gives.
                query.orderByDescending("modifiedAt");

                return query;
            }
        };
    }

    /**
     * whereNotEqualTo(true) also matches notifications whose read flag was never set.
     */
    public static ParseQuery<PostNotificationModel> createPostNotificationUnreadMessageQuery() {
        ParseQuery<PostNotificationModel> query = new ParseQuery<>(PostNotificationModel.class);
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        // For example, of read flags true, false and never set, the last two count as unread.
        query.whereNotEqualTo("read", true);

        return query;
    }

    public static ParseQuery<PostNotificationModel> createPostNotificationUnreadModeratorMessageQuery() {
        ParseQuery<PostNotificationModel> query = new ParseQuery<>(PostNotificationModel.class);
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        // Only DIRECT notifications count here, the type that marks moderator messages.
        query.whereEqualTo("notificationType", NotificationType.DIRECT.getValue());
        query.whereNotEqualTo("read", true);
        // The newest update comes first, so the first result is the latest message.
        query.orderByDescending("updatedAt");

        return query;
    }

    /**
     * The post is included, because the admin screen shows its text.
     */
    public static ParseQuery<PostNotificationModel> createPostNotificationModeratorMessageQuery(String objectId) {
        ParseQuery<PostNotificationModel> query = new ParseQuery<>(PostNotificationModel.class);
        // The id and the type must both match, so the id of a notification that is not DIRECT
        // yields no result.
        query.whereEqualTo("objectId", objectId);
        query.whereEqualTo("notificationType", NotificationType.DIRECT.getValue());
        query.include("post");

        return query;
    }

    public static void CreateSocialNotification(Context context, PostModel postModel, NotificationSubType notificationSubType) {
        Map<String, Object> params = new HashMap<>();
        // The cloud function receives only the post's id and the subtype's int value, not the post
        // object.
        params.put("postId", postModel.getObjectId());
        params.put("notificationSubType", notificationSubType.getValue());
        CallFunctionInBackground(context, "createSocialNotification", params);
    }

    public static void DeleteSocialNotification(Context context, PostModel postModel, NotificationSubType notificationSubType) {
        Map<String, Object> params = new HashMap<>();
        params.put("postId", postModel.getObjectId());
        params.put("notificationSubType", notificationSubType.getValue());
        CallFunctionInBackground(context, "deleteSocialNotification", params);
    }

    public static void CreateNoteNotification(Context context, PostModel postModel) {
        Map<String, Object> params = new HashMap<>();
        params.put("postId", postModel.getObjectId());
        CallFunctionInBackground(context, "createNoteNotification", params);
    }

    public static void CreateChangeGroupNotification(Context context) {
        // This function takes no parameters, so an empty map is sent.
        CallFunctionInBackground(context, "createChangeGroupNotification", new HashMap<String, Object>());
    }

    public static void SetNotificationRead(Context context, PostNotificationModel postNotificationModel) {
        Map<String, Object> params = new HashMap<>();
        params.put("notificationId", postNotificationModel.getObjectId());
        CallFunctionInBackground(context, "setNotificationRead", params);
    }

    /**
     * Skipped without a connection; a failed call shows the connection error.
     */
    private static void CallFunctionInBackground(final Context context, String name, Map<String, Object> params) {
        // Without a connection the function is not called; after a successful call, the returned
        // object is ignored.
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            ParseCloud.callFunctionInBackground(name, params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        // Every failure, whatever its code, maps to the connection error.
                        ApplicationManager.getInstance().showConnectionError(context);
                    }
                }
            });
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match createFromParcel: id, type, message, like, hug, meToo, note,
     * inspiredBy, read, modifiedAt, updatedAt, post. Both dates must be non-null. The post goes
     * through PostModel's own parcel, so it has no user.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // An unsaved object has a null objectId, which writeString accepts and readString returns.
        parcel.writeString(getObjectId());
        // The type is stored as its int value, and createFromParcel puts it back under
        // notificationType unchanged.
        parcel.writeInt(getNotificationType().getValue());
        parcel.writeString(getMessage());
        parcel.writeInt(getLikeCount());
        parcel.writeInt(getHugCount());
        parcel.writeInt(getMeTooCount());
        parcel.writeInt(getNoteCount());
        parcel.writeInt(getInspiredByCount());
        // The boolean goes as 1 or 0, and the reader treats only 1 as read.
        parcel.writeInt(getRead() ? 1 : 0);
        // Each date travels as one long, its milliseconds since the epoch.
        parcel.writeLong(getModifiedAt().getTime());
        parcel.writeLong(getUpdatedAt().getTime());
        // A null post is written as null and read back as null, and createFromParcel then leaves
        // "post" unset.
        parcel.writeParcelable(getPostModel(), flags);
    }

    public static Parcelable.Creator<PostNotificationModel> CREATOR = new Parcelable.Creator<PostNotificationModel>() {
        public PostNotificationModel createFromParcel(Parcel in) {
            PostNotificationModel postNotificationModel = new PostNotificationModel();
            // Reads must follow writeToParcel's order exactly, because one read out of step shifts
            // every later field.
            postNotificationModel.setObjectId(in.readString());
            postNotificationModel.put("notificationType", in.readInt());
            String message = in.readString();
            // A null message is not put at all, so getMessage returns null on the copy just as it
            // did on the source.
            if (message != null) {
                postNotificationModel.put("message", message);
            }
            postNotificationModel.put("likeCount", in.readInt());
            postNotificationModel.put("hugCount", in.readInt());
            postNotificationModel.put("meTooCount", in.readInt());
            postNotificationModel.put("noteCount", in.readInt());
            postNotificationModel.put("inspiredByCount", in.readInt());
            // Here setRead only fills the local key, and no cloud call is made.
            postNotificationModel.setRead(in.readInt() == 1);
            postNotificationModel.put("modifiedAt", new Date(in.readLong()));
            // The date goes into the field rather than a key, and getUpdatedAt returns it because
            // the rebuilt object has no updatedAt from the server.
            postNotificationModel.updatedDate = new Date(in.readLong());
            // PostModel's class loader lets the nested parcel find PostModel's creator.
            PostModel postModel = in.readParcelable(PostModel.class.getClassLoader());
            if (postModel != null) {
                postNotificationModel.put("post", postModel);
            }
            return postNotificationModel;
        }

        @Override
        public PostNotificationModel[] newArray(int size) {
            return new PostNotificationModel[size];
        }
    };
}
