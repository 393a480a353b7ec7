/*
 * Runs the list screens against the book server, which is started before each test. Each case
 * opens a screen with the extras its caller would send and reads the names its RecyclerView rows
 * show. It then taps a row and checks which activity starts next, with which extras. Further cases
 * cover an id with nothing under it and a server that can't be reached. One case checks that
 * destroying a screen ends the Volley threads it started.
 */
package com.bralavel.odishabooks;

import static com.bralavel.odishabooks.Host.open;
import static com.bralavel.odishabooks.Host.rows;
import static com.bralavel.odishabooks.Host.runUntil;
import static com.bralavel.odishabooks.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bralavel.odishabooks.adapter.ViewPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Each list screen over the book server: the rows it shows, and the screen that a tap opens. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {

    /**
     * Every case here fetches its list from the server, so the server is started before each one.
     */
    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    /** The next screen started, as "Screen extra=value ..." with the extras in the order given. */
    private static String next(Activity from, String... extras) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        StringBuilder next = new StringBuilder(intent.getComponent().getShortClassName().substring(1));
        for (String extra : extras) {
            next.append(' ').append(extra).append('=').append(intent.getStringExtra(extra));
        }
        return next.toString();
    }

    @Test
    public void classPageListsTheClassesOfItsBid() throws Exception {
        ListClassActivity activity = open(ListClassActivity.class, "title", "Books", "bid", "1002", "limit", "2", "type", "book");
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Page 1 is the HINDI page of bid 1002. Its list therefore holds the classes of bid 2774,
        // and the subject screen it opens carries 2774 rather than the screen's own 1002.
        RecyclerView list = ((ViewPagerAdapter) pager.getAdapter()).getItem(1).getView().findViewById(R.id.recyclerClass);
        assertEquals("Class 9", rows(list, R.id.txtName));
        tap(list, 0);
        assertEquals("ListSubjectActivity cid=13 bid=2774 type=book", next(activity, "cid", "bid", "type"));
    }

    @Test
    public void subjectListOpensChaptersOrTheLabList() throws Exception {
        ListSubjectActivity activity = open(ListSubjectActivity.class, "cid", "11", "bid", "1002", "type", "book");
        RecyclerView list = activity.findViewById(R.id.recyclerSubject);
        assertEquals("Subjects", activity.getSupportActionBar().getTitle());
        assertEquals("Mathematics, Science, History, Geography", rows(list, R.id.txtName));
        // Row 1 is Science, whose chapters are asked for with sid 102.
        tap(list, 1);
        assertEquals("ListChapterActivity sid=102 bid=1002", next(activity, "sid", "bid"));

        // With type lab, the same screen lists lab subjects. A tap on row 1 (Chemistry Lab) opens
        // ListSubjectLABActivity with cid 108 instead of a chapter list.
        ListSubjectActivity lab = open(ListSubjectActivity.class, "cid", "21", "bid", "6001", "type", "lab");
        list = lab.findViewById(R.id.recyclerSubject);
        assertEquals("Physics Lab, Chemistry Lab", rows(list, R.id.txtName));
        tap(list, 1);
        assertEquals("ListSubjectLABActivity cid=108", next(lab, "cid"));
    }

    /**
     * Volley's cache and network dispatchers are Thread subclasses, so matching on the class name
     * finds them among all live threads.
     */
    private static List<Thread> volleyThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().startsWith("com.android.volley.")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    @Test
    public void labListOpensItsChapters() throws Exception {
        // Taken before the screen opens, so threads left over from earlier tests are not counted
        // as this screen's.
        List<Thread> running = volleyThreads();
        ActivityController<ListSubjectLABActivity> screen = Host.show(ListSubjectLABActivity.class, "cid", "107");
        ListSubjectLABActivity activity = screen.get();
        RecyclerView list = activity.findViewById(R.id.recyclerSubject);
        assertEquals("Subjects", activity.getSupportActionBar().getTitle());
        assertEquals("Mechanics Experiments, Optics Experiments", rows(list, R.id.txtName));
        tap(list, 0);
        assertEquals("ListCHSEThird sid=109", next(activity, "sid"));

        // Closing the screen ends the threads of its request queue.
        List<Thread> started = volleyThreads();
        started.removeAll(running);
        // The screen must have started at least one thread; otherwise the loop below would pass
        // without checking anything.
        assertFalse(started.isEmpty());
        screen.destroy();
        for (Thread thread : started) {
            // Waits at most 5 seconds per thread; a thread still alive after that fails the test.
            thread.join(5000);
            assertFalse(thread.isAlive());
        }
    }

    @Test
    public void chapterListsShowARowPerChapter() throws Exception {
        ListChapterActivity chapters = open(ListChapterActivity.class, "sid", "101", "bid", "1002");
        assertEquals("Chapters", chapters.getSupportActionBar().getTitle());
        assertEquals("Number Systems, Polynomials", rows(chapters.findViewById(R.id.recyclerChapter), R.id.txtChapName));
        ListCHSEThird lab = open(ListCHSEThird.class, "sid", "109");
        assertEquals("Chapters", lab.getSupportActionBar().getTitle());
        assertEquals("Simple Pendulum, Vernier Callipers", rows(lab.findViewById(R.id.recyclerChapter), R.id.txtChapName));
    }

    @Test
    public void unknownIdGivesAnEmptyList() throws Exception {
        ListSubjectActivity activity = open(ListSubjectActivity.class, "cid", "999", "bid", "1002", "type", "book");
        // The test waits for the progress dialog to close and then expects no adapter at all, not
        // an empty one.
        runUntil(() -> !activity.spotsDialog.isShowing());
        assertNull(((RecyclerView) activity.findViewById(R.id.recyclerSubject)).getAdapter());
    }

    @Test
    public void serverDownAsksToTurnOnInternet() throws Exception {
        ListSubjectActivity activity = open(ListSubjectActivity.class, "cid", "11", "bid", "1002", "type", "book");
        // Nothing is meant to listen on port 9 of the loopback address, so the request fails.
        // fetchList reads subjectUrl, so setting it before this second fetch sends the request
        // there.
        activity.subjectUrl = "http://127.0.0.1:9/";
        activity.fetchList();
        runUntil(() -> "Turn on internet".equals(ShadowToast.getTextOfLatestToast()));
    }
}
