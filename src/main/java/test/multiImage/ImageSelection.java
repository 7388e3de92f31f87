package test.multiImage;

/**
 * The picker's selection contract: PhotoAdapter reports its running count of picked items to the
 * screen that shows it.
 */
public class ImageSelection {

	public interface SelectionCallback {
		void onSelectionChanged(int count);
	}
}
