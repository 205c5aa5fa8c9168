/*
 * Pairs the two feed choices with the int codes 1 and 2, converted both ways by getValue and
 * fromValue.
 */
package com.calmezo.airapp.data.enums;

public enum FeedType {
    ALL_POSTS(1),
    MY_POSTS(2);

    private final int id;

    private FeedType(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }

    public static FeedType fromValue(int id) {
        switch (id) {
            case 1:
                return ALL_POSTS;
            case 2:
                return MY_POSTS;
            // Codes other than 1 or 2, 0 included, give null.
            default:
                return null;
        }
    }
}
