/*
 * Keeps the running Application in a static field at startup and sets up FileDownloader with it.
 * This lets the static decrypt and decValues read the server_url string resource without a
 * context. Both work only after onCreate has run, since instance is null before that.
 */
package com.bralavel.odishabooks;

import android.app.Application;

import com.liulishuo.filedownloader.FileDownloader;

public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FileDownloader.setup(this);
    }

    /**
     * The screens keep their server addresses and ad unit hidden and call this for each. Nothing
     * is decoded here: every hidden value stands for the book server, whose address is the
     * server_url setting (res/values/strings.xml), pointed at the book server on this machine.
     */
    public static String decrypt(String value) {
        return instance.getString(R.string.server_url);
    }

    /**
     * As decrypt: returns the server_url setting, and decodes nothing.
     */
    public static String decValues(String value) {
        return decrypt(value);
    }
}
