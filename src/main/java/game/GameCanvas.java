/*
 * Runs a three-lane note-hitting game on a 240 by 320 MIDP canvas, from splash screen and menus
 * through timed rounds, a result tally and story dialogs. The constructor loads intro images,
 * fills a pool of twenty DropItem notes, reads the stored activation flag and starts a thread
 * whose run loop, at least 50 ms per pass, calls updateState for input, updateFrame for timers and
 * round logic, then repaint and serviceRepaints, where paint draws the screen chosen by mainState.
 * setState switches mainState and loads that screen's images into ImageLoader's static arrays. Key
 * events reach the loop as action codes through keyHistory, and nearly all game state lives in
 * static fields shared by the handlers, the drawing methods and the loop.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Nearly every field is static, so handlers, drawing methods and the game thread read and write
 * the same values directly; the constructor starts the game thread only after loading images,
 * filling the note pool and choosing state 0, so the first loop pass finds them ready.
 */
public class GameCanvas extends Canvas implements Runnable {

   static final byte STATE_ABOUT = 7;   // 游戏关于

   static final byte STATE_PRESS_ANY = 1; // 按任意键界面

   static final int STEP_TWO = 2;

   static final int STEP_ONE = 1;

   static final int STEP_ZERO = 0;

   static final byte STATE_HELP_PAGE = 18;

   static final byte STATE_MAIN_MENU = 15;

   static final byte STATE_LEVEL_SELECT = 12;

   static final byte STATE_GAME_SCENE = 3; // 游戏场景

   static final byte STATE_SETTINGS = 13;   // 游戏设置

   static final byte STATE_RESULT = 6;

   static final byte STATE_SCORE = 7;

   static final byte STATE_EXIT_CONFIRM = 8;

   static final byte STATE_LOAD = 13;

   static final byte STATE_HELP_SCREEN = 9;

   static final byte STATE_SPLASH = 10;

   static final byte STATE_ONE_MORE = 13;

   static final byte STATE_CREDITS = 14;

   static final byte STATE_SOUND = 11;

   static final byte STATE_DIALOG = 12;

   static final byte KEY_TWO = 2;

   /**
    * keyToAction matches raw key codes against the negative KEY_ constants for the arrows, soft
    * keys and centre key, alongside the Canvas KEY_NUM codes.
    */
   public static final byte KEY_DOWN = -2;

   static final byte KEY_THREE = 3;

   public static final byte KEY_LEFT = -3;

   static final byte KEY_FIVE = 5;

   static final byte KEY_ZERO = 0;

   static final byte KEY_FOUR = 4;

   public static final byte KEY_RIGHT = -4;

   static final byte KEY_SIX = 6;

   public static final byte KEY_SOFT_LEFT = -6;

   public static final byte KEY_SOFT_RIGHT = -7;

   public static final byte KEY_CENTER = -5;

   static final byte KEY_ONE = 1;

   public static final byte KEY_UP = -1;

   /**
    * Action-code slots shared with the event thread; updateState copies slot 3 into slot 0 each
    * pass, so slot 0 holds the action of a key still held down, while the handlers read slot 1.
    */
   static int[] keyHistory = new int[4]; // 按键历史

   static final byte STATE_INFO = 11;

   static final byte TIMER_SHORT = 5;

   static final byte INDEX_ZERO = 0;

   static final byte INDEX_TWO = 2;

   public static String[][] stringRows = null;

   static final byte STATE_FRAME = 8;

   /**
    * setState(5) calls startLoading on this loader, and drawLoading waits for
    * ImageLoader.introFinished before entering the round.
    */
   ImageLoader menuDrawer = new ImageLoader(this);

   static final byte INDEX_FOUR = 4;

   static final byte STATE_WIN = 19;

   static final byte STATE_REWARD = 14;

   /**
    * The same 240 by 320 size appears as literals in the clips, fills and centred coordinates such
    * as x 120 throughout the class.
    */
   static final short SCREEN_HEIGHT = 320;

   static final short SCREEN_WIDTH = 240;

   static final byte STATE_PAUSE = 17;

   static final byte STATE_CHECK = 16;

   /**
    * drawAboutScreen draws these strings one per line, centred, one font height plus a pixel
    * apart.
    */
   static String[] helpLines = {"\u516c\u53f8\u7b80\u79f0\uff1a", "\u84dd\u77f3\u5de5\u4f5c\u5ba4", "\u7535\u8bdd\uff1a",
         "000-00000000-0000", "\u5ba2\u670d\u90ae\u7bb1\uff1a", "support@studio.example"};

   /**
    * Read from the record store by loadActivation in the constructor and set and saved in
    * handleMainMenu; the Start entry of the main menu goes to the level menu directly only when it
    * is true.
    */
   static boolean activated; // 正版激活标志

   /**
    * Reset to zero by resetGame; computeRank weighs each miss as 20 against the hit score, and the
    * result screen counts it up in statArr[3].
    */
   static int missCount;

   /**
    * Set to 3 when the lane key is pressed and lowered by one on each drawGameHud frame while the
    * lane stays held; the values 2, 1 and 0 pick key images 29, 30 and 29, and below zero no key
    * image is drawn.
    */
   static int leftFlashTimer;

   static int middleFlashTimer;

   static int rightFlashTimer;

   /**
    * Anchor for levelImages[n + 10] for each of the ten values n of heroAnim; itemPosX and
    * itemPosY give the anchor for levelImages[n], and each screen adds its own offset to both.
    */
   static final int[] itemCenterX = {159, 146, 160, 151, 143, 156, 150, 156, 150, 163};

   static final int[] itemCenterY = {225, 221, 218, 187, 225, 221, 226, 210, 195, 234};

   /**
    * Frame counters from 0 to 2 for the lane hit effects; drawHitEffects draws roleImages[10 +
    * counter] and resets the counter after the third frame.
    */
   static int flashIndexLeft;

   static int flashIndexMiddle;

   static int flashIndexRight;

   /**
    * Set by checkHit when a note is scored in that lane and cleared by drawHitEffects three frames
    * later; while any is set, drawGameHud also draws lightImage2.
    */
   static boolean showLeft;

   static boolean showMiddle;

   static boolean showRight;

   /**
    * Set by handleRoundKey while a lane key is down; keyReleased clears all three on any release,
    * and checkHit judges only while one of them is set.
    */
   static boolean leftDown;

   static boolean middleDown;

   static boolean rightDown;

   /**
    * Raised by one for each scored note in checkHit; drawGameHud shows it from 2 upward, and
    * setState(14) first lifts it to bestCombo when bestCombo is at least as large.
    */
   static int comboCount;

   /**
    * Index into StoryScript.dialogueLines for the next dialog; handleConfirm raises it after each
    * finished dialog and uses its parity to pick the loading screen or the travel scene, and
    * handleLevelMenu resets it to 0.
    */
   static int gameIndex;

   public static int dialogCode; // 对话代码

   /**
    * Width at which the slide-in panels stop. slideAmount grows by 8 per frame, so after ten
    * frames it reaches 80 and is clamped to 74; handleSlide ignores keys until then.
    */
   static final int SLIDE_WIDTH = 74;

   static int slideAmount; // 滑动

   /**
    * Raised once per loop pass by updateFrame; frameCycle derives every blink and animation phase
    * from it.
    */
   static int frameClock; // 画面时钟

   /**
    * Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and small
    * size; text wrapping and measuring use this same font.
    */
   static Font font = Font.getFont(0, 0, 8); // 字体

   /**
    * Number of characters of lineArr[cursorLine] revealed so far by drawWrappedText.
    */
   static int cursor;

   static int bronzeCount;

   /**
    * 0, 1 or 2 from computeRank; the result screen draws resultImages[6 + rankIndex].
    */
   static int rankIndex; // 等级索引

   static int silverCount;

   /**
    * Speaker index taken from the second character of the current dialog line; drawDialog copies
    * it into heroAnim to pick the portrait.
    */
   static int heroChoice;

   static final int[] itemPosX = {137, 156, 149, 147, 162, 140, 148, 142, 150, 147};

   static final int[] itemPosY = {171, 158, 177, 161, 177, 178, 170, 171, 170, 191};

   /**
    * setState(6) splits this text into lines no wider than helpWidth with ImageLoader.splitText,
    * using '@' as the break character.
    */
   static String helpBody = "\u64cd\u4f5c\u8bf4\u660e\uff1a@\u5de6\u8f6f\u952e\uff1a\u786e\u5b9a/\u5f39\u51fa\u83dc\u5355\uff1b\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de/\u5173\u95ed\u83dc\u5355\uff1b\u65b9\u5411\u952e\u548c\u6570\u5b572468\u952e\uff1a\u63a7\u5236\u65b9\u5411\u79fb\u52a8\uff1b\u6570\u5b575\u952e/\u4e2d\u5fc3\u952e\uff1a\u786e\u5b9a\u3002\u6e38\u620f\u4e2d\u6570\u5b571\u30012\u30013\u952e\u5206\u522b\u5bf9\u5e94\u4e09\u4e2a\u7434\u952e\u3002"; // 帮助文本

   /**
    * Current help page; handleScroll keeps it between 0 and helpEnd, the last page index computed
    * in setState(6).
    */
   static int helpIndex; // 帮助页码

   static int helpEnd;

   static short helpWidth = 200; // 帮助页面的宽

   static byte helpCount = 9; // 每页行数

   static String[] helpData;

   /**
    * Set by hideNotify; while set, paint draws only the pause notice, updateFrame skips the round
    * timer and updateState waits for any key.
    */
   static boolean pauseFlag; // 暂停标记

   /**
    * Kept between 0 and 100 by checkHit, which adds 5 per scored note; resetGame starts it at 50,
    * the HUD bar shows it as a percentage, 30 or less makes the speaker icon blink and 0 or less
    * ends the round in state 12.
    */
   static int energy; // 能量

   /**
    * The first select on the exit screen sets it, turning the screen into its second step;
    * handleExit then ends the game on either soft key.
    */
   static boolean exitConfirmed;

   /**
    * Together these open one short judging window per key press; startFlash and drawGameHud show
    * how they interact.
    */
   static boolean flashBusy;

   static int flashCountdown;

   static boolean flashActive;

   /**
    * Raw code of the last key pressed, kept so handleRoundKey can tell apart keys that share
    * action 5.
    */
   int keyCode;

   /**
    * Width in pixels of the clip that reveals the loading bar in drawLoading, from 0 to 130.
    */
   static int introOffset;

   /**
    * Frames spent on the splash screen; updateIntro leaves it at 70.
    */
   static int introCount;

   /**
    * Selects what updateState, updateFrame and paint do; -1 ends the run loop and exits the
    * MIDlet.
    */
   static byte mainState;

   static int charCode;

   /**
    * True once the current page of dialog text is fully shown, so the next select turns the page
    * instead of revealing it.
    */
   static boolean pageDone; // 是否显示结束

   static String dialogCaption;

   static String dialogBody; // 对话文字

   static int pageCount;

   static int goldCount;

   /**
    * True from resetGame until the countdown ends, so updateTimer starts the music and the round
    * clock just once.
    */
   static boolean clockPending;

   /**
    * Level menu cursor from 0 to 2; the HUD also draws roleImages[19 + menuCursor], so the choice
    * shows during the round.
    */
   static int menuCursor;

   static int mainChoice; // 主菜单选项

   static int slideIndex;

   /**
    * In-game menu row from 0 to 2: 0 is volume, 1 resumes the round and 2 asks to return to the
    * main menu.
    */
   static int gameMenuIndex;

   /**
    * Story progress used as an index into heroOffX and heroOffY; it also narrows randomTarget, so
    * higher grades spawn notes more often.
    */
   static int heroGrade;

   /**
    * Hit grade of the latest scored note, 1 to 3, or -1 after resetGame; drawFlash shows
    * roleImages[16 - flashIndexMode].
    */
   static int flashIndexMode = -1;

   static int flashCount;

   static Random random = new Random(); // 随机数

   /**
    * Fixed pool of twenty notes; updateTimer reuses the first inactive entry for each spawn, so
    * with all twenty active a spawn is skipped.
    */
   static DropItem[] itemList = new DropItem[20];

   /**
    * Index from 0 to 9 into the portrait tables; drawCharacterAnim cycles it during a round and
    * drawDialog sets it from heroChoice.
    */
   static int heroAnim;

   static int cursorLine = 0;

   /**
    * Dialog rows per page; lineArr holds up to twenty wrapped lines, of which lineCount are
    * filled, and cursorLine is the line being revealed.
    */
   static int lineCap;

   static int scoreAcc; // 分数

   static boolean flashDisplay;

   /**
    * Countdown of 75 frames before a round starts. The HUD draws roleImages[9 - delayTicks / 15],
    * so 74 to 60 show image 5 and 14 to 1 show image 9; at 0 none is drawn.
    */
   static int delayTicks;

   /**
    * Moment the round clock started; pauses add their length to it so the elapsed time in
    * updateTimer leaves them out.
    */
   static long beginTime;

   static long pauseTime; // 暂停开始的时间

   static int lineCount = 0; // 行数

   static String[] lineArr = new String[20];

   static boolean dialogActive;

   static int bestCombo;

   /**
    * Displayed result counters, in order gold, silver, bronze, miss, combo and score; advanceStats
    * moves them toward the real values one step per frame.
    */
   static int[] statArr = new int[6]; // 统计

   /**
    * Set once the time limit has passed with no note falling; after that remainTicks counts down
    * from 50 before the result screen.
    */
   static boolean finished; // 结束

   static int remainTicks;

   /**
    * Frames spent at the destination in drawTravelScene; 20 of them end the scene.
    */
   static int arrivalTicks;

   /**
    * Pixel offset of the hero marker from heroOffX and heroOffY for the current grade, reset by
    * setState(16).
    */
   static int travelDx;

   static int travelDy;

   /**
    * Map point for each grade; drawTravelScene walks the marker from the point of heroGrade to the
    * point of heroGrade + 1.
    */
   static final int[] heroOffX = {195, 128, 31, 42, 41, 110, 189, 178, 110, 201};

   static final int[] heroOffY = {48, 38, 38, 116, 216, 247, 176, 123, 134, 285};

   public GameCanvas() {
      // The loading and travel screens draw from introImages, so these are loaded before the
      // thread starts.
      for (int index = 0; index < ImageLoader.introImages.length; index++) { // 加载图片
         ImageLoader.introImages[index] = ImageLoader.loadImage(7, "" + index);
      }

      for (int index = 0; index < itemList.length; index++) { // 初始化音符对象
         itemList[index] = new DropItem();
      }
      // The stored flag decides whether Start on the main menu asks for activation.
      loadActivation("yinyue");
      MusicPlayer.loadMusic();
      setState((byte) 0);
      this.setFullScreenMode(true); // 全屏
      // Started last, so the loop sees the images, notes and state 0 already in place.
      new Thread(this).start(); // 开辟线程
   }

   /**
    * Advances at most one counter per call, checking them in order: the first of the first five
    * that differs from its target moves by one, otherwise the score moves by 10 until it reaches
    * or passes scoreAcc. It returns true only when nothing moved. With goldCount 2 and silverCount
    * 1, the first two calls raise gold and the third raises silver; for a score of 25 the counter
    * goes 0, 10, 20, 30.
    */
   static boolean advanceStats() {
      if (GameCanvas.statArr[0] != goldCount) {
         GameCanvas.statArr[0] += 1;
         return false;
      }

      if (GameCanvas.statArr[1] != silverCount) {
         GameCanvas.statArr[1] += 1;
         return false;
      }
      if (GameCanvas.statArr[2] != bronzeCount) {
         GameCanvas.statArr[2] += 1;
         return false;
      }

      if (GameCanvas.statArr[3] != missCount) {
         GameCanvas.statArr[3] += 1;
         return false;
      }

      if (GameCanvas.statArr[4] != comboCount) {
         GameCanvas.statArr[4] += 1;
         return false;
      }

      if (GameCanvas.statArr[5] < scoreAcc) {
         GameCanvas.statArr[5] += 10;
         return false;
      }

      return true;
   }

   /**
    * Resets the clip to the full screen so an earlier clip cannot cut the background off, draws
    * the image, then draws its left 120 by 320 region again at x 120 through
    * ImageLoader.drawRegion in mode 2.
    */
   static void drawBackground(Graphics graphics) { // 画背景
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(ImageLoader.backgroundImage, 0, 0, 20);
      ImageLoader.drawRegion(graphics, 0, 0, 120, 320, 120, 0, ImageLoader.backgroundImage, 2);
   }

   /**
    * Mode 0 draws the button at both bottom corners, the left copy through drawRegion in mode 2;
    * mode 1 draws only the right one; any other mode draws nothing. Both sit 12 pixels above the
    * bottom edge and 10 from the side.
    */
   static void drawSoftKeys(Graphics graphics, int mode) { // 画软键
      graphics.setClip(0, 0, 240, 320);
      if (mode == 0) {
         ImageLoader.drawRegion(graphics, 0, 0, ImageLoader.backImage.getWidth(), ImageLoader.backImage.getHeight(), 10, 320 - ImageLoader.backImage.getHeight() - 12, ImageLoader.backImage, 2);
         graphics.drawImage(ImageLoader.backImage, 240 - ImageLoader.backImage.getWidth() - 10, 320 - ImageLoader.backImage.getHeight() - 12, 20);
      }
      if (mode == 1) {
         graphics.drawImage(ImageLoader.backImage, 240 - ImageLoader.backImage.getWidth() - 10, 320 - ImageLoader.backImage.getHeight() - 12, 20);
      }
   }

   /**
    * Sets mainState before loading, so the switch and the next paint already see the new state.
    * Most cases load an image only when its slot is still null, so coming back to a screen reuses
    * what is loaded; states without a case, such as 7, 8, 18 and 19, change only mainState.
    */
   void setState(byte state) { // 切换游戏状态并加载所需资源
      mainState = state;
      int i;

      switch (mainState) {
      case 0:
         ImageLoader.splashImage = ImageLoader.loadImage(0, "logo");
         if (ImageLoader.backgroundImage == null) {
            ImageLoader.backgroundImage = ImageLoader.loadImage(0, "back");
         }
         ImageLoader.backImage = ImageLoader.loadImage(0, "button");
         ImageLoader.lightImage = ImageLoader.loadImage(0, "button1");
         break;

      case 1:
         // The press-any screen drops the splash image and the sound choice images, which state 17
         // loaded just before.
         ImageLoader.splashImage = null;

         for (i = 0; i < ImageLoader.soundImages.length; i++)
            ImageLoader.soundImages[i] = null;

         for (i = 0; i < ImageLoader.emptyImages.length; i++)
            if (ImageLoader.emptyImages[i] == null)
               ImageLoader.emptyImages[i] = ImageLoader.loadImage(1, "" + i);
         break;

      case 2:
         for (i = 0; i < ImageLoader.settingsImages.length; i++)
            if (ImageLoader.settingsImages[i] == null) {
               ImageLoader.settingsImages[i] = ImageLoader.loadImage(2, "" + i);
            }
         break;

      case 3:
         // resetGame also sets mainState to 3 itself.
         resetGame();
         break;

      case 5:
         MusicPlayer.playMusic(mainState);
         introOffset = 0;
         menuDrawer.startLoading();
         break;

      case 6:
         helpData = ImageLoader.splitText(helpBody, font, helpWidth, '@');
         // The last help page index rounds the page count up: 20 lines at 9 per page leave 2 over,
         // so helpEnd is 2; 18 lines divide evenly, so helpEnd is 1.
         if (helpData.length % helpCount == 0) {
            helpEnd = helpData.length / helpCount - 1;
            break;
         }
         helpEnd = helpData.length / helpCount;
         break;

      case 11:
         menuCursor = 0;
         for (i = 0; i < ImageLoader.menuImages.length; i++)
            if (ImageLoader.menuImages[i] == null)
               ImageLoader.menuImages[i] = ImageLoader.loadImage(9, "" + i);
         break;

      case 12:
         slideAmount = 0;
         slideIndex = 0;
         for (i = 0; i < ImageLoader.slideImages.length; i++)
            if (ImageLoader.slideImages[i] == null)
               ImageLoader.slideImages[i] = ImageLoader.loadImage(10, "" + i);
         break;

      case 13:
         // Entering the in-game menu stops the music; its resume row and the right soft key
         // restart it in handleGameMenu.
         MusicPlayer.stopMusic(false);
         for (i = 0; i < ImageLoader.gameImages.length; i++) {
            if (ImageLoader.gameImages[i] == null) {
               ImageLoader.gameImages[i] = ImageLoader.loadImage(11, "" + i);
            }
         }
         break;

      case 14: // 得分等级结算界面
         MusicPlayer.playMusic(mainState);
         statArr = new int[6];

         // comboCount is raised to bestCombo here, before the rank is computed and the stats start
         // counting.
         if (comboCount <= bestCombo) {
            comboCount = bestCombo;
         }
         computeRank(); // 等级
         for (i = 0; i < ImageLoader.resultImages.length; i++) {
            if (ImageLoader.resultImages[i] == null)
               ImageLoader.resultImages[i] = ImageLoader.loadImage(12, "" + i);
         }
         break;

      case 15:
         MusicPlayer.playMusic(0);
         if (ImageLoader.dialogFrame == null) {
            ImageLoader.dialogFrame = ImageLoader.loadImage(0, "dialogFrame");
         }
         if (ImageLoader.dialogBack == null) {
            ImageLoader.dialogBack = ImageLoader.loadImage(0, "dialogBack");
         }
         // Picks the story entry for the current gameIndex and takes its first line as the
         // caption.
         loadDialog(gameIndex);
         break;

      case 16:
         // Only levelImages 0, 1, 10 and 11 are loaded here, all four together when slot 0 is
         // still empty.
         if (ImageLoader.levelImages[0] == null) {
            ImageLoader.levelImages[0] = ImageLoader.loadImage(8, "0");
            ImageLoader.levelImages[10] = ImageLoader.loadImage(8, "10");
            ImageLoader.levelImages[1] = ImageLoader.loadImage(8, "1");
            ImageLoader.levelImages[11] = ImageLoader.loadImage(8, "11");
         }
         // Each travel scene starts from the map point of the current grade.
         travelDx = 0;
         travelDy = 0;
         break;

      case 17:
         for (i = 0; i < ImageLoader.soundImages.length; i++)
            ImageLoader.soundImages[i] = ImageLoader.loadImage(0, "soundImage" + i);
         break;

      default:
         break;
      }
   }

   /**
    * Returns a value from 0 to 36 - 2 * heroGrade; updateTimer spawns a note only for 0, 1 or 2,
    * so at grade 0 that is 3 chances in 37 per frame and at grade 8 three in 21.
    */
   static int randomTarget() {
      return randomInt(0, 36 - GameCanvas.heroGrade * 2);
   }

   /**
    * Maps a random int into start..end by its absolute value modulo the range size; randomInt(0,
    * 2) takes abs(r) % 3.
    */
   static int randomInt(int start, int end) { // 生成区间随机数
      return Math.abs(random.nextInt()) % (end - start + 1) + start;
   }

   /**
    * Clears all paging state of the dialog text; lineCount 0 makes the next drawWrappedText wrap
    * its text again, so this runs after each finished dialog line.
    */
   static void resetGameData() {
      lineCap = 0;
      pageCount = 0;
      cursorLine = 0;
      cursor = 0;
      pageDone = false;
      lineCount = 0;
      lineArr = null;
      lineArr = new String[20];
      System.gc();
   }

   static boolean isTextEmpty() {
      if (dialogBody.equals(""))
         return true;
      else
         return false;
   }

   /**
    * Rounds half up for non-negative values: 2.5 gives 3 and 2.49 gives 2.
    */
   static int roundToInt(double value) { // 四舍五入取整
      if (value - (int) value >= 0.5)
         return (int) value + 1;
      else
         return (int) value;
   }

   static void drawAboutScreen(Graphics graphics) {
      drawBackground(graphics);
      graphics.setColor(0xff00ff);
      graphics.drawString("游戏关于", 120, 35, 17);

      graphics.setColor(0xf8f400);
      for (int i = 0; i < helpLines.length; i++)
         graphics.drawString(helpLines[i], 120, 75 + i * (font.getHeight() + 1), 17);

      drawSoftKeys(graphics, 1);
   }

   /**
    * drawStartMenu also draws this as its background; the prompt blinks, five frames on and five
    * off, only in state 1.
    */
   static void drawPressAnyKey(Graphics graphics) { // 绘制按任意键
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(ImageLoader.emptyImages[0], 0, 0, 20);

      if (frameCycle(10) < 5 && mainState == 1) {
         drawShadowText(graphics, "按任意键进入", 120, 280, 0xff0000, 0, 17);
      }
   }

   /**
    * Each flagged lane shows three frames of roleImages[10] to [12] at its own x, 25, 68 or 111,
    * advancing one frame per call and switching itself off after the third.
    */
   static void drawHitEffects(Graphics graphics) { // 击中特效
      graphics.setClip(0, 0, 240, 320);

      if (showLeft) {
         graphics.drawImage(ImageLoader.roleImages[10 + flashIndexLeft], 25, 263, 3);
         flashIndexLeft++;
         if (flashIndexLeft == 3) {
            showLeft = false;
            flashIndexLeft = 0;
         }
      }
      if (showMiddle) {
         graphics.drawImage(ImageLoader.roleImages[10 + flashIndexMiddle], 68, 263, 3);
         flashIndexMiddle++;
         if (flashIndexMiddle == 3) {
            showMiddle = false;
            flashIndexMiddle = 0;
         }
      }
      if (showRight) {
         graphics.drawImage(ImageLoader.roleImages[10 + flashIndexRight], 111, 263, 3);
         flashIndexRight++;
         if (flashIndexRight == 3) {
            showRight = false;
            flashIndexRight = 0;
         }
      }
   }

   // 画颜色字符：< { [ ( 切换颜色，> } ] ) 恢复原色
   public static void drawColoredText(Graphics g, String str, int x, int y, int color) {
      // Draws character by character so markers can change colour mid-string: opening markers
      // switch to red, magenta, cyan or green, closing ones restore color, and markers take no
      // space. When color is 0, as for the black shadow pass in drawWrappedText, openers keep
      // black so the shadow stays one colour.
      g.setColor(color);
      for (int index = 0; index < str.length(); index++) {
         if (str.charAt(index) == '<') {
            if (color == 0)
               g.setColor(color);
            else
               g.setColor(0xff0000);
         } else if (str.charAt(index) == '{') {
            if (color == 0)
               g.setColor(color);
            else
               g.setColor(0xff00ff);
         } else if (str.charAt(index) == '[') {
            if (color == 0)
               g.setColor(color);
            else
               g.setColor(0x18e8f8);
         } else if (str.charAt(index) == '(') {
            if (color == 0)
               g.setColor(color);
            else
               g.setColor(0x0cff00);
         } else if (str.charAt(index) == ']') {
            g.setColor(color);
         } else if (str.charAt(index) == ')') {
            g.setColor(color);
         } else if (str.charAt(index) == '>') {
            g.setColor(color);
         } else if (str.charAt(index) == '}') {
            g.setColor(color);
         } else {
            g.drawChar(str.charAt(index), x, y, 20);
            x += font.charWidth(str.charAt(index));
         }
      }
   }

   /**
    * Yes and no sit at the bottom corners, matching the left and right soft keys read in
    * handleBackConfirm.
    */
   static void drawBackConfirm(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 240, 320);
      graphics.setColor(0xffffff);
      graphics.drawString("您确定要返回主菜单吗？", 120, 106, 17);

      graphics.drawString("是", 1, 320 - font.getHeight(), 20);
      graphics.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 20);
   }

   /**
    * The dialog panel is drawn twice, the second copy beside the first through drawRegion in mode
    * 2. For speakers 2, 3, 4 and 7 the two portrait images are layered in the opposite order from
    * the rest, the same ordering the result and round screens use.
    */
   public static void drawDialog(Graphics graphics) { // 画对话框
      drawBackground(graphics);
      graphics.drawImage(ImageLoader.dialogBack, 0, 100, 20);
      ImageLoader.drawRegion(graphics, 0, 0, ImageLoader.dialogBack.getWidth(), ImageLoader.dialogBack.getHeight(), ImageLoader.dialogBack.getWidth(), 100, ImageLoader.dialogBack, 2);
      if (dialogActive) {
         heroAnim = heroChoice;
         if (heroAnim == 2 || heroAnim == 3 || heroAnim == 4 || heroAnim == 7) {
            graphics.drawImage(ImageLoader.levelImages[heroAnim], itemPosX[heroAnim] - 80, itemPosY[heroAnim] - 70, 17);
            graphics.drawImage(ImageLoader.levelImages[heroAnim + 10], itemCenterX[heroAnim] - 80, itemCenterY[heroAnim] - 70, 17);
         } else {
            graphics.drawImage(ImageLoader.levelImages[heroAnim + 10], itemCenterX[heroAnim] - 80, itemCenterY[heroAnim] - 70, 17);
            graphics.drawImage(ImageLoader.levelImages[heroAnim], itemPosX[heroAnim] - 80, itemPosY[heroAnim] - 70, 17);
         }
         graphics.drawImage(ImageLoader.dialogFrame, 120, 233, 17);
         // Two rows 190 pixels wide; endBoolean 0 reveals one more character per frame.
         drawWrappedText(graphics, dialogCaption, 28, 246, 2, 190, 0, 0, 0xffffff);
      }
   }

   /**
    * Two panels slide toward each other 8 pixels per frame inside a clip of the left 131 pixels;
    * once slideAmount reaches SLIDE_WIDTH the title and the two options appear, and the cursor
    * alternates between two images every three frames. This is the screen entered when energy runs
    * out.
    */
   static void drawSlideMenu(Graphics graphics) {
      graphics.setClip(2, 50, 131, 320);
      graphics.drawImage(ImageLoader.slideImages[0], -70 + slideAmount, 57, 20);
      graphics.drawImage(ImageLoader.slideImages[1], 131 - slideAmount, 57, 20);

      // slideAmount is raised before the check, so the frame that passes 74 already draws the
      // options.
      slideAmount += 8;

      if (slideAmount >= SLIDE_WIDTH) {
         slideAmount = SLIDE_WIDTH;
         graphics.drawImage(ImageLoader.slideImages[4], 14, 68, 20);

         if (slideIndex == 0) {
            graphics.drawImage(ImageLoader.slideImages[2], 16, 169, 20);
            graphics.drawImage(ImageLoader.slideImages[3], 16, 200, 20);
         } else {
            graphics.drawImage(ImageLoader.slideImages[5], 16, 169, 20);
            graphics.drawImage(ImageLoader.slideImages[6], 16, 200, 20);
         }
         if (frameCycle(6) < 3)
            ImageLoader.drawRegion(graphics, 0, 0, ImageLoader.backImage.getWidth(), ImageLoader.backImage.getHeight(), 94, 165 + slideIndex * 31, ImageLoader.backImage, 2);
         else
            graphics.drawImage(ImageLoader.lightImage, 94, 165 + slideIndex * 31, 20);
      }
   }

   /**
    * Draws the round: background, lane keys, energy bar, falling notes, hit grade, combo, score,
    * hit effects and the hero, in that order. It also closes the judging window opened by
    * startFlash, so it takes part in the round logic and not only its display.
    */
   void drawGameHud(Graphics graphics) { // 画游戏界面
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(ImageLoader.gameBackImage, 0, 0, 20);
      graphics.drawImage(ImageLoader.roleImages[0], 0, 320 - ImageLoader.roleImages[0].getHeight(), 20);

      // Over twelve frames the idle image is 28 for frames 0 to 2, 27 for 3 to 5, none for 6 to 8
      // and 28 again for 9 to 11.
      if (frameCycle(12) < 3) {
         graphics.drawImage(ImageLoader.roleImages[28], 5, 270, 20);
      } else if (frameCycle(12) < 6) {
         graphics.drawImage(ImageLoader.roleImages[27], 5, 270, 20);
      } else if (frameCycle(12) < 12 && frameCycle(12) >= 9) {
         graphics.drawImage(ImageLoader.roleImages[28], 5, 270, 20);
      }

      graphics.drawImage(ImageLoader.roleImages[19 + menuCursor], 55, 47, 20);
      graphics.drawImage(ImageLoader.roleImages[22], 12, 18, 20);
      // 能量条按百分比裁剪
      graphics.setClip(12, 18, roundToInt((double) ImageLoader.roleImages[22].getWidth() * energy / 100.0), ImageLoader.roleImages[22].getHeight());
      graphics.drawImage(ImageLoader.roleImages[23], 12, 18, 20);

      drawSpeakerIcon(graphics);

      int uAni;
      if (frameCycle(10) < 5)
         uAni = -2;
      else
         uAni = 0;
      graphics.drawImage(ImageLoader.roleImages[24], 7 + roundToInt((double) ImageLoader.roleImages[22].getWidth() * energy / 100.0), 15 + uAni, 20);

      if (leftDown) {
         // The timer drops before it is tested, so a press that set it to 3 shows image 29, then
         // 30, then 29 over the next three frames of holding.
         leftFlashTimer--;
         graphics.drawImage(ImageLoader.roleImages[4], 5, 57, 20);
         if (leftFlashTimer >= 2) {
            graphics.drawImage(ImageLoader.roleImages[29], 6, 278, 20);
         } else if (leftFlashTimer >= 1) {
            graphics.drawImage(ImageLoader.roleImages[30], 6, 278, 20);
         } else if (leftFlashTimer >= 0) {
            graphics.drawImage(ImageLoader.roleImages[29], 6, 278, 20);
         }
      }

      if (middleDown) {
         middleFlashTimer--;
         graphics.drawImage(ImageLoader.roleImages[3], 47, 61, 20);
         if (middleFlashTimer >= 2) {
            graphics.drawImage(ImageLoader.roleImages[29], 48, 278, 20);
         } else if (middleFlashTimer >= 1) {
            graphics.drawImage(ImageLoader.roleImages[30], 48, 278, 20);
         } else if (middleFlashTimer >= 0) {
            graphics.drawImage(ImageLoader.roleImages[29], 48, 278, 20);
         }
      }

      if (rightDown) {
         rightFlashTimer--;
         ImageLoader.drawRegion(graphics, 0, 0, ImageLoader.roleImages[4].getWidth(), ImageLoader.roleImages[4].getHeight(), 89, 57, ImageLoader.roleImages[4], 2);
         if (rightFlashTimer >= 2) {
            graphics.drawImage(ImageLoader.roleImages[29], 90, 278, 20);
         } else if (rightFlashTimer >= 1) {
            graphics.drawImage(ImageLoader.roleImages[30], 90, 278, 20);
         } else if (rightFlashTimer >= 0) {
            graphics.drawImage(ImageLoader.roleImages[29], 90, 278, 20);
         }
      }

      for (int index = 0; index < itemList.length; index++) // 画下落音符
         itemList[index].paint(graphics);

      drawFlash(graphics, flashIndexMode);

      if (comboCount >= 2) {
         graphics.drawImage(ImageLoader.roleImages[17], 70, 62, 17);
         // roleImages[18] is a strip of ten digits, so each digit is a tenth of its width. The
         // combo is centred on x 63: with 10-pixel digits, combo 12 starts at 58 - 100 / 20 = 53
         // and ends at 73.
         drawDigits(graphics, comboCount, 58 - ((comboCount + "").length() - 1) * ImageLoader.roleImages[18].getWidth() / 20, 82, ImageLoader.roleImages[18].getWidth() / 10, ImageLoader.roleImages[18].getHeight(), ImageLoader.roleImages[18]);
      }

      // The score is right-aligned to x 128: 150 with 10-pixel digits starts at 128 - 30 = 98.
      drawDigits(graphics, scoreAcc, 128 - (scoreAcc + "").length() * ImageLoader.roleImages[18].getWidth() / 10, 298, ImageLoader.roleImages[18].getWidth() / 10, ImageLoader.roleImages[18].getHeight(), ImageLoader.roleImages[18]);

      drawHitEffects(graphics);

      drawCharacterAnim(graphics);

      if (showLeft || showMiddle || showRight) {
         graphics.drawImage(ImageLoader.lightImage2, 135, 0, 20);
      }

      // startFlash sets flashCountdown to 1, so this closes the window on the second paint after
      // the press; the update before each of those paints runs checkHit, giving each press two
      // chances to meet a note.
      if (flashCountdown-- <= 0) {
         flashActive = false;
      }
      if (GameCanvas.delayTicks != 0) {
         // Shows the countdown image while delayTicks is still above zero.
         graphics.drawImage(ImageLoader.roleImages[9 - GameCanvas.delayTicks / 15], 70, 70, 17);
      }
   }

   /**
    * The volume bar is clipped to volumeLevel percent of its image width, so at 68 a 100-pixel bar
    * shows 68 pixels; the pointer sits at 95 + 26 * gameMenuIndex and nudges one pixel every five
    * frames.
    */
   static void drawGameMenu(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(ImageLoader.gameBackImage, 0, 0, 20);
      graphics.drawImage(ImageLoader.roleImages[0], 0, 320 - ImageLoader.roleImages[0].getHeight(), 20);
      graphics.drawImage(ImageLoader.gameImages[0], 135, 92, 20);

      int uAni = 0;
      if (frameCycle(10) < 5)
         uAni = 1;

      ImageLoader.drawRegion(graphics, 0, 0, ImageLoader.backImage.getWidth(), ImageLoader.backImage.getHeight(), 208 - uAni, 95 + gameMenuIndex * 26, ImageLoader.backImage, 2);
      graphics.setClip(168, 102, MusicPlayer.volumeLevel * ImageLoader.gameImages[1].getWidth() / 100, ImageLoader.gameImages[1].getHeight());
      graphics.drawImage(ImageLoader.gameImages[1], 168, 102, 20);
   }

   /**
    * Draws the lines of page helpIndex, stopping early on the last page when helpData runs out,
    * and blinks a down arrow while later pages exist.
    */
   static void drawHelpScreen(Graphics graphics) { // 帮助界面
      drawBackground(graphics);
      graphics.setColor(0xff00ff);
      graphics.drawString("游戏帮助", 120, 35, 17);
      graphics.setColor(0xffffff);
      for (int index = 0; index < helpCount && index + helpIndex * helpCount <= helpData.length - 1; index++) {
         graphics.drawString(helpData[index + helpIndex * helpCount], (240 - helpWidth) / 2 + 3, 75 + index * font.getHeight(), 20);
      }

      if (helpIndex != helpEnd && (helpIndex != helpEnd && frameCycle(20) < 10)) {
         drawBar(graphics, 120, 310, 1, 0xe81600, 4);
      }

      drawSoftKeys(graphics, 1);
   }

   /**
    * Besides the icon, it resets the clip to the full screen, which drawGameHud needs after
    * clipping the energy bar.
    */
   static void drawSpeakerIcon(Graphics graphics) { // 能量低时闪烁
      graphics.setClip(0, 0, 240, 320);
      if (energy <= 30) {
         if (frameCycle(4) < 2) {
            graphics.drawImage(ImageLoader.roleImages[26], 1, 11, 20);
         } else {
            graphics.drawImage(ImageLoader.roleImages[25], 1, 11, 20);
         }
      } else {
         graphics.drawImage(ImageLoader.roleImages[25], 1, 11, 20);
      }
   }

   /**
    * Two copies of the strip 240 pixels apart move left one pixel per frame and repeat every 240
    * frames, so each band scrolls without a gap.
    */
   static void drawLevelMenu(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      drawBackground(graphics);

      graphics.drawImage(ImageLoader.menuImages[3], 0 - frameCycle(240), 87, 20);
      graphics.drawImage(ImageLoader.menuImages[3], 240 - frameCycle(240), 87, 20);
      graphics.drawImage(ImageLoader.menuImages[3], 0 - frameCycle(240), 212, 20);
      graphics.drawImage(ImageLoader.menuImages[3], 240 - frameCycle(240), 212, 20);

      graphics.drawImage(ImageLoader.menuImages[4], 120, 33, 17);
      for (int i = 0; i < 3; i++)
         graphics.drawImage(ImageLoader.menuImages[i], 120, 102 + 37 * i, 17);
      int uAni = 0;
      if (frameCycle(10) < 5)
         uAni = 2;
      // The same pointer is drawn on both sides of the selected row, the right copy in mode 2, and
      // the pair moves in and out by 2 pixels every five frames.
      graphics.drawImage(ImageLoader.backImage, 43 + uAni, 101 + menuCursor * 37, 20);
      ImageLoader.drawRegion(graphics, 0, 0, ImageLoader.backImage.getWidth(), ImageLoader.backImage.getHeight(), 168 - uAni, 101 + menuCursor * 37, ImageLoader.backImage, 2);

      drawSoftKeys(graphics, 0);
   }

   /**
    * While ImageLoader is still loading, the bar grows 2 pixels per frame up to 130; once
    * introFinished is set it grows 10 per frame and, on reaching 130, enters the round with
    * setState(3), so a quick load still shows the bar finishing.
    */
   public void drawLoading(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      int introWidth = 130;
      graphics.drawImage(ImageLoader.introImages[0], 0, 0, 20); // 背景图片

      if (ImageLoader.introFinished) {
         introOffset += 10;
         if (introOffset >= introWidth) {
            introOffset = introWidth;
            setState((byte) 3);
         }
      } else if (introOffset < introWidth) {
         introOffset += 2;
      }

      graphics.drawImage(ImageLoader.introImages[1], 120, 280, 17);
      graphics.setClip(60, 0, introOffset, 320);
      graphics.drawImage(ImageLoader.introImages[2], 120, 280, 17);
   }

   /**
    * The splash image is drawn only while introCount is below 70; updateIntro changes state at the
    * same count.
    */
   static void drawBlankScreen(Graphics graphics) { // 白底标志画面
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, 240, 320);
      if (introCount < 70) {
         graphics.drawImage(ImageLoader.splashImage, 120, 160, 3);
      }
   }

   /**
    * Shows only the highlighted entry over the press-any screen, with blinking arrows placed from
    * the width of the first entry, so they keep one position for every entry.
    */
   static void drawStartMenu(Graphics graphics) { // 游戏初始菜单
      drawPressAnyKey(graphics);

      String items[] = {"开始游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
      graphics.setColor(0x000000);

      graphics.drawString(items[mainChoice], 120, 290, 17);

      if (frameCycle(10) < 5) {
         drawBar(graphics, (240 - font.stringWidth("开始游戏")) / 2 - 10, 298, 2, 0xff8800, 4);
         drawBar(graphics, (240 + font.stringWidth("开始游戏")) / 2 + 8, 298, 3, 0xff8800, 4);
      }
   }

   /**
    * Draws each decimal digit of num as a cell of the digit strip, left to right from x; negative
    * numbers draw nothing.
    */
   static void drawDigits(Graphics graphics, int num, int x, int y, int digitWidth, int digitHeight, Image img) { // 画数字
      if (num >= 0) {
         String string = String.valueOf(num);
         for (int index = 0; index < string.length(); index++)
            ImageLoader.drawDigit(graphics, index * digitWidth + x, y, digitWidth, digitHeight, Integer.parseInt(string.substring(index, index + 1)), img);
      }
   }

   /**
    * The volume bar is clipped to volumeLevel percent of its image, as on the in-game menu.
    */
   static void drawSettingsScreen(Graphics graphics) { // 游戏设置界面
      drawBackground(graphics);
      graphics.setColor(0xff00ff);
      graphics.drawString("游戏设置", 120, 35, 17);
      graphics.drawImage(ImageLoader.settingsImages[1], 120, 130, 17);
      graphics.setClip(106, 147, MusicPlayer.volumeLevel * ImageLoader.settingsImages[2].getWidth() / 100, ImageLoader.settingsImages[2].getHeight());
      graphics.drawImage(ImageLoader.settingsImages[2], 106, 147, 20);

      drawSoftKeys(graphics, 0);
   }

   static void drawFlash(Graphics graphics, int mode) {
      // Runs only after checkHit has scored a note and set flashDisplay.
      if (!flashDisplay)
         return;

      // Picks image 15, 14 or 13 for hit grades 1 to 3 and shows a quarter-height frame of it. The
      // frame changes every four ticks, so its four frames show once before display stops after
      // 16 ticks.
      ImageLoader.drawRegion(graphics, 0, ImageLoader.roleImages[16 - flashIndexMode].getHeight() / 4 * (flashCount / 4), ImageLoader.roleImages[16 - flashIndexMode].getWidth(), ImageLoader.roleImages[16 - flashIndexMode].getHeight() / 4, 38, 160, ImageLoader.roleImages[16 - flashIndexMode]);

      flashCount++;

      if (flashCount >= 16)
         flashDisplay = false;
   }

   /**
    * The first step asks whether to quit; once exitConfirmed is set, the same screen shows two
    * lines and two soft-key labels instead.
    */
   public static void drawExitScreen(Graphics graphics) {
      graphics.drawImage(ImageLoader.settingsImages[0], 120, 0, 17);
      graphics.setColor(0xffffff);
      if (GameCanvas.exitConfirmed) {
         String tips[] = {"更多精彩游戏", "尽在游戏频道"};
         for (int index = 0; index < tips.length; index++) {
            graphics.drawString(tips[index], 120, 80 + index * 22, 17);
         }
         graphics.drawString("进入", 1, 320 - font.getHeight(), 20);

         graphics.drawString("退出", 240 - font.stringWidth("退出"), 320 - font.getHeight(), 20);
         return;
      }
      graphics.drawString("是否退出游戏？", 120, 160, 17);

      graphics.drawString("是", 1, 320 - font.getHeight(), 20);

      graphics.drawString("否", 240 - font.stringWidth("否"), 320 - font.getHeight(), 20);
   }

   /**
    * Advances the counters one step on every paint, so the tally runs up on its own; handleScore
    * can complete it at once.
    */
   static void drawResultScreen(Graphics graphics) { // 游戏结果界面
      graphics.setClip(0, 0, 240, 320);
      advanceStats();

      for (int j = 0; j < 4; j++)
         graphics.drawImage(ImageLoader.resultImages[0], 60 * j, 0, 20);
      graphics.drawImage(ImageLoader.resultImages[1], 120, 7, 17);
      graphics.drawImage(ImageLoader.resultImages[6 + rankIndex], 8, 62, 20); // 等级

      for (int i = 0; i < 4; i++) {
         graphics.drawImage(ImageLoader.resultImages[2], 110, 76 + 26 * i, 20);

         // Each row shows the first quarter of one of the animation images roleImages[13] to [16].
         ImageLoader.drawRegion(graphics, 0, 0, ImageLoader.roleImages[13 + i].getWidth(), ImageLoader.roleImages[13 + i].getHeight() / 4, 116, 53 + i * 26, ImageLoader.roleImages[13 + i]);
      }

      drawDigits(graphics, statArr[0], 186, 60, ImageLoader.resultImages[5].getWidth() / 10, ImageLoader.resultImages[5].getHeight(), ImageLoader.resultImages[5]);

      drawDigits(graphics, statArr[1], 186, 86, ImageLoader.resultImages[5].getWidth() / 10, ImageLoader.resultImages[5].getHeight(), ImageLoader.resultImages[5]);

      drawDigits(graphics, statArr[2], 186, 112, ImageLoader.resultImages[5].getWidth() / 10, ImageLoader.resultImages[5].getHeight(), ImageLoader.resultImages[5]);

      drawDigits(graphics, statArr[3], 186, 138, ImageLoader.resultImages[5].getWidth() / 10, ImageLoader.resultImages[5].getHeight(), ImageLoader.resultImages[5]);

      if (heroAnim == 2 || heroAnim == 3 || heroAnim == 4 || heroAnim == 7) {
         graphics.drawImage(ImageLoader.levelImages[heroAnim], itemPosX[heroAnim] - 90, itemPosY[heroAnim], 17);
         graphics.drawImage(ImageLoader.levelImages[heroAnim + 10], itemCenterX[heroAnim] - 90, itemCenterY[heroAnim], 17);
      } else {
         graphics.drawImage(ImageLoader.levelImages[heroAnim + 10], itemCenterX[heroAnim] - 90, itemCenterY[heroAnim], 17);
         graphics.drawImage(ImageLoader.levelImages[heroAnim], itemPosX[heroAnim] - 90, itemPosY[heroAnim], 17);
      }

      graphics.drawImage(ImageLoader.resultImages[2], 110, 226, 20);
      graphics.drawImage(ImageLoader.resultImages[2], 110, 274, 20);
      graphics.drawImage(ImageLoader.resultImages[4], 176, 181, 20);
      graphics.drawImage(ImageLoader.resultImages[3], 176, 229, 20);

      // Combo and score are right-aligned to x 220 with the round's digit strip.
      drawDigits(graphics, statArr[4], 220 - (statArr[4] + "").length() * ImageLoader.roleImages[18].getWidth() / 10, 206, ImageLoader.roleImages[18].getWidth() / 10, ImageLoader.roleImages[18].getHeight(), ImageLoader.roleImages[18]);

      drawDigits(graphics, statArr[5], 220 - (statArr[5] + "").length() * ImageLoader.roleImages[18].getWidth() / 10, 252, ImageLoader.roleImages[18].getWidth() / 10, ImageLoader.roleImages[18].getHeight(), ImageLoader.roleImages[18]);
   }

   /**
    * Every hundred frames the hero moves to its next pose, wrapping to 0 after heroGrade + 1 or 9,
    * so at grade 1 it cycles 0, 1, 2. The two layers also bob in opposite directions every five
    * frames.
    */
   static void drawCharacterAnim(Graphics graphics) { // 人物动画
      graphics.setClip(0, 0, 240, 320);
      if (frameCycle(100) == 99) {
         heroAnim++;

         if (heroAnim > heroGrade + 1 || heroAnim > 9)
            heroAnim = 0;
      }
      int uAni = 0;
      int uCenterAni = 0;
      if (frameCycle(10) < 5) {
         uAni = 1;
         uCenterAni = 3;
      }

      if (heroAnim == 2 || heroAnim == 3 || heroAnim == 4 || heroAnim == 7) {
         graphics.drawImage(ImageLoader.levelImages[heroAnim], itemPosX[heroAnim] + 37, itemPosY[heroAnim] + 10 + uAni, 17);
         graphics.drawImage(ImageLoader.levelImages[heroAnim + 10], itemCenterX[heroAnim] + 37, itemCenterY[heroAnim] + 10 - uCenterAni, 17);
      } else {
         graphics.drawImage(ImageLoader.levelImages[heroAnim + 10], itemCenterX[heroAnim] + 37, itemCenterY[heroAnim] + 10 - uCenterAni, 17);
         graphics.drawImage(ImageLoader.levelImages[heroAnim], itemPosX[heroAnim] + 37, itemPosY[heroAnim] + 10 + uAni, 17);
      }
   }

   /**
    * Three images on black: the question and two labels at the bottom corners for the soft keys
    * read by handleSoundChoice.
    */
   static void drawSoundChoice(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, 240, 320);
      graphics.drawImage(ImageLoader.soundImages[0], 120, 60, 17);
      graphics.drawImage(ImageLoader.soundImages[1], 1, 308, 20);
      graphics.drawImage(ImageLoader.soundImages[2], 229, 308, 20);
   }

   // 逐字显示分页文字；endBoolean 为 1 时显示整行，为 2 时显示整页
   public static final void drawWrappedText(Graphics graphics, String str, int x, int y, int rows, int width, int space, int endBoolean, int incolor) {
      lineCap = rows; // 每页行数
      if (lineCount == 0)
         wrapText(str, font, width);
      if (endBoolean == 1)
         cursor = lineArr[cursorLine].length();
      else if (endBoolean == 2) {
         cursorLine = (lineCap - 1) + (pageCount * lineCap);
         if (cursorLine >= lineCount) {
            cursorLine = lineCount - 1;
            cursor = lineArr[cursorLine].length();
         } else {
            cursor = lineArr[cursorLine].length();
         }
      }
      // When the current line is fully shown, the reveal moves to the next line of the same page,
      // or marks the page done; running past the last line clamps to it and also marks it done.
      if (cursor >= lineArr[cursorLine].length()) {
         if (cursorLine < lineCap - 1 + (pageCount * lineCap)) {
            cursorLine++;
            cursor = 0;
         } else {
            pageDone = true;
         }
         if (cursorLine >= lineCount) {
            cursorLine = lineCount - 1;
            cursor = lineArr[cursorLine].length();
            pageDone = true;
         }
      } else {
         cursor++;
      }

      // Lines above the current row on this page are drawn whole, the current one up to cursor,
      // each first in black one pixel down and right as a shadow.
      String arrStr = lineArr[cursorLine].substring(0, cursor);
      int row = cursorLine % lineCap;
      for (int i = 0; i < row; i++) {
         drawColoredText(graphics, lineArr[i + (pageCount * lineCap)], x + 1, y + i * (font.getHeight() + space) + 1, 0x000000);
         drawColoredText(graphics, lineArr[i + (pageCount * lineCap)], x, y + i * (font.getHeight() + space), incolor);
      }
      drawColoredText(graphics, arrStr, x + 1, y + row * (font.getHeight() + space) + 1, 0x000000);
      drawColoredText(graphics, arrStr, x, y + row * (font.getHeight() + space), incolor);
   }

   /**
    * Each frame the marker moves one pixel on each axis toward the next map point. From (195, 48)
    * to (128, 38), x needs 67 frames and y 10, then 20 more frames at the point end the scene with
    * the dialog. At grade 0 the marker moves only when gameIndex is 2 and the grade stays 0 on
    * arrival; otherwise grade 0 waits 20 frames in place.
    */
   void drawTravelScene(Graphics graphics) { // 角色移动画面
      graphics.setClip(0, 0, 240, 320);
      graphics.drawImage(ImageLoader.introImages[0], 0, 0, 20); // 背景图片

      int offsetX = heroOffX[heroGrade] + travelDx;
      int destX = heroOffX[heroGrade + 1];
      int offsetY = heroOffY[heroGrade] + travelDy;
      int destY = heroOffY[heroGrade + 1];

      if (heroGrade != 0 || gameIndex == 2) {
         if (offsetX < destX) {
            travelDx++;
         }
         if (offsetX > destX) {
            travelDx--;
         }
         if (offsetY < destY) {
            travelDy++;
         }
         if (offsetY > destY) {
            travelDy--;
         }
         if (offsetX == destX && offsetY == destY) {
            arrivalTicks++;
         }
      } else {
         arrivalTicks++;
      }

      // The marker alternates between two images every three frames.
      if (frameCycle(6) < 3)
         graphics.drawImage(ImageLoader.introImages[3], heroOffX[heroGrade] + travelDx, heroOffY[heroGrade] + travelDy, 20);
      else
         graphics.drawImage(ImageLoader.introImages[4], heroOffX[heroGrade] + travelDx, heroOffY[heroGrade] + travelDy, 20);

      if (arrivalTicks >= 20) {
         if (heroGrade != 0) {
            heroGrade++;
         }
         arrivalTicks = 0;
         setState((byte) 15); // 进入对话
      }
   }

   /**
    * It cycles with frameClock, so blinking and alternating sprites follow a fixed pattern. For
    * example, frameCycle(10) < 5 is true for five frames, then false for five.
    */
   static int frameCycle(int modulus) { // 按帧计数取模
      return frameClock % modulus;
   }

   /**
    * Eight copies offset by one pixel in every direction form an outline, then the text is drawn
    * on top in color.
    */
   static void drawShadowText(Graphics graphics, String text, int x, int y, int shadowColor, int color, int anchor) { // 描边文字
      graphics.setColor(shadowColor);
      graphics.drawString(text, x + 1, y, anchor);
      graphics.drawString(text, x - 1, y, anchor);
      graphics.drawString(text, x, y - 1, anchor);
      graphics.drawString(text, x, y + 1, anchor);
      graphics.drawString(text, x + 1, y + 1, anchor);
      graphics.drawString(text, x + 1, y - 1, anchor);
      graphics.drawString(text, x - 1, y - 1, anchor);
      graphics.drawString(text, x - 1, y + 1, anchor);
      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Scores at most one note per key press. It runs only while a lane key is held and the window
    * from startFlash is open, and takes the first active note in the pool for that lane with y
    * over 230. Over 230 is bronze for 5 points, over 240 silver for 10 and over 250 gold for 20,
    * so a note at y 245 is silver. Scoring closes the window and frees the note.
    */
   static void checkHit() { // 检测音符撞击
      if (GameCanvas.leftDown || GameCanvas.middleDown || GameCanvas.rightDown) {
         if (!flashActive) {
            return;
         }
         int mode = -1;
         // When several lanes are held at once, the later test wins, so rightDown (mode 2) takes
         // priority over middleDown and leftDown.
         if (GameCanvas.leftDown)
            mode = 0;
         if (GameCanvas.middleDown)
            mode = 1;
         if (GameCanvas.rightDown)
            mode = 2;

         for (int index = 0; index < itemList.length; index++) {
            if (itemList[index].active && itemList[index].type == mode && itemList[index].y > 230) {
               flashIndexMode = 1;
               if (itemList[index].y > 240) {
                  flashIndexMode = 2;
                  if (itemList[index].y > 250) {
                     flashIndexMode = 3;
                  }
               }
               switch (flashIndexMode) {
               case 1:
                  scoreAcc += 5;
                  bronzeCount++;
                  break;
               case 2:
                  scoreAcc += 10;
                  silverCount++;
                  break;
               case 3:
                  scoreAcc += 20;
                  goldCount++;
                  break;
               default:
                  break;
               }
               switch (mode) {
               case 0:
                  showLeft = true;
                  break;
               case 1:
                  showMiddle = true;
                  break;
               case 2:
                  showRight = true;
                  break;
               default:
                  break;
               }
               comboCount++;
               flashDisplay = true;
               flashCount = 0;
               itemList[index].active = false;
               flashActive = false;
               energy += 5;
               if (energy >= 100) {
                  energy = 100;
               }
               return;
            }
         }
      }
   }

   // 按键码转为游戏内动作码
   protected byte keyToAction(int key) {
      // Maps raw key codes to the action codes the handlers read: 1 to 4 for up, down, left and
      // right, also keys 2, 8, 4 and 6; 5 for select; 6 for the right soft key; 7 to 14 for other
      // number keys, star and pound; 0 for anything else.
      switch (key) {
      case KEY_SOFT_RIGHT:
         return 6;
      case KEY_SOFT_LEFT:
      case KEY_CENTER:
      case KEY_NUM5:
         return 5;
      case KEY_RIGHT:
      case KEY_NUM6:
         return 4;
      case KEY_LEFT:
      case KEY_NUM4:
         return 3;
      case KEY_DOWN:
      case KEY_NUM8:
         return 2;
      case KEY_UP:
      case KEY_NUM2:
         return 1;
      case KEY_POUND:
         return 11;
      case KEY_STAR:
         return 12;
      case KEY_NUM0:
         return 7;
      case KEY_NUM1:
         return 8;
      case KEY_NUM3:
         return 9;
      case KEY_NUM7:
         return 13;
      case KEY_NUM9:
         return 14;
      default:
         return 0;
      }
   }

   // 取出下一句对话；每句第二个字符表示说话的角色
   public static String nextDialogLine() {
      // The speaker comes from the second character: 'a' to 'z' give 0 to 25 and 'A' to 'H' give
      // 26 to 33, since 'A' is 65 and 39 is subtracted, so 'c' selects speaker 2. Any other
      // character leaves the previous speaker. An empty body returns the empty body itself.
      String s = null;
      for (int i = 0; i < dialogBody.length(); i++) {
         if (dialogBody.charAt(1) >= 'a' && dialogBody.charAt(1) <= 'z')
            charCode = dialogBody.charAt(1) - 'a';
         else if (dialogBody.charAt(1) >= 'A' && dialogBody.charAt(1) <= 'H')
            charCode = dialogBody.charAt(1) - 39;
         heroChoice = charCode;
         // A line ends at a newline: the text after the two header characters is returned, and the
         // rest is kept for the next call. Where the last line has no newline, its text after the
         // header is returned and the body is cleared.
         if (dialogBody.charAt(i) == '\n') {
            s = dialogBody.substring(2, i);
            dialogBody = dialogBody.substring(i + 1);
            break;
         }
         if (i == dialogBody.length() - 1) {
            s = dialogBody.substring(2);
            dialogBody = "";
            break;
         }
      }
      return s == null ? dialogBody : s;
   }

   // 按宽度拆分文字到 lineArr，跨行的颜色标记在下一行补上
   public static void wrapText(String str, Font data, int width) {
      // Appends lines to lineArr from index lineCount, so resetGameData clears it first. A line
      // ends at a newline when the text before it fits, otherwise at the longest prefix whose
      // visible width by measureText is within width: if 12-pixel characters fill 190 pixels, 15
      // fit and a 16th would make 192.
      String string = str;
      int start = 1;
      while (!string.equals("")) {
         int indexN = string.indexOf("\n");
         if (indexN > 0 && measureText(string.substring(0, indexN - 1)) >= width)
            indexN = -1;
         int dir;
         if (indexN == -1) {
            if (start > string.length())
               indexN = string.length();
            else {
               indexN = start;
               if (measureText(string.substring(0, indexN)) > width)
                  dir = -1;
               else
                  dir = 1;
               if (indexN < string.length()) {
                  while (true) {
                     if (measureText(string.substring(0, indexN)) <= width && measureText(string.substring(0, indexN + 1)) > width)
                        break;
                     indexN += dir;
                     if (indexN == string.length())
                        break;
                  }
               }
            }
         }
         start = indexN;
         lineCount++;
         lineArr[lineCount - 1] = string.substring(0, indexN);
         // A colour opened on this line and not closed, apart from a bracket marker at its first
         // character, is prepended to the rest of the text so the colour carries over to the next
         // line.
         boolean angleOpen = false, squareOpen = false, roundOpen = false, curlyOpen = false;
         for (int i2 = 0; i2 < lineArr[lineCount - 1].length(); i2++) {
            if (lineArr[lineCount - 1].charAt(i2) == '<') {
               if (i2 != 0)
                  angleOpen = true;
            }
            if (lineArr[lineCount - 1].charAt(i2) == '>') {
               if (angleOpen)
                  angleOpen = false;
            }
            if (lineArr[lineCount - 1].charAt(i2) == '[') {
               if (i2 != 0)
                  squareOpen = true;
            }
            if (lineArr[lineCount - 1].charAt(i2) == ']') {
               if (squareOpen)
                  squareOpen = false;
            }
            if (lineArr[lineCount - 1].charAt(i2) == '(') {
               if (i2 != 0)
                  roundOpen = true;
            }
            if (lineArr[lineCount - 1].charAt(i2) == ')') {
               if (roundOpen)
                  roundOpen = false;
            }
            if (lineArr[lineCount - 1].charAt(i2) == '{') {
               curlyOpen = true;
            }
            if (lineArr[lineCount - 1].charAt(i2) == '}') {
               if (curlyOpen)
                  curlyOpen = false;
            }
         }

         if (indexN == string.length()) {
            string = "";
         } else {
            string = string.substring(indexN);

            start = 1;

            if (angleOpen)
               string = "<" + string;
            if (squareOpen)
               string = "[" + string;
            if (roundOpen)
               string = "(" + string;
            if (curlyOpen)
               string = "{" + string;

            // A newline left at the start of the remaining text is dropped, so it does not open an
            // empty line.
            if (string.substring(0, 1).equals("\n"))
               string = string.substring(1);
         }
      }
   }

   /**
    * When the screen is hidden, the game pauses; any key resumes it through updateState. A round's
    * clock stands still while it is paused.
    */
   public void hideNotify() {
      // pauseTime is taken only on the first hide during a round, so hiding twice before resuming
      // does not shorten the paused span.
      if (mainState == 3 && !pauseFlag)
         pauseTime = System.currentTimeMillis();
      pauseFlag = true;
      MusicPlayer.stopMusic(false);
   }

   /**
    * Starts a dialog: the whole script entry goes into dialogBody and its first line is cut off as
    * the caption.
    */
   public static void loadDialog(int index) {
      dialogActive = true;
      dialogCode = index;
      dialogBody = StoryScript.dialogueLines[dialogCode];
      dialogCaption = nextDialogLine();
   }

   /**
    * Prepares a new round and enters state 3 directly, also when called from handleSlide; the
    * countdown, energy, remaining ticks and every score counter start fresh, and all notes are
    * freed.
    */
   static void resetGame() {
      clockPending = true;
      remainTicks = 50;
      finished = false; // 游戏结束标志
      energy = 50; // 能量
      delayTicks = 75;
      mainState = 3;
      for (int index = 0; index < itemList.length; index++) {
         itemList[index].active = false;
         flashIndexMode = -1;
      }
      GameCanvas.rankIndex = 0; // 等级
      scoreAcc = 0; // 分数
      comboCount = 0;
      bestCombo = 0;
      goldCount = 0;
      silverCount = 0;
      bronzeCount = 0;
      missCount = 0;
   }

   protected void updateState() {
      // Action codes move through a small pipeline. keyPressed writes the same code into slots 2
      // and 3. Slot 2 is shifted into slot 1 and then cleared, so a press is seen in slot 1 for
      // exactly one update. Slot 3 keeps its value until the key is released.
      // keyPressed runs on the event thread, so the shift and the clearing are kept from it.
      synchronized (keyHistory) {
         keyHistory[1] = keyHistory[2];
         keyHistory[0] = keyHistory[3];
         keyHistory[2] = 0;
      }
      // While paused, the first new key only resumes: beginTime moves forward by the paused time,
      // so a round paused after 10 s and resumed 5 s later still counts 10 s elapsed, and the key
      // is not passed on.
      if (pauseFlag) { // 暂停时任意键恢复
         if (keyHistory[1] != 0) {
            if (mainState == 3)
               beginTime += System.currentTimeMillis() - pauseTime;
            pauseFlag = false;
            MusicPlayer.resumeMusic();
         }
         return;
      }
      // A failing handler is reported and skipped so the game loop keeps running.
      try {
         switch (mainState) {
         case 1:
            if (keyHistory[1] != 0) {
               setState((byte) 2);
            }
            break;
         case 2:
            handleMainMenu(keyHistory[1]);
            break;
         case 3:
            handleRoundKey(keyHistory[1]);
            break;
         case 6:
            handleScroll(keyHistory[1]);
            break;
         case 7:
            if (keyHistory[1] == 6)
               setState((byte) 2);
            break;
         case 8:
            handleVolume(keyHistory[1]);
            break;
         case 11:
            handleLevelMenu(keyHistory[1]);
            break;
         case 12:
            handleSlide(keyHistory[1]);
            break;
         case 13:
            handleGameMenu(keyHistory[1]);
            break;
         case 14:
            handleScore(keyHistory[1]);
            break;
         case 15:
            handleConfirm(keyHistory[1]);
            break;
         case 17:
            handleSoundChoice(keyHistory[1]);
            break;
         case 18:
            handleBackConfirm(keyHistory[1]);
            break;
         case 19:
            handleExit(keyHistory[1]);
            break;
         default:
            break;
         }
      } catch (Exception ex) {
         System.out.println("input error , ex = " + ex + " mainState = " + mainState);
      }
   }

   /**
    * Select returns to the main menu and restarts the music; the right soft key goes back to the
    * in-game menu.
    */
   void handleBackConfirm(int i) { // 返回主菜单确认
      if (i == 5) {
         MusicPlayer.resumeMusic();
         setState((byte) 2);
      }
      if (i == 6) {
         setState((byte) 13);
      }
   }

   /**
    * Select and pound (action 11) page the dialog. Select first reveals the rest of the page, then
    * turns to the next page, and on the last line loads the next script line; pound reveals the
    * page and ends the whole dialog at once. After the dialog, index 19 leads to the main menu, an
    * even index to the loading screen and round, and an odd one to the travel scene.
    */
   void handleConfirm(int callType) { // 对话翻页
      if ((callType == 5 || callType == 11) && dialogActive) {
         if (pageDone) {
            // With three lines and two per page, lineCount / lineCap is 1, so page 0 can turn to
            // page 1 and page 1 cannot turn further.
            if (lineCount != -1 && pageCount < lineCount / lineCap) {
               pageCount++;
               pageDone = false;
            }
         } else {
            if (lineCount <= lineCap * (pageCount + 1))
               cursorLine = lineCount - 1;
            else
               cursorLine = lineCap * (pageCount + 1) - 1;

            cursor = lineArr[cursorLine].length();

            if (callType != 11)
               return;
         }

         if (cursorLine == lineCount - 1 || callType == 11) {
            if (!isTextEmpty() && callType != 11) {
               dialogCaption = nextDialogLine();
            } else {
               dialogActive = false;
               if (gameIndex == 19) {
                  setState((byte) 2);
               } else {
                  if (gameIndex % 2 == 0) {
                     // heroGrade leaves 0 only here, after dialog 2. drawTravelScene increases the
                     // grade only once it is non-zero.
                     if (gameIndex == 2 && heroGrade == 0) {
                        heroGrade = 1;
                     }
                     setState((byte) 5);
                  } else {
                     setState((byte) 16);
                  }
                  gameIndex++;
               }
            }
            // Paging is cleared after each line or at the dialog's end so the next caption is
            // wrapped from scratch.
            resetGameData();
         }
      }
   }

   /**
    * Keys are ignored until the panels finish sliding in; select on the first option restarts the
    * round with resetGame, on the second goes to the main menu.
    */
   void handleSlide(int i) {
      if (slideAmount < SLIDE_WIDTH)
         return;

      switch (i) {
      case 1:
         slideIndex = ImageLoader.prevIndexOrMin(0, 1, slideIndex);
         break;

      case 2:
         slideIndex = ImageLoader.nextIndexOrMax(0, 1, slideIndex);
         break;

      case 5:
         if (slideIndex == 0) {
            resetGame();
            break;
         }
         setState((byte) 2);
         break;

      default:
         break;
      }
   }

   /**
    * Up, down, 2 and 8 play the middle lane; left, 4, 1 and 7 the left; right, 6, 3 and 9 the
    * right. Each press marks the lane held, opens a judging window and starts the key animation.
    */
   void handleRoundKey(int i) { // 游戏中按键
      switch (i) {
      case 1:
      case 2:
         GameCanvas.middleDown = true;
         startFlash();
         middleFlashTimer = 3;
         break;

      case 3:
      case 8:
      case 13:
         GameCanvas.leftDown = true;
         startFlash();
         leftFlashTimer = 3;
         break;

      case 4:
      case 9:
      case 14:
         GameCanvas.rightDown = true;
         startFlash();
         rightFlashTimer = 3;
         break;

      case 5:
         // The left soft key, fire and key 5 map to action 5. The raw keyCode separates them: the
         // left soft key opens the in-game menu, and 5 plays the middle lane.
         if (keyCode == KEY_SOFT_LEFT) {
            pauseTime = System.currentTimeMillis();
            setState((byte) 13);
         }
         if (keyCode == KEY_NUM5) { // 键盘5
            GameCanvas.middleDown = true;
            startFlash();
            middleFlashTimer = 3;
         }
         break;

      default:
         break;
      }
   }

   /**
    * Left and right change the volume by 17 only on row 0, clamped to 0 to 100: 68 goes to 85,
    * then to 100 instead of 102. Resuming, by select on row 1 or the right soft key, adds the time
    * spent in the menu to beginTime so the round clock leaves it out.
    */
   void handleGameMenu(int i) { // 游戏中设置
      switch (i) {
      case 1:
         gameMenuIndex = ImageLoader.nextIndexOrMax(0, 2, gameMenuIndex);
         break;

      case 2:
         gameMenuIndex = ImageLoader.prevIndexOrMin(0, 2, gameMenuIndex);
         break;

      case 3:
         if (gameMenuIndex == 0) {
            MusicPlayer.volumeLevel -= 17;

            if (MusicPlayer.volumeLevel >= 100) {
               MusicPlayer.volumeLevel = 100;
            }
            if (MusicPlayer.volumeLevel <= 0) {
               MusicPlayer.volumeLevel = 0;
            }
         }
         break;

      case 4:
         if (gameMenuIndex == 0) {
            MusicPlayer.volumeLevel += 17;

            if (MusicPlayer.volumeLevel >= 100) {
               MusicPlayer.volumeLevel = 100;
            }
            if (MusicPlayer.volumeLevel <= 0) {
               MusicPlayer.volumeLevel = 0;
            }
         }
         break;

      case 5:
         switch (gameMenuIndex) {
         case 1: // 游戏继续
            beginTime += System.currentTimeMillis() - pauseTime;
            mainState = 3;
            // Select on row 1 also applies the new volume to the player before resuming.
            MusicPlayer.volumeControl.setLevel(MusicPlayer.volumeLevel);
            MusicPlayer.resumeMusic();
            return;

         case 2:
            setState((byte) 18);
            return;

         default:
            return;
         }

      case 6:
         beginTime += System.currentTimeMillis() - pauseTime;
         MusicPlayer.resumeMusic();
         mainState = 3;
         break;

      default:
         break;
      }
   }

   /**
    * Up or left shows the previous page, down or right the next, clamped to 0 and helpEnd.
    */
   void handleScroll(int i) { // 帮助翻页
      switch (i) {
      case 1:
      case 3:
         GameCanvas.helpIndex--;
         if (GameCanvas.helpIndex < 0)
            GameCanvas.helpIndex = 0;
         break;

      case 2:
      case 4:
         GameCanvas.helpIndex++;
         if (GameCanvas.helpIndex > helpEnd)
            GameCanvas.helpIndex = helpEnd;
         break;

      case 6:
         setState((byte) 2);
         break;

      default:
         break;
      }
   }

   /**
    * Select starts the story from dialog 0 and grade 0 with the travel scene; the cursor position
    * is not read here.
    */
   void handleLevelMenu(int i) {
      switch (i) {
      case 1:
         GameCanvas.menuCursor = ImageLoader.nextIndexOrMax(0, 2, GameCanvas.menuCursor);
         break;

      case 2:
         GameCanvas.menuCursor = ImageLoader.prevIndexOrMin(0, 2, GameCanvas.menuCursor);
         break;

      case 5:
         gameIndex = 0;
         heroGrade = 0;
         setState((byte) 16);
         break;

      case 6:
         setState((byte) 2);
         break;

      default:
         break;
      }
   }

   /**
    * Up or left and down or right move through the five entries. Start goes to the level menu once
    * activated is set; when it is not, MidletListener.sdk.activate must return true first, and the
    * flag is then saved. Quit calls showMenu and opens the exit screen.
    */
   void handleMainMenu(int i) { // 游戏主菜单
      switch (i) {
      case 1:
      case 3:
         mainChoice = ImageLoader.nextIndexOrMax(0, 4, mainChoice);
         break;
      case 2:
      case 4:
         mainChoice = ImageLoader.prevIndexOrMin(0, 4, mainChoice);
         break;
      case 5:
         switch (mainChoice) {
         case 0:
            if (!activated) {
               if (MidletListener.sdk.activate(MIDlet1.instance, MIDlet1.menu, 4, "正版激活", 0)) {
                  setState((byte) 11);
                  activated = true;
                  saveActivation("yinyue");
               }
               break;
            }
            setState((byte) 11);
            break;

         case 1:
            setState((byte) 8);
            break;

         case 2:
            setState((byte) 6);
            break;

         case 3:
            setState((byte) 7);
            break;

         case 4:
            MidletListener.sdk.showMenu(MIDlet1.instance);
            setState((byte) 19);
            break;

         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Left and right change the volume by 17 through MusicPlayer.adjustVolume, with the result
    * capped at 100 on the way up; select or the right soft key returns to the main menu.
    */
   void handleVolume(int i) { // 调节音量
      switch (i) {
      case 3:
         MusicPlayer.adjustVolume(-17);
         if (MusicPlayer.volumeLevel == 0)
            MusicPlayer.volumeLevel = 0;
         break;

      case 4:
         if (MusicPlayer.volumeLevel == 0) {
         }
         MusicPlayer.adjustVolume(17);
         if (MusicPlayer.volumeLevel >= 100) {
            MusicPlayer.volumeLevel = 100;
         }
         break;

      case 5:
      case 6:
         setState((byte) 2);
         break;

      default:
         break;
      }
   }

   /**
    * In the first step select moves to the second step and the right soft key returns to the main
    * menu. In the second step select opens a web page through openWebsite and the right soft key
    * does not; both then stop the music and set mainState to -1, which ends the run loop. Other
    * keys are ignored.
    */
   void handleExit(int i) { // 退出游戏
      if (exitConfirmed) {
         switch (i) {
         case 5:
            openWebsite("02");
            break;

         case 6:
            break;

         default:
            return;
         }
         MusicPlayer.stopMusic(true);
         mainState = -1;
      } else {
         switch (i) {
         case 5: // 点击是
            exitConfirmed = true;
            break;

         case 6: // 点击否
            mainState = 2;
            GameCanvas.exitConfirmed = false;
            break;

         default:
            break;
         }
      }
   }

   /**
    * Select or the right soft key completes the tally at once if it is still running; the next
    * press goes on to the dialog.
    */
   void handleScore(int i) {
      if (i == 5 || i == 6) {
         if (!advanceStats()) {
            if (GameCanvas.statArr[0] != goldCount)
               GameCanvas.statArr[0] = goldCount;

            if (GameCanvas.statArr[1] != silverCount)
               GameCanvas.statArr[1] = silverCount;

            if (GameCanvas.statArr[2] != bronzeCount)
               GameCanvas.statArr[2] = bronzeCount;

            if (GameCanvas.statArr[3] != missCount)
               GameCanvas.statArr[3] = missCount;

            if (GameCanvas.statArr[4] != comboCount)
               GameCanvas.statArr[4] = comboCount;

            if (GameCanvas.statArr[5] != scoreAcc)
               GameCanvas.statArr[5] = scoreAcc;
            return;
         }
         setState((byte) 15);
      }
   }

   /**
    * Select turns sound on at volume 68 and the right soft key turns it off at 0; both start music
    * 0 and move to the press-any screen.
    */
   void handleSoundChoice(int i) { // 选择是否开启声音
      if (i == 5) {
         MusicPlayer.volumeLevel = 68;
         MusicPlayer.playMusic(0);
         setState((byte) 1);
      }
      if (i == 6) {
         MusicPlayer.volumeLevel = 0;
         MusicPlayer.playMusic(0);
         setState((byte) 1);
      }
   }

   /**
    * The rank is a weighted hit share. For example, goldCount 10, silverCount 5, bronzeCount 5 and
    * missCount 1 give 45/(45+20) ≈ 69, which is rank 2. At 85 or more the rank is 0; at 70 or more
    * it is 1. If every term is zero the division is 0/0 on doubles, and the result falls to rank
    * 2.
    */
   static void computeRank() { // 计算等级
      int percent = roundToInt((double) (goldCount * 3 + silverCount * 2 + bronzeCount) / (goldCount * 3 + silverCount * 2 + bronzeCount + missCount * 20) * 100.0);
      if (percent >= 85)
         rankIndex = 0;
      else if (percent >= 70)
         rankIndex = 1;
      else
         rankIndex = 2;
   }

   /**
    * Records the raw code for handleRoundKey and writes the action into slots 2 and 3 under the
    * same lock updateState uses.
    */
   public void keyPressed(int kCode) {
      keyCode = kCode;
      synchronized (keyHistory) {
         keyHistory[2] = keyHistory[3] = keyToAction(kCode);
      }
   }

   /**
    * Any release clears all three lanes and flashBusy, so the next press can open a new judging
    * window.
    */
   public void keyReleased(int releasedCode) {
      keyHistory[3] = 0;
      GameCanvas.leftDown = false;
      GameCanvas.middleDown = false;
      GameCanvas.rightDown = false;
      flashBusy = false;
   }

   /**
    * Asks the platform through the MIDlet to open a fixed web address; a
    * ConnectionNotFoundException is printed and the exit goes on.
    */
   public static void openWebsite(String cpid) {
      try {
         MIDlet1.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
      } catch (ConnectionNotFoundException ex) {
         System.out.println("访问网站出错" + ex);
      }
   }

   public void paint(Graphics graphics) {
      graphics.setFont(font);
      // The pause notice replaces every screen while pauseFlag is set.
      if (pauseFlag) { // 暂停标记
         graphics.setClip(0, 0, 240, 320);
         graphics.setColor(0x000000);
         graphics.fillRect(0, 0, 240, 320);
         graphics.setColor(0xffffff);
         graphics.drawString("暂停中，按任意键继续", 120, 106, 17);
         return;
      }

      switch (mainState) {
      case 0:
         drawBlankScreen(graphics);
         break;
      case 1:
         drawPressAnyKey(graphics);
         break;
      case 2:
         drawStartMenu(graphics);
         break;
      case 3:
         drawGameHud(graphics);
         break;
      case 5:
         drawLoading(graphics);
         break;
      case 6:
         drawHelpScreen(graphics);
         break;
      case 7:
         drawAboutScreen(graphics);
         break;
      case 8:
         drawSettingsScreen(graphics);
         break;
      case 11:
         drawLevelMenu(graphics);
         break;
      case 12:
         drawSlideMenu(graphics);
         break;
      case 13:
         drawGameMenu(graphics);
         break;
      case 14:
         drawResultScreen(graphics);
         break;
      case 15:
         drawDialog(graphics);
         break;
      case 16:
         drawTravelScene(graphics);
         break;
      case 17:
         drawSoundChoice(graphics);
         break;
      case 18:
         drawBackConfirm(graphics);
         break;
      case 19:
         drawExitScreen(graphics);
         break;
      default:
         break;
      }
   }

   /**
    * Reads a boolean from record 1 of the named store without creating the store; a missing store
    * or record throws, which leaves activated false and returns false.
    */
   static boolean loadActivation(String nm) { // 读取游戏激活的信息
      DataInputStream dis = null;
      ByteArrayInputStream bis = null;
      try {
         RecordStore rs = RecordStore.openRecordStore(nm, false);
         if (rs == null)
            return false;
         bis = new ByteArrayInputStream(rs.getRecord(1));
         dis = new DataInputStream(bis);
         activated = dis.readBoolean();
         bis.close();
         dis.close();
         rs.closeRecordStore();
      } catch (Exception e) {
         activated = false;
         System.err.println("读正版激活 err: " + e);
         return false;
      }
      return true;
   }

   /**
    * Each pass lasts at least 50 ms: after the work the loop spins until the deadline taken at its
    * start. An exception ends only the current pass; when mainState becomes -1 the loop ends and
    * MIDlet1.exit is called.
    */
   public void run() {
      while (mainState != -1) {
         try {
            long frameEnd = System.currentTimeMillis() + 50L;

            updateState();
            updateFrame();
            this.repaint();
            this.serviceRepaints();

            while (frameEnd > System.currentTimeMillis()) { // 每帧至少50毫秒
            }
         } catch (Exception ex) {
            System.out.println(" run er : " + ex);
         }
      }
      MIDlet1.exit();
   }

   /**
    * Writes activated as one boolean into record 1 of the named store, creating the store if
    * needed and adding the record when it is empty; on failure activated is cleared and false is
    * returned.
    */
   static boolean saveActivation(String nm) { // 保存游戏激活信息
      System.out.println("正版激活");
      DataOutputStream outDs = null;
      ByteArrayOutputStream bos = null;
      try {
         bos = new ByteArrayOutputStream();
         outDs = new DataOutputStream(bos);
         outDs.writeBoolean(activated);
         byte[] inf = bos.toByteArray();
         bos.close();
         outDs.close();

         RecordStore rs = RecordStore.openRecordStore(nm, true);
         if (rs.getNumRecords() == 0)
            rs.addRecord(inf, 0, inf.length);
         else
            rs.setRecord(1, inf, 0, inf.length);
         rs.closeRecordStore();
      } catch (Exception e) {
         System.out.println("正版激活 err--------" + e);
         activated = false;
         return false;
      }
      return true;
   }

   /**
    * flashBusy stays set until keyReleased, so holding a key keeps one window, and pressing a
    * second lane key before releasing opens none.
    */
   static void startFlash() { // 每次按下只触发一次判定
      if (flashBusy) {
         return;
      }
      flashActive = true;
      flashCountdown = 1;
      flashBusy = true;
   }

   /**
    * Adds the widths of all characters except the eight colour markers, so "<ab>" measures as
    * "ab".
    */
   static int measureText(String str) { // 计算文字宽度，忽略颜色标记
      int measureWidth = 0;
      char[] chs = str.toCharArray();
      for (int index = 0; index < chs.length; index++)
         if (!(chs[index] == '{' || chs[index] == '}' || chs[index] == '<' || chs[index] == '>' || chs[index] == '[' || chs[index] == ']' || chs[index] == '(' || chs[index] == ')'))
            measureWidth += font.charWidth(chs[index]);
      return measureWidth;
   }

   /**
    * Draws size lines of growing length from the point x, y: direction 0 points up, 1 down, 2 left
    * and 3 right. The help screen uses 1, and the start menu uses 2 and 3 on either side of its
    * entry.
    */
   static void drawBar(Graphics graphics, int x, int y, int direction, int color, int size) { // 画三角箭头
      graphics.setColor(color);
      switch (direction) {
      case 0:
         for (int index = 0; index < size; index++)
            graphics.drawLine(x - index, y + index, x + index, y + index);
         break;
      case 1:
         for (int index = 0; index < size; index++)
            graphics.drawLine(x - index, y - index, x + index, y - index);
         break;
      case 2:
         graphics.setColor(color);
         for (int index = 0; index < size; index++)
            graphics.drawLine(x + index, y - index, x + index, y + index);
         break;
      case 3:
         graphics.setColor(color);
         for (int index = 0; index < size; index++)
            graphics.drawLine(x - index, y - index, x - index, y + index);
         break;
      default:
         break;
      }
   }

   /**
    * Only the splash screen and the round have per-frame logic; the other screens change only
    * through input or drawing.
    */
   void updateFrame() {
      frameClock++;
      switch (mainState) {
      case 0:
         updateIntro();
         break;
      case 3:
         if (!pauseFlag) // 暂停时本局不走
            updateTimer();
         break;
      default:
         break;
      }
   }

   void updateTimer() {
      delayTicks--; // 开局倒数
      // Music and the round clock start together, once, on the first tick after the countdown
      // reaches zero. clockPending prevents a restart on later ticks.
      if (delayTicks <= 0) {
         delayTicks = 0;
         if (clockPending) {
            MusicPlayer.playMusic(0);
            beginTime = System.currentTimeMillis();
            clockPending = false;
         }
      }
      // No notes spawn or score until the countdown has ended.
      if (delayTicks > 0) {
         return;
      }
      long now = System.currentTimeMillis();

      // One random draw per frame may spawn a note in lane 0, 1 or 2.
      int aniType = randomTarget();

      if (aniType >= 0 && aniType <= 2) { // 选出左、中、右的音符
         for (int index = 0; index < itemList.length; index++) {
            if (!itemList[index].active) {
               itemList[index].setLane(aniType);
               break;
            }
         }
      }

      checkHit(); // 检测音符撞击

      // Running out of energy switches to the slide menu, state 12.
      if (energy <= 0) {
         setState((byte) 12);
      }

      // The limit is 100000 ms of round time, that is 100 s. While any note is still falling the
      // method returns here, so the 50-tick wind-down starts only after the last note is gone.
      if (now - beginTime >= 100000L) { // 时间到且无下落中的音符时结束
         for (int index = 0; index < itemList.length; index++) {
            if (itemList[index].active)
               return;
         }
         finished = true;
      }

      if (finished) {
         remainTicks--;
      }

      if (remainTicks <= 0) {
         setState((byte) 14);
      }
   }

   /**
    * After 70 passes, at least 3.5 s at 50 ms each, the splash gives way to the sound choice
    * screen.
    */
   void updateIntro() {
      introCount++;

      if (introCount >= 70) {
         setState((byte) 17);
      }
   }
}
