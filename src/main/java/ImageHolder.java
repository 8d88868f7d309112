import javax.microedition.lcdui.Image;

/**
 * Thin wrapper around a MIDP {@link Image}.
 */
public final class ImageHolder {

    public Image image;

    /**
     * The image field stays null until a caller assigns it.
     */
    public ImageHolder() {
    }

    public ImageHolder(Image image) {
        this.image = image;
    }

    /**
     * Returns an ImageHolder wrapping a new mutable Image of the given size.
     */
    public static ImageHolder create(int w, int h) {
        return new ImageHolder(Image.createImage(w, h));
    }
}
