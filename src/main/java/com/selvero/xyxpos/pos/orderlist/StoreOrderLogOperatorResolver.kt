/*
 * Decides which operator name an order log entry shows. For placing an order or opening a table
 * from a self-service or scan source, it shows the member name or GUEST. Any other value is
 * matched against the current shop's employees and shown as name plus role. A value that matches
 * no employee and looks like a device or code becomes an empty string. storeOrderLogOperatorResId
 * then maps the SYSTEM_AUTO, guest and blank results to string resources.
 */
package com.selvero.xyxpos.pos.orderlist

import com.selvero.xyxpos.core.data.order.OrderProcessType
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopScanConfigSource
import com.selvero.xyxpos.core.data.staff.EmployeeInfoManager
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity
import com.selvero.xyxpos.pos.R

/**
 * 解析“店内操作人”展示名称；无法匹配到本店员工且看起来像设备或标识码时返回空串。
 */
internal fun resolveStoreOrderOperatorText(
    rawValue: String?,
    employees: List<EmployeeUserEntity> = EmployeeInfoManager.employeesForHistoryPresentation(),
    shopId: Long? = ShopDataScope.currentShopIdOrNull()
): String {
    val value = rawValue.orEmpty().trim()
    // Blank values, the local and remote markers and staff:-prefixed values all resolve to empty,
    // which storeOrderLogOperatorResId shows as an unknown operator.
    if (value.isBlank()
        || value.equals("local", ignoreCase = true)
        || value.equals("remote", ignoreCase = true)
        || value.startsWith("staff:", ignoreCase = true)
    ) {
        return ""
    }
    if (isStoreOrderGuestCheckout(value)) return "GUEST"
    // With no current shop id this list is empty, so no employee can match.
    val shopEmployees = employees.filter { shopId != null && it.shopId == shopId }
    // A match on id or username wins outright. A match on name or nickname counts only if exactly
    // one employee has it, so duplicates fall through.
    val employee = shopEmployees.firstOrNull { value == it.userId.toString() || value.equals(it.username, ignoreCase = true) }
        ?: shopEmployees.filter {
            value.equals(it.name, ignoreCase = true) || value.equals(it.nickname, ignoreCase = true)
        }.singleOrNull()
    if (employee != null) {
        // The display name prefers name, then nickname, then username; for example name A with
        // role Cashier gives A（Cashier）.
        val name = employee.name?.trim().takeIf { !it.isNullOrBlank() }
            ?: employee.nickname?.trim().takeIf { !it.isNullOrBlank() }
            ?: employee.username.orEmpty().trim()
        val roleName = employee.roleName.orEmpty().trim()
        if (name.isNotBlank()) {
            return if (roleName.isBlank()) name else "$name（$roleName）"
        }
    }
    // Unmatched values are hidden when they look like identifiers: 12345 (all digits) and POS01
    // (no spaces, has a digit) give empty, while Front desk passes through.
    val looksLikeDeviceId = value.length > 48 ||
        value.contains("device", ignoreCase = true) ||
        value.contains("emulator", ignoreCase = true) ||
        value.all { it.isDigit() } ||
        Regex("[A-Fa-f0-9:-]{8,}").matches(value) ||
        (value.none { it.isWhitespace() } && value.any { it.isDigit() })
    return if (looksLikeDeviceId) "" else value
}

/**
 * 把系统自动、游客和未知操作人映射为对应的字符串资源，其他操作人返回 null。
 */
internal fun storeOrderLogOperatorResId(operatorText: String): Int? {
    return when {
        operatorText == "SYSTEM_AUTO" -> R.string.pos_store_order_system_auto
        isStoreOrderGuestCheckout(operatorText) -> R.string.pos_store_order_guest
        operatorText.isBlank() -> R.string.pos_order_batch_operator_unknown
        else -> null
    }
}

internal fun resolveStoreOrderEventOperator(
    rawValue: String?,
    source: String?,
    memberName: String
): String {
    val scanSource = ShopScanConfigSource.fromValue(source)
    // For self or scan sources a guest marker wins; otherwise the member name is used, or GUEST
    // when the name is blank.
    if (scanSource == ShopScanConfigSource.SELF || scanSource == ShopScanConfigSource.SCAN) {
        if (isStoreOrderGuestCheckout(rawValue.orEmpty().trim())) return "GUEST"
        return memberName.trim().ifBlank { "GUEST" }
    }
    return resolveStoreOrderOperatorText(rawValue)
}

internal fun resolveStoreOrderProcessOperator(
    processType: OrderProcessType?,
    rawValue: String?,
    operationSource: String?,
    memberName: String
): String {
    // 下单和开台按客户事件解析（自助或扫码来源显示会员或游客），
    // 其他日志按店内操作人解析。
    val isCustomerLed = processType == OrderProcessType.PLACE_ORDER ||
        processType == OrderProcessType.OPEN_TABLE
    return if (isCustomerLed) {
        resolveStoreOrderEventOperator(rawValue, operationSource, memberName)
    } else {
        resolveStoreOrderOperatorText(rawValue)
    }
}
