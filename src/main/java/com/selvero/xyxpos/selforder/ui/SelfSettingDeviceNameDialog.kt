/*
 * Shows a dialog for renaming a device. The text is capped at 40 characters and trimmed.
 * Confirming, either with the button or the keyboard Done action, calls
 * SelfSettingDeviceRepository.updateDeviceName inside a coroutine tied to the composition. One
 * submitting state is shared by the submit lambda, the dismiss handler, the title row, the text
 * field and both buttons. It blocks repeat requests and closing while a save is running, and it is
 * cleared in a finally block. The outcome reaches the caller through onSaved with the trimmed
 * name, or through onSaveFailed with the error after it has been logged.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.selvero.xyxpos.core.coroutine.launchIsolated
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.dialog.CoreDialogFieldStyle
import com.selvero.xyxpos.core.ui.dialog.CoreDialogTitleRow
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.core.ui.widght.CoreManagedOutlinedTextField
import com.selvero.xyxpos.corebase.R
import com.selvero.xyxpos.selforder.data.SelfSettingDeviceRepository

import java.util.concurrent.CancellationException

/**
 * 前台设置页内的设备改名弹窗。
 *
 * 弹窗持有提交中锁，避免用户连续点击多次造成重复请求。
 */
@Composable
fun SelfSettingDeviceNameDialog(
    expectedDeviceSn: String,
    expectedShopToken: ShopDataScopeToken,
    initialName: String,
    onDismiss: () -> Unit,
    onSaved: (String) -> Unit,
    onSaveFailed: (Throwable) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed on initialName, so if the caller passes a different initialName, the input resets to
    // it and any edits are discarded.
    var inputName by remember(initialName) { mutableStateOf(initialName) }
    // submitting：提交中时禁用按钮与关闭操作，并拦截重复提交。
    var submitting by remember { mutableStateOf(false) }

    // Recomputed on every recomposition. For example, "  Pad 1 " becomes "Pad 1". Whitespace-only
    // input becomes empty, which disables confirm and turns submit into a no-op. Trimming runs
    // after the 40-character cap, so the saved name can be shorter than 40.
    val normalizedName = inputName.trim()

    // Shared by the keyboard Done action and the confirm button. The guard is repeated here
    // because the Done action is not disabled by the button's enabled state.
    val submit: () -> Unit = {
        if (normalizedName.isNotBlank() && !submitting) {
            // Set before the coroutine starts, so a second tap or Done press that arrives before
            // the request finishes sees true and is ignored.
            submitting = true

            scope.launchIsolated {
                try {
                    // The inner try turns any repository exception into a Result, so logging and
                    // onSaveFailed are handled in one place below.
                    val result = try {
                        Result.success(
                            SelfSettingDeviceRepository.updateDeviceName(
                                expectedDeviceSn = expectedDeviceSn,
                                expectedShopToken = expectedShopToken,
                                name = normalizedName
                            )
                        )
                    } catch (throwable: Throwable) {
                        // Cancellation, for example when the scope ends because the dialog leaves
                        // composition, is rethrown rather than reported as a save failure.
                        if (throwable is CancellationException) {
                            throw throwable
                        }
                        Result.failure(throwable)
                    }
                    // onSaved gets the trimmed name captured when submit was built, which is the
                    // same value sent to the repository.
                    result
                        .onSuccess { onSaved(normalizedName) }
                        .onFailure { throwable ->
                            CoreLogger.e("SelfDeviceName", "设备改名失败", throwable)
                            onSaveFailed(throwable)
                        }
                } finally {
                    // Runs on success, failure, cancellation, or if a callback throws, which
                    // re-enables the controls and dismissal.
                    submitting = false
                }
            }
        }
    }

    // Turning off the platform default width lets the Surface's 0.88 width fraction take effect.
    Dialog(
        onDismissRequest = {
            if (!submitting) {
                // Back presses and outside taps are ignored while a save is in flight.
                onDismiss()
            }
        },
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.88f),
            shape = RoundedCornerShape(18.sdp()),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.padding(22.sdp()),
                verticalArrangement = Arrangement.spacedBy(18.sdp())
            ) {
                // Receives the same onDismiss, with its close action enabled only while not
                // submitting.
                CoreDialogTitleRow(onDismiss, !submitting, false) {
                    Text(text = "修改设备名称")
                }
                // Longer input is cut rather than rejected. Pasting 50 characters keeps only the
                // first 40.
                CoreManagedOutlinedTextField(
                    value = inputName,
                    onValueChange = { newValue ->
                        // 这里统一限制 40 个字符。
                        inputName = newValue.take(MAX_DEVICE_NAME_LENGTH)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    minHeightDp = 56f,
                    enabled = !submitting,
                    singleLine = true,
                    textStyle = TextStyle(color = SelfSettingTextColor, fontSize = 15.ssp()),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            submit()
                        }
                    ),
                    placeholder = {
                        Text(text = "请输入设备名称")
                    },
                    // 复用共享弹窗的输入框样式。
                    shape = CoreDialogFieldStyle.shape(),
                    colors = CoreDialogFieldStyle.colors()
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.sdp()),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel calls onDismiss directly and is disabled during a save, matching the
                    // dialog's dismiss guard.
                    SelfSettingDialogAction(
                        text = stringResource(R.string.core_action_cancel),
                        enabled = !submitting,
                        modifier = Modifier.weight(1f),
                        onClick = onDismiss
                    )
                    // The enabled condition mirrors the guard inside submit.
                    SelfSettingDialogAction(
                        text = stringResource(R.string.core_action_confirm),
                        enabled = normalizedName.isNotBlank() && !submitting,
                        modifier = Modifier.weight(1f),
                        onClick = submit
                    )
                }
            }
        }
    }
}

@Preview(
    name = "SelfSettingDeviceNameDialog",
    showBackground = true,
    device = "spec:width=430px,height=932px,dpi=440,orientation=landscape"
)
@Composable
private fun SelfSettingDeviceNameDialogPreview() {
    // The theme is given a 430 design width to match the preview device width.
    OrderSystemTheme(designWidthDp = 430f) {
        // 预览只展示弹窗层本身，回调固定为空实现，避免在 Preview 中意外触发真实改名请求。
        SelfSettingDeviceNameDialog(
            expectedDeviceSn = "device_sn",
            expectedShopToken = ShopDataScopeToken(shopId = 1L, generation = 1L),
            initialName = "前台一体机",
            onDismiss = {},
            onSaved = {},
            onSaveFailed = {}
        )
    }
}

/**
 * take counts UTF-16 chars, so characters outside the Basic Multilingual Plane use two of the 40.
 */
private const val MAX_DEVICE_NAME_LENGTH = 40
