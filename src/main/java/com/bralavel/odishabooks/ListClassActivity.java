/*
 * Shows a board's class and book lists as one or more swipeable pages, one per language tab. init
 * applies the saved night-mode choice, reads the "title", "bid", "type" and "limit" extras, builds
 * three language fragments with matching tab titles, and links the TabLayout to the ViewPager.
 * setupViewPager then uses limit and bid to decide how many pages to add and which id each page
 * receives. It sets the adapter last, and that is when the tabs appear.
 */
package com.bralavel.odishabooks;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bralavel.odishabooks.adapter.ViewPagerAdapter;
import com.bralavel.odishabooks.fragment.EnglishBookFrag;
import com.bralavel.odishabooks.fragment.HindiBooksFrag;
import com.bralavel.odishabooks.fragment.UrduBookFrag;
import com.bralavel.odishabooks.utill.Prefs;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class ListClassActivity extends AppCompatActivity {

    ActionBar actionBar;
    String title;
    /**
     * Board id from the "bid" extra; setupViewPager compares it with fixed ids to choose the id
     * each page receives.
     */
    String bID;
    /**
     * Number of pages, parsed from the "limit" extra; it must be 1 to 3 because frgList and
     * titleList hold three entries each.
     */
    int limit;
    String type;
    Prefs prefs;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    EnglishBookFrag englishBookFrag;
    HindiBooksFrag hindiBooksFrag;
    UrduBookFrag urduBookFrag;
    /**
     * Parallel lists: index i holds the fragment and the tab title for page i, in English, Hindi,
     * Urdu order.
     */
    ArrayList<Fragment> frgList;
    ArrayList<String> titleList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listclassactivity);
        init();
    }

    void init() {
        prefs = new Prefs(ListClassActivity.this);
        // Reapplies the saved night-mode preference each time this screen is created.
        if (prefs.getNightMode()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        title = getIntent().getStringExtra("title");
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(title);

        frgList = new ArrayList<>();
        titleList = new ArrayList<>();
        englishBookFrag = new EnglishBookFrag();
        hindiBooksFrag = new HindiBooksFrag();
        urduBookFrag = new UrduBookFrag();
        frgList.add(englishBookFrag);
        frgList.add(hindiBooksFrag);
        frgList.add(urduBookFrag);
        titleList.add("ENGLISH");
        titleList.add("HINDI");
        titleList.add("URDU");

        bID = getIntent().getStringExtra("bid");
        type = getIntent().getStringExtra("type");
        // Integer.parseInt throws NumberFormatException if the "limit" extra is missing or not
        // numeric, so callers must always send it as a number string.
        limit = Integer.parseInt(getIntent().getStringExtra("limit"));
        viewPager = findViewById(R.id.viewpager);
        // A limit of 3 keeps up to three pages on each side of the current one alive, so all three
        // language pages stay in memory while swiping.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = findViewById(R.id.tablayout);
        // Linked before any adapter exists; the TabLayout listens for the adapter set in
        // setupViewPager and builds its tabs then.
        tabLayout.setupWithViewPager(viewPager);
        // With a single page the tab strip is hidden, since there is nothing to switch between.
        if (limit > 1) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // Jumps to the selected page without smooth scrolling.
                viewPager.setCurrentItem(i, false);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        setupViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        // Pages are added in index order, so page i pairs frgList.get(i) with titleList.get(i),
        // except where a branch creates a fresh fragment.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // A single page uses the English fragment under a generic title and passes the incoming
        // bid through unchanged.
        if (limit == 1) {
            adapter.addFragment(frgList.get(0), "Class & Books", bID, type);
        } else {
            // Only bids "1002", "7643" and "387" add pages here; any other bid with a limit above
            // 1 leaves the adapter empty.
            for (int i = 0; i < limit; i++) {
                // For bid "1002" the first page keeps "1002" and every later page gets "2774";
                // with limit 3, ENGLISH gets 1002 and HINDI and URDU both get 2774.
                if (bID.equalsIgnoreCase("1002")) {
                    if (i == 0) {
                        adapter.addFragment(frgList.get(i), titleList.get(i), "1002", type);
                    } else {
                        adapter.addFragment(frgList.get(i), titleList.get(i), "2774", type);
                    }
                }
                else if (bID.equalsIgnoreCase("7643")) {
                    // For bid "7643" each page gets a new fragment instance and its own id (28672,
                    // 28685, 28659); an index of 3 or more adds nothing.
                    if (i == 0) {
                        adapter.addFragment(new EnglishBookFrag(), titleList.get(i), "28672", type);
                    } else if (i == 1) {
                        adapter.addFragment(new HindiBooksFrag(), titleList.get(i), "28685", type);
                    } else if (i == 2) {
                        adapter.addFragment(new UrduBookFrag(), titleList.get(i), "28659", type);
                    }
                }
                else if (bID.equalsIgnoreCase("387")) {
                    // For bid "387", pages 0 and 1 get 18091 and 18196, and any later index gets
                    // 18375.
                    if (i == 0) {
                        adapter.addFragment(frgList.get(i), titleList.get(i), "18091", type);
                    } else if (i == 1) {
                        adapter.addFragment(frgList.get(i), titleList.get(i), "18196", type);
                    } else {
                        adapter.addFragment(frgList.get(i), titleList.get(i), "18375", type);
                    }
                }
            }
        }
        // Set last so that the adapter already holds every page when the ViewPager and the linked
        // TabLayout read it.
        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; the action bar shows only the up arrow.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in init closes this screen and returns to the previous one.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
