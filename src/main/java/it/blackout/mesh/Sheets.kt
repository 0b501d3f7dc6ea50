package it.blackout.mesh

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Sheets and dialogs. A sheet is on screen for as long as its caller shows it: a swipe,
// a back press or a tap beside it only asks the caller to close it, through close. A
// caller whose close does nothing keeps its sheet open.

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Sheet(close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    val ask by rememberUpdatedState(close)
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true, confirmValueChange = {
        // Hiding is left to the caller, which stops showing the sheet. Swipes, back presses
        // and taps beside the sheet all pass here.
        if (it == SheetValue.Hidden) ask()
        it != SheetValue.Hidden
    })
    ModalBottomSheet(
        // A back press comes here as well as above; asking once is enough.
        onDismissRequest = {}, sheetState = state,
        containerColor = Theme.card, contentColor = Theme.text,
        dragHandle = grabHandle, content = content,
    )
}

/** A sheet as tall as its content, which scrolls past the screen's height. */
@Composable
fun SmallSheet(close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Sheet(close) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(start = 22.dp, end = 22.dp, bottom = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A sheet the height of the screen, with its [title] and a close button above scrolling content. */
@Composable
fun SheetPage(title: String, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Sheet(close) {
        Column(Modifier.fillMaxHeight()) {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, end = 14.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Txt(title, 22, FontWeight.Black, modifier = Modifier.weight(1f), maxLines = 2)
                RoundIcon(R.drawable.ic_expand_more, 40.dp, Theme.text, Theme.tile, "Close", onClick = close)
            }
            Column(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 20.dp, end = 20.dp, top = 6.dp, bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                content = content,
            )
        }
    }
}

/**
 * A sheet that asks one thing: [no] or [yes]. A [danger] question shows its icon and
 * its yes in red. The callbacks come in two sets of names that mean the same:
 * [onDecline] or [onClose] for no, [onConfirm] or [onGo] for yes, [onDismiss] or
 * [markLeaving] when the sheet is put away. [extra] shows above the buttons.
 */
@Composable
fun ChoiceSheet(
    title: String,
    text: String,
    no: String,
    yes: String,
    @DrawableRes icon: Int,
    danger: Boolean = false,
    onDecline: () -> Unit = {},
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit = {},
    onClose: () -> Unit = {},
    onGo: () -> Unit = {},
    markLeaving: () -> Unit = {},
    extra: @Composable ColumnScope.() -> Unit = emptyColumnContent,
) {
    SmallSheet({ onDismiss(); markLeaving() }) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier.size(64.dp).background(if (danger) Theme.help.copy(alpha = 0.16f) else Theme.tile, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Ic(icon, if (danger) Theme.help else Theme.text, 28.dp)
            }
            Txt(title, 21, FontWeight.Black, lineHeight = 26, align = TextAlign.Center)
            Txt(text, 15, color = Theme.dim, align = TextAlign.Center)
        }
        extra()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SecondaryButton(no, Modifier.weight(1f)) { onDecline(); onClose() }
            if (danger) DangerButton(yes, Modifier.weight(1f)) { onConfirm(); onGo() }
            else PrimaryButton(yes, Modifier.weight(1f)) { onConfirm(); onGo() }
        }
    }
}

/** A dialog that asks before [onYes]; a [danger] yes is red. Cancel and dismissing both call [onNo]. */
@Composable
fun Confirm(title: String, text: String, yes: String, danger: Boolean, onYes: () -> Unit, onNo: () -> Unit) {
    AlertDialog(
        onDismissRequest = onNo,
        confirmButton = {
            TextButton(onYes) { Txt(yes, 16, FontWeight.Bold, if (danger) Theme.help else Theme.text) }
        },
        dismissButton = { TextButton(onNo, content = cancelLabel) },
        title = { Txt(title, 20, FontWeight.Bold) },
        text = { Txt(text, 15, color = Theme.dim) },
        containerColor = Theme.card,
    )
}

/** The handle at the top of a sheet. */
@Composable
fun Grab(top: Dp, bottom: Dp) {
    Box(Modifier.padding(top = top, bottom = bottom).size(36.dp, 4.dp).background(Theme.line, CircleShape))
}

/** Shows [content]; when [visible] says it has just arrived, it fades and opens in. */
@Composable
fun Arriving(visible: Boolean, content: @Composable () -> Unit) {
    val shown = remember { MutableTransitionState(!visible).apply { targetState = true } }
    AnimatedVisibility(
        shown,
        enter = fadeIn(Motion.fade(250)) + expandVertically(Motion.fade(250)),
        exit = ExitTransition.None,
    ) { content() }
}
