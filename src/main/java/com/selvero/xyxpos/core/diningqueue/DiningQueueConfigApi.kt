/*
 * Loads the dining-queue configuration for one shop from the backend and turns it into a checked
 * DiningQueueConfig. The settings request runs alongside a loop that pages through the queue
 * groups 100 at a time. The shop scope token is checked before each page and once more after
 * assembly. Every decoded record must carry the token's shop id. Any malformed, out-of-range or
 * inconsistent field throws, so no partial config is returned. Groups come back sorted by
 * maxPeople, then minPeople, then id, so groupForIssue's first match is the smallest fitting
 * group.
 */
package com.selvero.xyxpos.core.diningqueue

import com.selvero.xyxpos.core.network.CoreBasicDataRequest

import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.GET
import retrofit2.http.Query
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken
import com.selvero.xyxpos.core.network.CoreNetwork
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.network.awaitNetworkText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Both endpoints return the raw body, which queueData checks and unwraps later.
 */
interface DiningQueueConfigApi {
    /** 排队设置查询。 */
    @CoreBasicDataRequest
    @GET("/business/rest/app/queueSetting")
    fun settings(): Single<ResponseBody>

    /** 排队组配置分页。 */
    @CoreBasicDataRequest
    @GET("/business/rest/app/queueConfig/page")
    fun groups(@Query("current") page: Int, @Query("size") size: Int): Single<ResponseBody>
}

suspend fun fetchDiningQueueConfig(
    token: ShopDataScopeToken,
): DiningQueueConfig = withContext(Dispatchers.Default) {
    val api = CoreNetwork.createService(
        DiningQueueConfigApi::class.java,
        CoreNetwork.currentBaseUrl(),
    )
    // The paging loop and the rules task share one scope, so a failure in either cancels the other
    // and is rethrown here.
    coroutineScope {
        val rulesTask = async {
            decodeDiningQueueRules(
                queueData(awaitNetworkText(api.settings())),
                token.shopId,
            )
        }
        // The first page fixes total, and later pages must report the same count, so a list that
        // changes between pages is rejected.
        var total: Int? = null
        val groups = mutableListOf<DiningQueueGroup>()
        var page = 1
        // 每页请求前确认门店数据范围未变，避免混拼不同门店的数据。
        while (true) {
            ShopDataScope.requireUnchanged(token)
            val pageData = queueData(awaitNetworkText(api.groups(page, 100)))
            val records = pageData.getInt("total")
            val pages = pageData.getInt("pages")
            // The server must echo the requested page number, which stops a repeated or shifted
            // page from being merged in.
            require(records >= 0 && pages >= 0 && pageData.getInt("current") == page)
            if (total != null) require(total == records)
            total = records
            val pageRecords = pageData.getJSONArray("records")
            require(pageRecords.length() <= 100)
            // Only the final page may be empty. With pages = 0, page 1 ends the loop at once and
            // total must be 0.
            require(page >= pages || pageRecords.length() > 0)
            for (index in 0 until pageRecords.length()) {
                groups += decodeDiningQueueGroup(pageRecords.getJSONObject(index), token.shopId)
            }
            // For example, total 150 and pages 2 gives 100 records, then 50 records, so
            // groups.size is 150. Ids and prefixes must also be unique.
            if (page >= pages) {
                require(
                    groups.size == total &&
                        groups.distinctBy(DiningQueueGroup::id).size == groups.size &&
                        groups.distinctBy(DiningQueueGroup::prefix).size == groups.size,
                )
                break
            }
            page += 1
        }
        // The rules are awaited only after the last page. The scope is checked again so a shop
        // switch during that wait is caught.
        DiningQueueConfig(
            rules = rulesTask.await(),
            groups = groups.sortedWith(
                compareBy(
                    DiningQueueGroup::maxPeople,
                    DiningQueueGroup::minPeople,
                    DiningQueueGroup::id,
                ),
            ),
        ).also { ShopDataScope.requireUnchanged(token) }
    }
}

/**
 * The success check runs before the body is read as JSON, and a missing data object throws.
 */
private fun queueData(body: String): JSONObject {
    CoreResponseBodyParser.requireSuccess(body)
    return JSONObject(body).getJSONObject("data")
}

/**
 * Accepts a number or a numeric string through toString, so 12 and "12" both give 12. Zero,
 * negatives and "1.5" are rejected.
 */
private fun JSONObject.positiveQueueId(key: String): Long {
    val value = get(key).toString().toLongOrNull()
    require(value != null && value > 0L) { "排号配置 ID 无效 key=$key data=$this" }
    return value
}

fun decodeDiningQueueRules(data: JSONObject, shopId: Long): DiningQueueRules {
    require(data.positiveQueueId("deptId") == shopId) {
        "排号规则店铺不匹配 shopId=$shopId data=$data"
    }
    val startNumber = data.getString("startNumber")
    // Up to 18 digits always fits in a Long, so toLong cannot overflow. An all-zero value such as
    // "000" fails the next check.
    require(startNumber.length in 1..18 && startNumber.all { it in '0'..'9' })
    require(startNumber.toLong() > 0L)
    val overflowPolicy = data.getString("overNumberRule")
    // VOID keeps deferCount null, DEFER requires 1..999, and any other policy throws.
    val deferCount = when (overflowPolicy) {
        "VOID" -> null
        "DEFER" -> {
            val value = data.getInt("deferCount")
            require(value in 1..999)
            value
        }
        else -> error("未知过号规则 data=$data")
    }
    // The skip and reset lists are read only when their flags are on; otherwise they are empty
    // sets.
    val skippedNumbers = if (data.getBoolean("skipEnabled")) {
        data.getJSONArray("skippedNumbers").strings().map { it.toLong() }.toSet()
    } else {
        emptySet()
    }
    val resetTimes = if (data.getBoolean("autoResetEnabled")) {
        data.getJSONArray("resetTimes").strings().toSet()
    } else {
        emptySet()
    }
    val timeZone = data.getString("timeZone")
    val waitEstimateMinutes = if (data.getBoolean("showEstimatedWait")) {
        val minutes = data.getInt("averageWaitMinutes")
        require(minutes in 1..999)
        minutes
    } else {
        null
    }
    return DiningQueueRules(
        deptId = shopId,
        startNumber = startNumber,
        skippedNumbers = skippedNumbers,
        deferCount = deferCount,
        resetTimes = resetTimes,
        timeZone = timeZone,
        averageWaitMinutes = waitEstimateMinutes,
        announcementTemplate = data.getString("announcementTemplate"),
        ticketNote = data.getString("ticketNote"),
    )
}

/**
 * The group must belong to this shop and be marked configured before any other field is read.
 */
fun decodeDiningQueueGroup(data: JSONObject, shopId: Long): DiningQueueGroup {
    require(data.positiveQueueId("deptId") == shopId && data.getBoolean("configured")) {
        "排号队列未配置或店铺不匹配 shopId=$shopId data=$data"
    }
    val id = data.positiveQueueId("id")
    val deskModel = data.positiveQueueId("deskModelId")
    val groupName = data.getString("name")
    val prefix = data.getString("prefix")
    // The prefix must be 1 to 6 uppercase ASCII letters.
    require(prefix.length in 1..6 && prefix.all { it in 'A'..'Z' })
    val minPeople = data.getInt("minPeople")
    val maxPeople = data.getInt("maxPeople")
    // Duplicate desk ids collapse in the set, and a non-numeric entry throws from toLong.
    val deskIds = data.getJSONArray("deskIds").strings().map { it.toLong() }.toSet()
    require(deskIds.all { it > 0L })
    // The range is checked after construction. For example, min 3 with max 2 fails, and so does
    // max 1000.
    return DiningQueueGroup(
        id = id,
        deskModelId = deskModel,
        name = groupName,
        prefix = prefix,
        minPeople = minPeople,
        maxPeople = maxPeople,
        deskIds = deskIds,
    ).also { group ->
        require(group.minPeople in 1..group.maxPeople && group.maxPeople in 1..999)
    }
}

/**
 * Reads every element with getString, in order.
 */
private fun JSONArray.strings(): List<String> =
    List(length(), ::getString)
