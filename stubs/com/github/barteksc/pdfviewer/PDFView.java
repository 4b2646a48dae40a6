/*
 * Stand-in for the PDF viewer library (a renderer no reachable registry serves), written for this project from the app's calls:
 * a View that opens the file with Android's PdfRenderer and draws its pages one under another,
 * each fitted to the view's width, scrolled by vertical drags. A file that cannot be opened (missing,
 * not a PDF) is logged and nothing is shown. Settings a plain renderer has no use for (horizontal
 * swipe, double-tap zoom, annotations, password) are taken and ignored.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

import java.io.File;

public class PDFView extends View {
    private static final String TAG = "PDFView";

    private final SparseArray<Bitmap> pages = new SparseArray<>();
    private final Paint paint = new Paint();
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private float[] pageRatios = new float[0];  // height / width of each page
    private boolean swipe = true;
    private int spacingPx;
    private int defaultPage = -1;
    private int scroll;
    private float lastY;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    /** Pages are always drawn at the view's width; this redraws them at the current width. */
    public void fitToWidth() {
        clearPages();
        invalidate();
    }

    public class Configurator {
        private final File file;
        private boolean enableSwipe = true;
        private int defaultPage;
        private boolean antialiasing = true;
        private int spacing;
        private OnRenderListener onRender;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enable) { enableSwipe = enable; return this; }

        public Configurator swipeHorizontal(boolean horizontal) { return this; }

        public Configurator enableDoubletap(boolean enable) { return this; }

        public Configurator defaultPage(int page) { defaultPage = page; return this; }

        public Configurator enableAnnotationRendering(boolean enable) { return this; }

        public Configurator password(String password) { return this; }

        public Configurator scrollHandle(ScrollHandle handle) { return this; }

        public Configurator enableAntialiasing(boolean enable) { antialiasing = enable; return this; }

        /** Space between pages in dp. */
        public Configurator spacing(int dp) { spacing = dp; return this; }

        public Configurator onRender(OnRenderListener listener) { onRender = listener; return this; }

        public void load() {
            PDFView.this.load(this);
        }
    }

    /**
     * Opens the file and measures every page on the calling thread, whereas the library decodes
     * the document in a background task and reports the result through its listeners.
     */
    private void load(Configurator c) {
        close();
        swipe = c.enableSwipe;
        paint.setFilterBitmap(c.antialiasing);
        spacingPx = Math.round(c.spacing * getResources().getDisplayMetrics().density);
        defaultPage = c.defaultPage;
        scroll = 0;
        float width = 0, height = 0;
        try {
            descriptor = ParcelFileDescriptor.open(c.file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
            pageRatios = new float[renderer.getPageCount()];
            for (int i = 0; i < pageRatios.length; i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    pageRatios[i] = (float) page.getHeight() / page.getWidth();
                    if (i == 0) { width = page.getWidth(); height = page.getHeight(); }
                }
            }
        } catch (Exception | LinkageError e) {
            Log.e(TAG, "load pdf error", e);
            close();
            return;
        }
        int count = pageRatios.length;
        float w = width, h = height;
        if (c.onRender != null) post(() -> c.onRender.onInitiallyRendered(count, w, h));
        invalidate();
    }

    private void close() {
        clearPages();
        pageRatios = new float[0];
        try {
            if (renderer != null) renderer.close();
            if (descriptor != null) descriptor.close();
        } catch (Exception e) {
            Log.w(TAG, "close", e);
        }
        renderer = null;
        descriptor = null;
    }

    private void clearPages() {
        for (int i = 0; i < pages.size(); i++) pages.valueAt(i).recycle();
        pages.clear();
    }

    private int pageHeight(int i) {
        return Math.round(getWidth() * pageRatios[i]);
    }

    private int contentHeight() {
        int total = 0;
        for (int i = 0; i < pageRatios.length; i++) total += pageHeight(i) + (i > 0 ? spacingPx : 0);
        return total;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clearPages();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (renderer == null || getWidth() == 0) return;
        if (defaultPage > 0) {
            for (int i = 0; i < Math.min(defaultPage, pageRatios.length); i++) scroll += pageHeight(i) + spacingPx;
            scroll = Math.max(0, Math.min(scroll, contentHeight() - getHeight()));
        }
        defaultPage = -1;
        int top = -scroll;
        for (int i = 0; i < pageRatios.length; i++) {
            int h = pageHeight(i);
            if (top + h > 0 && top < getHeight()) {
                canvas.drawBitmap(page(i, h), 0, top, paint);
            } else if (pages.get(i) != null) {  // pages out of sight give their memory back
                pages.get(i).recycle();
                pages.remove(i);
            }
            top += h + spacingPx;
        }
    }

    /**
     * Pages are rendered whole on the UI thread during onDraw, whereas the library renders them in
     * parts on a background thread.
     */
    private Bitmap page(int i, int height) {
        Bitmap bitmap = pages.get(i);
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(getWidth(), Math.max(1, height), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            try (PdfRenderer.Page page = renderer.openPage(i)) {
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            }
            pages.put(i, bitmap);
        }
        return bitmap;
    }

    /**
     * Only a vertical drag scrolls here: there is no fling and no pinch zoom, both of which the
     * library's view handles.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipe || renderer == null) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            scroll = Math.max(0, Math.min(scroll + Math.round(lastY - event.getY()), contentHeight() - getHeight()));
            invalidate();
        }
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }
}
