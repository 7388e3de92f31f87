package com.security;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.StrictMode;
import android.support.v4.content.ContextCompat;

public class SecurityInit {

	/**
	 * True when the storage permission is granted.
	 */
	public static boolean isValid(Context context) {
		return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Relaxes the VM policy so that a file:// Uri may be handed to another app (the camera).
	 */
	public static void init() {
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
	}
}
