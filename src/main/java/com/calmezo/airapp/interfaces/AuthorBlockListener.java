/*
 * Single-method callback interface; implementers receive a blocked author's key string.
 */
package com.calmezo.airapp.interfaces;

public interface AuthorBlockListener {
    public void authorBlocked(String authorKey);
}
