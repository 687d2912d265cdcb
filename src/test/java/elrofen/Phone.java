package elrofen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Test helper: starts MIDlet1 once per JVM in MicroEmulator's headless host, with the record
 * store in memory, and drives its canvas with keys and painted frames.
 */
public class Phone {
    static GameCanvas canvas;
    static Image screen;

    public static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Thread host = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "elrofen.MIDlet1" });
                }
            };
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 30000;
            while ((MIDlet1.instance == null || current() != MIDlet1.instance.canvas) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            canvas = MIDlet1.instance.canvas;
            screen = Image.createImage(240, 320);
        }
        return canvas;
    }

    public static Displayable current() {
        return Display.getDisplay(MIDlet1.instance).getCurrent();
    }

    /** Paints one frame; paint skips frames less than 30 ms apart, so this waits first. */
    public static void frame() throws Exception {
        Thread.sleep(40);
        canvas.paint(screen.getGraphics());
    }

    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Presses and releases a key as GameCanvas reads it, then paints a frame. */
    public static void key(int code) throws Exception {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
        frame();
    }

    /** Reads a field the game keeps private to its screen. */
    public static int intField(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(owner);
    }

    /** Waits past the splash and returns to the main menu. */
    public static void toMenu() throws Exception {
        start();
        while (System.currentTimeMillis() - canvas.startTime < 2100) {
            Thread.sleep(50);
        }
        GameCanvas.pendingDialog = -1;
        GameUtils.loaded = false;
        GameUtils.mode = 0;
        canvas.resetToMenu();
        frame();
    }
}
