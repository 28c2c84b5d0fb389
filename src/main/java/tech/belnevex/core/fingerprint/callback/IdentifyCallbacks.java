/*
 * Callbacks of a fingerprint identification started by FingerprintIdentify.startIdentify.
 */
package tech.belnevex.core.fingerprint.callback;

public class IdentifyCallbacks {

    public interface IdentifyListener {
        /**
         * The touched finger matched an enrolled fingerprint.
         */
        void onSucceed();

        /**
         * The touched finger matched none; availableTimes tries are left, 0 on the last one.
         */
        void onNotMatch(int availableTimes);

        /**
         * Identification ended without a match; isDeviceLocked after too many tries, errMsg may be
         * null.
         */
        void onFailed(boolean isDeviceLocked, String errMsg);

        /**
         * The sensor was locked before identification could start.
         */
        void onStartFailedByDeviceLocked();
    }
}
