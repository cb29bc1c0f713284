/*
 * Shows the create-member dialog in the Compose preview pane, with every callback left empty.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

/**
 * 预览：创建会员弹窗
 */
@Preview(name = "创建会员弹窗")
@Composable
private fun MemberCreateDialogPreview() {
    MemberCreateDialog(
        onDismiss = { },
        onCreateSuccess = { },
        onUpdateSuccess = { }
    )
}
