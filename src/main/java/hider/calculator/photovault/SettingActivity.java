/*
 * Settings screen for the calculator vault. It loads stored preferences into switches and labels
 * in onCreate and writes each change back through the single shared prefsEditor. The same
 * "selectedPos", "URL_Name" and "Package_Name" values that the action dialogs write are read later
 * by FaceDownListener to decide what a face-down flip does. Billing callbacks keep "hideAd" and
 * the ad-free row in step with the purchase state. onStop schedules SecurityCheckTask, which can
 * finish this screen and MainActivity from a timer thread.
 */
package hider.calculator.photovault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import adapter.AppListAdapter;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.AppLockUtils;

import com.vault.paths.AppPaths;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Settings page.
 */
public class SettingActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, BillingProcessor.IBillingHandler, FaceDownActionDialog.FaceDownActionListener {

    /**
     * Static reference set in onCreate so that DialogUtils.showForgetPasswordHint can be given
     * this activity.
     */
    public static SettingActivity instance;
    /**
     * Face-down action code shared with the preferences key "selectedPos": 0 goes to the home
     * screen, 1 launches the stored package, 2 opens the stored URL.
     */
    public int selectedPos;
    /**
     * Set from the position chosen in FaceDownActionDialog, then possibly overwritten with
     * selectedPos in onActionSelected or with 2 after an invalid URL.
     */
    public int selectionMode;
    SwitchCompat equalSwitch, faceDownSwitch, nightSwitch, fingerSwitch;
    TextView intervalText, actionText, emailText;
    View nightView;
    TelephonyManager telephonyManager;
    PowerManager powerManager;
    SensorManager sensorManager;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    Sensor accelerometer;
    /**
     * Used for the fingerprint row when fingerprints cannot be used; it toasts the String stored
     * in that row's tag.
     */
    View.OnClickListener clickListener = new TagToastClickListener();
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String selectedUrl, selectedPackage, websiteUrl;
    int lastPosition;
    RelativeLayout adFreeLayout;
    private BillingProcessor billingProcessor;
    /**
     * Stays false when no accelerometer is listed or the sensor lookup throws, which makes the
     * face-down switch refuse to turn on.
     */
    boolean hasAccelerometer;
    /**
     * Once set by FaceDownListener it blocks every later face-down action for this activity
     * instance.
     */
    boolean faceDownTriggered;
    /**
     * Mirrors the "faceDown" preference and decides whether the lifecycle methods register or
     * unregister sensorListener.
     */
    boolean faceDownEnabled;
    private SensorEventListener sensorListener = new FaceDownListener();
    /**
     * Filled from string resources in onCreate before the BillingProcessor is built.
     */
    private static String licenseKey, billingId;
    /**
     * Starts empty and is replaced from R.string.prod_id in onCreate, so billing calls made before
     * onCreate would use an empty id.
     */
    private static String productId = "";
    /**
     * Set true after an app is picked or a stored URL is opened, and false on an invalid or
     * cancelled URL; onActionSelected reads it to choose selectionMode.
     */
    boolean awaitingSelection = false;

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void showIntervalDialog() {
        // items and items_int are parallel arrays, so a label and its seconds value share one
        // index.
        final CharSequence[] items = {"1 sec", "2 sec", "4 sec", "8 sec", "20 sec", "40 sec", "1 min"};
        final int items_int[] = {1, 2, 4, 8, 20, 40, 60};

        AlertDialog.Builder builder;

        // The Material light alert theme exists only from Lollipop on; older devices get the
        // default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("Select Slideshow Interval");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            // For example, tapping index 4 shows "20 sec" and stores 20 under "interval"; on the
            // next onCreate the label is rebuilt as the number plus " sec", so a stored 60 appears
            // as "60 sec" rather than "1 min".
            public void onClick(DialogInterface dialog, int selection) {
                dialog.dismiss();
                intervalText.setText(items[selection]);
                prefsEditor.putInt("interval", items_int[selection]);
                prefsEditor.apply();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Feeds the app picker, so only apps the user could actually open can be chosen as the
     * face-down target.
     */
    public List<ApplicationInfo> getLaunchableApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        List<ApplicationInfo> appList = new ArrayList<ApplicationInfo>();
        for (ApplicationInfo packageInfo : packages) {
            // A null launch intent means the package has no launcher entry, such as many system
            // services, and it is left out.
            if (pm.getLaunchIntentForPackage(packageInfo.packageName) != null) {
                appList.add(packageInfo);
            }
        }
        return appList;
    }

    /**
     * Stores the result of billingProcessor.isPurchased(productId) under "hideAd" and hides the ad-free row
     * when it is true.
     */
    @Override
    public void onPurchaseHistoryRestored() {
        // The ad-free row is hidden or shown to match the restored purchase state, so a purchase
        // restored elsewhere removes the offer on this screen as well.
        boolean isPurchased = billingProcessor.isPurchased(productId);
        prefsEditor.putBoolean("hideAd", isPurchased);
        prefsEditor.apply();

        if (isPurchased) {
            adFreeLayout.setVisibility(View.GONE);
        } else {
            adFreeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called back by FaceDownActionDialog with the option the user chose; only option 0 is stored
     * here, while options 1 and 2 open their own dialogs, which store the choice themselves.
     */
    @Override
    public void onActionSelected(int position) {
        selectionMode = position;
        switch (position) {
            case 0:
                // Closing the app needs no further input, so the choice is saved at once together
                // with the "CloseAppIns" marker.
                selectedPos = 0;
                prefsEditor.putString("CloseAppIns", "CLS_APP");
                prefsEditor.putInt("selectedPos", selectedPos);
                prefsEditor.apply();
                actionText.setText(getResources().getString(R.string.action_close_app));
                break;
            case 1:
                // showAppPicker returns as soon as its dialog is shown, so the awaitingSelection
                // checked next still holds its value from before this pick.
                showAppPicker();
                if (awaitingSelection) {
                    selectionMode = selectedPos;
                } else {
                    selectionMode = position;
                }
                break;

            case 2:
                // As with the app picker, the website dialog is still open when the flag below is
                // read; the URL is saved only when the OK handler accepts it.
                showWebsiteDialog();
                if (awaitingSelection) {
                    selectionMode = selectedPos;
                } else {
                    selectionMode = position;
                }
                break;
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Every billing error gets the same toast; errorCode and error are not shown.
        showToast("Purchase could not be completed");
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        showToast("Product Purchased: " + productId);
        // Saving "hideAd" keeps the row hidden on later launches, because onCreate hides it
        // whenever the stored value is true.
        prefsEditor.putBoolean("hideAd", true);
        prefsEditor.apply();
        adFreeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onBillingInitialized() {
        // A null SkuDetails (product not found or not loaded) leaves the stored price and "hideAd"
        // as they were.
        SkuDetails skuDetails = billingProcessor.getPurchaseListingDetails(productId);
        if (skuDetails != null) {
            Log.d("main", skuDetails.priceText);
            // Only the preferences are updated here; the row's visibility on screen is changed
            // only by onPurchaseHistoryRestored and onProductPurchased.
            boolean isPurchased = billingProcessor.isPurchased(productId);
            prefsEditor.putString("price", skuDetails.priceText);
            prefsEditor.putBoolean("hideAd", isPurchased);
            prefsEditor.apply();
        }
    }

    public void startPurchase() {
        // billingProcessor stays null when AppPaths.billingEnabled was false in onCreate, so the
        // tap only shows a toast.
        if (billingProcessor != null)
            billingProcessor.purchase(this, productId);
        else
            showToast("sorry, Billing Processor not available.");
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showWebsiteDialog() {
        AlertDialog.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        builder.setTitle("New Website");
        // Both buttons are given null listeners here and real ones in onShow, because a listener
        // set through the builder always dismisses the dialog, which would close it even on an
        // invalid URL.
        builder.setMessage("Enter your URL here")
                .setPositiveButton("OK", null)
                .setNegativeButton("CANCEL", null);

        // With cancelling turned off, the dialog closes only through OK with a valid URL or
        // through CANCEL.
        builder.setCancelable(false);

        final EditText urlInput = new EditText(getApplicationContext());
        urlInput.setTextColor(Color.BLACK);
        urlInput.setTypeface(AppLockUtils.typeface);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        final android.app.AlertDialog websiteDialog = builder.create();
        // The input field becomes the dialog's content view, placed below the message.
        websiteDialog.setView(urlInput);
        websiteDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface di) {
                // getButton returns the buttons only after the dialog is shown, which is why this
                // wiring sits in the OnShowListener.
                final Button okButton = websiteDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String inputUrl = urlInput.getEditableText().toString();
                        // On a mismatch the dialog stays open for another try and nothing is
                        // saved; the stored action stays as it was.
                        if (!Patterns.WEB_URL.matcher(inputUrl).matches()) {
                            Toast.makeText(getApplicationContext(), "INVALID URL", Toast.LENGTH_SHORT).show();
                            awaitingSelection = false;
                            selectionMode = 2;
                        } else {

                            if (!inputUrl.startsWith("https://") && !inputUrl.startsWith("http://")) {
                                inputUrl = "http://" + inputUrl;
                            }
                            websiteUrl = inputUrl;
                            di.dismiss();
                            selectedPos = 2;
                            prefsEditor.putString("URL_Name", websiteUrl);
                            prefsEditor.putInt("selectedPos", selectedPos);
                            prefsEditor.apply();
                            actionText.setText(getResources().getString(R.string.action_website) + inputUrl);
                        }
                        // Set to 2 whether or not the URL was accepted.
                        lastPosition = 2;
                    }
                });

                Button cancelButton = websiteDialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling leaves the earlier "URL_Name" and "selectedPos" untouched.
                        websiteDialog.dismiss();
                        awaitingSelection = false;
                    }
                });
            }
        });
        websiteDialog.show();
    }

    public void showAppPicker() {
        // The list is built each time the picker opens, so newly installed apps appear without
        // restarting the screen.
        AppListAdapter adapter = new AppListAdapter(this, getLaunchableApps(this), getPackageManager());
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.app_layout);
        ListView listview = (ListView) dialog.findViewById(R.id.lvApp);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter attached to the clicked list, which is the
                // AppListAdapter built above.
                AppListAdapter listAdapter = (AppListAdapter) parent.getAdapter();
                ApplicationInfo app = (ApplicationInfo) listAdapter.getItem(position);
                selectedPackage = app.packageName;
                prefsEditor.putString("Package_Name", selectedPackage);
                // The label is stored as text so the action line can show the app's name without
                // loading it again.
                prefsEditor.putString("app_name", app.loadLabel(getPackageManager()) + "");
                awaitingSelection = true;
                selectedPos = 1;
                prefsEditor.putInt("selectedPos", selectedPos);
                prefsEditor.apply();
                lastPosition = 1;
                dialog.dismiss();
                // The name is read back from prefs; this works because apply updates the in-memory
                // preferences at once.
                actionText.setText(getResources().getString(R.string.action_another_app)
                        + prefs.getString("app_name", ""));
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that the BillingProcessor recognises as its own purchase flow are handled there
        // and stop here.
        if (billingProcessor != null) {
            if (billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        // For request code 87 with RESULT_OK, the recovery email label is refreshed from
        // "regEmail", falling back to the same message onCreate uses.
        if (requestCode == 87) {
            if (resultCode == RESULT_OK) {
                emailText.setText(prefs.getString("regEmail",
                        "you did not set any e-mailId to recover password"));
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Toast t;
        switch (buttonView.getId()) {
            case R.id.equal_btn:
                prefsEditor.putBoolean("needEqual", isChecked);
                if (isChecked) {
                    t = Toast.makeText(getApplicationContext(), "Remember to press = button after enter correct password into calculator",
                            Toast.LENGTH_LONG);
                    t.show();
                }
                break;
            case R.id.face_btn:
                if (isChecked) {
                    // Turning the option on registers the accelerometer listener at once, so
                    // face-down works without leaving the screen.
                    if (hasAccelerometer) {
                        prefsEditor.putBoolean("faceDown", true);
                        prefsEditor.apply();
                        faceDownEnabled = true;
                        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                    } else {
                        Toast.makeText(getApplicationContext(), "Accelerometer sensor is not preset to avail this function.", Toast.LENGTH_LONG)
                                .show();
                        // Unchecking the switch calls this method again with isChecked false,
                        // which stores "faceDown" as false and unregisters the listener.
                        faceDownSwitch.setChecked(false);
                    }
                } else {
                    prefsEditor.putBoolean("faceDown", false);
                    prefsEditor.apply();
                    faceDownEnabled = false;
                    sensorManager.unregisterListener(sensorListener);
                }
                break;

            case R.id.night_btn:
                // The static flag is updated along with the preference so other screens using
                // AppLockUtils see the new mode without reloading it.
                AppLockUtils.isNightMode = isChecked;
                prefsEditor.putBoolean("isNightMode", isChecked);
                if (!isChecked) {
                    // Fading to alpha 0 leaves the overlay VISIBLE but transparent; turning it
                    // back on makes it visible before fading it in.
                    nightView.animate().alpha(0);
                } else {
                    nightView.setVisibility(View.VISIBLE);
                    nightView.animate().alpha(1);
                }
                break;

            case R.id.finger_btn:
                prefsEditor.putBoolean("isFinger", isChecked);
                if (!isChecked) {
                    t = Toast.makeText(getApplicationContext(), "Fingerprint Disabled", Toast.LENGTH_SHORT);
                } else {
                    t = Toast.makeText(getApplicationContext(), "Fingerprint enabled for calculator and App lock", Toast.LENGTH_SHORT);
                }
                t.show();
                break;

            // The stealth_btn listener is not attached in onCreate, so this case runs only if it
            // is wired up somewhere else.
            case R.id.stealth_btn:
                prefsEditor.putBoolean("stealthMode", isChecked);
                break;

        }
        prefsEditor.apply();
    }

    /**
     * Row taps on toggle options flip their switch, so the change goes through onCheckedChanged
     * and is saved there.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlBack:
                onBackPressed();
                break;
            case R.id.rl_changePassword:
                startActivity(new Intent(getApplicationContext(), ChangePasscodeActivity.class));
                overridePendingTransition(R.anim.activitychange, 0);
                break;

            case R.id.rlFingerMode:
                // This row gets this listener only when fingerprint hardware, a secure lock screen
                // and an enrolled fingerprint are all present; otherwise its tap shows the tag
                // toast.
                fingerSwitch.setChecked(!fingerSwitch.isChecked());
                break;

            case R.id.rlEqual:
                equalSwitch.setChecked(!equalSwitch.isChecked());
                break;

            case R.id.rlFaceDown:
                faceDownSwitch.setChecked(!faceDownSwitch.isChecked());
                break;

            case R.id.rlFaceDownAction:
                FragmentManager fm = getFragmentManager();
                FaceDownActionDialog radioDialog = new FaceDownActionDialog();
                Bundle dataBundle = new Bundle();
                // The current action is passed so the dialog can preselect it; the dialog reports
                // the user's choice back through onActionSelected.
                dataBundle.putInt("position", selectedPos);
                radioDialog.setArguments(dataBundle);
                radioDialog.show(fm, "alert_dialog_radio");
                break;

            case R.id.rlAdFree:
                startPurchase();
                break;

            case R.id.rl_interval:
                showIntervalDialog();
                break;

            case R.id.rlHint:
                DialogUtils.showForgetPasswordHint(instance);
                break;

            case R.id.rlNightMode:
                nightSwitch.setChecked(!nightSwitch.isChecked());
                break;

            case R.id.rl_recovery:
                // A separate editor from the default preferences is passed to DialogUtils,
                // independent of prefsEditor.
                DialogUtils.showWelcomeDialog(this, PreferenceManager.getDefaultSharedPreferences(this).edit());
                break;

            case R.id.rl_rateApp:
                // Opens the Play Store listing for this package through any app that handles the
                // https link.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                break;

            case R.id.rl_uninstall_protection:
                // Stores "isNew" as false before opening UninstallProtectionActivity.
                prefsEditor.putBoolean("isNew", false);
                prefsEditor.apply();
                startActivity(new Intent(getApplicationContext(), UninstallProtectionActivity.class));
                break;

            case R.id.btnApplocksettings:
                startActivity(new Intent(getApplicationContext(), ApplockSettingActivity.class));
                overridePendingTransition(R.anim.activitychange, android.R.anim.fade_out);
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Set before anything else so that helpers called later in onCreate, such as
        // AppLockUtils.loadNightMode, get this activity.
        instance = this;

        licenseKey = getResources().getString(R.string.lic_key);
        billingId = getResources().getString(R.string.billing_id);
        productId = getResources().getString(R.string.prod_id);

        // With billing turned off, no processor is created and the ad-free row is hidden below.
        if (AppPaths.billingEnabled)
            billingProcessor = new BillingProcessor(this, licenseKey, billingId, this);

        findViewById(R.id.toolbar1).setBackgroundColor(getResources().getColor(R.color.toolbar_color_unselected));

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        nightView = findViewById(R.id.viewNightMode);
        adFreeLayout = (RelativeLayout) findViewById(R.id.rlAdFree);
        adFreeLayout.setOnClickListener(this);
        // "hideAd" defaults to true, so the offer stays hidden until a billing callback has stored
        // false.
        if (prefs.getBoolean("hideAd", true) || !AppPaths.billingEnabled)
            adFreeLayout.setVisibility(View.GONE);

        findViewById(R.id.rl_changePassword).setOnClickListener(this);
        findViewById(R.id.rlFaceDown).setOnClickListener(this);
        findViewById(R.id.rlFaceDownAction).setOnClickListener(this);
        findViewById(R.id.rl_uninstall_protection).setOnClickListener(this);
        findViewById(R.id.rl_recovery).setOnClickListener(this);
        findViewById(R.id.rlNightMode).setOnClickListener(this);
        findViewById(R.id.rl_interval).setOnClickListener(this);
        findViewById(R.id.rlEqual).setOnClickListener(this);
        findViewById(R.id.rl_rateApp).setOnClickListener(this);
        findViewById(R.id.btnApplocksettings).setOnClickListener(this);
        findViewById(R.id.rlBack).setOnClickListener(this);
        findViewById(R.id.rlHint).setOnClickListener(this);

        nightSwitch = (SwitchCompat) findViewById(R.id.night_btn);
        // The stored night mode is loaded into AppLockUtils.isNightMode before the switch is set
        // from it, so the switch and the static flag agree.
        AppLockUtils.loadNightMode(instance);
        nightSwitch.setChecked(AppLockUtils.isNightMode);
        // The overlay starts GONE; applyNightMode then sets its state from the loaded mode.
        nightView.setVisibility(View.GONE);
        AppLockUtils.applyNightMode(nightView);
        fingerSwitch = (SwitchCompat) findViewById(R.id.finger_btn);

        // Each listener is attached after its switch is set from prefs, so restoring the saved
        // state does not run onCheckedChanged or show its toasts.
        nightSwitch.setOnCheckedChangeListener(this);
        faceDownSwitch = (SwitchCompat) findViewById(R.id.face_btn);

        // The saved value also decides whether the accelerometer listener is registered at the end
        // of this method.
        faceDownEnabled = prefs.getBoolean("faceDown", false);

        faceDownSwitch.setChecked(faceDownEnabled);
        faceDownSwitch.setOnCheckedChangeListener(this);
        equalSwitch = (SwitchCompat) findViewById(R.id.equal_btn);
        equalSwitch.setChecked(prefs.getBoolean("needEqual", false));
        equalSwitch.setOnCheckedChangeListener(this);

        ((TextView) findViewById(R.id.tvQue)).setText(prefs.getString("seq_question", "Doesn't save any question yet."));
        ((TextView) findViewById(R.id.tvAns)).setText(prefs.getString("seq_answer", "default"));

        View v = findViewById(R.id.rlFingerMode);
        // FingerprintManager exists only from API 23 (M) on; older devices always get the disabled
        // switch and the "hardware not detected" tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                // Fingerprints are offered only when the lock screen is secure and at least one
                // fingerprint is enrolled; otherwise the switch is disabled and the row explains
                // why.
                if (!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()) {
                    v.setTag("Please set atLeast one fingerprint on your phone");
                    v.setOnClickListener(clickListener);
                    fingerSwitch.setClickable(false);
                    fingerSwitch.setEnabled(false);
                } else {
                    v.setOnClickListener(this);
                    // Only on this branch does fingerSwitch get the change listener, so a disabled
                    // switch can never write "isFinger".
                    fingerSwitch.setChecked(prefs.getBoolean("isFinger", false));
                    fingerSwitch.setOnCheckedChangeListener(this);
                }
            } else {
                fingerSwitch.setClickable(false);
                fingerSwitch.setEnabled(false);
                v.setTag("Suitable FingerPrint hardware not detected in your phone");
                v.setOnClickListener(clickListener);
            }
        } else {
            fingerSwitch.setClickable(false);
            fingerSwitch.setEnabled(false);
            v.setTag("Suitable FingerPrint hardware not detected in your phone");
            v.setOnClickListener(clickListener);
        }

        emailText = (TextView) findViewById(R.id.textView5);
        emailText.setText(prefs.getString("regEmail", "you did not set any e-mailId to recover password"));

        emailText.setTypeface(AppLockUtils.typeface);
        intervalText = (TextView) findViewById(R.id.tvIntervalTime);
        actionText = (TextView) findViewById(R.id.tvFDAction);
        intervalText.setTypeface(AppLockUtils.typeface);
        actionText.setTypeface(AppLockUtils.typeface);
        // The interval defaults to 2 seconds when nothing is stored.
        intervalText.setText(prefs.getInt("interval", 2) + " sec");
        selectedPos = prefs.getInt("selectedPos", 0);
        // selectedPos 0 shows the close-app text, 1 adds the stored app name, and any other value
        // adds the stored URL.
        actionText.setText(selectedPos == 0 ? getResources().getString(R.string.action_close_app)
                : (selectedPos == 1 ? getResources().getString(R.string.action_another_app) + prefs.getString("app_name", "")
                : getResources().getString(R.string.action_website) + prefs.getString("URL_Name", "")));

        // An exception here leaves hasAccelerometer false and accelerometer null, which keeps the
        // face-down switch from turning on.
        try {
            sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
            // The first listed accelerometer is used when several are present.
            if (sensors.size() > 0) {
                hasAccelerometer = true;
                accelerometer = sensors.get(0);
            } else
                hasAccelerometer = false;

        } catch (Exception e) {
        }
        // Registration here and in onResume and onStop follows faceDownEnabled, which the switch
        // keeps up to date.
        if (faceDownEnabled) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }

    }

    @Override
    protected void onPause() {
        // Sets the exit animation each time the screen goes to the background.
        overridePendingTransition(0, R.anim.exit);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restores the listener that onStop removed, so face-down detection resumes when the
        // screen returns to the foreground.
        if (faceDownEnabled) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is removed so face-down cannot fire while the screen is hidden.
        if (faceDownEnabled) {
            sensorManager.unregisterListener(sensorListener);
        }
        // The check runs one second later, on the Timer's own thread, so the foreground package
        // and call state have had time to change after the user leaves.
        if (telephonyManager != null) {
            Timer timer = new Timer();
            timer.schedule(new SecurityCheckTask(timer), 1000);
        }
    }

    /**
     * Runs on the Timer's thread, one second after onStop. It closes this screen and
     * MainActivity.instance when a call is active or another package is in the foreground. When
     * the screen is off, it also starts CalculatorActivity first. The two checks are independent,
     * so both can act on one run. Any exception is only printed. The Timer ends after this run.
     */
    class SecurityCheckTask extends TimerTask {
        /**
         * Kept so run can cancel its own Timer, which ends that Timer's background thread after
         * this single run.
         */
        final Timer timer;

        SecurityCheckTask(Timer timer) {
            this.timer = timer;
        }

        @Override
        public void run() {
            // Cancelling first means the Timer thread stops even if a check below throws.
            timer.cancel();
            try {
                // Either an active call or a foreground package other than this app counts as
                // having left the app.
                if (AppLockUtils.isInCall(telephonyManager)
                        || !AppLockUtils.getForegroundPackage(getApplicationContext()).equals(getPackageName())) {

                    // MainActivity.instance is used without a null check; if it is null the
                    // NullPointerException is caught and printed below.
                    MainActivity.instance.finish();
                    SettingActivity.this.finish();
                }

                if (!AppLockUtils.isScreenOn(powerManager)) {
                    // CalculatorActivity is started before both screens close, so the next view of
                    // the app is the calculator.
                    startActivity(new Intent(getApplicationContext(), CalculatorActivity.class));
                    MainActivity.instance.finish();
                    SettingActivity.this.finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registered for the accelerometer while face-down is on, and runs the stored face-down action
     * the first time the phone lies screen down.
     */
    class FaceDownListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[2] is acceleration along the axis out of the screen, in m/s²; lying flat face
            // up gives about +9.8, and face down about -9.8.
            float z = event.values[2];
            // device lying with the screen facing down
            boolean faceDown = (z <= 9.0F || z >= 10.0F) && z > -10.0F && z < -9.0F;
            // Nothing in this class resets faceDownTriggered, so the action fires at most once per
            // activity instance.
            if (faceDown && !faceDownTriggered) {
                faceDownTriggered = true;
                // The branches are tested in order and the website branch sets selectedPos to 2
                // again, so at most one action runs per event.
                if (selectedPos == 1) {
                    // Uses the package saved by the app picker; a null name is passed on to
                    // AppLockUtils.launchApp as it is.
                    AppLockUtils.launchApp(getApplicationContext(), getPackageManager(), prefs.getString("Package_Name", null));
                }

                if (selectedPos == 2) {
                    selectedUrl = prefs.getString("URL_Name", null);
                    // Opens the saved URL, which the website dialog stored with a scheme prefix.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(selectedUrl)));
                    awaitingSelection = true;
                    selectedPos = 2;
                }
                if (selectedPos == 0) {
                    // A MAIN intent with the HOME category brings up the home screen;
                    // FLAG_ACTIVITY_NEW_TASK starts it in its own task.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                }
            }
        }
    }

    class TagToastClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is cast to String; onCreate sets a String tag on each view that gets this
            // listener.
            Toast.makeText(getApplicationContext(), (String) v.getTag(), Toast.LENGTH_LONG).show();
        }
    }
}
