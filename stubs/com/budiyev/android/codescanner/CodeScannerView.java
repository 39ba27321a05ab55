// Stand-in for the code-scanner library: the scanner view, a camera area with the frame view k
// over it. There is no camera; the host's part hands in camera frames through onFrame.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class CodeScannerView extends FrameLayout {
    CodeScanner scanner;

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new View(context));
        addView(new k(context));
    }

    /**
     * One camera frame; the scanner bound to this view decodes it while its preview runs.
     */
    public void onFrame(Bitmap frame) {
        if (scanner != null) {
            scanner.a(frame);
        }
    }
}
