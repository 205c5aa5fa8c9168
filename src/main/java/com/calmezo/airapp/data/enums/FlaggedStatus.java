/*
 * Lists the reasons a post can be flagged, each with an int code from 0 to 5, where 0 means no
 * flag. getValue and fromValue convert between code and constant.
 */
package com.calmezo.airapp.data.enums;

public enum FlaggedStatus {
    NOT_FLAGGED(0),
    INAPPROPRIATE(1),
    SELF_HARM(2),
    THREATENING(3),
    BULLYING(4),
    SPAM(5);


    private final int id;

    private FlaggedStatus(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }

    public static FlaggedStatus fromValue(int id) {
        switch (id) {
            case 0:
                return NOT_FLAGGED;
            case 1:
                return INAPPROPRIATE;
            case 2:
                return SELF_HARM;
            case 3:
                return THREATENING;
            case 4:
                return BULLYING;
            case 5:
                return SPAM;
            // Codes above 5 or below 0 return null, not NOT_FLAGGED.
            default:
                return null;
        }
    }
}
