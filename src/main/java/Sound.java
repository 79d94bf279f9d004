import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound players made from the entries of the open sound.pak, one per sound id. A phone or
 * emulator without audio leaves a player null, and that sound is then skipped.
 */
public final class Sound {

    private static final Player[] players = new Player[8];
    private static final boolean[] interrupted = new boolean[8];
    private static int volume = 100;

    private Sound() {
    }

    /**
     * Prepares sound id from entry id of the open pak; loops -1 repeats it until stopped.
     */
    public static void play(int id, int loops) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(Assets.entry(id)), "audio/x-wav");
            player.realize();
            player.setLoopCount(loops);
            player.prefetch();
            players[id] = player;
            applyVolume(player);
        } catch (Exception e) {
            players[id] = null;
        }
    }

    // Starts the prepared sound id from its beginning.
    public static void play(int id) {
        Player player = players[id];
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.setMediaTime(0);
            player.start();
            GameCanvas.soundOn = true;
        } catch (Exception e) {
        }
    }

    // Sets every player's level, 0 to 100.
    public static void setVolume(int level) {
        volume = level;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                applyVolume(players[i]);
            }
        }
    }

    private static void applyVolume(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    // Stops the sounds that are playing; resume starts them again.
    public static void pause() {
        for (int i = 0; i < players.length; i++) {
            interrupted[i] = players[i] != null && players[i].getState() == Player.STARTED;
            if (interrupted[i]) {
                try {
                    players[i].stop();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void resume() {
        for (int i = 0; i < players.length; i++) {
            if (interrupted[i]) {
                interrupted[i] = false;
                try {
                    players[i].start();
                } catch (Exception e) {
                }
            }
        }
    }

    public static void release() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
