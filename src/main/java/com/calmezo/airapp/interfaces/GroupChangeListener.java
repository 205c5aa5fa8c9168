package com.calmezo.airapp.interfaces;

import com.calmezo.airapp.data.enums.UserType;

/**
 * Notified with the new group, passed as a UserType value.
 */
public interface GroupChangeListener {
    public void groupChanged(UserType userType);
}
