/*
 * Shows a dialog that lists held orders, lets the user pick one up or clear them all, and blocks
 * closing while either action runs. HoldOrderListDialog sets the dialog width and hands the
 * callbacks to HoldOrderListDialogWindowContent. That function owns all state: it loads the list
 * in an effect keyed on reloadKey and runs each action in a coroutine guarded by the isClearing
 * and isPickingUp flags. HoldOrderListDialogContent only renders that state, choosing between
 * loading, error, empty and list views. Each row is drawn by HoldOrderItem, and the preview feeds
 * sample entities straight into the stateless content.
 */
package com.selvero.xyxpos.pos.dialog

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.order.HoldOrderEntity
import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogCloseButton
import com.selvero.xyxpos.core.ui.dialog.CoreDialogContentScope
import com.selvero.xyxpos.core.ui.dialog.consumeDialogContentClicks
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.util.CoreMoneyFormatter
import com.selvero.xyxpos.core.util.CoreTimeManager
import com.selvero.xyxpos.pos.R
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 取单列表弹窗：
 * - 展示可取回的挂单列表
 * - 支持领取单笔挂单
 * - 支持一键清空全部挂单
 */
@Composable
fun HoldOrderListDialog(
    onDismiss: () -> Unit,
    onPickUp: suspend (Long) -> Boolean,
    onClearAll: suspend () -> Boolean,
    loadOrders: suspend () -> List<HoldOrderEntity> = {
        withContext(Dispatchers.IO) { loadHoldOrders() }
    }
) {
    // The 760 width given here matches the Surface width used in HoldOrderListDialogContent, so
    // the scope and the drawn card agree.
    CoreDialogContentScope(widthDp = 760f) {
        HoldOrderListDialogWindowContent(
            onDismiss = onDismiss,
            onPickUp = onPickUp,
            onClearAll = onClearAll,
            loadOrders = loadOrders
        )
    }
}

/**
 * Stateful layer. It turns the suspend callbacks into fire-and-forget click handlers and lets at
 * most one action run at a time. Every result, whether success, false or an exception, ends with
 * its busy flag reset, so the buttons unlock again.
 */
@Composable
private fun HoldOrderListDialogWindowContent(
    onDismiss: () -> Unit,
    onPickUp: suspend (Long) -> Boolean,
    onClearAll: suspend () -> Boolean,
    loadOrders: suspend () -> List<HoldOrderEntity>
) {
    // Captured during composition so the coroutines below can show Toasts without reading a
    // composition local.
    val context = LocalContext.current
    // Action coroutines run in this composition-bound scope, so they stop when the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    var isClearing by remember { mutableStateOf(false) }
    var isPickingUp by remember { mutableStateOf(false) }
    // Each increment re-runs the load effect. Only a successful clear-all increments it.
    var reloadKey by remember { mutableIntStateOf(0) }

    // 处理中时忽略关闭请求
    val handleDismiss: () -> Unit = {
        if (!isClearing && !isPickingUp) {
            onDismiss()
        }
    }

    // 处理系统返回键
    BackHandler(onBack = handleDismiss)

    // Resolved here because stringResource is composable and cannot be called inside the effect's
    // coroutine. The failure branch uses this captured text.
    val loadFailedText = stringResource(R.string.pos_hold_order_load_failed)
    var holdOrders by remember { mutableStateOf(emptyList<HoldOrderEntity>()) }
    // Starts true for the first load and is never set back to true. On a reload after clear-all,
    // the old list stays on screen until the new result arrives.
    var isLoading by remember { mutableStateOf(true) }
    var loadErrorMessage by remember { mutableStateOf<String?>(null) }

    // reloadKey 变化时重新加载挂单列表
    CoreLaunchedEffect(reloadKey) {
        // Any throwable from loadOrders becomes a Result, but cancellation is rethrown. A key
        // change or the dialog closing then cancels quietly instead of showing the load-failed
        // text.
        val result = try {
            Result.success(loadOrders())
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            Result.failure(error)
        }
        // On success the whole list is replaced and any earlier error is cleared.
        result.onSuccess { orders ->
            holdOrders = orders
            loadErrorMessage = null
        }
        // On failure holdOrders keeps its previous value. The error text is only displayed when
        // that list is empty, so a failed reload after a good load still shows the old rows.
        result.onFailure { error ->
            loadErrorMessage = loadFailedText
            CoreLogger.e("HoldOrderListDialog", "加载挂单列表失败", error)
        }
        // Runs after either branch, so the loading view never stays up once a result is in.
        isLoading = false
    }

    // Passes handleDismiss rather than onDismiss, so the scrim, close and cancel controls all
    // respect the busy flags.
    HoldOrderListDialogContent(
        list = holdOrders,
        isLoading = isLoading,
        errorMessage = loadErrorMessage,
        isClearing = isClearing,
        isPickingUp = isPickingUp,
        onDismiss = handleDismiss,
        onPickUp = { id ->
            if (isClearing || isPickingUp) return@HoldOrderListDialogContent
            isPickingUp = true
            val job = scope.launchIsolated {
                // A false return and a thrown error both show the same retry Toast. Only the
                // thrown error is also logged with the order id.
                try {
                    val success = onPickUp(id)
                    if (!success) {
                        Toast.makeText(context, R.string.pos_hold_order_pick_up_failed_retry, Toast.LENGTH_SHORT).show()
                    }
                } catch (error: CancellationException) {
                    // Rethrown so cancellation neither shows a Toast nor gets logged as a pick-up
                    // failure.
                    throw error
                } catch (error: Throwable) {
                    Toast.makeText(context, R.string.pos_hold_order_pick_up_failed_retry, Toast.LENGTH_SHORT).show()
                    CoreLogger.e("HoldOrderListDialog", "取单失败 id=$id", error)
                } finally {
                    // Clears the flag on every path through the body. invokeOnCompletion below
                    // also clears it for a job that finishes without reaching this finally block.
                    isPickingUp = false
                }
            }
            job.invokeOnCompletion { isPickingUp = false }
        },
        onClearAll = {
            if (isClearing || isPickingUp) return@HoldOrderListDialogContent
            isClearing = true
            scope.launchIsolated {
                // The list is not edited locally. A successful clear bumps reloadKey, and the
                // effect fetches the list again.
                try {
                    val success = onClearAll()
                    if (success) {
                        reloadKey += 1
                    } else {
                        Toast.makeText(context, R.string.pos_hold_order_clear_failed_retry, Toast.LENGTH_SHORT).show()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    Toast.makeText(context, R.string.pos_hold_order_clear_failed_retry, Toast.LENGTH_SHORT).show()
                    CoreLogger.e("HoldOrderListDialog", "清空挂单失败", error)
                } finally {
                    // Always unlocks the header and list, including after a false result or a
                    // logged exception.
                    isClearing = false
                }
            }
        }
    )
}

/**
 * Stateless rendering of the dialog. The busy flags only enable or disable controls and swap the
 * clear label; all decisions about running actions stay with the caller. The defaults of false let
 * the preview omit both flags.
 */
@Composable
private fun HoldOrderListDialogContent(
    list: List<HoldOrderEntity>,
    isLoading: Boolean,
    errorMessage: String?,
    isClearing: Boolean = false,
    isPickingUp: Boolean = false,
    onDismiss: () -> Unit,
    onPickUp: (Long) -> Unit,
    onClearAll: () -> Unit
) {
    // The card height comes from the window metrics' fitHeight, called with 660 and 64 scaled
    // units.
    val dialogHeight = LocalComposeWindowMetrics.current.fitHeight(660.sdp(), 64.sdp())

    // 弹窗整体背景半透明遮罩
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x66221D1F))
            .clickable(onClick = onDismiss)
    ) {
        // 主容器
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .width(760f.sdp())
                .height(dialogHeight)
                .consumeDialogContentClicks(),
            shape = RoundedCornerShape(18.sdp()),
            color = Color.White
        ) {
            // Header and footer take their natural height. The weighted middle Box takes the rest,
            // so the list scrolls inside the card instead of pushing the footer out.
            Column(modifier = Modifier.fillMaxSize()) {
                // 头部区域：标题 + 清空按钮
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 36.sdp(), vertical = 28.sdp()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1f makes the title fill the free width, pushing the clear and close
                    // controls to the right edge.
                    Text(
                        text = stringResource(R.string.pos_recall),
                        fontSize = 32.ssp(),
                        fontWeight = FontWeight.SemiBold,
                        color = Color(0xFF19191C),
                        modifier = Modifier.weight(1f)
                    )

                    // 仅在列表非空时显示"清空"按钮
                    if (list.isNotEmpty()) {
                        // While clearing, the label switches to the shared processing text. Clicks
                        // are disabled during either action, and the caller re-checks both flags
                        // as a second guard.
                        Text(
                            text = stringResource(
                                if (isClearing) {
                                    com.selvero.xyxpos.core.R.string.core_common_processing
                                } else {
                                    R.string.pos_clear_all
                                }
                            ),
                            fontSize = 20.ssp(),
                            color = Color(0xFFFF5C00),
                            modifier = Modifier.clickable(
                                enabled = !isClearing && !isPickingUp,
                                onClick = onClearAll
                            )
                        )
                    }

                    // 关闭按钮
                    CoreDialogCloseButton(onClick = onDismiss, enabled = !isClearing)
                }

                // 列表区：根据数据状态展示加载、错误、空态或内容列表
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // Branch order matters. Loading wins over everything. An error shows only with
                    // an empty list, so a first load that fails shows the message, while a failed
                    // reload over three old rows keeps showing the rows.
                    when {
                        // 正在加载数据时展示加载提示
                        isLoading -> {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = stringResource(R.string.pos_loading),
                                    fontSize = 20.ssp(),
                                    color = Color(0xFF94A3B8)
                                )
                            }
                        }
                        // 空数据且存在错误时展示错误提示
                        !errorMessage.isNullOrBlank() && list.isEmpty() -> {
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = errorMessage,
                                    fontSize = 20.ssp(),
                                    color = Color(0xFFD33D1F)
                                )
                            }
                        }
                        // 空数据且无错误时展示空态提示
                        list.isEmpty() -> {
                            // Reached after a successful load of zero orders, or after an error
                            // whose message is null or blank.
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = stringResource(R.string.pos_no_pending_orders_yet),
                                    fontSize = 20.ssp(),
                                    color = Color(0xFF94A3B8)
                                )
                            }
                        }
                        // 有数据时展示挂单列表
                        else -> {
                            LazyColumn(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = 36.sdp()),
                                verticalArrangement = Arrangement.spacedBy(2.sdp())
                            ) {
                                // Keys rows by order id so rows keep their identity across
                                // reloads. Ids must be unique, because LazyColumn rejects
                                // duplicate keys.
                                items(list, key = { it.id }) { entity ->
                                    HoldOrderItem(
                                        entity = entity,
                                        enabled = !isClearing && !isPickingUp,
                                        onClick = { onPickUp(entity.id) }
                                    )
                                }
                            }
                        }
                    }
                }

                // 底部区域：取消按钮
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 36.sdp(), vertical = 28.sdp()),
                    horizontalArrangement = Arrangement.spacedBy(16.sdp()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Does the same as the close button, but it is also disabled during pick-up.
                    // The close button only checks isClearing, yet handleDismiss still ignores it
                    // while picking up.
                    DialogButton(
                        text = stringResource(com.selvero.xyxpos.core.R.string.core_common_cancel),
                        primary = false,
                        modifier = Modifier.weight(1f),
                        enabled = !isClearing && !isPickingUp,
                        onClick = onDismiss
                    )
                }
            }
        }
    }
}

/**
 * One tappable row for a held order. It shows the name and time on the left and the amount, item
 * count and an arrow on the right. The whole row forwards taps to onClick unless enabled is false.
 */
@Composable
internal fun HoldOrderItem(
    entity: HoldOrderEntity,
    enabled: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.sdp()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            val item = entity
            // Falls back to the formatted order-number string when tableName is null. For example,
            // a null name with id 1003 formats 1003 through pos_order_number_format.
            val displayName = item.tableName
                ?: stringResource(R.string.pos_order_number_format, item.id)

            Text(
                text = displayName,
                fontSize = 24.ssp(),
                fontWeight = FontWeight.Medium,
                color = Color(0xFFFF5C00),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.sdp()))
            // orEmpty shows a blank line when the time conversion returns null, so the row keeps
            // its layout.
            Text(
                text = CoreTimeManager.storageDateTimeToShop(item.createTime).orEmpty(),
                fontSize = 16.ssp(),
                color = Color(0xFF94A3B8)
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null amount is formatted as zero, and a null item count is shown as 0, so a row
            // never lacks these values.
            Text(
                text = CoreMoneyFormatter.format(entity.totalAmount ?: BigDecimal.ZERO),
                fontSize = 22.ssp(),
                fontWeight = FontWeight.Medium,
                color = Color(0xFF19191C)
            )
            Spacer(Modifier.width(16.sdp()))
            Text(
                text = stringResource(R.string.pos_items_format, entity.itemCount ?: 0),
                fontSize = 20.ssp(),
                color = Color(0xFF5B5F66)
            )
            // 右侧箭头图标
            Spacer(Modifier.width(8.sdp()))
            // contentDescription is null because the arrow is decorative. The whole row is already
            // the click target.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(24.sdp()),
                tint = Color(0xFF94A3B8)
            )
        }
    }
}

// ==================== Preview ====================
@Composable
private fun HoldOrderListDialogPreview() {
    // Remembered so the sample list is built once. The constructor arguments are positional, and
    // the third sample passes null in the fifth position.
    val list = remember {
        listOf(
            HoldOrderEntity(
                1001L,
                1L,
                OrderType.DINE_IN.apiValue,
                "A01",
                "张三",
                BigDecimal("128.50"),
                5,
                null,
                "2026-06-21 14:30:00"
            ),
            HoldOrderEntity(
                1002L,
                1L,
                OrderType.DINE_IN.apiValue,
                "B03",
                "李四",
                BigDecimal("256.00"),
                8,
                null,
                "2026-06-21 14:25:00"
            ),
            HoldOrderEntity(
                1003L,
                1L,
                OrderType.NO_TABLE_IN.apiValue,
                "快001",
                null,
                BigDecimal("48.00"),
                2,
                null,
                "2026-06-21 14:20:00"
            )
        )
    }

    // Renders the stateless content directly with loading finished, no error and no-op callbacks,
    // so no coroutine or loader is involved.
    OrderSystemTheme {
        CoreDialogContentScope(widthDp = 760f) {
            HoldOrderListDialogContent(
                list = list,
                isLoading = false,
                errorMessage = null,
                onDismiss = {},
                onPickUp = {},
                onClearAll = {}
            )
        }
    }
}
