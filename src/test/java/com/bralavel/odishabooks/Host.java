/*
 * Static helpers for the tests. They start the book server and bind FileDownloader's service. They
 * drive the main looper while waiting, and they read or tap list rows. runUntil is the one waiting
 * primitive that rows and the tests' own waits build on. Work posted to the main thread runs only
 * while it idles the looper.
 */
package com.bralavel.odishabooks;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part, which Android does on a device: the book server on this machine, the download
 * service bound, the main looper run while the app waits, and taps on list rows.
 */
class Host {

    /** Starts the book server of stubs/server/ unless it is up already. */
    static void startServer() throws Exception {
        // Tests in one run share the server: the first caller starts it, and later calls return at
        // once.
        if (serverUp()) {
            return;
        }
        // The server runs in a separate JVM from the same Java installation, launched straight
        // from its source file. The working directory must be the one that holds stubs.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process server = new ProcessBuilder(java, "stubs/server/BookServer.java").inheritIO().start();
        // The shutdown hook ends the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for up to 60 seconds, which leaves time to compile the source before
        // the server listens.
        long deadline = System.currentTimeMillis() + 60000;
        while (!serverUp() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue("book server started", serverUp());
    }

    private static boolean serverUp() {
        try (Socket socket = new Socket("127.0.0.1", 8089)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The device's part in downloads: free storage for the app's files, and FileDownloader's
     * service, which Android would start (once a JVM, as FileDownloader's state is static).
     */
    static void prepareDownloads(Application app) {
        // Registers block counts for the files folder, so free-space checks before a download see
        // room available.
        ShadowStatFs.registerStats(app.getFilesDir(), 1000, 1000, 1000);
        // FileDownloader's state is static, so after the first bind, later tests in the same JVM
        // skip this step.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            Intent intent = new Intent(app, FileDownloadService.SeparateProcessService.class);
            FileDownloadService service = Robolectric.buildService(FileDownloadService.SeparateProcessService.class, intent).create().get();
            // Robolectric then answers the app's bind request for this component with the created
            // service's binder.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, FileDownloadService.SeparateProcessService.class), service.onBind(intent));
        }
    }

    /** Runs the main looper until the condition holds, for at most 20 seconds. */
    static void runUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        // Each round moves the looper clock 50 ms, running what fell due, then sleeps 10 ms of
        // real time so network and download threads can progress. The condition is checked once
        // more after the loop, so a timeout fails with the message.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("condition met in time", condition.getAsBoolean());
    }

    /** Creates the screen with string extras given as name, value pairs, and shows it. */
    static <T extends Activity> T open(Class<T> screen, String... extras) {
        return show(screen, extras).get();
    }

    /** As open, giving the screen's controller, which can close it. */
    static <T extends Activity> ActivityController<T> show(Class<T> screen, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        for (int i = 0; i < extras.length; i += 2) {
            // Extras come in pairs: open(X, "sid", "101") puts sid=101, and an odd count throws on
            // the last name.
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup runs the screen through create, start, resume and becoming visible.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Runs the main looper until the list shows rows, and gives the text of each row's view with the id. */
    static String rows(RecyclerView list, int textId) throws InterruptedException {
        // Waits until every item has a laid-out row, so lists used here must fit all their rows on
        // screen.
        runUntil(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Joins the texts with ", ": rows "A" and "B" give "A, B".
            rows.append(i == 0 ? "" : ", ").append(((TextView) list.getChildAt(i).findViewById(textId)).getText());
        }
        return rows.toString();
    }

    /** Taps the row at the position, as a finger would. */
    static void tap(RecyclerView list, int position) {
        // findViewByPosition returns null for a row that isn't laid out, so the position must be
        // on screen.
        View row = list.getLayoutManager().findViewByPosition(position);
        // The row's x and y are relative to the list, the frame that the list's dispatchTouchEvent
        // uses, so the middle of the row is hit.
        float x = row.getX() + row.getWidth() / 2f;
        float y = row.getY() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A down and an up at the same point 10 ms apart make a single tap for the GestureDetector
        // in RecyclerItemClickListener.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }
}
