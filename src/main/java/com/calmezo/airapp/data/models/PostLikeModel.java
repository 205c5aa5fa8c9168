/*
 * Records one like as a Parse PostLike object that ties a post to the user through its post and
 * user fields.
 */
package com.calmezo.airapp.data.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("PostLike")
public class PostLikeModel extends ParseObject {
    public PostLikeModel() {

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
        // Returns null when no user has been set.
        return (ParseUser) get("user");
    }

    public void setPostUser(ParseUser postUser) {
        put("user", postUser);
    }
}
