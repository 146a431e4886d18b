/*
 * Loads the current room's image, named from the high bits of the room id, an underscore and its
 * low four bits. The constructor becomes the static instance. If the resource store lacks the
 * bytes, it starts a download and records the name in pending; applyData later hands the
 * downloaded bytes to that instance.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public abstract class ImageHolder {

    private Image image = null;
    private static ImageHolder instance;
    public static boolean loaded = false;
    // the image whose download applyData waits for
    public static String pending;

    public ImageHolder() {
        instance = this;
        if (image == null) {
            byte[] data = null;
            // Nothing is loaded unless the scene and its room exist, because the name derives from
            // the room id.
            if (GameMidlet.instance.getScene() != null && GameMidlet.instance.getScene().room != null) {
                data = AppContext.resources.getBytes(getImageName());
                if (data == null) {
                    DownloadQueue.startDownload(pending = getImageName());
                    return;
                }
                loadImage(data);
            }
        }
    }

    public static String getImageName() {
        // Example: room id 37 gives "2_5.png".
        return "" + (GameMidlet.instance.getScene().room.id >> 4) + "_" + (GameMidlet.instance.getScene().room.id & 15) + ".png";
    }

    public static void applyData(byte[] data) {
        instance.loadImage(data);
    }

    protected void loadImage(byte[] data) {
        image = Image.createImage(data, 0, data.length);
        image.getWidth();
        image.getHeight();

    }

}
