package it.blackout.mesh

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// How a person shows: their initial, and the emoji of their key.

/** A round initial, [size] dp, ringed red or green by the person's last [check]. */
@Composable
fun Avatar(name: String, check: CheckIn?, size: Int) {
    val ring = when (check) {
        CheckIn.HELP -> Theme.help
        CheckIn.SAFE -> Theme.safe
        null -> null
    }
    Box(
        Modifier
            .size(size.dp)
            .background(Theme.tile, CircleShape)
            .then(if (ring != null) Modifier.border(2.dp, ring, CircleShape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Txt(initialOf(name), (size * 0.4f).toInt(), FontWeight.Bold)
    }
}

/** The sixteen emoji of a person's key, in two lines of eight; a screen reader reads their names. */
@Composable
fun PersonEmoji(emoji: List<Int>, size: Int) {
    BasicText(
        Fingerprint.emojiLines(emoji),
        Modifier.fillMaxWidth().semantics { contentDescription = Fingerprint.spoken(emoji) },
        TextStyle(fontSize = size.sp, lineHeight = (size * 1.5f).sp, textAlign = TextAlign.Center),
    )
}
