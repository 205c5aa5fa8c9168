/*
 * Maps the Parse "PostNote" class, which links a post, a user and a list of note strings. It also
 * supplies a ParseQueryAdapter factory that lists the notes of one post, newest first. getNoteDate
 * copies createdAt once and keeps that value unless setNoteDate replaces it.
 */
package com.calmezo.airapp.data.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;

@ParseClassName("PostNote")
public class PostNoteModel extends ParseObject {

    /**
     * Null until getNoteDate copies createdAt into it or setNoteDate assigns a date.
     */
    private Date noteDate = null;

    public PostModel getPostModel() {
        return (PostModel) get("post");
    }

    public void setPostModel(PostModel postModel) {
        put("post", postModel);
    }

    public ParseUser getPostUser() {
        return (ParseUser) get("user");
    }

    public void setPostUser(ParseUser value) {
        put("user", value);
    }

    /**
     * Casts the stored value to ArrayList<String>; a missing field gives null.
     */
    public ArrayList<String> getPostNotes() {
        return (ArrayList <String>) get("notes");
    }

    public void setPostNotes(ArrayList <String> value) {
        put("notes", value);
    }

    public PostNoteModel() { }

    public Date getNoteDate() {
        if (noteDate == null) {
            noteDate = getCreatedAt();
        }
        return noteDate;
    }

    public void setNoteDate(Date value) {
        noteDate = value;
    }

    /**
     * Each create call builds a new query that matches notes whose post pointer equals
     * filterPostModel.
     */
    public static ParseQueryAdapter.QueryFactory<PostNoteModel> createPostNoteAdapterQuery(final PostModel filterPostModel) {
        return new ParseQueryAdapter.QueryFactory<PostNoteModel>() {
            public ParseQuery<PostNoteModel> create() {
                // Notes attached to the given post, newest first.
                ParseQuery<PostNoteModel> query = new ParseQuery<>(PostNoteModel.class);
                query.include("notes");
                query.whereEqualTo("post", filterPostModel);
                query.orderByDescending("createdAt");

                return query;
            }
        };
    }
}
