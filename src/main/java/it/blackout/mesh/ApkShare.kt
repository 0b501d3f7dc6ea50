package it.blackout.mesh

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.widget.Toast

/** Sends the app itself over any ordinary share path, including Quick Share. */
object ApkShare {
    /**
     * The read grant and clip data below both name exactly this URI.
     */
    val URI: Uri = Uri.parse("content://it.darkproof.mesh.apk/DarkProof.apk")
    internal const val MIME = "application/vnd.android.package-archive"

    fun share(a: Activity) {
        // Debuggable builds stop here, before either check of the installed files.
        if (a.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            Toast.makeText(a, "A test build of DarkProof can't be shared.", Toast.LENGTH_LONG).show()
            return
        }
        // installed as split APKs: the base file alone isn't the whole app
        if (!a.applicationInfo.splitSourceDirs.isNullOrEmpty()) {
            Toast.makeText(
                a, "This copy of DarkProof was installed in parts and can't be shared as one file.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        val i = Intent(Intent.ACTION_SEND)
            .setType(MIME)
            .putExtra(Intent.EXTRA_STREAM, URI)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // the read grant reaches the chosen app through the clip data
        i.clipData = ClipData.newRawUri("DarkProof.apk", URI)
        // The chooser lets the user pick the target, and the toast shows at once without waiting
        // for that choice.
        a.startActivity(Intent.createChooser(i, "Share DarkProof with Quick Share or Bluetooth"))
        Toast
            .makeText(
                a,
                "On the other phone: open the file and allow installing apps from that source.",
                Toast.LENGTH_LONG,
            ).show()
    }
}
