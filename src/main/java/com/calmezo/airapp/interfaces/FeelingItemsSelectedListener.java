/*
 * Callback interface that delivers the whole list of chosen FeelingModel items at once.
 */
package com.calmezo.airapp.interfaces;

import com.calmezo.airapp.data.models.FeelingModel;

import java.util.List;

public interface FeelingItemsSelectedListener {
    public void feelingItemsSelected(List<FeelingModel> selectedItems);
}
