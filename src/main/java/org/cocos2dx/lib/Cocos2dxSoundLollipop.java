/*
 * Plays sound effects through the base sound class when a path has a loaded sound ID and nothing
 * is pending, and otherwise plays each request through its own MediaPlayer. Preloading runs in an
 * AsyncTask. The path is first marked with LOADING_SOUND_ID; the background step creates the sound
 * ID and registers a latch in mSoundIDLoadingMap; the UI-thread step then records the ID or
 * forgets the path. MediaPlayer streams get ids of -101 and below, kept in mPlayers. stopEffect,
 * pauseEffect and resumeEffect handle negative ids themselves and pass all others to the base
 * class.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;

public class Cocos2dxSoundLollipop extends Cocos2dxSound {
    /**
     * A placeholder ID marking a path whose preload is in progress. It stops a second PreloadTask
     * from starting for the same path.
     */
    private static final int LOADING_SOUND_ID = -9;
    private static final String TAG = "Cocos2dxSoundLollipop";
    /**
     * Maps a negative stream id to its MediaPlayer. Every access locks on this map.
     */
    private SparseArray<MediaPlayer> mPlayers;
    /**
     * Decremented before each use, so the first MediaPlayer stream is -101 and the ids stay
     * negative.
     */
    private int playerId = -100;

    public Cocos2dxSoundLollipop(Context context) {
        super(context);
        mPlayers = new SparseArray<MediaPlayer>();
    }

    @Override
    public void preloadEffects(String[] paths) {
        // Paths already mapped, whether loaded or still loading, are skipped.
        for (String path : paths) {
            Integer soundID = mPathSoundIDMap.get(path);
            if (soundID == null) {
                mPathSoundIDMap.put(path, LOADING_SOUND_ID);
                new PreloadTask().execute(path);
            }
        }
    }

    @Override
    public boolean loadingAnyEffect() {
        return false;
    }

    @Override
    public void preloadEffect(String path) {
        Integer soundID = mPathSoundIDMap.get(path);

        if (soundID == null) {
            mPathSoundIDMap.put(path, LOADING_SOUND_ID);
            new PreloadTask().execute(path);
        }
    }

    @Override
    public void unloadEffect(String path) {
    }

    @Override
    public int playEffect(String path, boolean loop, float pitch, float pan, float gain, int defaultPriority) {
        int result = -1;
        Integer soundID = mPathSoundIDMap.get(path);
        if (soundID == null) {
            // soundID stays null here even after the preload starts, so this first call plays
            // through MediaPlayer.
            preloadEffect(path);
        }

        if (soundID != null && soundID.intValue() != LOADING_SOUND_ID) {
            // Fall back to MediaPlayer while any sound is still loading
            boolean awaitingPreload;
            // While any entry is in mSoundIDLoadingMap, even a loaded sound is played through
            // MediaPlayer rather than the base class.
            synchronized (mSoundIDLoadingMap) {
                if (mSoundIDLoadingMap.size() > 0) {
                    awaitingPreload = true;
                } else {
                    awaitingPreload = false;
                }
            }
            if (awaitingPreload) {
                result = playUsingMediaPlayer(path, loop, pitch, pan, gain, defaultPriority);
            } else {
                result = doPlayEffect(path, soundID.intValue(), loop, pitch, pan, gain, defaultPriority);
            }
        } else {
            result = playUsingMediaPlayer(path, loop, pitch, pan, gain, defaultPriority);
        }

        return result;
    }

    private int playUsingMediaPlayer(String path, boolean loop, float pitch, float pan, float gain, int defaultPriority) {
        Log.w(TAG, "Using MediaPlayer for: " + path);
        MediaPlayer mediaPlayer = new MediaPlayer();
        // The left channel is scaled by 1 - clamp(pan), the right by 1 - clamp(-pan). A positive
        // pan lowers only the left, a negative pan only the right.
        float leftVolume = mLeftVolume * gain * (1.0f - clamp(pan, 0.0f, 1.0f));
        float rightVolume = mRightVolume * gain * (1.0f - clamp(-pan, 0.0f, 1.0f));
        try {
            // A path starting with "/" is read from the file system. Any other path is opened as
            // an asset.
            if (path.startsWith("/")) {
                try (FileInputStream fis = new FileInputStream(path)) {
                    mediaPlayer.setDataSource(fis.getFD());
                }
            } else {
                AssetFileDescriptor assetFileDescriptor = mContext.getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(),
                            assetFileDescriptor.getLength());
                } finally {
                    // The descriptor is closed once setDataSource has returned.
                    assetFileDescriptor.close();
                }
            }
            mediaPlayer.prepare();
            mediaPlayer.setVolume(clamp(leftVolume, 0.0f, 1.0f), clamp(rightVolume, 0.0f, 1.0f));
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage(), e);
            mediaPlayer.release();
            return -1;
        }

        playerId--;

        // A looping player never completes, so it stays in mPlayers until stopEffect or end
        // releases it.
        mediaPlayer.setLooping(loop);
        mediaPlayer.setOnCompletionListener(new OnPlayCompletedListener(playerId));

        mediaPlayer.start();

        synchronized (mPlayers) {
            mPlayers.put(playerId, mediaPlayer);
        }

        return playerId;
    }

    @Override
    public void stopEffect(int stream) {
        // Negative ids are MediaPlayer streams from this class. An id not in the map, such as one
        // already completed, is ignored.
        if (stream < 0) {
            synchronized (mPlayers) {
                MediaPlayer mediaPlayer = mPlayers.get(stream);
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mPlayers.remove(stream);
                }
            }
        } else {
            super.stopEffect(stream);
        }
    }

    @Override
    public void pauseEffect(int stream) {
        if (stream < 0) {
            synchronized (mPlayers) {
                MediaPlayer mediaPlayer = mPlayers.get(stream);
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                }
            }
        } else {
            super.pauseEffect(stream);
        }
    }

    @Override
    public void resumeEffect(int stream) {
        if (stream < 0) {
            synchronized (mPlayers) {
                MediaPlayer mediaPlayer = mPlayers.get(stream);
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        } else {
            super.resumeEffect(stream);
        }
    }

    @Override
    public void end() {
        synchronized (mPlayers) {
            int nsize = mPlayers.size();
            for (int i = 0; i < nsize; i++) {
                // Releases every remaining MediaPlayer, including looping ones, before the base
                // class shuts down.
                mPlayers.valueAt(i).release();
            }
            mPlayers.clear();
        }

        super.end();
    }

    class PreloadTask extends AsyncTask<String, Void, Integer> {
        private String path;

        @Override
        protected Integer doInBackground(String... params) {
            path = params[0];
            // The sound ID is created and its latch registered under one lock, so playEffect never
            // sees a new ID without its latch.
            synchronized (mSoundIDLoadingMap) {
                int soundID = createSoundIDFromAsset(path);
                if (soundID != -1) {
                    mSoundIDLoadingMap.put(soundID, new CountDownLatch(1));
                }
                return soundID;
            }
        }

        @Override
        protected void onPostExecute(Integer soundID) {
            if (soundID != -1) {
                mPathSoundIDMap.put(path, soundID);
            } else {
                mPathSoundIDMap.remove(path);
            }
        }
    }

    public class OnPlayCompletedListener implements MediaPlayer.OnCompletionListener {

        private int playerId;

        public OnPlayCompletedListener(int playerId) {
            this.playerId = playerId;
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // A player is removed and released only if it is still mapped. A stream already
            // released by stopEffect is not released twice.
            synchronized (mPlayers) {
                MediaPlayer mediaPlayer = mPlayers.get(playerId);
                if (mediaPlayer != null) {
                    mPlayers.remove(playerId);
                    mp.reset();
                    mp.release();
                }
            }
        }
    }
}
