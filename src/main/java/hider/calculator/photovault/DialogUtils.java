/*
 * Static helpers, each showing one AlertDialog or doing one set-up step. Answers go straight into
 * the default SharedPreferences, either through an Editor the caller passes or one made here, and
 * some buttons call back into the activity that opened the dialog. Nothing is kept between calls,
 * so each showing reads the preferences afresh.
 */
package hider.calculator.photovault;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

import calculator.applock.ApplockSettingActivity;
import calculator.applock.ListApplicationActivity;

/**
 * The dialogs and small set-up steps shared by the vault and app lock screens.
 */
public class DialogUtils {

	/**
	 * Creates the vault folder, {@code <filesDir>/locker1762}.
	 */
	public static void createAppFolders(Context context) {
		// mkdirs also creates missing parents and does nothing when the folder already exists, so
		// repeated calls leave an existing vault untouched.
		new File(context.getFilesDir() + "/locker1762").mkdirs();
	}

	/**
	 * Tells how a forgotten password is reset. "Don't show again" stops the hint for good.
	 */
	public static void showForgetPasswordDialog(Activity activity, final SharedPreferences.Editor editor) {
		// OK only closes the dialog, so the hint can show again next time.
		new AlertDialog.Builder(activity)
				.setTitle("Forgot password?")
				.setMessage("Type 0000 on the calculator and press = . Answer your security question there to set a new password.")
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Both keys change together on this button; their spellings must match
						// wherever they are read.
						editor.putBoolean("showHinttNew", false);
						editor.putBoolean("forgetHintNew", true);
						editor.apply();
					}
				})
				.show();
	}

	/**
	 * Asks for a recovery e-mail and stores it as "regEmail". Each showing counts in "addCount",
	 * which MainActivity reads to stop offering it after an import.
	 */
	public static void showWelcomeDialog(final Activity activity, final SharedPreferences.Editor editor) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Counted before the dialog is built, so a cancelled or dismissed showing still counts;
		// e.g. the third showing stores 3.
		editor.putInt("addCount", prefs.getInt("addCount", 0) + 1);
		editor.apply();

		final EditText emailText = new EditText(activity);
		emailText.setHint("E-mail");
		// Prefilled with the stored e-mail so an existing one can be edited rather than retyped.
		emailText.setText(prefs.getString("regEmail", ""));
		new AlertDialog.Builder(activity)
				.setTitle("Recovery e-mail")
				.setMessage("Enter an e-mail to recover your password.")
				.setView(emailText)
				.setPositiveButton("Save", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String email = emailText.getText().toString().trim();
						// The trimmed text must match the platform's e-mail pattern; an invalid
						// entry only shows a toast, and the dialog still closes because a positive
						// button dismisses it.
						if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
							editor.putString("regEmail", email);
							editor.apply();
							// The call runs on the main thread before the toast, so the settings
							// screen shows the new address at once.
							if (activity instanceof SettingActivity) {
								// SettingActivity shows the saved e-mail on its request code 87 result.
								((SettingActivity) activity).onActivityResult(87, Activity.RESULT_OK, null);
							}
							Toast.makeText(activity, "E-mail saved", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(activity, "Enter a valid e-mail", Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Rate opens the store page, Never stores "neverRate".
	 */
	public static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
		new AlertDialog.Builder(activity)
				.setTitle("Rate us")
				.setMessage("Enjoying the app? Please rate it.")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The page is built from getPackageName, so it follows the package id the
						// app is installed under.
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
					}
				})
				.setNeutralButton("Later", null)
				.setNegativeButton("Never", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("neverRate", true).apply();
					}
				})
				.show();
	}

	/**
	 * Shows the saved security question.
	 */
	public static void showForgetPasswordHint(Activity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		new AlertDialog.Builder(activity)
				.setTitle("Security question")
				.setMessage(prefs.getString("seq_question", "Doesn't save any question yet."))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * Pattern or Passcode; the choice starts that lock's set-up.
	 */
	public static void showLockTypeDialog(final ApplockSettingActivity activity) {
		CharSequence[] items = {"Pattern", "Passcode"};
		new AlertDialog.Builder(activity)
				.setTitle("Lock type")
				.setSingleChoiceItems(items, activity.isPatternLock() ? 0 : 1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Dismissed first so the dialog is not left open behind the set-up screen.
						dialog.dismiss();
						if (which == 0)
							activity.startPatternSetup();
						else
							activity.startPasscodeSetup();
					}
				})
				.show();
	}

	/**
	 * Explains usage access, which app lock needs to see the app in front, and opens its settings.
	 */
	public static void showPermissionDialog(final ListApplicationActivity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Usage access")
				.setMessage("App lock needs usage access to know which app is opened. Turn it on for this app in the next screen.")
				.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.requestUsageAccess();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean hasUsageStatsPermission(Context context) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		// checkOpNoThrow returns a mode instead of throwing; only MODE_ALLOWED counts, so any
		// other mode, MODE_DEFAULT included, gives false.
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
		return mode == AppOpsManager.MODE_ALLOWED;
	}
}
