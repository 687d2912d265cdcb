package elrofen;

import static org.junit.Assert.*;

import org.junit.Test;

public class FrontEndTest {

    @Test
    public void startShowsSplashThenMainMenuWhoseCursorWraps() throws Exception {
        GameCanvas canvas = Phone.start();
        assertSame(canvas, Phone.current());
        while (System.currentTimeMillis() - canvas.startTime < 2100) {
            Thread.sleep(50);
        }
        Phone.frame();
        assertEquals(3, GameUtils.maxLevel);
        Phone.frame();
        Phone.key(-1);
        assertEquals(5, Phone.intField(canvas, "menuIndex"));
        Phone.key(-2);
        Phone.key(-2);
        assertEquals(1, Phone.intField(canvas, "menuIndex"));
    }
}
