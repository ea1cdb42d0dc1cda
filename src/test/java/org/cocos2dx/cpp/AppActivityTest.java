/*
 * Robolectric tests of AppActivity's start-up. They cover the player id it keeps across launches
 * and the way EventDispatcherHelper hands events to the native half, as recorded by the NativeHalf
 * shadows.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import com.drabenex.skydoms.EventDispatcherHelper;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import stubs.NativeHalf;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    @Before
    public void reset() {
        // NativeHalf keeps its calls in a static queue, so without this reset the calls of an
        // earlier test would be read here.
        NativeHalf.reset();
    }

    /**
     * Dispatches from a fresh thread and waits for it to finish, so each test shows that the
     * native call lands on GLThread whatever thread made it.
     */
    private static void dispatchFromAnotherThread(final String eventName) throws InterruptedException {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                EventDispatcherHelper.DispatchEvent(eventName);
            }
        });
        thread.start();
        thread.join();
    }

    @Test
    public void startJoinsThePartsAndKeepsThePlayersId() throws Exception {
        Robolectric.setupActivity(AppActivity.class);
        String matID = AppActivity.getMatID();
        // Parsing the id and printing it again must give back the same string, so the id is a UUID
        // in canonical form.
        assertEquals(matID, UUID.fromString(matID).toString());

        dispatchFromAnotherThread("level_up");
        assertEquals(Arrays.asList("dispatchEvent", "level_up", "GLThread"), NativeHalf.next());

        // A second launch reads the same preferences and keeps the same id.
        Robolectric.setupActivity(AppActivity.class);
        assertEquals(matID, AppActivity.getMatID());
    }

    @Test
    public void eventBeforeInitIsLoggedAndDropped() throws Exception {
        // Clearing mActivity puts the helper back into its state before init.
        ReflectionHelpers.setStaticField(EventDispatcherHelper.class, "mActivity", null);
        dispatchFromAnotherThread("lost");
        assertEquals("EventDispatcherHelper not initiallized.",
                ShadowLog.getLogsForTag(AppActivity.class.getName()).get(0).msg);

        EventDispatcherHelper.init(Robolectric.setupActivity(AppActivity.class));
        dispatchFromAnotherThread("kept");
        assertEquals(Arrays.asList("dispatchEvent", "kept", "GLThread"), NativeHalf.next());
    }
}
