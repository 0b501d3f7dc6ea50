package it.blackout.mesh

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/** How to reach the operator: links handed to the phone's own mail app or browser. */
object Contact {
    const val EMAIL = "support@helpdesk.example"
    /**
     * The space in the subject must stay encoded as %20 inside the URI.
     */
    const val MAIL = "mailto:$EMAIL?subject=Mesh%20report"
    const val PRIVACY = "https://helpdesk.example/privacy"
    const val TERMS = "https://helpdesk.example/terms"

    /** Open a link in another app; when that fails, show the address or link in a toast. */
    fun open(c: Context, uri: String) {
        // This catches the exception thrown when no installed app handles the link.
        runCatching {
            c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }.onFailure {
            // A mailto link shows as a readable sentence instead of the raw URI with its query.
            val hint = if (uri.startsWith("mailto")) "Write to support@helpdesk.example" else uri
            Toast.makeText(c, hint, Toast.LENGTH_LONG).show()
        }
    }
}
