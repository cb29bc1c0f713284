/*
 * Sends goods status and inventory changes to the server and blocks the caller until each response
 * body is read and checked for a boolean success. Status changes go to one of four endpoints
 * chosen by target type. Inventory writes are tied to one shop: setInventory checks the caller's
 * shop token before and after the request and uses the local Room tables to confirm the target id
 * belongs to that shop. submitFrozenInventory instead compares the request's deptId with the
 * current shop.
 */
package com.selvero.xyxpos.core.data.goods

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.log.CoreFlowTrace
import com.selvero.xyxpos.core.log.CoreLogger
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.blockingGetNetwork
import io.reactivex.schedulers.Schedulers
import java.math.BigDecimal
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

object GoodsManageRepository {

  private const val TAG = "GoodsInv"

  /**
   * Built on first use with the base URL current at that moment, so later base URL changes do not
   * reach this instance.
   */
  private val apiService: GoodsManageApiService by lazy {
    CoreNetwork.createService(GoodsManageApiService::class.java, CoreNetwork.currentBaseUrl())
  }

  internal fun submitFrozenStatus(item: GoodsStatusChangedItem) {
    val response = when (item.targetType) {
      GoodsStatusTargetType.GOODS -> apiService.updateGoodsStatus(item.targetId, item.enabled)
      GoodsStatusTargetType.PACKAGE -> apiService.updateGoodsPackageStatus(item.targetId, item.enabled)
      GoodsStatusTargetType.INGREDIENT ->
        apiService.updateGoodsIngredientStatus(item.targetId, item.enabled)

      GoodsStatusTargetType.PRACTICE ->
        apiService.updateGoodsPracticeStatus(item.targetId, item.enabled)

      // Specification status is not submitted.
      GoodsStatusTargetType.SPECIFICATION -> return
    }.blockingGetNetwork().use { it.string() }
    // A false success flag makes check throw IllegalStateException with this message.
    check(CoreResponseBodyParser.requireBooleanSuccess(response).success) {
      "GOODS_STATUS_NOT_ACCEPTED"
    }
  }

  internal fun submitFrozenInventory(request: GoodsInventoryUpdateRequest) {
    CoreFlowTrace.sync(
      "http.inventory_confirm",
      "method=PUT shopId=${request.deptId} targetId=${request.id}"
    ) {
      // Rejects a request for another shop with IllegalArgumentException before any network call
      // is made.
      require(request.deptId == ShopDataScope.requireCurrentShopId()) {
        "库存确认请求不属于当前店铺"
      }
      // The request fails after 10 seconds, and the parse result is discarded, so only exceptions
      // reach the caller.
      apiService.setInventory(request)
        .timeout(10, TimeUnit.SECONDS)
        .blockingGetNetwork()
        .use { CoreResponseBodyParser.requireBooleanSuccess(it.string()) }
    }
  }

  fun setInventory(
    database: CoreRoomDatabase,
    expectedShopToken: ShopDataScopeToken,
    id: Long,
    targetType: GoodsInventoryTargetType,
    count: BigDecimal
  ) {
    val shopId = expectedShopToken.shopId
    // Fails early if the shop changed since the caller took its token.
    ShopDataScope.requireUnchanged(expectedShopToken)
    // 库存目标 ID 只能在调用方店铺内解析；旧店铺的同号 ID 不能在新店铺触发库存上报。
    requireTargetBelongsToShop(database, id, targetType, shopId)
    val updateType = when (targetType) {
      GoodsInventoryTargetType.GOODS -> GoodsInventoryUpdateType.GOODS
      GoodsInventoryTargetType.SPEC -> GoodsInventoryUpdateType.SPECIFICATION
      GoodsInventoryTargetType.INGREDIENT -> GoodsInventoryUpdateType.INGREDIENT
      GoodsInventoryTargetType.PACKAGE -> GoodsInventoryUpdateType.PACKAGE
    }
    val request = GoodsInventoryUpdateRequest(
      deptId = shopId,
      id = id,
      type = updateType,
      stockStrategy = if (count.signum() < 0) {
        GoodsInventoryStockStrategy.UNLIMITED
      } else {
        GoodsInventoryStockStrategy.NORMAL
      },
      count = count.takeIf { it >= BigDecimal.ZERO }
    )
    try {
      val response = apiService.setInventory(request)
        .subscribeOn(Schedulers.io())
        .blockingGetNetwork()
        .use { it.string() }
      // Checked again after the response, so a shop switch during the request fails the call even
      // if the server accepted it.
      ShopDataScope.requireUnchanged(expectedShopToken)
      CoreResponseBodyParser.requireBooleanSuccess(response)
    } catch (error: Exception) {
      // Cancellation is rethrown without logging; any other error is logged with the full request
      // and then rethrown.
      if (error is CancellationException) {
        throw error
      }
      CoreLogger.e(TAG, "库存上报失败 request=$request", error)
      throw error
    }
  }

  internal fun requireTargetBelongsToShop(
    database: CoreRoomDatabase,
    id: Long,
    targetType: GoodsInventoryTargetType,
    shopId: Long
  ) {
    // Each DAO lookup is already filtered by shopId, so a row that is missing or belongs to
    // another shop yields a null owner.
    val ownerShopId = when (targetType) {
      GoodsInventoryTargetType.GOODS -> database.goodsInfoDao().getById(id, shopId)?.deptId
      GoodsInventoryTargetType.SPEC ->
        database.assGoodsSpecificationDao().getById(id, shopId)?.deptId
      GoodsInventoryTargetType.INGREDIENT ->
        database.goodsIngredientDao().getById(id, shopId)?.deptId
      GoodsInventoryTargetType.PACKAGE -> database.goodsPackageDao().getById(id, shopId)?.deptId
    }
    // A null owner never equals shopId, so unknown ids fail here as well.
    require(ownerShopId == shopId) {
      "库存目标不属于当前店铺：type=$targetType, id=$id, expected=$shopId, actual=$ownerShopId"
    }
  }
}
