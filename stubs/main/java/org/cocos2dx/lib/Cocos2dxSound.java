// Stand-in for the Cocos2d-x engine's Cocos2dxSound: SoundPool-backed, with only the members that
// Cocos2dxSoundLollipop uses.
package org.cocos2dx.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public abstract class Cocos2dxSound {

    protected final Context mContext;
    protected final HashMap<String, Integer> mPathSoundIDMap = new HashMap<String, Integer>();
    /** Sound ids whose load is pending; the load-complete listener counts down and removes each. */
    protected final HashMap<Integer, CountDownLatch> mSoundIDLoadingMap = new HashMap<Integer, CountDownLatch>();
    /**
     * Both volumes start at 1.0 in this stub. The engine's Cocos2dxSound starts them at 0.5, which
     * halves every effect's volume.
     */
    protected float mLeftVolume = 1.0f;
    protected float mRightVolume = 1.0f;
    private final SoundPool mSoundPool;

    public Cocos2dxSound(Context context) {
        mContext = context;
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                synchronized (mSoundIDLoadingMap) {
                    CountDownLatch latch = mSoundIDLoadingMap.remove(sampleId);
                    if (latch != null) {
                        latch.countDown();
                    }
                }
            }
        });
    }

    public abstract void preloadEffects(String[] paths);

    public abstract boolean loadingAnyEffect();

    public abstract void preloadEffect(String path);

    public abstract void unloadEffect(String path);

    public abstract int playEffect(String path, boolean loop, float pitch, float pan, float gain, int defaultPriority);

    /**
     * Loads an absolute path, or else an asset, into SoundPool. Returns -1 when that fails.
     */
    public int createSoundIDFromAsset(String path) {
        int soundID;
        try {
            if (path.startsWith("/")) {
                soundID = mSoundPool.load(path, 0);
            } else {
                try (AssetFileDescriptor descriptor = mContext.getAssets().openFd(path)) {
                    soundID = mSoundPool.load(descriptor, 0);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        return soundID == 0 ? -1 : soundID;
    }

    /**
     * Plays a loaded sound with the same pan and gain rule as a MediaPlayer play, and returns its
     * stream id.
     */
    public int doPlayEffect(String path, int soundId, boolean loop, float pitch, float pan, float gain, int priority) {
        float leftVolume = mLeftVolume * gain * (1.0f - clamp(pan, 0.0f, 1.0f));
        float rightVolume = mRightVolume * gain * (1.0f - clamp(-pan, 0.0f, 1.0f));
        return mSoundPool.play(soundId, clamp(leftVolume, 0.0f, 1.0f), clamp(rightVolume, 0.0f, 1.0f), priority,
                loop ? -1 : 0, pitch);
    }

    public void stopEffect(int streamID) {
        mSoundPool.stop(streamID);
    }

    public void pauseEffect(int streamID) {
        mSoundPool.pause(streamID);
    }

    public void resumeEffect(int streamID) {
        mSoundPool.resume(streamID);
    }

    public void end() {
        mSoundPool.release();
    }

    protected float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }
}
