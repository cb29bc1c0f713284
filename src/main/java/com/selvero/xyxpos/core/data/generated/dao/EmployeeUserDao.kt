/*
 * Reads and writes employee_user rows through Room, ordered by user_id ascending. Most queries
 * default the shop to the current one. deleteForeignShopRows and getForeignShopRows instead take
 * the shop explicitly and act on the rows of every other shop. Inserts use ABORT, so an existing
 * key throws instead of overwriting the row.
 */
package com.selvero.xyxpos.core.data.generated.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.selvero.xyxpos.core.data.shop.ShopDataScope
import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity

@Dao
interface EmployeeUserDao {

    @Query(
        """
        SELECT *
        FROM employee_user
        WHERE shop_id = :shopId
        ORDER BY user_id ASC
        """
    )
    fun getAll(shopId: Long = ShopDataScope.requireCurrentShopId()): List<EmployeeUserEntity>

    @Query(
        """
        SELECT *
        FROM employee_user
        WHERE shop_id = :shopId
          AND user_id IN (:userIds)
        ORDER BY user_id ASC
        """
    )
    fun getByIds(userIds: List<Long>, shopId: Long = ShopDataScope.requireCurrentShopId()): List<EmployeeUserEntity>

    @Query(
        """
        SELECT *
        FROM employee_user
        WHERE shop_id = :shopId
          AND user_id = :userId
        LIMIT 1
        """
    )
    fun getById(
        userId: Long,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): EmployeeUserEntity?

    @Query(
        """
        SELECT *
        FROM employee_user
        WHERE shop_id = :shopId
          AND employee_no = :reference
           OR shop_id = :shopId
          AND account = :reference
        ORDER BY user_id ASC
        LIMIT 1
        """
    )
    /**
     * AND binds tighter than OR, so a row matches when its shop_id equals shopId and either
     * employee_no or account equals reference. With ORDER BY user_id and LIMIT 1, if reference is
     * the employee_no of user 7 and the account of user 3, user 3 is returned.
     */
    fun getByAuditReference(
        reference: String,
        shopId: Long = ShopDataScope.requireCurrentShopId()
    ): EmployeeUserEntity?

    @Query("DELETE FROM employee_user WHERE shop_id = :shopId")
    fun deleteAllRows(shopId: Long = ShopDataScope.requireCurrentShopId())

    /**
     * The <> test keeps the rows of shopId and deletes every row of other shops. A row with a NULL
     * shop_id, if any exists, matches neither = nor <>, so it stays.
     */
    @Query("DELETE FROM employee_user WHERE shop_id <> :shopId")
    fun deleteForeignShopRows(shopId: Long)

    @Query(
        """
        SELECT *
        FROM employee_user
        WHERE shop_id <> :shopId
        ORDER BY user_id ASC
        """
    )
    fun getForeignShopRows(shopId: Long): List<EmployeeUserEntity>

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = EmployeeUserEntity::class)
    fun insert(employeeUser: EmployeeUserEntity)

    @Update(entity = EmployeeUserEntity::class)
    fun update(employeeUser: EmployeeUserEntity)

    @Delete(entity = EmployeeUserEntity::class)
    fun delete(employeeUser: EmployeeUserEntity)

    @Insert(onConflict = OnConflictStrategy.ABORT, entity = EmployeeUserEntity::class)
    fun insertAll(employeeUsers: List<EmployeeUserEntity>)
}
