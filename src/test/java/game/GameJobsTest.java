package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import billing.BillingServer;
import emulator.Emulator;

/** The game's jobs, through the real MIDlet as MicroEmulator runs it, driven by key codes. */
public class GameJobsTest {

    /**
     * press sends these negative codes for the arrows and soft keys, while digits and '#' go as
     * their character values, so '5' is 53.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Shared by every test, so an account registered here keeps its password and balance for later
     * tests; login fixes the password at first use.
     */
    static BillingServer billing;

    Emulator game;

    @BeforeClass
    public static void startBilling() throws Exception {
        // The HttpServer listens on loopback from the constructor on, before any test runs.
        billing = new BillingServer(8090);
    }

    @AfterClass
    public static void stopBilling() {
        billing.stop();
    }

    @Before
    public void start() throws Exception {
        // Only sets up MicroEmulator's parameters; the MIDlet runs once start is called.
        game = new Emulator(null);
    }

    @After
    public void stop() throws Exception {
        // Emulator.stop sets mainState to -1 and waits until MIDlet1.instance is null; when the
        // test already exited the game, that wait ends at once.
        game.stop();
    }

    /** Started, the sound question answered, and on to the start menu. */
    void toStartMenu() throws Exception {
        game.start();
        // Waits for the sound question; the two presses then take the game on through state 1 to
        // the start menu.
        game.waitState(17);
        game.press('5');
        game.press('0');
        game.waitState(2);
    }

    /** Activated by the test's own record, then from the start menu to a round's first note. */
    void toRound() throws Exception {
        // Written before start so that the game finds itself activated; without it the '5' below
        // opens the purchase list instead of state 11, as the unpaid test shows.
        game.writeActivation();
        toStartMenu();
        game.press('5');
        game.waitState(11);
        game.press('5');
        waitDialog();
        game.press('#');
        game.waitState(3);
        // Notes are placed by hand only after clockPending reads false, so they don't race the
        // round's setup.
        game.waitFor(() -> !(Boolean) game.get("clockPending"));
    }

    /** Clears the lanes and lets one note fall in lane at height y; none at height 0. */
    void note(int lane, int y) throws Exception {
        // Every note in the pool is switched off first, so only notes[0] can be hit or missed;
        // lane 0, 1 and 2 match the left, middle and right keys.
        Object[] notes = (Object[]) game.get("itemList");
        for (Object note : notes) {
            Emulator.put(note, "active", false);
        }
        Emulator.put(notes[0], "type", lane);
        Emulator.put(notes[0], "y", y);
        Emulator.put(notes[0], "active", y > 0);
    }

    /** A story dialog shown, its first line wrapped. */
    void waitDialog() throws Exception {
        // State 15 alone is not enough: keys sent before the first line has been wrapped would
        // reach the dialog too early.
        game.waitFor(() -> game.num("mainState") == 15 && game.num("lineCount") > 0);
    }

    boolean onCanvas() {
        // Compared by name, because GameCanvas here is the class the MIDlet's own class loader
        // loaded, not the test's.
        return game.current().getClass().getName().equals("game.GameCanvas");
    }

    void choose(int item) throws Exception {
        // UP raises mainChoice by one, so choose(2) from item 0 presses twice; a target below the
        // current item skips the loop and fails the check.
        while (game.num("mainChoice") < item) {
            game.press(UP);
        }
        assertEquals(item, game.num("mainChoice"));
        game.press('5');
    }

    @Test
    public void startUpShowsLogoThenSoundQuestionThenStartMenu() throws Exception {
        game.start();
        assertEquals(0, game.num("mainState"));
        game.waitState(17);
        // The logo has run for at least 70 counts before the question appears.
        assertTrue(game.num("introCount") >= 70);
        game.press(SOFT_LEFT);
        assertEquals(68, game.num("game.MusicPlayer.volumeLevel"));
        game.waitState(1);
        game.press('7');
        game.waitState(2);
    }

    @Test
    public void soundQuestionAnsweredNoSetsVolumeZero() throws Exception {
        game.start();
        game.waitState(17);
        game.press(SOFT_RIGHT);
        game.waitState(1);
        assertEquals(0, game.num("game.MusicPlayer.volumeLevel"));
    }

    @Test
    public void startMenuArrowsMoveThroughItsFiveItems() throws Exception {
        toStartMenu();
        for (int i = 1; i <= 4; i++) {
            game.press(UP);
            assertEquals(i, game.num("mainChoice"));
        }
        // From item 4, RIGHT moves back to 3, the about screen that '5' opens.
        game.press(RIGHT);
        assertEquals(3, game.num("mainChoice"));
        game.press('5');
        game.waitState(7); // 游戏关于
        game.press(SOFT_RIGHT);
        game.waitState(2);
    }

    @Test
    public void startGameUnpaidStaysOnStartMenu() throws Exception {
        toStartMenu();
        game.press('5');
        game.waitFor(() -> game.current() instanceof List);
        List purchase = (List) game.current();
        assertEquals("正版激活", purchase.getTitle());
        // The purchase list offers three ways to pay; going back from it must leave the game on
        // the start menu and still unactivated.
        assertEquals(3, purchase.size());
        game.command("返回");
        game.waitFor(this::onCanvas);
        assertEquals(2, game.num("mainState"));
        assertFalse((Boolean) game.get("activated"));
    }

    @Test
    public void startGamePaidOpensLevelChoiceAndIsStored() throws Exception {
        toStartMenu();
        game.press('5');
        game.waitFor(() -> game.current() instanceof List);
        ((List) game.current()).setSelectedIndex(1, true);
        game.display().commandAction(List.SELECT_COMMAND, game.current());
        game.waitFor(() -> game.current() instanceof Form);
        Form login = (Form) game.current();
        ((TextField) login.get(0)).setString("g3");
        ((TextField) login.get(1)).setString("pw");
        game.command("确定");
        game.waitFor(() -> game.current().getTitle().equals("用游戏K币购买") && game.current() != login);
        // Must follow the login: giveBalance adds to the stored balance and has nothing to add to
        // for an unknown user. Without the 10, buy.jsp refuses the purchase.
        billing.giveBalance("g3", 10);
        game.command("购买");
        game.waitState(11);
        game.waitFor(() -> (Boolean) game.get("activated"));

        // The same Emulator keeps its in-memory record store across stop and start, so reaching
        // state 11 again proves the purchase was saved.
        game.stop();
        toStartMenu();
        game.press('5');
        game.waitState(11);
    }

    @Test
    public void levelChoiceLeadsThroughTravelAndDialogToRound() throws Exception {
        game.writeActivation();
        toStartMenu();
        game.press('5');
        game.waitState(11);
        game.press(UP);
        game.waitFor(() -> game.num("menuCursor") == 1);
        game.press('5');
        game.waitState(16);
        game.waitFor(() -> "今天是音乐节的第一天！".equals(game.get("dialogCaption")));
        game.waitFor(() -> (Boolean) game.get("pageDone"));
        game.press('5');
        assertEquals("跟着节奏按下琴键吧。", game.get("dialogCaption"));
        waitDialog();
        game.press('#');
        game.waitState(5);
        game.waitState(3);
    }

    @Test
    public void roundScoresHitsCostsMissesPausesAndHasItsMenu() throws Exception {
        toRound();
        note(0, 236);
        // The note falls while the key is held for 110 ms, so the grade depends on timing: 5, 10
        // or 20 points. A hit adds 5 energy to the round's 50.
        game.press('1');
        int score = game.num("scoreAcc");
        assertTrue(score == 5 || score == 10 || score == 20);
        assertEquals(1, game.num("comboCount"));
        assertEquals(55, game.num("energy"));

        // Placed below the line, so it is missed on the next frame without a key, costing 10
        // energy and the combo.
        note(2, 276);
        game.waitFor(() -> game.num("missCount") == 1);
        assertEquals(45, game.num("energy"));
        assertEquals(0, game.num("comboCount"));

        Displayable canvas = game.current();
        // Showing another screen and then the canvas again is what makes the game pause.
        game.display().setCurrent(new Form("other"));
        game.display().setCurrent(canvas);
        game.waitFor(() -> (Boolean) game.get("pauseFlag"));
        long begin = (Long) game.get("beginTime");
        // Lets a frame already under way end, so it cannot add a note after the pause began.
        Thread.sleep(100); // a frame begun before the pause is over
        note(0, 0);
        // heroGrade 17 would add a note each frame if the round went on; no active note after 300
        // ms shows it stood still.
        game.set("heroGrade", 17); // a note each frame while the round goes on
        Thread.sleep(300);
        game.set("heroGrade", 0);
        for (Object item : (Object[]) game.get("itemList")) {
            Field active = item.getClass().getDeclaredField("active");
            active.setAccessible(true);
            assertFalse(active.getBoolean(item));
        }
        game.press('0');
        assertFalse((Boolean) game.get("pauseFlag"));
        // beginTime moved forward by at least the time spent paused, so that time is not counted
        // against the round.
        assertTrue((Long) game.get("beginTime") - begin >= 300); // the round's clock stood still

        game.press(SOFT_LEFT);
        game.waitState(13);
        begin = (Long) game.get("beginTime");
        Thread.sleep(300);
        game.press(UP);
        game.press('5'); // 游戏继续
        // Time spent in the round's menu is also added to beginTime.
        game.waitState(3);
        assertTrue((Long) game.get("beginTime") - begin >= 300);
        game.press(SOFT_LEFT);
        game.waitState(13);
        game.press(UP);
        game.press('5');
        // The same two keys now reach state 18 instead of 3, so the menu's choice stays where it
        // was left.
        game.waitState(18); // 您确定要返回主菜单吗？
        game.press('5');
        game.waitState(2);
    }

    @Test
    public void energyAtZeroOpensFailPanelToRetryOrLeave() throws Exception {
        toRound();
        game.set("energy", 0);
        // Keys go only once slideAmount has reached 74. '5' retries the round with energy back at
        // 50; DOWN then '5' leaves to the start menu.
        game.waitState(12);
        game.waitFor(() -> game.num("slideAmount") == 74);
        game.press('5');
        game.waitState(3);
        assertEquals(50, game.num("energy"));

        game.set("energy", 0);
        game.waitState(12);
        game.waitFor(() -> game.num("slideAmount") == 74);
        game.press(DOWN);
        game.press('5');
        game.waitState(2);
    }

    @Test
    public void roundEndShowsResultThenDialogThenNextLevel() throws Exception {
        toRound();
        game.set("scoreAcc", 500);
        // Moves the round's start 100 s into the past so its time is over; the loop keeps clearing
        // notes so that none is left falling to hold back the end.
        game.set("beginTime", System.currentTimeMillis() - 100000L);
        game.waitFor(() -> {
            note(0, 0); // no note left falling
            return game.num("mainState") == 14;
        });
        // The first '5' skips the count-up, so the score at statArr[5] is complete at once; the
        // second goes on to the dialog.
        game.press('5');
        assertEquals(500, ((int[]) game.get("statArr"))[5]);
        game.press('5');
        waitDialog();
        assertEquals(1, game.num("gameIndex"));
        game.press('#');
        game.waitState(16);
        game.waitFor(() -> game.num("gameIndex") == 2);

        // With gameIndex set to 19, the dialog after the round leads back to the start menu rather
        // than to travel.
        game.set("gameIndex", 19);
        game.call("setState", (byte) 15);
        waitDialog();
        game.press('#');
        game.waitState(2);
    }

    @Test
    public void settingsHelpAndAboutOpenAndGoBack() throws Exception {
        toStartMenu();
        choose(1);
        game.waitState(8);
        game.press(SOFT_RIGHT);
        game.waitState(2);

        choose(2);
        game.waitState(6);
        game.press(DOWN);
        // One DOWN moves to page 1, or stays at 0 when helpEnd is 0.
        assertEquals(Math.min(1, game.num("helpEnd")), game.num("helpIndex"));
        game.press(UP);
        assertEquals(0, game.num("helpIndex"));
        game.press(SOFT_RIGHT);
        game.waitState(2);
    }

    @Test
    public void exitOpensSdkMenuThenExitScreen() throws Exception {
        toStartMenu();
        choose(4);
        game.waitFor(() -> "功能菜单".equals(game.current().getTitle()));
        // The SDK's menu is shown while the game waits in state 19.
        assertEquals(19, game.num("mainState"));
        game.command("查询");
        game.waitFor(() -> "查询".equals(game.current().getTitle()));
        game.command("返回");
        game.waitFor(this::onCanvas);
        // Leaving the canvas paused the game, so '0' resumes it before the confirm keys are read.
        game.press('0'); // resumes from the pause
        game.press(SOFT_RIGHT); // 否
        game.waitState(2);

        // mainChoice is still 4, so '5' opens the exit path again.
        game.press('5');
        game.waitFor(() -> "功能菜单".equals(game.current().getTitle()));
        game.command("查询");
        game.waitFor(() -> "查询".equals(game.current().getTitle()));
        game.command("返回");
        game.waitFor(this::onCanvas);
        game.press('0');
        game.press('5'); // 是
        assertTrue((Boolean) game.get("exitConfirmed"));
        game.press(SOFT_RIGHT); // 退出
        game.waitFor(() -> game.get("game.MIDlet1.instance") == null);
    }
}
