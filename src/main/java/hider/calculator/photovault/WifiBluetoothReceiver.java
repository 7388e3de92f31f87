/*
 * Enforces Wi-Fi and Bluetooth locks when the "wifiLock" or "btLock" preference is on. A radio
 * being switched on is turned back off unless a stored flag allows it. If the radio is still off a
 * second later, a lock screen opens: AppLockActivity when "isPattern" is false, or
 * LockPatternActivity through launchLockScreen when it is true. The flags are re-armed when Wi-Fi
 * reaches disabled or Bluetooth reaches on. Both delays run on a Handler created inside onReceive.
 */
package hider.calculator.photovault;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;

import calculator.applock.AppLockActivity;

import secret.applock.lockpattern.LockPatternActivity;

public class WifiBluetoothReceiver extends BroadcastReceiver {
    /**
     * Set at the start of each onReceive and read later by the delayed runnables and by
     * launchLockScreen.
     */
    private Context context;
    String tag = getClass().getSimpleName();

    /**
     * The packName tag also picks the boolean extra: "com.wifi" sets "wifiLock", and any other
     * tag, such as "com.bt", sets "btLock".
     */
    private void launchLockScreen(final SharedPreferences pref, String packName) {

        Intent intent = new Intent(context, ResetActivity.class);
        intent.putExtra("isFromReset", true);
        // Request code 12345 with FLAG_CANCEL_CURRENT replaces any earlier reset PendingIntent of
        // the same identity, so the pattern screen always receives a fresh one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 12345, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Intent wifiBtIntent = new Intent(LockPatternActivity.LOCK_ACTION, null, context, LockPatternActivity.class);
        wifiBtIntent.putExtra("packName", packName);
        wifiBtIntent.putExtra("isStealthMode", pref.getBoolean("stealthMode", false));
        wifiBtIntent.putExtra("isFromLock", true);
        wifiBtIntent.putExtra(packName.equals("com.wifi") ? "wifiLock" : "btLock", true);
        wifiBtIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        wifiBtIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        wifiBtIntent.putExtra(LockPatternActivity.EXTRA_RESET_INTENT, pendingIntent);
        context.startActivity(wifiBtIntent);

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = pref.edit();

        boolean isWifiLock = pref.getBoolean("wifiLock", false);
        boolean isBtLock = pref.getBoolean("btLock", false);

        if (intent.getAction().equalsIgnoreCase(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            if (!isWifiLock)
                return;

            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            // Reaching the disabled state re-arms the Wi-Fi flag, so the next enable is blocked
            // again.
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                editor.putBoolean("wifiDisabled", true);
                editor.apply();
                return;
            }

            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {

                final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                // The flag defaults to true, so with nothing stored the first enable is reverted
                // too; only a stored false lets Wi-Fi come on, and then no prompt is shown.
                if (pref.getBoolean("wifiDisabled", true)) {
                    wifiManager.setWifiEnabled(false);
                } else {
                    return;
                }

                // Waits 1 s so the disable request can take effect; the prompt appears only if
                // Wi-Fi is off by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        if (!wifiManager.isWifiEnabled()) {
                            if (!pref.getBoolean("isPattern", false)) {
                                Intent i = new Intent(WifiBluetoothReceiver.this.context, AppLockActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("wifiLock", true);
                                WifiBluetoothReceiver.this.context.startActivity(i);
                            } else {
                                launchLockScreen(pref, "com.wifi");


                            }
                        }
                    }
                }, 1000);
            }
        } else {
            if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                if (!isBtLock) return;

                // ERROR is the fallback value, so a broadcast without the state extra matches no
                // case and is ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    // Reaching ON re-arms the flag, so an allowed enable covers one switch-on only
                    // and the next one is stopped again.
                    case BluetoothAdapter.STATE_ON:

                        editor.putBoolean("btDisabled", true);
                        editor.apply();

                        break;
                    // Acting while the adapter is still turning on stops it before it reaches ON,
                    // which would otherwise re-arm the flag.
                    case BluetoothAdapter.STATE_TURNING_ON:

                        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                        // As for Wi-Fi, an enable permitted by the flag goes through with no
                        // prompt, however long the adapter takes to turn on.
                        if (pref.getBoolean("btDisabled", true))
                            adapter.disable();
                        else
                            break;

                        // The prompt appears only if the adapter is off after 1 s.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                if (!adapter.isEnabled()) {
                                    if (!pref.getBoolean("isPattern", false)) {
                                        Intent i = new Intent(WifiBluetoothReceiver.this.context, AppLockActivity.class);
                                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.putExtra("btLock", true);
                                        WifiBluetoothReceiver.this.context.startActivity(i);
                                    } else {
                                        launchLockScreen(pref, "com.bt");


                                    }
                                }
                            }
                        }, 1000);
                        break;
                }
            }
        }
    }
}
