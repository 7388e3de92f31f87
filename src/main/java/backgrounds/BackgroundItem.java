package backgrounds;

/**
 * One lock-screen background in BackGroundsActivity's grid: an asset, a saved file or an online
 * image (then thumb is its small picture and downloaded is false until it is saved).
 */
public class BackgroundItem {

    public String path;
    public String thumb;
    public boolean downloaded;

    public BackgroundItem(String path, String thumb, boolean downloaded) {
        this.path = path;
        this.thumb = thumb;
        this.downloaded = downloaded;
    }
}
