/*
 * Models one shop payment method and decides whether it is usable, whether it counts as an
 * accounting payment, and whether it can finish an offline payment. Each decision first maps the
 * raw type string through ShopPayChannelType. SYS rows also look at an optional runtime pay
 * channel. recordAccountingPayment stores the runtime accounting verdict on the row, so the
 * property form can answer later without a channel.
 */
package com.selvero.xyxpos.core.data.shop

import com.selvero.xyxpos.core.data.payment.PaymentChannelCode
import com.selvero.xyxpos.core.data.payment.PaymentChannelIdentity
import java.util.Locale

data class ShopPayChannelEntity(
    val id: Long,
    val channelId: Long?,
    val name: String?,
    val icon: String?,
    val status: Boolean?,
    val type: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?,
    /** 本地记录的是否为挂账支付。 */
    val accountingPayment: Boolean = false
) {
    /**
     * CUSTOM is always accounting and UNKNOWN never is. SYS reads the stored flag, which stays
     * false until recordAccountingPayment writes the runtime result.
     */
    val isAccountingPayment: Boolean
        /** 仅使用本地快照判断。 */
        get() = when (ShopPayChannelType.fromValue(type)) {
        ShopPayChannelType.CUSTOM -> true
        ShopPayChannelType.SYS -> accountingPayment
        ShopPayChannelType.UNKNOWN -> false
        }

    /** 系统支付方式按运行时通道码判断是否挂账。 */
    fun isAccountingPayment(payChannel: PayChannelEntity?): Boolean {
        return when (ShopPayChannelType.fromValue(type)) {
            ShopPayChannelType.CUSTOM -> true
            ShopPayChannelType.SYS -> {
                // A null channel or null code becomes an empty string. That string is not in the
                // set, so it counts as accounting. Example: code " cash_rmb " trims and uppercases
                // to CASH_RMB, which is listed, so the result is false.
                payChannel?.code.orEmpty()
                    .trim()
                    .uppercase(Locale.ROOT) !in NON_ACCOUNTING_SYS_CODES
            }
            ShopPayChannelType.UNKNOWN -> false
        }
    }

    // 系统支付方式需绑定同 id 且已启用的支付通道。
    fun isAvailablePayment(payChannel: PayChannelEntity?): Boolean {
        // Only an explicit false disables the row; a null status passes through to the type check.
        if (status == false) return false
        return when (ShopPayChannelType.fromValue(type)) {
            ShopPayChannelType.CUSTOM -> true
            // Example: channelId 5 with a channel whose id is 5 and status is true is available. A
            // channel with status null or id 6 is not.
            ShopPayChannelType.SYS -> channelId != null && payChannel != null &&
                payChannel.id == channelId && payChannel.status == true
            ShopPayChannelType.UNKNOWN -> false
        }
    }

    // 系统支付方式需有通道码，且为现金或挂账支付。
    fun canCompleteOfflinePayment(payChannel: PayChannelEntity?): Boolean =
        isAvailablePayment(payChannel) && when (ShopPayChannelType.fromValue(type)) {
            ShopPayChannelType.CUSTOM -> true
            // A blank or missing code fails here, unlike in isAccountingPayment, where it counts
            // as accounting. The trimmed code goes to isCash, while the accounting check
            // normalises the channel code again on its own.
            ShopPayChannelType.SYS -> payChannel?.code?.trim()?.takeIf { it.isNotEmpty() }
                ?.let { code -> PaymentChannelIdentity.isCash(code) || isAccountingPayment(payChannel) }
                ?: false
            ShopPayChannelType.UNKNOWN -> false
        }

    /** 把运行时的挂账判断固化到本地行。 */
    fun recordAccountingPayment(payChannel: PayChannelEntity?): ShopPayChannelEntity =
        copy(accountingPayment = isAccountingPayment(payChannel))

    private companion object {
        // Codes are compared after trimming and uppercasing, and any SYS code outside this set is
        // treated as accounting.
        val NON_ACCOUNTING_SYS_CODES = setOf(
            PaymentChannelCode.CASH.value,
            "CASH_RMB",
            PaymentChannelCode.QRIS_V1.value,
            PaymentChannelCode.CDCP_V1.value,
            PaymentChannelCode.NFC_V1.value,
            PaymentChannelCode.MEMBER_PAY.value
        )
    }
}

enum class ShopPayChannelType(val value: String) {
    SYS("SYS"),
    CUSTOM("CUSTOM"),
    UNKNOWN(""); // 未识别的类型

    companion object {
        /**
         * Matching ignores case, so "sys" maps to SYS. Null becomes the empty string and resolves
         * to UNKNOWN, as does any unlisted string.
         */
        fun fromValue(value: String?): ShopPayChannelType =
            entries.firstOrNull { it.value.equals(value.orEmpty(), ignoreCase = true) } ?: UNKNOWN
    }
}

data class ShopPayeeBillEntity(
    val id: Long,
    val logo: String?,
    val showNumber: Boolean?,
    val billName: String?,
    val companyName: String?,
    val companyAddress: String?,
    val taxNumber: String?,
    val phone: String?,
    val position: String?,
    val deptId: Long?,
    val createBy: String?,
    val createTime: String?
)
