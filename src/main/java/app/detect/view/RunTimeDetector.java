/*
 * Times one tagged event at a time; an empty detectTag means no event is in progress.
 */
package app.detect.view;

import android.text.TextUtils;

import app.util.debug.DebugLog;

/**
 * Run time detector measuring the time of a tagged event.
 */
public class RunTimeDetector {
    public long startTime;
    public boolean finished = true;
    public int eventType;
    public String detectTag = "";

    public void beginDetect(String tag, int type) {
        StringBuilder sb = new StringBuilder();
        sb.append("beginDetect mDetectTag:");
        sb.append(this.detectTag);
        sb.append(",eventTag:");
        sb.append(tag);
        DebugLog.debug("RunTimeDetector", sb.toString());
        // A second begin is ignored while a tag is set: beginDetect with tag a and then with tag b
        // keeps tag a and its start time.
        if (!TextUtils.isEmpty(this.detectTag)) {
            return;
        }
        this.startTime = System.currentTimeMillis();
        this.detectTag = tag;
        this.eventType = type;
        this.finished = false;
    }
}
