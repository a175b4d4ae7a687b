// Stand-in for the Google UMP consent SDK (not served by the registry); it loads nothing.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }
}
