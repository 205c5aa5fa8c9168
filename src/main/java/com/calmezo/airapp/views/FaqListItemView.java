/*
 * Shows the title row of one FAQ entry and switches its look between collapsed and expanded. The
 * layout is inflated into this view, and the title, indicator image and separator are looked up
 * once and cached. A caller sets the title with updateFromModel, then calls showCollapsed or
 * showExpanded to match the entry's state.
 */
package com.calmezo.airapp.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.FaqModel;

public class FaqListItemView extends LinearLayout {

    private Context context;
    private FaqListItemViewContainer viewContainer = null;

    public FaqListItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_faq_list_item, this);

        this.context = context;
        viewContainer = FaqListItemViewContainer.with(this);
    }

    public void updateFromModel(FaqModel faq, int position) {
        viewContainer.textViewTitle.setText(faq.Title);
    }

    /**
     * A collapsed row keeps the separator line shown and uses the closed indicator icon.
     */
    public void showCollapsed() {
        viewContainer.viewSeparator.setVisibility(View.VISIBLE);
        viewContainer.imageViewIndicator.setImageResource(R.drawable.ic_faq_closed);
    }

    public void showExpanded() {
        // GONE rather than INVISIBLE drops the separator's space from the layout, so while
        // expanded it takes no room in the row.
        viewContainer.viewSeparator.setVisibility(View.GONE);
        viewContainer.imageViewIndicator.setImageResource(R.drawable.ic_faq_open);
    }

    private static class FaqListItemViewContainer {

        private TextView textViewTitle;
        private ImageView imageViewIndicator;
        private View viewSeparator;

        public static FaqListItemViewContainer with(View topLevelView) {
            FaqListItemViewContainer result = new FaqListItemViewContainer();
            result.textViewTitle = (TextView) topLevelView.findViewById(R.id.faq_group);
            result.imageViewIndicator = (ImageView) topLevelView.findViewById(R.id.faq_group_indicator);
            result.viewSeparator = topLevelView.findViewById(R.id.faq_group_separator);
            return result;
        }
    }
}
