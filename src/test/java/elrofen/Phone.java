package elrofen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts MIDlet1 in MicroEmulator's headless host, with the record store in memory,
 * and drives its canvas with keys and painted frames. Keys and frames run on the display's event
 * thread, where MicroEmulator delivers them and where it paints the canvas on its own too.
 */
public class Phone {
    static GameCanvas canvas;
    static Image screen;

    /**
     * Starts the MIDlet once per JVM, and again after it was destroyed. A start in the same JVM
     * finds the statics as the last run left them, so the splash is set up as in a new process;
     * the record store in memory starts empty.
     */
    public static synchronized GameCanvas start() throws Exception {
        if (canvas == null || MIDlet1.instance == null) {
            if (canvas != null) {
                GameUtils.gameScreen = 7;
            }
            Thread host = new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "elrofen.MIDlet1" });
                }
            };
            host.setDaemon(true);
            host.start();
            long end = System.currentTimeMillis() + 30000;
            // isShown, not current(): a Display.getDisplay before the MIDlet's own can make a second
            // Display for it
            while ((MIDlet1.instance == null || !MIDlet1.instance.canvas.isShown()) && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            canvas = MIDlet1.instance.canvas;
            // this machine has no sound device, and opening one for each track only waits
            canvas.musicEnabled = 0;
            canvas.soundEnabled = 0;
            screen = Image.createImage(240, 320);
        }
        return canvas;
    }

    /** Ends the MIDlet as its exit entry does and starts it again. */
    public static GameCanvas restart() throws Exception {
        if (MIDlet1.instance != null) {
            serially(new Runnable() {
                public void run() {
                    MIDlet1.quit();
                }
            });
        }
        return start();
    }

    public static Displayable current() {
        return Display.getDisplay(MIDlet1.instance).getCurrent();
    }

    /**
     * Paints one frame of the canvas after the events queued before it, such as a new screen
     * shown; the canvas paints only while it is shown, and a destroyed MIDlet paints nothing.
     */
    public static void frame() throws Exception {
        Thread.sleep(40);
        if (MIDlet1.instance == null) {
            return;
        }
        serially(new Runnable() {
            public void run() {
                // MicroEmulator paints only the screen shown
                if (current() == canvas) {
                    canvas.lastPaintTime = 0;
                    canvas.lastFrameTime = 0;
                    canvas.paint(screen.getGraphics());
                }
            }
        });
    }

    public static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Presses and releases a key on the game canvas, then paints a frame. */
    public static void key(final int code) throws Exception {
        if (current() != canvas) {
            throw new IllegalStateException("the game canvas is not shown but " + current());
        }
        serially(new Runnable() {
            public void run() {
                canvas.keyPressed(code);
                canvas.keyReleased(code);
            }
        });
        frame();
    }

    /** Holds a key down on the game canvas for this many frames, then lets it go. */
    public static void hold(final int code, int frames) throws Exception {
        serially(new Runnable() {
            public void run() {
                canvas.keyPressed(code);
            }
        });
        frames(frames);
        serially(new Runnable() {
            public void run() {
                canvas.keyReleased(code);
            }
        });
        frame();
    }

    /** Chooses the command with this label on the current screen, as its soft key does. */
    public static void command(String label) throws Exception {
        final Displayable shown = current();
        java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        java.util.Vector list = (java.util.Vector) commands.invoke(shown);
        for (int i = 0; i < list.size(); i++) {
            final Command c = (Command) list.elementAt(i);
            if (c.getLabel().equals(label)) {
                serially(new Runnable() {
                    public void run() {
                        MIDletBridge.getMIDletAccess(MIDlet1.instance).getDisplayAccess().commandAction(c, shown);
                    }
                });
                frame();
                return;
            }
        }
        throw new IllegalArgumentException("no command " + label + " on " + shown);
    }

    /**
     * Runs the block on the display's event thread, between its key events and paints, and
     * throws here what the block threw there.
     */
    public static void serially(final Runnable block) throws Exception {
        final Throwable[] thrown = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(MIDlet1.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    block.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        if (thrown[0] instanceof Exception) {
            throw (Exception) thrown[0];
        } else if (thrown[0] != null) {
            throw (Error) thrown[0];
        } else if (!done[0]) {
            throw new IllegalStateException("the display's event thread is stuck");
        }
    }

    /** The colour, 0xRRGGBB, at x, y of the last frame painted. */
    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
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
        serially(new Runnable() {
            public void run() {
                GameCanvas.pendingDialog = -1;
                GameUtils.saveListOpen = false;
                GameUtils.fadeMode = 0;
                canvas.resetToMenu();
                Display.getDisplay(MIDlet1.instance).setCurrent(canvas);
            }
        });
        frame();
    }
}
