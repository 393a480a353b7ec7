/*
 * Shows the chapter list for one book and downloads each chapter's PDF into the app's private
 * files folder, then opens it in the app's own viewer or offers it to an outside PDF app. On
 * create, init picks the list and download base URLs from the book id, builds a Volley queue and
 * posts the "sid" extra to fetch chapters. setResponse fills chapList and hands it to
 * ChapListAdapter, which calls back through ItemClickListener with a row position. Both click
 * paths store that position in pos and start a FileDownloader task whose listener drives the
 * shared progress dialog and, on failure, moves downloadUrl along a chain of fallback hosts.
 */
package com.bralavel.odishabooks;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bralavel.odishabooks.adapter.ChapListAdapter;
import com.bralavel.odishabooks.model.ChapterModel;
import com.bralavel.odishabooks.model.ItemClickListener;
import com.bralavel.odishabooks.utill.GlobalMonitor;
import com.bralavel.odishabooks.utill.Prefs;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadMonitor;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import dmax.dialog.SpotsDialog;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListChapterActivity extends AppCompatActivity implements ItemClickListener {
    ActionBar actionBar;

    /**
     * Raw "bid" intent extra; boardId is its parsed value and picks both the chapter-list endpoint
     * and the download host chain, here and again in the download error handler.
     */
    String bID;
    int boardId;
    /**
     * Chapters in server order; adapter positions index straight into this list through pos.
     */
    ArrayList<ChapterModel> chapList;
    RecyclerView recyclerView;
    ChapListAdapter chapListAdapter;
    RequestQueue requestQueue;
    Context appContext;
    AlertDialog spotsDialog;
    HurlStack stack;
    String sendID;
    private FileDownloadListener downloadListener;
    FileDownloadQueueSet queueSet;
    String filePath;
    boolean hasPermission;
    private final static int REQUEST_WRITE_STORAGE = 112;

    Prefs prefs;
    String clickType;
    /**
     * Row position set by the click handlers just before viewPDF or downPDF reads it.
     */
    int pos;
    /**
     * Base URL that a chapter's cLink is appended to; the error handler reassigns it, so a
     * switched host stays in use for every later download on this screen.
     */
    String downloadUrl;
    private final static int REQUEST_WRITE_Download = 113;
    String subjectUrl = "";
    private String accesskey = "3", secretkey = "3", spacename = "staticdata", spaceregion = "sfo2.digitaloceanspaces.com";

    String downloadU1 = "";
    String downloadU2 = "";
    String downloadU3 = "";

    /**
     * d1 to d3 form the host chain for the listed book ids, d4 to d6 the chain for all others.
     */
    String d1, d2, d3, d4, d5, d6;

    String subjectUrl1 = "";
    String subjectUrl2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listchapteractivity);
        init();
    }

    /**
     * Setup order matters: the download manager and the dialog and queue must exist before
     * fetchList, which shows the dialog and queues the request at once.
     */
    void init() {
        try {
            initDownloadManager();
            prefs = new Prefs(this);
            if (prefs.getNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            bID = getIntent().getStringExtra("bid");
            d1 = MyApplication.decrypt("");
            d2 = MyApplication.decrypt("");
            d3 = MyApplication.decrypt("");
            d4 = MyApplication.decrypt("");
            d5 = MyApplication.decrypt("");
            d6 = MyApplication.decrypt("");
            // A missing or non-numeric "bid" throws here; the catch at the end skips the rest of
            // setup, so no action bar, list or fetch follows.
            boardId = Integer.parseInt(bID);
            // These book ids are served from the first set of endpoints
            if (boardId == 7643 || boardId == 387 || boardId == 1002 || boardId == 2774 || boardId == 28672 || boardId == 28685 || boardId == 28659 || boardId == 18091 || boardId == 18196 || boardId == 18375) {
                // Listed ids use the first list endpoint and start the download chain at d1.
                subjectUrl = MyApplication.decrypt(subjectUrl1);
                downloadUrl = d1;
            } else {
                // Every other id uses the second endpoint and starts its chain at d4.
                subjectUrl = MyApplication.decrypt(subjectUrl2);
                downloadUrl = d4;
            }
            actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Chapters");
            filePath = Environment.getExternalStorageDirectory() + File.separator + "CurrentAffairGK";
            hasPermission = (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED);
            appContext = this;
            chapList = new ArrayList<>();
            sendID = getIntent().getStringExtra("sid");
            recyclerView = findViewById(R.id.recyclerChapter);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // Cancelable, so the user can close it with back, though a running request or download
            // continues.
            spotsDialog = new SpotsDialog.Builder().setContext(this).setCancelable(true).build();
            spotsDialog.setMessage("loading");
            // A null URL rewriter and the TLS factory below; if that factory is null, Volley
            // leaves the connection's own default in place.
            stack = new HurlStack(null, createSslSocketFactory());
            requestQueue = Volley.newRequestQueue(this, stack);
            fetchList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts sid and waits for the JSON chapter list; the dialog is closed on both the success and
     * the error path.
     */
    public void fetchList() {

        spotsDialog.show();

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
                        spotsDialog.dismiss();
                        // Every Volley failure, including a timeout or an error status from the
                        // server, gives this same message.
                        Toast.makeText(ListChapterActivity.this, "Turn on internet", Toast.LENGTH_LONG).show();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // Sent as a form field; the value is the "sid" intent extra read in init.
                params.put("sid", sendID);
                return params;
            }
        };
        // 15000 ms timeout per attempt, with Volley's default retry count and backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(stringRequest);
    }

    /**
     * Expects {"status": "true", "data": {"chap": [{"cId", "cName", "cLink"}, ...]}}; any other
     * status leaves the list empty without a message.
     */
    void setResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");

            // Compared ignoring case, so "TRUE" also passes.
            if (status.equalsIgnoreCase("true")) {
                JSONObject jsonObject1 = jsonObject.getJSONObject("data");
                JSONArray jsonArray = jsonObject1.getJSONArray("chap");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String cID = object.getString("cId");
                    String cName = object.getString("cName");
                    String cLink = object.getString("cLink");
                    ChapterModel chapterModel = new ChapterModel();
                    chapterModel.setChapId(cID);
                    chapterModel.setChapName(cName);
                    chapterModel.setChapPDF(cLink);
                    // Appends rather than replaces, so a second call would list every chapter
                    // twice.
                    chapList.add(chapterModel);
                }
                // A missing key throws before this line, so no adapter is set and the list stays
                // blank even for rows already parsed.
                chapListAdapter = new ChapListAdapter(chapList, ListChapterActivity.this, ListChapterActivity.this);
                recyclerView.setAdapter(chapListAdapter);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Returns null if either exception occurs, since tlsSocketFactory keeps its initial value.
     */
    private static SSLSocketFactory createSslSocketFactory() {

        SSLContext sslContext = null;
        SSLSocketFactory tlsSocketFactory = null;
        try {
            sslContext = SSLContext.getInstance("TLS");

            // Uses the platform's default trust managers
            sslContext.init(null, null, new SecureRandom());
            tlsSocketFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
        }
        return tlsSocketFactory;

    }


    /**
     * Registers the global download monitor and sets the default save root; the listener here only
     * pauses a failed task, while each chapter task gets its own listener in createDownloadTask.
     */
    void initDownloadManager() {
        downloadListener = createListener();
        FileDownloadMonitor.setGlobalMonitor(GlobalMonitor.getImpl());
        // Same folder that viewPDF, downPDF and the completed callback build paths under.
        FileDownloadUtils.setDefaultSaveRootPath(this.getFilesDir() + "/OdishaBooks/");

        queueSet = new FileDownloadQueueSet(downloadListener);

    }

    private FileDownloadListener createListener() {


        return new FileDownloadListener() {
            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {


            }

            @Override
            protected void completed(BaseDownloadTask task) {

            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // Pausing stops the failed task instead of leaving it running.
                task.pause();
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }
        };
    }

    @Override
    public void onClickViewPDF(String chapId, int position) {
        // Only the position is used; the chapter is looked up again from chapList.
        this.pos = position;
        clickType = "";
        viewPDF();
    }

    /**
     * Downloads the chapter at pos and, on completion, opens it in PDFViewActivity (type "1").
     */
    void viewPDF() {
        spotsDialog.show();
        spotsDialog.setMessage("0% Download");
        File fileObj = new File(this.getFilesDir() + "/OdishaBooks/");
        // mkdirs returns false when the folder already exists, so the second call is normally a
        // no-op.
        if (!fileObj.mkdirs()) {
            fileObj.mkdirs();
        }
        // cLink from the server serves both as the file name under the folder and as the URL
        // suffix.
        String fileUrl = chapList.get(pos).getChapPDF();
        String filePath = this.getFilesDir() + "/OdishaBooks/" + fileUrl;
        // Stops before downloading when cLink resolves outside the folder; for example "../x.pdf"
        // resolves to the files dir itself and is rejected.
        if (!isInsideFolder(fileObj, new File(filePath))) {
            spotsDialog.dismiss();
            return;
        }
        // The whole chapter name goes along as the title shown by the viewer.
        BaseDownloadTask task = createDownloadTask(filePath, downloadUrl + fileUrl, chapList.get(pos).getChapPDF(), chapList.get(pos).getChapName(), "1");
        task.start();
    }

    @Override
    public void onClickDownPDF(String chapPDF, int position) {
        this.pos = position;
        clickType = "";
        downPDF();
    }

    /**
     * Same steps as viewPDF, but type "2" makes the completed callback ask before opening the file
     * in an outside app.
     */
    void downPDF() {
        spotsDialog.show();
        spotsDialog.setMessage("0% Download");
        File fileObj = new File(this.getFilesDir() + "/OdishaBooks/");
        if (!fileObj.mkdirs()) {
            fileObj.mkdirs();
        }
        String fileUrl = chapList.get(pos).getChapPDF();
        String filePath = this.getFilesDir() + "/OdishaBooks/" + fileUrl;
        if (!isInsideFolder(fileObj, new File(filePath))) {
            spotsDialog.dismiss();
            return;
        }
        BaseDownloadTask task = createDownloadTask(filePath, downloadUrl + fileUrl, chapList.get(pos).getChapPDF(), chapList.get(pos).getChapName(), "2");
        task.start();
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first; the added separator
     * keeps a sibling such as "OdishaBooksX/a.pdf" from matching "OdishaBooks". Any IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Offers to open the saved file in an external PDF app through a content URI.
     */
    void showAlertDialog(final String pdfPath) {
        new AlertDialog.Builder(this)
                .setTitle("  Open")
                .setIcon(R.mipmap.ic_open)
                .setMessage("View Downloaded PDF file ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        File pdfFile = new File(pdfPath);
                        pdfFile.exists();

                        Uri path;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // The authority string must match the provider entry in the manifest,
                            // or getUriForFile throws.
                            path = FileProvider.getUriForFile(ListChapterActivity.this, "com.bralavel.odishabooks.provider", pdfFile);
                        } else {
                            // A viewer can't read the app's own folder through a path; FileProvider serves older versions too.
                            path = FileProvider.getUriForFile(ListChapterActivity.this, "com.bralavel.odishabooks.provider", pdfFile);
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Grants read and write on the URI to each package that resolves this
                        // intent when the call runs.
                        grantAllPermissions(path, intent);
                        // Also lets the chosen app read the URI through the intent itself.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(path, "application/pdf");
                        // With no app for application/pdf, startActivity throws
                        // ActivityNotFoundException, caught below.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(ListChapterActivity.this, "No App found to open PDF file", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();

    }

    void grantAllPermissions(Uri uri, Intent intent) {
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the request queue's threads, and pauses the downloads, whose listeners use this screen.
        // Without the service connected, pauseAll would leave a marker that pauses the next download.
        if (requestQueue != null) {
            requestQueue.stop();
        }
        if (FileDownloader.getImpl().isServiceConnected()) {
            FileDownloader.getImpl().pauseAll();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //respond to menu item selection
        switch (item.getItemId()) {
            // The action bar's up arrow closes this screen and returns to the one below it.
            case android.R.id.home:
                finish();


                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a task that saves url to the exact file path (false means path is a file, not a
     * folder); type "1" opens the in-app viewer on completion, anything else shows the open
     * dialog.
     */
    private BaseDownloadTask createDownloadTask(final String path, final String url, final String fileName, final String title, final String type) {
        return FileDownloader.getImpl().create(url)
                .setPath(path, false)
                .setCallbackProgressTimes(300)
                .setMinIntervalUpdateSpeed(400)
                .setTag(1)
                .setListener(new FileDownloadSampleListener() {

                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.pending(task, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.progress(task, soFarBytes, totalBytes);
                        // Multiplies as long so large files don't overflow int; 250000 of 1000000
                        // bytes gives 25.
                        int percent = (int) (soFarBytes * 100L / totalBytes);
                        String soFar = getStringSizeLengthFile(soFarBytes);
                        String total = getStringSizeLengthFile(totalBytes);
                        // For example "25% Download", then "244.14 Kb - 976.56 Kb" and the speed
                        // from the task.
                        spotsDialog.setMessage(percent + "% Download" + "\n\n" + soFar + " - " + total + "\n\nSpeed - " + task.getSpeed() + "KB/sec");

                    }

                    @Override
                    protected void error(final BaseDownloadTask task, Throwable e) {
                        super.error(task, e);
                        // The last mirror failed too: the download ends
                        if (downloadUrl.equals(d3) || downloadUrl.equals(d6)) {
                            spotsDialog.dismiss();
                            Toast.makeText(ListChapterActivity.this, "Turn on internet", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Switch to a fallback download host
                        if (downloadUrl.contains("primarymirror")) {
                            // A failed URL containing "primarymirror" moves to the second host of
                            // its chain (d2 or d5); any other failed URL jumps to the third (d3 or
                            // d6), where the check above ends the chain on the next failure.
                            if (boardId == 7643 || boardId == 387 || boardId == 1002 || boardId == 2774 || boardId == 28672 || boardId == 28685 || boardId == 28659 || boardId == 18091 || boardId == 18196 || boardId == 18375) {
                                downloadUrl = d2;
                            } else {
                                downloadUrl = d5;
                            }
                        } else {
                            if (boardId == 7643 || boardId == 387 || boardId == 1002 || boardId == 2774 || boardId == 28672 || boardId == 28685 || boardId == 28659 || boardId == 18091 || boardId == 18196 || boardId == 18375) {
                                downloadUrl = d3;
                            } else {
                                downloadUrl = d6;
                            }
                        }
                        // Retries the same file path with a fresh listener carrying the same
                        // arguments, so a further failure runs this handler again.
                        createDownloadTask(path, downloadUrl + fileName, fileName, title, type).start();


                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.paused(task, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        super.completed(task);
                        // Closes the progress dialog before the next screen or dialog opens.
                        spotsDialog.cancel();
                        // Only "1" opens the in-app viewer, which gets the file name and title
                        // rather than a full path.
                        if (type.equalsIgnoreCase("1")) {
                            Intent i = new Intent(ListChapterActivity.this, PDFViewActivity.class);
                            i.putExtra("fname", fileName);
                            i.putExtra("title", title);
                            startActivity(i);

                        } else {
                            // Rebuilt from the folder and file name, giving the same path the task
                            // saved to.
                            final File pdfFile = new File(ListChapterActivity.this.getFilesDir() + "/OdishaBooks/" + fileName);

                            showAlertDialog(pdfFile.getAbsolutePath());
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        super.warn(task);
                    }
                });
    }

    /**
     * Formats a byte count with two decimals in binary units, 1 Kb being 1024 bytes.
     */
    public String getStringSizeLengthFile(long size) {

        DecimalFormat df = new DecimalFormat("0.00");

        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;


        // Sizes under 1 MB are shown in Kb, so 512 bytes gives "0.50 Kb" and 1536 gives "1.50 Kb";
        // 5242880 gives "5.00 Mb".
        if (size < sizeMb)
            return df.format(size / sizeKb) + " Kb";
        else if (size < sizeGb)
            return df.format(size / sizeMb) + " Mb";
        else if (size < sizeTerra)
            return df.format(size / sizeGb) + " Gb";

        // Reached only at 1024 Gb or more.
        return "";
    }
}
