/*
 * Models one feeling record from Parse with its name, plus a local selection flag that the picker
 * toggles. createFeelingAdapterQuery hands a ParseQueryAdapter a factory that builds a new
 * name-ordered query on each load.
 */
package com.calmezo.airapp.data.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

/**
 * Parse subclass stored under the server class "Feeling". The selection flag is local to the
 * feelings picker and is never saved.
 */
@ParseClassName("Feeling")
public class FeelingModel extends ParseObject {

    /**
     * Set by the picker's checkbox; a plain field, not a key of the object.
     */
    private boolean isSelected = false;

    public FeelingModel() {

    }

    public String getName() {
        // Null when the record has no name.
        return getString("name");
    }

    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean value) {
        isSelected = value;
    }

    /**
     * Every feeling, in name order for the picker.
     */
    public static ParseQueryAdapter.QueryFactory<FeelingModel> createFeelingAdapterQuery() {
        return new ParseQueryAdapter.QueryFactory<FeelingModel>() {
            public ParseQuery<FeelingModel> create() {
                ParseQuery<FeelingModel> query = new ParseQuery<>(FeelingModel.class);
                // The server does the sorting, and the adapter shows the rows in the order they
                // arrive.
                query.orderByAscending("name");

                return query;
            }
        };
    }
}
