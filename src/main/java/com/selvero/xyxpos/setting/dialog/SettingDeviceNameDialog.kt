/*
 * Shows a form dialog that renames the current device and saves the trimmed name through
 * SettingShopDeviceRepository. Typing only updates local state. The Done key and the confirm
 * button both go through an authorized wrapper around submit. Submit raises the submitting flag,
 * runs the repository call in a coroutine, then reports to onSaved or onSaveFailed and lowers the
 * flag. While the flag is up, the dialog's dismiss controls, the field and both buttons are
 * disabled.
 */
package com.selvero.xyxpos.setting.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.sdpAtLeast
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.authorization.authorizedAction
import com.selvero.xyxpos.core.ui.button.CoreButtonTokens
import com.selvero.xyxpos.core.ui.dialog.CoreDialogFieldStyle
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.dialog.CoreFormDialog
import com.selvero.xyxpos.core.ui.text.CoreActionButtonText
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.setting.SettingShopDeviceRepository

import java.util.concurrent.CancellationException

/**
 * The dialog never closes itself: onSaved receives the trimmed name and onSaveFailed receives the
 * thrown error, so the caller decides whether to dismiss.
 */
@Composable
fun SettingDeviceNameDialog(
    title: String,
    initialName: String,
    onDismiss: () -> Unit,
    onSaved: (deviceName: String) -> Unit,
    onSaveFailed: (Throwable) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on initialName, so a new initial value from the caller replaces the edited text, while
    // ordinary recompositions keep the user's edits.
    var name by remember(initialName) { mutableStateOf(initialName) }
    var submitting by remember { mutableStateOf(false) }
    // Recomputed on each recomposition, so "  Bar 1 " becomes "Bar 1". Whitespace-only input
    // becomes empty, which disables confirm and makes submit do nothing.
    val normalizedValue = name.trim()
    // The guard repeats the blank check because the Done key is not disabled for a blank value.
    // Checking submitting rejects a second trigger while a save is still running.
    val submit = {
        if (normalizedValue.isNotBlank() && !submitting) {
            // Set before the coroutine starts, so a second tap in the same frame already sees true
            // and is ignored.
            submitting = true
            // Runs in the scope from rememberCoroutineScope, which is cancelled when the dialog
            // leaves composition.
            scope.launchIsolated {
                try {
                    // 取消异常继续向上抛出，其余异常转为失败结果
                    val result = try {
                        SettingShopDeviceRepository.updateCurrentDeviceName(normalizedValue)
                        Result.success(Unit)
                    } catch (error: Throwable) {
                        // On the JVM, coroutine cancellation uses
                        // java.util.concurrent.CancellationException, so this check catches
                        // cancellation of the save and lets it propagate instead of reporting it
                        // as a failure.
                        if (error is CancellationException) throw error
                        Result.failure(error)
                    }
                    result.onSuccess {
                        onSaved(normalizedValue)
                    }
                    // The error is logged before it is handed to the caller, so failures are
                    // recorded even if the caller's callback ignores them.
                    result.onFailure { error ->
                        CoreLogger.e("SettingDeviceName", "设备改名失败", error)
                        onSaveFailed(error)
                    }
                } finally {
                    // Runs on success, failure and cancellation alike, so the controls are always
                    // re-enabled once the save attempt ends.
                    submitting = false
                }
            }
        }
    }
    // Both the Done key and the confirm button call this returned lambda instead of submit, so
    // they behave the same way.
    val authorizedSubmit = authorizedAction("pos_settings_business", initialName, submit)
    // The 900f passed here matches the Surface width of 900f.sdp(). Passing !submitting gives the
    // dialog the same disabled state as the controls during a save.
    CoreFormDialog(onDismiss, 900f, !submitting) {
        Surface(
            modifier = Modifier.width(900f.sdp()),
            shape = RoundedCornerShape(16.sdp()),
            color = Color.White,
        ) {
            Column(
                modifier = Modifier.padding(32.sdp()),
                verticalArrangement = Arrangement.spacedBy(24.sdp()),
            ) {
                // The close control in the title row receives !submitting, matching the cancel
                // button, so the dialog cannot be dismissed from here mid-save.
                CoreDialogTitleRow(onDismiss, !submitting, false) {
                    Text(
                        text = title,
                        color = Color(0xFF111827),
                        fontSize = 30.ssp(),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Stores the raw text, spaces included. Trimming happens only in normalizedValue,
                // so the user sees exactly what they typed.
                CoreManagedOutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = {
                        Text(
                            text = title,
                            color = Color(0xFF9CA3AF),
                            fontSize = 22.ssp(),
                        )
                    },
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = 24.ssp(),
                        color = Color(0xFF111827),
                    ),
                    shape = CoreDialogFieldStyle.shape(),
                    colors = CoreDialogFieldStyle.colors(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = { authorizedSubmit() },
                    ),
                    enabled = !submitting,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel calls onDismiss directly, without authorization, and is disabled only
                    // while saving.
                    SettingDeviceNameDialogButton(
                        text = stringResource(id = R.string.core_action_cancel),
                        primary = false,
                        enabled = !submitting,
                        onClick = onDismiss,
                    )
                    // Its enabled state uses the same two conditions as the submit guard, so a tap
                    // on an enabled confirm button passes that guard.
                    SettingDeviceNameDialogButton(
                        text = stringResource(id = R.string.core_action_confirm),
                        primary = true,
                        enabled = normalizedValue.isNotBlank() && !submitting,
                        onClick = authorizedSubmit,
                    )
                }
            }
        }
    }
}

/**
 * 设备名称弹窗底部的操作按钮。
 * @param text 要显示的文本内容。
 * @param primary 是否使用主按钮样式。
 * @param enabled 是否可点击。
 * @param onClick 点击回调。
 */
@Composable
private fun SettingDeviceNameDialogButton(
    text: String,
    primary: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The outer start padding spaces the buttons apart outside the
    // pill, and the background is drawn before clickable, so the ripple and tap area cover the
    // pill. The inner padding comes last and only insets the label. Width is clamped between 150
    // and 220 sdp.
    Row(
        modifier = Modifier
            .padding(start = 14.sdp())
            .widthIn(
                min = 150.sdp(),
                max = 220.sdp(),
            )
            .heightIn(
                min = 52.sdpAtLeast(44f),
            )
            .alpha(if (enabled) 1f else 0.45f)
            .background(
                color = if (primary) Color(0xFFFF5A00) else Color(0xFFF2F4F7),
                shape = CoreButtonTokens.pillShape,
            )
            .clickable(
                enabled = enabled,
                onClick = onClick,
            )
            .padding(
                horizontal = 8.sdp(),
                vertical = 8.sdp(),
            ),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // White text sits on the orange primary fill, and dark grey text on the light grey
        // secondary fill.
        CoreActionButtonText(
            text = text,
            color = if (primary) Color.White else Color(0xFF344054),
            fontWeight = FontWeight.Medium,
        )
    }
}

@Preview(
    name = "Setting Device Name Dialog",
    showBackground = true,
    widthDp = 1280,
    heightDp = 800,
)
/**
 * Renders the dialog on a 1280 by 800 canvas with a sample name and callbacks that do nothing.
 */
@Composable
private fun SettingDeviceNameDialogPreview() {
    OrderSystemTheme {
        SettingDeviceNameDialog(
            title = stringResource(id = R.string.setting_change_device_name_title),
            initialName = "店内外卖",
            onDismiss = { /* 预览态不关闭弹窗。 */ },
            onSaved = { /* 预览态不提交真实改名。 */ },
            onSaveFailed = { /* 预览态不展示异步保存错误。 */ },
        )
    }
}
