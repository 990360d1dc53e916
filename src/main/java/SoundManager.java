/*
 * Plays a fixed set of bundled MIDI sounds one at a time through a singleton that init creates and
 * release closes. The static play and pause do nothing while no instance exists, while
 * setVolumeLevel only stores a level. Each sound has its own realized Player, loaded by the
 * constructor and reloaded when found closed. currentIndex tracks the sound last requested, so
 * stopCurrent and applyVolume know which player to act on.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
    public static SoundManager instance = null;

    private static int volume = 60;

    /**
     * Indexed by soundTypes: 0 picks .mid and audio/midi, 1 picks .wav and audio/x-wav; every
     * entry of soundTypes is 0.
     */
    private static final String extensions[] = { ".mid", ".wav" };

    private static final String[] soundNames = { "intro", "move", "win", "lost", "err", "crown", "cap" };

    private static final int[] soundTypes = { 0, 0, 0, 0, 0, 0, 0 };

    private Player[] players;

    private int currentIndex = -1;

    private static long mediaTime = -1;

    static final void init() {
        if (instance == null) {
            instance = new SoundManager();
        }
    }

    /**
     * Maps menu levels 0..3 to VolumeControl levels 0, 40, 60 and 80, and any other level mutes;
     * getVolumeLevel inverts this, so level 2 gives 60 and 60 gives back 2.
     */
    public static final void setVolumeLevel(int level) {
        switch (level) {
            case 0:
                volume = 0;
                break;
            case 1:
                volume = 40;
                break;
            case 2:
                volume = 60;
                break;
            case 3:
                volume = 80;
                break;
            default:
                volume = 0;
                break;
        }
    }

    public static final int getVolumeLevel() {
        switch (volume) {
            case 0:
                return 0;
            case 40:
                return 1;
            case 60:
                return 2;
            case 80:
                return 3;
            default:
                return 0;
        }
    }

    public static final void pause() {
        if (instance != null) {
            instance.stopCurrent();
        }
    }

    public static final void play(int index) {
        if (instance != null) {
            instance.playIndex(index);
        }
    }

    public static final void release() {
        if (instance != null) {
            instance.closePlayers();
            instance = null;
        }
    }

    private SoundManager() {
        players = new Player[soundNames.length];
        for (int i = 0; i < players.length; i++) {
            players[i] = load(i);
        }
    }

    private Player load(int i) {
        // Builds the path from name and extension, e.g. /sounds/move.mid; sound 0, intro, loops
        // without end (-1), and the rest play once.
        return createPlayer("/sounds/" + soundNames[i] + extensions[soundTypes[i]], soundTypes[i], i == 0 ? -1 : 1);
    }

    /**
     * Returns null when the resource is missing or the player cannot be created or realized; on
     * failure the stream is closed.
     */
    private final Player createPlayer(String filename, int type, int loops) {
        Player p = null;
        InputStream is;
        if ((is = getClass().getResourceAsStream(filename)) != null) {
            try {
                p = Manager.createPlayer(is, type == 0 ? "audio/midi" : "audio/x-wav");
                if (p != null) {
                    p.realize();
                }
                p.setLoopCount(loops);
            } catch (Exception e) {
                System.out.println("wrong sound:" + filename);
                e.printStackTrace();
                p = null;
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return p;
    }

    /**
     * Stops, deallocates and closes each player not yet closed, ignoring errors, then drops the
     * array, so the instance can play nothing afterwards.
     */
    private void closePlayers() {
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    try {
                        if (players[i].getState() != Player.CLOSED) {
                            players[i].stop();
                            players[i].deallocate();
                            players[i].close();
                        }
                    } catch (Exception e) {
                    }
                    players[i] = null;
                }
            }
            players = null;
        }
    }

    /**
     * A current player that is not running, for example after pause or while volume was 0, goes
     * through play, which starts it if volume is above 0; a running player only has its level
     * changed.
     */
    public final void applyVolume() {
        if (players != null && currentIndex >= 0 && currentIndex < players.length && players[currentIndex] != null) {
            try {
                if (players[currentIndex].getState() != Player.STARTED) {
                    play(currentIndex);
                } else {
                    VolumeControl vol;
                    if ((vol = (VolumeControl) players[currentIndex].getControl("VolumeControl")) != null) {
                        vol.setLevel(volume);
                    }
                }
            } catch (Exception e) {
                currentIndex = -1;
                e.printStackTrace();
            }
        }
    }

    private void playIndex(int index) {
        if (players != null && index >= 0 && index < players.length && players[index] != null) {
            try {
                // MicroEmulator closes a player once it has played to its end, so it is made again.
                if (players[index].getState() == Player.CLOSED) {
                    players[index] = load(index);
                }
                // Asking again for the sound already running does nothing, so looping music is not
                // restarted; a different sound stops the current one first.
                if (currentIndex == index) {
                    if (players[index].getState() == Player.STARTED) {
                        return;
                    }
                } else {
                    stopCurrent();
                }
                // currentIndex is set even when volume is 0 and nothing starts, so a later
                // applyVolume can start this sound.
                currentIndex = index;
                VolumeControl vol;
                if ((vol = (VolumeControl) players[index].getControl("VolumeControl")) != null) {
                    vol.setLevel(volume);
                }
                if (volume > 0) {
                    players[index].prefetch();
                    players[index].start();
                }
            } catch (Exception e) {
                currentIndex = -1;
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the playback position in mediaTime, storing Player.TIME_UNKNOWN (-1) as 0, then stops
     * and deallocates the player; currentIndex is kept, so applyVolume can restart it.
     */
    private void stopCurrent() {
        if (players != null && currentIndex >= 0 && players[currentIndex] != null) {
            try {
                if (players[currentIndex].getState() == Player.STARTED) {
                    mediaTime = players[currentIndex].getMediaTime();

                    if (mediaTime == -1) {
                        mediaTime = 0;
                    }
                }

                if (players[currentIndex].getState() != Player.CLOSED) {
                    players[currentIndex].stop();
                    players[currentIndex].deallocate();
                    System.gc();
                    Thread.yield();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
