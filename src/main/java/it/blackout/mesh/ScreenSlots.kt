/*
 * Holds stored composable lambdas for slots: RowScope ones for button labels, plain ones for menu
 * items, and ColumnScope ones for cards and a page. Each is built once at file level, so callers
 * pass the same instance.
 */
package it.blackout.mesh

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {

    Txt("Cancel", 16, FontWeight.SemiBold, Theme.dim)

}

internal val reportMessageItem: @Composable () -> Unit = {

    Txt("Report this message", 16, color = Theme.help)

}

internal val nothingSharedCard: @Composable ColumnScope.() -> Unit = {

    Txt("Nothing shared yet", 18, FontWeight.Bold)
    Txt("Know where there is water, shelter, a place to charge phones or medical help? Share it so people nearby can find it.",
        15,
        color = Theme.dim)

}

/**
 * Unlike waitForWifiLabel, this label is dimmed and semibold rather than bold in the default
 * color.
 */
internal val useMobileDataLabel: @Composable RowScope.() -> Unit = {

    Txt("Use mobile data", 16, FontWeight.SemiBold, Theme.dim)

}

internal val waitForWifiLabel: @Composable RowScope.() -> Unit = {

    Txt("Wait for Wi-Fi", 16, FontWeight.Bold)

}

internal val copyTextItem: @Composable () -> Unit = {

    Txt("Copy text", 16)

}

internal val hideMessageItem: @Composable () -> Unit = {

    Txt("Hide this message", 16)

}

/**
 * Puts Here.device into both lines, so both sentences name that value.
 */
internal val noModelCard: @Composable ColumnScope.() -> Unit = {

    Txt("No AI model on this " + Here.device, 18, FontWeight.Bold)
    Txt("Download one while you still have internet. It stays on the " + Here.device + " and works offline afterwards.",
        15,
        color = Theme.dim)

}

/**
 * Wraps ModelList so it fits where a ColumnScope slot is expected.
 */
internal val modelListPage: @Composable ColumnScope.() -> Unit = {

    ModelList()

}
