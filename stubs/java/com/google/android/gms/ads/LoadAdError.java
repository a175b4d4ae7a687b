// Stand-in for the Google Mobile Ads SDK (not served by the registry); it loads nothing.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;
import java.util.function.Consumer;

public class LoadAdError extends AdError {
    /** Every load of the stand-in ends so, reported on the main thread. */
    public static void postNoFill(Consumer<LoadAdError> report) {
        new Handler(Looper.getMainLooper()).post(() -> report.accept(new LoadAdError(3, "No fill.", "com.google.android.gms.ads")));
    }

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
