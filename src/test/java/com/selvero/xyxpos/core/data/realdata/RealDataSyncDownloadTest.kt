/*
 * Activates a fresh POS against a BackendStandIn listening on the port StandIns configured, and
 * lets the app download its master data. The test then checks three things: the import result
 * lines, the request log for each expected GET path, and the backend's own JSON (backend.data())
 * compared field by field with what the app built from it. Reads of app state run through
 * ActivatedDevice.drive with a 10_000 limit. The backend is stopped in finally, so a failed
 * assertion does not leave the port bound.
 */
package com.selvero.xyxpos.core.data.realdata

import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.data.goods.GoodsInfoManager
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopRuntimeConfigManager
import com.selvero.xyxpos.sync.model.SyncDeviceType
import com.selvero.xyxpos.testing.ActivatedDevice
import com.selvero.xyxpos.testing.AppDriver
import com.selvero.xyxpos.testing.StandIns
import com.selvero.xyxpos.testing.TestDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn

/**
 * The master-data download (RealDataSyncRepository, run by ActivatedDevice as after activation) of the shop
 * settings and the goods from the backend stand-in: every endpoint of the SHOP_SETTING and GOODS_DATA tasks is
 * called, the shop's tax fees read back through the settlement config the order screens use
 * (ShopRuntimeConfigManager, filled by ShopInfoManager.applyRemotePayload), and the specification and practice of
 * a goods item through the goods cache the option sheet reads (GoodsInfoManager.cacheSnapshot).
 *
 * One test per class: the app's singletons live as long as the sandbox.
 */
@RunWith(RobolectricTestRunner::class)
class RealDataSyncDownloadTest {
    /**
     * Runs once before the class, so every address points at the local ports before the backend or
     * the app is started.
     */
    companion object {
        @JvmStatic
        @BeforeClass
        fun pointAddressesAtStandIns() {
            StandIns.configure()
        }
    }

    @Test
    fun downloadsShopSettingsAndGoodsWithTheirOptions() {
        // Started on StandIns.backendPort, so it is the address the configured app calls.
        val backend = BackendStandIn(StandIns.backendPort).start()
        try {
            val app = AppDriver.app
            TestDevice.prepare(app)
            val activation = ActivatedDevice.setUp(app, backend, SyncDeviceType.POS, backendReachable = false)
            // Used as the assertion message, so a failing check prints every import result line.
            val results = activation.importResults.toString()
            assertTrue(results, activation.importResults.any { it.startsWith("shop_setting: ok") })
            assertTrue(results, activation.importResults.any { it.startsWith("goods_data: ok") })

            val requests = backend.requests()
            // A path counts as requested only as exactly "GET path" or followed by "?". A bare
            // prefix match would let "GET …/getShopInfoVO" satisfy the check for
            // ".../getShopInfo".
            listOf(
                "/organize/rest/app/shopInfo/getShopInfoVO",
                "/organize/rest/app/shopInfo/getShopInfo",
                "/organize/rest/app/shopInfo/getShopNotes",
                "/member/rest/mem/user/page",
                "/business/rest/app/data/getTypeInfoVO",
                "/business/rest/app/data/getSuppliesInfoVO",
                "/business/rest/app/data/getGoodsInfoVO",
                "/business/rest/app/data/getPackageInfoVO",
            ).forEach { path ->
                assertTrue("$path not requested: $requests", requests.any { it == "GET $path" || it.startsWith("GET $path?") })
            }

            val data = backend.data()
            // The shop scope the app captured is the activated shop, so the later reads are for
            // that shop.
            assertEquals(activation.shopId, ShopDataScope.captureToken().shopId)

            // the shop's tax fees, as settlement reads them
            val taxes = ActivatedDevice.drive(10_000) { ShopRuntimeConfigManager.settlementConfig().taxFees }
            val remoteTaxes = data.getJSONObject("shopInfoVO").getJSONArray("shopTaxFees").filterIsInstance<JSONObject>()
            assertTrue(remoteTaxes.isNotEmpty())
            // Compared as sets first, so order and duplicates do not matter; each tax is then
            // matched by id for its other fields.
            assertEquals(remoteTaxes.map { it.getLongValue("id") }.toSet(), taxes.map { it.id }.toSet())
            remoteTaxes.forEach { remote ->
                val tax = taxes.first { it.id == remote.getLongValue("id") }
                assertEquals(remote.getString("name"), tax.name)
                assertEquals(remote.getString("paymentMethod"), tax.paymentMethod)
                // rate is compared with compareTo, so a different scale from the JSON does not
                // fail the check.
                assertEquals(0, remote.getBigDecimal("rate").compareTo(tax.rate!!))
                assertEquals(activation.shopId, tax.deptId)
            }

            // a goods item with a specification and a practice, as the option sheet reads it
            val remoteGoods = data.getJSONObject("goodsInfo").getJSONArray("goodsInfoList").filterIsInstance<JSONObject>()
                .first { it.getBooleanValue("hasSpecification") && it.getBooleanValue("hasPractice") }
            val goodsId = remoteGoods.getLongValue("id")
            val cache = ActivatedDevice.drive(10_000) {
                GoodsInfoManager.ensureCacheReady()
                GoodsInfoManager.cacheSnapshot
            }
            // The app's goods cache is keyed by the backend's goods id, so a missing key means the
            // item was not imported.
            val goods = cache.goodsById[goodsId]
            assertNotNull("goods $goodsId not in the goods cache", goods)
            assertEquals(remoteGoods.getString("name"), goods!!.name)

            val supplies = data.getJSONObject("suppliesInfo")
            val remoteSpecification = remoteGoods.getJSONArray("assGoodsSpecificationList").getJSONObject(0)
            // orEmpty turns a goods id with no specifications into an empty list, so single fails
            // with a clear exception rather than a null dereference. single also rejects duplicate
            // link ids.
            val specification = cache.specificationsByGoodsId[goodsId].orEmpty()
                .single { it.id == remoteSpecification.getLongValue("id") }
            assertEquals(remoteSpecification.getLongValue("specificationId"), specification.specificationId)
            assertEquals(0, remoteSpecification.getBigDecimal("price").compareTo(specification.price!!))
            // The name lives in the suppliesInfo definitions, not on the goods link. It is looked
            // up there by specificationId and compared with the cache's specificationsById entry.
            val specificationName = supplies.getJSONArray("goodsSpecifications").filterIsInstance<JSONObject>()
                .first { it.getLongValue("id") == specification.specificationId }.getString("name")
            assertEquals(specificationName, cache.specificationsById[specification.specificationId]?.name)

            // Practices are checked the same way: the goods link by its id, then the practice
            // definition by practiceId for name, category and price.
            val remotePractice = remoteGoods.getJSONArray("assGoodsPracticeList").getJSONObject(0)
            val practiceLink = cache.practicesByGoodsId[goodsId].orEmpty()
                .single { it.id == remotePractice.getLongValue("id") }
            assertEquals(remotePractice.getLongValue("practiceId"), practiceLink.practiceId)
            val practiceDefinition = supplies.getJSONArray("goodsPractices").filterIsInstance<JSONObject>()
                .first { it.getLongValue("id") == practiceLink.practiceId }
            val practice = cache.practicesById[practiceLink.practiceId]
            assertNotNull("practice ${practiceLink.practiceId} not in the goods cache", practice)
            assertEquals(practiceDefinition.getString("name"), practice!!.name)
            assertEquals(practiceDefinition.getLongValue("categoryId"), practice.categoryId)
            assertEquals(0, practiceDefinition.getBigDecimal("price").compareTo(practice.price!!))
            // The practice's category must also be present among the cached practice categories.
            assertTrue(cache.practiceCategories.any { it.id == practice.categoryId })
        } finally {
            backend.stop()
        }
    }
}
