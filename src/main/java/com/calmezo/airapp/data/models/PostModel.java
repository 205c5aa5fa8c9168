/*
 * Maps the Parse "Post" class to typed getters and setters, stores enums as their int values, and
 * lets a post travel between Android components as a Parcelable. Static helpers send post actions
 * (privacy, deletion, hiding, note updates, inspired counts, author blocking) to Parse Cloud
 * functions. Each helper runs only after a network check and reports a failed call through
 * ApplicationManager. Further static factories build the ParseQuery objects that ParseQueryAdapter
 * feeds use, applying the current user's visibility filters and newest-first ordering.
 * writeToParcel and CREATOR must keep the same field order, and getPostDate falls back to the
 * server's createdAt unless a date was set explicitly.
 */
package com.calmezo.airapp.data.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.calmezo.airapp.data.enums.ApprovedStatus;
import com.calmezo.airapp.data.enums.FeedType;
import com.calmezo.airapp.data.enums.FlaggedStatus;
import com.calmezo.airapp.data.enums.UserType;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.parse.FunctionCallback;
import com.parse.ParseClassName;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@ParseClassName("Post")
public class PostModel extends ParseObject implements Parcelable {

    /**
     * Display date, null until getPostDate first copies createdAt into it or setPostDate assigns a
     * value.
     */
    private Date postDate = null;

    public ParseUser getUser() {
        return (ParseUser) get("user");
    }

    public void setUser(ParseUser value) {
        put("user", value);
    }

    /**
     * The int stored under userType is turned back into the enum by UserType.fromValue; a missing
     * field reads as 0 through getInt.
     */
    public UserType getUserType() {
        return UserType.fromValue(getInt("userType"));
    }

    /**
     * Stores the enum's int value rather than the enum, so the server field and the query filters
     * below compare plain numbers.
     */
    public void setUserType(UserType value) {
        put("userType", value.getValue());
    }

    public ApprovedStatus getApprovedStatus() {
        return ApprovedStatus.fromValue(getInt("approvedStatus"));
    }

    public void setApprovedStatus(ApprovedStatus value) {
        put("approvedStatus", value.getValue());
    }

    public FlaggedStatus getFlaggedStatus() {
        return FlaggedStatus.fromValue(getInt("flaggedStatus"));
    }

    public void setFlaggedStatus(FlaggedStatus value) {
        put("flaggedStatus", value.getValue());
    }

    public String getPostText() {
        return getString("text");
    }

    public void setPostText(String value) {
        put("text", value);
    }

    /**
     * getBoolean yields false when the field is absent, so a post with no isPrivate value reads as
     * public here.
     */
    public boolean getIsPrivate() {
        return getBoolean("isPrivate");
    }

    public void setIsPrivate(boolean value) {
        put("isPrivate", value);
    }

    public int getLikeCount() {
        return getInt("likeCount");
    }

    public void setLikeCount(int value) {
        put("likeCount", value);
    }

    public int getHugCount() {
        return getInt("hugCount");
    }

    public void setHugCount(int value) {
        put("hugCount", value);
    }

    public int getMeTooCount() {
        return getInt("meTooCount");
    }

    public void setMeTooCount(int value) {
        put("meTooCount", value);
    }

    public int getMeTooStoryCount() {
        return getInt("meTooStoryCount");
    }

    public void setMeTooStoryCount(int value) {
        put("meTooStoryCount", value);
    }

    public int getNoteCount() {
        return getInt("noteCount");
    }

    public void setNoteCount(int count) {
        put("noteCount", count);
    }

    /**
     * The feed factories below call include on inspiredByPost, so posts they load carry this
     * nested post with its data rather than a bare pointer.
     */
    public PostModel getInspiredByPost() {
        return (PostModel) get("inspiredByPost");
    }

    public void setInspiredByPost(PostModel value) {
        put("inspiredByPost", value);
    }

    /**
     * Parse needs a public no-argument constructor to create subclass instances, and the CREATOR
     * below uses it as well.
     */
    public PostModel() { }

    public Date getPostDate() {
        // createdAt is read once and then kept, so later calls return the same Date unless
        // setPostDate replaces it.
        if (postDate == null) {
            postDate = getCreatedAt();
        }
        return postDate;
    }

    public void setPostDate(Date value) {
        postDate = value;
    }

    /**
     * Asks the updateInspiredPostCount cloud function to recount for this post's id. When the
     * network check fails, nothing is sent and no error is shown. On a cloud error only
     * showConnectionError runs, and the local object is left unchanged either way.
     */
    public static void UpdatePostInspiredCount(final Context context, PostModel postModel) {
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            Map<String, Object> params = new HashMap<>();
            params.put("postId", postModel.getObjectId());
            ParseCloud.callFunctionInBackground("updateInspiredPostCount", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        ApplicationManager.getInstance().showConnectionError(context);
                    }
                }
            });
        }
    }

    /**
     * No file descriptors are written, so the contents bitmask is 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order is a contract with CREATOR.createFromParcel: id, three enum ints, text,
        // private flag as 1 or 0, then the like, hug, meToo, note and meTooStory counts, then the
        // date as epoch millis. The note count comes before the meTooStory count on both sides,
        // and swapping one side alone would mix the two values. The user and inspiredByPost
        // pointers are not carried.
        parcel.writeString(getObjectId());
        parcel.writeInt(getUserType().getValue());
        parcel.writeInt(getApprovedStatus().getValue());
        parcel.writeInt(getFlaggedStatus().getValue());
        parcel.writeString(getPostText());
        parcel.writeInt(getIsPrivate() ? 1 : 0);
        parcel.writeInt(getLikeCount());
        parcel.writeInt(getHugCount());
        parcel.writeInt(getMeTooCount());
        parcel.writeInt(getNoteCount());
        parcel.writeInt(getMeTooStoryCount());
        // Goes through getPostDate, so a date set with setPostDate wins over createdAt.
        parcel.writeLong(getPostDate().getTime());
    }

    /**
     * Sends the post id together with the given list of notes to postUpdateNotes; the list is
     * placed in the params map as passed.
     */
    public static void UpdatePostNotes(final Context context, PostModel postModel, List<String> hashNotes) {
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            Map<String, Object> params = new HashMap<>();
            params.put("postId", postModel.getObjectId());
            params.put("notes", hashNotes);
            ParseCloud.callFunctionInBackground("postUpdateNotes", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        ApplicationManager.getInstance().showConnectionError(context);
                    }
                }
            });
        }
    }

    /**
     * Privacy is changed on the server through postSetPrivate rather than by setIsPrivate and a
     * save, so the local isPrivate value is not touched here.
     */
    public static void SetPostPrivate(final Context context, PostModel postModel) {
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            Map<String, Object> params = new HashMap<>();
            params.put("postId", postModel.getObjectId());
            ParseCloud.callFunctionInBackground("postSetPrivate", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        ApplicationManager.getInstance().showConnectionError(context);
                    }
                }
            });
        }
    }

    /**
     * Counterpart of SetPostPrivate: it calls postSetPublic with the same postId parameter and the
     * same error handling.
     */
    public static void SetPostPublic(final Context context, PostModel postModel) {
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            Map<String, Object> params = new HashMap<>();
            params.put("postId", postModel.getObjectId());
            ParseCloud.callFunctionInBackground("postSetPublic", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        ApplicationManager.getInstance().showConnectionError(context);
                    }
                }
            });
        }
    }

    /**
     * Deletion is left to the deletePost cloud function by id. Nothing here removes the local
     * PostModel from any adapter or list.
     */
    public static void DeletePost(final Context context, PostModel postModel) {
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            Map<String, Object> params = new HashMap<>();
            params.put("postId", postModel.getObjectId());
            ParseCloud.callFunctionInBackground("deletePost", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        ApplicationManager.getInstance().showConnectionError(context);
                    }
                }
            });
        }
    }

    /**
     * Calls hidePost for this post id. The feed queries below skip ids found in the current user's
     * postsHidden list and posts whose isHidden is true.
     */
    public static void HidePost(final Context context, PostModel postModel) {
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            Map<String, Object> params = new HashMap<>();
            params.put("postId", postModel.getObjectId());
            ParseCloud.callFunctionInBackground("hidePost", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        ApplicationManager.getInstance().showConnectionError(context);
                    }
                }
            });
        }
    }

    /**
     * Unlike the other actions, this sends the author's user id under userId, read from the post's
     * user pointer, so the post must have its user set.
     */
    public static void AuthorBlock(final Context context, PostModel postModel) {
        if (ApplicationManager.getInstance().checkNetworkConnection(context)) {
            Map<String, Object> params = new HashMap<>();
            params.put("userId", postModel.getUser().getObjectId());
            ParseCloud.callFunctionInBackground("blockAuthor", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object object, ParseException e) {
                    if (e != null) {
                        ApplicationManager.getInstance().showConnectionError(context);
                    }
                }
            });
        }
    }

    /**
     * Builds the shared filter without include or ordering, so the search factory can combine two
     * copies with ParseQuery.or and set those on the combined query.
     */
    public static ParseQuery<PostModel> createBasePostFeedQuery(final FeedType feedType, final UserType userType) {
        // Here we can configure a ParseQuery to display the feed for the current UserType.
        ParseQuery<PostModel> query = new ParseQuery<>(PostModel.class);
        // MY_POSTS shows the signed-in user's posts whatever their type, privacy or approval;
        // every other feed type shows only approved, public posts of the given user type.
        if (feedType == FeedType.MY_POSTS) {
            query.whereEqualTo("user", ParseUser.getCurrentUser());
        } else {
            query.whereEqualTo("userType", userType.getValue());
            query.whereEqualTo("isPrivate", false);
            query.whereEqualTo("approvedStatus", ApprovedStatus.APPROVED.getValue());
            // Read from the current user object. An absent or empty list adds no constraint, so a
            // user who has hidden nothing sees the full feed.
            ArrayList<String> postsHidden = (ArrayList <String>) ParseUser.getCurrentUser().get("postsHidden");
            if (postsHidden != null && postsHidden.size() > 0) {
                query.whereNotContainedIn("objectId", postsHidden);
            }
            ArrayList<ParseUser> authorsBlocked = (ArrayList <ParseUser>) ParseUser.getCurrentUser().get("authorsBlocked");
            if (authorsBlocked != null && authorsBlocked.size() > 0) {
                // Blocked authors are excluded by comparing each post's user pointer against the
                // stored list of users.
                query.whereNotContainedIn("user", authorsBlocked);
            }
        }
        // Applied after both branches, so even the user's own feed omits posts flagged isHidden.
        query.whereNotEqualTo("isHidden", true);
        return query;
    }

    /**
     * Returns a factory rather than a query, so each create call builds a fresh query and reads
     * the current user's lists at that moment.
     */
    public static ParseQueryAdapter.QueryFactory<PostModel> createPostFeedAdapterQuery(final FeedType feedType, final UserType userType) {
        return new ParseQueryAdapter.QueryFactory<PostModel>() {
            public ParseQuery<PostModel> create() {
                // Here we can configure a ParseQuery to display the feed for the current UserType.
                ParseQuery<PostModel> query = new ParseQuery<>(PostModel.class);
                // Same filters as createBasePostFeedQuery, except that the isHidden filter sits
                // inside the else branch. As a result, the MY_POSTS feed here also lists the
                // user's own hidden posts.
                if (feedType == FeedType.MY_POSTS) {
                    query.whereEqualTo("user", ParseUser.getCurrentUser());
                } else {
                    query.whereEqualTo("userType", userType.getValue());
                    query.whereEqualTo("isPrivate", false);
                    query.whereEqualTo("approvedStatus", ApprovedStatus.APPROVED.getValue());
                    ArrayList<String> postsHidden = (ArrayList <String>) ParseUser.getCurrentUser().get("postsHidden");
                    if (postsHidden != null && postsHidden.size() > 0) {
                        query.whereNotContainedIn("objectId", postsHidden);
                    }
                    ArrayList<ParseUser> authorsBlocked = (ArrayList <ParseUser>) ParseUser.getCurrentUser().get("authorsBlocked");
                    if (authorsBlocked != null && authorsBlocked.size() > 0) {
                        query.whereNotContainedIn("user", authorsBlocked);
                    }
                    query.whereNotEqualTo("isHidden", true);
                }
                // include fetches the inspiring post in the same request, and createdAt descending
                // puts the newest post first.
                query.include("inspiredByPost");
                query.orderByDescending("createdAt");
                return query;
            }
        };
    }

    /**
     * The bound is on updatedAt, not createdAt, so posts saved again since the cutoff, for example
     * with changed counts, match as well as newly created ones.
     */
    public static ParseQueryAdapter.QueryFactory<PostModel> createPostFeedNewItemsAdapterQuery(final FeedType feedType, final UserType userType, final Date latestDate, final Date earliestDate) {
        return new ParseQueryAdapter.QueryFactory<PostModel>() {
            public ParseQuery<PostModel> create() {
                // Here we can configure a ParseQuery to display the feed for the current UserType.
                ParseQuery<PostModel> query = new ParseQuery<>(PostModel.class);
                if (feedType == FeedType.MY_POSTS) {
                    query.whereEqualTo("user", ParseUser.getCurrentUser());
                } else {
                    query.whereEqualTo("userType", userType.getValue());
                    query.whereEqualTo("isPrivate", false);
                    query.whereEqualTo("approvedStatus", ApprovedStatus.APPROVED.getValue());
                    ArrayList<String> postsHidden = (ArrayList <String>) ParseUser.getCurrentUser().get("postsHidden");
                    if (postsHidden != null && postsHidden.size() > 0) {
                        query.whereNotContainedIn("objectId", postsHidden);
                    }
                    ArrayList<ParseUser> authorsBlocked = (ArrayList <ParseUser>) ParseUser.getCurrentUser().get("authorsBlocked");
                    if (authorsBlocked != null && authorsBlocked.size() > 0) {
                        query.whereNotContainedIn("user", authorsBlocked);
                    }
                    query.whereNotEqualTo("isHidden", true);
                }
                // Example: with earliestDate at 12:00:00.000 the bound is 11:50:00.000, and only
                // posts whose updatedAt is strictly after it match.
                query.whereGreaterThan("updatedAt", new Date((earliestDate.getTime() - 600000L))); // Ten minutes reprieve
                query.include("inspiredByPost");
                query.orderByDescending("createdAt");
                return query;
            }
        };
    }

    /**
     * Loads the posts older than earlierDate. The strict createdAt bound leaves out the post
     * stamped exactly at earlierDate, and the descending order returns the next older ones first.
     */
    public static ParseQueryAdapter.QueryFactory<PostModel> createPostFeedEarlierAdapterQuery(final FeedType feedType, final UserType userType, final Date earlierDate) {
        return new ParseQueryAdapter.QueryFactory<PostModel>() {
            public ParseQuery<PostModel> create() {
                // Here we can configure a ParseQuery to display the feed for the current UserType.
                ParseQuery<PostModel> query = new ParseQuery<>(PostModel.class);
                if (feedType == FeedType.MY_POSTS) {
                    query.whereEqualTo("user", ParseUser.getCurrentUser());
                } else {
                    query.whereEqualTo("userType", userType.getValue());
                    query.whereEqualTo("isPrivate", false);
                    query.whereEqualTo("approvedStatus", ApprovedStatus.APPROVED.getValue());
                    ArrayList<String> postsHidden = (ArrayList <String>) ParseUser.getCurrentUser().get("postsHidden");
                    if (postsHidden != null && postsHidden.size() > 0) {
                        query.whereNotContainedIn("objectId", postsHidden);
                    }
                    ArrayList<ParseUser> authorsBlocked = (ArrayList <ParseUser>) ParseUser.getCurrentUser().get("authorsBlocked");
                    if (authorsBlocked != null && authorsBlocked.size() > 0) {
                        query.whereNotContainedIn("user", authorsBlocked);
                    }
                    query.whereNotEqualTo("isHidden", true);
                }
                query.whereLessThan("createdAt", earlierDate);
                query.include("inspiredByPost");
                query.orderByDescending("createdAt");
                return query;
            }
        };
    }

    /**
     * Matches the search term against either hashtags or hashnotes by OR-ing two copies of the
     * base feed query, so both halves carry the same visibility filters.
     */
    public static ParseQueryAdapter.QueryFactory<PostModel> createSearchFeedAdapterQuery(final FeedType feedType, final UserType userType, final String queryText) {
        return new ParseQueryAdapter.QueryFactory<PostModel>() {
            public ParseQuery<PostModel> create() {
                // Here we can configure a ParseQuery to display the feed for the current UserType.

                ParseQuery<PostModel> hashTagQuery = createBasePostFeedQuery(feedType, userType);
                // The text is lower-cased, every # is stripped and one # is put back in front.
                // "#Calm" and "calm" both become "#calm", "##Sad#Day" becomes "#sadday", and an
                // empty text becomes "#".
                String hashTagQueryText = queryText.toLowerCase().replace("#", "");
                hashTagQueryText = "#" + hashTagQueryText;
                hashTagQuery.whereEqualTo("hashtags", hashTagQueryText);

                ParseQuery<PostModel> hashNoteQuery = createBasePostFeedQuery(feedType, userType);
                String hashNoteQueryText = queryText.toLowerCase().replace("#", "");
                hashNoteQueryText = "#" + hashNoteQueryText;
                hashNoteQuery.whereEqualTo("hashnotes", hashNoteQueryText);

                List<ParseQuery<PostModel>> hashQueries = new ArrayList<>();
                hashQueries.add(hashTagQuery);
                hashQueries.add(hashNoteQuery);

                // include and ordering are set on the combined query, because the base queries
                // carry neither.
                ParseQuery<PostModel> query = ParseQuery.or(hashQueries);
                query.include("inspiredByPost");
                query.orderByDescending("createdAt");
                return query;
            }
        };
    }

    /**
     * Like the search factory, but it matches hashnotes only, in a single query. Here the isHidden
     * filter applies to MY_POSTS as well.
     */
    public static ParseQueryAdapter.QueryFactory<PostModel> createNoteFeedAdapterQuery(final FeedType feedType, final UserType userType, final String queryText) {
        return new ParseQueryAdapter.QueryFactory<PostModel>() {
            public ParseQuery<PostModel> create() {
                // Here we can configure a ParseQuery to display the feed for the current UserType.
                ParseQuery<PostModel> query = new ParseQuery<>(PostModel.class);
                if (feedType == FeedType.MY_POSTS) {
                    query.whereEqualTo("user", ParseUser.getCurrentUser());
                } else {
                    query.whereEqualTo("userType", userType.getValue());
                    query.whereEqualTo("isPrivate", false);
                    query.whereEqualTo("approvedStatus", ApprovedStatus.APPROVED.getValue());
                    ArrayList<String> postsHidden = (ArrayList <String>) ParseUser.getCurrentUser().get("postsHidden");
                    if (postsHidden != null && postsHidden.size() > 0) {
                        query.whereNotContainedIn("objectId", postsHidden);
                    }
                    ArrayList<ParseUser> authorsBlocked = (ArrayList <ParseUser>) ParseUser.getCurrentUser().get("authorsBlocked");
                    if (authorsBlocked != null && authorsBlocked.size() > 0) {
                        query.whereNotContainedIn("user", authorsBlocked);
                    }
                }
                query.whereNotEqualTo("isHidden", true);
                // Normalised the same way as the search: "#Hope" and "hope" both become "#hope".
                String hashTagQueryText = queryText.toLowerCase().replace("#", "");
                hashTagQueryText = "#" + hashTagQueryText;
                query.whereEqualTo("hashnotes", hashTagQueryText);
                query.include("inspiredByPost");
                query.orderByDescending("createdAt");
                return query;
            }
        };
    }

    /**
     * Filters on hidden, privacy, the source post and approval. There is no userType, hidden-list
     * or blocked-author filter.
     */
    public static ParseQueryAdapter.QueryFactory<PostModel> createPostInspiredByFeedAdapterQuery(final PostModel filterPostModel) {
        // The source post is matched by pointer equality on inspiredByPost, so filterPostModel
        // needs an object id for any row to match.
        return new ParseQueryAdapter.QueryFactory<PostModel>() {
            public ParseQuery<PostModel> create() {
                // Approved, public, visible posts inspired by the given post.
                ParseQuery<PostModel> query = new ParseQuery<>(PostModel.class);
                query.whereNotEqualTo("isHidden", true);
                query.whereEqualTo("isPrivate", false);
                query.whereEqualTo("inspiredByPost", filterPostModel);
                query.whereEqualTo("approvedStatus", ApprovedStatus.APPROVED.getValue());
                query.include("inspiredByPost");
                query.orderByDescending("createdAt");

                return query;
            }
        };
    }

    /**
     * Rebuilds a PostModel by reading the values in exactly the order writeToParcel wrote them.
     */
    public static Parcelable.Creator<PostModel> CREATOR = new Parcelable.Creator<PostModel>() {
        public PostModel createFromParcel(Parcel in) {
            PostModel postModel = new PostModel();
            // The rebuilt object has the original id but was never fetched, so it has no
            // createdAt; the date is therefore restored through setPostDate at the end.
            postModel.setObjectId(in.readString());
            postModel.setUserType(UserType.fromValue(in.readInt()));
            postModel.setApprovedStatus(ApprovedStatus.fromValue(in.readInt()));
            postModel.setFlaggedStatus(FlaggedStatus.fromValue(in.readInt()));
            // The text is always written, so it must be read to keep the parcel aligned.
            String postText = in.readString();
            // A null text leaves the field unset, and getPostText then also returns null.
            if (postText != null) {
                postModel.setPostText(postText);
            }
            // 1 maps back to true and any other int to false, matching the 1 or 0 that was
            // written.
            postModel.setIsPrivate(in.readInt() == 1);
            postModel.setLikeCount(in.readInt());
            postModel.setHugCount(in.readInt());
            postModel.setMeTooCount(in.readInt());
            postModel.setNoteCount(in.readInt());
            postModel.setMeTooStoryCount(in.readInt());
            postModel.setPostDate(new Date(in.readLong()));
            return postModel;
        }

        @Override
        public PostModel[] newArray(int size) {
            return new PostModel[size];
        }
    };
}
