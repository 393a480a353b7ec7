/*
 * On each new view, reads the "bid" and "type" arguments and posts the bid to the server_url
 * address with Volley. When the reply's status is "true", it fills classList from data.class and
 * shows it through SubListAdapter. Taps arrive through RecyclerItemClickListener as positions into
 * that same classList. The queue made by fetchList is stopped when the view is destroyed, and a
 * new view starts over with an empty list and a fresh request.
 */
package com.bralavel.odishabooks.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bralavel.odishabooks.ListSubjectActivity;
import com.bralavel.odishabooks.R;
import com.bralavel.odishabooks.adapter.SubListAdapter;
import com.bralavel.odishabooks.model.SubjectModel;
import com.bralavel.odishabooks.utill.RecyclerItemClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A language page of ListClassActivity: lists the classes of its "bid" argument from the book
 * server. A tap opens ListSubjectActivity with the class as "cid", and the page's "bid" and "type".
 */
public class EnglishBookFrag extends Fragment {
    RecyclerView recyclerView;
    ArrayList<SubjectModel> classList;
    String bID;
    String type;
    RequestQueue requestQueue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookfrag, container, false);
        classList = new ArrayList<>();
        // getArguments is null unless the fragment was given arguments, as
        // ViewPagerAdapter.addFragment does; without them this line throws.
        bID = getArguments().getString("bid");
        type = getArguments().getString("type");
        recyclerView = view.findViewById(R.id.recyclerClass);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The row listener is registered before any data arrives; until the adapter is set there
        // are no rows under a finger, so no tap is reported.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), recyclerView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        Intent intent = new Intent(getActivity(), ListSubjectActivity.class);
                        // The class's id travels as "cid", while bid and type are passed on
                        // unchanged from this page's arguments.
                        intent.putExtra("cid", classList.get(position).getSubID());
                        intent.putExtra("bid", bID);
                        intent.putExtra("type", type);
                        startActivity(intent);
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                    }
                }));
        fetchList();
        return view;
    }

    void fetchList() {
        // This is a POST form request to the server_url address, with the body built by getParams.
        // Volley delivers the reply text on the main thread.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.server_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The fragment may already be detached when the error arrives, and
                        // getActivity is then null.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "Turn on internet", Toast.LENGTH_LONG).show();
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The server receives the board id under the key "bid".
                params.put("bid", bID);
                return params;
            }
        };
        // Each fetch makes its own queue and keeps it in requestQueue, which onDestroyView stops.
        requestQueue = Volley.newRequestQueue(requireContext());
        requestQueue.add(stringRequest);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the request queue's threads; the next view makes a new queue.
        requestQueue.stop();
    }

    /**
     * Parses replies shaped like {"status":"true","data":{"class":[{"cId":"1","cName":"Class
     * 6"}]}}; that element becomes a SubjectModel with id "1" and name "Class 6".
     */
    void setResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Only a status of "true" fills the list; any other status leaves it empty.
            if (jsonObject.getString("status").equalsIgnoreCase("true")) {
                JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("class");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    SubjectModel classModel = new SubjectModel();
                    classModel.setSubID(obj.getString("cId"));
                    classModel.setSubName(obj.getString("cName"));
                    classList.add(classModel);
                }
                // The adapter is set only after the loop. If an element lacks a key, the loop
                // throws before this line, leaving the earlier elements in classList but no rows
                // shown.
                recyclerView.setAdapter(new SubListAdapter(classList, recyclerView.getContext()));
            }
        } catch (Exception e) {
            // Any parse failure, including a non-JSON body or a missing "status", is only printed,
            // and the screen shows no rows.
            e.printStackTrace();
        }
    }
}
