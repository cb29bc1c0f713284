/*
 * Shows the home entry menu and lets the user tap or drag entries into a new order that is saved
 * per device type. The screen starts from the template and the cached order, then applies the
 * loaded order unless a drag has already begun. A shared operation counter links the parts: drag
 * start and commit increase it, and the async load and the failed-save rollback act only while it
 * still matches. The portrait or landscape content then receives the same list and callbacks.
 */
package com.selvero.xyxpos.pos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode

import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.isPortraitWindow
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.pos.bean.menu.MenuEntryAction
import com.selvero.xyxpos.pos.bean.menu.MenuEntryUiState
import com.selvero.xyxpos.pos.bean.menu.MenuRuntimeUiState

import java.util.concurrent.CancellationException

import kotlinx.coroutines.isActive

/** 首页入口菜单：点击、排序和顺序存储。 */
@Composable
fun MenuScreen(
    uiState: MenuRuntimeUiState,
    onQuickOrder: () -> Unit = {},
    onStoreSettings: () -> Unit = {},
    onContentFirstFrame: () -> Unit = {},
) {
    val context = LocalContext.current
    // In preview or inspection mode the store is never read, so the template order is used.
    val isSystemInspection = LocalInspectionMode.current
    // 切换设备类型时整组状态重新建立。
    key(uiState.waiterDevice) {
        // Waiter devices use their own template, and the key block rebuilds every remembered value
        // when this flag flips.
        val entryTemplate = if (uiState.waiterDevice) waiterMenuEntries else menuEntries
        // 先读已缓存的顺序，避免重建后闪一次默认顺序。
        val storedOrder = remember { if (isSystemInspection) emptyList() else MenuEntryOrderStore.peek(uiState.waiterDevice).orEmpty() }
        // Without keys, remember keeps this list across recompositions until the key block
        // restarts.
        val entries = remember { mutableStateOf(orderedMenuEntries(entries = entryTemplate, saved = storedOrder)) }
        // 顺序写失败只回滚自己。若用户后来又拖动过，旧回滚不能覆盖新顺序。
        val operation = remember { mutableLongStateOf(0L) }
        val scope = rememberCoroutineScope()

        // The effect restarts when the context or the device type changes.
        CoreLaunchedEffect(context, uiState.waiterDevice) {
            if (isSystemInspection) return@CoreLaunchedEffect
            try {
                val storedOrder = MenuEntryOrderStore.load(context, uiState.waiterDevice)
                // A value of zero means no drag or commit yet. For example, if the user drags
                // before the load returns, the counter is 1 and the loaded order is dropped.
                if (operation.longValue == 0L) {
                    entries.value = orderedMenuEntries(
                        entries = entryTemplate,
                        saved = storedOrder,
                    )
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so the generic catch below does not treat a cancelled
                // effect as a load failure.
                throw error
            } catch (error: Exception) {
                CoreLogger.e("MenuEntryOrder", "首页本轮使用默认顺序，入口继续可用 waiter=${uiState.waiterDevice}", error)
            }
        }

        // Until the state reports loaded, the content receives an empty list.
        val visibleEntries = if (uiState.loaded) entries.value else emptyList()
        // 这些回调要进页面状态和手势回调，保持稳定可以减少无关重组。
        val openEntry = remember(onQuickOrder, onStoreSettings, context) {
            { entry: MenuEntryUiState ->
                when (entry.action) {
                    // Quick order and store settings go to the caller; every other action goes to
                    // the context handler.
                    MenuEntryAction.QuickOrder -> onQuickOrder()
                    MenuEntryAction.StoreSettings -> onStoreSettings()
                    else -> context.handleMenuEntryAction(entry.action)
                }
            }
        }
        val nextOperation: () -> Unit = remember {
            {
                // 新操作开始后，之前的加载结果和回滚都不再生效。
                operation.longValue += 1L
            }
        }
        // This only replaces the shown list during a drag; nothing is saved until commit.
        val updateEntries: (List<MenuEntryUiState>) -> Unit = remember {
            { updatedEntries ->
                entries.value = updatedEntries
            }
        }
        val persistOrder: () -> Unit = remember(context, uiState.waiterDevice, scope, entryTemplate) {
            {
                // 记下本次操作序号，失败回调据此判断是否仍可回滚。
                operation.longValue += 1L
                // Trace: drag start moves 0 to 1, commit moves 1 to 2, so the target is 2. A later
                // drag makes it 3, and an earlier failure then skips rollback.
                val targetOperation = operation.longValue
                // The order is saved as action names.
                val target = entries.value.map { entry -> entry.action.name }

                MenuEntryOrderStore.save(context, uiState.waiterDevice, target) {
                    // Rollback also needs the scope to still be active, and it rebuilds the list
                    // from the store's cached order.
                    if (scope.isActive && targetOperation == operation.longValue) {
                        entries.value = orderedMenuEntries(
                            entries = entryTemplate,
                            saved = MenuEntryOrderStore.peek(uiState.waiterDevice).orEmpty(),
                        )
                        CoreProminentNoticeManager.showError(
                            message = context.getString(R.string.core_http_env_config_save_failed),
                        )
                    }
                }
            }
        }

        // Both layouts receive the same entries and callbacks.
        if (isPortraitWindow()) {
            MenuPortraitContent(
                entries = visibleEntries,
                state = uiState,
                onEntryClick = openEntry,
                onDragStarted = nextOperation,
                onReordered = updateEntries,
                onCommit = persistOrder,
                onFirstDraw = onContentFirstFrame,
            )
        } else {
            MenuLandscapeContent(
                entries = visibleEntries,
                state = uiState,
                onEntryClick = openEntry,
                onDragStarted = nextOperation,
                onReordered = updateEntries,
                onCommit = persistOrder,
                onFirstDraw = onContentFirstFrame,
            )
        }
    }
}
