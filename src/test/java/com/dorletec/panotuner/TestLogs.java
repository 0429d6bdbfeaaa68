/*
 * Copies the message text of Robolectric's captured log entries for a tag into a new list, so
 * tests can search and slice it freely.
 */
package com.dorletec.panotuner;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The messages logged under one tag, oldest first. */
class TestLogs {
    static List<String> of(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }
}
