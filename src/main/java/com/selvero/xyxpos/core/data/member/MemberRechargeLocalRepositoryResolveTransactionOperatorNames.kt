/*
 * Builds a map from balance record id to the display name of whoever performed that transaction.
 * It loads the matching recharge records by trimmed pay number and all of the shop's employees
 * once, then picks the first non-blank name for each record from a fixed priority order. A shop
 * scope token is captured before the reads and checked as unchanged before the result is returned.
 * Records with no resolvable name are left out of the map.
 */
package com.selvero.xyxpos.core.data.member

import com.selvero.xyxpos.core.data.db.CoreDatabaseManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope

internal suspend fun resolveTransactionOperatorNames(
    records: List<MemberBalanceRecordEntity>
): Map<Long, String> {
    // The database is used only after initialization completes, and the captured token's shopId
    // limits both DAO queries to the current shop.
    CoreDatabaseManager.awaitInitialized()
    val scope = ShopDataScope.captureToken()
    val database = CoreDatabaseManager.database
    // Pay numbers are trimmed, blanks dropped and duplicates removed, so an empty list skips the
    // recharge query entirely.
    val payNos = records.mapNotNull { it.payNo?.trim()?.takeIf(String::isNotBlank) }
        .distinct()
    val rechargeRecordsByPayNo = if (payNos.isEmpty()) {
        emptyMap()
    } else {
        database.memberRechargeRecordDao()
            .getByPayNos(payNos, scope.shopId)
            .mapNotNull { record ->
                record.payNo?.trim()?.takeIf(String::isNotBlank)?.let { payNo -> payNo to record }
            }
            .toMap()
    }
    val employees = database.employeeUserDao().getAll(scope.shopId)
    val employeesByStaffId = employees.associateBy { employee -> employee.userId }
    // Each employee is indexed under its id string, username, name and nickname, lowercased; if
    // two employees share an alias such as "amy", the later one in the list wins.
    val employeesByAlias = buildMap {
        employees.forEach { employee ->
            sequenceOf(
                employee.userId.toString(),
                employee.username,
                employee.name,
                employee.nickname
            )
                .mapNotNull { alias -> alias?.trim()?.takeIf(String::isNotBlank) }
                .forEach { alias -> put(alias.lowercase(), employee) }
        }
    }

    val operatorNames: Map<Long, String> = buildMap {
        records.forEach { record ->
            val isCustomerRecord = when (record.source?.trim()?.uppercase()) {
                "H5", "SELF" -> true
                else -> false
            }
            val memberName = if (isCustomerRecord) {
                record.member?.name?.trim()?.takeIf(String::isNotBlank)
            } else {
                null
            }
            val payNo = record.payNo?.trim().orEmpty()
            val rechargeRecord = payNo.takeIf(String::isNotBlank)?.let(rechargeRecordsByPayNo::get)
            val employeeByStaffId = rechargeRecord?.staffId?.let(employeesByStaffId::get)
            val createBy = record.createBy?.trim().orEmpty()
            val employeeByAlias = createBy.takeIf(String::isNotBlank)
                ?.lowercase()
                ?.let(employeesByAlias::get)
            // The priority order is the staff name on the recharge record, then the employee found
            // by that record's staffId, then the employee matched by the createBy alias, then the
            // member name, and finally a shift-operator lookup from createBy and createTime.
            val name = rechargeRecord?.staffName?.trim()?.takeIf(String::isNotBlank)
                ?: employeeByStaffId?.displayName()
                ?: employeeByAlias?.displayName()
                ?: memberName
                ?: createBy.takeIf(String::isNotBlank)?.let { value ->
                    MemberRechargeLocalRepository.resolveShiftOperatorName(
                        value,
                        record.createTime
                    )
                }
            // Null or blank results are not stored, so callers see a missing key.
            if (!name.isNullOrBlank()) {
                put(record.id, name)
            }
        }
    }
    ShopDataScope.requireUnchanged(scope)
    return operatorNames
}
