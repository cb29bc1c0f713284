/*
 * Turns fastjson objects from an order payload into goods and package item entities.
 * requireObjectArray checks a JSON array and yields its elements as objects, which callers then
 * pass one by one to decodeGoodsItem or decodePackageItem. Each decoder reads one key per entity
 * field, using the same name, with no checks, defaults or shared state.
 */
package com.selvero.xyxpos.core.data.order

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * 订单明细 JSON 与本地实体之间的纯数据编解码。
 */
internal object OrderItemSnapshotJsonCodec {

    /**
     * Returns the elements in array order. A null array, or any element that is not a JSONObject,
     * ends the whole call with IllegalArgumentException. The message carries the label and, for a
     * bad element, its index, so no partial list is ever returned.
     */
    fun requireObjectArray(array: JSONArray?, label: String): List<JSONObject> {
        if (array == null) {
            throw IllegalArgumentException("${label}数组缺失")
        }
        // For example, an array holding an object and then a number fails with index=1, even
        // though the first element was valid.
        return (0 until array.size).map { index ->
            val raw = array[index] // JSONArray 元素可能结构异常，不做强制转型。
            (raw as? JSONObject) ?: throw IllegalArgumentException("${label}结构无效 index=${index}")
        }
    }

    /**
     * Fields come from fastjson's boxed typed getters, so a missing key leaves that entity field
     * null. Here quantity, mealedCount and refundCount are BigDecimal, which matches the value
     * comparison used when merging frozen goods rows. ingredientItems and practiceItems are read
     * with getString and stay strings rather than being parsed here.
     */
    fun decodeGoodsItem(json: JSONObject): OrderGoodsItemEntity =
        OrderGoodsItemEntity(
            id = json.getLong("id"),
            detailId = json.getLong("detailId"),
            goodsId = json.getLong("goodsId"),
            name = json.getString("name"),
            categoryId = json.getLong("categoryId"),
            code = json.getString("code"),
            price = json.getBigDecimal("price"),
            discountPrice = json.getBigDecimal("discountPrice"),
            vipPrice = json.getBigDecimal("vipPrice"),
            discountStatus = json.getBoolean("discountStatus"),
            discountRate = json.getInteger("discountRate"),
            unitId = json.getLong("unitId"),
            stallId = json.getLong("stallId"),
            hasSpecification = json.getBoolean("hasSpecification"),
            hasIngredient = json.getBoolean("hasIngredient"),
            ingredientLimit = json.getBoolean("ingredientLimit"),
            hasPractice = json.getBoolean("hasPractice"),
            requiredPractice = json.getBoolean("requiredPractice"),
            practiceMultiple = json.getBoolean("practiceMultiple"),
            weightDishes = json.getBoolean("weightDishes"),
            exclusive = json.getBoolean("exclusive"),
            ingredientItems = json.getString("ingredientItems"),
            practiceItems = json.getString("practiceItems"),
            remark = json.getString("remark"),
            makeTime = json.getInteger("makeTime"),
            maxCount = json.getInteger("maxCount"),
            dateRange = json.getString("dateRange"),
            weekRange = json.getString("weekRange"),
            timeRange = json.getString("timeRange"),
            tempPriceChange = json.getBoolean("tempPriceChange"),
            usedDiscount = json.getBoolean("usedDiscount"),
            minCount = json.getInteger("minCount"),
            incrementCount = json.getInteger("incrementCount"),
            description = json.getString("description"),
            orderId = json.getLong("orderId"),
            categoryName = json.getString("categoryName"),
            unitName = json.getString("unitName"),
            serveMeal = json.getBoolean("serveMeal"),
            kdsProcess = json.getString("kdsProcess"),
            mealEndTime = json.getString("mealEndTime"),
            quantity = json.getBigDecimal("quantity"),
            mealedCount = json.getBigDecimal("mealedCount"),
            refundCount = json.getBigDecimal("refundCount"),
            deptId = json.getLong("deptId"),
            createBy = json.getString("createBy"),
            createTime = json.getString("createTime"),
            updateBy = json.getString("updateBy"),
            updateTime = json.getString("updateTime"),
            cover = json.getString("cover"),
            specId = json.getLong("specId"),
            specName = json.getString("specName"),
            practiceAmount = json.getBigDecimal("practiceAmount"),
            ingredientAmount = json.getBigDecimal("ingredientAmount"),
            rushStatus = json.getBoolean("rushStatus"),
            rushTime = json.getString("rushTime")
        )

    /**
     * Unlike goods rows, package quantity, mealedCount and refundCount are read as Integers, and
     * the package contents stay one string in items. No rush fields are read, matching the package
     * merge, which copies none.
     */
    fun decodePackageItem(json: JSONObject): OrderPackageItemEntity =
        OrderPackageItemEntity(
            id = json.getLong("id"),
            detailId = json.getLong("detailId"),
            packageId = json.getLong("packageId"),
            code = json.getString("code"),
            name = json.getString("name"),
            status = json.getBoolean("status"),
            price = json.getBigDecimal("price"),
            categoryId = json.getLong("categoryId"),
            remark = json.getString("remark"),
            orderId = json.getLong("orderId"),
            categoryName = json.getString("categoryName"),
            serveMeal = json.getBoolean("serveMeal"),
            cover = json.getString("cover"),
            mealEndTime = json.getString("mealEndTime"),
            quantity = json.getInteger("quantity"),
            mealedCount = json.getInteger("mealedCount"),
            refundCount = json.getInteger("refundCount"),
            deptId = json.getLong("deptId"),
            items = json.getString("items"),
            createBy = json.getString("createBy"),
            createTime = json.getString("createTime"),
            updateBy = json.getString("updateBy"),
            updateTime = json.getString("updateTime")
        )
}
