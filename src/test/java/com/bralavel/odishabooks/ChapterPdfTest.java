/*
 * Drives the two chapter screens, ListChapterActivity and ListCHSEThird, against the book server
 * that Host starts. Each test opens a screen with its extras, waits for the chapter rows and
 * presses a row's View or Download button. It then follows the result through the started intent,
 * the file under files/OdishaBooks, the open-file dialog or toasts. The viewer is built from a
 * captured intent to count the pages it renders. FileDownloader's state is process-wide, so setup
 * binds its service once per JVM.
 */
package com.bralavel.odishabooks;

import static com.bralavel.odishabooks.Host.open;
import static com.bralavel.odishabooks.Host.rows;
import static com.bralavel.odishabooks.Host.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** View and Download in both chapter screens, over the book server, and the PDF viewer. */
@RunWith(RobolectricTestRunner.class)
public class ChapterPdfTest {

    @Before
    public void startHost() throws Exception {
        Host.startServer();
        Host.prepareDownloads(RuntimeEnvironment.getApplication());
    }

    /** Clicks the button with the id in the chapter row at the position, once the rows are shown. */
    private static void click(Activity screen, int position, int buttonId) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.recyclerChapter);
        // rows waits until every adapter item has a child view, so the position below indexes a
        // laid-out row.
        rows(list, R.id.txtChapName);
        list.getChildAt(position).findViewById(buttonId).performClick();
    }

    private static Intent nextStarted(Activity screen) throws InterruptedException {
        // peek leaves the intent queued so the following get takes it, and a later call then sees
        // the next one.
        runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** Runs the looper until the download's dialog asks to open the file, and answers it. */
    private static void answerOpenDialog(int button) throws InterruptedException {
        // Matching on the message skips any other latest dialog, such as a progress dialog.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "View Downloaded PDF file ?".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted, such as starting an activity or showing a toast.
        // The dialog record is cleared only afterwards, so the next wait sees only a new dialog.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
    }

    private static File book(String name) {
        // The same folder that PDFViewActivity reads from.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "OdishaBooks/" + name);
    }

    /** Opens the viewer with the intent and gives the number of pages that it shows. */
    private static int pagesShown(Intent intent, String title) {
        // setup runs the create, start and resume steps, so every page is rendered by the time get
        // returns.
        PDFViewActivity viewer = Robolectric.buildActivity(PDFViewActivity.class, intent).setup().get();
        assertEquals(title, viewer.getSupportActionBar().getTitle());
        return ((LinearLayout) viewer.findViewById(R.id.pdfPages)).getChildCount();
    }

    @Test
    public void chapterListViewsAndDownloadsTheLinkedPdf() throws Exception {
        // The server's reply for sid 101 and bid 1002 decides the rows, and the asserts rely on
        // its first two chapters.
        ListChapterActivity screen = open(ListChapterActivity.class, "sid", "101", "bid", "1002");
        click(screen, 0, R.id.btnView);
        // The viewer's intent is recorded only after View has saved the file, so the file can be
        // read right after.
        Intent view = nextStarted(screen);
        assertEquals(PDFViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("num-systems.pdf", view.getStringExtra("fname"));
        // Checks that the saved bytes are the server's PDF by looking for the chapter title drawn
        // as text.
        assertTrue(new String(Files.readAllBytes(book("num-systems.pdf").toPath())).contains("(Number Systems) Tj"));
        assertEquals(1, pagesShown(view, "Number Systems"));

        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // the screen turns into a toast. The second pass turns the check off so the start is
        // recorded instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(screen, 1, R.id.btnDownload);
        answerOpenDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("No App found to open PDF file", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        click(screen, 1, R.id.btnDownload);
        answerOpenDialog(DialogInterface.BUTTON_POSITIVE);
        Intent open = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is shared through a content URI of the app's provider rather than a file path,
        // with the PDF MIME type.
        assertEquals("content://com.bralavel.odishabooks.provider/books/polynomials.pdf", open.getData().toString());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void labChapterListViewsAndDownloadsThePdfOfItsId() throws Exception {
        // This screen names files after the chapter id, so the asserts below expect 1005.pdf and
        // 1006.pdf.
        ListCHSEThird screen = open(ListCHSEThird.class, "sid", "109");
        click(screen, 0, R.id.btnView);
        Intent view = nextStarted(screen);
        assertEquals("1005.pdf", view.getStringExtra("fname"));
        assertTrue(book("1005.pdf").length() > 0);
        assertEquals(1, pagesShown(view, "Simple Pendulum"));

        click(screen, 1, R.id.btnDownload);
        // Answering No keeps the downloaded file but starts nothing, as the null check below
        // confirms.
        answerOpenDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(book("1006.pdf").length() > 0);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void nameOutsideTheBooksFolderDownloadsNothing() throws Exception {
        ListChapterActivity screen = open(ListChapterActivity.class, "sid", "101", "bid", "1002");
        rows(screen.findViewById(R.id.recyclerChapter), R.id.txtChapName);
        // The changed model is the object bound to row 0, so the screen sees the new name when the
        // View click runs.
        screen.chapList.get(0).setChapPDF("../num-systems.pdf");
        click(screen, 0, R.id.btnView);
        // No progress dialog and no file beside the books folder show the download was refused
        // before it began.
        assertFalse(screen.spotsDialog.isShowing());
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "num-systems.pdf").exists());
    }

    @Test
    public void failedDownloadIsTriedAgainFromTheMirror() throws Exception {
        ListChapterActivity screen = open(ListChapterActivity.class, "sid", "101", "bid", "1002");
        // The download base is set to an address that fails, so the first try fails.
        screen.downloadUrl = "http://127.0.0.1:9/";
        click(screen, 0, R.id.btnView);
        // The View still reaches the viewer with the same file name after the first address fails.
        assertEquals("num-systems.pdf", nextStarted(screen).getStringExtra("fname"));
        // The mirror's address stays a base for the next chapter's file.
        assertEquals("http://127.0.0.1:8089/", screen.downloadUrl);

        // When the mirror fails as well, the download ends with a message.
        screen.downloadUrl = "http://127.0.0.1:9/";
        screen.d3 = "http://127.0.0.1:9/mirror/";
        click(screen, 1, R.id.btnDownload);
        // The failure is reported with the same toast text that the class lists use when offline.
        runUntil(() -> "Turn on internet".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must also be closed on failure.
        assertFalse(screen.spotsDialog.isShowing());
    }

    @Test
    public void closingTheScreenStopsItsDownload() throws Exception {
        // show returns the controller, so the test can destroy the screen midway through a
        // download.
        ActivityController<ListCHSEThird> controller = Host.show(ListCHSEThird.class, "sid", "109");
        ListCHSEThird screen = controller.get();
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the one
        // download connection. The 10 ms timeout makes accept give up quickly, so runUntil can
        // keep running the looper between tries.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10);
            screen.downloadUrl = "http://127.0.0.1:" + server.getLocalPort() + "/";
            click(screen, 1, R.id.btnDownload);
            Socket[] accepted = new Socket[1];
            // While no connection has come, accept throws SocketTimeoutException, an IOException,
            // and returns false, so the loop idles the looper and tries again.
            runUntil(() -> {
                try {
                    if (accepted[0] == null) {
                        accepted[0] = server.accept();
                    }
                    return true;
                } catch (IOException e) {
                    return false;
                }
            });
            try (Socket request = accepted[0]) {
                // Clears earlier dialogs so the null check at the end concerns only what happens
                // after the close.
                ShadowAlertDialog.reset();
                // The screen is destroyed while the server still holds the request, and a valid
                // four-byte PDF reply is sent afterwards. No dialog and no saved file at the end
                // show the download was stopped along with the screen.
                controller.destroy();
                request.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\n%PDF".getBytes());
            }
        }
        // About a second of looper time with real pauses gives the download thread room to deliver
        // anything it still would.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(book("1006.pdf").exists());
    }
}
