/*
 * Stores one hug as a Parse PostHug object that links a post to a user through its post and user
 * fields.
 */
package com.calmezo.airapp.data.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

@ParseClassName("PostHug")
public class PostHugModel extends ParseObject {
    public PostHugModel() {

    }
    /*
        Post Fields
     */
    public PostModel getPostModel() {
        // Returns null when no post has been set.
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
}
