/*
 * Shows activation import progress by passing the state's title and progress into the shared
 * connection progress panel, together with fixed network and source hint strings. The preview
 * renders it with a sample title and progress 42f.
 */
package com.selvero.xyxpos.ordersystem.activation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.device.CoreConnectionProgressPanel
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.ordersystem.R

@Composable
fun ActivationImportPanel(
    state: ActivationImportState,
    modifier: Modifier = Modifier
) {
    // Progress is passed through unchanged, including null; how null is drawn is decided by
    // CoreConnectionProgressPanel.
    CoreConnectionProgressPanel(
        title = state.title,
        message = stringResource(R.string.activation_import_network_hint),
        detail = stringResource(R.string.activation_import_source_hint),
        progress = state.progress,
        modifier = modifier
    )
}

@Preview(showBackground = true, widthDp = 1024, heightDp = 700)
@Composable
private fun ImportPanelPreview() {
    OrderSystemTheme {
        ActivationImportPanel(
            state = ActivationImportState(
                title = "正在从微信导入",
                progress = 42f
            ),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
