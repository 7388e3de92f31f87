package com.vault.paths;

/**
 * The vault's shared paths and sizes, set by the screens and read by the next one.
 */
public class AppPaths {
	/** The folder the vault shows and imports into. */
	public static String rootPath;
	/** {@code <filesDir>/locker1762}, the top of the vault. */
	public static String lockerPath;
	/** {@code <external storage>/<app_name>}, where unhidden files go. */
	public static String restorePath;

	public static boolean billingEnabled;

	public static int screenWidth;
	public static int screenHeight;

	// The kind of a FileItem (its type field).
	public static final int FOLDER_TYPE = 0;
	public static final int IMAGE_TYPE = 1;
	public static final int VIDEO_TYPE = 2;
	public static final int TEXT_TYPE = 3;
}
