package hider.calculator.photovault;

/**
 * One row of the vault lists. filePath is the absolute path and displayName the name shown;
 * isFile is true for files and false for directories; isMedia marks images and videos, which get
 * a thumbnail; type holds the AppPaths type.
 */
public class FileItem {
	public String filePath;
	public boolean isFile;
	public String displayName;
	public boolean isMedia;
	public int type;

	public FileItem(String filePath, boolean isFile, String displayName, boolean isMedia, int type) {
		this.filePath = filePath;
		this.isFile = isFile;
		this.displayName = displayName;
		this.isMedia = isMedia;
		this.type = type;
	}
}
