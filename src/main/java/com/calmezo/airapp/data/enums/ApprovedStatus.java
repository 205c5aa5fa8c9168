/*
 * Maps each approval state to a fixed int code and back, with fromValue as the inverse of
 * getValue.
 */
package com.calmezo.airapp.data.enums;

public enum ApprovedStatus {
    NOTAPPROVED(0),
    APPROVED(1),
    DISAPPROVED(2);

    private final int id;

    private ApprovedStatus(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }

    public static ApprovedStatus fromValue(int id) {
        switch (id) {
            case 0:
                return NOTAPPROVED;
            case 1:
                return APPROVED;
            case 2:
                return DISAPPROVED;
            // Any code outside 0 to 2 yields null, so callers must check the result.
            default:
                return null;
        }
    }
}
