/*
 * Holds new-member form fields as strings; each defaults to empty except sex, which defaults to
 * MAN.
 */
package com.selvero.xyxpos.pos.bean.member

data class MemberCreateFormInput(
    val name: String = "",
    val mobile: String = "",
    val memberCode: String = "",
    val sex: String = "MAN",
    val birthday: String = "",
    val address: String = "",
    val remark: String = "",
)
