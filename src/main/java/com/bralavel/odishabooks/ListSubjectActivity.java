/*
 * Lists the subjects of one class and opens the next screen for the tapped subject, showing an
 * interstitial ad before some taps. init applies night mode, picks one of two encrypted endpoints
 * based on the "bid" extra, and builds a Volley queue over a TLS socket factory. It then posts the
 * "cid" extra through fetchList and starts loading an ad. setResponse turns the JSON reply into
 * SubjectModel rows for SubListAdapter. A tap either navigates at once or shows the loaded ad; in
 * the second case navigation waits for the ad's dismissal callback, which also loads the next ad,
 * and mPos carries the tapped position between the two.
 */
package com.bralavel.odishabooks;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bralavel.odishabooks.adapter.SubListAdapter;
import com.bralavel.odishabooks.model.SubjectModel;
import com.bralavel.odishabooks.utill.Prefs;
import com.bralavel.odishabooks.utill.RecyclerItemClickListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import dmax.dialog.SpotsDialog;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListSubjectActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    HurlStack stack;
    RequestQueue requestQueue;
    AlertDialog spotsDialog;
    /**
     * Encrypted endpoint strings; init decrypts one of them into subjectUrl according to the board
     * id.
     */
    String subjectUrl1 = "Jk87rA0sJsqfihclR2xHTMS0nlz0JSX70hTE5rDsq6XdSr9q7hrdj413XPj_ARSZIHOYqMwmxY7L-Wnu5C6EGg==";
    String subjectUrl2 = "Jk87rA0sJsqfihclR2xHTNghKa3nrkMmQu5wiDVs_ocYAr_QqMgN6Ys8FFgzdaRBntDHf2pyRCoo0rHnHOD5bA==";
    /**
     * Decrypted endpoint used by fetchList; it stays null if init fails before choosing it.
     */
    String subjectUrl;
    SubListAdapter subListAdapter;
    ArrayList<SubjectModel> subList;
    ActionBar actionBar;
    /**
     * Class id from the "cid" extra, posted as the "cid" form field.
     */
    String sendID;
    int boardId;
    String type;
    String bID;
    Prefs prefs;
    /**
     * Position of the last tapped row. It is kept as a field because navigation may run later,
     * inside the ad callback.
     */
    int mPos;
    AdRequest adRequest;
    /**
     * Holds an ad only between a successful load and the moment it is shown or fails to show;
     * while it is null, taps navigate directly.
     */
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listsubjectactivity);
        init();
    }

    void setAds() {
        // One AdRequest is built here and reused by every later loadAds call.
        adRequest = new AdRequest.Builder().build();
        loadAds();
    }

    void init() {
        // Every step runs inside one try block, so an exception such as a non-numeric "bid" skips
        // everything after it, including the request, click handling and ad loading, and only
        // prints the trace.
        try {
            prefs = new Prefs(ListSubjectActivity.this);
            if (prefs.getNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            bID = getIntent().getStringExtra("bid");
            // parseInt throws on a null or non-numeric "bid", and the surrounding catch absorbs
            // it.
            boardId = Integer.parseInt(bID);
            // These are the bids ListClassActivity branches on plus every fixed id it assigns to
            // its pages; they use the first endpoint, and any other board uses the second.
            if (boardId == 7643 || boardId == 387 || boardId == 1002 || boardId == 2774 || boardId == 28672 || boardId == 28685 || boardId == 28659
                    || boardId == 18091 || boardId == 18196 || boardId == 18375) {
                subjectUrl = MyApplication.decrypt(subjectUrl1);
            } else {
                subjectUrl = MyApplication.decrypt(subjectUrl2);
            }
            actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Subjects");

            subList = new ArrayList<>();
            sendID = getIntent().getStringExtra("cid");

            type = getIntent().getStringExtra("type");

            recyclerView = findViewById(R.id.recyclerSubject);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // One dialog instance is reused: fetchList shows it and both response paths dismiss
            // it.
            spotsDialog = new SpotsDialog.Builder().setContext(this).build();
            spotsDialog.setMessage("loading....");

            SSLSocketFactory sslSocketFactory = createSslSocketFactory();
            // The null first argument means request URLs are not rewritten.
            stack = new HurlStack(null, sslSocketFactory);
            // stack for ssl
            requestQueue = Volley.newRequestQueue(this, stack);

            // The request is asynchronous and Volley delivers its reply on the main thread, so the
            // click listener below is attached before any row exists.
            fetchList();
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(ListSubjectActivity.this, recyclerView,
                    new RecyclerItemClickListener.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            mPos = position;
                            // Positions 0, 3, 6 and so on show the ad when one is loaded. For
                            // example, tapping position 3 shows the ad and navigation waits for
                            // onAdDismissedFullScreenContent, while position 4 (4 % 3 = 1)
                            // navigates at once. With no ad loaded, every tap navigates at once.
                            if (mPos % 3 == 0 && mInterstitialAd != null) {
                                mInterstitialAd.show(ListSubjectActivity.this);
                            } else {
                                // type must be non-null here because equalsIgnoreCase is called on
                                // it. "lab" in any letter case opens the lab subject list, which
                                // receives the subject id under "cid".
                                if (type.equalsIgnoreCase("lab")) {
                                    Intent intent = new Intent(ListSubjectActivity.this, ListSubjectLABActivity.class);
                                    intent.putExtra("cid", subList.get(mPos).getSubID());
                                    startActivity(intent);
                                } else {
                                    // Any other type opens the chapter list, passing the subject
                                    // id and the board id through.
                                    Intent intent = new Intent(ListSubjectActivity.this, ListChapterActivity.class);
                                    intent.putExtra("sid", subList.get(mPos).getSubID());
                                    intent.putExtra("bid", bID);
                                    startActivity(intent);
                                }
                            }
                        }
                        @Override
                        public void onLongItemClick(View view, int position) {
                        }
                    }));
            // Runs last in init, so an earlier exception means no ad is ever requested and taps
            // always navigate directly.
            setAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadAds() {
        try {
            // The ad unit id is stored encrypted in Prefs and decrypted on each load.
            String ads1 = MyApplication.decrypt(prefs.getAds1());
            InterstitialAd.load(this, ads1, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            super.onAdLoaded(interstitialAd);
                            // Stored so the next qualifying tap can show it.
                            mInterstitialAd = interstitialAd;
                            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                    super.onAdFailedToShowFullScreenContent(adError);
                                    // The ad is dropped, and the click goes on as after a dismissal.
                                    mInterstitialAd = null;
                                    onAdDismissedFullScreenContent();
                                }

                                public void onAdShowedFullScreenContent() {
                                    super.onAdShowedFullScreenContent();
                                    // Cleared as soon as it shows so the same single-use ad is
                                    // never shown twice; qualifying taps navigate directly until a
                                    // new ad loads.
                                    mInterstitialAd = null;
                                }

                                public void onAdDismissedFullScreenContent() {
                                    super.onAdDismissedFullScreenContent();
                                    // Navigation deferred from onItemClick happens here, using the
                                    // position saved in mPos. It mirrors the branch in
                                    // onItemClick, so the two must change together.
                                    if (type.equalsIgnoreCase("lab")) {
                                        Intent intent = new Intent(ListSubjectActivity.this, ListSubjectLABActivity.class);
                                        intent.putExtra("cid", subList.get(mPos).getSubID());
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(ListSubjectActivity.this, ListChapterActivity.class);
                                        intent.putExtra("sid", subList.get(mPos).getSubID());
                                        intent.putExtra("bid", bID);
                                        startActivity(intent);
                                    }
                                    // The next ad is requested only after a dismissal or a failed
                                    // show, so at most one ad is loaded at a time.
                                    loadAds();
                                }

                                public void onAdImpression() {
                                    super.onAdImpression();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            super.onAdFailedToLoad(loadAdError);
                            // Nothing calls loadAds again after a failed load, so taps navigate
                            // directly for the rest of this screen's life.
                            mInterstitialAd = null;
                        }
                    });
        } catch (Exception e) {

        }

    }

    public void fetchList() {
        // Shown before queuing; the success and error listeners both dismiss it.
        spotsDialog.show();
        // Volley sends the map from getParams as a form-encoded POST body.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, subjectUrl.trim(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            spotsDialog.dismiss();
                            setResponse(response);
                        } catch (Exception e) {
                            spotsDialog.dismiss();
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Every failure, including timeouts and server error codes, ends here with
                        // the same message.
                        spotsDialog.dismiss();
                        Toast.makeText(ListSubjectActivity.this, "Turn on internet",
                                Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("cid", sendID);
                return params;
            }
        };
        // With Volley's default of one retry and a backoff multiplier of 1, a slow server gets a
        // 15000 ms attempt and then a 30000 ms attempt before the error listener runs.
        int socketTimeout = 15000;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    /**
     * Expects {"status":"true","data":{"subject":[{"sId":...,"sName":...}]}}, with status compared
     * case-insensitively. Any other status leaves the list empty with no message. A malformed
     * entry stops the loop before the adapter is set, so nothing is displayed.
     */
    void setResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("status").equalsIgnoreCase("true")) {
                JSONObject object = jsonObject.getJSONObject("data");
                JSONArray jsonArray = object.getJSONArray("subject");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    String subID = obj.getString("sId");
                    String subName = obj.getString("sName");
                    SubjectModel subjectModel = new SubjectModel();
                    subjectModel.setSubID(subID);
                    subjectModel.setSubName(subName);
                    subList.add(subjectModel);
                }
                // Rows are appended to the existing subList, so a second reply would add
                // duplicates to the same list.
                subListAdapter = new SubListAdapter(subList, ListSubjectActivity.this);
                recyclerView.setAdapter(subListAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // TLS socket factory backed by the platform's default trust store
    private static SSLSocketFactory createSslSocketFactory() {
        // Stays null when either exception is caught, and HurlStack then receives that null.
        SSLSocketFactory ssf = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a new SecureRandom seeds
            // the context.
            sc.init(null, null, new SecureRandom());
            ssf = sc.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
        }
        return ssf;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the request queue's threads.
        if (requestQueue != null) {
            requestQueue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated; the action bar shows only the up arrow.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
