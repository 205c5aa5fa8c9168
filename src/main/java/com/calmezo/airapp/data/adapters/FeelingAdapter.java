/*
 * Lists the feelings held by ApplicationManager as checkbox rows and reports each tick to a
 * ListItemSelectedListener. The constructor clears the selection flag on every FeelingModel it
 * receives, keeps that same list and refreshes the view. getView binds a FeelingListItemView for
 * each row and wires its checkbox, so a click writes the new state into the model, informs the
 * listener and recolours the label.
 */
package com.calmezo.airapp.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.FeelingModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.interfaces.ListItemSelectedListener;
import com.calmezo.airapp.views.FeelingListItemView;

import java.util.List;

public class FeelingAdapter extends BaseParseAdapter {

    /**
     * Points at the list returned by ApplicationManager.getDataSetFeelings, so selection changes
     * made here are written into those FeelingModel objects.
     */
    private List<FeelingModel> dataSet = null;

    private ListItemSelectedListener listItemSelectedListener;

    public FeelingAdapter(Context context, ListItemSelectedListener listItemSelectedListener) {
        super(context);

        this.listItemSelectedListener = listItemSelectedListener;

        // The feelings are shared through the ApplicationManager, so clear their selection state first.
        List<FeelingModel> feelingModels = ApplicationManager.getInstance().getDataSetFeelings();
        // Runs before the list is stored so every row starts unticked, whatever selection the
        // models carried before.
        for (FeelingModel feelingModel : feelingModels) {
            feelingModel.setIsSelected(false);
        }
        this.dataSet = feelingModels;

        reloadData();

    }

    @Override
    public int getCount() {
        return this.dataSet.size();
    }

    @Override
    public FeelingModel getItem(int position) {
        return this.dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = new FeelingListItemView(this.context);
        }

        final FeelingModel model = this.getItem(position);

        ((FeelingListItemView) convertView).updateFromModel(model, position);

        final CheckBox viewCheckBox = ((FeelingListItemView) convertView).getCheckBox();

        // The listener is set again on every bind, and setOnClickListener replaces the previous
        // one, so a recycled row updates the model it now shows and not the one it showed before.
        viewCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                model.setIsSelected(viewCheckBox.isChecked());
                listItemSelectedListener.listItemSelected(model, viewCheckBox.isChecked());

                if (viewCheckBox.isChecked()) {
                    viewCheckBox.setTextColor(context.getResources().getColor(R.color.text_color_green));
                } else {
                    viewCheckBox.setTextColor(context.getResources().getColor(R.color.text_color_gray_dark));
                }

            }
        });

        return convertView;
    }



    /* --- Data --- */

    /**
     * Re-applies the current dataset and refreshes the list.
     */
    public void reloadData() {
        // Re-assigns the list already held, so nothing is fetched again and the views are only
        // rebuilt.
        this.setDataSet(this.dataSet);
        this.notifyDataSetChanged();
    }

    public List<FeelingModel> getDataSet() {
        return this.dataSet;
    }

    private void setDataSet(List<FeelingModel> models) {
        this.dataSet = models;
        this.notifyDataSetChanged();
    }

}
