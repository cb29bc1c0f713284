/*
 * Turns a raw response body for a shop's business settlement time into snapshot objects and
 * rejects anything that does not fit the expected shape. parseShopBusinessTimeResponse reads the
 * current record, with its origin time, optional new time and detail rows.
 * parseShopBusinessTimeHistoryDetail reads a single detail row for one date. Both read fields
 * through the JSONObject helpers and check values with the validated* extensions, which first
 * match a regex and then parse the text as a UTC wall-clock value. Every failed check throws
 * instead of returning partial data.
 */
package com.selvero.xyxpos.core.data.businesstime

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.selvero.xyxpos.core.network.CoreResponseBodyParser
import com.selvero.xyxpos.core.util.CoreDateTimeFormatter
import java.util.Locale
import java.util.TimeZone

/**
 * Compared by exact string equality, so a response spelling midnight any other way is rejected.
 */
private const val MIDNIGHT = "00:00:00"

/**
 * Prefixed to a bare time so it can be parsed with the date-time pattern; only whether parsing
 * succeeds matters.
 */
private const val VALIDATION_DATE = "2000-01-01"

private const val EXPECTED_DETAIL_COUNT = 3

private const val LOCAL_DATE_PATTERN = "yyyy-MM-dd"

private const val LOCAL_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"

private const val KEY_DATA = "data"
private const val KEY_ID = "id"
private const val KEY_RECORD_ID = "recordId"
private const val KEY_DEPT_ID = "deptId"
private const val KEY_BUSINESS_DATE = "businessDate"
private const val KEY_START_TIME = "startTime"
private const val KEY_END_TIME = "endTime"
private const val KEY_ORIGIN_TIME = "originTime"
private const val KEY_NEW_TIME = "newTime"
private const val KEY_DETAIL_LIST = "detailList"

/**
 * Hours are limited to 00–23 and minutes and seconds to 00–59, while the date regexes below check
 * only digit counts and leave range checks to parsing.
 */
private val LOCAL_TIME_REGEX = Regex("(?:[01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d")

private val LOCAL_DATE_REGEX = Regex("\\d{4}-\\d{2}-\\d{2}")

private val LOCAL_DATE_TIME_REGEX = Regex("\\d{4}-\\d{2}-\\d{2} (?:[01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d")

/**
 * Parsing in UTC keeps validation independent of the device time zone; the resulting millis are
 * only compared with each other.
 */
private val VALIDATION_TIME_ZONE: TimeZone = TimeZone.getTimeZone("UTC")

internal fun parseShopBusinessTimeResponse(
    rawBody: String,
    expectedShopId: Long
): ShopBusinessTimeRecordSnapshot {
    // Checked before the body is parsed, so an invalid id fails whatever the response holds.
    require(expectedShopId > 0L) { "营业结算时间请求缺少有效门店编号" }

    val body = CoreResponseBodyParser.requireSuccess(rawBody).body
    require(body.containsKey(KEY_DATA)) { "营业结算时间接口缺少 data 字段" }

    // A null data value and a non-object value both end here with IllegalStateException, while the
    // missing-key check above throws IllegalArgumentException.
    val data = body[KEY_DATA] as? JSONObject ?: error("营业结算时间接口 data 不是对象")
    val deptId = data.requiredLong(KEY_DEPT_ID, "营业结算时间")
    require(deptId == expectedShopId) {
        "营业结算时间响应门店不匹配：expected=$expectedShopId, actual=$deptId"
    }
    val originTime = data.requiredString(KEY_ORIGIN_TIME, "营业结算时间").validatedLocalTime()
    val recordId = data.optionalLong(KEY_ID)
    // A blank newTime counts as absent because optionalString turns blank strings into null.
    val newTime = data.optionalString(KEY_NEW_TIME)?.validatedLocalTime()
    val detailArray = data[KEY_DETAIL_LIST] as? JSONArray ?: error("营业结算时间接口 detailList 不是数组")

    // Without a record the server must answer with the midnight sentinel and no details.
    if (recordId == null) {
        require(
            newTime == null &&
                originTime == MIDNIGHT &&
                detailArray.isEmpty()
        ) { "无记录营业结算时间必须返回午夜哨兵" }
        return ShopBusinessTimeRecordSnapshot(
            shopId = expectedShopId,
            recordId = null,
            originTime = MIDNIGHT,
            newTime = null,
            details = emptyList()
        )
    }
    // From here on a record exists, so it needs a positive id, a newTime and exactly three
    // details.
    require(recordId > 0L) { "营业结算时间记录 ID 无效" }
    require(newTime != null) { "营业结算时间记录缺少 newTime" }
    require(detailArray.size == EXPECTED_DETAIL_COUNT) {
        "营业结算时间记录必须包含 $EXPECTED_DETAIL_COUNT 条生效明细"
    }

    val details = detailArray.indices.map { index ->
        val detail = detailArray[index] as? JSONObject
            ?: error("营业结算时间第 ${index + 1} 条明细不是对象")
        val label = "营业结算时间第 ${index + 1} 条明细"
        val detailId = detail.requiredLong(KEY_ID, label)
        val detailRecordId = detail.requiredLong(KEY_RECORD_ID, label)
        val detailDeptId = detail.requiredLong(KEY_DEPT_ID, label)
        require(detailId > 0L) { "${label} ID 无效" }
        require(detailRecordId == recordId) {
            "营业结算时间明细记录 ID 不匹配：expected=$recordId, actual=$detailRecordId"
        }
        require(detailDeptId == expectedShopId) {
            "营业结算时间明细门店不匹配：expected=$expectedShopId, actual=$detailDeptId"
        }
        val businessDate = detail.requiredString(KEY_BUSINESS_DATE, label).validatedLocalDate()
        val startTime = detail.requiredString(KEY_START_TIME, label).validatedLocalDateTime()
        val endTime = detail.requiredString(KEY_END_TIME, label).validatedLocalDateTime()
        // The trailing space makes the date part of startTime equal businessDate exactly, not
        // merely share a prefix.
        require(startTime.startsWith("$businessDate ")) { "营业结算时间明细起始日期与 businessDate 不一致" }
        // These strings already parsed inside validatedLocalDateTime, so the millis are compared
        // here to order end against start.
        val startWallMillis = requireNotNull(parseWallClockForValidation(startTime))
        val endWallMillis = requireNotNull(parseWallClockForValidation(endTime))
        require(endWallMillis >= startWallMillis) { "营业结算时间明细结束时间早于开始时间" }
        ShopBusinessTimeDetailSnapshot(
            id = detailId,
            recordId = detailRecordId,
            shopId = detailDeptId,
            businessDate = businessDate,
            startTime = startTime,
            endTime = endTime
        )
    }.toList()

    // Plain string comparison orders these timestamps because the fixed, zero-padded format sorts
    // in time order; the strict less-than also rejects two details with the same start.
    details.zipWithNext().forEach { (previous, next) ->
        require(previous.startTime < next.startTime) { "营业结算时间明细未按生效时间严格递增" }
    }
    return ShopBusinessTimeRecordSnapshot(
        shopId = expectedShopId,
        recordId = recordId,
        originTime = originTime,
        newTime = newTime,
        details = details
    )
}

internal fun parseShopBusinessTimeHistoryDetail(
    raw: String,
    shopId: Long,
    date: String
): ShopBusinessTimeDetailSnapshot {
    require(shopId > 0L)
    // A missing or null data value means there is no history entry for the date.
    val detail = CoreResponseBodyParser.requireSuccess(raw).body.getJSONObject(KEY_DATA)
        ?: error("营业日历历史明细不存在 date=$date")
    val id = detail.requiredLong(KEY_ID, "营业日历历史")
    val recordId = detail.requiredLong(KEY_RECORD_ID, "营业日历历史")
    require(id > 0L && recordId > 0L)
    require(detail.requiredLong(KEY_DEPT_ID, "营业日历历史") == shopId) { "营业日历历史门店不匹配" }
    val businessDate = detail.requiredString(KEY_BUSINESS_DATE, "营业日历历史").validatedLocalDate()
    require(businessDate == date) { "营业日历历史日期不匹配" }
    val startTime = detail.requiredString(KEY_START_TIME, "营业日历历史").validatedLocalDateTime()
    val endTime = detail.requiredString(KEY_END_TIME, "营业日历历史").validatedLocalDateTime()
    // Unlike the record parser, end and start are compared as strings here, which matches time
    // order for this fixed format.
    require(startTime.startsWith("$date ") && endTime >= startTime) { "营业日历历史范围无效" }
    return ShopBusinessTimeDetailSnapshot(id, recordId, shopId, businessDate, startTime, endTime)
}

private fun JSONObject.requiredLong(key: String, label: String): Long =
    optionalLong(key) ?: throw IllegalArgumentException("$label 缺少 $key")

/**
 * A missing key or a JSON null returns null. Numbers are truncated by toLong, so 3.9 becomes 3.
 * Strings are trimmed before conversion. Present but unconvertible values, such as booleans or
 * "abc", throw instead of reading as absent.
 */
private fun JSONObject.optionalLong(key: String): Long? {
    val raw = get(key) ?: return null
    val value = when (raw) {
        is Number -> raw.toLong()
        is String -> raw.trim().toLongOrNull()
        else -> null
    }
    return value ?: error("营业结算时间字段 $key 不是有效整数")
}

private fun JSONObject.requiredString(key: String, label: String): String =
    optionalString(key) ?: throw IllegalArgumentException("$label 缺少 $key")

/**
 * Non-string values throw. Strings are trimmed and blank becomes null, so requiredString reports a
 * blank value as missing.
 */
private fun JSONObject.optionalString(key: String): String? {
    val raw = get(key) ?: return null
    require(raw is String) { "营业结算时间字段 $key 不是字符串" }
    return raw.trim().takeIf { it.isNotBlank() }
}

private fun String.validatedLocalTime(): String {
    require(matches(LOCAL_TIME_REGEX)) { "营业结算时间格式无效：$this" }
    requireNotNull(parseWallClockForValidation("$VALIDATION_DATE $this")) { "营业结算时间值无效：$this" }
    return this
}

/**
 * The regex accepts impossible values such as month 13 or day 45, so the parse is what rejects
 * them.
 */
private fun String.validatedLocalDate(): String {
    require(matches(LOCAL_DATE_REGEX)) { "营业日期格式无效：$this" }
    val validated = CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        this,
        listOf(LOCAL_DATE_PATTERN),
        VALIDATION_TIME_ZONE,
        Locale.US,
        false,
        true
    )
    requireNotNull(validated) { "营业日期值无效：$this" }
    return this
}

private fun String.validatedLocalDateTime(): String {
    require(matches(LOCAL_DATE_TIME_REGEX)) { "营业结算日期时间格式无效：$this" }
    requireNotNull(parseWallClockForValidation(this)) { "营业结算日期时间值无效：$this" }
    return this
}

/**
 * Returns the epoch millis of the value read as UTC, or null when parsing fails; callers use it
 * both as a validator and for ordering start and end.
 */
private fun parseWallClockForValidation(value: String): Long? =
    CoreDateTimeFormatter.parseFirstOrNullInTimeZone(
        value,
        listOf(LOCAL_DATE_TIME_PATTERN),
        VALIDATION_TIME_ZONE,
        Locale.US,
        false,
        true
    )?.time
