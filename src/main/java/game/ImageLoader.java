/*
 * Keeps the game's images in static fields shared across the program, loads PNG resources by
 * folder index, and supplies drawing helpers that clip to a 240 by 320 screen, plus text wrapping
 * and cursor stepping helpers. Run on a background thread via startLoading, it loads the level
 * background and fills the role and level arrays, then sets introFinished once done. Most drawing
 * helpers set the clip to the target area, draw, then restore the full-screen clip; drawSprite
 * leaves its clip in place.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageLoader implements Runnable {

    static Image backgroundImage;
    static Image backImage;
    static Image lightImage;
    static Image splashImage;
    static Image dialogFrame;
    static Image[] soundImages = new Image[3];
    static Image[] emptyImages = new Image[1];
    static Image[] roleImages = new Image[31];
    static Image[] levelImages = new Image[20];
    static Image[] menuImages = new Image[5];
    static Image[] introImages = new Image[5];
    static Image[] slideImages = new Image[7];
    static Image[] resultImages = new Image[9];
    static Image[] gameImages = new Image[2];
    static Image[] settingsImages = new Image[3];
    static Image gameBackImage;
    static Image lightImage2;
    static Image dialogBack;
    /**
     * Set true only after run has loaded every image it handles.
     */
    static boolean introFinished;
    /**
     * Static, so each new loader replaces the canvas held by earlier ones.
     */
    static GameCanvas game;

    public ImageLoader(GameCanvas gameCanvas) {
        game = gameCanvas;
    }

    /**
     * Returns how many characters of S start one line no wider than maxWidth, or 0 when the whole
     * string fits with no break character. A break character at index i returns i+1, so "ab\ncd"
     * with ch '\n' gives 3. Overflow at index i returns i (1 when i is 0); with flag set it first
     * backs up to the last character below '0' or at or above '\200', such as a space or CJK
     * character, so runs of digits and ASCII letters are not split.
     */
    static int measureLine(String S, Font font, int maxWidth, char ch, boolean flag) {
        int last_idx = 0;
        int width = 0;
        for (int i = 0; i < S.length(); i++) {
            if (S.charAt(i) == ch) {
                return last_idx + (i == 0 ? 1 : 2);
            }
            width += font.charWidth(S.charAt(i));
            if (width > maxWidth) {
                if (flag) {
                    for (int j = last_idx; j >= 0; j--) {
                        if (S.charAt(j) < '0' || S.charAt(j) >= '\200') {
                            last_idx = j;
                            break;
                        }
                    }
                }
                return last_idx + 1;
            }
            last_idx = i;
        }
        return 0;
    }

    /**
     * Builds /res/<folder>/<name>.png from the folder index, so id 6 and name "3" give
     * /res/game/3.png; an IOException is printed and yields null, while an id outside 0 to 13
     * throws and is not caught here.
     */
    static Image loadImage(int id, String name) {
        try {
            String dirs[] = {"", "anykey/",
                "mainmenu/", // 2 menu
                "logo/", "music_select/", // 4 music select
                "gameback/", // 5 game background
                "game/",
                "loading/", "role/", "level/", "fail/", // 10 fail
                "gamemenu/", //11game menu
                "result/", //12 result
            	"backCartoon/",//13 动画

            };
            name = "/res/" + dirs[id] + name + ".png";
            return Image.createImage("".getClass().getResourceAsStream(name));
        } catch (IOException e) {
            System.out.println("createImage er name = " + name + " ex = " + e);
        }
        return null;
    }

    /**
     * Draws the sourceW by sourceH block at (sourceX, sourceY) of img at (destX, destY) by
     * clipping to the destination and offsetting the whole image, then resets the clip to the full
     * screen; anchor 20 is TOP|LEFT.
     */
    static void drawRegion(Graphics g, int sourceX, int sourceY, int sourceW,
            int sourceH, int destX, int destY, Image img) {
        g.setClip(destX, destY, sourceW, sourceH);
        g.drawImage(img, destX - sourceX, destY - sourceY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * frame holds x, y, width and height of the sprite inside img. Mode 0 draws by clip and
     * offset; modes 1, 2 and 3 use drawRegion with transforms 2, 1 and 3, that is mirror, vertical
     * mirror and 180-degree rotation; any other mode draws nothing.
     */
    static void drawSprite(Graphics g, short frame[], int x, int y, int i, Image img) {
        int spriteX = frame[0];
        int spriteY = frame[1];
        int spriteW = frame[2];
        int spriteH = frame[3];
        g.setClip(x, y, spriteW, spriteH);
        switch (i) {
            default:
                break;

            case 0: // '\0'
                g.drawImage(img, x - spriteX, y - spriteY, 20);
                break;

            case 1: // '\001'
                g.clipRect(x, y, spriteW, spriteH);
                g.drawRegion(img, spriteX, spriteY, spriteW, spriteH, 2, x, y, 20);
                break;

            case 2: // '\002'
                g.clipRect(x, y, spriteW, spriteH);
                g.drawRegion(img, spriteX, spriteY, spriteW, spriteH, 1, x, y, 20);
                break;

            case 3: // '\003'
                g.clipRect(x, y, spriteW, spriteH);
                g.drawRegion(img, spriteX, spriteY, spriteW, spriteH, 3, x, y, 20);
                break;
        }
    }

    /**
     * Treats img as a grid of tileW by tileH cells counted row by row; a 100-pixel-wide image with
     * 10-pixel tiles holds 10 per row, so index 23 is column 3 of row 2.
     */
    static void drawDigit(Graphics g, int x, int y, int tileW, int tileH, int index, Image img) {
        int imgW = img.getWidth();
        int j = imgW / tileW;
        g.setClip(x, y, tileW, tileH);
        g.drawImage(img, x - (index % j) * tileW, y - (index / j) * tileH, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Like the first drawRegion but with a mode: 0 draws by clip and offset, 1 to 3 pass the mode
     * itself as the transform, so modes 1 and 2 flip the opposite way from drawSprite's modes 1
     * and 2.
     */
    static void drawRegion(Graphics g, int sourceX, int sourceY, int sourceW,
            int sourceH, int destX, int destY, Image img, int i) {
        g.setClip(destX, destY, sourceW, sourceH);
        g.clipRect(destX, destY, sourceW, sourceH);
        switch (i) {
            default:
                break;

            case 0: // '\0'
                g.drawImage(img, destX - sourceX, destY - sourceY, 20);
                break;

            case 1: // '\001'
                g.drawRegion(img, sourceX, sourceY, sourceW, sourceH, 1, destX, destY, 20);
                break;

            case 2: // '\002'
                g.drawRegion(img, sourceX, sourceY, sourceW, sourceH, 2, destX, destY, 20);
                break;

            case 3: // '\003'
                g.drawRegion(img, sourceX, sourceY, sourceW, sourceH, 3, destX, destY, 20);
                break;
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Wraps s into lines of width i: each measureLine result k cuts off one line, dropping a
     * trailing break character, until measureLine returns 0; the remainder becomes the last line,
     * so the array always has at least one element, which can be empty when s ends with the break
     * character.
     */
    static String[] splitText(String s, Font font, int i, char ch) {
        Vector vector = new Vector();
        String temp = s;
        do {
            int k = measureLine(temp, font, i, ch, false);
            if (k == 0) {
                break;
            }
            String sub = temp.charAt(k - 1) == ch ? temp.substring(0, k - 1) : temp.substring(0, k);
            vector.addElement(sub);
            temp = temp.substring(k, temp.length());
        } while (true);
        vector.addElement(temp);
        s = null;
        temp = null;
        String returnArray[] = new String[vector.size()];
        vector.copyInto(returnArray);
        vector.removeAllElements();
        vector = null;
        return returnArray;
    }

    /**
     * Steps i up and stays at maxIndex once reached; minIndex is unused, and since only equality
     * is tested a value already past the bound keeps moving.
     */
    static int nextIndexOrMax(int minIndex, int maxIndex, int i) {
        int result;
        if (i != maxIndex) {
            i++;
            result = i;
        } else {
            result = maxIndex;
        }
        return result;
    }

    /**
     * Steps up, wrapping from maxIndex to minIndex: with range 0 to 4, i of 4 gives 0.
     */
    static int nextIndexOrMin(int minIndex, int maxIndex, int i) {
        int result;
        if (i != maxIndex) {
            i++;
            result = i;
        } else {
            result = minIndex;
        }
        return result;
    }

    /**
     * Steps down and stays at minIndex once reached.
     */
    static int prevIndexOrMin(int minIndex, int maxIndex, int i) {
        int result;
        if (i != minIndex) {
            i--;
            result = i;
        } else {
            result = minIndex;
        }
        return result;
    }

    /**
     * Steps down, wrapping from minIndex to maxIndex: with range 0 to 4, i of 0 gives 4.
     */
    static int prevIndexOrMax(int minIndex, int maxIndex, int i) {
        int result;
        if (i != minIndex) {
            i--;
            result = i;
        } else {
            result = maxIndex;
        }
        return result;
    }

    /**
     * Loads the background named by heroGrade from the gameback folder, then fills only null slots
     * of roleImages from the game folder and of levelImages from the role folder, so slots loaded
     * earlier are kept.
     */
    public void run() {
        gameBackImage = loadImage(5, "" + GameCanvas.heroGrade);
        for (int i = 0; i < roleImages.length; i++) {
            if (roleImages[i] == null) {
                roleImages[i] = loadImage(6, i + "");
            }
        }
        for (int i = 0; i < ImageLoader.levelImages.length; i++) {
            if (levelImages[i] == null) {
                levelImages[i] = loadImage(8, i + "");
            }
        }
        // Loaded from the root of /res, folder index 0.
        lightImage2=loadImage(0, "light");
        introFinished = true;
        System.gc();

    }

    /**
     * Each call starts a fresh thread running run.
     */
    public void startLoading() {
        (new Thread(this)).start();
    }

}
