package hider.calculator.photovault;

/**
 * One row of the vault lists. name is the absolute path and path the display name; isFolder is
 * true for files and false for directories; isMedia marks images and videos, which get a
 * thumbnail; count holds the AppPaths type.
 */
public class FileItem {
	public String name;
	public boolean isFolder;
	public String path;
	public boolean isMedia;
	public int count;

	public FileItem(String name, boolean isFolder, String path, boolean isMedia, int count) {
		this.name = name;
		this.isFolder = isFolder;
		this.path = path;
		this.isMedia = isMedia;
		this.count = count;
	}
}
