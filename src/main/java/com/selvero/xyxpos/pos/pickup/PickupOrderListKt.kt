/*
 * Renders a white rounded panel of pickup orders from a PickupPageState. It has a header with a
 * count title and a scan button, an offline notice that requests a refresh when tapped, and then
 * either a centred loading or empty message or a lazily built list of order cards. Every paddings
 * and font-size choice switches on whether the window is portrait. Each card's actions go out
 * through onAction together with that card's order.
 */
package com.selvero.xyxpos.pos.pickup

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.pickup.PickupAction
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.pickup.PickupButton
import com.selvero.xyxpos.core.ui.pickup.PickupButtonStyle

@Composable
fun PickupOrderList(
    state: PickupPageState,
    onAction: (PickupOrder, PickupAction) -> Unit,
    onRefresh: () -> Unit,
    onScan: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Read once per composition; every portrait-or-landscape branch below uses this single value.
    val portraitWindow = isPortraitWindow()
    Column(
        modifier = modifier
            .background(Color.White, RoundedCornerShape(10.sdp))
            .padding(horizontal = if (portraitWindow) 24.sdp else 50.sdp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = if (portraitWindow) 12.sdp else 40.sdp,
                    bottom = if (portraitWindow) 12.sdp else 20.sdp
                )
                .heightIn(min = if (portraitWindow) 58.sdpAtLeast(44f) else 58.sdp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(20.sdp)
        ) {
            // The title takes the remaining row width through weight(1f), so the scan button keeps
            // its natural size at the end of the row.
            Text(
                text = stringResource(
                    when {
                        // Order of the checks matters: a non-blank query wins over the collected
                        // flag, so searching the collected tab shows the search count. For
                        // example, a query of "12" matching 3 orders formats the search string
                        // with 3.
                        state.query.isNotBlank() -> R.string.pickup_search_count
                        state.collected -> R.string.pickup_collected_count
                        else -> R.string.pickup_waiting_count
                    },
                    state.orders.size
                ),
                modifier = Modifier.weight(1f),
                color = Color(0xFF191919),
                fontSize = if (portraitWindow) 28.ssp else 24.ssp,
                fontWeight = FontWeight.Medium,
                lineHeight = if (portraitWindow) 42.ssp else 36.ssp
            )
            PickupButton(
                text = stringResource(R.string.pickup_scan_action),
                onClick = onScan,
                style = PickupButtonStyle.SOFT,
                heightDp = 58f,
                fontSizeSp = if (portraitWindow) 26 else 20,
                icon = painterResource(R.drawable.pickup_scan)
            )
        }
        // Shown only while disconnected, between the header and the list. Tapping anywhere on the
        // full-width line calls onRefresh.
        if (!state.connected) {
            Text(
                text = stringResource(R.string.pickup_offline),
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onRefresh)
                    .padding(vertical = 8.sdp),
                color = Color(0xFF828487),
                fontSize = 22.ssp,
                lineHeight = 33.ssp
            )
        }
        // With no orders, the loading flag chooses between the loading text and the empty text.
        // Once any orders exist, no loading text is shown even if loading is still true.
        if (state.orders.isEmpty()) {
            // weight(1f) gives the message box the column height left after the header and the
            // optional offline line, so the text centres in that space.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = stringResource(if (state.loading) R.string.pickup_loading else R.string.pickup_empty),
                    color = Color(0xFF828487),
                    fontSize = 26.ssp,
                    lineHeight = 39.ssp
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f)
            ) {
                // Captured once so the key lambda and the item lambda index the same list.
                val orders = state.orders
                // Keys are the order IDs, so each order's item state follows it when the list
                // reorders. Compose rejects duplicate keys, so the order IDs must be unique.
                items(
                    count = orders.size,
                    key = { orders[it].order.orderId },
                    contentType = { "pickup" }
                ) { index ->
                    val row = orders[index]
                    // An order counts as busy when its ID is in busyOrders. The card's action
                    // callback is wrapped so the parent receives the order along with the action.
                    PickupOrderCard(
                        item = row,
                        busy = row.order.orderId in state.busyOrders,
                        onAction = { action -> onAction(row.order, action) }
                    )
                }
            }
        }
    }
}
