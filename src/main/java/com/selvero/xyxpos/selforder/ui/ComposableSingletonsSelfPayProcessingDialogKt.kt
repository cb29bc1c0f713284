/*
 * Previews the processing dialog with a cancel-in-progress message.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

@Composable
@Preview
private fun CancelingDialogPreview() {
    SelfPayProcessingDialog(message = "正在取消订单...")
}
