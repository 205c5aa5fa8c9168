/*
 * Static helpers that restyle a support ActionBar around an inflated custom layout. SetCustomView
 * must run first, because it installs the layout whose title view SetActionBarTitle later looks
 * up. SetActionBarHomeAsUpText replaces the up indicator with styled text drawn by a TextDrawable.
 */
package com.calmezo.airapp.utils;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calmezo.airapp.R;
import com.calmezo.airapp.widgets.TextDrawable;

public class ActionBarManager {

    public static void SetCustomView(Context context, ActionBar actionBar)
    {
        actionBar.setTitle("");
        actionBar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.background_color_light)));
        actionBar.setIcon(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.actionbar, null);

        // OR-ing keeps existing flags such as home-as-up, which the check below reads.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() | ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // The custom up indicator is applied only when home-as-up is already enabled.
        if ((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP)
        {
            actionBar.setHomeAsUpIndicator(R.drawable.actionbar_up_indicator);
        }
    }

    public static void SetActionBarTitle(ActionBar actionBar, String title)
    {
        // This fails if SetCustomView has not yet installed the layout that holds actionbar_title.
        TextView txtTitle = (TextView)actionBar.getCustomView().findViewById(R.id.actionbar_title);
        txtTitle.setText(title);
    }

    public static void SetActionBarHomeAsUpText(Context context, ActionBar actionBar, String text, int resId)
    {
        SpannableString s = new SpannableString(text);

        // A resId of 0 skips styling, so the text keeps TextDrawable's default look.
        if (resId != 0)
            s.setSpan(new TextAppearanceSpan(context, resId), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextDrawable td = new TextDrawable(context);
        td.setText(s);

        actionBar.setHomeAsUpIndicator(td);
    }
}
