/*
 * Models one red-flag keyword record from Parse, read for its name.
 * createRedFlagKeywordAdapterQuery returns a factory whose queries have no filter or sort order,
 * so the results come in whatever order the server returns them.
 */
package com.calmezo.airapp.data.models;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;

/**
 * Parse subclass stored under the server class "RedFlagKeyword": one word or phrase to look for
 * in a post's text.
 */
@ParseClassName("RedFlagKeyword")
public class RedFlagKeywordModel extends ParseObject {

    public RedFlagKeywordModel() {

    }

    public String getName() {
        // Null if the record has no name.
        return getString("name");
    }

    public static ParseQueryAdapter.QueryFactory<RedFlagKeywordModel> createRedFlagKeywordAdapterQuery() {
        return new ParseQueryAdapter.QueryFactory<RedFlagKeywordModel>() {
            public ParseQuery<RedFlagKeywordModel> create() {
                ParseQuery<RedFlagKeywordModel> query = new ParseQuery<>(RedFlagKeywordModel.class);

                return query;
            }
        };
    }
}
