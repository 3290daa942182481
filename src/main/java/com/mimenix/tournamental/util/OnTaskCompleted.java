/*
 * Callback contract for XmlDownloaderTask: receives the task and its status-to-text entry, and
 * supplies a context.
 */
package com.mimenix.tournamental.util;

import android.content.Context;

import java.util.Map;

public interface OnTaskCompleted {
    public void onTaskCompleted(XmlDownloaderTask task, Map.Entry entryDownloaded);
    public Context getContext();
}
