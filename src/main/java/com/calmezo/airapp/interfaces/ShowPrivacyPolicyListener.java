/*
 * No-argument callback asking the implementer to show the privacy policy.
 */
package com.calmezo.airapp.interfaces;

public interface ShowPrivacyPolicyListener {

    public void showPrivacyPolicy();
}
