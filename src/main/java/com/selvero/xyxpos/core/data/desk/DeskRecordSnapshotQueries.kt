/*
 * Holds the Room SQL text that picks the most recently changed desk_record for a shop, skipping
 * soft-deleted rows.
 */
package com.selvero.xyxpos.core.data.desk

/**
 * Change time is updateTime, else closeTime, else createTime, with blank strings treated as
 * missing and compared as text. For each desk the query finds the maximum change time, then takes
 * the highest id among rows tied at it, so each desk yields one row; rows with a null deskId are
 * excluded.
 */
internal object DeskRecordSnapshotQueries {
    /** 每桌只取最新修改的记录。 */
    const val LAST_CHANGED_PER_DESK =
        "SELECT dr.* FROM desk_record dr " +
            "INNER JOIN (" +
            "SELECT deskId,MAX(COALESCE(NULLIF(updateTime,''),NULLIF(closeTime,''),createTime,'')) changedAt " +
            "FROM desk_record WHERE is_deleted=0 AND deptId=:shopId AND deskId IS NOT NULL GROUP BY deskId" +
            ") latest ON dr.deskId=latest.deskId " +
            "AND COALESCE(NULLIF(dr.updateTime,''),NULLIF(dr.closeTime,''),dr.createTime,'')=latest.changedAt " +
            "WHERE dr.is_deleted=0 AND dr.deptId=:shopId " +
            "AND dr.id=(" +
            "SELECT MAX(candidate.id) FROM desk_record candidate " +
            "WHERE candidate.is_deleted=0 AND candidate.deptId=:shopId AND candidate.deskId=dr.deskId " +
            "AND COALESCE(NULLIF(candidate.updateTime,''),NULLIF(candidate.closeTime,''),candidate.createTime,'')=latest.changedAt" +
            ") ORDER BY dr.deskId"

    /**
     * Same ordering for one desk: latest change time first, ties going to the highest id, giving
     * at most one row.
     */
    const val LAST_CHANGED_BY_DESK =
        "SELECT * FROM desk_record WHERE is_deleted=0 AND deptId=:shopId AND deskId=:deskId " +
            "ORDER BY COALESCE(NULLIF(updateTime,''),NULLIF(closeTime,''),createTime,'') DESC,id DESC LIMIT 1"
}
