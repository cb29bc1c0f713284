/*
 * Persists the last order revision received from a serving master, per shop and order, as a small
 * JSON value in the key-value table. receivedRevision returns that revision only when leaderSn,
 * epoch and leaseId all match the given authority, so a record from a different master reads as no
 * record. accepts and record require an open database transaction and compare against or overwrite
 * that single row.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.db.CoreKeyValueEntity
import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.goods.GoodsInventoryWriteAuthority
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

internal object OrderReplicaVersionStore {
  fun prefix(shopId: Long): String = "order_replica_version:$shopId:"

  fun accepts(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    revision: Int,
    authority: GoodsInventoryWriteAuthority.ServingMaster
  ): Boolean {
    check(database.inTransaction())
    require(revision >= 0)
    // A missing or mismatched record counts as 0, so any non-negative revision is accepted.
    val current = receivedRevision(database, token, orderId, authority) ?: 0
    return revision >= current
  }

  internal fun receivedRevision(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    authority: GoodsInventoryWriteAuthority.ServingMaster
  ): Int? {
    ShopDataScope.requirePublishedBinding(token)
    require(authority.shopId == token.shopId && orderId > 0L)
    val stored = database.coreKeyValueDao()
      .getByKey(prefix(token.shopId) + orderId)
      ?.value
      ?.let(JSON::parseObject)
    // The binding is checked again after the read, in case the scope changed during the query.
    ShopDataScope.requirePublishedBinding(token)
    val object_ = stored ?: return null
    val matchesServingMaster =
      object_.getString("leaderSn") == authority.leaderSn &&
        object_.getLongValue("epoch") == authority.revision &&
        object_.getString("leaseId") == authority.proofDigest
    return if (matchesServingMaster) object_.getIntValue("orderRevision") else null
  }

  fun record(
    database: CoreRoomDatabase,
    token: ShopDataScopeToken,
    orderId: Long,
    revision: Int,
    authority: GoodsInventoryWriteAuthority.ServingMaster
  ) {
    check(database.inTransaction())
    ShopDataScope.requirePublishedBinding(token)
    require(authority.shopId == token.shopId && orderId > 0L && revision >= 0)
    // The value is built by string concatenation: for revision 7, the text 7} is appended to the
    // prefix, which closes the JSON object.
    database.coreKeyValueDao().insertOrReplace(
      CoreKeyValueEntity(
        key = prefix(token.shopId) + orderId,
        value = valuePrefix(authority) + revision + "}",
        0L
      )
    )
  }

  /** JSON of the serving master without its closing brace, ready for the order revision. */
  fun valuePrefix(authority: GoodsInventoryWriteAuthority.ServingMaster): String {
    val encoded = JSONObject()
      .fluentPut("leaderSn", authority.leaderSn)
      .fluentPut("epoch", authority.revision)
      .fluentPut("leaseId", authority.proofDigest)
      .toJSONString()
    return encoded.dropLast(1) + ",\"orderRevision\":"
  }
}
