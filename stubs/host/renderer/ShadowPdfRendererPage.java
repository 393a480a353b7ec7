/*
 * Stand-in for a page of Android's PDF renderer (see ShadowPdfRenderer): a letter-size page that
 * draws nothing.
 */
package renderer;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
    }

    /**
     * Fixed for every page, unlike the platform, which reports each page's own width.
     */
    @Implementation
    protected int getWidth() {
        return 612;
    }

    @Implementation
    protected int getHeight() {
        return 792;
    }

    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
    }

    @Implementation
    protected void close() {
    }
}
