/*
 * Shows the chapters of one subject and downloads each chapter's PDF on request. init builds the
 * network queue and dialog, then posts the subject id from the "sid" extra and turns the JSON
 * reply into ChapterModel rows shown through ChapListAdapter. The adapter reports row clicks back
 * here; the position is stored in pos, which viewPDF and downPDF use to look up the chapter in
 * chapList. The file id.pdf is downloaded into the app's internal OdishaBooks folder while the
 * shared spotsDialog shows progress. When the download finishes, the file opens in PDFViewActivity
 * or in an external viewer, depending on which button was clicked.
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

/**
 * Acts as the adapter's ItemClickListener, so both row buttons call back into this activity with
 * the clicked position.
 */
public class ListCHSEThird extends AppCompatActivity implements ItemClickListener {
    ActionBar actionBar;
    Prefs prefs;
    String sid;
    String subjectUrl = "GaqVqXQs4Vft5NdFpsldyGa3RqoNPhdejo+MpNIe9tVIkTO83UocU5N+PD3dL35/";
    Context appContext;
    RequestQueue requestQueue;
    HurlStack stack;
    AlertDialog spotsDialog;
    ArrayList<ChapterModel> chapList;
    RecyclerView recyclerView;
    ChapListAdapter chapListAdapter;
    String filePath;
    private static final int REQUEST_WRITE_STORAGE = 112;
    boolean hasPermission;
    /**
     * Index into chapList of the last clicked row; viewPDF and downPDF read it, so the click
     * handlers set it before calling them.
     */
    int pos;
    String clickType;
    private String accesskey = "3";
    private String secretkey = "3";
    private String spacename = "staticdata";
    private String spaceregion = "sfo2.digitaloceanspaces.com";

    private static final int REQUEST_WRITE_Download = 113;
    String downloadUrl;
    String downloadU2 = "BLKh3_EMBZU6CLarjz7hMCk05HCyp6iRKzEtcA0OZufPG46C4kt2l7XuY0_FdVz_8ION8pE7R5hx9XHBBQQ9Sw==";
    /**
     * Listener given to queueSet; its only action is to pause a task that reports an error.
     */
    private FileDownloadListener downloadListener;
    FileDownloadQueueSet queueSet;
    String subjectUrl2 = "Jk87rA0sJsqfihclR2xHTNghKa3nrkMmQu5wiDVs_ofwRnvAwPVB7QZbB3SSWpoUUfNuR7PXSQLtuJ5LvBMXNg==";
    String sendID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.listchapteractivity);
        // All setup runs in init, and init ends by starting the chapter request.
        init();
    }

    void init(){
        try {
            // Runs first so the FileDownloader save root and global monitor are in place before
            // any task is created.
            initDownloadManager();
            prefs = new Prefs(this);
            if (prefs.getNightMode()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            sid = getIntent().getStringExtra("sid");

            // Must run before fetchList, which posts to subjectUrl. The field's initial value
            // is replaced here.
            subjectUrl = MyApplication.decrypt(subjectUrl2);
            // Prefix for chapter files; a chapter with id 12 is fetched from downloadUrl +
            // "12.pdf".
            downloadUrl = MyApplication.decrypt(downloadU2);
            actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Chapters");
            filePath = Environment.getExternalStorageDirectory() + File.separator + "CurrentAffairGK";
            int writePermission = ContextCompat.checkSelfPermission(ListCHSEThird.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            hasPermission = (writePermission == PackageManager.PERMISSION_GRANTED);
            appContext = this;
            chapList = new ArrayList<>();

            recyclerView = findViewById(R.id.recyclerChapter);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());

            // One dialog serves two purposes: a loading spinner for the chapter request and the
            // progress box for downloads.
            spotsDialog = new SpotsDialog.Builder()
                    .setContext(ListCHSEThird.this)
                    .setCancelable(true)
                    .build();
            spotsDialog.setMessage("loading");
            // Volley sends its requests over TLS sockets from createSslSocketFactory instead of
            // the platform default factory.
            stack = new HurlStack(null, createSslSocketFactory());
            requestQueue = Volley.newRequestQueue(this, stack);

            fetchList();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts sid as a form field and shows the spinner until a reply or an error comes back. The
     * retry policy allows one retry with a backoff multiplier of 1, so a slow server gets 15000 ms
     * and then 30000 ms before the error listener runs.
     */
    public void fetchList() {
        spotsDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                subjectUrl.trim(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The dialog is dismissed before parsing and again in the catch, so it closes
                    // even if setResponse throws.
                    spotsDialog.dismiss();
                    setResponse(response);
                } catch (Exception e) {
                    spotsDialog.dismiss();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Every Volley failure, including timeouts and server error codes, shows this same
                // message.
                spotsDialog.dismiss();
                Toast.makeText(ListCHSEThird.this, "Turn on internet", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("sid", sid);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(stringRequest);
    }

    /**
     * Expects {"status":"true","data":{"chap":[{"cId","cName","cLink"},...]}}. Any other status
     * value leaves the list empty without a message. Rows are appended to chapList, which is never
     * cleared here.
     */
    void setResponse(String response) {

        try {
            JSONObject jsonObjectm = new JSONObject(response);
            String status = jsonObjectm.getString("status");
            if (status.equalsIgnoreCase("true")) {
                JSONObject jsonObjectdata = jsonObjectm.getJSONObject("data");
                JSONArray jsonArrayChap = jsonObjectdata.getJSONArray("chap");
                // If a row lacks one of the three keys, the JSONException leaves the earlier rows
                // in chapList, but no adapter is set, so nothing is shown.
                for (int i = 0; i < jsonArrayChap.length(); i++) {
                    JSONObject jsonObject = jsonArrayChap.getJSONObject(i);
                    String cId = jsonObject.getString("cId");
                    String cName = jsonObject.getString("cName");
                    String cLink = jsonObject.getString("cLink");
                    ChapterModel chapterModel = new ChapterModel();
                    chapterModel.setChapId(cId);
                    chapterModel.setChapName(cName);
                    chapterModel.setChapPDF(cLink);
                    chapList.add(chapterModel);
                }
                // The activity is passed twice: once as the context and once as the
                // ItemClickListener for the row buttons.
                chapListAdapter = new ChapListAdapter(chapList, ListCHSEThird.this, ListCHSEThird.this);
                recyclerView.setAdapter(chapListAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the TLS algorithm is unavailable or when init throws
     * KeyManagementException.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        SSLContext sslContext = null;
        SSLSocketFactory sslFactory = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            // default trust managers: server certificates are checked against the system store
            sslContext.init(null, null, new SecureRandom());
            sslFactory = sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
        }
        return sslFactory;
    }

    /**
     * Sets the library-wide default save folder to OdishaBooks under the app's internal files
     * directory.
     */
    void initDownloadManager() {
        downloadListener = createListener();
        FileDownloadMonitor.setGlobalMonitor(GlobalMonitor.getImpl());
        FileDownloadUtils.setDefaultSaveRootPath(getFilesDir() + "/OdishaBooks/");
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
                // Pausing the failed task stops it at its current byte count instead of leaving it
                // in the error state.
                task.pause();
            }

            @Override
            protected void warn(BaseDownloadTask task) {
            }
        };
    }

    @Override
    public void onClickViewPDF(String chapId, int pos) {
        this.pos = pos;
        clickType = "viewpdf";
        viewPDF();
    }

    /**
     * For the row at pos with id "12", this downloads downloadUrl + "12.pdf" to
     * filesDir/OdishaBooks/12.pdf with type "1", so it opens in the in-app viewer when done.
     */
    void viewPDF() {
        File dir = new File(getFilesDir() + "/OdishaBooks/");
        // mkdirs returns false both when the folder already exists and when it cannot be made; in
        // either case the code continues.
        if (!dir.mkdirs()) {
            dir.mkdirs();
        }
        String idName = chapList.get(pos).getChapId();
        // The chapter id comes from the server, so the target file is checked to be inside
        // OdishaBooks before it is used as a path.
        if (!isInsideDir(dir, new File(dir, idName + ".pdf"))) {
            return;
        }
        BaseDownloadTask task = createDownloadTask(getFilesDir() + "/OdishaBooks/" + idName + ".pdf", downloadUrl + "" + idName + ".pdf", idName + ".pdf", chapList.get(pos).getChapName(), "1");
        task.start();
    }

    @Override
    public void onClickDownPDF(String chapPDF, int pos) {
        this.pos = pos;
        clickType = "downpdf";
        downPDF();
    }

    void downPDF() {

        File dir = new File(getFilesDir() + "/OdishaBooks/");
        if (!dir.mkdirs()) {
            dir.mkdirs();
        }
        String idName = chapList.get(pos).getChapId();
        if (!isInsideDir(dir, new File(dir, idName + ".pdf"))) {
            return;
        }
        // Same as viewPDF except for type "2", which makes completion ask about opening the file
        // in an external app.
        BaseDownloadTask task = createDownloadTask(getFilesDir() + "/OdishaBooks/" + idName + ".pdf", downloadUrl + "" + idName + ".pdf", idName + ".pdf", chapList.get(pos).getChapName(), "2");
        task.start();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * An id such as "../x" resolves outside dir and returns false, and so does any IOException.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator keeps a sibling folder such as "OdishaBooks2" from passing
            // the prefix test.
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The file is shared as a content URI from the app's FileProvider authority, because it lives
     * in internal storage.
     */
    void showAlertDialog(String filepath) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ListCHSEThird.this)
                .setTitle("  Open")
                .setIcon(R.mipmap.ic_open)
                .setMessage("View Downloaded PDF file ?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri path;
                        File fp = new File(filepath);
                        fp.exists();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            path = FileProvider.getUriForFile(ListCHSEThird.this,
                                    "com.bralavel.odishabooks.provider",
                                    fp);
                        } else {
                            // A viewer can't read the app's own folder through a path; FileProvider serves older versions too.
                            path = FileProvider.getUriForFile(ListCHSEThird.this, "com.bralavel.odishabooks.provider", fp);
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // CLEAR_TOP is set with setFlags, which replaces any earlier flags; the
                        // read grant is added afterwards with addFlags.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // Grants are given directly to every package that resolves the intent as
                        // well as through the intent flag.
                        grantAllPermissions(path, intent);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(path, "application/pdf");
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException anfe) {
                            Toast.makeText(ListCHSEThird.this, "No App found to open PDF file", Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    /**
     * Gives each matching activity's package read and write access to the URI through
     * grantUriPermission.
     */
    void grantAllPermissions(Uri pathFile, Intent it) {
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(it, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, pathFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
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
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With type "1", the finished file opens in PDFViewActivity by file name. With any other value,
     * the user is asked whether to open it in an external viewer. setPath(path, false) treats path
     * as the full file path, not as a folder.
     */
    private BaseDownloadTask createDownloadTask(String path, String url, String name, String title, String type) {
        return FileDownloader.getImpl()
                .create(url)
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

                        // The 100L makes the product a long, so large byte counts can't overflow
                        // int: 512000 of 2048000 bytes gives 51200000 / 2048000 = 25.
                        int percent = (int) (soFarBytes * 100L / totalBytes);
                        String soFar = getStringSizeLengthFile(soFarBytes);
                        String total = getStringSizeLengthFile(totalBytes);
                        // task.getSpeed is reported in KB per second and is refreshed at most
                        // every 400 ms because of setMinIntervalUpdateSpeed.
                        spotsDialog.setMessage(percent + "% Download" + "\n\n" + soFar + " - " + total + "\n\n" + "Speed - " + task.getSpeed() + "KB/sec");
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        super.error(task, e);
                        spotsDialog.dismiss();
                        Toast.makeText(ListCHSEThird.this, "Turn on internet", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        super.connected(task, etag, isContinue, soFarBytes, totalBytes);
                        // The dialog is shown here, after the server has answered, not when the
                        // click starts the task.
                        spotsDialog.show();
                        spotsDialog.setMessage("0% Download");
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        super.paused(task, soFarBytes, totalBytes);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        super.completed(task);
                        // The dialog is closed before either way of opening the file starts.
                        spotsDialog.cancel();
                        if (type.equalsIgnoreCase("1")) {
                            // PDFViewActivity gets only the file name, such as "12.pdf", plus the
                            // chapter title.
                            Intent intent = new Intent(ListCHSEThird.this, PDFViewActivity.class);
                            intent.putExtra("fname", name);
                            intent.putExtra("title", title);
                            startActivity(intent);

                        } else {
                            // This rebuilds the same path that was passed to setPath, because both
                            // use the files directory, "/OdishaBooks/" and the name.
                            File fp = new File(getFilesDir() + "/OdishaBooks/" + name);
                            showAlertDialog(fp.getAbsolutePath());
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        super.warn(task);
                    }
                });
    }


    /**
     * Uses 1024 as the step between units and two decimals. For example, 1536 gives "1.50 Kb", and
     * 3145728 gives 3145728 / 1048576 = "3.00 Mb".
     */
    public String getStringSizeLengthFile(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;
        // Sizes below 1 Mb, including 0, are shown in Kb, so 500 bytes reads "0.49 Kb".
        if (size < sizeMb) {
            return df.format(size / sizeKb) + " Kb";
        } else if (size < sizeGb) {
            return df.format(size / sizeMb) + " Mb";
        } else if (size < sizeTerra) {
            return df.format(size / sizeGb) + " Gb";
        } else {
            return "";
        }
    }
}
