/*
 * Previews the email-binding dialog by building a sample UI state and passing it in with callbacks
 * that do nothing.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.pos.bean.member.MemberEmailBindDialogUiState

@Preview(name = "绑定邮箱弹窗")
@Composable
private fun MemberEmailBindDialogPreview() {
    // Sample member id, name and starting email fed to the dialog.
    val emailDialogState = MemberEmailBindDialogUiState(
        memberId = 1L,
        memberName = "小明2",
        initialEmail = "member.demo@mail.example"
    )
    MemberEmailBindDialog(
        uiState = emailDialogState,
        onBindSuccess = {},
        onDismiss = {}
    )
}
