/*
 * Hosts a QR scanner screen. onCreate inflates the layout, sends the user to
 * PermissionRequestActivity if camera permission is missing, and binds a CodeScanner to the
 * scanner view. A decode callback registered through l0 hands each result to the UI thread, which
 * broadcasts the result text under the action Preferences.PREF_SCAN_QR, shows a toast and closes
 * the activity. onResume and taps on the view call t0, and onPause calls c0 before the superclass
 * pause.
 */
package com.garvoto.dmrcot;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import atak.core.ahw;

import talvator.DMRTAK.DecodeCallback;

import com.budiyev.android.codescanner.CodeScannerView;
import com.google.zxing.Result;

public class CameraActivity extends Activity {
    /**
     * Set to this activity in onCreate and used for the permission check, the intent and the
     * toast.
     */
    private Context context;
    private com.budiyev.android.codescanner.CodeScanner mCodeScanner;

    private static final String LOGTAG = "CameraActivity";
    /** Held by this app (declared in the manifest); the settings screens take the scan only from a holder. */
    static final String SCAN_PERMISSION = "com.garvoto.dmrcot.permission.SCAN_QR";

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.camera_layout);

        CodeScannerView scannerView = findViewById(R.id.scanner_view);

        // The check does not stop setup: the scanner is built below whether or not the permission
        // is held.
        if (context.checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(context, PermissionRequestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        mCodeScanner = new com.budiyev.android.codescanner.CodeScanner(this, scannerView);
        mCodeScanner.l0(new DecodeCallback() {
            @Override
            public void onDecoded(@ahw final Result result) {
                // Posts the work to the UI thread, where the toast and finish are run.
                CameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Broadcast the scanned QR code data
                            Intent intent = new Intent();
                            intent.setAction(Preferences.PREF_SCAN_QR);
                            // The action and the extra key use the same string; ZXing's
                            // Result.toString gives the decoded text.
                            intent.putExtra(Preferences.PREF_SCAN_QR, result.toString());
                            sendBroadcast(intent);

                            Toast.makeText(context, "Code scanned successfully", Toast.LENGTH_LONG).show();
                            // Finishes only after the broadcast has been sent; if building or
                            // sending throws, the exception is logged and the activity stays open.
                            CameraActivity.this.finish();
                        } catch (Exception e) {
                            Log.e(LOGTAG, "Failed to update prefs", e);
                        }
                    }
                });
            }
        });
        scannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCodeScanner.t0();
            }
        });
    }

    @Override
    protected void onPause() {
        // c0 runs before super.onPause, while the activity is still in its resumed state.
        mCodeScanner.c0();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCodeScanner.t0();
    }
}
