/*
 * Draws one selectable feeling as a checkbox whose label and checked state come from the model,
 * and exposes that checkbox so calling code can work with it directly.
 */
package com.calmezo.airapp.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.FeelingModel;

public class FeelingListItemView extends LinearLayout {

    private Context context;
    private FeelingListItemViewContainer viewContainer = null;

    public FeelingListItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_post_compose_feeling_item, this);

        this.context = context;
        viewContainer = FeelingListItemViewContainer.with(this);
    }

    public void updateFromModel(FeelingModel feelingModel, int position) {
        viewContainer.checkBoxFeelingText.setText(feelingModel.getName());
        // The checked state is reapplied from the model on every bind; if a listener is already
        // set on the checkbox, setChecked calls it whenever this changes the state.
        viewContainer.checkBoxFeelingText.setChecked(feelingModel.getIsSelected());
    }

    /**
     * Returns the cached checkbox itself, not a copy of its state.
     */
    public CheckBox getCheckBox() {
        return viewContainer.checkBoxFeelingText;
    }

    private static class FeelingListItemViewContainer {

        private CheckBox checkBoxFeelingText;

        public static FeelingListItemViewContainer with(View topLevelView) {
            FeelingListItemViewContainer result = new FeelingListItemViewContainer();
            result.checkBoxFeelingText = (CheckBox) topLevelView.findViewById(R.id.feeling_list_checkbox);
            return result;
        }
    }
}
