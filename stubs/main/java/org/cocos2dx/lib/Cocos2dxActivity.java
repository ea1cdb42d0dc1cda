// Stand-in for the Cocos2d-x engine's Cocos2dxActivity: an Activity whose runOnGLThread hands the
// runnable to the GL thread stand-in of Cocos2dxHelper.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    public void runOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
