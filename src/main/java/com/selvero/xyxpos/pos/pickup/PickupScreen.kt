/*
 * Builds the pickup page as an adaptive two-pane layout, with the order list in the primary pane
 * and the query panel in the secondary pane. Both panes read the same PickupPageState. Callbacks
 * are passed through unchanged: the list gets the action, refresh and scan handlers, and the panel
 * gets the input text and search handlers.
 */
package com.selvero.xyxpos.pos.pickup

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.ui.adapt.CoreAdaptiveSplitLayout

@Composable
fun PickupScreen(
    state: PickupPageState,
    input: String,
    onInput: (String) -> Unit,
    onSearch: () -> Unit,
    onAction: (PickupOrder, PickupAction) -> Unit,
    onRefresh: () -> Unit,
    onScan: () -> Unit,
) {
    // Each pane draws with the modifier that the layout hands it, so pane size and placement come
    // only from these arguments and not from the pane composables.
    CoreAdaptiveSplitLayout(
        primaryPaneMinWidth = 720f,
        primaryPaneMaxWidth = null,
        primaryPaneWeight = 0.6845426f,
        secondaryPaneMinWidth = 720f,
        secondaryPaneWeight = 0.45f,
        paneSpacing = 18f,
        primaryPane = { modifier ->
            PickupOrderList(
                state = state,
                onAction = onAction,
                onRefresh = onRefresh,
                onScan = onScan,
                modifier = modifier,
            )
        },
        secondaryPane = { modifier ->
            PickupQueryPanel(
                state = state,
                input = input,
                onInput = onInput,
                onSearch = onSearch,
                modifier = modifier,
            )
        },
    )
}
