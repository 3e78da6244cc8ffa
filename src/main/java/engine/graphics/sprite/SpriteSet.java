package engine.graphics.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An actor's picture, drawn with the middle of its bottom edge at the actor's feet.
 */
public class SpriteSet {

    private final Image image;

    public SpriteSet(Image image) {
        this.image = image;
    }

    public void paint(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
