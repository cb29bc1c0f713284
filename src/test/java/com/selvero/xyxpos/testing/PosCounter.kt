package com.selvero.xyxpos.testing

import android.app.Application
import com.selvero.xyxpos.core.data.goods.GoodsInfoEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.PosStaffAccount
import com.selvero.xyxpos.core.data.staff.PosStaffSession
import com.selvero.xyxpos.login.StaffLoginCoordinator
import java.math.BigDecimal

/** What the cashier's screens do before they reach the order core: the staff login, and a cart line of one dish. */
object PosCounter {
    /**
     * Logs the staff [name] in on this device as the login screen does after a right PIN: the pending login, no
     * conflicting session on another device, the activated session and its record.
     */
    suspend fun logIn(app: Application, name: String): PosStaffAccount {
        val staff = PosStaffSession.ensureLoginStaffAccountsReady().firstOrNull { it.name == name }
            ?: error("no login staff named $name in ${PosStaffSession.getLoginStaffAccounts().map { it.name }}")
        val pending = StaffLoginCoordinator.createPendingLogin(app, staff)
        check(StaffLoginCoordinator.findOnlineConflicts(pending).isEmpty()) { "$name is logged in elsewhere" }
        StaffLoginCoordinator.persistActivatedLogin(StaffLoginCoordinator.activateLogin(pending, emptyList()))
        return staff
    }

    /**
     * The order line the start-order page submits for [count] of a plain dish (no specification, practice or
     * add-on), as pos/order's toOrderGoodsItemEntity maps the selected product.
     */
    fun orderLine(goods: GoodsInfoEntity, count: Int): OrderGoodsItemEntity =
        OrderGoodsItemEntity(
            id = null,
            detailId = null,
            goodsId = goods.id,
            name = goods.name,
            categoryId = goods.categoryId,
            code = goods.code ?: goods.id.toString(),
            price = goods.price,
            discountPrice = goods.price,
            vipPrice = null,
            discountStatus = false,
            discountRate = null,
            unitId = goods.unitId,
            stallId = goods.stallId,
            hasSpecification = goods.hasSpecification == true,
            hasIngredient = goods.hasIngredient == true,
            ingredientLimit = goods.ingredientLimit,
            hasPractice = goods.hasPractice == true,
            requiredPractice = goods.requiredPractice,
            practiceMultiple = goods.practiceMultiple,
            weightDishes = goods.weightDishes == true,
            exclusive = null,
            ingredientItems = null,
            practiceItems = null,
            remark = null,
            makeTime = null,
            maxCount = goods.ingredientMaxCount,
            dateRange = null,
            weekRange = null,
            timeRange = null,
            tempPriceChange = null,
            usedDiscount = null,
            minCount = goods.minCount,
            incrementCount = goods.incrementCount,
            description = goods.description,
            orderId = null,
            categoryName = null,
            unitName = null,
            serveMeal = false,
            kdsProcess = null,
            mealEndTime = null,
            quantity = BigDecimal.valueOf(count.toLong()),
            mealedCount = BigDecimal.ZERO,
            refundCount = BigDecimal.ZERO,
            deptId = ShopDataScope.requireCurrentShopId(),
            createBy = null,
            createTime = null,
            updateBy = null,
            updateTime = null,
        )
}
