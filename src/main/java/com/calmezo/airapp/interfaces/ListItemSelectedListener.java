/*
 * Callback reporting an item and whether it is now selected.
 */
package com.calmezo.airapp.interfaces;

public interface ListItemSelectedListener {

    public void listItemSelected(Object selectedItem, boolean isSelected);
}
