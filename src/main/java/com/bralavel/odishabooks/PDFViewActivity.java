/*
 * Opens the chapter file read-only with PdfRenderer during onCreate and draws every page into its
 * own full-size bitmap. The bitmaps are stacked as ImageViews in the pdfPages layout. A file that
 * can't be opened leaves the page list empty and shows a toast, and the up arrow in the action bar
 * finishes the screen.
 */
package com.bralavel.odishabooks;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/**
 * Shows the pages of a downloaded chapter PDF, files/OdishaBooks/ + "fname", with "title" in the
 * action bar.
 */
public class PDFViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfviewactivity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        // The "fname" extra is appended as given, so it must match the name under which the
        // download saved the file in this folder.
        File file = new File(getFilesDir() + "/OdishaBooks/" + getIntent().getStringExtra("fname"));
        LinearLayout pages = findViewById(R.id.pdfPages);
        // The renderer takes ownership of the descriptor, so closing the renderer at the end of
        // the try also closes the file.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // A PdfRenderer allows only one open page at a time, so each page is closed by its
                // own try before the next is opened.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    // Rendering draws only the page content onto the bitmap, so the bitmap is
                    // filled white first to give the page a background.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(this);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    pages.addView(imageView);
                }
            }
        } catch (IOException e) {
            // Pages added before an IOException stay shown above nothing else; the toast is the
            // only other sign of the failure.
            Toast.makeText(this, "Can't open PDF file", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
