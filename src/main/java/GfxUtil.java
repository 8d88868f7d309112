import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The game canvas and the engine services around it: frame loop, clocks, input, drawing on the
 * rotated screen, effects, math, packs, text, records and logging.
 *
 * The canvas is portrait (480x800) and the game draws a landscape picture (800x480) turned by a
 * quarter: logical (x, y, w, h) lands on the canvas at (viewHeight - y - h, x) with size (h, w),
 * the same mapping SpriteSheet uses. Wrappers that take logical coordinates turn them here; image,
 * region and RGB calls get canvas coordinates from their callers.
 */
public abstract class GfxUtil extends Canvas implements Runnable {

    // ---- life cycle -------------------------------------------------------------------------

    private static GfxUtil instance;
    private static MIDlet midlet;
    private static Display display;
    /** The canvas itself, handed to the promotion screen. */
    static Canvas canvas;
    private static boolean running;
    private static boolean destroyed;
    /** Loop condition of the one-second timer thread (GameLoop). */
    static boolean timerActive;
    /** True between onPause and onResume. */
    static boolean suspended;
    /** Whole seconds counted by timerTick while the timer runs. */
    static int timerSeconds;
    /** Set only by a debug menu; the game has none that opens, so it stays false. */
    private static boolean menuOpen;

    private static final int FRAME_MS = 40;
    /** Keeps updateFrame and render from running at the same time. */
    private static final Object frameLock = new Object();

    // ---- clocks -----------------------------------------------------------------------------

    /** Length in ms of the last frame. */
    static int frameTime;
    /** Frames since start. */
    static int frameCounter;
    /** Game clock in ms; it does not advance while suspended. */
    static int currentTime;
    private static long lastFrame;
    /** Smallest camera step in fixed point (1 pixel). */
    static int minStep = 256;

    // ---- screen -----------------------------------------------------------------------------

    private static int logicalWidth = 800;
    private static int logicalHeight = 480;

    /** Graphics of the frame being painted. */
    static Graphics graphics;

    protected GfxUtil(Object midlet, Object display) {
        GfxUtil.midlet = (MIDlet) midlet;
        GfxUtil.display = (Display) display;
        instance = this;
        canvas = this;
        initDisplay();
    }

    /** Full screen and the sizes derived from the canvas. */
    static void initDisplay() {
        if (instance != null) {
            instance.setFullScreenMode(true);
            updateSize(instance.getWidth(), instance.getHeight());
        }
    }

    private static void updateSize(int w, int h) {
        if (w > 0 && h > 0) {
            logicalWidth = h;
            logicalHeight = w;
            SpriteSheet.setScreenSize(logicalWidth, logicalHeight);
        }
    }

    /** Starts the timer and frame threads; resume() makes the canvas current. */
    public void initialize() {
        timerActive = true;
        new Thread(new GameLoop()).start();
        running = true;
        lastFrame = System.currentTimeMillis();
        new Thread(this).start();
    }

    public void resume() {
        // Setting the canvas again while it is shown makes some hosts hide it right after.
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        onResume();
    }

    public void pause() {
        onPause();
    }

    public void onPause() {
        suspended = true;
    }

    public void onResume() {
        suspended = false;
    }

    /** Stops both threads and ends the MIDlet. */
    static void shutdown() {
        running = false;
        timerActive = false;
        if (midlet != null && !destroyed) {
            destroyed = true;
            midlet.notifyDestroyed();
        }
    }

    /** The deferred exit of the menus. */
    static void runPendingAction() {
        shutdown();
    }

    static void timerTick() {
        timerSeconds++;
    }

    public abstract void render();

    public abstract void updateFrame();

    /** The frame loop: clocks, input edges, updateFrame, then a painted frame about every 40 ms. */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!suspended) {
                int delta = (int) (start - lastFrame);
                delta = delta < 1 ? 1 : delta > 100 ? 100 : delta;
                frameTime = delta;
                currentTime += delta;
                frameCounter++;
                latchInput();
                synchronized (frameLock) {
                    try {
                        updateFrame();
                    } catch (Exception e) {
                        logError("updateFrame: " + e);
                        e.printStackTrace();
                    }
                }
                repaint();
                serviceRepaints();
                clearEdges();
            }
            lastFrame = start;
            long left = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left < 1 ? 1 : left);
            } catch (InterruptedException e) {
            }
        }
    }

    /** A paint asked for by the host (not the loop) waits until the frame's update is done. */
    protected void paint(Graphics g) {
        synchronized (frameLock) {
            graphics = g;
            try {
                render();
            } catch (Exception e) {
                logError("render: " + e);
                e.printStackTrace();
            }
        }
    }

    protected void showNotify() {
        onResume();
    }

    protected void hideNotify() {
        onPause();
    }

    protected void sizeChanged(int w, int h) {
        updateSize(w, h);
    }

    /** Paints a frame now. */
    void flushDisplay() {
        repaint();
        serviceRepaints();
    }

    /** Asks for a repaint of the whole canvas. */
    static void flushScreen(boolean all) {
        if (all && instance != null) {
            instance.repaint();
        }
    }

    static boolean isMenuOpen() {
        return menuOpen;
    }

    /** Logical (landscape) screen size. */
    static int getScreenWidth() {
        return logicalWidth;
    }

    static int getScreenHeight() {
        return logicalHeight;
    }

    /** Logical size of the current drawing target. */
    static int getViewWidth() {
        return SpriteSheet.screenWidth;
    }

    static int getViewHeight() {
        return SpriteSheet.screenHeight;
    }

    static void startActivity(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Exception e) {
            logError("platformRequest " + url + ": " + e);
        }
    }

    /** The JAD property that enables the privacy and terms links; null or "0" hides them. */
    static String getPromoFlag() {
        return midlet == null ? null : midlet.getAppProperty("Privacy-Links");
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // ---- input ------------------------------------------------------------------------------

    private static final Object inputLock = new Object();
    // Key index bit sets: raw state from the event thread, then the values latched per frame.
    private static int keysDown;
    private static int keysPressedPending;
    private static int keysReleasedPending;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;

    /** Index of the pointer slot the last press went to. */
    static int pointerSlot;
    private static final int[] ptrX = new int[2];
    private static final int[] ptrY = new int[2];
    private static final int[] frameY = new int[2];
    private static final int[] lastFrameY = new int[2];
    private static final boolean[] ptrDown = new boolean[2];
    // Pointer slot bit sets, pending and latched.
    private static int ptrPressedPending;
    private static int ptrDraggedPending;
    private static int ptrReleasedPending;
    private static int ptrHeld;
    private static int ptrPressed;
    private static int ptrDragged;
    private static int ptrReleased;

    /** Maps a MIDP key code to the game's key index (1 up .. 5 fire, 6..15 keys '0'..'9'), or 0. */
    private int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        int k = keyIndex(keyCode);
        if (k != 0) {
            synchronized (inputLock) {
                keysDown |= 1 << k;
                keysPressedPending |= 1 << k;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int k = keyIndex(keyCode);
        if (k != 0) {
            synchronized (inputLock) {
                keysDown &= ~(1 << k);
                keysReleasedPending |= 1 << k;
            }
        }
    }

    /** Stores a canvas position as the logical position of the slot. */
    private static void setPointer(int slot, int px, int py) {
        ptrX[slot] = py;
        ptrY[slot] = logicalHeight - 1 - px;
    }

    protected void pointerPressed(int x, int y) {
        synchronized (inputLock) {
            pointerSlot = 0;
            setPointer(0, x, y);
            ptrDown[0] = true;
            ptrPressedPending |= 1;
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (inputLock) {
            setPointer(0, x, y);
            ptrDraggedPending |= 1;
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (inputLock) {
            setPointer(0, x, y);
            ptrDown[0] = false;
            ptrReleasedPending |= 1;
        }
    }

    /**
     * Takes the edges that arrived since the last frame; a press and release in one frame count as held, and the
     * release is kept for the next frame, as is a release that came with a drag: the game reads one edge a frame.
     */
    private static void latchInput() {
        synchronized (inputLock) {
            keysPressed = keysPressedPending;
            keysReleased = keysReleasedPending & ~keysPressed;
            keysHeld = keysDown | keysPressed;
            keysPressedPending = 0;
            keysReleasedPending &= keysPressed;
            ptrPressed = ptrPressedPending;
            ptrReleased = ptrReleasedPending & ~ptrPressed & ~ptrDraggedPending;
            ptrDragged = ptrDraggedPending;
            ptrReleasedPending &= ~ptrReleased;
            ptrHeld = ptrPressed | ptrReleasedPending;
            for (int i = 0; i < 2; i++) {
                if (ptrDown[i]) {
                    ptrHeld |= 1 << i;
                }
                lastFrameY[i] = frameY[i];
                frameY[i] = ptrY[i];
            }
            ptrPressedPending = ptrDraggedPending = 0;
        }
    }

    /** Edges last one frame, so a paint outside the loop does not see them again. */
    private static void clearEdges() {
        keysPressed = keysReleased = 0;
        ptrPressed = ptrDragged = ptrReleased = 0;
    }

    static void flushInput() {
        synchronized (inputLock) {
            keysDown = keysPressedPending = keysReleasedPending = 0;
            keysHeld = keysPressed = keysReleased = 0;
            ptrPressedPending = ptrDraggedPending = ptrReleasedPending = 0;
            ptrHeld = ptrPressed = ptrDragged = ptrReleased = 0;
            ptrDown[0] = ptrDown[1] = false;
        }
    }

    private static int lowestKey(int bits) {
        for (int k = 0; k < 32; k++) {
            if ((bits & 1 << k) != 0) {
                return k;
            }
        }
        return -1;
    }

    static boolean isKeyPressed(int key) {
        return (keysPressed & 1 << key) != 0;
    }

    /** Any key or the pointer went down this frame (the game is played by touch too). */
    static boolean isKeyPressed() {
        return keysPressed != 0 || (ptrPressed & 1) != 0;
    }

    static boolean isKeyHeld(int key) {
        return (keysHeld & 1 << key) != 0;
    }

    /** Any key or the pointer is down. */
    static boolean isKeyHeld() {
        return keysHeld != 0 || (ptrHeld & 1) != 0;
    }

    static boolean isKeyReleased(int key) {
        return (keysReleased & 1 << key) != 0;
    }

    static int getPressedKey() {
        return lowestKey(keysPressed);
    }

    static int getHeldKey() {
        return lowestKey(keysHeld);
    }

    static int getReleasedKey() {
        return lowestKey(keysReleased);
    }

    static int pointerX(int slot) {
        return ptrX[slot];
    }

    static int pointerY(int slot) {
        return ptrY[slot];
    }

    static int pointerX() {
        return ptrX[0];
    }

    /** Slot 0's y in this frame and in the frame before. */
    static int getPointerY() {
        return frameY[0];
    }

    static int getLastPointerY() {
        return lastFrameY[0];
    }

    /** The pointer touches the screen in this frame, the frame it is lifted in included. */
    static boolean isPointerDown(int slot) {
        return ((ptrHeld | ptrReleased) & 1 << slot) != 0;
    }

    /** The pointer is still down after this frame. */
    static boolean isPointerHeld(int slot) {
        return (ptrHeld & 1 << slot) != 0;
    }

    static boolean isPointerDown() {
        return isPointerDown(0);
    }

    static boolean isPointerPressed(int slot) {
        return (ptrPressed & 1 << slot) != 0;
    }

    static boolean isPointerDragged(int slot) {
        return (ptrDragged & 1 << slot) != 0;
    }

    static boolean isPointerReleased(int slot) {
        return (ptrReleased & 1 << slot) != 0;
    }

    /** A pointer went down this frame. */
    static boolean isTouchDown() {
        return ptrPressed != 0;
    }

    /** Slot 0 inside the rectangle {x, y, w, h}. */
    static boolean isTouchIn(int[] rect) {
        int x = ptrX[0];
        int y = ptrY[0];
        return x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3];
    }

    // ---- drawing (logical coordinates are turned to the canvas) -----------------------------

    private static int fillColor;
    private static int blendColor;
    private static final int[][] blendKeys = new int[4][5];
    private static final Image[] blendImages = new Image[4];
    private static int blendNext;

    private static int viewHeight() {
        return SpriteSheet.screenHeight;
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    /** Sets the colour of the next primitive; the alpha is applied by the blended calls. */
    static void setArgb(Graphics g, int argb) {
        g.setColor(argb & 0xffffff);
    }

    static void fillRect(int x, int y, int w, int h) {
        fillRect(graphics, x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(viewHeight() - y - h, x, h, w);
    }

    static void drawRect(int x, int y, int w, int h) {
        drawRect(graphics, x, y, w, h);
    }

    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(viewHeight() - 1 - y - h, x, h, w);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(graphics, x1, y1, x2, y2);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        int vh = viewHeight() - 1;
        g.drawLine(vh - y1, x1, vh - y2, x2);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        int vh = viewHeight() - 1;
        g.fillTriangle(vh - y1, x1, vh - y2, x2, vh - y3, x3);
    }

    /** Angles in degrees as Graphics takes them; the quarter turn moves the start by -90. */
    static void drawArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.drawArc(viewHeight() - y - h, x, h, w, start - 90, arc);
    }

    static void fillArc(Graphics g, int x, int y, int w, int h, int start, int arc) {
        g.fillArc(viewHeight() - y - h, x, h, w, start - 90, arc);
    }

    /**
     * Draws debug text upright in the turned picture: the text is drawn into an image whose
     * background is made transparent, and the image is drawn turned by a quarter.
     */
    static void drawString(String s, int x, int y, int anchor) {
        Graphics g = graphics;
        Font font = g.getFont();
        int w = font.stringWidth(s);
        int h = font.getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= w >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        }
        int color = g.getColor();
        int key = ~color & 0xffffff;
        Image img = Image.createImage(w, h);
        Graphics ig = img.getGraphics();
        ig.setColor(key);
        ig.fillRect(0, 0, w, h);
        ig.setColor(color);
        ig.setFont(font);
        ig.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[w * h];
        img.getRGB(rgb, 0, w, 0, 0, w, h);
        int mapped = rgb[0] & 0xffffff;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == mapped) {
                rgb[i] = 0;
            }
        }
        g.drawRegion(Image.createRGBImage(rgb, w, h, true), 0, 0, w, h, Sprite.TRANS_ROT90,
                viewHeight() - y - h, x, Graphics.TOP | Graphics.LEFT);
    }

    static void setClip(int x, int y, int w, int h) {
        setClip(graphics, x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(viewHeight() - y - h, x, h, w);
    }

    static void clipRect(Graphics g, int x, int y, int w, int h) {
        g.clipRect(viewHeight() - y - h, x, h, w);
    }

    /** false removes the clip (the whole target); true keeps the current one. */
    static void setClipEnabled(boolean enabled) {
        if (!enabled) {
            setClip(graphics, 0, 0, SpriteSheet.screenWidth, SpriteSheet.screenHeight);
        }
    }

    static int getClipX(Graphics g) {
        return g == null ? 0 : g.getClipY();
    }

    static int getClipY(Graphics g) {
        return g == null ? 0 : viewHeight() - g.getClipX() - g.getClipWidth();
    }

    static int getClipWidth(Graphics g) {
        return g == null ? 0 : g.getClipHeight();
    }

    static int getClipHeight(Graphics g) {
        return g == null ? 0 : g.getClipWidth();
    }

    static boolean hasClip(Graphics g) {
        return g != null;
    }

    /** The clip leaves out part of the current target. */
    static boolean isClipped(Graphics g) {
        return g != null && (getClipX(g) > 0 || getClipY(g) > 0
                || getClipX(g) + getClipWidth(g) < SpriteSheet.screenWidth
                || getClipY(g) + getClipHeight(g) < SpriteSheet.screenHeight);
    }

    /** Mixes two ARGB colours channel by channel, i of n steps from a to b. */
    private static int mix(int a, int b, int i, int n) {
        if (n <= 1) {
            return a;
        }
        int r = 0;
        for (int s = 0; s < 32; s += 8) {
            int ca = a >>> s & 0xff;
            int cb = b >>> s & 0xff;
            r |= (ca + (cb - ca) * i / (n - 1)) << s;
        }
        return r;
    }

    /**
     * Blends ARGB colour onto the canvas rectangle (cx, cy, cw, ch): flat (axis 0), or from a to b
     * along the canvas x (axis 1) or y (axis 2). Drawn as an RGB image with alpha (drawRGB does not
     * blend on every host); the last few images are kept, since the same fills repeat each frame.
     */
    private static void blendCanvasRect(Graphics g, int cx, int cy, int cw, int ch, int a, int b, int axis) {
        if (cw <= 0 || ch <= 0) {
            return;
        }
        int slot = -1;
        for (int i = 0; i < blendKeys.length && slot < 0; i++) {
            int[] k = blendKeys[i];
            if (blendImages[i] != null && k[0] == a && k[1] == b && k[2] == axis && k[3] == cw && k[4] == ch) {
                slot = i;
            }
        }
        if (slot < 0) {
            slot = blendNext;
            blendNext = (blendNext + 1) % blendKeys.length;
            int[] buf = new int[cw * ch];
            for (int y = 0; y < ch; y++) {
                for (int x = 0; x < cw; x++) {
                    buf[y * cw + x] = axis == 1 ? mix(a, b, x, cw) : axis == 2 ? mix(a, b, y, ch) : a;
                }
            }
            blendImages[slot] = Image.createRGBImage(buf, cw, ch, true);
            int[] k = blendKeys[slot];
            k[0] = a;
            k[1] = b;
            k[2] = axis;
            k[3] = cw;
            k[4] = ch;
        }
        g.drawImage(blendImages[slot], cx, cy, Graphics.TOP | Graphics.LEFT);
    }

    /** Blends a logical rectangle: mode 0 flat, 4 left to right, 8 right to left, 16 top to bottom, 32 bottom to top. */
    private static void blendRect(Graphics g, int x, int y, int w, int h, int from, int to, int mode) {
        int cx = viewHeight() - y - h;
        if (mode == 4) {
            blendCanvasRect(g, cx, x, h, w, from, to, 2);
        } else if (mode == 8) {
            blendCanvasRect(g, cx, x, h, w, to, from, 2);
        } else if (mode == 16) {
            blendCanvasRect(g, cx, x, h, w, to, from, 1);
        } else if (mode == 32) {
            blendCanvasRect(g, cx, x, h, w, from, to, 1);
        } else {
            blendCanvasRect(g, cx, x, h, w, from, from, 0);
        }
    }

    /** Opaque gradient in the direction of mode (see blendRect), one line per colour step. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int from, int to, int mode) {
        boolean vertical = mode == 16 || mode == 32;
        int n = vertical ? h : w;
        for (int i = 0; i < n; i++) {
            int c = mode == 8 || mode == 32 ? mix(from, to, n - 1 - i, n) : mix(from, to, i, n);
            g.setColor(c & 0xffffff);
            if (vertical) {
                fillRect(g, x, y + i, w, 1);
            } else {
                fillRect(g, x + i, y, 1, h);
            }
        }
    }

    /** Gradient with the alpha of both colours. */
    static void fillGradientAlpha(Graphics g, int x, int y, int w, int h, int from, int to, int mode) {
        blendRect(g, x, y, w, h, from, to, mode);
    }

    /** Translucent top-to-bottom gradient over [x, x + w) x [0, h) of the current graphics. */
    static void fillGradient(int x, int w, int h, int from, int to) {
        blendRect(graphics, x, 0, w, h, from, to, 16);
    }

    /** Outline in an ARGB colour. */
    static void drawRectArgb(Graphics g, int x, int y, int w, int h, int argb) {
        if (argb >>> 24 == 0xff) {
            g.setColor(argb & 0xffffff);
            drawRect(g, x, y, w, h);
        } else {
            blendRect(g, x, y, w + 1, 1, argb, argb, 0);
            blendRect(g, x, y + h, w + 1, 1, argb, argb, 0);
            blendRect(g, x, y + 1, 1, h - 1, argb, argb, 0);
            blendRect(g, x + w, y + 1, 1, h - 1, argb, argb, 0);
        }
    }

    static void setBlendColor(int argb) {
        blendColor = argb;
    }

    /** Fills with the blend colour; alpha 0xff is opaque, 0 draws nothing. */
    static void fillRectBlended(Graphics g, int x, int y, int w, int h) {
        if (blendColor >>> 24 == 0xff) {
            g.setColor(blendColor & 0xffffff);
            fillRect(g, x, y, w, h);
        } else if (blendColor >>> 24 != 0) {
            blendRect(g, x, y, w, h, blendColor, blendColor, 0);
        }
    }

    static void setFillColor(int argb) {
        fillColor = argb;
    }

    /** Fills with the fill colour; a colour without alpha is opaque. */
    static void fillArea(Graphics g, int x, int y, int w, int h) {
        int alpha = fillColor >>> 24;
        if (alpha == 0 || alpha == 0xff) {
            g.setColor(fillColor & 0xffffff);
            fillRect(g, x, y, w, h);
        } else {
            blendRect(g, x, y, w, h, fillColor, fillColor, 0);
        }
    }

    // ---- images (canvas coordinates) --------------------------------------------------------

    private static int mappedMagenta = -1;

    static ImageHolder fromPixels(int[] argb, int w, int h) {
        try {
            return new ImageHolder(Image.createRGBImage(argb, w, h, true));
        } catch (Exception e) {
            logError("fromPixels " + w + "x" + h + ": " + e);
            return null;
        }
    }

    static ImageHolder createImage(int w, int h) {
        return ImageHolder.create(w, h);
    }

    static Graphics getGraphics(ImageHolder img) {
        return img.image.getGraphics();
    }

    static void getRgb(ImageHolder img, int[] out, int off, int scan, int x, int y, int w, int h) {
        img.image.getRGB(out, off, scan, x, y, w, h);
    }

    /** The colour rgb reads back as after being painted into an image (0xff00ff only in practice). */
    static int mapColor(int rgb) {
        if (rgb != 0xff00ff || mappedMagenta == -1) {
            Image img = Image.createImage(1, 1);
            Graphics g = img.getGraphics();
            g.setColor(rgb);
            g.fillRect(0, 0, 1, 1);
            int[] px = new int[1];
            img.getRGB(px, 0, 1, 0, 0, 1, 1);
            if (rgb != 0xff00ff) {
                return px[0] & 0xffffff;
            }
            mappedMagenta = px[0] & 0xffffff;
        }
        return mappedMagenta;
    }

    static void drawImage(Graphics g, ImageHolder img, int x, int y, int anchor, boolean unused) {
        if (img != null && img.image != null) {
            g.drawImage(img.image, x, y, anchor);
        }
    }

    static void drawRegion(Graphics g, ImageHolder img, int sx, int sy, int sw, int sh, int transform,
            int x, int y, int anchor, boolean unused) {
        if (img != null && img.image != null) {
            g.drawRegion(img.image, sx, sy, sw, sh, transform, x, y, anchor);
        }
    }

    /**
     * drawRGB with the sprite flags applied to the pixels: 1 mirrors x, 2 mirrors y, 4 swaps the
     * axes (the output is then h wide and w high).
     */
    static void drawRgb(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h,
            boolean alpha, boolean unused, int flags) {
        if ((flags & 7) == 0) {
            drawPixels(g, rgb, off, scan, x, y, w, h, alpha);
            return;
        }
        int[] out = new int[w * h];
        boolean swap = (flags & 4) != 0;
        for (int sy = 0; sy < h; sy++) {
            for (int sx = 0; sx < w; sx++) {
                int dx = (flags & 1) != 0 ? w - 1 - sx : sx;
                int dy = (flags & 2) != 0 ? h - 1 - sy : sy;
                out[swap ? dx * h + dy : dy * w + dx] = rgb[off + sy * scan + sx];
            }
        }
        drawPixels(g, out, 0, swap ? h : w, x, y, swap ? h : w, swap ? w : h, alpha);
    }

    static void drawRgbEx(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h,
            boolean alpha, boolean unused, int unused2, int unused3, boolean unused4) {
        drawPixels(g, rgb, off, scan, x, y, w, h, alpha);
    }

    /** drawRGB; pixels with alpha go through an RGB image, which every host blends. */
    private static void drawPixels(Graphics g, int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
        if (!alpha) {
            g.drawRGB(rgb, off, scan, x, y, w, h, false);
            return;
        }
        int[] px = rgb;
        if (off != 0 || scan != w) {
            px = new int[w * h];
            for (int r = 0; r < h; r++) {
                System.arraycopy(rgb, off + r * scan, px, r * w, w);
            }
        }
        g.drawImage(Image.createRGBImage(px, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- effects (12 alpha, 18 scale and rotation) -----------------------------------------------

    private static final boolean[] effectOn = new boolean[32];
    /** Per id: [1] alpha for 12; [1] scale percent, [2] alpha, [3] rotation for 18. */
    private static final int[][] effectParams = new int[32][4];
    private static boolean scalePositions;
    private static int pivotX;
    private static int pivotY;

    /** One right angle in the 256-step unit. */
    static final int rotationStep = 64;

    /**
     * Software pixel pipeline switch (transformRegion/transformImage). Off: scale, rotation and
     * alpha of images are not applied to pixels.
     */
    static boolean transformEnabled = false;
    static int lastX;
    static int lastY;
    static int lastWidth;
    static int lastHeight;
    static boolean lastTranslucent;


    static boolean isEffectActive(int id) {
        return id >= 0 && id < 32 && effectOn[id];
    }

    /** Starts an effect with its neutral parameters (alpha 255, scale 100, rotation 0). */
    static void beginEffect(int id) {
        effectOn[id] = true;
        int[] p = effectParams[id];
        p[0] = 0;
        p[1] = id == 18 ? 100 : 255;
        p[2] = 255;
        p[3] = 0;
    }

    static void endEffect(int id) {
        effectOn[id] = false;
    }

    static void endEffects() {
        for (int i = 0; i < 32; i++) {
            effectOn[i] = false;
        }
    }

    static void setEffectParam(int id, int param, int value) {
        effectParams[id][param] = value;
    }

    static int getEffectParam(int id, int param) {
        return effectParams[id][param];
    }

    static void setScale(int percent) {
        effectParams[18][1] = percent;
    }

    static int getScaleX() {
        return isEffectActive(18) ? effectParams[18][1] : 100;
    }

    static int getScaleY() {
        return getScaleX();
    }

    static int getRotation() {
        return isEffectActive(18) ? effectParams[18][3] : 0;
    }

    static boolean isScalingPositions() {
        return scalePositions;
    }

    /** While on, the scale effect also scales positions (zoomed tile layers). */
    static void setScalingPositions(boolean on) {
        scalePositions = on;
    }

    static void setPivotX(int x) {
        pivotX = x;
    }

    static void setPivotY(int y) {
        pivotY = y;
    }

    static int getPivotX() {
        return pivotX;
    }

    static int getPivotY() {
        return pivotY;
    }

    /** Bit 1: alpha below 255 (effect 12); bit 2: scale or free rotation (effect 18). */
    static int getTransformMode() {
        int mode = 0;
        if (isEffectActive(12) && effectParams[12][1] < 255) {
            mode |= 1;
        }
        if (isEffectActive(18) && (effectParams[18][1] != 100 || effectParams[18][3] % rotationStep != 0)) {
            mode |= 2;
        }
        return mode;
    }

    /**
     * Applies the sprite flags (as drawRgb), the scale of effect 18 (nearest pixel) and the alpha of
     * effect 12 to a w x h ARGB buffer. Free rotation is not done. The result's position and size
     * go to lastX/lastY/lastWidth/lastHeight.
     */
    static int[] transformRegion(Graphics g, int[] argb, int x, int y, int w, int h, int flags,
            boolean translucent, boolean partialAlpha, boolean onScreen) {
        boolean swap = (flags & 4) != 0;
        int tw = swap ? h : w;
        int th = swap ? w : h;
        int scale = isEffectActive(18) ? effectParams[18][1] : 100;
        int ow = tw * scale / 100;
        int oh = th * scale / 100;
        if (ow <= 0 || oh <= 0) {
            return null;
        }
        int alpha = isEffectActive(12) ? effectParams[12][1] : 255;
        int[] out = new int[ow * oh];
        for (int oy = 0; oy < oh; oy++) {
            for (int ox = 0; ox < ow; ox++) {
                int tx = ox * tw / ow;
                int ty = oy * th / oh;
                int sx = swap ? ty : tx;
                int sy = swap ? tx : ty;
                if ((flags & 1) != 0) {
                    sx = w - 1 - sx;
                }
                if ((flags & 2) != 0) {
                    sy = h - 1 - sy;
                }
                int p = argb[sy * w + sx];
                if (alpha < 255) {
                    p = (p >>> 24) * alpha / 255 << 24 | p & 0xffffff;
                }
                out[oy * ow + ox] = p;
            }
        }
        lastX = x;
        lastY = y;
        lastWidth = ow;
        lastHeight = oh;
        lastTranslucent = translucent || alpha < 255;
        return out;
    }

    static int[] transformImage(Graphics g, ImageHolder img, int x, int y, int w, int h, int flags,
            boolean translucent, boolean partialAlpha, boolean onScreen) {
        if (img == null || img.image == null) {
            return null;
        }
        int[] argb = new int[w * h];
        img.image.getRGB(argb, 0, w, 0, 0, w, h);
        return transformRegion(g, argb, x, y, w, h, flags, translucent, partialAlpha, onScreen);
    }

    /** Bounding box of a w x h box turned by an angle given as cos and sin times 256. */
    static void computeRotatedBounds(int cos, int sin, int w, int h, int[] out) {
        out[0] = (abs(w * cos) + abs(h * sin)) >> 8;
        out[1] = (abs(w * sin) + abs(h * cos)) >> 8;
    }

    static void rotatePoint(int angle, int x, int y, int[] out) {
        int c = cos(angle);
        int s = sin(angle);
        out[0] = x * c - y * s >> 8;
        out[1] = x * s + y * c >> 8;
    }


    // ---- math (256 steps to a circle, 0 right, 64 down; values times 256) --------------------

    private static final int[] SIN = new int[65];
    private static final int[] TAN = new int[33];
    private static final Random rnd = new Random();
    /** Result point of bezier (and of Actor's fitting move), read with resultX() and resultY(). */
    static int resultX;
    static int resultY;

    static {
        for (int i = 0; i <= 64; i++) {
            SIN[i] = (int) (Math.sin(i * Math.PI / 128) * 256 + 0.5);
        }
        for (int i = 0; i <= 32; i++) {
            TAN[i] = (int) (Math.tan(i * Math.PI / 128) * 256 + 0.5);
        }
    }

    static int sin(int a) {
        a &= 255;
        if (a < 64) {
            return SIN[a];
        } else if (a < 128) {
            return SIN[128 - a];
        } else if (a < 192) {
            return -SIN[a - 128];
        }
        return -SIN[256 - a];
    }

    static int cos(int a) {
        return sin(a + 64);
    }

    static int tan(int a) {
        int c = cos(a);
        int s = sin(a);
        if (c == 0) {
            return s >= 0 ? 65536 : -65536;
        }
        return (s << 8) / c;
    }

    /** atan2 in steps: 0 = +x, 64 = +y (down), 128 = -x, 192 = -y. */
    static int angle(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int ax = abs(dx);
        int ay = abs(dy);
        int a;
        if (ax >= ay) {
            a = octantAngle(ay, ax);
        } else {
            a = 64 - octantAngle(ax, ay);
        }
        if (dx < 0) {
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        return a & 255;
    }

    /** Angle 0..32 whose tangent is closest to n / d (n <= d). */
    private static int octantAngle(int n, int d) {
        int t = (int) (((long) n << 8) / d);
        int best = 0;
        for (int i = 1; i <= 32; i++) {
            if (abs(TAN[i] - t) < abs(TAN[best] - t)) {
                best = i;
            }
        }
        return best;
    }

    static int toAngle(int degrees) {
        return degrees * 256 / 360;
    }

    static int addAngle(int a, int b) {
        return a + b & 255;
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int clampMin(int v, int lo) {
        return v < lo ? lo : v;
    }

    static int clampMax(int v, int hi) {
        return v > hi ? hi : v;
    }

    /** Same sign; 0 counts as positive. */
    static boolean sameSign(int a, int b) {
        return (a ^ b) >= 0;
    }

    /** A step may follow a velocity: no velocity, or a step in the velocity's direction. */
    static boolean followsVelocity(int vel, int step) {
        return vel == 0 || sameSign(vel, step);
    }

    static int log2(int v) {
        int n = 0;
        while (v > 1) {
            v >>>= 1;
            n++;
        }
        return n;
    }

    /** Uniform in [lo, hi); lo when the range is empty. */
    static int random(int lo, int hi) {
        return hi > lo ? lo + rnd.nextInt(hi - lo) : lo;
    }

    static int toFixed(int v) {
        return v << 8;
    }

    static int fromFixed(int v) {
        return v >> 8;
    }

    /** Quadratic Bezier point at t of 256; read with resultX() and resultY(). */
    static void bezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int u = 256 - t;
        resultX = u * u * x0 + 2 * u * t * x1 + t * t * x2 >> 16;
        resultY = u * u * y0 + 2 * u * t * y1 + t * t * y2 >> 16;
    }

    static int resultX() {
        return resultX;
    }

    static int resultY() {
        return resultY;
    }

    static void fill(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            a[i] = v;
        }
    }

    // ---- little-endian data -----------------------------------------------------------------

    static short readShort(byte[] d, int off) {
        return (short) (d[off] & 0xff | d[off + 1] << 8);
    }

    static byte readByte(byte[] d, int off) {
        return d[off];
    }

    static int readInt(byte[] d, int off) {
        return d[off] & 0xff | (d[off + 1] & 0xff) << 8 | (d[off + 2] & 0xff) << 16 | d[off + 3] << 24;
    }

    static void writeShort(byte[] d, int off, short v) {
        d[off] = (byte) v;
        d[off + 1] = (byte) (v >> 8);
    }

    static void writeByte(byte[] d, int off, byte v) {
        d[off] = v;
    }

    static void writeInt(byte[] d, int off, int v) {
        d[off] = (byte) v;
        d[off + 1] = (byte) (v >> 8);
        d[off + 2] = (byte) (v >> 16);
        d[off + 3] = (byte) (v >> 24);
    }

    // ---- packs: u16 N, u32 offset[N], payloads; entry i = [offset[i], offset[i + 1]) ---------

    private static String packName;
    private static int[] packOffsets;

    /** The offsets of a pack, or null when the resource does not exist or cannot be read. */
    private static int[] readPackHeader(String name) {
        InputStream in = GfxUtil.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            int n = readU8(in) | readU8(in) << 8;
            int[] offsets = new int[n];
            for (int i = 0; i < n; i++) {
                offsets[i] = readU8(in) | readU8(in) << 8 | readU8(in) << 16 | readU8(in) << 24;
            }
            return offsets;
        } catch (Exception e) {
            logError("pack " + name + ": " + e);
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    private static int readU8(InputStream in) throws java.io.IOException {
        int b = in.read();
        if (b < 0) {
            throw new java.io.EOFException();
        }
        return b;
    }

    /** Entry i of a pack; null when missing, empty or unreadable. */
    private static byte[] readEntry(String name, int[] offsets, int i) {
        if (name == null || offsets == null || i < 0 || i >= offsets.length - 1) {
            return null;
        }
        int size = offsets[i + 1] - offsets[i];
        if (size <= 0) {
            return null;
        }
        InputStream in = GfxUtil.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            long skip = 2 + 4L * offsets.length + offsets[i];
            while (skip > 0) {
                long s = in.skip(skip);
                if (s <= 0) {
                    readU8(in);
                    s = 1;
                }
                skip -= s;
            }
            byte[] data = new byte[size];
            for (int pos = 0; pos < size; ) {
                int r = in.read(data, pos, size - pos);
                if (r < 0) {
                    throw new java.io.EOFException();
                }
                pos += r;
            }
            return data;
        } catch (Exception e) {
            logError("pack " + name + " entry " + i + ": " + e);
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    /** Makes name the current pack (closing the previous one); a missing resource opens empty. */
    static void openPack(String name) {
        closePack();
        packName = name;
        packOffsets = readPackHeader(name);
    }

    static void closePack() {
        packName = null;
        packOffsets = null;
    }

    /** The very String given to openPack, or null. */
    static String getPackName() {
        return packName;
    }

    static byte[] readBlock(int index) {
        return readEntry(packName, packOffsets, index);
    }

    /** The entry as little-endian shorts (an odd last byte is dropped), or null. */
    static Object readResource(int index) {
        byte[] d = readBlock(index);
        if (d == null) {
            return null;
        }
        short[] s = new short[d.length >> 1];
        for (int i = 0; i < s.length; i++) {
            s[i] = readShort(d, i << 1);
        }
        return s;
    }

    // ---- text: chunk = u16 firstId, u16 count, count x (u16 length, bytes) -------------------

    private static final String[] LANGUAGE_FILES = {"EN", "DE", "FR", "IT", "ES", "BR", "PT", "JP", "CN",
            "KR", "RU", "TR", "PL", "CZ", "NL", "TH", "VI", "AR"};
    private static String encoding = "UTF-8";
    /** The language pack whose chunk 0 is loaded. */
    private static String textPack;
    private static String[] mainText;
    private static int mainFirst;
    private static String[] levelText;
    private static int levelFirst;
    private static int levelChunk = -1;
    private static int chunkFirst;

    static void setEncoding(String name) {
        encoding = name;
    }

    /** The strings of a chunk (chunkFirst gets its first id), or null. */
    private static String[] readTextChunk(String pack, int chunk) {
        byte[] d = readEntry(pack, readPackHeader(pack), chunk);
        if (d == null) {
            logError("no text chunk " + chunk + " in " + pack);
            return null;
        }
        chunkFirst = readShort(d, 0) & 0xffff;
        String[] strings = new String[readShort(d, 2) & 0xffff];
        int pos = 4;
        for (int i = 0; i < strings.length; i++) {
            int len = readShort(d, pos) & 0xffff;
            pos += 2;
            try {
                strings[i] = new String(d, pos, len, encoding);
            } catch (java.io.UnsupportedEncodingException e) {
                strings[i] = new String(d, pos, len);
            }
            pos += len;
        }
        return strings;
    }

    /** Chunk 0 replaces the main strings (and reloads a loaded level chunk from the same pack); other chunks are level strings. */
    static void loadText(String pack, int chunk) {
        String[] strings = readTextChunk(pack, chunk);
        if (chunk == 0) {
            mainText = strings;
            mainFirst = chunkFirst;
            textPack = pack;
            if (levelChunk > 0) {
                loadText(pack, levelChunk);
            }
        } else {
            levelText = strings;
            levelFirst = chunkFirst;
            levelChunk = chunk;
        }
    }

    /** Loads the strings of chunk (level + 1) from the language pack in use. */
    static void loadLevelText(String pack, int chunk) {
        loadText(textPack != null ? textPack : pack, chunk);
    }

    /** Drops the strings of chunk (level + 1). */
    static void unloadLevelText(int chunk) {
        if (chunk == levelChunk) {
            levelText = null;
            levelChunk = -1;
        }
    }

    static String getString(int id) {
        if (mainText != null && id >= mainFirst && id < mainFirst + mainText.length) {
            return mainText[id - mainFirst];
        }
        if (levelText != null && id >= levelFirst && id < levelFirst + levelText.length) {
            return levelText[id - levelFirst];
        }
        return null;
    }

    /** A number as text (the shop prompt's price). */
    static String getString(int value, int lang) {
        return Integer.toString(value);
    }

    /** Every "%s" in template replaced by arg. */
    static String formatText(String template, String arg) {
        if (template == null) {
            return null;
        }
        if (arg == null) {
            arg = "";
        }
        StringBuffer sb = new StringBuffer();
        int from = 0;
        int at;
        while ((at = template.indexOf("%s", from)) >= 0) {
            sb.append(template.substring(from, at)).append(arg);
            from = at + 2;
        }
        return sb.append(template.substring(from)).toString();
    }

    static String getLanguageFile(int lang) {
        return LANGUAGE_FILES[lang];
    }

    /** Code of the language in use ("EN", "FR", ...). */
    static String languageCode() {
        return textPack == null ? null : textPack.substring(1);
    }

    /**
     * Right-to-left order: each line is reversed, the two-character codes (\u0001 c, \u0002 g,
     * \^, \_) are put back in reading order, and runs of left-to-right letters and digits (with
     * what lies between them) read left to right again.
     */
    static void reorderText(char[] c, int n) {
        int start = 0;
        for (int i = 0; i <= n; i++) {
            if (i == n || c[i] == '\n') {
                reverse(c, start, i - 1);
                for (int k = start; k + 1 < i; k++) {
                    char m = c[k + 1];
                    if (isCode(m)) {
                        c[k + 1] = c[k];
                        c[k] = m;
                        k++;
                    }
                }
                for (int k = start; k < i; k++) {
                    if (!isLeftToRight(c[k]) || k > start && isCode(c[k - 1])) {
                        continue;
                    }
                    int end = k;
                    int j = k;
                    for (; j < i && !isRightToLeft(c[j]) && !isCode(c[j]); j++) {
                        if (isLeftToRight(c[j])) {
                            end = j;
                        }
                    }
                    reverse(c, k, end);
                    k = j;
                }
                start = i + 1;
            }
        }
    }

    private static void reverse(char[] c, int a, int b) {
        for (; a < b; a++, b--) {
            char t = c[a];
            c[a] = c[b];
            c[b] = t;
        }
    }

    private static boolean isCode(char ch) {
        return ch == '\u0001' || ch == '\u0002' || ch == '\\';
    }

    private static boolean isRightToLeft(char ch) {
        return ch >= 0x0590 && ch <= 0x08FF || ch >= 0xFB1D && ch <= 0xFDFF || ch >= 0xFE70 && ch <= 0xFEFF;
    }

    private static boolean isLeftToRight(char ch) {
        return Character.isDigit(ch) || Character.isUpperCase(ch) || Character.isLowerCase(ch);
    }

    /**
     * Pass over buffered text before drawing. The text was already put in display order by
     * reorderText and the fonts hold the letter forms, so the characters stay as they are.
     */
    static void processText(char[] c, int n, boolean markers, boolean shape) {
    }

    // ---- records ----------------------------------------------------------------------------

    /** Record 1 of the store, or null. The key is passed along and not used. */
    static byte[] loadRecord(String name, String key) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    /** Stores data as record 1 of the store, as given. */
    static void saveRecord(String name, byte[] data, String key) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    private static int storedInt = -1;

    /** The int kept in store "int" (-1 when there is none). */
    static int readStoredInt() {
        byte[] d = loadRecord("int", null);
        storedInt = d == null || d.length < 4 ? -1 : readInt(d, 0);
        return storedInt;
    }

    static byte[] getSaveData() {
        byte[] d = new byte[4];
        writeInt(d, 0, storedInt);
        return d;
    }

    static void saveData(byte[] data) {
        try {
            saveRecord("int", data, null);
        } catch (RecordStoreException e) {
            logError("saveData: " + e);
        }
    }

    // ---- sound ------------------------------------------------------------------------------

    private static final String[] MIME_TYPES = {"audio/midi", "audio/x-wav", "audio/mpeg", "audio/amr"};
    /** When true, queued sounds are dropped. */
    static boolean muted;

    static String getMimeType(int type) {
        return MIME_TYPES[type >= 0 && type < MIME_TYPES.length ? type : 0];
    }

    // ---- logging ----------------------------------------------------------------------------

    static void log(String s) {
        System.out.println(s);
    }

    static void logError(String s) {
        System.out.println("ERROR: " + s);
    }
}
