package com.selvero.xyxpos.core.util

import com.selvero.xyxpos.core.data.db.CoreRoomDatabase
import com.selvero.xyxpos.core.data.desk.DeskRecordEntity
import com.selvero.xyxpos.core.data.order.DeskOpeningCommands
import com.selvero.xyxpos.core.data.shop.ShopDataScopeToken

// Opens a desk through DeskOpeningCommands with the remaining options left at their defaults.
internal suspend fun openDeskRecord(
    database: CoreRoomDatabase,
    deskId: Long,
    dinerNumber: Int,
    memberId: Long?,
    memberText: String,
    serviceStaffText: String,
    openDeskRemarkText: String,
    token: ShopDataScopeToken
): DeskRecordEntity {
    // The token is passed as shopDataScopeToken so the opening is bound to the caller's shop
    // scope. Member, staff and remark texts are passed on as given.
    return DeskOpeningCommands.open(
        database = database,
        deskId = deskId,
        dinerNumber = dinerNumber,
        memberId = memberId,
        memberText = memberText,
        serviceStaffText = serviceStaffText,
        remark = openDeskRemarkText,
        token = token
    )
}
