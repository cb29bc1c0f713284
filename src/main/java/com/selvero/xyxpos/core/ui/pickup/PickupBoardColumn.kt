/*
 * Renders one column of a pickup board as a titled list of order call numbers, in an
 * orange-on-white style when `ready` is true and a white-on-dark style otherwise. The space below
 * the title works out how many number rows fit and splits `orders` into fixed-size pages. The
 * caller's `tick` chooses which page is shown, so advancing it cycles through the pages. Each slot
 * is drawn by `PickupBoardNumber`. A non-compact column shows a page indicator below the grid, and
 * a compact column shows the `footer` text instead.
 */
package com.selvero.xyxpos.core.ui.pickup

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.pickup.PickupOrder
import com.selvero.xyxpos.core.pickup.callNumber
import com.selvero.xyxpos.core.ui.adapt.currentComposeAutoSize
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.adapt.sspAtLeast
import com.selvero.xyxpos.core.ui.image.markGlideModelIfChanged
import com.selvero.xyxpos.core.ui.widght.CoreAutoSizeText
import kotlin.math.floor

@Composable
fun PickupBoardColumn(
    title: String, orders: List<PickupOrder>, ready: Boolean, compact: Boolean,
    footer: String, tick: Long, modifier: Modifier, portrait: Boolean = false,
) {
    // The same colour is used for the title, divider, numbers and page indicator, so they all
    // switch together when `ready` changes.
    val textColor = if (ready) pickupOrange else Color.White
    Column(
        modifier = modifier.fillMaxHeight()
            .background(
                if (ready) {
                    Brush.verticalGradient(0f to Color(0xFFFCEAD5), 0.21927f to Color.White, 1f to Color.White)
                } else {
                    Brush.verticalGradient(listOf(Color(0xFF1F1F1F), Color(0xFF1F1F1F)))
                },
            )
            .padding(horizontal = (if (compact) 32 else 70).sdp())
            .padding(top = (if (compact) 44 else 60).sdp(), bottom = 21.sdp()),
    ) {
        CoreAutoSizeText(
            text = title,
            modifier = Modifier.fillMaxWidth().heightIn(min = (if (compact) 58 else 64).sdp()),
            color = textColor, maxFontSize = (if (compact) 38 else 54).ssp(),
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            maxLines = 2, style = TextStyle(fontFamily = pickupNumberFont, lineHeight = (if (compact) 58 else 64).ssp()),
        )
        Spacer(Modifier.height((if (compact) 52 else 20).sdp()))
        HorizontalDivider(thickness = 3.sdp(), color = textColor)
        Spacer(Modifier.height((if (compact) 37 else 45).sdp()))
        // Compact columns use a single list when ready or in portrait. All other cases use two
        // side-by-side lists.
        val itemColumnCount = if (compact && (ready || portrait)) 1 else 2
        // 行高随系统字体缩放放大，但不小于原始尺寸
        val autoFontScale = (currentComposeAutoSize().fontScaleFactor * LocalDensity.current.fontScale).coerceAtLeast(1f)
        // For example, a compact ready column with a 1.2 scale gets 168.sdp() × 1.2 ≈ 201.6.sdp()
        // per row, so fewer rows fit on each page.
        val itemRowHeight = (if (compact) if (ready) 168 else 120 else 92).sdp() * autoFontScale
        val itemSpacing = (if (compact) 36 else 20).sdp()
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Each row uses `itemRowHeight`, which is the item height plus the spacing after it.
            // Adding `itemSpacing` back counts the last row, which has no spacing after it. For
            // example, with a non-compact column, scale 1 and sdp values taken as 1dp, maxHeight
            // 900 gives (900 − 52 + 20) / 92 = 9.43. That floors to 9 rows, which stays inside the
            // 1..9 cap, so the page size is 18 with two lists.
            val pageSize = (floor((maxHeight - (if (compact) 0 else 52).sdp() * autoFontScale + itemSpacing) /
                itemRowHeight).toInt().coerceIn(1, if (compact) if (ready) 4 else 6 else 9) * itemColumnCount)
            // This is a ceiling division: 19 orders with a page size of 18 give 2 pages. Forcing
            // at least 1 page keeps the modulo below from dividing by zero when `orders` is empty.
            val pageCount = ((orders.size + pageSize - 1) / pageSize).coerceAtLeast(1)
            // Each step of `tick` moves to the next page and wraps around. For example, tick 5
            // with 2 pages shows page index 1.
            val page = (tick % pageCount).toInt()
            Column(Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.weight(1f).fillMaxWidth().padding(
                        start = (if (compact || portrait) 0 else 60).sdp(),
                        end = (if (compact || portrait) 0 else 10).sdp(),
                    ),
                    horizontalArrangement = Arrangement.spacedBy((if (portrait) 24 else if (compact) 28 else 260).sdp()),
                ) {
                    repeat(itemColumnCount) { columnIndex ->
                        Column(
                            modifier = if (compact || portrait) Modifier.weight(1f) else Modifier.width(245.sdp()),
                            verticalArrangement = Arrangement.spacedBy(itemSpacing),
                        ) {
                            // Compact layouts fill slots across the lists, row by row. Other
                            // layouts fill the first list from top to bottom before starting the
                            // next. With a page size of 18 and two lists, slot (column 1, row 0)
                            // holds order 1 in compact mode but order 9 otherwise.
                            repeat(pageSize / itemColumnCount) { rowIndex ->
                                val orderIndex = if (compact) rowIndex * itemColumnCount + columnIndex else columnIndex * (pageSize / itemColumnCount) + rowIndex
                                // Slots past the end of the last page are left empty. Keying by
                                // `orderId` lets each number's composition follow its order as the
                                // list shifts.
                                orders.getOrNull(page * pageSize + orderIndex)?.let { order ->
                                    key(order.orderId) {
                                        PickupBoardNumber(order, ready, compact, textColor, Modifier.height(itemRowHeight - itemSpacing))
                                    }
                                }
                            }
                        }
                    }
                }
                // The page indicator shows a 1-based page number, such as "2 / 3", and appears
                // only in non-compact columns.
                if (!compact) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 4.sdp()),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(painter = painterResource(R.drawable.pickup_page_arrow), contentDescription = null,
                            modifier = Modifier.size(40.sdp()).rotate(-45f), tint = textColor)
                        Spacer(Modifier.width(10.sdp()))
                        Text("${page + 1} / $pageCount", color = textColor, fontSize = 40.ssp(),
                            fontFamily = pickupNumberFont, lineHeight = 48.ssp())
                    }
                }
            }
        }
        // Only compact columns show the footer. It is grey in the waiting column and orange in the
        // ready one.
        if (compact) {
            Text(footer, Modifier.fillMaxWidth().padding(top = 12.sdp()), color = if (ready) pickupOrange else Color(0xFF929292),
                fontSize = 24.ssp(), textAlign = TextAlign.Center, lineHeight = 36.ssp())
        }
    }
}

@Composable
private fun PickupBoardNumber(order: PickupOrder, ready: Boolean, compact: Boolean, color: Color, modifier: Modifier) {
    // A waiting order in a compact column with a split sequence above 0 stacks its number above a
    // right-aligned badge. This gives the narrow slot its full width for the number.
    if (compact && !ready && order.splitSequence > 0) {
        Column(modifier.fillMaxWidth()) {
            CoreAutoSizeText(order.callNumber, Modifier.weight(1f).fillMaxWidth(), color, 44.ssp(), 8.sspAtLeast(8f),
                FontWeight.Medium,
                style = TextStyle(fontFamily = pickupNumberFont))
            PickupSplitBadge(order.splitSequence, color, Modifier.align(Alignment.End))
        }
        // Returning early keeps the row layout below from also being drawn for this order.
        return
    }
    // Compact ready numbers are centred with wider spacing between them. All other numbers are
    // packed from the start edge.
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy((if (compact && ready) 16 else 4).sdp(),
        if (compact && ready) Alignment.CenterHorizontally else Alignment.Start), verticalAlignment = Alignment.CenterVertically) {
        // Using `fill = false` lets the number shrink to its content, so the badge and icon stay
        // beside it rather than being pushed to the far edge.
        CoreAutoSizeText(order.callNumber, Modifier.weight(1f, fill = false), color, (if (compact) if (ready) 64 else 44 else 60).ssp(),
            8.sspAtLeast(8f), FontWeight.Medium, textAlign = if (compact && ready) TextAlign.Center else TextAlign.Start,
            overflow = TextOverflow.Clip,
            style = TextStyle(fontFamily = pickupNumberFont, lineHeight = (if (compact && ready) 100 else if (compact) 84 else 72).ssp()))
        PickupSplitBadge(order.splitSequence, color, Modifier.align(Alignment.Bottom))
        // The GRABFOOD source is checked first, so a GRABFOOD dine-in order shows the Grab icon
        // and not the table icon.
        val pickupSourceIcon = when {
            order.orderSource == "GRABFOOD" -> R.drawable.pickup_grab
            order.orderType == "DINE_IN" -> R.drawable.pickup_table
            else -> null
        }
        // The source icon appears only in the ready column. Its ImageView is loaded through Glide
        // and cleared when the view is released.
        if (ready && pickupSourceIcon != null) {
            AndroidView(factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.FIT_CENTER } },
                modifier = Modifier.size((if (compact) 32 else 40).sdp()),
                onRelease = { imageView -> Glide.with(imageView).clear(imageView) },
                update = { imageView ->
                    // Glide model 未变时保留当前 request，不重复加载。
                    if (imageView.markGlideModelIfChanged(pickupSourceIcon)) {
                        // Loading at a fixed 80×80 without animation means that re-composing with
                        // the same icon causes no visible change.
                        Glide.with(imageView).load(pickupSourceIcon).override(80, 80).dontAnimate().into(imageView)
                    }
                })
        }
    }
}
