// Stand-in for ML Kit's code scanner (Play services and a camera, not on this machine). There is no
// camera here: the person running the app says what it sees with the system property
// "scanner.sees" (the text of the code). Unset, the scan fails as on a phone without the scanner;
// set but empty, the person backs out and the scan is cancelled.
package com.google.mlkit.vision.codescanner;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public final class GmsBarcodeScanning {
    private GmsBarcodeScanning() {}

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return () -> {
            String seen = System.getProperty("scanner.sees");
            if (seen == null) return Tasks.forException(new Exception("No camera scanner on this phone"));
            if (seen.isEmpty()) return Tasks.<Barcode>forCanceled();
            return Tasks.forResult(new Barcode(seen));
        };
    }
}
