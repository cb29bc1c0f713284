/*
 * Renders a settings row for choosing the menu card style. The selection shown comes from
 * AppMenuCardStyleStore's style flow, and changes go back through the store. When the row enters
 * composition it loads the stored style once per context, after the first frame, and keeps the
 * options disabled until that attempt ends. Choosing an option saves it in a coroutine, and
 * isSaving blocks further choices until the save finishes. Load and save failures are both logged
 * and shown as an error notice.
 */
package com.selvero.xyxpos.setting.component

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyle
import com.selvero.xyxpos.core.ui.card.AppMenuCardStyleStore
import com.selvero.xyxpos.core.ui.effect.CoreLaunchedEffect
import com.selvero.xyxpos.core.ui.notice.CoreProminentNoticeManager
import com.selvero.xyxpos.setting.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SettingMenuCardStyleRow() {
    val context = LocalContext.current
    // The highlighted option is derived only from this flow; the row keeps no local copy of the
    // selection.
    val currentStyle by AppMenuCardStyleStore.style.collectAsStateWithLifecycle()
    val coroutineScope = rememberCoroutineScope()
    var isReady by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }

    CoreLaunchedEffect(context) {
        withContext(Dispatchers.Main.immediate) {
            // Wait for the first frame before loading the stored style.
            withFrameNanos { }
            try {
                AppMenuCardStyleStore.load(context)
            } catch (cancellationException: CancellationException) {
                // Rethrowing stops a cancelled load from being logged and shown as a failure.
                throw cancellationException
            } catch (throwable: Exception) {
                CoreLogger.e("MenuCardStyle", "读取功能卡片样式失败", throwable)
                CoreProminentNoticeManager.showError(
                    message = context.getString(R.string.setting_menu_style_failed)
                )
            } finally {
                // Running in finally re-enables the row even when loading fails, so the options
                // are never left disabled.
                isReady = true
            }
        }
    }

    SettingAppearanceOptionRow(
        title = stringResource(R.string.setting_menu_style_title),
        subtitle = stringResource(R.string.setting_menu_style_description),
        options = AppMenuCardStyle.entries,
        label = { style ->
            stringResource(
                when (style) {
                    // This when must cover every enum entry, so adding a style also needs a label
                    // here.
                    AppMenuCardStyle.DEFAULT -> R.string.setting_default
                    AppMenuCardStyle.WHITE -> R.string.setting_menu_style_white
                    AppMenuCardStyle.GRADIENT -> R.string.setting_menu_style_gradient
                }
            )
        },
        selected = { style -> currentStyle == style },
        enabled = isReady && !isSaving,
        onSelect = { style ->
            if (isSaving) return@SettingAppearanceOptionRow

            isSaving = true
            coroutineScope.launchIsolated(Dispatchers.Main.immediate) {
                try {
                    AppMenuCardStyleStore.apply(context, style)
                } catch (cancellationException: CancellationException) {
                    throw cancellationException
                } catch (throwable: Exception) {
                    CoreLogger.e("MenuCardStyle", "保存功能卡片样式失败 style=$style", throwable)
                    CoreProminentNoticeManager.showError(
                        message = context.getString(R.string.setting_menu_style_failed)
                    )
                } finally {
                    // Reset in finally so a failed or cancelled save still lets the user pick
                    // again.
                    isSaving = false
                }
            }
        }
    )
}
