/*
 * Displays the answer text of one FAQ entry as a row, inflating its layout into itself and filling
 * a single text view from the model's Answer field.
 */
package com.calmezo.airapp.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.data.models.FaqModel;

public class FaqListItemChildView extends LinearLayout {

    private Context context;
    private FaqListItemChildViewContainer viewContainer = null;

    public FaqListItemChildView(Context context) {
        super(context);
        // Inflating with this as root attaches the layout's views as children, which must happen
        // before the container lookup below or the lookup finds nothing.
        LayoutInflater.from(context).inflate(R.layout.view_faq_list_item_child, this);

        this.context = context;
        viewContainer = FaqListItemChildViewContainer.with(this);
    }

    public void updateFromModel(FaqModel faq, int position) {
        viewContainer.textViewDetail.setText(faq.Answer);
    }

    private static class FaqListItemChildViewContainer {

        private TextView textViewDetail;

        public static FaqListItemChildViewContainer with(View topLevelView) {
            FaqListItemChildViewContainer result = new FaqListItemChildViewContainer();
            result.textViewDetail = (TextView) topLevelView.findViewById(R.id.faq_detail);
            return result;
        }
    }
}
