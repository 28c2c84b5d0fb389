/*
 * Fingerprint identification over the platform's FingerprintManager, as used by the Weex
 * fingerprint module: sensor and enrolment checks, a change check of the enrolled set against the
 * one seen at the last check, and an identification that counts failed tries down and stops after
 * the last one.
 */
package tech.belnevex.core.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.List;

import tech.belnevex.core.fingerprint.callback.IdentifyCallbacks;
import tech.belnevex.core.utils.MADPLogger;

public class FingerprintIdentify {
    private static final String PREFS = "madp_fingerprint";
    private static final String KEY_ENROLLED = "enrolled";

    private final FingerprintManager mManager;
    private CancellationSignal mCancellationSignal;

    public FingerprintIdentify(Context context) {
        mManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE) : null;
    }

    public boolean isHardwareDetected() {
        try {
            return mManager != null && mManager.isHardwareDetected();
        } catch (Exception e) {
            MADPLogger.d("FingerprintIdentify::isHardwareDetected::" + e.getMessage());
            return false;
        }
    }

    /**
     * True when at least one fingerprint is enrolled.
     */
    public boolean isRegistered() {
        try {
            return isHardwareDetected() && mManager.hasEnrolledFingerprints();
        } catch (Exception e) {
            MADPLogger.d("FingerprintIdentify::isRegistered::" + e.getMessage());
            return false;
        }
    }

    /**
     * True when the ids of the enrolled fingerprints differ from those seen at the previous check;
     * the first check only records them.
     */
    public boolean isFingerprintChanged(Activity activity) {
        String current = enrolledIds();
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String last = prefs.getString(KEY_ENROLLED, null);
        prefs.edit().putString(KEY_ENROLLED, current).apply();
        return last != null && !last.equals(current);
    }

    /**
     * The enrolled fingerprints' ids, read through the framework's (hidden) enrolled list.
     */
    private String enrolledIds() {
        StringBuilder ids = new StringBuilder();
        try {
            List<?> prints = (List<?>) FingerprintManager.class.getMethod("getEnrolledFingerprints").invoke(mManager);
            String idGetter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? "getBiometricId" : "getFingerId";
            for (Object print : prints) {
                ids.append(print.getClass().getMethod(idGetter).invoke(print)).append(',');
            }
        } catch (Exception e) {
            MADPLogger.d("FingerprintIdentify::enrolledIds::" + e);
        }
        return ids.toString();
    }

    /**
     * Listens for fingers until one matches, maxAvailableTimes fingers have not matched, or the
     * sensor reports an error.
     */
    public void startIdentify(final int maxAvailableTimes, final IdentifyCallbacks.IdentifyListener listener) {
        cancel();
        final CancellationSignal signal = new CancellationSignal();
        mCancellationSignal = signal;
        mManager.authenticate(null, signal, 0, new FingerprintManager.AuthenticationCallback() {
            private int failures;

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                listener.onSucceed();
            }

            @Override
            public void onAuthenticationFailed() {
                int availableTimes = maxAvailableTimes - ++failures;
                listener.onNotMatch(availableTimes);
                if (availableTimes <= 0) {
                    signal.cancel();
                    listener.onFailed(false, null);
                }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (signal.isCanceled()) {
                    return;
                }
                String errMsg = errString == null ? null : errString.toString();
                boolean locked = errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT
                        || errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT_PERMANENT;
                if (locked && failures == 0) {
                    listener.onStartFailedByDeviceLocked();
                } else {
                    listener.onFailed(locked, errMsg);
                }
            }
        }, null);
    }

    public void cancel() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }
}
