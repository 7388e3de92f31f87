/*
 * Holds one grid entry: its path, its display name, selection, and the isFile and direct flags
 * that decide how AlbumAdapter loads its thumbnail.
 */
package test.multiImage;

public class ImageItem {
	public String path;
	public boolean isFile;
	public boolean selected;
	public String name;
	public boolean direct;

	public ImageItem(String path, boolean isFile, String name, boolean direct) {
		this.path = path;
		this.isFile = isFile;
		this.name = name;
		this.direct = direct;

	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean getSelected() {
		return selected;
	}
}
