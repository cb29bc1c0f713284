/*
 * Keeps composable lambdas for the self-pay order scan dialog in object properties, so each lambda
 * is built once and every read returns the same instance.
 */
package com.selvero.xyxpos.core.ui.dialog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.selvero.xyxpos.core.R
import com.selvero.xyxpos.core.ui.adapt.ssp

/**
 * CoreSelfPayOrderScanDialog 使用的单例 Composable lambda。
 */
@Suppress("UnusedReceiverParameter", "SpellCheckingInspection")
object ComposableSingletons {
    /**
     * The message lambda takes a ColumnScope receiver, so it can only run inside a column scope;
     * its text is resolved through stringResource during composition, and its line height of 36 is
     * 1.5 times the font size of 24.
     */
    object CoreSelfPayOrderScanDialog {
        /**
         * 弹窗正文：整行宽度、居中显示扫码提示文案。
         */
        internal val selfPayOrderScanMessage: @Composable ColumnScope.() -> Unit = {
            val message = stringResource(R.string.core_self_pay_order_scan_message)
            Text(
                text = message,
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF5B5F66),
                fontSize = ssp(24),
                textAlign = TextAlign.Center,
                lineHeight = ssp(36)
            )
        }

        /**
         * 预览内容：两个回调均为空操作。
         */
        internal val selfPayOrderScanDialogPreview: @Composable () -> Unit = {
            CoreSelfPayOrderScanDialog({}, {})
        }
    }
}
