package io.github.garrator.wwe2k14;

import static org.junit.Assert.fail;

import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** What the native side's stand-in received, read from its log lines. */
final class NativeLog {
    private NativeLog() {}

    /** The messages of the "native" tag that start with the prefix, oldest first. */
    static List<String> lines(String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("native"))
            if (i.msg.startsWith(prefix)) out.add(i.msg);
        return out;
    }

    /** Waits (running the main looper) until a line with the prefix has come, and returns it. */
    static String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            List<String> l = lines(prefix);
            if (!l.isEmpty()) return l.get(l.size() - 1);
            Thread.sleep(50);
        }
        fail("the native side never received " + prefix);
        return null;
    }

    /** The event with the code, as the native side received it: "ok [a] [b]". */
    static String event(int code) throws InterruptedException {
        return await("nativeEvent " + code + " ").substring(("nativeEvent " + code + " ").length());
    }
}
