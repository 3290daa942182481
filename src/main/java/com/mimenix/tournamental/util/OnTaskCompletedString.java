/*
 * Callback contract for XmlDownloaderTaskString: receives the task, the downloaded text and a
 * request count, and supplies a context.
 */
package com.mimenix.tournamental.util;

import android.content.Context;

public interface OnTaskCompletedString {
    public void onTaskCompleted(XmlDownloaderTaskString task, String strText, int countRequest);
    public Context getContext();
}
