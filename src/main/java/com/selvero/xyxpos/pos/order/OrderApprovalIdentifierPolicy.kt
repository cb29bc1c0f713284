/*
 * Chooses a display identifier for an order from explicit desk or take numbers, then table names
 * from a snapshot or a JSON context, and finally a generated or placeholder value depending on the
 * order type.
 */
package com.selvero.xyxpos.pos.order

import com.selvero.xyxpos.core.data.order.OrderType
import com.selvero.xyxpos.core.util.GenerateUtils
import org.json.JSONObject

object OrderApprovalIdentifierPolicy {
  private const val UNKNOWN_IDENTIFIER = "--"

  fun resolve(
    orderId: Long,
    orderType: String?,
    deskName: String?,
    takeNo: String?,
    contextJson: String?,
    snapshotTableName: String? = null,
  ): String {
    val context = parseContext(contextJson)
    // If the explicit type is not recognised, the type stored in the context JSON is used instead.
    val resolvedOrderType = OrderType.fromValue(orderType) ?: context.orderType
    val explicitDeskName = deskName?.trim().orEmpty()
    val explicitTakeNo = takeNo?.trim().orEmpty()
    val contextTableName = context.tableName
    val fallbackTableName = snapshotTableName?.trim().orEmpty().ifBlank { contextTableName }

    // When there is no known type, the first non-blank value wins, in the order desk name, table
    // name, take number, then the placeholder.
    if (resolvedOrderType == null) {
      return explicitDeskName.ifBlank { fallbackTableName }.ifBlank { explicitTakeNo }.ifBlank { UNKNOWN_IDENTIFIER }
    }

    return when (resolvedOrderType) {
      OrderType.DINE_IN -> explicitDeskName.ifBlank { fallbackTableName }.ifBlank { UNKNOWN_IDENTIFIER }
      OrderType.NO_TABLE_IN,
      OrderType.TAKE_OUT,
      -> explicitTakeNo.ifBlank { GenerateUtils.generateTakeNo(resolvedOrderType, orderId) }
    }
  }

  private fun parseContext(contextJson: String?): ApprovalContext {
    // Null, empty or malformed JSON throws inside runCatching and yields an empty context instead.
    return runCatching {
      val json = JSONObject(contextJson.orEmpty())
      val type = OrderType.fromValue(json.optString("orderType"))
      val tableName = json.optString("tableName").trim()
      ApprovalContext(orderType = type, tableName = tableName)
    }.getOrElse {
      ApprovalContext()
    }
  }

  private data class ApprovalContext(
    val orderType: OrderType? = null,
    val tableName: String = "",
  )
}
