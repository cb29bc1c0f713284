/*
 * Builds a fixed sample of desk data, all in dept 1: eight areas, four models, thirteen tables
 * linked to their model and area, and four dinner records. The lists are plain properties that
 * initialise from top to bottom. queryResult, declared last, bundles them with the records keyed
 * by desk into the DeskQueryResult shape that TableOrderPresentation takes.
 */
package com.selvero.xyxpos.pos.table

import com.selvero.xyxpos.core.data.desk.DeskAreaEntity
import com.selvero.xyxpos.core.data.desk.DeskInfoEntity
import com.selvero.xyxpos.core.data.desk.DeskModelEntity
import com.selvero.xyxpos.core.data.desk.DeskQueryResult
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.desk.DeskStatusEnum
import com.selvero.xyxpos.pos.bean.table.TableUseStatus

/**
 * As an object, all of its properties are created together on first access, in declaration order.
 */
object TableOrderPreviewData {
    /**
     * The id -1 entry equals ALL_AREA_ID. buildAreaOptions drops any source area with that id and
     * prepends its own, so it is not listed twice. Each other area, 1 to 7, has at least one table
     * below.
     */
    val areas: List<DeskAreaEntity> = listOf(
        DeskAreaEntity(id = -1L, name = "全部区域", remark = null, deptId = 1L),
        DeskAreaEntity(id = 1L, name = "联台区", remark = null, deptId = 1L),
        DeskAreaEntity(id = 2L, name = "并台区", remark = null, deptId = 1L),
        DeskAreaEntity(id = 3L, name = "预定区", remark = null, deptId = 1L),
        DeskAreaEntity(id = 4L, name = "1楼大厅", remark = null, deptId = 1L),
        DeskAreaEntity(id = 5L, name = "1楼包厢", remark = null, deptId = 1L),
        DeskAreaEntity(id = 6L, name = "2楼包厢", remark = null, deptId = 1L),
        DeskAreaEntity(id = 7L, name = "2楼阳台", remark = null, deptId = 1L),
    )

    /**
     * The id -1 entry equals ALL_MODEL_ID and is likewise replaced by the presentation's own
     * all-models entry. standard is 2, 4 and 6 for models 1 to 3 and null only for that entry.
     */
    val models: List<DeskModelEntity> = listOf(
        DeskModelEntity(id = -1L, name = "全部", standard = null, deptId = 1L, remark = null),
        DeskModelEntity(id = 1L, name = "2人桌", standard = 2, deptId = 1L, remark = null),
        DeskModelEntity(id = 2L, name = "4人桌", standard = 4, deptId = 1L, remark = null),
        DeskModelEntity(id = 3L, name = "6人桌", standard = 6, deptId = 1L, remark = null),
    )

    /**
     * areas and models are declared above, so they are initialised before this list; moved below
     * it, deskModel and deskArea would be read from uninitialised properties. Table 8 takes its
     * status from TableUseStatus.RESERVED, and table 9 is the only one with status false (disabled).
     */
    val tables: List<DeskInfoEntity> = listOf(
        DeskInfoEntity(
            id = 1L,
            name = "1 IND LT-1",
            sort = 1,
            useStatus = DeskStatusEnum.TO_BE_CLEANED.remoteValue,
            modelId = 2L,
            areaId = 4L,
            deptId = 1L,
            status = true,
        ),
        DeskInfoEntity(
            id = 2L,
            name = "2 IND LT-1",
            sort = 2,
            useStatus = DeskStatusEnum.DINING.remoteValue,
            modelId = 2L,
            areaId = 2L,
            deptId = 1L,
            remark = "并台",
            status = true,
        ),
        DeskInfoEntity(
            id = 3L,
            name = "3 IND LT-1",
            sort = 3,
            useStatus = DeskStatusEnum.DINING.remoteValue,
            modelId = 2L,
            areaId = 2L,
            deptId = 1L,
            remark = "并台",
            status = true,
        ),
        DeskInfoEntity(
            id = 4L,
            name = "4 HD LT-1",
            sort = 4,
            useStatus = DeskStatusEnum.DINING.remoteValue,
            modelId = 3L,
            areaId = 1L,
            deptId = 1L,
            remark = "联台",
            status = true,
        ),
        DeskInfoEntity(
            id = 5L,
            name = "5 HD LT-1",
            sort = 5,
            useStatus = DeskStatusEnum.DINING.remoteValue,
            modelId = 3L,
            areaId = 1L,
            deptId = 1L,
            remark = "联台",
            status = true,
        ),
        DeskInfoEntity(
            id = 6L,
            name = "6 HD LT-1",
            sort = 6,
            useStatus = DeskStatusEnum.EMPTY.remoteValue,
            modelId = 3L,
            areaId = 4L,
            deptId = 1L,
            status = true,
        ),
        DeskInfoEntity(
            id = 7L,
            name = "7 LT-1 OTD",
            sort = 7,
            useStatus = DeskStatusEnum.EMPTY.remoteValue,
            modelId = 3L,
            areaId = 3L,
            deptId = 1L,
            remark = "拼桌",
            status = true,
        ),
        DeskInfoEntity(
            id = 8L,
            name = "8 LT-1 OTD",
            sort = 8,
            useStatus = TableUseStatus.RESERVED.storageValue,
            modelId = 3L,
            areaId = 3L,
            deptId = 1L,
            status = true,
        ),
        DeskInfoEntity(
            id = 9L,
            name = "T1 LT-2 3 PAX",
            sort = 9,
            useStatus = DeskStatusEnum.EMPTY.remoteValue,
            modelId = 1L,
            areaId = 5L,
            deptId = 1L,
            status = false,
        ),
        DeskInfoEntity(
            id = 10L,
            name = "T2 LT-2 3 PAX",
            sort = 10,
            useStatus = DeskStatusEnum.TO_BE_CLEANED.remoteValue,
            modelId = 1L,
            areaId = 5L,
            deptId = 1L,
            status = true,
        ),
        DeskInfoEntity(
            id = 11L,
            name = "1 IND LT-2",
            sort = 11,
            useStatus = DeskStatusEnum.DINING.remoteValue,
            modelId = 2L,
            areaId = 6L,
            deptId = 1L,
            status = true,
        ),
        DeskInfoEntity(
            id = 12L,
            name = "2 IND LT-2",
            sort = 12,
            useStatus = DeskStatusEnum.DINING.remoteValue,
            modelId = 2L,
            areaId = 6L,
            deptId = 1L,
            status = true,
        ),
        DeskInfoEntity(
            id = 13L,
            name = "3 IND LT-2",
            sort = 13,
            useStatus = DeskStatusEnum.EMPTY.remoteValue,
            modelId = 2L,
            areaId = 7L,
            deptId = 1L,
            status = true,
        ),
    ).map { table ->
        table.deskModel = models.firstOrNull { model -> model.id == table.modelId }
        // map sets the links on each DeskInfoEntity in place and returns the same instance. An
        // unmatched modelId or areaId, or a null areaId, leaves the link null. Table 9, for
        // instance, resolves to model 1 and area 5.
        table.deskArea = areas.firstOrNull { area -> table.areaId != null && area.id == table.areaId }
        table
    }

    /**
     * Records cover desks 1, 2, 4 and 10. deskNum becomes dinerNumber, actionType becomes
     * orderFlowStatus and status becomes deskFlowStatus. TableOrderPresentation reads a record
     * only for a visible table whose own status is USING, DINING or TO_BE_CLEANED, and only if
     * isRuntimeActive accepts it. Tables 1 and 10 are stored as TO_BE_CLEANED and tables 2 and 4
     * as DINING, so all four records are candidates. DINING tables 3, 5, 11 and 12 have no record.
     */
    val records: List<DeskRecordEntity> = listOf(
        deskRecord(id = 1L, deskId = 1L, deskNum = 2, actionType = "INIT", status = "DINING", createTime = "2026-04-13 09:30:00"),
        deskRecord(id = 2L, deskId = 2L, deskNum = 4, actionType = null, status = "USING", createTime = "2026-04-13 10:15:00"),
        deskRecord(id = 3L, deskId = 4L, deskNum = 8, actionType = "INIT", status = "DINING", createTime = "2026-04-13 10:05:00"),
        deskRecord(id = 4L, deskId = 10L, deskNum = 2, actionType = "SETTLE", status = "TO_BE_CLEANED", createTime = "2026-04-13 11:20:00"),
    )

    /**
     * mapNotNull skips records without a deskId, and toMap keeps the last record for a repeated
     * deskId. The four desk ids here are distinct, giving four entries. Across the tables,
     * useStatus is DINING for six, EMPTY for four (table 9 among them), TO_BE_CLEANED for two and
     * RESERVED for one.
     */
    val queryResult: DeskQueryResult = DeskQueryResult(
        areas = areas,
        models = models,
        desks = tables,
        activeDeskRecordMap = records
            .mapNotNull { record -> record.deskId?.let { deskId -> deskId to record } }
            .toMap(),
    )

    /**
     * Fills every field not under test with a fixed value, so all sample records share deptId 1.
     */
    private fun deskRecord(
        id: Long,
        deskId: Long,
        deskNum: Int,
        actionType: String?,
        status: String,
        createTime: String,
    ): DeskRecordEntity = DeskRecordEntity(
        id = id,
        deskId = deskId,
        dinerNumber = deskNum,
        closeTime = null,
        deptId = 1L,
        orderFlowStatus = actionType,
        deskFlowStatus = status,
        createBy = "preview",
        createTime = createTime,
        updateBy = null,
        updateTime = null,
    )
}
