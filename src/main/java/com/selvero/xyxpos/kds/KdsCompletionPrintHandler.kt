/*
 * Builds and queues completion slips for three sources: a whole order card, a single-item quantity
 * dialog and a merged-dish panel. Each public entry point filters its input, then passes submit a
 * lambda that appends the dish lines. Submit runs on the IO dispatcher and maps the stage to a
 * process. It skips processes outside the station's work scope, and puts the order header and an
 * action line ahead of the dishes. It frames the dishes with dashed separators and queues the slip
 * through the print coordinator. Exceptions other than cancellation are logged rather than thrown
 * to the caller.
 */
package com.selvero.xyxpos.kds

import android.content.Context

import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.data.order.OrderGoodsKdsProcess
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.kds.KdsStationSettingsStore
import com.selvero.xyxpos.core.kds.KdsWorkScopePolicy
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.print.coordinator.CorePrintCoordinatorStore
import com.selvero.xyxpos.core.print.model.KdsPrintAction
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.kds.bean.KdsCardActionType
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailCardUiState
import com.selvero.xyxpos.kds.bean.KdsMergedDishDetailPanelUiState
import com.selvero.xyxpos.kds.bean.KdsOrderCardUiState
import com.selvero.xyxpos.kds.bean.KdsOrderQuantityDialogUiState
import com.selvero.xyxpos.kds.bean.KdsStageTabType

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object KdsCompletionPrintHandler {

    suspend fun order(
        context: Context,
        card: KdsOrderCardUiState,
        operations: List<KdsPrintedItem>,
        token: ShopDataScopeToken
    ) {
        // Only cards that advance a stage and carry at least one printed operation produce a slip;
        // a null orderId also skips printing without logging.
        if (operations.isEmpty() || card.actionType != KdsCardActionType.ADVANCE) return
        val orderId = card.orderId ?: return
        // Keyed by type and id so each card item finds its operation in one lookup; when two
        // operations share a key, associateBy keeps the last one.
        val operationsByKey = operations.associateBy { Pair(it.itemType, it.itemId) }
        submit(
            context = context,
            orderId = orderId,
            stage = card.stage,
            actionText = card.stageActionText.resolve(context),
            token = token,
            list = true
        ) { lines ->
            card.orderNote
                ?.takeIf(String::isNotBlank)
                ?.let(lines::add)
            // Items with no matching operation are skipped, so the slip lists only operated items,
            // in the card's order.
            card.items.forEach { item ->
                val operation = operationsByKey[Pair(item.itemType, item.itemId)] ?: return@forEach
                lines += "${item.name.resolve(context)} ${
                    KdsPrintQuantityPolicy.resolve(
                        displayQuantityText = item.quantityText,
                        availableQuantity = item.availableQuantity,
                        printedQuantity = operation.quantity
                    )
                }"
                // Blank note lines are dropped; the others are indented two spaces under their
                // dish.
                item.noteLines.filter(String::isNotBlank).forEach { lines += "  $it" }
            }
        }
    }

    suspend fun single(
        context: Context,
        item: KdsOrderQuantityDialogUiState,
        token: ShopDataScopeToken
    ) {
        submit(
            context = context,
            orderId = item.orderId,
            stage = item.sourceStage,
            actionText = item.stageActionText.resolve(context),
            token = token,
            list = false
        ) { lines ->
            lines += "${item.itemName} ${
                KdsPrintQuantityPolicy.resolve(
                    displayQuantityText = item.quantityText,
                    availableQuantity = item.currentQuantity,
                    printedQuantity = item.selectedQuantity
                )
            }"
            item.noteLines.filter(String::isNotBlank).forEach { lines += "  $it" }
        }
    }

    suspend fun merged(
        context: Context,
        panel: KdsMergedDishDetailPanelUiState,
        card: KdsMergedDishDetailCardUiState,
        operation: KdsPrintedItem,
        token: ShopDataScopeToken
    ) {
        // A panel already marked completed prints nothing.
        if (panel.completed) return
        val orderId = card.orderId ?: return
        submit(
            context = context,
            orderId = orderId,
            stage = card.stage,
            actionText = panel.footerText.resolve(context),
            token = token,
            list = false
        ) { lines ->
            lines += "${panel.dishName.resolve(context)} ${
                KdsPrintQuantityPolicy.resolve(
                    displayQuantityText = card.quantityText,
                    availableQuantity = card.availableQuantity,
                    printedQuantity = operation.quantity
                )
            }"
            card.noteLines.filter(String::isNotBlank).forEach { lines += "  $it" }
        }
    }

    /**
     * The list flag chooses printKdsGoodsList over printKdsSingleGoods. The dishes lambda gets the
     * line buffer after the header, action line and first separator, and before the closing
     * separator.
     */
    private suspend fun submit(
        context: Context,
        orderId: Long,
        stage: KdsStageTabType,
        actionText: String,
        token: ShopDataScopeToken,
        list: Boolean,
        dishes: (MutableList<String>) -> Unit
    ) = withContext(Dispatchers.IO) {
        try {
            ShopDataScope.requireUnchanged(token)
            val process = when (stage) {
                KdsStageTabType.WAIT_GARNISH -> OrderGoodsKdsProcess.WAIT_GARNISH
                KdsStageTabType.WAIT_COOKING -> OrderGoodsKdsProcess.WAIT_COOKING
                KdsStageTabType.WAIT_PASS -> OrderGoodsKdsProcess.WAIT_PASS
                // The completed stage has no process, so nothing is printed for it.
                KdsStageTabType.COMPLETED -> return@withContext
            }
            val stationSettings = KdsStationSettingsStore.read(context)
            // Station settings are read on every call; a station whose work responsibilities
            // exclude this process prints nothing.
            if (!KdsWorkScopePolicy.includes(process, stationSettings.workResponsibilities)) {
                return@withContext
            }
            val printAction = KdsPrintAction.fromProcess(process)
            // A null header ends the print quietly, without reaching the error log.
            val header = KdsPrintOrderHeader.lines(context, orderId) ?: return@withContext
            // Repeated after the header lookup so the scope check also covers the time that lookup
            // took.
            ShopDataScope.requireUnchanged(token)
            val lines = header.toMutableList()
            lines += context.getString(R.string.print_action_format, actionText)
            lines += "----------------"
            dishes(lines)
            lines += "----------------"
            val coordinator = CorePrintCoordinatorStore.get()
            // The same scope token is passed to the coordinator along with the lines and print
            // action.
            val submitted = if (list) {
                coordinator.printKdsGoodsList(orderId, lines, printAction, token)
            } else {
                coordinator.printKdsSingleGoods(orderId, lines, printAction, token)
            }
            // A false result from the coordinator is raised as an exception, so it is logged below
            // with the order, stage and token.
            if (!submitted) {
                error("KDS完成单打印入队失败")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels, instead of being swallowed
            // by the general handler below.
            throw e
        } catch (e: Exception) {
            CoreLogger.e(
                tag = "KdsCompletionPrint",
                message = "完成单打印失败 orderId=$orderId stage=$stage token=$token",
                throwable = e
            )
        }
    }
}
