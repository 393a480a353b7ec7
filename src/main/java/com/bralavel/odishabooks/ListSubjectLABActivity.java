/*
 * Lists the subjects returned for the "cid" extra and opens ListCHSEThird for the tapped one. init
 * decodes the stored endpoint with MyApplication.decValues, sets up the action bar, the list and
 * the loading dialog, builds a Volley queue over a TLS socket factory, and calls fetchList, which
 * posts the "cid" extra. setResponse fills subList from the JSON reply and attaches a
 * SubListAdapter, and each tap passes that row's id on as "sid". Unlike ListSubjectActivity, it
 * shows no ads and does not apply the night-mode setting.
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
import com.bralavel.odishabooks.utill.RecyclerItemClickListener;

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

public class ListSubjectLABActivity extends AppCompatActivity {
    RecyclerView recyclerView;
    HurlStack stack;
    RequestQueue requestQueue;
    AlertDialog spotsDialog;
    /**
     * Encoded endpoint; init overwrites it with the decoded value, so it is decoded once per
     * instance.
     */
    String subjectUrl = "GaqVqXQs4Vft5NdFpsldyGa3RqoNPhdejo+MpNIe9tWvAMo9iP3bF55rb16iHwCO";
    SubListAdapter subListAdapter;
    ArrayList<SubjectModel> subList;
    ActionBar actionBar;
    /**
     * The "cid" extra; ListSubjectActivity puts the chosen subject's id there, and it is posted as
     * the "cid" form field.
     */
    String sendID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listsubjectactivity);
        init();
    }

    /**
     * Runs without a try block, so a failure here, such as a missing action bar, propagates out of
     * onCreate.
     */
    void init() {
        subjectUrl = MyApplication.decValues(subjectUrl);
        actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Subjects");

        subList = new ArrayList<>();
        sendID = getIntent().getStringExtra("cid");

        recyclerView = findViewById(R.id.recyclerSubject);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Shown by fetchList and dismissed by both response paths.
        spotsDialog = new SpotsDialog.Builder().setContext(this).build();
        spotsDialog.setMessage("loading");

        SSLSocketFactory sslSocketFactory = createSslSocketFactory();
        stack = new HurlStack(null, sslSocketFactory);
        // stack for ssl
        requestQueue = Volley.newRequestQueue(this, stack);

        // The reply arrives asynchronously on the main thread, so the click listener below is
        // attached before any row appears.
        fetchList();

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(ListSubjectLABActivity.this, recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // Lab chapters are listed by ListCHSEThird, which needs only "sid".
                        Intent intent = new Intent(ListSubjectLABActivity.this, ListCHSEThird.class);
                        // position indexes subList, which matches the adapter's rows because the
                        // adapter is built from that same list.
                        intent.putExtra("sid", subList.get(position).getSubID());
                        startActivity(intent);
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {

                    }
                }));
    }

    public void fetchList() {
        spotsDialog.show();
        // The decoded URL is trimmed and posted with the map from getParams as a form body.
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
                        // Every Volley error, not only a lost connection, shows this message and
                        // leaves the list empty.
                        spotsDialog.dismiss();
                        Toast.makeText(ListSubjectLABActivity.this, "Turn on internet",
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
        // A 15000 ms first attempt, then one retry at 30000 ms under Volley's default retry count
        // and backoff multiplier.
        int socketTimeout = 15000;
        RetryPolicy retryPolicy = new DefaultRetryPolicy(socketTimeout,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        stringRequest.setRetryPolicy(retryPolicy);
        requestQueue.add(stringRequest);
    }

    /**
     * Uses the same reply format as ListSubjectActivity: only a "true" status fills the list, and
     * a parse error before setAdapter leaves the screen empty.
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
                subListAdapter = new SubListAdapter(subList, ListSubjectLABActivity.this);
                recyclerView.setAdapter(subListAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // TLS socket factory backed by the platform's default trust store
    private static SSLSocketFactory createSslSocketFactory() {
        // Stays null if either exception is caught, and that null is passed to HurlStack.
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
        // There is no null check here, because init has no catch that could leave the queue unset
        // and still let the screen open.
        super.onDestroy();
        // Ends the request queue's threads.
        requestQueue.stop();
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
