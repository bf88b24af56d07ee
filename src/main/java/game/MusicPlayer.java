/*
 * Plays looping MIDI background music for the current heroGrade through one shared Player, with a
 * shared volume level kept between 0 and 100. loadMusic builds and prefetches the player,
 * resumeMusic and playMusic start it looping and reapply volumeLevel, stopMusic pauses or rewinds,
 * and adjustVolume steps the level. The other methods all use player, so loadMusic must have run
 * first.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MusicPlayer {

    static Player player;
    static VolumeControl volumeControl;
    static int volumeLevel;
    static boolean playing;
     /**
      * i is the last step reached, shown in the error message: 1 if opening the stream fails, 2 if
      * createPlayer fails, 3 if realize fails, 4 if prefetch fails.
      */
     static void loadMusic() {
        int i = 0;
        try {
            // Clearing player first means the null check below always passes, so each call builds
            // a new Player.
            player = null;
            System.gc();
            i = 1;

            if (player == null) {
                // Grade 2, for example, loads /res/sound/2.mid.
                DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/sound/"
                        + GameCanvas.heroGrade + ".mid"));
                i = 2;
                player = Manager.createPlayer(dis, "audio/midi");
                i = 3;
                player.realize();
                i = 4;
                player.prefetch();
                i = 5;
                dis.close();
                dis = null;
                System.gc();
            }
        } catch (Exception e) {
            System.out.println("set music err is " + e + "  bug = " + i);
        }
    }

    static void resumeMusic() {
        try {
            // Starts only if not already running; loop count -1 repeats forever, and the volume
            // control is fetched after start and set to the saved level.
            if (player.getState() != Player.STARTED) {
                player.setLoopCount(-1);
                player.start();
                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                volumeControl.setLevel(volumeLevel);
            }
        } catch (Exception e2) {
            System.out.println("remusic ex = " + e2);
            e2.printStackTrace();
            return;
        }
    }

    static void playMusic(int s) {
        try {
            if (player.getState() == Player.STARTED) {
                player.stop();
                player.setMediaTime(0);
                playing = false;
            }
            // Modes 5 and 14 only stop the current music and start nothing new.
            if (s == 5 || s == 14) {
                return;
            }
            // Any other mode closes the current player and reloads music for the current
            // heroGrade; s does not choose the track.
            player.close();
            loadMusic();
            if (player.getState() != Player.STARTED) {
                player.setLoopCount(-1);
                player.start();
                volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                volumeControl.setLevel(volumeLevel);
                playing = true;
            }
        } catch (Exception e) {
            System.out.println(" start music er:" + e);
        }
    }

    /**
     * flag true also rewinds to the start so a later start plays from the beginning; false keeps
     * the position for resuming.
     */
    static void stopMusic(boolean flag) {
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
                if (flag) {
                    player.setMediaTime(0);
                }
            } catch (MediaException e) {
                System.out.println(" stop music er: " + e);
            }
        }
    }

    /**
     * Acts only while playing: re-reads the control's actual level, adds n, clamps to 0..100 and
     * keeps the level setLevel reports back, so level 95 with n 10 becomes 100.
     */
    static void adjustVolume(int n) {
        if (player.getState() == Player.STARTED) {
            if (volumeControl != null) {
                volumeLevel = volumeControl.getLevel();
            }
            volumeLevel += n;
            if (volumeLevel >= 100) {
                volumeLevel = 100;
            }
            if (volumeLevel <= 0) {
                volumeLevel = 0;
            }
            volumeLevel = volumeControl.setLevel(volumeLevel);
        }
    }
}
