/*
 * A falling note in one of several lanes: setLane places it at the top of a lane and sets the
 * shared fall speed from the menu cursor, and paint moves it down each frame, draws it, and on
 * passing the bottom counts a miss against the canvas's shared combo, energy and miss counters.
 */
package game;

import javax.microedition.lcdui.Graphics;

public class DropItem
{
    int x;
    int y;
    int type;
    boolean active;
    /**
     * Static, so each setLane call changes the speed of every falling item.
     */
    static int speed;

    void paint(Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        y += speed;
        if (active)
        {
            // Drawn only above y 265; between 265 and 280 it stays active but is not drawn.
            if (y < 265)
            {
                if (type == 1)
                    g.drawImage(ImageLoader.roleImages[2], x, y, 20);
                else
                    g.drawImage(ImageLoader.roleImages[1], x, y, 20);
            }
            // Past 280 it is a miss: the combo becomes the best if it ties or beats it, then
            // resets, and energy drops by 10 but not below 0.
            if (y > 280)
            {
                active = false;
                GameCanvas.flashIndexMode = 0;
                GameCanvas.flashDisplay = true;
                GameCanvas.flashCount = 0;
                if (GameCanvas.comboCount >= GameCanvas.bestCombo)
                    GameCanvas.bestCombo = GameCanvas.comboCount;
                GameCanvas.comboCount = 0;
                GameCanvas.energy -= 10;
                GameCanvas.missCount++;
                if (GameCanvas.energy <= 0)
                    GameCanvas.energy = 0;
            }
        }
    }

    void setLane(int lane)
    {
        type = lane;
        // Lanes sit 42 pixels apart from x 5: lane 0 at 5, lane 1 at 47, lane 2 at 89.
        x = 5 + 42 * type;
        y = 52;
        // Cursor 0 gives 6 pixels per frame, cursor 2 gives 10.
        speed = 6 + GameCanvas.menuCursor * 2;
        active = true;
        // Deactivates itself if an active item in the same lane is 1 to 11 pixels below it, so
        // spawns that close do not overlap; an item at the same y gives 0 and is skipped.
        for (int i = 0; i < GameCanvas.itemList.length; i++)
        {
            if (type != GameCanvas.itemList[i].type || !GameCanvas.itemList[i].active || GameCanvas.itemList[i].y - y >= 12 || GameCanvas.itemList[i].y - y <= 0)
                continue;
            active = false;
        }
    }
}
