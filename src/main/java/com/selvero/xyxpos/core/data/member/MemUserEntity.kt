/*
 * Holds one member record with nearly every field nullable, and derives a disabled flag from the
 * Boolean status.
 */
package com.selvero.xyxpos.core.data.member

import java.math.BigDecimal

data class MemUserEntity(
    val id: Long,
    val name: String?,
    val mobile: String?,
    val userNo: String?,
    val email: String?,
    val avatar: String?,
    val idCard: String?,
    val startTime: String?,
    val endTime: String?,
    val sex: String?,
    val birthday: String?,
    val source: String?,
    val password: String?,
    val address: String?,
    val status: Boolean?,
    val remark: String?,
    val deptId: Long?,
    val shopName: String?,
    val totalAmount: BigDecimal?,
    val money: BigDecimal?,
    val presented: BigDecimal?,
    val points: Long?,
    val couponCount: Int?,
    val createTime: String?,
    val createBy: String?,
    val updateTime: String?,
    val updateBy: String?
) {

    /**
     * Compares against STATUS_DISABLED, so a null status counts as not disabled and only true
     * means disabled.
     */
    val isDisabled: Boolean
        get() = status == STATUS_DISABLED

    companion object {
        /**
         * Status false is normal and true is disabled, matching isDisabled.
         */
        const val STATUS_NORMAL = false
        const val STATUS_DISABLED = true
    }
}
