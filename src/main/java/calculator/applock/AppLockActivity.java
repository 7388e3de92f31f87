package calculator.applock;

import android.Manifest;
import android.animation.Animator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import hider.calculator.photovault.FingerprintHandler;
import hider.calculator.photovault.IntruderPhotoRemover;
import hider.calculator.photovault.R;
import hider.calculator.photovault.ResetActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

@TargetApi(Build.VERSION_CODES.M)
public class AppLockActivity extends Activity{
    LinearLayout dotsLayout;
    ToggleButton dot1,dot2,dot3,dot4;
    boolean soundEnabled, vibrateOnKey, muteSound;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    RelativeLayout mainLayout;
    Animation shakeAnimation;
    private boolean inputLocked;

    int tryCount;
    boolean wifiLock;
    boolean btLock;
    boolean fromAccess;
    String selfieDir;
    CameraPreview cameraPreview;

    float soundVolume;
    int soundId;
    SoundPool soundPool;
    boolean soundLoaded;
    int soundStreamId;

    View.OnClickListener keypadListener = new KeypadClickListener();
    View.OnClickListener forgetListener = new ForgetClickListener();
    Camera.PictureCallback pictureCallback = new PhotoSaveCallback();
    Camera.AutoFocusCallback autoFocusCallback = new AutoFocusTrigger();
    Camera.ShutterCallback shutterCallback = new NoOpShutterCallback();
    Vibrator vibrator;
    Camera camera;
    int cameraRotation;

    String password;
    String enteredPin = "";
    ArrayList<String> enteredDigitsList = new ArrayList<>();

    private int attemptCount;

    /**
     * Rotates about the origin into a new bitmap with filtering on. The source bitmap is not
     * recycled here.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private void revealView(final View view) {
        // The circle is centred at the bottom middle of the view. It starts at a radius of the
        // larger side and shrinks to 0, so the lock UI closes down toward the bottom edge.
        Animator reveal = ViewAnimationUtils.createCircularReveal(view,view.getWidth() / 2,view.getHeight(),Math.max(view.getWidth(), view.getHeight()), 0);
        reveal.setInterpolator(new OvershootInterpolator());
        reveal.setDuration(500);
        // The view must be visible when the animator starts, or nothing is drawn.
        view.setVisibility(View.VISIBLE);
        reveal.start();

        // The listener is added after start(). The end and cancel callbacks still arrive because
        // the animation runs asynchronously, but the start callback can be missed.
        reveal.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Both end and cancel hide the layout, clear the lock for an app (not a radio) and
                // finish with no transition. This keeps the screen from lingering over the
                // unlocked app.
                mainLayout.setVisibility(View.GONE);
                if(!wifiLock && !btLock){
                    if(fromAccess)
                        WindowChangeDetectingService.lockedApps.remove(WindowChangeDetectingService.lockedPackage);
                    else if(MyAppLockService.lockedPackage != null && MyAppLockService.lockedApps != null){
                        MyAppLockService.lockedApps.remove(MyAppLockService.lockedPackage);
                    }
                }
                finish();
                AppLockActivity.this.overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mainLayout.setVisibility(View.GONE);
                if(fromAccess){
                    if(!wifiLock && !btLock)
                        WindowChangeDetectingService.lockedApps.remove(WindowChangeDetectingService.lockedPackage);
                }
                else if(MyAppLockService.lockedPackage != null && MyAppLockService.lockedApps != null){
                    if(!wifiLock && !btLock)
                        MyAppLockService.lockedApps.remove(MyAppLockService.lockedPackage);
                }
                finish();
                AppLockActivity.this.overridePendingTransition(0, 0);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    private void checkPin() {
        if (vibrateOnKey)
            vibrator.vibrate(40);

        // Nothing is checked until exactly four digits are present. The key vibration above still
        // runs on every press, including delete.
        if (enteredPin.length() != 4)
            return;

        // On a match, the radio or app this screen guards is released. In the app case, removing
        // the package from the service's locked set stops the service from showing this screen
        // again for it.
        if (enteredPin.equals(password)) {
            try{
                if(wifiLock){
                    prefsEditor.putBoolean("wifiDisabled", false).apply();
                    WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
                    wifiManager.setWifiEnabled(true);
                }
                else if(btLock){
                    prefsEditor.putBoolean("btDisabled",false).apply();
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    bluetoothAdapter.enable();
                }
            }catch (Exception e){
                Toast.makeText(getApplicationContext(), "not able to start "+(wifiLock?"WiFi":"Bluetooth"), Toast.LENGTH_SHORT).show();
            }

            if(!wifiLock && !btLock) {
                if (fromAccess) {
                    WindowChangeDetectingService.lockedApps.remove(WindowChangeDetectingService.lockedPackage);
                    finish();
                    overridePendingTransition(0, R.anim.lock_fade_out);
                }
                else {
                    // When the service fields are null, no removal happens and this branch does
                    // not finish the activity.
                    if (MyAppLockService.lockedPackage != null && MyAppLockService.lockedApps != null) {
                        MyAppLockService.lockedApps.remove(MyAppLockService.lockedPackage);
                        finish();
                        overridePendingTransition(0, R.anim.lock_fade_out);
                    }
                }
            }
            else {
                finish();
                AppLockActivity.this.overridePendingTransition(0, R.anim.lock_fade_out);
            }
            return;
        }

        // Wrong PIN: the entry is cleared but the dots are left full. inputLocked blocks the
        // keypad until the shake ends, and ShakeAnimationListener then redraws the empty dots and
        // unlocks input.
        enteredPin = "";
        inputLocked = true;
        enteredDigitsList.clear();
        dotsLayout.startAnimation(shakeAnimation);
        vibrator.vibrate(300);
        startIntruderCapture();
    }

    private void restoreAndReveal() {
        try{
            if(wifiLock){
                prefsEditor.putBoolean("wifiDisabled", false).apply();
                WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
                wifiManager.setWifiEnabled(true);
            }
            else if(btLock){
                prefsEditor.putBoolean("btDisabled",false).apply();
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.enable();
            }
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "not able to start "+(wifiLock?"WiFi":"Bluetooth"), Toast.LENGTH_SHORT).show();
        }

        // Posting to the view delays the reveal until after layout, when the view has its real
        // width and height for the radius.
        this.mainLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    revealView(mainLayout);
                } catch (Exception e) {
                    if(!wifiLock && !btLock) {
                        if (fromAccess) {
                            WindowChangeDetectingService.lockedApps.remove(WindowChangeDetectingService.lockedPackage);
                        }
                        else {
                            if (MyAppLockService.lockedPackage != null && MyAppLockService.lockedApps != null) {
                                MyAppLockService.lockedApps.remove(MyAppLockService.lockedPackage);
                            }
                        }
                    }
                    AppLockActivity.this.finish();
                    AppLockActivity.this.overridePendingTransition(0, R.anim.lock_fade_out);
                }
            }
        });
    }

    void updateDots() {
        // No case for lengths above four, so such lengths leave the dots as they were.
        switch (enteredPin.length()){
            case 0:
                dot1.setChecked(false);
                dot2.setChecked(false);
                dot3.setChecked(false);
                dot4.setChecked(false);
                break;
            case 1:
                dot1.setChecked(true);
                dot2.setChecked(false);
                dot3.setChecked(false);
                dot4.setChecked(false);
                break;
            case 2:
                dot1.setChecked(true);
                dot2.setChecked(true);
                dot3.setChecked(false);
                dot4.setChecked(false);
                break;
            case 3:
                dot1.setChecked(true);
                dot2.setChecked(true);
                dot3.setChecked(true);
                dot4.setChecked(false);
                break;
            case 4:
                dot1.setChecked(true);
                dot2.setChecked(true);
                dot3.setChecked(true);
                dot4.setChecked(true);
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void createSoundPool(){
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

        soundPool = new SoundPool.Builder()
                .setAudioAttributes(attrs)
                .setMaxStreams(6)
                .build();
    }

    @SuppressWarnings("deprecation")
    protected void createLegacySoundPool(){
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    @SuppressWarnings("WeakerAccess")
    class ShakeAnimationListener implements Animation.AnimationListener{
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            updateDots();
            inputLocked = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    @SuppressWarnings("WeakerAccess")
    class SoundLoadedListener implements SoundPool.OnLoadCompleteListener{
        @Override
        public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            // Set even when status reports a failed load, so play() may still be called for a
            // sample that failed to load.
            soundLoaded = true;
        }
    }

    private KeyGenerator keyGenerator;
    private KeyStore keyStore;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    FingerprintHandler fingerprintHelper;

    private Cipher cipher;
    private FingerprintManager.CryptoObject cryptoObject;

    /**
     * Builds an AES key in AndroidKeyStore under the alias "example_key" for CBC with PKCS7
     * padding. Because it requires user authentication, the cipher can be used only through a
     * fingerprint match. It is generated on every call, replacing the key under that alias.
     */
    protected void createFingerprintKey(){
        try{
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,"AndroidKeyStore");
            try {
                keyStore.load(null);
                keyGenerator.init(new KeyGenParameterSpec.Builder("example_key",KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setUserAuthenticationRequired(true)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build());
                keyGenerator.generateKey();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException | CertificateException | IOException exc) {
                throw new RuntimeException(exc);
            }
        }catch (NoSuchAlgorithmException | NoSuchProviderException e){
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
    }

    public boolean initCipher(){
        try {
            // The transformation must match the key's block mode and padding, or init fails.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException |
                NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // The key is read back by the same alias that createFingerprintKey used. Any failure
            // shows a toast and returns false, so fingerprint listening is never started.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("example_key", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Failed to init Cipher",Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    class FingerprintAuthListener implements FingerprintHandler.FingerprintCallback{
        @Override
        public void onSuccess() {
            restoreAndReveal();
        }

        @Override
        public void onFailure() {
            vibrator.vibrate(200);
        }
    }

    public void startIntruderCapture(){
        // Counts wrong four-digit entries for this instance only. Nothing resets it, so a fresh
        // lock screen starts again at zero.
        attemptCount++;
        // The equality test fires the capture exactly once per activity instance. It fires on the
        // wrong attempt whose number equals tryCount, and later failures pass without a photo.
        // With the defaults, tryCount 1 and isSelfie true, the first wrong PIN triggers it.
        if (attemptCount == tryCount && prefs.getBoolean("isSelfie", true)) {
            try {
                FrameLayout mainLayout = (FrameLayout) this.findViewById(R.id.flMain);
                ViewStub stub = (ViewStub) this.findViewById(R.id.viewStub1);
                // A ViewStub can be inflated only once. A second inflate throws
                // IllegalStateException, and the empty catch below swallows it, which would also
                // skip opening the camera.
                View inflated = stub.inflate();
                SurfaceView surface = (SurfaceView) inflated.findViewById(R.id.KutCameraFragment);
                cameraPreview = new CameraPreview(this, surface);
                mainLayout.addView(cameraPreview);
                cameraPreview.setKeepScreenOn(true);
                if (camera == null) {
                    final int cameraId;
                    int i = Camera.getNumberOfCameras();
                    // With fewer than two cameras, index 0 is opened. Otherwise the value of
                    // CAMERA_FACING_FRONT is passed as the camera index.
                    if (i < 2)
                        cameraId = 0;
                    else
                        cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                    camera = Camera.open(cameraId);
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);

                    // Worked example: sensor orientation 270 with a portrait configuration
                    // (ORIENTATION_PORTRAIT is 1) gives (270 - 1 + 360) % 360 = 269, and the
                    // increment below makes it 270. The same sensor in landscape (2) ends at 269.
                    // The +360 keeps the modulo non-negative when the sensor orientation is 0.
                    cameraRotation = (info.orientation - getResources().getConfiguration().orientation + 360) % 360;
                    cameraRotation++;
                    camera.startPreview();

                    // If the camera service reports an error, the old handle is released and the
                    // same index is reopened, so later autofocus and capture calls use the new
                    // handle.
                    camera.setErrorCallback(new Camera.ErrorCallback() {
                        @Override
                        public void onError(int error, Camera mCamera) {
                            // mCamera is dead
                            camera.release();
                            camera = Camera.open(cameraId);
                        }
                    });
                }
                if (camera != null)
                    cameraPreview.setCamera(camera);
            } catch (Exception e) {}

            // The one second delay gives the preview time to start before focusing. The system
            // stream is muted only when isMute is false, and onPostExecute of the save task
            // unmutes it under the same condition; when no picture is taken, the failed call
            // unmutes it.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(!muteSound)
                            ((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
                    }catch (Exception ex){

                    }
                    try{
                        // Throws when no camera was opened; the catch turns that into no capture.
                        triggerAutoFocus();
                    }catch (Exception exc){
                        unmuteSystemStream();
                    }
                }
            }, 1000);
        }
    }

    public void triggerAutoFocus() {
        camera.autoFocus(autoFocusCallback);
    }

    void unmuteSystemStream() {
        if(!muteSound){
            try{
                ((AudioManager)getSystemService(AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
            }catch (Exception ex){}
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 999 is the request code used by the theme button. The value built from lastModified
        // changes whenever the background file is rewritten.
        if(requestCode == 999 && resultCode == RESULT_OK){
            File file = new File(this.getFilesDir()+"/lock_bg.jpg");
            StringSignature signature = new StringSignature(file.lastModified()+"");
            Glide.with(this.getApplicationContext())
                    .load(file)
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(new ColorDrawable(Color.DKGRAY))
                    .signature(signature)
                    .into((ImageView)this.findViewById(R.id.imageView5));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBackPressed() {
        // Going home first means that finishing the activity does not reveal the locked app
        // underneath.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lock);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        muteSound = prefs.getBoolean("isMute", true);
        // Ads load only when hideAd is explicitly false. The default true keeps them off.
        boolean isAppPaid = prefs.getBoolean("hideAd",true);
        if(!isAppPaid){
            adView = (AdView)findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setAdListener(new AdVisibilityListener());
        }
        // The wifiLock and btLock extras choose which radio is guarded. fromAccess chooses which
        // service's lockedPackage and lockedApps the lock is cleared from.
        wifiLock = getIntent().getBooleanExtra("wifiLock", false);
        btLock = getIntent().getBooleanExtra("btLock", false);
        fromAccess = getIntent().getBooleanExtra("fromAccess", false);
        selfieDir = getFilesDir()+"/selfieVault/";
        // Default 1, so the photo is taken on the first wrong PIN unless the pref says otherwise.
        tryCount = prefs.getInt("tryCount", 1);

        mainLayout = (RelativeLayout)findViewById(R.id.rll_main);
        new AppIconLoader().execute();


        ((TextView)this.findViewById(R.id.textView1)).setTypeface(AppLockUtils.typeface);
        ((TextView)this.findViewById(R.id.textView2)).setTypeface(AppLockUtils.typeface);
        ((TextView)this.findViewById(R.id.textView3)).setTypeface(AppLockUtils.typeface);
        ((TextView)this.findViewById(R.id.textView4)).setTypeface(AppLockUtils.typeface);
        ((TextView)this.findViewById(R.id.textView5)).setTypeface(AppLockUtils.typeface);
        ((TextView)this.findViewById(R.id.textView6)).setTypeface(AppLockUtils.typeface);
        ((TextView)this.findViewById(R.id.textView7)).setTypeface(AppLockUtils.typeface);
        ((TextView)this.findViewById(R.id.textView8)).setTypeface(AppLockUtils.typeface);
        ((TextView)this.findViewById(R.id.textView9)).setTypeface(AppLockUtils.typeface);
        ((TextView)this.findViewById(R.id.textView0)).setTypeface(AppLockUtils.typeface);

        dotsLayout = (LinearLayout)findViewById(R.id.ll_dots);

        String image = this.getFilesDir()+"/lock_bg.jpg";
        StringSignature signature = new StringSignature(new File(image).lastModified()+"");
        Glide.with(this.getApplicationContext())
                .load(image)
                .dontAnimate()
                .placeholder(new ColorDrawable(Color.DKGRAY))
                .signature(signature)
                .into((ImageView)this.findViewById(R.id.imageView5));

        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);

        // SoundPool.Builder exists from API 21. Older devices use the deprecated constructor.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            createSoundPool();
        }
        else{
            createLegacySoundPool();
        }

        soundPool.setOnLoadCompleteListener(new SoundLoadedListener());
        soundId = soundPool.load(this, R.raw.click, 1);

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Click volume is the music stream's current level over its maximum. Example: 7 of 15
        // gives about 0.47 for both channels.
        soundVolume = currentVolume / maxVolume;


        password = prefs.getString("password", "176");
        soundEnabled = prefs.getBoolean("sound_flag_app", true);
        vibrateOnKey = prefs.getBoolean("vib_flag_app", false);
        prefsEditor = prefs.edit();
        this.findViewById(R.id.rForget).setOnClickListener(forgetListener);

        this.findViewById(R.id.rDelete).setOnClickListener(keypadListener);
        this.findViewById(R.id.r0).setOnClickListener(keypadListener);
        this.findViewById(R.id.r1).setOnClickListener(keypadListener);
        this.findViewById(R.id.r2).setOnClickListener(keypadListener);
        this.findViewById(R.id.r3).setOnClickListener(keypadListener);
        this.findViewById(R.id.r4).setOnClickListener(keypadListener);
        this.findViewById(R.id.r5).setOnClickListener(keypadListener);
        this.findViewById(R.id.r6).setOnClickListener(keypadListener);
        this.findViewById(R.id.r7).setOnClickListener(keypadListener);
        this.findViewById(R.id.r8).setOnClickListener(keypadListener);
        this.findViewById(R.id.r9).setOnClickListener(keypadListener);

        findViewById(R.id.r0).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.r1).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.r2).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.r3).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.r4).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.r5).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.r6).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.r7).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.r8).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.r9).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.rForget).setOnTouchListener(new KeyTouchListener(getApplicationContext()));
        findViewById(R.id.rDelete).setOnTouchListener(new KeyTouchListener(getApplicationContext()));

        dot1 = (ToggleButton)findViewById(R.id.imageView1);
        dot2 = (ToggleButton)findViewById(R.id.imageView2);
        dot3 = (ToggleButton)findViewById(R.id.imageView3);
        dot4 = (ToggleButton)findViewById(R.id.imageView4);

        shakeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.shake);
        shakeAnimation.setAnimationListener(new ShakeAnimationListener());


        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;

        boolean isFingerOn = prefs.getBoolean("isFinger", false);
        if(isFingerOn) {
            keyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
            fingerprintManager =(FingerprintManager)getSystemService(FINGERPRINT_SERVICE);

            Toast toast;

            if (!fingerprintManager.isHardwareDetected()) {
                toast = Toast.makeText(getApplicationContext(), "FingerPrint Hardware not found", Toast.LENGTH_LONG);
                toast.show();
            }
            else{
                // Returns when the keyguard is insecure or no fingerprint is enrolled: a key that
                // requires authentication cannot be made then.
                if(!keyguardManager.isKeyguardSecure() || !fingerprintManager.hasEnrolledFingerprints()){
                    Toast.makeText(this, "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();
                    // This return, and the permission one below, also skip the fake-cover and
                    // theme-button setup that follows in onCreate.
                    return;
                }

                if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this, "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    // The key must exist before initCipher loads it by alias.
                    createFingerprintKey();

                    if (initCipher()) {
                        cryptoObject = new FingerprintManager.CryptoObject(cipher);
                        fingerprintHelper = new FingerprintHandler(this);
                        fingerprintHelper.startListening(fingerprintManager, cryptoObject,new FingerprintAuthListener());
                        // The hint toast is shown once. The flag is cleared on the first
                        // successful setup.
                        boolean isFirst = prefs.getBoolean("isFirstTimeFinger",true);
                        if(isFirst){
                            prefsEditor.putBoolean("isFirstTimeFinger",false).apply();
                            toast = Toast.makeText(getApplicationContext(), "Touch the fingerprint scanner to unlock", Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    }
                }
            }
        }

        boolean isFakeCover = prefs.getBoolean("isFakeCover",false);
        if(isFakeCover){
            final View fakeView = ((ViewStub)findViewById(R.id.stub1)).inflate();
            String appName = "App";
            if(wifiLock){
                appName = "Wifi";
            }
            else if(btLock){
                appName = "Bluetooth";
            }
            else{
                try{
                    appName = getPackageManager().getApplicationInfo(fromAccess? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()).toString();
                }catch (PackageManager.NameNotFoundException e){}
            }

            ((TextView)fakeView.findViewById(R.id.textView1)).setText("Unfortunately, "+appName+" has stopped");

            final Button closeBtn = (Button)fakeView.findViewById(R.id.button1);
            closeBtn.post(new Runnable() {
                @Override
                public void run() {
                    // The threshold is 45 percent of the measured button width. It is posted so
                    // that it runs after layout. Example: a 400 px button gives 180 px.
                    swipeThreshold = (closeBtn.getWidth()*45)/100;
                }
            });

            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first tap only shows the swipe hint. Later taps leave for the home
                    // screen.
                    if(prefs.getBoolean("isFirstFake",true)){
                        Toast.makeText(getApplicationContext(), "Swipe from left to right on button.", Toast.LENGTH_SHORT).show();
                        prefsEditor.putBoolean("isFirstFake",false).apply();
                    }
                    else
                        onBackPressed();
                }
            });

            // A left-to-right swipe across the button dismisses the fake cover
            closeBtn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            touchDownX = (int) motionEvent.getX();
                            // Before the post has run, the threshold is still 0, so a 200 px
                            // fallback is used.
                            if(swipeThreshold < 50)
                                swipeThreshold = 200;
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                            final int upX = (int) motionEvent.getX();
                            int deltaX = upX - touchDownX;

                            touchUpX = upX;

                            // A swipe at least as long as the threshold hides the cover. A shorter
                            // swipe of 50 px or more is consumed so it does not also count as a
                            // click. Anything smaller falls through to the click listener.
                            if (deltaX >= swipeThreshold) {
                                fakeView.setVisibility(View.GONE);
                                return true;
                            } else if(deltaX >= 50){
                                return true;
                            }
                            break;
                    }
                    return false;
                }
            });
        }
        this.findViewById(R.id.rlThemeIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getApplicationContext(), BackGroundsActivity.class);
                i.putExtra("fromLock", true);
                startActivityForResult(i, 999);
            }
        });
    }

    private int swipeThreshold;
    protected int touchDownX;
    protected int touchUpX;

    private int screenWidth;
    private int screenHeight;

    private AdView adView;

    @Override
    protected void onDestroy() {
        // The stream is stopped and the pool released so the sample memory is freed with the
        // activity.
        if(soundPool != null){
            soundPool.autoPause();
            soundPool.stop(soundStreamId);
            soundPool.release();
        }
        if(adView != null){
            adView.destroy();
        }
        try {
            // Releasing the camera here frees it for other apps. Release errors are ignored.
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
            System.gc();
        }catch (Exception e){}
        super.onDestroy();
    }

    class AdVisibilityListener extends AdListener {
        @Override
        public void onAdLoaded() {
            AppLockActivity.this.findViewById(R.id.rl_ad).setVisibility(View.VISIBLE);
            super.onAdLoaded();
        }
    }

    @Override
    protected void onPause() {
        // The listener is stopped while paused and restarted with a reset in onResume. Both happen
        // only when fingerprint setup succeeded earlier.
        if(fingerprintHelper != null && fingerprintHelper.callback != null){
            fingerprintHelper.cancel();
        }
        if(adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        overridePendingTransition(0, 0);
        // Read again here: a passcode set through "forgot" (ResetActivity) applies on return.
        password = prefs.getString("password", "176");

        if(fingerprintHelper != null && fingerprintHelper.callback != null){
            fingerprintHelper.reset();
            // The same success and failure behaviour as FingerprintAuthListener: success unlocks
            // through restoreAndReveal, and failure vibrates.
            fingerprintHelper.startListening(fingerprintManager,cryptoObject, new FingerprintHandler.FingerprintCallback() {
                @Override
                public void onSuccess() {
                    restoreAndReveal();
                }

                @Override
                public void onFailure() {
                    vibrator.vibrate(200);
                }
            });
        }
        super.onResume();
    }

    class KeypadClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            // Presses during the wrong-PIN shake are dropped, so digits cannot pile up before the
            // reset is drawn.
            if(inputLocked)
                return;

            switch (view.getId()){
                case R.id.r0:
                    enteredPin += "0";
                    enteredDigitsList.add("0");
                    break;
                case R.id.r1:
                    enteredDigitsList.add("1");
                    enteredPin += "1";
                    break;
                case R.id.r2:
                    enteredDigitsList.add("2");
                    enteredPin += "2";
                    break;
                case R.id.r3:
                    enteredDigitsList.add("3");
                    enteredPin += "3";
                    break;
                case R.id.r4:
                    enteredDigitsList.add("4");
                    enteredPin += "4";
                    break;
                case R.id.r5:
                    enteredDigitsList.add("5");
                    enteredPin += "5";
                    break;
                case R.id.r6:
                    enteredDigitsList.add("6");
                    enteredPin += "6";
                    break;
                case R.id.r7:
                    enteredDigitsList.add("7");
                    enteredPin += "7";
                    break;
                case R.id.r8:
                    enteredDigitsList.add("8");
                    enteredPin += "8";
                    break;
                case R.id.r9:
                    enteredDigitsList.add("9");
                    enteredPin += "9";
                    break;
                case R.id.rDelete:
                    // Drops the last character. On an empty entry the pattern finds nothing and
                    // the string stays empty.
                    enteredPin = enteredPin.replaceFirst(".$","");
                    if(!enteredDigitsList.isEmpty())
                        enteredDigitsList.remove(enteredDigitsList.size()-1);
                    break;
            }

            // The click plays only after the sample has loaded and sound is enabled. Errors from
            // play() are ignored.
            if(soundLoaded && soundEnabled) {
                try {
                    soundStreamId = soundPool.play(soundId, soundVolume, soundVolume, 1, 0, 1.0f);
                } catch (Exception e) {
                }
            }

            // Dots are redrawn before the check, so the fourth dot shows even when a wrong PIN
            // then clears the entry.
            updateDots();
            checkPin();
        }
    }

    @SuppressWarnings("WeakerAccess")
    private class AppIconLoader extends AsyncTask<Void, Void, Drawable>{
        protected Drawable loadIconInBackground(Void... params) {
            if(wifiLock){
                return getResources().getDrawable(R.drawable.wifi);
            }
            else if(btLock){
                return getResources().getDrawable((R.drawable.bluetooth));
            }
            else {
                try {
                    final ApplicationInfo info = getPackageManager().getApplicationInfo(fromAccess? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0);

                    // Views may be touched only on the UI thread, so the label is set from there
                    // while the icon is still loaded in the background.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String appName = wifiLock? "Wifi" : (btLock? "Bluetooth": info.loadLabel(getPackageManager()).toString());
                            ((TextView) findViewById(R.id.lock_textView1)).setText(appName);
                        }
                    });
                    return info.loadIcon(getPackageManager());
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package returns null, and showIcon then leaves the icon view
                    // unchanged.
                    return null;
                }
            }
        }

        protected void showIcon(Drawable d){
            if(d != null) {
                ImageView image = (ImageView) findViewById(R.id.iv_appicon);
                image.setBackgroundDrawable(d);
            }
            if(wifiLock) {
                ((TextView) findViewById(R.id.lock_textView1)).setText("Wifi");
            }
            else if(btLock) {
                ((TextView) findViewById(R.id.lock_textView1)).setText("Bluetooth");
            }
            super.onPostExecute(d);
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            return loadIconInBackground(voids);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            showIcon(drawable);
        }
    }

    class ForgetClickListener implements View.OnClickListener{
        @Override
        public void onClick(View view) {
            if(soundLoaded && soundEnabled)
                try{
                    soundPool.play(soundId, soundVolume, soundVolume, 1, 0, 1f);
                }catch (Exception e){}
            // Opens the reset screen on top of this one without finishing the lock.
            Intent intent = new Intent(getApplicationContext(), ResetActivity.class);
            intent.putExtra("isFromReset", true);
            startActivity(intent);
        }
    }

    class PhotoSaveCallback implements Camera.PictureCallback{
        @Override
        public void onPictureTaken(final byte[] data, final Camera camera) {
            AsyncTask<Void, Void, Void> saveTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // mkdirs runs only when the folder is missing. Its result is not checked, and
                    // a failed create shows up as FileNotFoundException below.
                    File dir = new File(selfieDir);
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    // The name is accurate to the second, so two captures within the same second
                    // share one path and the later write replaces the earlier file.
                    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
                    Calendar cal = Calendar.getInstance();
                    String timeStamp = dateFormat.format(cal.getTime());
                    String path = selfieDir + timeStamp + ".jpg";
                    try {
                        // First the raw JPEG bytes from the camera are written unchanged. The
                        // block after the catches then overwrites the same path with a scaled,
                        // rotated copy. Each catch branch instead goes straight to the scaled copy
                        // and returns early.
                        FileOutputStream fos = new FileOutputStream(path);
                        try {
                            fos.write(data);
                            fos.close();
                            fos.flush();
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            options.inSampleSize = AppLockUtils.calculateInSampleSize(options, screenWidth, screenHeight-100);
                            options.inJustDecodeBounds = false;
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            Bitmap preview_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            preview_bitmap = rotateBitmap(preview_bitmap, cameraRotation);
                            // The failed raw write's stream is closed first.
                            try{ fos.close(); }catch (IOException ex){}
                            fos = new FileOutputStream(path);
                            preview_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.close();
                            fos.flush();
                            IntruderPhotoRemover intruderRemover = new IntruderPhotoRemover(getApplicationContext());
                            String desc = "app lock";
                            if(wifiLock)
                                desc = "Wifi";
                            else if(btLock)
                            {
                                desc = "Bluetooth";
                            }
                            else{
                                try{
                                    desc = getPackageManager().getApplicationInfo(fromAccess? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()).toString();
                                }catch (PackageManager.NameNotFoundException e1){}
                            }
                            intruderRemover.save(path, timeStamp, desc);
                            prefsEditor.putBoolean("isNew", true);
                            prefsEditor.apply();
                            preview_bitmap.recycle();
                            return null;
                        } catch (IOException e) {
                            e.printStackTrace();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            options.inSampleSize = AppLockUtils.calculateInSampleSize(options, screenWidth, screenHeight-100);
                            options.inJustDecodeBounds = false;
                            options.inPurgeable = true;
                            options.inInputShareable = true;
                            Bitmap preview_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                            preview_bitmap = rotateBitmap(preview_bitmap, cameraRotation);
                            // The failed raw write's stream is closed first.
                            try{ fos.close(); }catch (IOException ex){}
                            fos = new FileOutputStream(path);
                            preview_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.close();
                            fos.flush();
                            IntruderPhotoRemover intruderRemover = new IntruderPhotoRemover(getApplicationContext());
                            String desc;
                            if(wifiLock)
                                desc = "Wifi";
                            else if(btLock)
                            {
                                desc = "Bluetooth";
                            }
                            else{
                                try{
                                    desc = getPackageManager().getApplicationInfo(fromAccess? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()).toString();
                                }catch (PackageManager.NameNotFoundException e1){
                                    desc = "NameNotFound";
                                }
                            }
                            intruderRemover.save(path, timeStamp, desc);
                            prefsEditor.putBoolean("isNew", true);
                            prefsEditor.apply();
                            preview_bitmap.recycle();
                            return null;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        options.inSampleSize = AppLockUtils.calculateInSampleSize(options, screenWidth, screenHeight-100);
                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        Bitmap preview_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        preview_bitmap = rotateBitmap(preview_bitmap, cameraRotation);
                        try{
                            FileOutputStream fos = new FileOutputStream(path);
                            preview_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.close();
                            fos.flush();
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                        IntruderPhotoRemover intruderRemover = new IntruderPhotoRemover(getApplicationContext());
                        String desc;
                        if(wifiLock)
                            desc = "Wifi";
                        else if(btLock)
                        {
                            desc = "Bluetooth";
                        }
                        else{
                            try{
                                desc = getPackageManager().getApplicationInfo(fromAccess? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()).toString();
                            }catch (Exception e1){
                                desc = "Name Not Found";
                            }
                        }
                        intruderRemover.save(path, timeStamp, desc);
                        prefsEditor.putBoolean("isNew", true);
                        prefsEditor.apply();
                        preview_bitmap.recycle();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        options.inSampleSize = AppLockUtils.calculateInSampleSize(options, screenWidth, screenHeight-100);
                        options.inJustDecodeBounds = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        Bitmap preview_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                        preview_bitmap = rotateBitmap(preview_bitmap, cameraRotation);
                        try{
                            FileOutputStream fos = new FileOutputStream(path);
                            preview_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.close();
                            fos.flush();
                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                        IntruderPhotoRemover intruderRemover = new IntruderPhotoRemover(getApplicationContext());
                        String desc;
                        if(wifiLock)
                            desc = "Wifi";
                        else if(btLock)
                        {
                            desc = "Bluetooth";
                        }
                        else{
                            try{
                                desc = ""+getPackageManager().getApplicationInfo(fromAccess? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager());
                            }catch (Exception e1){
                                desc = "Name Not Found";
                            }
                        }
                        intruderRemover.save(path, timeStamp, desc);
                        prefsEditor.putBoolean("isNew", true);
                        prefsEditor.apply();
                        preview_bitmap.recycle();
                        return null;
                    }

                    // Raw photo written; re-encode it scaled and rotated, then record it
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first decode with inJustDecodeBounds only fills in the width and height,
                    // with no pixels. Those numbers feed the sample size for a target of the
                    // screen width by the screen height minus 100.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    options.inSampleSize = AppLockUtils.calculateInSampleSize(options, screenWidth, screenHeight-100);
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    options.inInputShareable = true;
                    // The second decode produces the downsampled bitmap that is rotated by
                    // cameraRotation and re-encoded at JPEG quality 90.
                    Bitmap preview_bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                    try{
                        preview_bitmap = rotateBitmap(preview_bitmap, cameraRotation);
                    }catch (Exception ex){}
                    try{
                        FileOutputStream fos = new FileOutputStream(path);
                        try{
                            preview_bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.close();
                            fos.flush();
                            // The record is saved only after the re-encode succeeds. The label is
                            // "Wifi", "Bluetooth" or the locked app's name. A missing package
                            // throws here and lands in the outer catch, so no record is saved and
                            // isNew stays unset.
                            new IntruderPhotoRemover(getApplicationContext()).save(path, timeStamp,
                                    wifiLock? "Wifi" : (btLock? "Bluetooth" : getPackageManager().getApplicationInfo(fromAccess? WindowChangeDetectingService.lockedPackage : MyAppLockService.lockedPackage, 0).loadLabel(getPackageManager()).toString()));
                            // isNew is set only after a photo record is saved.
                            prefsEditor.putBoolean("isNew", true);
                            prefsEditor.apply();
                            preview_bitmap.recycle();
                        }catch (FileNotFoundException e){
                            e.printStackTrace();
                        }catch (IOException e){
                            e.printStackTrace();
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    unmuteSystemStream();
                }
            };
            saveTask.execute();
        }
    }

    class NoOpShutterCallback implements Camera.ShutterCallback{
        @Override
        public void onShutter() {}
    }

    class AutoFocusTrigger implements Camera.AutoFocusCallback{
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try{
                // The picture is taken only after the focus pass, whether or not focus succeeded.
                // pictureCallback then writes the file.
                camera.takePicture(AppLockActivity.this.shutterCallback, null, AppLockActivity.this.pictureCallback);
            }catch (Exception e){
                unmuteSystemStream();
            }
        }
    }
}
