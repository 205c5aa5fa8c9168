/*
 * Maps the three account roles to the int codes 1 to 3; PostFlagModel filters users by the
 * MODERATOR code.
 */
package com.calmezo.airapp.data.enums;

public enum UserType {
    USER(1),
    CAREGIVER (2),
    MODERATOR(3);

    private final int id;
    private UserType(int id) {
        this.id = id;
    }
    public int getValue() { return id; }

    public static UserType fromValue(int id) {
        switch (id) {
            case 1:
                return USER;
            case 2:
                return CAREGIVER;
            case 3:
                return MODERATOR;
            // Any other code, 0 included, gives null.
            default:
                return null;
        }
    }
}
