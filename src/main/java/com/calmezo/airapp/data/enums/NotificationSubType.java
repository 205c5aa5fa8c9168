/*
 * Gives the three reaction kinds the int codes 1 to 3 and converts between code and constant in
 * both directions.
 */
package com.calmezo.airapp.data.enums;

public enum NotificationSubType {
    LIKE(1),
    HUG(2),
    METOO(3);

    private final int id;

    private NotificationSubType(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }

    public static NotificationSubType fromValue(int id) {
        switch (id) {
            case 1:
                return LIKE;
            case 2:
                return HUG;
            case 3:
                return METOO;

            // A code of 0 or anything above 3 returns null.
            default:
                return null;
        }
    }
}
