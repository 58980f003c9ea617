import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * An instance is the animation player of an entity (slot 10) or of Board.animation: it plays one
 * animation of its Sprite at a screen position. setAnimation(anim, loops) starts anim at frame 0
 * (an animation already playing keeps its frame and only takes the new loop count; anim -1 shows
 * nothing). loops -1 repeats for ever; n > 0 plays it n times, then it stays on its last frame
 * and isFinished() is true. A frame is shown for its Sprite duration in ticks of
 * ScreenLayout.panelHeight (111) ms; update(ms) advances the time by ms, advance(n) by n times the
 * speed (111 unless setSpeed changed it; less is slower), update() draws and then advances by one
 * speed, draw() only draws.
 * A palette of -1 draws with the sprite's own palette.
 *
 * Statically it keeps the map layers that Board builds and draws, the sound slots, and the sound
 * volume saved in byte 3 of the NOVA_COMMON record (volumePercent, in percent).
 *
 * Map layer, as Board op 41 hands it to initLayer (entries of the level pack, each after the type
 * byte that every pack entry starts with and that Board's reader strips):
 *   entry 2, the map:  bytes 0-1 width in cells, bytes 2-3 height in cells (16-bit little-endian),
 *                      then width * height bytes, row by row from the top left: the value of each
 *                      cell, which is the frame of the tile sprite (Board frameSprites[1]) drawn
 *                      there and the index into entry 4 that Board.getTileMoveCost reads.
 *   entry 3, flags:    width * height bytes in the same order, the draw flags of each cell's tile
 *                      (bit 0 mirrors it horizontally, bit 1 vertically).
 * A cell is 15 x 15 pixels (setupFrame), cell (c, r) covers world pixels from (15c, 15r). The map
 * must cover the screen, at least 12 x 15 cells; the tile sprite needs a frame for every cell value.
 *
 * Sounds: entry i of the pack "/3" is sound i (0 to 24), a MIDI file, after the type byte that
 * every pack entry starts with. A sound that is missing or that the host cannot play is silent.
 */
public class Counter {

    /** The sprite whose animations are played. */
    Sprite sprite;
    /** Draw flags handed to the sprite: bit 0 mirrors horizontally, bit 1 vertically. */
    int transform;
    private int anim = -1;
    private int frame;
    private int time;
    private int loops = -1;
    private int speed = ScreenLayout.panelHeight;
    private int palette = -1;
    private int x;
    private int y;

    Counter(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        setPosition(x, y);
    }

    void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    void setSpeed(int speed) {
        this.speed = speed;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    int getPalette() {
        return palette;
    }

    void setAnimation(int anim, int loops) {
        if (anim != this.anim) {
            this.anim = anim;
            frame = 0;
            time = 0;
        }
        this.loops = loops;
    }

    int getAnimation() {
        return anim;
    }

    void setFrame(int frame) {
        this.frame = frame;
        time = 0;
    }

    int getFrame() {
        return frame;
    }

    int getFrameCount() {
        return sprite.getFrameCount(anim);
    }

    boolean isFinished() {
        return loops == 0;
    }

    void draw() {
        if (anim < 0) {
            return;
        }
        int previous = sprite.getPalette();
        if (palette != -1) {
            sprite.setPalette(palette);
        }
        sprite.drawAnimated(Board.graphics, anim, frame, x, y, transform, 0, 0);
        sprite.setPalette(previous);
    }

    void update() {
        draw();
        advance(1);
    }

    /** Advances by ticks game frames at the speed. */
    void advance(int ticks) {
        update(ticks * speed);
    }

    void update(int ms) {
        if (anim < 0 || loops == 0) {
            return;
        }
        time += ms;
        int length = sprite.getFrameDuration(anim, frame) * ScreenLayout.panelHeight;
        if (time < length) {
            return;
        }
        time -= length;
        if (++frame < getFrameCount()) {
            return;
        }
        if (loops > 0 && --loops == 0) {
            frame--;
        } else {
            frame = 0;
        }
    }

    // ---- map layers (0 and 1)

    private static int frameWidth;
    private static int frameHeight;
    private static int tileWidth;
    private static int tileHeight;
    /** Image of the frame size; Board writes and scrolls its text screen in it. */
    private static Image frameImage;
    private static byte[][] maps = new byte[2][];
    private static byte[][] cellFlags = new byte[2][];
    private static Sprite[] tiles = new Sprite[2];
    private static int[] viewX = new int[2];
    private static int[] viewY = new int[2];
    /** Colour drawn over the layer, 0xAARRGGBB; alpha 0 draws nothing. */
    private static int shade;
    private static int[] shadePixels;

    static void setupFrame(int width, int height, int tileW, int tileH) {
        frameWidth = width;
        frameHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
        frameImage = Image.createImage(width, height);
    }

    /** The fourth argument and those after tileSprite (null; true, 16, 0, 0 at both callers) are not read. */
    static void initLayer(int layer, byte[] map, byte[] flags, byte[] unused, Sprite tileSprite, boolean unusedFlag,
            int unusedCount, int unusedX, int unusedY) {
        maps[layer] = map;
        cellFlags[layer] = flags;
        tiles[layer] = tileSprite;
    }

    /** Drops the tile sprite, as Board drops its frame sprites. */
    static void assignSprite(int layer, boolean release) {
        tiles[layer] = null;
    }

    static void setViewport(int layer, int x, int y) {
        viewX[layer] = x;
        viewY[layer] = y;
    }

    static Image getLayerImage(int layer) {
        return frameImage;
    }

    static int getLevelWidth(int layer) {
        return Board.readShort(maps[layer], 0) * tileWidth;
    }

    static int getLevelHeight(int layer) {
        return Board.readShort(maps[layer], 2) * tileHeight;
    }

    static int getCellValue(int layer, int cellX, int cellY) {
        return maps[layer][4 + cellY * Board.readShort(maps[layer], 0) + cellX];
    }

    static void beginLayer(int layer, int color, int alpha) {
        shade = alpha << 24 | color & 0xffffff;
    }

    /**
     * Draws the cells seen in the frame at left, top of the screen, each at its world position
     * minus the viewport, then the shade of beginLayer over the frame.
     */
    static void drawLayer(Graphics g, int layer, int top, int left) {
        byte[] map = maps[layer];
        int width = Board.readShort(map, 0);
        int height = Board.readShort(map, 2);
        for (int r = (viewY[layer] + top) / tileHeight; r <= (viewY[layer] + top + frameHeight - 1) / tileHeight && r < height; r++) {
            for (int c = (viewX[layer] + left) / tileWidth; c <= (viewX[layer] + left + frameWidth - 1) / tileWidth && c < width; c++) {
                tiles[layer].drawFrame(g, map[4 + r * width + c] & 255, c * tileWidth - viewX[layer], r * tileHeight - viewY[layer],
                        cellFlags[layer] == null ? 0 : cellFlags[layer][r * width + c]);
            }
        }
        if (shade >>> 24 != 0) {
            if (shadePixels == null) {
                shadePixels = new int[frameWidth * frameHeight];
            }
            for (int i = 0; i < shadePixels.length; i++) {
                shadePixels[i] = shade;
            }
            g.drawRGB(shadePixels, 0, frameWidth, left, top, frameWidth, frameHeight, true);
        }
    }

    // ---- sounds: loaded sound data, and two slots that each play one sound

    private static byte[][] sounds;
    private static javax.microedition.media.Player[] players = new javax.microedition.media.Player[2];
    private static int[] playing = new int[2];
    /** Sound volume in percent, saved in byte 3 of the NOVA_COMMON record. */
    static int volumePercent;

    /** Makes room for count sounds, none loaded. */
    static void initSounds(int count) {
        sounds = new byte[count][];
    }

    static void setVolume(int volume) {
        volumePercent = volume;
    }

    static boolean isSoundLoaded(int sound) {
        return sounds[sound] != null;
    }

    /** Loads sound number sound, entry sound of the pack; a missing one loads as silent. */
    static void loadSound(String pack, int sound) {
        try {
            Board.openResource(pack);
            sounds[sound] = Board.readByteArray(sound);
        } catch (Exception e) {
            sounds[sound] = new byte[0];
        }
    }

    static void unloadSound(int sound) {
        sounds[sound] = null;
    }

    /**
     * Plays the sound in the slot count times at volume percent (of volumePercent); count 0 only
     * stops the slot. priority is not read.
     */
    static void playSound(int slot, int sound, int count, int volume, int priority) {
        releaseSlot(slot);
        if (count <= 0) {
            return;
        }
        try {
            javax.microedition.media.Player p = javax.microedition.media.Manager.createPlayer(new ByteArrayInputStream(sounds[sound]), "audio/midi");
            players[slot] = p;
            playing[slot] = sound;
            p.realize();
            javax.microedition.media.control.VolumeControl v = (javax.microedition.media.control.VolumeControl) p.getControl("VolumeControl");
            if (v != null) {
                v.setLevel(volume * volumePercent / 100);
            }
            p.setLoopCount(count);
            p.start();
        } catch (Exception e) {
            releaseSlot(slot);
        }
    }

    static boolean isSlotUsed(int slot) {
        return players[slot] != null;
    }

    static int getSlotSound(int slot) {
        return playing[slot];
    }

    static void releaseSlot(int slot) {
        if (players[slot] != null) {
            players[slot].close();
            players[slot] = null;
        }
    }

    static void pauseAll() {
        releaseSlot(0);
        releaseSlot(1);
    }

    /** Once a frame: frees the slots whose sound has ended. */
    static void updateAll() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null && players[i].getState() != javax.microedition.media.Player.STARTED) {
                releaseSlot(i);
            }
        }
    }
}
