/*
 * Gives each notification category an int code from 1 to 8, so it can be stored as a number and
 * mapped back through fromValue.
 */
package com.calmezo.airapp.data.enums;

public enum NotificationType {
    SOCIAL(1),
    NOTES(2),
    INSPIRED(3),
    PENDING(4),
    /**
     * This shares its name with ApprovedStatus.APPROVED but has code 5 here, so codes from the two
     * enums are not interchangeable.
     */
    APPROVED(5),
    DISAPPROVED(6),
    DIRECT(7),
    CHANGE_GROUP(8);

    private final int id;

    private NotificationType(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }

    public static NotificationType fromValue(int id) {
        switch (id) {
            case 1:
                return SOCIAL;
            case 2:
                return NOTES;
            case 3:
                return INSPIRED;
            case 4:
                return PENDING;
            case 5:
                return APPROVED;
            case 6:
                return DISAPPROVED;
            case 7:
                return DIRECT;
            case 8:
                return CHANGE_GROUP;
            // Codes outside 1 to 8 give null.
            default:
                return null;
        }
    }
}
