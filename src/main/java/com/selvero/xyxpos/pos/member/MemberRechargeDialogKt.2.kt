package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.tooling.preview.Preview
import com.selvero.xyxpos.core.ui.theme.OrderSystemTheme
import com.selvero.xyxpos.pos.bean.member.MemberRechargePaymentMethodUiState
import com.selvero.xyxpos.pos.bean.order.OrderPaymentMethodType

@Preview
@Composable
private fun MemberRechargeDialogPreview() {
    // Passed twice to the right panel and read by the submit check; text that is not a number,
    // zero or negative turns submitting off.
    var amountText by remember { mutableStateOf("100") }
    // Starts at 1L so the only listed method, whose id is 1, shows as selected; picking a method
    // writes its id back here.
    var selectedPaymentMethodId by remember { mutableStateOf<Long?>(1L) }
    // Held in state so the activity switch in the preview stays interactive.
    var enableActivity by remember { mutableStateOf(true) }

    // The app theme supplies the colors and typography the panels draw with.
    OrderSystemTheme {
        MemberRechargeDialogLayout(
            {},
            { MemberRechargeHeader({}, false) },
            leftPanel = { panelModifier ->
                MemberRechargeLeftPanel(
                    panelModifier,
                    "\u6a21\u62df\u4f1a\u5458",
                    "13800000000",
                    "MOCK-0001",
                    "200.00",
                    emptyList(),
                    null,
                    listOf(
                        MemberRechargePaymentMethodUiState(
                            1L,
                            "Cash",
                            "CASH",
                            OrderPaymentMethodType.CASH,
                            ""
                        )
                    ),
                    true,
                    selectedPaymentMethodId,
                    false,
                    {},
                    { selectedPaymentMethodId = it.id }
                )
            },
            rightPanel = { panelModifier ->
                MemberRechargeRightPanel(
                    amountText,
                    "0",
                    amountText,
                    enableActivity,
                    false,
                    // Submitting needs a selected payment method and a positive amount
                    selectedPaymentMethodId != null && amountText.toBigDecimalOrNull()?.signum() == 1,
                    panelModifier,
                    { amountText = it },
                    { enableActivity = it },
                    {}
                )
            }
        )
    }
}
