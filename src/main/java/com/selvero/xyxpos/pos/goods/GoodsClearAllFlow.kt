/*
 * Runs the bulk clear action of the goods management screen for the active tab and tells the user
 * how it went. On the Goods and Ingredient tabs, each card becomes an inventory request with an
 * unlimited count. A write lambda, the page refresh and a report callback are then passed to
 * commitGoodsManageInventoryChange. On the Practice tab, each listed practice is enabled on the IO
 * dispatcher and the page is refreshed. The branch runs inside the click trace, its outcome
 * becomes a Result, and clearingInventory is reset on every exit path.
 */
package com.selvero.xyxpos.pos.goods

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryManager
import com.selvero.xyxpos.core.data.goods.GoodsInventoryQuantity
import com.selvero.xyxpos.core.data.goods.GoodsInventoryReportManager
import com.selvero.xyxpos.core.data.goods.GoodsInventorySetRequest
import com.selvero.xyxpos.core.data.goods.GoodsInventoryTargetType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.requestFailureTextOrNull
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.core.ui.text.resolve
import com.selvero.xyxpos.pos.R
import com.selvero.xyxpos.pos.bean.goods.GoodsManageCardUiState
import com.selvero.xyxpos.pos.bean.goods.GoodsManageTab
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Only the list for the given tab is read; the other lists are ignored. clearingInventory belongs
 * to the caller, and this function only ever sets it to false.
 */
internal suspend fun clearAllGoods(
    clickFlow: CoreFlowTrace,
    tab: GoodsManageTab,
    goodsToClear: List<GoodsManageCardUiState>,
    refreshPageState: () -> Unit,
    ingredientsToClear: List<GoodsManageCardUiState>,
    practicesToEnable: List<Long>,
    clearingInventory: MutableState<Boolean>,
    context: Context,
) {
    try {
        // Failures become a Result, cancellation is passed on
        val r = try {
            // The whole tab branch runs as one named step of the click trace.
            clickFlow.run("goods.clear_all.execute") {
                when (tab) {
                    GoodsManageTab.Goods -> {
                        // Package wins over spec: a package card with specId 7 becomes PACKAGE
                        // with targetId 7. A plain card with specId 0 becomes GOODS with targetId
                        // = its id, specId 0 and isSpec false. A spec card with specId 7 becomes
                        // SPEC with targetId 7 and isSpec true.
                        val requests = goodsToClear.map { state ->
                            val specId = state.specId.takeIf { it > 0L }
                            GoodsInventorySetRequest(
                                targetType = when {
                                    state.isPackage -> GoodsInventoryTargetType.PACKAGE
                                    specId != null -> GoodsInventoryTargetType.SPEC
                                    else -> GoodsInventoryTargetType.GOODS
                                },
                                targetId = specId ?: state.id,
                                count = GoodsInventoryQuantity.UNLIMITED,
                                specId = specId ?: 0L,
                                isSpec = specId != null,
                            )
                        }
                        // The shop token and database are captured before any write, so the later
                        // report is checked against the shop that was active when the clear began.
                        val dispatchScope = ShopDataScope.captureToken()
                        val db = CoreDatabaseManager.database
                        // This is set only when the write lambda actually runs, so onCommitted
                        // reports nothing if the inventory was never written.
                        var touchedInventory = false
                        val writeRequests: suspend () -> Unit = {
                            touchedInventory = true
                            GoodsInventoryManager.setCounts(requests)
                        }
                        // This does nothing unless writeRequests was invoked; otherwise it starts
                        // the async inventory-changed dispatch and report with this flow's
                        // trigger.
                        val onCommitted = {
                            if (touchedInventory) {
                                GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                                    database = db,
                                    trigger = "goods_manage_clear_inventory",
                                    expectedShopToken = dispatchScope,
                                )
                            }
                            Unit
                        }
                        commitGoodsManageInventoryChange(writeRequests, refreshPageState, onCommitted)
                    }
                    // This mirrors the Goods branch, but every card is an INGREDIENT target keyed
                    // by its id, with no spec fields.
                    GoodsManageTab.Ingredient -> {
                        val requests = ingredientsToClear.map { state ->
                            GoodsInventorySetRequest(
                                targetType = GoodsInventoryTargetType.INGREDIENT,
                                targetId = state.id,
                                count = GoodsInventoryQuantity.UNLIMITED,
                            )
                        }
                        val dispatchScope = ShopDataScope.captureToken()
                        val db = CoreDatabaseManager.database
                        var touchedInventory = false
                        val writeRequests: suspend () -> Unit = {
                            touchedInventory = true
                            GoodsInventoryManager.setCounts(requests)
                        }
                        val onCommitted = {
                            if (touchedInventory) {
                                GoodsInventoryReportManager.dispatchAndReportInventoryChangedAsync(
                                    database = db,
                                    trigger = "goods_manage_clear_inventory",
                                    expectedShopToken = dispatchScope,
                                )
                            }
                            Unit
                        }
                        commitGoodsManageInventoryChange(writeRequests, refreshPageState, onCommitted)
                    }
                    GoodsManageTab.Practice -> {
                        // Updates run one after another; if one throws, the loop stops and
                        // practices earlier in the list stay enabled.
                        withContext(Dispatchers.IO) {
                            practicesToEnable.forEach { practiceId ->
                                GoodsPracticeStatusUpdater.update(id = practiceId, enabled = true)
                            }
                        }
                        // This is reached only if every update succeeded; the failure path below
                        // does its own refresh.
                        refreshPageState()
                    }
                }
            }
            Result.success(Unit)
        } catch (e: Throwable) {
            // Coroutine cancellation uses this exception class, so rethrowing it keeps
            // cancellation from being reported as a save failure.
            if (e is CancellationException) throw e
            Result.failure<Unit>(e)
        }
        // The flag is cleared before any notice is shown.
        clearingInventory.value = false
        val err = r.exceptionOrNull()
        if (err != null) {
            // On failure the Practice tab refreshes here, because the refresh after its updates
            // may have been skipped.
            if (tab == GoodsManageTab.Practice) refreshPageState()
            CoreLogger.w("GoodsInvTrace", "批量清理商品状态失败 tab=${tab.name} error=${err.message.orEmpty()}")
            // This prefers the request failure text resolved against the context, and otherwise
            // falls back to the generic save-failed string.
            val message = err.requestFailureTextOrNull()
                ?.resolve(context)
                ?: context.getString(R.string.pos_save_failed_please_try_again)
            CoreProminentNoticeManager.showError(message)
        }
        // Exactly one notice is shown: the error above or this success message, which names
        // preparations or inventory by tab.
        if (r.isSuccess) {
            CoreProminentNoticeManager.showSuccess(
                context.getString(
                    if (tab == GoodsManageTab.Practice) R.string.pos_all_preparations_enabled else R.string.pos_inventory_clear_success
                ),
            )
        }
    } finally {
        // This also covers a rethrown cancellation, so the UI flag is never left set.
        clearingInventory.value = false
    }
}
