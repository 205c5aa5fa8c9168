/*
 * Turns a Date into the localized text used under posts and in lists, through Android's DateUtils.
 */
package com.calmezo.airapp.utils;

import android.content.Context;
import android.text.format.DateUtils;

import java.util.Date;

public class DateFormatter {

    /**
     * Date text of posts, notes and notifications: the abbreviated date and the time, in the
     * device's locale and 12/24-hour setting. The year is shown only for dates outside the current
     * year, e.g. "Mar 3, 4:05 PM" this year and "Mar 3, 2014, 4:05 PM" before.
     */
    public static String FormatPostDate(Date date, Context context)
    {
        // No FORMAT_SHOW_YEAR flag is passed, so DateUtils adds the year only when it differs from
        // the current year.
        return DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_MONTH);
    }
}
