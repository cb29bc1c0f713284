/*
 * Provides two composable lambdas: a bold 17 ssp sign-out label in a fixed dark colour, and the
 * member logout dialog with its logout, switch-member and dismiss actions left empty.
 */
package com.selvero.xyxpos.selforder.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.selvero.xyxpos.core.ui.adapt.ssp
import com.selvero.xyxpos.selforder.R

/**
 * The colour is hard-coded here rather than taken from SelfSettingTextColor.
 */
internal val selfSignOutTextLambda: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.self_sign_out),
        color = Color(0xFF19191C),
        fontSize = ssp(17),
        fontWeight = FontWeight.Bold
    )
}

/**
 * None of the three actions changes any state, so pressing them has no effect here.
 */
internal val selfMemberLogoutDialogLambda: @Composable () -> Unit = {
    SelfMemberLogoutDialog(
        onLogout = {},
        onSwitchMember = {},
        onDismiss = {}
    )
}
