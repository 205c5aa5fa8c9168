/*
 * Models one note record from Parse, read for its name, together with a local selection flag that
 * the notes picker sets. createNoteAdapterQuery returns a factory, so every adapter load gets a
 * new query ordered by name.
 */
package com.calmezo.airapp.data.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

/**
 * Parse subclass stored under the server class "Note". The selection flag is local to the
 * notes picker and is never saved.
 */
@ParseClassName("Note")
public class NoteModel extends ParseObject {

    /**
     * Set by the picker's checkbox; a plain field, not a key of the object.
     */
    private boolean isSelected = false;

    public NoteModel() {

    }

    public String getName() {
        // Null if the record has no name.
        return getString("name");
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean value) {
        isSelected = value;
    }

    /**
     * Every note, in name order for the picker.
     */
    public static ParseQueryAdapter.QueryFactory<NoteModel> createNoteAdapterQuery() {
        return new ParseQueryAdapter.QueryFactory<NoteModel>() {
            public ParseQuery<NoteModel> create() {
                ParseQuery<NoteModel> query = new ParseQuery<>(NoteModel.class);
                // The sorting happens on the server, and the rows keep the order in which they
                // arrive.
                query.orderByAscending("name");

                return query;
            }
        };
    }
}
