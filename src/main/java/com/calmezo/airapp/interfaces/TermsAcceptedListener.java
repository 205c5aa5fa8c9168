/*
 * No-argument callback signalling that the user accepted the terms.
 */
package com.calmezo.airapp.interfaces;

public interface TermsAcceptedListener {

    public void termsAccepted();
}
