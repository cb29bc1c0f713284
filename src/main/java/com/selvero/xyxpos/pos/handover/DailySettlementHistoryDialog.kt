/*
 * Shows business dates in a dialog as a list the user picks from, loaded one page at a time from
 * the business-time repository. The stateful dialog reloads whenever `page` or `retryCount`
 * changes. It merges each page into a distinct, descending list and records whether more pages
 * exist or the last load failed. The stateless content draws the rows and one trailing item that
 * offers retry, requests the next page, or shows the empty view. Paging moves forward because the
 * trailing "more" item calls onMore each time `loadedPage` changes, and onMore only advances
 * `page` once that page has finished.
 */
package com.selvero.xyxpos.pos.handover

import com.selvero.xyxpos.core.ui.widght.CoreEmptyView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvero.xyxpos.core.data.businesstime.ShopBusinessTimeRepository
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.widght.CoreContentLoadingView
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.dialog.OrderDiscountDialogFrame
import com.selvero.xyxpos.pos.dialog.OrderDiscountDialogHeader
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun DailySettlementHistoryDialog(
    selectedDate: String,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
) {
    // Accumulated dates from every loaded page; it is replaced by a new merged list, never mutated
    // in place.
    var dates by remember { mutableStateOf<List<String>>(emptyList()) }
    var page by remember { mutableIntStateOf(1) }
    // Last page that loaded successfully; it starts at 0 so the first onMore call, made before
    // page 1 arrives, is ignored.
    var loadedPage by remember { mutableIntStateOf(0) }
    // Only a restart key for the effect, so a retry reloads the same `page` without changing it.
    var retryCount by remember { mutableIntStateOf(0) }
    var hasMore by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Compose cancels and relaunches this effect whenever `page` or `retryCount` changes.
    CoreLaunchedEffect(page, retryCount) {
        // Cleared first so the retry row disappears and the loading row returns while the reload
        // runs.
        failed = false
        val loaded = try {
            // The token is captured here and passed with the page request.
            val token = ShopDataScope.captureToken()
            Result.success(ShopBusinessTimeRepository.loadHistoryPage(page, token))
        } catch (e: Throwable) {
            // Cancellation is rethrown so that an effect cancelled by a key change is not shown as
            // a load failure.
            if (e is CancellationException) throw e
            Result.failure(e)
        }
        loaded.onSuccess { result ->
            val previousDates = dates
            // The merge runs off the main thread. For example, previous [c, b] plus page [b, a] is
            // made distinct and sorted in descending string order, giving [c, b, a].
            dates = withContext(Dispatchers.Default) {
                (previousDates + result.details.map { it.businessDate }).distinct().sortedDescending()
            }
            hasMore = result.hasMore
            // Setting this last unlocks onMore and retriggers the "more" item's effect, which is
            // keyed on `loadedPage`.
            loadedPage = page
        }.onFailure { throwable ->
            failed = true
            CoreLogger.e("DailySettlement", "营业日历史加载失败 page=$page", throwable)
        }
    }
    DailySettlementHistoryContent(
        dates = dates,
        selectedDate = selectedDate,
        hasMore = hasMore,
        failed = failed,
        onDismiss = onDismiss,
        onSelected = onSelected,
        loadedPage = loadedPage,
        onMore = {
            // Only request the next page once the current one has finished loading.
            if (loadedPage == page && hasMore) {
                // For example, after page 1 loads, loadedPage = page = 1, so page becomes 2. A
                // repeated call before page 2 arrives sees 1 ≠ 2 and does nothing.
                page += 1
            }
        },
        onRetry = { retryCount += 1 },
    )
}

/**
 * Stateless: it draws whatever state it receives and reports taps and page requests back through
 * the callbacks.
 */
@Composable
fun DailySettlementHistoryContent(
    dates: List<String>,
    selectedDate: String,
    hasMore: Boolean,
    failed: Boolean,
    onDismiss: () -> Unit,
    onSelected: (String) -> Unit,
    loadedPage: Int,
    onMore: () -> Unit,
    onRetry: () -> Unit,
) {
    OrderDiscountDialogFrame(onDismiss = onDismiss, maxWidth = 560f) {
        Column {
            OrderDiscountDialogHeader(
                title = stringResource(R.string.pos_ui_business_date_2),
                onDismiss = onDismiss,
            )
            // The capped height keeps a long history scrolling inside the dialog instead of
            // growing it.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 480.sdp),
                verticalArrangement = Arrangement.spacedBy(10.sdp),
                contentPadding = PaddingValues(20.sdp),
            ) {
                // The date string is the item key, so the list must hold no duplicates; the
                // `distinct()` in the merge guarantees that.
                items(dates, key = { it }, contentType = { "business_date" }) { date ->
                    val isSelected = date == selectedDate
                    // The same accent colour drives the border, the text and the check icon of the
                    // selected row.
                    val selectedColor = Color(0xFFFF5C00)
                    val shape = RoundedCornerShape(12.sdp)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 64.sdpAtLeast(48.dp))
                            .clip(shape)
                            .background(if (isSelected) Color(0xFFFFF2E8) else Color(0xFFF7F8FA))
                            .border(1.sdp, if (isSelected) selectedColor else Color(0xFFEDEEF1), shape)
                            .selectable(
                                selected = isSelected,
                                role = Role.RadioButton,
                                onClick = { onSelected(date) }
                            )
                            .padding(horizontal = 20.sdp, vertical = 14.sdp),
                        horizontalArrangement = Arrangement.spacedBy(16.sdp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            // Show the date parts in reverse order, separated by '/'.
                            text = date.split('-').reversed().joinToString("/"),
                            modifier = Modifier.weight(1f),
                            fontSize = 28.ssp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            color = if (isSelected) selectedColor else Color(0xFF252831),
                        )
                        if (isSelected) {
                            Icon(
                                imageVector = Icons.Outlined.Check,
                                contentDescription = null,
                                tint = selectedColor,
                                modifier = Modifier.size(26.sdp),
                            )
                        } else {
                            // Reserves the icon's space so the text column keeps the same width
                            // whether or not the row is selected.
                            Spacer(modifier = Modifier.size(26.sdp))
                        }
                    }
                }
                // The branches are checked in order: failure wins over loading more, and the empty
                // view shows only when no more pages remain and no dates were loaded.
                if (failed) {
                    item(key = "retry") {
                        Text(
                            text = stringResource(com.selvero.xyxpos.core.R.string.core_common_retry),
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(onClick = onRetry)
                                .padding(20.sdp),
                            fontSize = 26.ssp,
                        )
                    }
                } else if (hasMore) {
                    // The effect fires when this item is first composed and again after each page
                    // loads while `hasMore` stays true. Calls made before the current page
                    // finishes are rejected by the guard in onMore.
                    item(key = "more") { CoreLaunchedEffect(loadedPage) { onMore() }; CoreContentLoadingView(Modifier.fillMaxWidth().height(80.sdp)) }
                } else if (dates.isEmpty()) {
                    // Reached only after a successful load that returned no dates at all and
                    // reported no further pages.
                    item(key = "empty") {
                        CoreEmptyView(
                            title = stringResource(R.string.pos_ui_there_is_no_data_at),
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(96.sdp),
                        )
                    }
                }
            }
        }
    }
}
