/*
 * Shows one note as a checkbox labelled with the note's name, caching the checkbox at construction
 * and handing it out through getCheckBox.
 */
package com.calmezo.airapp.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.NoteModel;

public class NoteListItemView extends LinearLayout {

    private Context context;
    private NoteListItemViewContainer viewContainer = null;

    public NoteListItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_note_list_item, this);

        this.context = context;
        viewContainer = NoteListItemViewContainer.with(this);
    }

    public void updateFromModel(NoteModel note, int position) {
        // Only the label is written here, so a reused view keeps its earlier checked state unless
        // a caller sets it through getCheckBox.
        viewContainer.checkBoxNoteText.setText(note.getName());
    }

    /**
     * Callers use this to read or change the row's checked state.
     */
    public CheckBox getCheckBox() {
        return viewContainer.checkBoxNoteText;
    }

    private static class NoteListItemViewContainer {

        private CheckBox checkBoxNoteText;

        public static NoteListItemViewContainer with(View topLevelView) {
            NoteListItemViewContainer result = new NoteListItemViewContainer();
            result.checkBoxNoteText = (CheckBox) topLevelView.findViewById(R.id.note_list_checkbox);
            return result;
        }
    }
}
