/*
 * Builds the self-order screen's top header and its product grid in Jetpack Compose. The header
 * shows a round shop logo whose long press calls onToolsClick. On the right it shows either a
 * login pill or the member's name and avatar, chosen by whether memberState is null. The grid
 * shows a loading view until products are loaded, then an optional notice, then either a
 * placeholder text or a lazy grid of product cards. When a SelfCartFlightState is passed, each
 * card writes its window-space center and cover URL into anchors under its product id, and removes
 * that entry when the card leaves composition, so the map tracks only cards that are currently
 * composed.
 */
package com.selvero.xyxpos.selforder.ui

import android.content.res.Configuration
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.image.CoreRemoteAvatarImage
import com.selvero.xyxpos.core.ui.image.CoreRemoteImage
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.selforder.R as SelfOrderR
import com.selvero.xyxpos.selforder.bean.SelfOrderMemberUiState
import com.selvero.xyxpos.selforder.bean.SelfOrderProductUiState

@Composable
fun SelfOrderHeader(
    shopName: String,
    shopLogoUrl: String,
    memberState: SelfOrderMemberUiState?,
    onMemberClick: () -> Unit,
    onToolsClick: () -> Unit = {},
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFFFF7EC)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(57.sdp())
                .padding(horizontal = 17.sdp()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The outer box is 44 sdp with 2 sdp of padding, so the orange circle is 40 sdp, the
            // same size as the member avatar. The gesture is applied before the padding, so the
            // whole 44 sdp, padding included, takes the long press. The offset shifts the drawing
            // and the touch area left together.
            Box(
                modifier = Modifier
                    .size(44.sdp())
                    .offset(x = (-2).sdp())
                    .selfOrderLogoGesture(onToolsClick)
                    .padding(2.sdp()),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight()
                        .clip(CircleShape)
                        .background(Color(0xFFFF5C00)),
                    contentAlignment = Alignment.Center,
                ) {
                    // If the logo cannot be shown, the fallback prints the first two characters of
                    // the shop name in upper case, for example "bakery" gives "BA". A blank name
                    // gives "PO", taken from "POS".
                    CoreRemoteImage(
                        url = shopLogoUrl,
                        modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                        fallback = {
                            Text(
                                text = shopName.ifBlank { "POS" }.take(2).uppercase(),
                                color = Color.White,
                                fontSize = 12.ssp(),
                                fontWeight = FontWeight.Black,
                                modifier = Modifier.align(Alignment.Center),
                            )
                        },
                    )
                }
            }
            // The weighted spacer takes all free width, which pushes the member area to the right
            // edge.
            Spacer(modifier = Modifier.weight(1f))
            if (memberState == null) {
                // The clip comes before the background and clickable, so both the fill and the
                // ripple follow the rounded shape. heightIn comes after clickable, so the tap
                // target is at least 44 sdp tall.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(31.sdp()))
                        .background(Color(0xFFFF5C00))
                        .clickable(onClick = onMemberClick)
                        .heightIn(min = 44.sdp())
                        .padding(horizontal = 13.sdp()),
                    contentAlignment = Alignment.Center,
                ) {
                    CoreActionButtonText(
                        text = stringResource(R.string.core_common_member_login),
                        color = Color.White,
                        fontSize = 13.ssp(),
                        minFontSize = 10.ssp(),
                        softWrap = false,
                    )
                }
            } else {
                // clickable comes before padding, so taps in the 13/8 sdp padding around the name
                // and avatar also call onMemberClick.
                Row(
                    modifier = Modifier
                         .clickable(onClick = onMemberClick)
                         .padding(horizontal = 13.sdp(), vertical = 8.sdp()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A long display name is cut to one line with an ellipsis instead of pushing
                    // the avatar out of the row.
                    Text(
                        text = memberState.displayName,
                        color = Color(0xFF19191C),
                        fontSize = 13.ssp(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(modifier = Modifier.width(9.sdp()))
                    Box(
                        modifier = Modifier
                            .size(40.sdp())
                            .clip(CircleShape)
                            .background(Color(0xFFFFE8DA)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The avatar fallback is the first character of displayName in upper case,
                        // for example "anna" gives "A". An empty name gives an empty text on the
                        // tinted circle.
                        CoreRemoteAvatarImage(
                            url = memberState.avatarUrl,
                            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
                            fallback = {
                                Text(
                                    text = memberState.displayName.take(1).uppercase(),
                                    color = Color(0xFFFF5C00),
                                    fontSize = 17.ssp(),
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.align(Alignment.Center),
                                )
                            },
                        )
                    }
                }
            }
        }
        // A 1 sdp grey divider runs under the header row across the full width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.sdp())
                .background(Color(0xFFE4E4E4)),
        )
    }
}

// Only a long press on the logo does something; plain clicks are ignored.
@OptIn(ExperimentalFoundationApi::class)
private fun Modifier.selfOrderLogoGesture(
    onToolsClick: () -> Unit,
): Modifier {
    // combinedClickable has no default for onClick, so an empty lambda is passed to keep taps
    // inert while long presses still fire.
    return this.combinedClickable(
        onClick = {},
        onLongClick = onToolsClick,
    )
}

/**
 * vm_product_loaded controls everything below it. The notice and the product list are only read
 * once it is true.
 */
@Composable
fun SelfOrderProductGrid(
    products: List<SelfOrderProductUiState>,
    vm_product_loaded: Boolean,
    vm_empty_notice: String?,
    onAddProduct: (SelfOrderProductUiState) -> Unit,
    onRemoveProduct: (SelfOrderProductUiState) -> Unit,
    modifier: Modifier = Modifier,
    cartFlightState: SelfCartFlightState? = null,
) {
    val configuration = LocalConfiguration.current
    // Landscape gives 3 columns, any other orientation gives 2. Because LocalConfiguration is read
    // here, a rotation recomposes the grid with the new count.
    val columnCount = if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) 3 else 2
    Column(
        modifier = modifier.fillMaxHeight(),
    ) {
        // While loading, the loading view takes all remaining height through weight, and the
        // notice and products are not shown.
        if (!vm_product_loaded) {
            CoreContentLoadingView(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                backgroundColor = Color(0xFFFFF7EC),
            )
        } else {
            // The notice appears only when it is non-null and not blank. The outer padding leaves
            // a margin outside the tinted rounded box, and the inner padding spaces the text
            // inside it. Text is capped at two lines.
            vm_empty_notice?.takeIf { it.isNotBlank() }?.let { message ->
                Text(
                    text = message,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.sdp(), vertical = 5.sdp())
                        .background(Color(0xFFFFECE8), RoundedCornerShape(6.sdp()))
                        .padding(horizontal = 9.sdp(), vertical = 7.sdp()),
                    color = Color(0xFFD43D2C),
                    fontSize = 11.ssp(),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // An empty list after loading shows a centered placeholder that fills the remaining
            // height. A notice can still appear above it.
            if (products.isEmpty()) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(SelfOrderR.string.self_no_items_for_sale_yet),
                        color = Color(0xFF9C7D68),
                        fontSize = 20.ssp(),
                    )
                }
            } else {
                // weight(1f) gives the grid whatever height is left under the notice. Both
                // spacings are zero, so any gaps must come from the cards themselves.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(columnCount),
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = 9.sdp()),
                    verticalArrangement = Arrangement.spacedBy(0.sdp()),
                    horizontalArrangement = Arrangement.spacedBy(0.sdp()),
                ) {
                    // Keying items by product.id keeps each card's state and its DisposableEffect
                    // tied to that product across reorders. Lazy grids reject duplicate keys, so
                    // ids must be unique. One shared contentType lets any card's composition be
                    // reused for any other.
                    items(
                        products,
                        key = { product -> product.id },
                        contentType = { "self_order_product" },
                    ) { product ->
                        DisposableEffect(product.id, cartFlightState) {
                            // The effect runs when the item leaves composition, for example when
                            // it scrolls away or is removed, and also when cartFlightState
                            // changes. It deletes that id's anchor so no stale position remains.
                            onDispose {
                                cartFlightState?.anchors?.remove(product.id)
                            }
                        }
                        // onGloballyPositioned fires after each layout or position change,
                        // scrolling included, so put overwrites the id's anchor with the current
                        // center. For example, bounds of left 100, top 200, right 300, bottom 400
                        // store the center (200, 300).
                        SelfOrderProductCard(
                            product = product,
                            onAddClick = { onAddProduct(product) },
                            onRemoveClick = { onRemoveProduct(product) },
                            modifier = Modifier.onGloballyPositioned { coordinates ->
                                cartFlightState?.anchors?.put(
                                    product.id,
                                    SelfCartFlightAnchor(
                                        center = coordinates.boundsInWindow().center,
                                        coverUrl = product.coverUrl,
                                    ),
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}
