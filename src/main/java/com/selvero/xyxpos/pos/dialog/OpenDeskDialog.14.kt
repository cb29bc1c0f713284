package com.selvero.xyxpos.pos.dialog

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.LocalComposeWindowMetrics
import com.selvero.xyxpos.core.ui.dialog.BaseDialog
import com.selvero.xyxpos.core.ui.dialog.BaseDialogConfig
import com.selvero.xyxpos.core.ui.dialog.DialogBackground
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskDialogUiState
import com.selvero.xyxpos.pos.bean.opendesk.OpenDeskRightPanelMode

// Shared preview host: renders the open-desk dialog content inside a themed base dialog,
// sized for the current orientation, with no-op callbacks.
@Composable
private fun OpenDeskPreviewContainer(state: OpenDeskDialogUiState) {
    OrderSystemTheme {
        // Portrait uses a tall 700x1240 box, landscape a wide 1260x813 one.
        val dialogWidth = if (LocalComposeWindowMetrics.current.isPortrait) 700f else 1260f
        val dialogHeight = if (LocalComposeWindowMetrics.current.isPortrait) 1240f else 813f
        BaseDialog(
            onDismissRequest = {},
            config = BaseDialogConfig(
                dialogWidth = dialogWidth,
                dialogHeight = dialogHeight,
                background = DialogBackground.ColorBackground(Color.White),
            ),
        ) {
            // Arguments are positional, so their order must match OpenDeskDialogContent's
            // parameter list. Only MemberList mode gets "5678" as the second argument, giving that
            // preview a non-empty value; every other mode gets an empty string. All callbacks are
            // no-ops.
            OpenDeskDialogContent(
                state,
                if (state.rightPanelMode == OpenDeskRightPanelMode.MemberList) "5678" else "",
                false,
                {},
                {},
                "\u5f00\u53f0",
                null,
                null,
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
                {},
            )
        }
    }
}

/**
 * The three previews share one base state and differ only in the right panel mode.
 */
@Preview
@Composable
private fun PreviewOpenDeskGuestCountDialog() {
    OpenDeskPreviewContainer(baseOpenDeskState(OpenDeskRightPanelMode.GuestCountKeyboard))
}

@Preview
@Composable
private fun PreviewOpenDeskMemberScanDialog() {
    OpenDeskPreviewContainer(baseOpenDeskState(OpenDeskRightPanelMode.MemberScanHint))
}

@Preview
@Composable
private fun PreviewOpenDeskMemberListDialog() {
    OpenDeskPreviewContainer(baseOpenDeskState(OpenDeskRightPanelMode.MemberList))
}
