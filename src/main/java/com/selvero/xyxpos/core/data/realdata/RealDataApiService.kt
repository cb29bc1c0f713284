package com.selvero.xyxpos.core.data.realdata

import com.selvero.xyxpos.core.network.CoreBasicDataRequest
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * 真实数据同步接口。
 */
interface RealDataApiService {

    /**
     * 菜品信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getGoodsInfoVO")
    fun fetchGoodsInfo(): Single<ResponseBody>

    /**
     * 单个菜品详情。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/goods/getGoodsInfo/{id}")
    fun fetchSingleGoodsInfo(@Path("id") id: Long): Single<ResponseBody>

    /**
     * 菜品分类信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getGoodsCategories")
    fun fetchGoodsCategories(): Single<ResponseBody>

    /**
     * 菜品规格信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getGoodsSpecifications")
    fun fetchGoodsSpecifications(): Single<ResponseBody>

    /**
     * 菜品单位信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getGoodsUnits")
    fun fetchGoodsUnits(): Single<ResponseBody>

    /**
     * 菜品标签信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getLabels")
    fun fetchGoodsLabels(): Single<ResponseBody>

    /**
     * 菜品做法信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getGoodsPractices")
    fun fetchGoodsPractices(): Single<ResponseBody>

    /**
     * 做法分类信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getPracticeCategories")
    fun fetchGoodsPracticeCategories(): Single<ResponseBody>

    /**
     * 菜品套餐信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getGoodsPackages")
    fun fetchGoodsPackages(): Single<ResponseBody>

    /**
     * 菜品组合信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getPackageInfoVO")
    fun fetchGoodsPackageInfo(): Single<ResponseBody>

    /**
     * 单个组合详情。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/goods/getGoodsPackage/{id}")
    fun fetchSingleGoodsPackage(@Path("id") id: Long): Single<ResponseBody>

    /**
     * 易耗品信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getSuppliesInfoVO")
    fun fetchGoodsSuppliesInfo(): Single<ResponseBody>

    /**
     * 类别信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getTypeInfoVO")
    fun fetchGoodsTypeInfo(): Single<ResponseBody>

    /**
     * 菜品配料信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getGoodsIngredients")
    fun fetchGoodsIngredients(): Single<ResponseBody>

    /**
     * 配料分类信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getIngredientCategories")
    fun fetchGoodsIngredientCategories(): Single<ResponseBody>

    /**
     * 单个桌位状态。
     */
    @GET("/business/rest/app/desk/getDeskInfo/{id}")
    fun fetchDeskStatus(@Path("id") id: Long): Single<ResponseBody>

    /**
     * 单个桌位记录。
     */
    @GET("/business/rest/app/data/getDeskRecords/{id}")
    fun fetchDeskRecords(@Path("id") id: Long): Single<ResponseBody>

    /**
     * 桌位区域信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/desk/getDeskAreas")
    fun fetchDeskAreas(): Single<ResponseBody>

    /**
     * 桌位数据包。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getDeskVO")
    fun fetchDeskData(): Single<ResponseBody>

    /**
     * 桌位信息。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getDeskInfos")
    fun fetchDeskInfos(): Single<ResponseBody>

    /**
     * 桌位类型。
     */
    @CoreBasicDataRequest
    @GET("/business/rest/app/data/getDeskModels")
    fun fetchDeskModels(): Single<ResponseBody>

    /**
     * 桌位与记录。
     */
    @GET("/business/rest/app/desk/getDesks")
    fun fetchDesksWithRecords(): Single<ResponseBody>

    /**
     * 支付配置信息。
     */
    @CoreBasicDataRequest
    @GET("/pay/rest/app/pay/listByShopId")
    fun fetchPaymentSetting(): Single<ResponseBody>

    /**
     * 店铺基础信息。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopInfo")
    fun fetchShopInfo(): Single<ResponseBody>

    /**
     * 店铺呼叫配置信息。
     */
    @CoreBasicDataRequest
    @GET("/organize/shopCallConfig")
    fun fetchShopCallConfig(): Single<ResponseBody>

    /**
     * 店铺抹零配置信息。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopEraseConfigs")
    fun fetchShopEraseConfigs(): Single<ResponseBody>

    /**
     * 店铺摊位信息。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopStalls")
    fun fetchShopStalls(): Single<ResponseBody>

    /**
     * 店铺附加费配置。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopAdditionalFees")
    fun fetchShopAdditionalFees(): Single<ResponseBody>

    /**
     * 店铺收款单据配置。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopPayeeBill")
    fun fetchShopPayeeBill(): Single<ResponseBody>

    /**
     * 店铺现金面额配置。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopCashDenominations")
    fun fetchShopCashDenominations(): Single<ResponseBody>

    /**
     * 店铺备注。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopNotes")
    fun fetchShopNotes(): Single<ResponseBody>

    /**
     * 会员信息。
     */
    @CoreBasicDataRequest
    @GET("/member/rest/mem/user/page")
    fun fetchMemberPromotions(): Single<ResponseBody>

    /**
     * 服务费配置。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopServiceFee")
    fun fetchShopServiceFee(): Single<ResponseBody>

    /**
     * 税率设置。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopTaxFees")
    fun fetchShopTaxFees(): Single<ResponseBody>

    /**
     * 扫码配置。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopScanConfig")
    fun fetchShopScanConfig(): Single<ResponseBody>

    /**
     * 店铺信息 VO。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/app/shopInfo/getShopInfoVO")
    fun fetchShopSetting(): Single<ResponseBody>

    /**
     * 员工基础信息。
     */
    @CoreBasicDataRequest
    @GET("/admin/rest/sys/user/getUserList")
    fun fetchEmployeeData(): Single<ResponseBody>

    /**
     * 广告信息。
     */
    @CoreBasicDataRequest
    @GET("/organize/rest/shopInfo/ad/getAdInfoVO")
    fun fetchAdSetting(): Single<ResponseBody>

}
