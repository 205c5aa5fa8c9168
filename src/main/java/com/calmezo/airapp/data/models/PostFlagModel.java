/*
 * Represents a stored flag that links a post, the user who raised it and a reason code, backed by
 * the Parse class PostFlag. The getters and setters read and write named fields of the underlying
 * object, and the reason is kept as its FlaggedStatus int. The static factories supply queries to
 * a ParseQueryAdapter. Each create call builds a fresh query and reads the current user at that
 * moment, not when the factory was made.
 */
package com.calmezo.airapp.data.models;

import com.calmezo.airapp.data.enums.FlaggedStatus;
import com.calmezo.airapp.data.enums.UserType;
import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

@ParseClassName("PostFlag")
public class PostFlagModel extends ParseObject {
    public PostFlagModel() {

    }
    /*
        Post Fields
     */
    public PostModel getPostModel() {
        return (PostModel) get("post");
    }
    public void setPostModel(PostModel postModel) {
        put("post", postModel);
    }

    public ParseUser getPostUser() {
        return (ParseUser) get("user");
    }

    public void setPostUser(ParseUser postUser) {
        put("user", postUser);
    }

    public FlaggedStatus getFlaggedStatus() {
        // getInt gives 0 for a missing field, which maps to NOT_FLAGGED; an unknown code maps to
        // null.
        return FlaggedStatus.fromValue(getInt("flaggedStatus"));
    }
    public void setFlaggedStatus(FlaggedStatus flaggedStatus) {
        // flaggedStatus must not be null, since its code is read directly.
        put("flaggedStatus", flaggedStatus.getValue());
    }

    public static ParseQueryAdapter.QueryFactory<PostFlagModel> createPostFlagAdapterQuery(final PostModel filterPostModel) {
        return new ParseQueryAdapter.QueryFactory<PostFlagModel>() {
            @Override
            public ParseQuery<PostFlagModel> create() {
                ParseQuery<PostFlagModel> query = new ParseQuery<>(PostFlagModel.class);
                // Narrows the results to flags on filterPostModel, which is captured when the
                // factory is made and reused on every create call.
                query.whereEqualTo("post", filterPostModel);
                // We only want the flags of the logged in user
                query.whereEqualTo("user", ParseUser.getCurrentUser());

                return query;
            }
        };
    }

    public static ParseQueryAdapter.QueryFactory<PostFlagModel> createPostFlagAdapterQuery() {
        return new ParseQueryAdapter.QueryFactory<PostFlagModel>() {
            @Override
            public ParseQuery<PostFlagModel> create() {
                ParseQuery<PostFlagModel> query = new ParseQuery<>(PostFlagModel.class);
                // Fetches each flag's post along with the flag, so getPostModel returns a filled
                // object.
                query.include("post");
                // We only want the flags of the logged in user
                query.whereEqualTo("user", ParseUser.getCurrentUser());

                return query;
            }
        };
    }

    public static ParseQueryAdapter.QueryFactory<PostFlagModel> createModeratorPostFlagAdapterQuery() {
        return new ParseQueryAdapter.QueryFactory<PostFlagModel>() {
            @Override
            public ParseQuery<PostFlagModel> create() {
                // Finds flags raised by moderator accounts on posts owned by the current user,
                // using two inner queries as match conditions on the user and post fields.
                ParseQuery<ParseUser> parseUserQuery = ParseUser.getQuery();
                parseUserQuery.whereEqualTo("userType", UserType.MODERATOR.getValue());

                ParseQuery<PostModel> postQuery = new ParseQuery<>(PostModel.class);
                postQuery.whereEqualTo("user", ParseUser.getCurrentUser());

                ParseQuery<PostFlagModel> query = new ParseQuery<>(PostFlagModel.class);
                query.include("post");
                query.whereMatchesQuery("user", parseUserQuery);
                query.whereMatchesQuery("post", postQuery);
                return query;
            }
        };
    }

}
