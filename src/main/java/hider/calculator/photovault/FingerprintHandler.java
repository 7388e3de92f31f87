package hider.calculator.photovault;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

/**
 * Listens for one fingerprint on behalf of a lock screen and passes a match or a failed match on
 * to its callback.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    public interface FingerprintCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Set by startListening; the screens check it before cancelling or listening again.
     */
    public FingerprintCallback callback;
    private CancellationSignal cancellationSignal;

    public FingerprintHandler(Context context) {
    }

    public void startListening(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject, FingerprintCallback callback) {
        this.callback = callback;
        cancellationSignal = new CancellationSignal();
        try {
            manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Drops a signal left from earlier listening so startListening begins afresh.
     */
    public void reset() {
        cancel();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (callback != null) {
            callback.onFailure();
        }
    }
}
