// Stand-in for the code-scanner library: decodes the frames handed to its CodeScannerView with
// zxing between t0 (start preview) and c0 (release), and passes each decoded code to the callback.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import talvator.DMRTAK.DecodeCallback;

public class CodeScanner {
    private DecodeCallback callback;
    private boolean previewing;

    public CodeScanner(Context context, CodeScannerView view) {
        view.scanner = this;
    }

    public void l0(DecodeCallback callback) {
        this.callback = callback;
    }

    public void t0() {
        previewing = true;
    }

    public void c0() {
        previewing = false;
    }

    void a(Bitmap frame) {
        if (!previewing || callback == null) {
            return;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        Result result;
        try {
            result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        } catch (NotFoundException e) {
            return;
        }
        callback.onDecoded(result);
    }
}
