/*
 * Bundles a member id, the form input and a flag for continuing with recharge.
 */
package com.selvero.xyxpos.pos.bean.member

data class MemberCreateResult(
    val memberId: Long,
    val input: MemberCreateFormInput,
    val continueWithRecharge: Boolean,
)
