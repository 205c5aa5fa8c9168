/*
 * Keeps app-wide state in one lazily created instance: lists and maps loaded from Parse queries,
 * per-post like, hug and me-too records keyed by post objectId, listener registries for post and
 * user events, a cached connectivity flag, popup data and session flags. Notes, feelings and
 * red-flag keywords load through AsyncTasks that first empty their list and then swap in the query
 * result, while the two flagged-post maps load synchronously on the calling thread. Lookup methods
 * read these caches by objectId and return null when nothing is stored. The connectivity flag is
 * filled by hasNetworkConnection or the broadcast receiver, and checkNetworkConnection relies on
 * one of them having run first. The guided-tour flag alone is persisted, in SharedPreferences.
 */
package com.calmezo.airapp.data.singletons;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.calmezo.airapp.R;
import com.calmezo.airapp.activities.MainActivity;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.models.FeelingModel;
import com.calmezo.airapp.data.models.NoteModel;
import com.calmezo.airapp.data.models.PostFlagModel;
import com.calmezo.airapp.data.models.PostHugModel;
import com.calmezo.airapp.data.models.PostLikeModel;
import com.calmezo.airapp.data.models.PostMeTooModel;
import com.calmezo.airapp.data.models.PostModel;
import com.calmezo.airapp.data.models.RedFlagKeywordModel;
import com.calmezo.airapp.interfaces.AuthorBlockListener;
import com.calmezo.airapp.interfaces.GroupChangeListener;
import com.calmezo.airapp.interfaces.PostHideListener;
import com.calmezo.airapp.interfaces.PostRemovedListener;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApplicationManager {
    /**
     * Name of the SharedPreferences file that holds the guided-tour flag.
     */
    private static final String KEY_APP_NAME = "com.calmezo.airapp";
    private static final String KEY_PREFERENCES_SHOWN_GUIDED_TOUR = "KEY_PREFERENCES_SHOWN_GUIDED_TOUR";

    /**
     * The single shared instance, created on the first getInstance call and kept for the life of
     * the process.
     */
    private static ApplicationManager _instance = null;

    private boolean acceptedTermsOfUse;
    private boolean shownWelcomeAnimation;
    private String moderatorMessageId;
    private int notificationBadgeCount;

    private MainActivity mainActivity;
    private BroadcastReceiver connectionReceiver;
    private AlertDialog connectionDialog;
    /**
     * Boxed so that null can mean "not yet known"; hasNetworkConnection queries the system only
     * while it is null, and afterwards the receiver keeps it current.
     */
    private Boolean isConnected;
    private boolean cancelledTermsOfUse;

    /**
     * Each listener map stores a listener as both key and value, so it works as a set: adding the
     * same listener twice keeps one entry, and notification walks the keys in no set order.
     */
    private HashMap<PostHideListener, PostHideListener> postHideListeners;
    private HashMap<AuthorBlockListener, AuthorBlockListener> authorBlockListeners;
    private HashMap<GroupChangeListener, GroupChangeListener> groupChangeListeners;
    private HashMap<PostRemovedListener, PostRemovedListener> postRemovedListeners;

    private List<NoteModel> dataSetNotes;
    private List<FeelingModel> dataSetFeelings;
    private HashMap<String, PostFlagModel> dataSetUserFlaggedPosts;
    private HashMap<String, PostFlagModel> dataSetModeratorFlaggedPosts;
    private List<RedFlagKeywordModel> dataSetRedFlagKeywords;
    /**
     * Post objectIds marked for refresh, stored with key equal to value so that lookup by value
     * and removal by key refer to the same entry.
     */
    private HashMap<String, String> dataSetUpdatedPosts;
    private HashMap<String, PostLikeModel> dataSetPostLikes;
    private HashMap<String, PostHugModel> dataSetPostHugs;
    private HashMap<String, PostMeTooModel> dataSetPostMeToos;
    private HashMap<String, String> popupData;

    private ApplicationManager() {
        dataSetNotes = new ArrayList<>();
        dataSetFeelings = new ArrayList<>();
        dataSetUserFlaggedPosts = new HashMap<>();
        dataSetModeratorFlaggedPosts = new HashMap<>();
        dataSetRedFlagKeywords = new ArrayList<>();
        dataSetUpdatedPosts = new HashMap<>();
        dataSetPostLikes = new HashMap<>();
        dataSetPostHugs = new HashMap<>();
        dataSetPostMeToos = new HashMap<>();

        connectionDialog = null;
        isConnected = null;
        acceptedTermsOfUse = false;
        cancelledTermsOfUse = false;
        shownWelcomeAnimation = false;
        notificationBadgeCount = 0;
        mainActivity = null;

        postHideListeners = new HashMap<>();
        authorBlockListeners = new HashMap<>();
        groupChangeListeners = new HashMap<>();
        postRemovedListeners = new HashMap<>();

        popupData = new HashMap<>();
        connectionReceiver = null;
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a separate instance.
     */
    public static synchronized ApplicationManager getInstance() {
        if (_instance == null) {
            _instance = new ApplicationManager();
        }

        return _instance;
    }

    /**
     * The three entries are overwritten on every call, so only the latest popup is kept.
     */
    public void setPopupData(String popupTitle, String linkTitle, String linkUrl) {
        popupData.put("popupTitle", popupTitle);
        popupData.put("linkTitle", linkTitle);
        popupData.put("linkUrl", linkUrl);
    }

    /**
     * True only when a non-empty title is stored; for example after clearPopupData the title is ""
     * and this returns false even though the link entries remain.
     */
    public Boolean hasPopupData() {
        return popupData.containsKey("popupTitle") && popupData.get("popupTitle").length() > 0;
    }

    public HashMap<String, String> getPopupData() {
        return popupData;
    }

    /**
     * Blanks the title instead of removing entries, which is enough to make hasPopupData false;
     * the link title and URL stay until the next setPopupData.
     */
    public void clearPopupData() {
        popupData.put("popupTitle", "");
    }

    /**
     * Asks ConnectivityManager only while the cached flag is still null; later calls return the
     * cached value, which the receiver updates if it has been registered.
     */
    public boolean hasNetworkConnection(Context context) {
        if (isConnected == null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            isConnected = (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected());
        }

        return isConnected;
    }

    /**
     * Unboxes isConnected, so hasNetworkConnection or a connectivity broadcast must already have
     * set it. When offline it also shows the connection dialog before returning false.
     */
    public boolean checkNetworkConnection(Context context) {
        if (!isConnected) {
            showConnectionError(context);
        }
        return isConnected;
    }

    /**
     * Registers the receiver only once per instance; later calls with another context do nothing,
     * so the first context given owns the registration.
     */
    public void configureConnectionReceiver(Context context) {
        if (connectionReceiver == null) {
            connectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // boolean value that will change depending on if we are connected.
                    boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
                    boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
                    //NetworkInfo object is given to us.
                    NetworkInfo otherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    // A missing extra reads as false, so any broadcast without
                    // EXTRA_NO_CONNECTIVITY marks the app as connected.
                    isConnected = !noConnectivity;
                }
            };

            context.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Returns at once; dataSetNotes is emptied by the task's onPreExecute and filled when the
     * query finishes, so callers reading it in between see an empty list.
     */
    public void fetchNoteList() {
        ParseQueryAdapter.QueryFactory<NoteModel> noteModelQueryFactory = NoteModel.createNoteAdapterQuery();
        ParseQuery<NoteModel> noteModelParseQuery = noteModelQueryFactory.create();

        new NoteParseQueryTask().execute(noteModelParseQuery);
    }

    public void fetchFeelingsList() {
        ParseQueryAdapter.QueryFactory<FeelingModel> feelingModelQueryFactory = FeelingModel.createFeelingAdapterQuery();
        ParseQuery<FeelingModel> feelingModelParseQuery = feelingModelQueryFactory.create();

        new FeelingParseQueryTask().execute(feelingModelParseQuery);
    }

    /**
     * Loads like fetchNoteList: getDataSetRedFlagKeywords returns an empty list until the
     * background query completes.
     */
    public void fetchRedFlagKeywordList() {
        ParseQueryAdapter.QueryFactory<RedFlagKeywordModel> redFlagKeywordModelQueryFactory = RedFlagKeywordModel.createRedFlagKeywordAdapterQuery();
        ParseQuery<RedFlagKeywordModel> redFlagKeywordModelParseQuery = redFlagKeywordModelQueryFactory.create();

        new RedFlagKeywordParseQueryTask().execute(redFlagKeywordModelParseQuery);
    }

    /**
     * Runs the query with a blocking find() on the calling thread. Each flag is keyed by its
     * post's objectId, so with two flags on one post the later one wins; flags without a post are
     * skipped, and a ParseException leaves an empty map.
     */
    public void fetchUserFlaggedPosts() {
        ParseQueryAdapter.QueryFactory<PostFlagModel> postFlagModelQueryFactory = PostFlagModel.createPostFlagAdapterQuery();
        try {
            ParseQuery<PostFlagModel> postFlagModelParseQuery = postFlagModelQueryFactory.create();
            List<PostFlagModel> postFlagModels = postFlagModelParseQuery.find();
            dataSetUserFlaggedPosts = new HashMap<>();
            for (PostFlagModel postFlagModel : postFlagModels) {
                if (postFlagModel.getPostModel() != null) {
                    dataSetUserFlaggedPosts.put(postFlagModel.getPostModel().getObjectId(), postFlagModel);
                }
            }
        }
        catch (ParseException e) {
            dataSetUserFlaggedPosts = new HashMap<>();
        }
    }

    /**
     * Same as fetchUserFlaggedPosts but built from the moderator flag query and stored in its own
     * map, so the two flag sets never mix.
     */
    public void fetchModeratorFlaggedPosts() {
        ParseQueryAdapter.QueryFactory<PostFlagModel> postFlagModelQueryFactory = PostFlagModel.createModeratorPostFlagAdapterQuery();
        try {
            ParseQuery<PostFlagModel> postFlagModelParseQuery = postFlagModelQueryFactory.create();
            List<PostFlagModel> postFlagModels = postFlagModelParseQuery.find();
            dataSetModeratorFlaggedPosts = new HashMap<>();
            for (PostFlagModel postFlagModel : postFlagModels) {
                // Flags whose post is missing are skipped, as for the user's flags.
                if (postFlagModel.getPostModel() != null) {
                    dataSetModeratorFlaggedPosts.put(postFlagModel.getPostModel().getObjectId(), postFlagModel);
                }
            }
        }
        catch (ParseException e) {
            dataSetModeratorFlaggedPosts = new HashMap<>();
        }
    }

    /**
     * Returns the live list held at this moment; a later fetch replaces the field, and a reference
     * taken earlier keeps pointing to the old list.
     */
    public List<NoteModel> getDataSetNotes() {
        return dataSetNotes;
    }

    public List<FeelingModel> getDataSetFeelings() {
        return dataSetFeelings;
    }

    public List<RedFlagKeywordModel> getDataSetRedFlagKeywords() {
        return dataSetRedFlagKeywords;
    }

    /**
     * Returns the user's flag on this post, or null when the post is absent from the last
     * fetchUserFlaggedPosts result.
     */
    public PostFlagModel findPostFlaggedStatus(PostModel postModel) {
        return (dataSetUserFlaggedPosts.containsKey(postModel.getObjectId()) ? dataSetUserFlaggedPosts.get(postModel.getObjectId()) : null);
    }

    /**
     * Returns the moderator flag on this post, or null when the post is absent from the last
     * fetchModeratorFlaggedPosts result.
     */
    public PostFlagModel findModeratorPostFlaggedStatus(PostModel postModel) {
        return (dataSetModeratorFlaggedPosts.containsKey(postModel.getObjectId()) ? dataSetModeratorFlaggedPosts.get(postModel.getObjectId()) : null);
    }

    public boolean getAcceptedTermsOfUse() {
        return acceptedTermsOfUse;
    }

    public void setAcceptedTermsOfUse(boolean value) {
        acceptedTermsOfUse = value;
    }

    /**
     * Read-and-clear: the first call after setCancelledTermsOfUse(true) returns true and resets
     * the flag, so every later call returns false until it is set again.
     */
    public boolean getCancelledTermsOfUse() {
        boolean thisCancelledTermOfUse = cancelledTermsOfUse;
        cancelledTermsOfUse = false;
        return thisCancelledTermOfUse;
    }

    public void setCancelledTermsOfUse(boolean value) {
        cancelledTermsOfUse = value;
    }

    /**
     * Held in memory only, so it resets to false whenever the process starts again.
     */
    public boolean getShownWelcomeAnimation() {
        return shownWelcomeAnimation;
    }

    public void setShownWelcomeAnimation(boolean value) {
        shownWelcomeAnimation = value;
    }

    public String getModeratorMessageId() {
        return moderatorMessageId;
    }

    public void setModeratorMessageId(String value) {
        moderatorMessageId = value;
    }

    /**
     * Registered listeners stay until removed; the map holds them strongly, so each caller must
     * call the matching remove method to be released.
     */
    public void addPostHideListener(PostHideListener postHideListener) {
        postHideListeners.put(postHideListener, postHideListener);
    }

    public void addAuthorBlockListener(AuthorBlockListener authorBlockListener) {
        authorBlockListeners.put(authorBlockListener, authorBlockListener);
    }

    public void addGroupChangeListener(GroupChangeListener groupChangeListener) {
        groupChangeListeners.put(groupChangeListener, groupChangeListener);
    }

    public void addPostRemovedListener(PostRemovedListener postRemovedListener) {
        postRemovedListeners.put(postRemovedListener, postRemovedListener);
    }

    public void removePostHideListener(PostHideListener postHideListener) {
        postHideListeners.remove(postHideListener);
    }

    public void removeAuthorBlockListener(AuthorBlockListener authorBlockListener) {
        authorBlockListeners.remove(authorBlockListener);
    }

    public void removeGroupChangeListener(GroupChangeListener groupChangeListener) {
        groupChangeListeners.remove(groupChangeListener);
    }

    public void removePostRemovedListener(PostRemovedListener postRemovedListener) {
        postRemovedListeners.remove(postRemovedListener);
    }

    /**
     * Each registered hide listener gets the same objectId; a listener that adds or removes
     * listeners during this loop changes the map while it is being iterated.
     */
    public void notifyPostHideListeners(String objectId) {
        for (PostHideListener postHideListener : postHideListeners.keySet()) {
            postHideListener.postHidden(objectId);
        }
    }

    public void notifyAuthorBlockListeners(String objectId) {
        for (AuthorBlockListener authorBlockListener : authorBlockListeners.keySet()) {
            authorBlockListener.authorBlocked(objectId);
        }
    }

    /**
     * Passes the new UserType to each registered group listener.
     */
    public void notifyGroupChangeListeners(UserType userType) {
        for (GroupChangeListener groupChangeListener : groupChangeListeners.keySet()) {
            groupChangeListener.groupChanged(userType);
        }
    }

    /**
     * Each registered listener receives the full PostModel instead of only its objectId.
     */
    public void notifyPostRemoveListeners(PostModel postModel) {
        for (PostRemovedListener postRemovedListener : postRemovedListeners.keySet()) {
            postRemovedListener.PostRemoved(postModel);
        }
    }

    public int getNotificationBadgeCount() {
        return notificationBadgeCount;
    }

    /**
     * Stores the activity so decreaseNotificationBadgeCount can update it later, then pushes the
     * new count to it at once.
     */
    public void setNotificationBadgeCount(MainActivity activity, int badgeCount) {
        mainActivity = activity;
        notificationBadgeCount = badgeCount;
        mainActivity.setNotificationBadgeCount(notificationBadgeCount);
    }

    /**
     * Uses the activity saved by setNotificationBadgeCount, which therefore must have run first.
     * The count has no lower bound: decreasing from 0 gives -1.
     */
    public void decreaseNotificationBadgeCount() {
        --notificationBadgeCount;
        mainActivity.setNotificationBadgeCount(notificationBadgeCount);
    }

    /**
     * Adding an id that is already marked changes nothing.
     */
    public void addUpdatedPost(String objectId) {
        if (!dataSetUpdatedPosts.containsValue(objectId)) {
            dataSetUpdatedPosts.put(objectId, objectId);
        }
    }

    /**
     * One-shot check: returns true and unmarks the id, so a second call for the same id returns
     * false unless addUpdatedPost runs again.
     */
    public boolean postNeedsUpdating(String objectId) {
        boolean postNeedsUpdating = false;
        if (dataSetUpdatedPosts.containsValue(objectId)) {
            postNeedsUpdating = true;
            dataSetUpdatedPosts.remove(objectId);
        }
        return postNeedsUpdating;
    }

    /**
     * A null list is ignored. Each like is keyed by its post's objectId, so a later like for the
     * same post replaces the earlier one.
     */
    public void addPostLikes(ArrayList<PostLikeModel> postLikes) {
        if (postLikes != null) {
            for (PostLikeModel postLike : postLikes) {
                dataSetPostLikes.put(postLike.getPostModel().getObjectId(), postLike);
            }
        }
    }

    /**
     * Keys hugs by post objectId the same way as addPostLikes, with the same null and duplicate
     * handling.
     */
    public void addPostHugs(ArrayList<PostHugModel> postHugs) {
        if (postHugs != null) {
            for (PostHugModel postHug : postHugs) {
                dataSetPostHugs.put(postHug.getPostModel().getObjectId(), postHug);
            }
        }
    }

    /**
     * Keys me-too records by post objectId the same way as addPostLikes.
     */
    public void addPostMeToos(ArrayList<PostMeTooModel> postMeToos) {
        if (postMeToos != null) {
            for (PostMeTooModel postMeToo : postMeToos) {
                dataSetPostMeToos.put(postMeToo.getPostModel().getObjectId(), postMeToo);
            }
        }
    }

    /**
     * Removing an objectId that has no entry leaves the map unchanged.
     */
    public void removePostLike(String objectId) {
        dataSetPostLikes.remove(objectId);
    }

    public void removePostHug(String objectId) {
        dataSetPostHugs.remove(objectId);
    }

    public void removePostMeToo(String objectId) {
        dataSetPostMeToos.remove(objectId);
    }

    /**
     * Despite the boolean-like name, returns the stored like for this post, or null when the user
     * has none cached.
     */
    public PostLikeModel hasPostLike(String objectId) {
        return dataSetPostLikes.get(objectId);
    }

    public PostHugModel hasPostHug(String objectId) {
        return dataSetPostHugs.get(objectId);
    }

    public PostMeTooModel hasPostMeToo(String objectId) {
        return dataSetPostMeToos.get(objectId);
    }

    /**
     * Reads the persisted flag, defaulting to false on a fresh install, so the tour is reported as
     * unseen until setShownGuidedTour runs.
     */
    public boolean hasShownGuidedTour(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_APP_NAME, Context.MODE_PRIVATE);
        boolean hasShownGuidedTour = sharedPreferences.getBoolean(KEY_PREFERENCES_SHOWN_GUIDED_TOUR, false);
        return hasShownGuidedTour;
    }

    /**
     * apply() writes asynchronously; hasShownGuidedTour sees the new value at once through the
     * same SharedPreferences instance.
     */
    public void setShownGuidedTour(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(KEY_APP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean(KEY_PREFERENCES_SHOWN_GUIDED_TOUR, true);
        sharedPreferencesEditor.apply();
    }

    /**
     * Creates a dialog only when none exists or the previous one was dismissed, so repeated
     * connection failures never stack several dialogs.
     */
    public void showConnectionError(Context context) {
        if (connectionDialog == null || !connectionDialog.isShowing()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(context.getString(R.string.connection_error_title));
            dialogBuilder.setMessage(context.getString(R.string.connection_error_message));
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            connectionDialog = dialogBuilder.create();
            connectionDialog.show();
        }
    }

    /**
     * Runs the notes query off the main thread; the list field is replaced on the main thread at
     * the start and at the end.
     */
    private class NoteParseQueryTask extends AsyncTask<ParseQuery<NoteModel>, Void, List<NoteModel>> {
        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the query, so readers see an empty list instead of
            // stale notes while loading.
            dataSetNotes = new ArrayList<>();
        }

        @Override
        protected List<NoteModel> doInBackground(ParseQuery<NoteModel>... params) {
            ParseQuery<NoteModel> query = params[0];

            List<NoteModel> data;
            try {
                // Blocking network call, allowed here because doInBackground runs on a worker
                // thread.
                data = query.find();
            }
            catch (ParseException e) {
                // A failed query is reported as an empty result, so callers cannot tell a failure
                // from having no notes.
                data = new ArrayList<>();
            }

            return data;
        }

        @Override
        protected void onPostExecute(List<NoteModel> notesFound) {
            // Back on the main thread, the fetched list replaces the field wholesale.
            dataSetNotes = notesFound;
        }
    }

    /**
     * Same lifecycle as NoteParseQueryTask, applied to dataSetFeelings.
     */
    private class FeelingParseQueryTask extends AsyncTask<ParseQuery<FeelingModel>, Void, List<FeelingModel>> {
        @Override
        protected void onPreExecute() {
            dataSetFeelings = new ArrayList<>();
        }

        @Override
        protected List<FeelingModel> doInBackground(ParseQuery<FeelingModel>... params) {
            ParseQuery<FeelingModel> query = params[0];

            List<FeelingModel> data;
            try {
                data = query.find();
            }
            catch (ParseException e) {
                // Failure becomes an empty feelings list, as for notes.
                data = new ArrayList<>();
            }

            return data;
        }

        @Override
        protected void onPostExecute(List<FeelingModel> feelingsFound) {
            dataSetFeelings = feelingsFound;
        }
    }

    /**
     * Same lifecycle as NoteParseQueryTask, applied to dataSetRedFlagKeywords.
     */
    private class RedFlagKeywordParseQueryTask extends AsyncTask<ParseQuery<RedFlagKeywordModel>, Void, List<RedFlagKeywordModel>> {
        @Override
        protected void onPreExecute() {
            dataSetRedFlagKeywords = new ArrayList<>();
        }

        @Override
        protected List<RedFlagKeywordModel> doInBackground(ParseQuery<RedFlagKeywordModel>... params) {
            ParseQuery<RedFlagKeywordModel> query = params[0];

            List<RedFlagKeywordModel> data;
            try {
                data = query.find();
            }
            catch (ParseException e) {
                // Failure becomes an empty keyword list, so until a later fetch succeeds no
                // keywords are available to match against.
                data = new ArrayList<>();
            }

            return data;
        }

        @Override
        protected void onPostExecute(List<RedFlagKeywordModel> redFlagKeywordsFound) {
            // Runs on the main thread after the query, replacing the empty list set in
            // onPreExecute.
            dataSetRedFlagKeywords = redFlagKeywordsFound;
        }
    }
}
