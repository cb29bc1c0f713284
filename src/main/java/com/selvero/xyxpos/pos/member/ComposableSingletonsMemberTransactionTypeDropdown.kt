/*
 * Holds two preview lambdas for the transaction-type dropdown. typeDropdownMenu lists the menu
 * items in a column aligned to the top and start. typeDropdownPreview wraps that same lambda in a
 * white, rounded, bordered surface, so the menu appears framed as a dropdown and not bare. Picking
 * a type in either preview does nothing.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selvero.xyxpos.core.ui.adapt.sdp
import com.selvero.xyxpos.pos.bean.member.MemberTransactionType

object ComposableSingletonsMemberTransactionTypeDropdown {
    @JvmField
    val typeDropdownMenu: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Passes six types with REFUND selected, so the selected state shows on an item other
            // than the first, ALL.
            MemberTransactionTypeMenuItems(
                transactionTypes = listOf(
                    MemberTransactionType.ALL,
                    MemberTransactionType.CONSUME,
                    MemberTransactionType.RECHARGE,
                    MemberTransactionType.GIFT,
                    MemberTransactionType.REFUND,
                    MemberTransactionType.POINT,
                ),
                selectedType = MemberTransactionType.REFUND,
                onTypeSelected = {},
            )
        }
    }

    /**
     * Reads typeDropdownMenu only when this lambda runs. Width, corner radius and border thickness
     * go through sdp, and the border uses the member center divider color.
     */
    @JvmField
    val typeDropdownPreview: @Composable () -> Unit = {
        Surface(
            modifier = Modifier.width(280.sdp()),
            shape = RoundedCornerShape(10.sdp()),
            color = Color.White,
            border = BorderStroke(1.sdp(), MemberCenterStyle.dividerColor),
            content = typeDropdownMenu,
        )
    }
}
