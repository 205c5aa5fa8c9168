package com.calmezo.airapp.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.FaqModel;

/**
 * Header row for one FAQ group. It shows the Title plus an indicator icon and a separator that
 * track whether the group is open.
 */
public class FaqListItemView extends LinearLayout {

    private Context context;
    private FaqListItemChildContainer viewContainer = null;

    public FaqListItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_faq_list_item, this);

        this.context = context;
        viewContainer = FaqListItemChildContainer.with(this);
    }

    public void updateFromModel(FaqModel faq, int position) {
        // The title goes into the field named textViewDetail, which is bound to R.id.faq_group.
        viewContainer.textViewDetail.setText(faq.Title);
    }

    /**
     * This row keeps no state of its own, so callers switch between showCollapsed and
     * showExpanded. The separator shows only while collapsed and is GONE while expanded.
     */
    public void showCollapsed() {
        viewContainer.viewSeparator.setVisibility(View.VISIBLE);
        viewContainer.imageViewIndicator.setImageResource(R.drawable.ic_faq_closed);
    }

    public void showExpanded() {
        viewContainer.viewSeparator.setVisibility(View.GONE);
        viewContainer.imageViewIndicator.setImageResource(R.drawable.ic_faq_open);
    }

    private static class FaqListItemChildContainer {

        private TextView textViewDetail;
        private ImageView imageViewIndicator;
        private View viewSeparator;

        public static FaqListItemChildContainer with(View topLevelView) {
            FaqListItemChildContainer result = new FaqListItemChildContainer();
            result.textViewDetail = (TextView) topLevelView.findViewById(R.id.faq_group);
            result.imageViewIndicator = (ImageView) topLevelView.findViewById(R.id.faq_group_indicator);
            result.viewSeparator = (View) topLevelView.findViewById(R.id.faq_group_separator);
            return result;
        }
    }
}
