/*
 * Checks single rules of GameCanvas by calling its methods and setting its static fields directly,
 * in one MIDlet started once for the whole class. Before each test holdStill puts the game in
 * state 7, zeroes the hit counters and switches off every note; a test then places notes[0] by
 * hand, calls the method it checks and reads the counters back. Fields a test sets beyond those
 * counters, such as energy, statArr or gameIndex, carry over to the next test, so each test sets
 * what it reads. g is an off-screen 240 by 320 graphics that takes the drawing calls.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emulator.Emulator;

/** The rules the game's jobs rest on, in the running MIDlet, held still on its about screen. */
public class GameRulesTest {

    static Emulator game;
    static Object[] notes;
    static Graphics g;

    @BeforeClass
    public static void startGame() throws Exception {
        // Waiting for state 17 means start-up has finished, so itemList is already the game's note
        // pool.
        game = new Emulator(null).start();
        g = Image.createImage(240, 320).getGraphics();
        game.waitState(17);
        // Tests assume the game keeps using this same array.
        notes = (Object[]) game.get("itemList");
    }

    @AfterClass
    public static void stopGame() throws Exception {
        game.stop();
    }

    @Before
    public void holdStill() throws Exception {
        // A byte, because Field.set only unboxes and widens: an Integer can't be stored in a byte
        // field.
        game.set("mainState", (byte) 7);
        for (String counter : new String[] {"scoreAcc", "comboCount", "bestCombo", "goldCount", "silverCount", "bronzeCount", "missCount"}) {
            game.set(counter, 0);
        }
        for (Object note : notes) {
            Emulator.put(note, "active", false);
        }
    }

    /** One note in lane at height y, and a press of lane pressed that opened the hit window. */
    void press(int lane, int y, String pressed) throws Exception {
        // All three lane flags are cleared so that only the pressed one is down, and flashActive
        // opens the hit window that checkHit reads.
        Emulator.put(notes[0], "type", lane);
        Emulator.put(notes[0], "y", y);
        Emulator.put(notes[0], "active", true);
        game.set("leftDown", false);
        game.set("middleDown", false);
        game.set("rightDown", false);
        game.set(pressed, true);
        game.set("flashActive", true);
        game.call("checkHit");
    }

    void fall(int y) throws Exception {
        Emulator.put(notes[0], "y", y);
        Emulator.put(notes[0], "active", true);
        // Calling the note's paint is what moves it and checks it for a miss, as it would in a
        // frame.
        Method paint = notes[0].getClass().getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(notes[0], g);
    }

    @Test
    public void hitWindowGivesFiveTenOrTwentyPoints() throws Exception {
        game.set("energy", 50);
        // Height 230 is still outside the window; 231 gives 5 (bronze), 241 gives 10 (silver) and
        // 251 gives 20 (gold), so 5+10+20 = 35 and three hits add 15 energy to 50.
        press(0, 230, "leftDown");
        assertEquals(0, game.num("scoreAcc")); // too early
        press(0, 231, "leftDown");
        assertEquals(5, game.num("scoreAcc"));
        assertFalse((Boolean) game.get("flashActive"));
        press(1, 241, "middleDown");
        assertEquals(15, game.num("scoreAcc"));
        press(2, 251, "rightDown");
        assertEquals(35, game.num("scoreAcc"));
        assertEquals(1, game.num("bronzeCount"));
        assertEquals(1, game.num("silverCount"));
        assertEquals(1, game.num("goldCount"));
        assertEquals(3, game.num("comboCount"));
        assertEquals(65, game.num("energy"));

        // The wrong lane scores nothing, and that check already closed the window, so the left key
        // after it scores nothing either.
        press(0, 251, "middleDown");
        assertEquals(35, game.num("scoreAcc")); // another lane
        game.set("leftDown", true);
        game.call("checkHit");
        assertEquals(35, game.num("scoreAcc")); // the window closed with the last check
        // 98 plus 5 is capped at 100.
        game.set("energy", 98);
        press(2, 251, "rightDown");
        assertEquals(100, game.num("energy"));

        Image[] role = (Image[]) game.get("game.ImageLoader.roleImages");
        Image placeholder = role[13];
        int[] colours = {0xff0000, 0x00ff00, 0x0000ff, 0xffff00};
        // Each frame of the flash is 4 rows high, so a flashCount of frame*4+3 picks that frame: 7
        // shows rows 4 to 7, the green one.
        role[13] = Image.createImage(8, 16); // the grade 3 flash: four frames, one colour each
        for (int frame = 0; frame < 4; frame++) {
            Graphics quarter = role[13].getGraphics();
            quarter.setColor(colours[frame]);
            quarter.fillRect(0, frame * 4, 8, 4);
        }
        Image screen = Image.createImage(240, 320);
        int[] pixel = new int[1];
        for (int frame = 0; frame < 4; frame++) {
            game.set("flashCount", frame * 4 + 3); // the frame's last tick
            game.call("drawFlash", screen.getGraphics(), 3);
            screen.getRGB(pixel, 0, 1, 40, 161, 1, 1);
            assertEquals("frame " + frame, colours[frame], pixel[0] & 0xffffff);
        }
        assertFalse((Boolean) game.get("flashDisplay"));
        // Put back so the game keeps its own image.
        role[13] = placeholder;
    }

    @Test
    public void missCostsTenEnergyAndEndsTheCombo() throws Exception {
        game.set("energy", 50);
        game.set("comboCount", 4);
        // At speed 6 a note at 270 is not yet missed and one at 275 is.
        game.set("game.DropItem.speed", 6);
        fall(270);
        assertEquals(50, game.num("energy")); // still above the line
        fall(275);
        assertEquals(40, game.num("energy"));
        assertEquals(0, game.num("comboCount"));
        assertEquals(4, game.num("bestCombo"));
        assertEquals(1, game.num("missCount"));
        game.set("comboCount", 2);
        game.set("energy", 5);
        // A miss with 5 energy left stops at 0, and the shorter combo of 2 does not replace the
        // best of 4.
        fall(275);
        assertEquals(0, game.num("energy"));
        assertEquals(4, game.num("bestCombo"));
    }

    int rank(int gold, int silver, int bronze, int missed) throws Exception {
        game.set("goldCount", gold);
        game.set("silverCount", silver);
        game.set("bronzeCount", bronze);
        game.set("missCount", missed);
        game.call("computeRank");
        return game.num("rankIndex");
    }

    @Test
    public void rankFollowsTheWeightedHitShare() throws Exception {
        assertEquals(0, rank(10, 0, 0, 0));
        // The comments give the weighted hit share as a percentage: 71 still reaches rank 1 and 69
        // only rank 2; with no notes at all the rank is 2.
        assertEquals(1, rank(16, 0, 0, 1)); // 48 / 68 rounds to 71
        assertEquals(2, rank(10, 5, 5, 1)); // 45 / 65 rounds to 69
        assertEquals(2, rank(0, 0, 0, 0));
    }

    @Test
    public void resultCountsUpOneStepAFrameAndConfirmSkips() throws Exception {
        game.set("goldCount", 2);
        game.set("silverCount", 1);
        game.set("scoreAcc", 25);
        game.set("statArr", new int[6]);
        int steps = 0;
        // advanceStats returns true once every count has reached its target; each false is one
        // frame's step.
        while (!(Boolean) game.call("advanceStats")) {
            steps++;
        }
        assertEquals(6, steps); // 2 + 1 + three steps of 10 for the score
        // The score counts in steps of 10, so 25 ends as 30 after three steps, plus 2 gold and 1
        // silver steps.
        assertArrayEquals(new int[] {2, 1, 0, 0, 0, 30}, (int[]) game.get("statArr"));

        game.set("statArr", new int[6]);
        // handleScore fills statArr with the exact values and stays in state 7; a second press
        // moves on to the dialog, state 15.
        game.call("handleScore", 5);
        assertArrayEquals(new int[] {2, 1, 0, 0, 0, 25}, (int[]) game.get("statArr"));
        assertEquals(7, game.num("mainState"));
        game.call("handleScore", 5);
        assertEquals(15, game.num("mainState"));
    }

    @Test
    public void dialogLinesAreReadByTheirSpeakerAndWrapped() throws Exception {
        // The two leading characters of each line are taken off, and the first decides heroChoice.
        game.set("dialogBody", "0a第一句\n3c第二句\n");
        assertEquals("第一句", game.call("nextDialogLine"));
        assertEquals(0, game.num("heroChoice"));
        assertEquals("第二句", game.call("nextDialogLine"));
        assertEquals(2, game.num("heroChoice"));
        assertTrue((Boolean) game.call("isTextEmpty"));
        game.set("dialogBody", "1b末句"); // a last line with no newline
        assertEquals("末句", game.call("nextDialogLine"));
        assertTrue((Boolean) game.call("isTextEmpty"));

        game.call("resetGameData");
        String text = "红<色的字写到很远的地方>";
        // The width of six characters without the colour marks forces one break.
        int width = (Integer) game.call("measureText", "红色的字写到"); // six of its characters
        game.call("wrapText", text, game.get("font"), width);
        String[] lineArr = (String[]) game.get("lineArr");
        assertEquals(2, game.num("lineCount"));
        assertTrue(lineArr[1].startsWith("<")); // the colour goes on past the break
        // Joining the lines after dropping the '<' that reopens the colour must give back the
        // whole text, so no character is lost at the break.
        StringBuilder joined = new StringBuilder(lineArr[0]).append(lineArr[1].substring(1));
        for (int i = 0; i < 2; i++) {
            assertTrue((Integer) game.call("measureText", lineArr[i]) <= width);
        }
        assertEquals(text, joined.toString());
    }

    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Each call stands for one frame of the five-line text being shown.
            game.call("drawWrappedText", g, "一\n二\n三\n四\n五", 0, 0, 2, 190, 0, 0, 0);
        }
    }

    @Test
    public void confirmCompletesAPageThenTurnsItAndEndsTheDialog() throws Exception {
        game.call("resetGameData");
        game.set("dialogActive", true);
        game.set("dialogBody", "");
        game.set("gameIndex", 5);
        // Four frames complete page 0, with cursorLine at 1; confirming then turns to page 1.
        frames(4);
        assertTrue((Boolean) game.get("pageDone"));
        assertEquals(1, game.num("cursorLine"));
        game.call("handleConfirm", 5);
        assertEquals(1, game.num("pageCount"));
        frames(1);
        // A confirm on an unfinished page completes it at once; the next confirm turns the page,
        // and one more after it ends the dialog with gameIndex 5 going to 6 and the travel screen,
        // state 16.
        game.call("handleConfirm", 5); // completes page 1 at once
        assertEquals(3, game.num("cursorLine"));
        frames(1);
        game.call("handleConfirm", 5);
        assertEquals(2, game.num("pageCount"));
        game.call("handleConfirm", 5);
        assertEquals(4, game.num("cursorLine"));
        frames(1);
        game.call("handleConfirm", 5);
        assertFalse((Boolean) game.get("dialogActive"));
        assertEquals(6, game.num("gameIndex"));
        assertEquals(16, game.num("mainState"));
    }

    @Test
    public void helpPagesStopAtBothEnds() throws Exception {
        game.call("setState", (byte) 6);
        int pages = ((String[]) game.get("helpData")).length;
        int last = game.num("helpEnd");
        // Nine strings to a page: 19 strings give a last index of 2.
        assertEquals((pages - 1) / 9, last);
        for (int i = 0; i <= last + 1; i++) {
            // Two presses more than the pages, so scrolling must stop at each end.
            game.call("handleScroll", 2);
        }
        assertEquals(last, game.num("helpIndex"));
        for (int i = 0; i <= last + 1; i++) {
            game.call("handleScroll", 1);
        }
        assertEquals(0, game.num("helpIndex"));
    }

    @Test
    public void activationIsSavedAndLoaded() throws Exception {
        // Nothing was saved under this name, so loading fails and leaves activated false.
        assertFalse((Boolean) game.call("loadActivation", "nothing stored"));
        assertFalse((Boolean) game.get("activated"));
        game.set("activated", true);
        assertTrue((Boolean) game.call("saveActivation", "rules"));
        game.set("activated", false);
        assertTrue((Boolean) game.call("loadActivation", "rules"));
        assertTrue((Boolean) game.get("activated"));
    }
}
