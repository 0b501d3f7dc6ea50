package it.blackout.mesh

import android.content.Context
import android.widget.Toast

import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Scans a QR code and hands the invite it holds to [got]; anything else shows a toast.
 */
fun scanInvite(c: Context, got: (SavedGroup) -> Unit) {
    // Only QR codes are decoded; other barcode formats are not reported.
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
    // Starting the scanner can throw before any task exists; the failure listener covers errors
    // after start.
    try {
        GmsBarcodeScanning.getClient(c, options).startScan()
            .addOnSuccessListener { barcode ->
                val invite = barcode.rawValue?.let { Groups.readInvite(it) }
                if (invite != null) got(invite)
                else Toast.makeText(c, "This QR code isn't a DarkProof invite.", Toast.LENGTH_LONG).show()
            }
            // Same message as when starting the scanner throws.
            .addOnFailureListener {
                Toast.makeText(c, "The scanner isn't ready on this phone. Point the camera app at the code, or type it.",
                    Toast.LENGTH_LONG).show()
            }
    } catch (e: Throwable) {
        Toast.makeText(c, "The scanner isn't ready on this phone. Point the camera app at the code, or type it.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Scans a QR code and hands its raw text (empty if none) to [got].
 */
fun scanCode(c: Context, got: (code: String) -> Unit) {
    val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
    val fallback = {
        Toast.makeText(c, "The scanner isn't ready on this phone. Compare the emoji instead.",
            Toast.LENGTH_LONG).show()
    }
    try {
        GmsBarcodeScanning.getClient(c, options).startScan()
            .addOnSuccessListener { got(it.rawValue.orEmpty()) }
            .addOnFailureListener { fallback() }
    } catch (e: Throwable) {
        fallback()
    }
}
