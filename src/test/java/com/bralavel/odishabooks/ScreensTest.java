/*
 * Covers MainActivity's board list and the intent its first row sends. It also covers the
 * interstitial ad that ListSubjectActivity puts between a subject tap and the chapter screen.
 * Finally, it checks that each list screen follows the night-mode choice stored in shared
 * preferences. The ad test relies on the stub posting the ad's dismissal to the main looper, so
 * the screen can be seen waiting before it opens the next one.
 */
package com.bralavel.odishabooks;

import static com.bralavel.odishabooks.Host.open;
import static com.bralavel.odishabooks.Host.rows;
import static com.bralavel.odishabooks.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, the interstitial ad between subjects and chapters, and night mode. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void tappingABoardOpensItsClasses() {
        MainActivity main = open(MainActivity.class);
        ListView boards = main.findViewById(R.id.listBoards);
        assertEquals("English and Hindi books", boards.getItemAtPosition(0));
        // performItemClick calls the list's item click listener as a tap would.
        shadowOf(boards).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ListClassActivity.class.getName(), intent.getComponent().getClassName());
        // The first board sends bid 1002 with limit 2, the same values ListClassActivityTest uses
        // for its two-page case.
        assertEquals("English and Hindi books 1002 2 book", intent.getStringExtra("title") + " " + intent.getStringExtra("bid")
                + " " + intent.getStringExtra("limit") + " " + intent.getStringExtra("type"));
    }

    @Test
    public void loadedAdIsShownBeforeEveryThirdSubject() throws Exception {
        Host.startServer();
        ListSubjectActivity activity = open(ListSubjectActivity.class, "cid", "11", "bid", "1002", "type", "book");
        RecyclerView list = activity.findViewById(R.id.recyclerSubject);
        // The result isn't checked; the rows only need to be present before the taps below.
        rows(list, R.id.txtName);
        tap(list, 0);
        // On the first tap the ad shows, the field is cleared, and the chapter screen is held
        // back, so nothing has started yet.
        assertNull("the ad is showing", activity.mInterstitialAd);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Idling the main looper delivers the stub's posted dismissal. Only then does the screen
        // open Mathematics (sid 101) and load the next ad.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("101", shadowOf(activity).getNextStartedActivity().getStringExtra("sid"));
        assertNotNull("the next ad is loaded", activity.mInterstitialAd);

        // The second tap opens Science (sid 102) without idling the looper, so no ad is shown for
        // it.
        tap(list, 1);
        assertEquals("102", shadowOf(activity).getNextStartedActivity().getStringExtra("sid"));

        // An ad that fails to show opens the screen at once, and a fresh ad is loaded.
        InterstitialAd failing = activity.mInterstitialAd;
        // Makes the stub's next show call report a failure instead of showing the ad.
        InterstitialAd.nextShowError = new AdError();
        // Row 3 is Geography, sid 104. The ad's failure opens it without waiting for the looper.
        tap(list, 3);
        assertEquals("104", shadowOf(activity).getNextStartedActivity().getStringExtra("sid"));
        assertNotSame(failing, activity.mInterstitialAd);
        assertNotNull(activity.mInterstitialAd);
    }

    @Test
    public void storedNightModeMakesEachScreenNight() {
        // Suppliers let each screen be created anew inside the loop, after the preference for that
        // round has been written.
        List<Supplier<Activity>> screens = Arrays.asList(
                () -> open(ListClassActivity.class, "title", "Books", "bid", "1002", "limit", "2", "type", "book"),
                () -> open(ListSubjectActivity.class, "cid", "11", "bid", "1002", "type", "book"),
                () -> open(ListChapterActivity.class, "sid", "101", "bid", "1002"),
                () -> open(ListCHSEThird.class, "sid", "109"));
        for (Supplier<Activity> screen : screens) {
            for (boolean night : new boolean[]{true, false}) {
                // The other mode is in force until the screen reads the stored choice.
                AppCompatDelegate.setDefaultNightMode(night ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES);
                // commit writes synchronously, so the choice is stored before the screen is
                // created and reads "nightMode" from "prefs".
                RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putBoolean("nightMode", night).commit();
                // Masking with UI_MODE_NIGHT_MASK keeps only the night bits, so other uiMode flags
                // don't affect the comparison.
                assertEquals(night ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO,
                        screen.get().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
            }
        }
    }
}
