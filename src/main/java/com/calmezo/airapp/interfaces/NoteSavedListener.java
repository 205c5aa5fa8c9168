/*
 * No-argument callback signalling that a note has been saved.
 */
package com.calmezo.airapp.interfaces;

public interface NoteSavedListener {
    public void noteSaved();
}
