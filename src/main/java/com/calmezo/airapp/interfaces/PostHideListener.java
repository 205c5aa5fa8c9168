/*
 * Callback receiving the key string of a post that was hidden.
 */
package com.calmezo.airapp.interfaces;

public interface PostHideListener {

    public void postHidden(String postKey);
}
