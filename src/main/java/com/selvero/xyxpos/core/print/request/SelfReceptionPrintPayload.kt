/*
 * Carries a self-service pre-check receipt as a prefixed JSON string in a print request payload.
 * It keeps separately rendered line lists for 32- and 48-character paper under the keys "32" and
 * "48". decode returns null for non-string or unprefixed payloads. Otherwise it requires a
 * PRE_CHECK request whose shop and source id match the stored ids.
 */
package com.selvero.xyxpos.core.print.request

import com.selvero.xyxpos.core.print.model.PrinterDocumentType
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自助预结凭证的打印载体，按 32/48 字符纸宽分别保存正文。
 */
object SelfReceptionPrintPayload {
    private const val PREFIX = "__self_reception_receipt__:"

    fun encode(snapshot: SelfReceptionReceiptSnapshot): String {
        require(snapshot.shopId > 0L && snapshot.orderId > 0L)
        // Both widths must be non-empty because decode rejects an empty list under either key.
        require(snapshot.narrowLines.isNotEmpty() && snapshot.wideLines.isNotEmpty())

        return PREFIX + JSONObject()
            .put("shopId", snapshot.shopId)
            .put("orderId", snapshot.orderId)
            .put("shopName", snapshot.shopName)
            .put("32", JSONArray(snapshot.narrowLines))
            .put("48", JSONArray(snapshot.wideLines))
    }

    fun decode(
        request: PrintRequest,
        shopId: Long,
    ): SelfReceptionReceiptSnapshot? {
        val payload = request.payload as? String ?: return null
        if (!payload.startsWith(PREFIX)) return null

        val json = JSONObject(payload.removePrefix(PREFIX))
        // 载体的门店和订单必须与打印请求一致
        val sourceId = request.sourceId
        require(
            request.documentType == PrinterDocumentType.PRE_CHECK &&
                shopId > 0L &&
                json.getLong("shopId") == shopId &&
                sourceId != null &&
                sourceId > 0L &&
                json.getLong("orderId") == sourceId
        ) { "自助预结凭证身份不匹配 shopId=$shopId request=$request" }

        // Reads one width's lines and throws IllegalArgumentException when the array is empty.
        fun rows(key: String): List<String> {
            val rowsJson = json.getJSONArray(key)
            val rows = (0 until rowsJson.length()).map { index -> rowsJson.getString(index) }
            require(rows.isNotEmpty()) { "自助预结凭证正文为空 request=$request paper=$key" }
            return rows
        }

        // shopId comes from the argument, which the require above has already matched to the
        // stored value.
        return SelfReceptionReceiptSnapshot(
            shopId = shopId,
            orderId = json.getLong("orderId"),
            shopName = json.getString("shopName"),
            narrowLines = rows("32"),
            wideLines = rows("48"),
        )
    }
}
