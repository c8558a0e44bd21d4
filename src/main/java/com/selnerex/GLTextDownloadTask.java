/*
 * Holds one download of text from a URL whose transfer runs in native code through the two native
 * methods. start asks native code for a task ID once, cancel passes the stored ID back (0 if start
 * was never called), and finished decodes the received bytes and runs onComplete.
 */
package com.selnerex;

import java.io.UnsupportedEncodingException;

class GLTextDownloadTask {
    private long _taskID = 0;
    private String url = null;
    private long timestamp = -1;
    public String result;
    Runnable onComplete = null;

    public GLTextDownloadTask(String _url, long _timestamp) {
        this.url = _url;
        this.timestamp = _timestamp;
    }

    public void cancel() {
        _cancel(this._taskID);
    }

    public void start() {
        if (this._taskID == 0) {
            this._taskID = _start();
        }
    }

    /**
     * Non-null bytes are decoded as UTF-8 and replace result and timestamp. With null bytes both
     * keep their earlier values, and onComplete still runs.
     */
    private void finished(byte [] b, long t) {
        if(b != null)
            try {
                this.result = new String(b, "UTF-8");
                this.timestamp = t;
            } catch (UnsupportedEncodingException ex) {
                this.timestamp = -1;
                this.result = null;
            }
        if (this.onComplete != null) {
            this.onComplete.run();
        }
    }

    String getURL() {
        return url;
    }

    private native long _start();
    private native void _cancel(long task);

    long getTimestamp() {
        return timestamp;
    }
}
