/*
 * Maps free-form sex values to one of three member options, each with an API value and a display
 * string.
 */
package com.selvero.xyxpos.pos.member

import androidx.annotation.StringRes

import com.selvero.xyxpos.pos.R

import java.util.Locale

internal enum class MemberSexOption(
    val apiValue: String,
    @param:StringRes val displayTextResId: Int,
) {
    MAN(apiValue = "MAN", displayTextResId = R.string.pos_male),
    WOMAN(apiValue = "WOMAN", displayTextResId = R.string.pos_female),
    OTHER(apiValue = "OTHER", displayTextResId = R.string.pos_others);

    companion object {
        /**
         * Input is trimmed and uppercased with Locale.ROOT. Null, blank or unknown values such as
         * "MALE" become MAN, and " female " gives WOMAN.
         */
        fun fromValue(value: String?): MemberSexOption = when (value?.trim()?.uppercase(Locale.ROOT)) {
            "WOMAN", "FEMALE", "女" -> WOMAN
            "OTHER", "UNKNOWN", "其他" -> OTHER
            else -> MAN
        }
    }
}

internal fun String?.toMemberSexApiValue(): String = MemberSexOption.fromValue(this).apiValue
