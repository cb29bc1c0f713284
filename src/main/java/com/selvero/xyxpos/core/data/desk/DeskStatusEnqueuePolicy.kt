/*
 * Produces string keys for desk status requests and detects a repeat of the previous key.
 */
package com.selvero.xyxpos.core.data.desk

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializerFeature

fun deskStatusRequestIdentity(
    status: DeskStatusEnum,
    record: DeskRecordEntity?
): String =
    "${status.remoteValue}:${JSON.toJSONString(record?.let(BackendDeskRecordCodec::encode), SerializerFeature.MapSortField)}"

fun isDuplicateDeskStatusRequest(
    indexed: Boolean,
    previous: String?,
    incoming: String
): Boolean = indexed && previous == incoming
