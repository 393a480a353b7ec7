/*
 * Starts ListClassActivity with the extras a board row sends. It checks which pages its ViewPager
 * gets for each bid and limit, that the tab strip hides when there is a single page, and that Up
 * finishes the screen. Each case builds the activity through open and reads every page's title and
 * bid, in order, through pages.
 */
package com.bralavel.odishabooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.bralavel.odishabooks.adapter.ViewPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ListClassActivityTest {

    /**
     * setup() runs create, start and resume, so the pager and its adapter exist when pages reads
     * them. Title and type stay fixed; only bid and limit vary between cases.
     */
    private ListClassActivity open(String bid, String limit) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListClassActivity.class)
                .putExtra("title", "Books").putExtra("bid", bid).putExtra("limit", limit).putExtra("type", "book");
        return Robolectric.buildActivity(ListClassActivity.class, intent).setup().get();
    }

    /** Each page's title and bid, as "TITLE=bid" joined by spaces. */
    private String pages(ListClassActivity activity) {
        ViewPagerAdapter adapter = (ViewPagerAdapter) ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter();
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // No space goes before the first page, so two pages give "ENGLISH=1002 HINDI=2774".
            pages.append(i == 0 ? "" : " ").append(adapter.getPageTitle(i)).append('=')
                    .append(adapter.getItem(i).getArguments().getString("bid"));
        }
        return pages.toString();
    }

    @Test
    public void eachBoardGetsOnePagePerBookLanguage() {
        ListClassActivity english = open("1002", "2");
        assertEquals("Books", english.getSupportActionBar().getTitle());
        // Page bids come from the activity, not from the intent. For 1002 the first page keeps the
        // bid passed in, but for 7643 and 387 every page gets a different bid.
        assertEquals("ENGLISH=1002 HINDI=2774", pages(english));
        assertEquals(View.VISIBLE, english.findViewById(R.id.tablayout).getVisibility());
        assertEquals("ENGLISH=28672 HINDI=28685 URDU=28659", pages(open("7643", "3")));
        assertEquals("ENGLISH=18091 HINDI=18196 URDU=18375", pages(open("387", "3")));

        // Limit 1 gives one page titled "Class & Books" that holds the bid itself.
        ListClassActivity single = open("5001", "1");
        assertEquals("Class & Books=5001", pages(single));
        assertEquals(View.GONE, single.findViewById(R.id.tablayout).getVisibility());
    }

    @Test
    public void upClosesTheScreen() {
        ListClassActivity activity = open("1002", "2");
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
