/*
 * Drives the title screen's front end and the record store through the Phone and FrontEndTest
 * helpers, checking four rules: a player name is kept only with two to eight characters after
 * trimming, the slot cursor wraps over five slots, the slot summary written by saveData comes back
 * through loadRecordStore, and a game saved, loaded and saved again writes the same bytes. The
 * tests share static state in GameUtils and GameMap and the emulator's store, so the summary test
 * puts record 1 and the emulator back in finally blocks. Each refused name must leave the earlier
 * name in place.
 */
package elrofen;

import static org.junit.Assert.*;

import app.item.GameMap;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

import org.junit.Test;

/** The rules the front-end jobs rest on: name length, the slot cursor, and the save records. */
public class FrontEndRulesTest {

    @Test
    public void nameMustHaveTwoToEightCharactersAfterTrimming() throws Exception {
        GameCanvas canvas = FrontEndTest.choose(0);
        // A known name set first lets each refused entry be checked as leaving it unchanged.
        GameUtils.playerName = "原名";
        // Refused: empty, one character, one character padded with spaces (one after trimming) and
        // spaces only (empty after trimming).
        String[] refused = { "", "甲", " 乙 ", "        " };
        for (int i = 0; i < refused.length; i++) {
            FrontEndTest.enterName(refused[i], "保存");
            assertTrue(refused[i], Phone.current() instanceof Alert);
            // Each refusal is closed with the alert's dismiss command and then the form's 返回
            // before the next entry.
            Phone.command(Alert.DISMISS_COMMAND.getLabel());
            Phone.command("返回");
            assertEquals("原名", GameUtils.playerName);
        }
        // " 丙丁 " is stored trimmed as "丙丁", and "12345678" sits exactly at the eight-character
        // limit.
        String[] taken = { "ab", " 丙丁 ", "12345678" };
        String[] names = { "ab", "丙丁", "12345678" };
        for (int i = 0; i < taken.length; i++) {
            FrontEndTest.enterName(taken[i], "保存");
            assertSame(canvas, Phone.current());
            assertEquals(names[i], GameUtils.playerName);
        }
        // the field itself holds at most eight characters
        Phone.key(FrontEndTest.NAME);
        TextField field = (TextField) ((NameInputForm) Phone.current()).get(0);
        assertEquals(8, field.getMaxSize());
        try {
            // A MIDP TextField throws IllegalArgumentException when a string exceeds its maximum
            // size, so the field itself enforces the limit.
            field.setString("123456789");
            fail("nine characters fit the field");
        } catch (IllegalArgumentException expected) {
        }
        Phone.command("返回");
    }

    @Test
    public void slotCursorWrapsOverTheFiveSlotsBothWays() throws Exception {
        GameCanvas canvas = FrontEndTest.choose(1);
        assertEquals(5, GameUtils.slotUsed.length);
        // For each start, five presses come back round: from 3, DOWN gives 4, 0, 1, 2, 3, and UP
        // from 0 gives (0 - 1 + 5) % 5 = 4 first.
        for (int start = 0; start < 5; start++) {
            GameUtils.selectedSlot = (byte) start;
            for (int i = 1; i <= 5; i++) {
                Phone.key(FrontEndTest.DOWN);
                assertEquals((start + i) % 5, GameUtils.selectedSlot);
            }
            for (int i = 1; i <= 5; i++) {
                Phone.key(FrontEndTest.UP);
                assertEquals((start - i + 5) % 5, GameUtils.selectedSlot);
            }
        }
        Phone.key(FrontEndTest.BACK);
        assertEquals(0, Phone.intField(canvas, "screenState"));
    }

    @Test
    public void slotSummaryComesBackFromTheRecordStoreAsSaved() throws Exception {
        GameCanvas canvas = Phone.start();
        // Opened without creating it; record 1 is kept in before so the finally block can restore
        // it.
        RecordStore store = RecordStore.openRecordStore("m2qx", false);
        byte[] before = store.getRecord(1);
        try {
            GameUtils.selectedSlot = 3;
            for (int i = 0; i < 5; i++) {
                // Odd slots are used and even ones empty with null name and description; levels 1,
                // 21, 41, 61, 81 all fit in a byte.
                GameUtils.slotUsed[i] = (byte) (i % 2);
                GameUtils.slotLevel[i] = (byte) (i * 20 + 1);
                GameUtils.slotNames[i] = i % 2 == 0 ? null : "名字" + i;
                GameUtils.slotDescriptions[i] = i % 2 == 0 ? null : "職業" + i;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            canvas.saveData(new DataOutputStream(bytes));
            // Record 1 is replaced by the canvas's own serialized summary, so the reload reads
            // exactly what saveData wrote.
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            for (int i = 0; i < 5; i++) {
                // Filled with 9 and "x" so any field the reload fails to set would show.
                GameUtils.slotUsed[i] = 9;
                GameUtils.slotLevel[i] = 9;
                GameUtils.slotNames[i] = "x";
                GameUtils.slotDescriptions[i] = "x";
            }
            // Reset to 0 so its return to 3 can only come from the record.
            GameUtils.selectedSlot = 0;
            canvas.loadRecordStore();
            assertEquals(3, GameUtils.selectedSlot);
            for (int i = 0; i < 5; i++) {
                assertEquals(i % 2, GameUtils.slotUsed[i]);
                assertEquals(i * 20 + 1, GameUtils.slotLevel[i]);
                // an empty slot's missing name comes back empty
                assertEquals(i % 2 == 0 ? "" : "名字" + i, GameUtils.slotNames[i]);
            }
            // a store that can be neither opened nor made leaves the summary as it is
            final MicroEmulator host = MIDletBridge.getMicroEmulator();
            // The manager proxy throws RecordStoreException on every call, so the store can
            // neither be opened nor created.
            final Object refusing = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { RecordStoreManager.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    throw new RecordStoreException("Unable to create recordStore directory");
                }
            });
            // The emulator proxy forwards every call to the real emulator except
            // getRecordStoreManager.
            MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { MicroEmulator.class }, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    return method.getName().equals("getRecordStoreManager") ? refusing : method.invoke(host, args);
                }
            }));
            // as the new canvas meets it at the start
            canvas.recordStore = null;
            try {
                canvas.loadRecordStore();
            } finally {
                // Restored even if loadRecordStore throws, so later store access in this and other
                // tests works.
                MIDletBridge.setMicroEmulator(host);
            }
            // The values from the earlier successful load remain: slot 3 and slot 1's name.
            assertEquals(3, GameUtils.selectedSlot);
            assertEquals("名字1", GameUtils.slotNames[1]);
        } finally {
            store = RecordStore.openRecordStore("m2qx", false);
            // Puts back the original record 1 and reloads, so other tests see the summary as it
            // was.
            store.setRecord(1, before, 0, before.length);
            store.closeRecordStore();
            canvas.loadRecordStore();
        }
    }

    @Test
    public void aLoadedGameSavesTheSameRecordItWasLoadedFrom() throws Exception {
        final GameCanvas canvas = FrontEndTest.newGame("回環");
        final GameMap game = FrontEndTest.play(canvas);
        Phone.hold(FrontEndTest.DOWN, 12);
        final boolean[] saved = new boolean[2];
        // Items, gold, a flag and the slot change in one serial step before saving, so the save
        // sees all of them.
        Phone.serially(new Runnable() {
            public void run() {
                game.addItem(11, 7, false);
                game.currentUnit().stats[GameUtils.STAT_GOLD] = 999;
                GameMap.flags[5] = 3;
                GameUtils.selectedSlot = 1;
                saved[0] = game.saveGame();
            }
        });
        assertTrue(saved[0]);
        RecordStore store = RecordStore.openRecordStore("m2qx", false);
        // The save to slot 1 is read back from record 3 of the store.
        byte[] record = store.getRecord(3);
        store.closeRecordStore();
        // In the helper's summary, index 2 is the name and index 1 the level.
        assertEquals("回環", FrontEndTest.summary(1)[2]);
        assertEquals("" + game.currentUnit().stats[GameUtils.STAT_LV], FrontEndTest.summary(1)[1]);
        // Cleared so its return to 3 can only come from the loaded game.
        GameMap.flags[5] = 0;
        FrontEndTest.choose(1);
        GameUtils.selectedSlot = 1;
        Phone.key(FrontEndTest.FIRE);
        for (int i = 0; i < 100 && (GameUtils.fadeMode != 0 || GameUtils.gameScreen != 0); i++) {
            Phone.frame();
        }
        // Loading builds a new GameMap rather than reusing the old scene.
        assertNotSame(game, canvas.gameScene);
        assertEquals(3, GameMap.flags[5]);
        Phone.serially(new Runnable() {
            public void run() {
                saved[1] = canvas.gameScene.saveGame();
            }
        });
        assertTrue(saved[1]);
        store = RecordStore.openRecordStore("m2qx", false);
        byte[] again = store.getRecord(3);
        store.closeRecordStore();
        // A byte-for-byte match shows that loading restores everything the save writes.
        assertArrayEquals(record, again);
    }
}
