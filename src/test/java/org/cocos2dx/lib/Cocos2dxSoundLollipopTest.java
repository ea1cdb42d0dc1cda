/*
 * Robolectric tests of Cocos2dxSoundLollipop over the stub Cocos2dxSound. A play of a path whose
 * SoundPool load has not been reported goes to a MediaPlayer under a negative id, counting down
 * from -101. Once the load is reported, the same path plays through SoundPool with a non-negative
 * stream id. Private fields are read by reflection to reach the shadow SoundPool and the players.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxSoundLollipopTest {

    private Cocos2dxSoundLollipop sound;
    private String path;

    @Before
    public void start() throws IOException {
        // Preloads run at once; their results reach the sound when the main looper runs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every media source reports a length of 1000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        File file = File.createTempFile("effect", ".ogg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real file with an absolute path, so the stub's createSoundIDFromAsset loads it by
            // path and not through the assets.
            out.write(new byte[] {'O', 'g', 'g', 'S'});
        }
        path = file.getAbsolutePath();
        sound = new Cocos2dxSoundLollipop(Robolectric.setupActivity(AppActivity.class));
    }

    private int play(String effect) {
        // With pan 0.5 and gain 0.8, the stub's rule gives left 1.0 * 0.8 * (1 - 0.5) = 0.4 and
        // right 1.0 * 0.8 * (1 - 0) = 0.8; loop true gives -1.
        return sound.playEffect(effect, true, 1.0f, 0.5f, 0.8f, 1);
    }

    private ShadowSoundPool soundPool() {
        return shadowOf((SoundPool) ReflectionHelpers.getField(sound, "mSoundPool"));
    }

    private ShadowMediaPlayer player(int id) {
        SparseArray<MediaPlayer> players = ReflectionHelpers.getField(sound, "mPlayers");
        return players.get(id) == null ? null : shadowOf(players.get(id));
    }

    @Test
    public void playsThroughMediaPlayerUntilSoundPoolHasLoaded() {
        assertEquals(-101, play(path));
        assertEquals(State.STARTED, player(-101).getState());
        shadowOf(Looper.getMainLooper()).idle();
        // The idle delivered the preload, but SoundPool has not yet reported the load, so this
        // play still falls back and takes the next id.
        assertEquals(-102, play(path));

        // This fires the load-complete listener for the path's sound id.
        soundPool().notifyPathLoaded(path, true);
        int stream = play(path);
        assertFalse(stream < 0);
        Playback playback = soundPool().getPathPlaybacks(path).get(0);
        assertEquals("left 0.4, right 0.8, loop -1", "left " + playback.leftVolume + ", right "
                + playback.rightVolume + ", loop " + playback.loop);
    }

    @Test
    public void negativeIdsStopPauseAndResumeTheirMediaPlayer() {
        play(path);
        ShadowMediaPlayer first = player(-101);
        sound.pauseEffect(-101);
        assertEquals(State.PAUSED, first.getState());
        sound.resumeEffect(-101);
        assertEquals(State.STARTED, first.getState());
        sound.pauseEffect(101);
        sound.stopEffect(101);
        // Positive ids go to SoundPool, so the player is left untouched.
        assertEquals(State.STARTED, first.getState());
        sound.stopEffect(-101);
        // Stopping removes the player from mPlayers and releases it, which leaves it in END.
        assertNull(player(-101));
        assertEquals(State.END, first.getState());

        play(path);
        ShadowMediaPlayer second = player(-102);
        sound.end();
        assertEquals(State.END, second.getState());
    }

    @Test
    public void failedOpenUsesNoIdAndFailedPreloadIsRetried() {
        // A relative path with no such asset fails to open and gives -1.
        assertEquals(-1, play("missing.ogg"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(sound.mPathSoundIDMap.containsKey("missing.ogg"));

        // -101 is still the next id, so the failed play used none.
        assertEquals(-101, play(path));
        shadowOf(Looper.getMainLooper()).idle();
        soundPool().notifyPathLoaded(path, true);
        assertFalse(play(path) < 0);
    }
}
