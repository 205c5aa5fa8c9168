/*
 * Shows one post note entry as a formatted date plus joined note text whose spans can react to
 * taps. updateFromModel formats the date through DateFormatter and joins the note strings. It then
 * passes the joined text, with the given fragment, to PostManager for styling, and installs a link
 * movement method so clickable spans in the text respond to touches.
 */
package com.calmezo.airapp.views;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.PostNoteModel;
import com.calmezo.airapp.utils.DateFormatter;
import com.calmezo.airapp.utils.PostManager;

public class PostNoteListItemView extends LinearLayout {

    private Context context;
    private PostNoteListItemViewContainer viewContainer = null;

    public PostNoteListItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_post_note_list_item, this);

        this.context = context;
        viewContainer = PostNoteListItemViewContainer.with(this);
    }

    public void updateFromModel(Fragment fragment, PostNoteModel postNote) {

        // note date
        String noteDate = DateFormatter.FormatPostDate(postNote.getNoteDate(), context);
        viewContainer.textViewNoteDate.setText(noteDate);

        // note text
        String noteText = "";
        // Each note is followed by one space, so notes a and b give "a b " with a trailing space,
        // and an empty list gives an empty string.
        for(String note : postNote.getPostNotes()) {
            noteText = noteText + note + " ";
        }

        SpannableString noteTextSpannable = new SpannableString(noteText);
        PostManager.setPostHashNotesStyle(context, fragment, noteTextSpannable);

        // The SPANNABLE buffer type keeps the spans added by PostManager on the text the view
        // holds.
        viewContainer.textViewNoteText.setText(noteTextSpannable, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod, clickable spans in the text would not respond to taps.
        viewContainer.textViewNoteText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static class PostNoteListItemViewContainer {

        private TextView textViewNoteDate;
        private TextView textViewNoteText;

        public static PostNoteListItemViewContainer with(View topLevelView) {
            PostNoteListItemViewContainer result = new PostNoteListItemViewContainer();

            result.textViewNoteDate = (TextView) topLevelView.findViewById(R.id.post_note_list_text_view_date);
            result.textViewNoteText = (TextView) topLevelView.findViewById(R.id.post_note_list_text_view_text);

            return result;
        }
    }
}
