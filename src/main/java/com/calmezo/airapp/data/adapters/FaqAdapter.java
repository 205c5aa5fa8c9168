/*
 * Adapts one FaqSectionModel to an ExpandableListView. The groups are the section's Questions list
 * by index, and each group has exactly one child, which returns the same FaqModel. Group rows are
 * FaqListItemView and child rows are FaqListItemChildView; both are created when no recycled view
 * is given and are refilled from the model on every bind.
 */
package com.calmezo.airapp.data.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.calmezo.airapp.data.models.FaqModel;
import com.calmezo.airapp.data.models.FaqSectionModel;
import com.calmezo.airapp.views.FaqListItemChildView;
import com.calmezo.airapp.views.FaqListItemView;

/**
 * Expandable list of one FAQ section: each question is a group showing its Title, and its Answer
 * is the group's one child.
 */
public class FaqAdapter extends BaseExpandableListAdapter {

    private Context context = null;
    private FaqSectionModel faqSection = null;

    public FaqAdapter(Context context, FaqSectionModel faqSection) {
        this.context = context;
        this.faqSection = faqSection;
    }

    @Override
    public int getGroupCount() {
        // The Questions list is read on every call, not copied, and an empty list gives no groups.
        return this.faqSection.Questions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only the answer
        return 1;
    }

    @Override
    public FaqModel getGroup(int groupPosition) {
        return this.faqSection.Questions.get(groupPosition);
    }

    @Override
    public FaqModel getChild(int groupPosition, int childPosition) {
        // The answer lives in the question's own model
        return this.faqSection.Questions.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, and because hasStableIds returns false the list does not rely
        // on them across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // This is always 0, since each group has only one child.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = new FaqListItemView(this.context);
        }

        // Recycled group views are views this method created, so the cast holds.
        FaqListItemView groupView = (FaqListItemView) convertView;
        // The group position is passed along with the model for FaqListItemView to use.
        groupView.updateFromModel(this.getGroup(groupPosition), groupPosition);

        // A reused row takes the look of the group it now shows
        if (isExpanded) {
            groupView.showExpanded();
        } else {
            groupView.showCollapsed();
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = new FaqListItemChildView(this.context);
        }

        ((FaqListItemChildView) convertView).updateFromModel(this.getChild(groupPosition, childPosition), childPosition);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answer rows are for display only, so tapping one does nothing.
        return false;
    }
}
