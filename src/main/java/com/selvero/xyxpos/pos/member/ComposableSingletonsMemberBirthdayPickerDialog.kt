/*
 * Holds one composable lambda that draws MemberBirthdayPickerDialog with a fixed initial birthday
 * and two no-op callbacks.
 */
package com.selvero.xyxpos.pos.member

import androidx.compose.runtime.Composable

internal object ComposableSingletonsMemberBirthdayPickerDialog {
    val birthdayPickerDialog: @Composable () -> Unit =
        @Composable {
            MemberBirthdayPickerDialog(
                initialBirthday = "1998-08-18",
                {},
                {}
            )
        }
}
