/*
 * Shows the self-service member login dialog inside the shared lookup dialog frame, driven only by
 * the SelfMemberLoginUiState the caller passes in. Typing, keyboard submit, query, join and
 * continue all go out through callbacks, so the dialog keeps no state of its own. While loading is
 * true, the text field and both bottom actions are disabled and the primary button switches to its
 * inquiring label.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.selforder.R
import com.selvero.xyxpos.selforder.bean.SelfMemberLoginUiState

/**
 * 主功能：自助端会员登录弹窗，复用会员查询弹窗模板。
 *
 * @param uiState 会员登录弹窗状态
 * @param onInputChange 输入内容变更回调
 * @param onQueryMember 查询会员回调
 * @param onRegisterMember 注册会员回调
 * @param onDismiss 关闭弹窗回调
 * @param onSubmit 键盘提交回调
 */
@Composable
fun SelfMemberLoginDialog(
    uiState: SelfMemberLoginUiState,
    onInputChange: (String) -> Unit,
    onQueryMember: () -> Unit,
    onRegisterMember: () -> Unit,
    onDismiss: () -> Unit,
    onSubmit: () -> Unit = onQueryMember
) {
    SelfMemberLookupDialogFrame(
        title = stringResource(R.string.self_login_member),
        description = stringResource(R.string.self_enter_your_membership_number_mobile_phone_number_email_or_scan),
        onDismiss = onDismiss
    ) {
        // onImeAction goes to onSubmit, which defaults to onQueryMember, so the keyboard's submit
        // key runs the same query unless the caller passes another handler.
        SelfMemberLookupTextField(
            value = uiState.inputText,
            onValueChange = onInputChange,
            enabled = !uiState.loading,
            onImeAction = onSubmit,
            modifier = Modifier.padding(top = 12.sdp())
        )
        // weight(1f) lets the scanner visual fill the space left along the container's main axis
        // after the other children are measured.
        SelfMemberScannerVisual(
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 18.sdp())
        )
        // The error line appears only when errorMessage is non-null and not blank; an empty or
        // whitespace-only message renders nothing.
        uiState.errorMessage?.takeIf { it.isNotBlank() }?.let { errorMessage ->
            Text(
                text = errorMessage,
                modifier = Modifier.padding(horizontal = 13.sdp(), vertical = 8.sdp()),
                color = Color(0xFFD43D2C),
                fontSize = 12.ssp()
            )
        }
        // Enabled follows canQuery rather than loading, so the conditions folded into canQuery
        // decide whether a query can start.
        SelfMemberLookupPrimaryButton(
            text = stringResource(
                if (uiState.loading) R.string.self_inquiring else R.string.self_login_member
            ),
            enabled = uiState.canQuery,
            onClick = onQueryMember
        )
        // Continue calls onDismiss, the same callback the frame gets, so it closes the dialog just
        // as dismissing does.
        SelfMemberLookupBottomActions(
            actions = listOf(
                SelfMemberLookupAction(
                    text = stringResource(R.string.self_join),
                    enabled = !uiState.loading,
                    onClick = onRegisterMember
                ),
                SelfMemberLookupAction(
                    text = stringResource(R.string.self_continue),
                    enabled = !uiState.loading,
                    onClick = onDismiss
                )
            )
        )
    }
}

@Preview(showBackground = true, backgroundColor = 0xFF0B0B0C, widthDp = 430)
@Composable
private fun SelfMemberLoginDialogPreview() {
    OrderSystemTheme(430f) {
        SelfMemberLoginDialog(
            uiState = SelfMemberLoginUiState(inputText = "18888888888"),
            onInputChange = {},
            onQueryMember = {},
            onRegisterMember = {},
            onDismiss = {}
        )
    }
}
