/*
 * Shows the notes held by ApplicationManager as checkbox rows and passes each tick to a
 * ListItemSelectedListener. reloadData reads the list afresh from ApplicationManager and hands it
 * to setDataSet, which notifies the view. getView binds a NoteListItemView for each row and wires
 * its checkbox so a click writes the selection into the NoteModel and tells the listener.
 */
package com.calmezo.airapp.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.NoteModel;
import com.calmezo.airapp.data.singletons.ApplicationManager;
import com.calmezo.airapp.interfaces.ListItemSelectedListener;
import com.calmezo.airapp.views.NoteListItemView;

import java.util.List;

public class NoteAdapter extends BaseParseAdapter {

    private List<NoteModel> dataSet = null;

    private ListItemSelectedListener listItemSelectedListener;

    public NoteAdapter(Context context, ListItemSelectedListener listItemSelectedListener) {
        super(context);

        this.listItemSelectedListener = listItemSelectedListener;

        // Must run in the constructor because getCount and getItem read dataSet, which is null
        // until this call assigns it; selection flags already on the notes are kept as they are.
        reloadData();

    }

    @Override
    public int getCount() {
        return this.dataSet.size();
    }

    @Override
    public NoteModel getItem(int position) {
        return this.dataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = new NoteListItemView(this.context);
        }

        final NoteModel model = this.getItem(position);

        ((NoteListItemView) convertView).updateFromModel(model, position);

        final CheckBox viewCheckBox = ((NoteListItemView) convertView).getCheckBox();

        // Rebound on each getView call so a recycled row's checkbox acts on the note now at this
        // position and not on the one it showed before.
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
     * Reloads the notes from the ApplicationManager.
     */
    public void reloadData() {
        // Each call re-reads the note list from ApplicationManager, so notes added or removed
        // there appear after the next reload.
        setDataSet(ApplicationManager.getInstance().getDataSetNotes());
    }

    public List<NoteModel> getDataSet() {
        return this.dataSet;
    }

    private void setDataSet(List<NoteModel> models) {
        this.dataSet = models;
        this.notifyDataSetChanged();
    }

}
