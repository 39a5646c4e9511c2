package com.dornetro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Reads what Unity was sent: the stand-in logs each message under the tag "Unity". */
public final class UnityMessages {
    private UnityMessages() {
    }

    public static List<String> all() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Runs the main looper until a message containing the text arrives, for at most 10 s. */
    public static String await(String text) throws InterruptedException {
        return await(text, 1);
    }

    /** Runs the main looper until that many messages contain the text; returns the last of them. */
    public static String await(String text, int times) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            int found = 0;
            for (String message : all()) {
                if (message.contains(text) && ++found == times) {
                    return message;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Unity got no " + times + " messages with " + text + ", only " + all());
    }
}
