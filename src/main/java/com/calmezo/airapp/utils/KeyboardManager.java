/*
 * Hides the soft keyboard for a whole activity window.
 */
package com.calmezo.airapp.utils;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class KeyboardManager {

    /**
     * Hides the soft keyboard of the activity given as context, whichever of its views has focus.
     */
    public static void HideActivityKeyboard(Context context)
    {
        // The context must be an Activity; any other kind of context fails here with a
        // ClassCastException.
        Activity activity = (Activity) context;
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token stands for the whole window, so the focused view need not be
        // found. Flag 0 hides the keyboard even when the user opened it explicitly.
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
