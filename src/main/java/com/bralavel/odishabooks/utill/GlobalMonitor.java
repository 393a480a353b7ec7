/*
 * Implements FileDownloader's monitor interface with debug log lines only, mostly keyed by each
 * task's URL. It keeps no state, so the one shared instance from getImpl can serve every caller.
 */
package com.bralavel.odishabooks.utill;

import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadMonitor;

/**
 * The process-wide download monitor: logs each download request, start and end.
 */
public class GlobalMonitor implements FileDownloadMonitor.IMonitor {
    private static final String TAG = "GlobalMonitor";
    /**
     * Created when the class loads; getImpl always returns this same object.
     */
    private static final GlobalMonitor INSTANCE = new GlobalMonitor();

    public static GlobalMonitor getImpl() {
        return INSTANCE;
    }

    @Override
    public void onRequestStart(int count, boolean serial, FileDownloadListener lis) {
        // The queue form of the callback gives a task count and whether the tasks run one after
        // another, but no URLs.
        Log.d(TAG, "request start: " + count + " tasks, serial " + serial);
    }

    @Override
    public void onRequestStart(BaseDownloadTask task) {
        Log.d(TAG, "request start: " + task.getUrl());
    }

    @Override
    public void onTaskBegin(BaseDownloadTask task) {
        Log.d(TAG, "task begin: " + task.getUrl());
    }

    @Override
    public void onTaskStarted(BaseDownloadTask task) {
        Log.d(TAG, "task started: " + task.getUrl());
    }

    @Override
    public void onTaskOver(BaseDownloadTask task) {
        // getStatus is FileDownloader's status byte, logged as a number.
        Log.d(TAG, "task over: " + task.getUrl() + ", status " + task.getStatus());
    }
}
