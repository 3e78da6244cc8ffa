package engine.map;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import engine.graphics.sprite.SpriteSet;

/**
 * The sprites of the kinds of actor, each loaded once from /img/<name>.png.
 */
public class ActorLoader {

    private static final SpriteSet[] sprites = new SpriteSet[128];

    public static void load(short kind, String name, int frame) {
        if (sprites[kind] != null) {
            return;
        }
        try {
            sprites[kind] = new SpriteSet(Image.createImage("/img/" + name + ".png"));
        } catch (IOException e) {
            // An actor with no picture is not drawn.
        }
    }

    public static SpriteSet get(short kind) {
        return sprites[kind];
    }
}
