/*
 * Gives string-keyed reads, writes and deletes on core_key_value. Inserts replace any row with the
 * same key. List, prefix and page reads return rows sorted by key ascending. Prefixes are matched
 * with LIKE, so '%' or '_' inside a prefix act as wildcards, and ASCII case is ignored. Protected
 * statements sit behind open wrappers that subclasses may override.
 */
package com.selvero.xyxpos.core.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class CoreKeyValueDao {
    @Query("SELECT * FROM core_key_value WHERE `key` = :key LIMIT 1")
    abstract fun getByKey(key: String): CoreKeyValueEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrReplace(entity: CoreKeyValueEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrReplaceAll(entities: List<CoreKeyValueEntity>)

    @Query("SELECT * FROM core_key_value WHERE `key` IN (:keys) ORDER BY `key` ASC")
    abstract fun getByKeys(keys: List<String>): List<CoreKeyValueEntity>

    @Query("SELECT * FROM core_key_value WHERE `key` LIKE :keyPrefix || '%' ORDER BY `key` ASC")
    abstract fun getByKeyPrefix(keyPrefix: String): List<CoreKeyValueEntity>

    @Query(
        """
    SELECT * FROM core_key_value
    WHERE `key` LIKE :keyPrefix || '%'
      AND `key` > :afterKey
    ORDER BY `key` ASC
    LIMIT :limit
"""
    )
    /**
     * Keyset paging: pass the last key of the previous page as afterKey to get the next limit
     * rows. A page shorter than limit means the prefix has no more rows.
     */
    abstract fun getByKeyPrefixPage(
        keyPrefix: String,
        afterKey: String,
        limit: Int
    ): List<CoreKeyValueEntity>

    /** 前缀之后第一个 ':' 之后的数字段命中 rootIds。 */
    @Query(
        """
        SELECT * FROM core_key_value
        WHERE `key` LIKE :keyPrefix || '%'
          AND instr(substr(`key`, length(:keyPrefix) + 1), ':') > 0
          AND CAST(
              substr(
                  substr(`key`, length(:keyPrefix) + 1),
                  instr(substr(`key`, length(:keyPrefix) + 1), ':') + 1
              ) AS INTEGER
          ) IN (:rootIds)
        ORDER BY `key` ASC
        """
    )
    /**
     * Example: with prefix 'a:' and key 'a:7:12', the rest is '7:12' and the text after its first
     * ':' is '12', cast to 12 and matched against rootIds. CAST keeps only leading digits, so
     * '12:x' also gives 12. Keys whose rest has no ':' are skipped.
     */
    abstract fun getByKeyPrefixAndSecondLongSegment(
        keyPrefix: String,
        rootIds: List<Long>
    ): List<CoreKeyValueEntity>

    /** 紧跟前缀的数字段命中 segmentValues。 */
    @Query(
        """
        SELECT * FROM core_key_value
        WHERE `key` LIKE :keyPrefix || '%'
          AND CAST(substr(`key`, length(:keyPrefix) + 1) AS INTEGER) IN (:segmentValues)
        ORDER BY `key` ASC
        """
    )
    /**
     * Example: with prefix 'a:' and key 'a:7:x', the rest '7:x' casts to 7. A rest with no leading
     * digits casts to 0.
     */
    abstract fun getByKeyPrefixAndLongSegment(
        keyPrefix: String,
        segmentValues: List<Long>
    ): List<CoreKeyValueEntity>

    @Query(value = "DELETE FROM core_key_value WHERE `key` = :key")
    protected abstract fun deleteKeyStatement(key: String)

    @Query(
        value = "DELETE FROM core_key_value WHERE `key` = :key AND value = :expectedValue"
    )
    protected abstract fun deleteKeyAndValueStatement(
        key: String,
        expectedValue: String
    ): Int

    @Query(value = "DELETE FROM core_key_value WHERE `key` IN (:keys)")
    abstract fun deleteByKeys(keys: List<String>)

    @Query(value = "DELETE FROM core_key_value WHERE `key` LIKE :keyPrefix || '%'")
    protected abstract fun deletePrefixStatement(keyPrefix: String): Int

    open fun deleteByKey(key: String) {
        deleteKeyStatement(key = key)
    }

    /**
     * Returns rows deleted: 1 when the stored value equals expectedValue, and 0 when it differs or
     * the key is absent.
     */
    open fun deleteByKeyAndValue(key: String, expectedValue: String): Int {
        return deleteKeyAndValueStatement(
            key = key,
            expectedValue = expectedValue
        )
    }

    open fun deleteByKeyPrefix(keyPrefix: String): Int {
        return deletePrefixStatement(keyPrefix = keyPrefix)
    }
}
