/*
 * Tests that the app's Room database, reached through CoreDatabaseManager after the bound-shop
 * provider is registered, stores rows per shop and reads them back. It covers an order with its
 * goods lines and desk record, a desk record marked deleted that stays hidden when it is inserted
 * again, and goods relations whose second identical insert is refused. Each test runs its whole
 * body inside io, so every DAO call happens off the test thread. A failed assertion in that body
 * comes back through the future and fails the test.
 */
package com.selvero.xyxpos.core.data.db

import android.database.sqlite.SQLiteConstraintException
import androidx.test.core.app.ApplicationProvider
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsIngredientEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsLabelEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsPracticeEntity
import com.selvero.xyxpos.core.data.goods.AssGoodsSpecificationEntity
import com.selvero.xyxpos.core.data.goods.AssPackageGoodsEntity
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity
import com.selvero.xyxpos.core.data.order.OrderInfoEntity
import com.selvero.xyxpos.core.data.shop.ShopInfoManager
import com.selvero.xyxpos.testing.Entities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.math.BigDecimal

/** The app's Room database, opened through CoreDatabaseManager as the app does, keeps orders and desk records. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CoreRoomDatabaseTest {
    /**
     * Used as deptId on every entity and as the shop argument of every DAO query; shopId + 1 (502)
     * stands for a shop that owns none of the rows.
     */
    private val shopId = 501L

    /**
     * Registers the shop-id provider before prepare and getDatabase on every call, so the database
     * is always opened with this test's shop already known.
     */
    private fun database(): CoreRoomDatabase {
        // the shop this device is bound to, as PosApplication registers it from DeviceBindingStore
        ShopInfoManager.registerBoundShopIdProvider { shopId }
        CoreDatabaseManager.prepare(ApplicationProvider.getApplicationContext())
        return CoreDatabaseManager.getDatabase()
    }

    /** Room refuses the main thread; the app reaches the database from IO threads too. */
    private fun <T> io(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().submit(block).get()

    /**
     * The order and the desk record point at each other (order.deskRecordId 77, record.orderId
     * 9001), so both getById and getByOrderId on the desk record can be checked.
     */
    @Test
    fun orderWithGoodsItemsAndDeskRecordAreWrittenAndReadBack() = io {
        val db = database()
        val order = Entities.blank<OrderInfoEntity>().copy(
            id = 9001L, orderSn = "SN9001", orderStatus = "UNPAID", totalAmount = BigDecimal("25.50"),
            deskRecordId = 77L, deptId = shopId
        )
        val item = Entities.blank<OrderGoodsItemEntity>().copy(id = 1L, orderId = 9001L, deptId = shopId)
        val record = Entities.blank<DeskRecordEntity>().copy(
            id = 77L, deskId = 12L, dinerNumber = 4, orderId = 9001L, deptId = shopId, deskFlowStatus = "USING"
        )
        db.orderInfoDao().insert(order)
        // The second line is a copy with id 2 on the same order 9001, so getByOrderId must return
        // two rows; they are sorted because row order is not part of the check.
        db.orderGoodsItemDao().insertAll(listOf(item, item.copy(id = 2L)))
        db.deskRecordDao().insert(record)

        val stored = db.orderInfoDao().getByIdForShop(9001L, shopId)!!
        assertEquals("SN9001", stored.orderSn)
        // compareTo ignores scale, while BigDecimal.equals would treat 25.50 and 25.5 as
        // different.
        assertEquals(0, BigDecimal("25.50").compareTo(stored.totalAmount))
        assertEquals(listOf(1L, 2L), db.orderGoodsItemDao().getByOrderId(9001L, shopId).mapNotNull { it.id }.sorted())
        assertEquals(4, db.deskRecordDao().getById(77L, shopId)?.dinerNumber)
        assertEquals(77L, db.deskRecordDao().getByOrderId(9001L, shopId)?.id)
        // another shop sees none of it
        assertNull(db.orderInfoDao().getByIdForShop(9001L, shopId + 1))
    }

    /**
     * The record is inserted, marked deleted at time 1000 and inserted again with dinerNumber 2;
     * getById still returns null, so the deletion mark outlasts a later insert of the same id.
     */
    @Test
    fun deletedDeskRecordIsNotRevivedByALateCopy() = io {
        val dao = database().deskRecordDao()
        val record = Entities.blank<DeskRecordEntity>().copy(id = 78L, deskId = 13L, deptId = shopId, deskFlowStatus = "USING")
        dao.insert(record)
        dao.markDeletedIds(listOf(78L), shopId, deletedAt = 1_000L)
        dao.insert(record.copy(dinerNumber = 2))
        assertNull(dao.getById(78L, shopId))
    }

    /** insert keeps Room's default ABORT: a goods relation already stored is refused, while insertAll replaces it. */
    @Test
    fun insertingAStoredGoodsRelationAgainThrows() = io {
        // Each lambda runs twice: the first insert must succeed, and the identical second insert
        // must throw SQLiteConstraintException. The five cases cover the label, ingredient,
        // practice, specification and package-goods DAOs.
        val db = database()
        listOf<() -> Unit>(
            { db.assGoodsLabelDao().insert(AssGoodsLabelEntity(shopId, goodsId = 5L, labelId = 6L, labelName = "hot")) },
            { db.assGoodsIngredientDao().insert(Entities.blank<AssGoodsIngredientEntity>().copy(id = 7L, deptId = shopId)) },
            { db.assGoodsPracticeDao().insert(Entities.blank<AssGoodsPracticeEntity>().copy(id = 7L, deptId = shopId)) },
            { db.assGoodsSpecificationDao().insert(Entities.blank<AssGoodsSpecificationEntity>().copy(id = 7L, deptId = shopId)) },
            { db.assPackageGoodsDao().insert(AssPackageGoodsEntity(id = 7L, deptId = shopId, packageId = 1L, goodsId = 2L, quantity = 1)) }
        ).forEach { insert -> insert(); assertThrows(SQLiteConstraintException::class.java) { insert() } }
    }
}
