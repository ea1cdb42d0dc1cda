// Stand-in for the game's native (C++) half, for tests: Robolectric shadows that answer the native
// methods of EventDispatcherHelper, PubNubWrapper and AppActivity. Each call is recorded in the
// order it came, as [method, arguments..., thread name]; nativeTestStore answers false unless a
// test sets it.
package stubs;

import com.drabenex.skydoms.EventDispatcherHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.PubNubWrapper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class NativeHalf {

    private static final BlockingQueue<List<String>> calls = new LinkedBlockingQueue<List<String>>();
    private static volatile boolean testStore;

    /** The next recorded call, waiting up to 10 s for it; null if none came. */
    public static List<String> next() throws InterruptedException {
        return calls.poll(10, TimeUnit.SECONDS);
    }

    public static void setTestStore(boolean value) {
        testStore = value;
    }

    /** Forgets the recorded calls, and nativeTestStore answers false again. */
    public static void reset() {
        calls.clear();
        testStore = false;
    }

    private static void record(String... call) {
        List<String> recorded = new ArrayList<String>(Arrays.asList(call));
        recorded.add(Thread.currentThread().getName());
        calls.add(recorded);
    }

    @Implements(EventDispatcherHelper.class)
    public static class EventDispatcherHelperShadow {
        @Implementation
        protected static void dispatchEvent(String eventName) {
            record("dispatchEvent", eventName);
        }

    }

    @Implements(PubNubWrapper.class)
    public static class PubNubWrapperShadow {
        @Implementation
        protected static void event(String name, String param1, String param2) {
            record("event", name, param1, param2);
        }
    }

    @Implements(AppActivity.class)
    public static class AppActivityShadow extends ShadowActivity {
        @Implementation
        protected static boolean nativeTestStore() {
            return testStore;
        }
    }
}
