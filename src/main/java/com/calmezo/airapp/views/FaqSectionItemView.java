/*
 * Renders one FAQ section heading. The layout is inflated into this view, its text view is cached
 * in a small holder, and updateFromModel copies the section model's Question field into it.
 */
package com.calmezo.airapp.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.FaqSectionModel;

public class FaqSectionItemView extends LinearLayout {

    private Context context;
    private FaqSectionItemViewContainer viewContainer = null;

    public FaqSectionItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_faq_section_item, this);

        this.context = context;
        // The lookup runs after inflation so the holder can reach the inflated text view;
        // updateFromModel depends on it being set here.
        viewContainer = FaqSectionItemViewContainer.with(this);
    }

    public void updateFromModel(FaqSectionModel faqSection, int position) {
        viewContainer.textViewSectionName.setText(faqSection.Question);
    }

    private static class FaqSectionItemViewContainer {

        private TextView textViewSectionName;

        public static FaqSectionItemViewContainer with(View topLevelView) {
            FaqSectionItemViewContainer result = new FaqSectionItemViewContainer();
            result.textViewSectionName = (TextView) topLevelView.findViewById(R.id.faq_section_item_text);
            return result;
        }
    }
}
