/*
 * Runs native event dispatch on the Cocos2d GL thread. init must store the activity first. Until
 * then DispatchEvent logs an error and drops the event instead of posting it.
 */
package com.drabenex.skydoms;

import android.util.Log;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Class for dispatching events on the Cocos2d Thread
 */
public class EventDispatcherHelper {

    private static Cocos2dxActivity mActivity;

    // Native method defined on CPP side.
    public static native void dispatchEvent(String eventName);
    public static void init(Cocos2dxActivity activity) {
        mActivity = activity;
    }

    public static void DispatchEvent(final String eventName) {
        if (mActivity != null) {
            // Posting to the GL thread lets the native handler run on the thread the engine
            // renders on, whatever thread calls DispatchEvent.
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(eventName);
                }
            });
        } else {
            Log.e(AppActivity.class.getName(), "EventDispatcherHelper not initiallized.");
        }

    }
}
