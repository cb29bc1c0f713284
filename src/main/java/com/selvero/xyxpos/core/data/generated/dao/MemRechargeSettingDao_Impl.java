/*
 * Maps MemRechargeSettingEntity objects to and from rows of the mem_recharge_setting table in a
 * Room database. The constructor prepares four statements: insert-or-replace, delete by id,
 * full-row update by id, and a delete of every row for one department. Each write method runs its
 * statement inside its own transaction, so a failure part-way rolls back. The two readers run
 * department-filtered SELECTs and rebuild entities column by column, so the bind order in the
 * writers and the reads in the readers must stay in step with the eleven-column layout.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.member.MemRechargeSettingEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MemRechargeSettingDao_Impl implements MemRechargeSettingDao {
  // Database that supplies transactions and compiled statements to every adapter. All methods here
  // block the calling thread, and each first checks that it is not being called from inside a
  // suspending Room transaction.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<MemRechargeSettingEntity> __insertionAdapterOfMemRechargeSettingEntity;

  // One converter instance is shared by the insert, update and read paths, so standards and value
  // are written and parsed by the same object. Because this class creates it,
  // getRequiredConverters lists none.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  private final EntityDeletionOrUpdateAdapter<MemRechargeSettingEntity> __deletionAdapterOfMemRechargeSettingEntity;

  private final EntityDeletionOrUpdateAdapter<MemRechargeSettingEntity> __updateAdapterOfMemRechargeSettingEntity;

  // Reusable DELETE keyed by department id. Each acquire must be paired with a release so the
  // compiled statement can be handed out again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  public MemRechargeSettingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMemRechargeSettingEntity = new EntityInsertionAdapter<MemRechargeSettingEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a row that would break a uniqueness constraint is deleted and replaced
        // by this one instead of failing the insert.
        return "INSERT OR REPLACE INTO `mem_recharge_setting` (`id`,`type`,`standards`,`value`,`status`,`remark`,`dept_id`,`create_time`,`create_by`,`update_time`,`update_by`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MemRechargeSettingEntity entity) {
        // Placeholders 1 to 11 follow the column list above. id and dept id are bound directly
        // with no null branch, while every other field binds SQL NULL when it is absent.
        stmt.bindLong(1, entity.getId());
        if (entity.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getType());
        }
        // standards and value are stored as the converter's string form. Whenever the converter
        // yields null, the column gets NULL instead of text.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getStandards());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getValue());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        // Boolean status is stored as 1 for true, 0 for false and NULL when unset, which keeps all
        // three states. For example, Boolean.FALSE binds 0, not NULL.
        final Integer _tmp_2;
        if (entity.getStatus() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getStatus() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        if (entity.getRemark() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getRemark());
        }
        stmt.bindLong(7, entity.getDeptId());
        if (entity.getCreateTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.getCreateTime());
        }
        if (entity.getCreateBy() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getCreateBy());
        }
        if (entity.getUpdateTime() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, entity.getUpdateTime());
        }
        if (entity.getUpdateBy() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, entity.getUpdateBy());
        }
      }
    };
    this.__deletionAdapterOfMemRechargeSettingEntity = new EntityDeletionOrUpdateAdapter<MemRechargeSettingEntity>(__db) {
      @Override
      public String createQuery() {
        // Only the id is bound, so this removes whatever row has that id, regardless of the
        // entity's other fields or its dept_id.
        return "DELETE FROM `mem_recharge_setting` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MemRechargeSettingEntity entity) {
        stmt.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfMemRechargeSettingEntity = new EntityDeletionOrUpdateAdapter<MemRechargeSettingEntity>(__db) {
      @Override
      public String createQuery() {
        // The same getId value is used both in SET id and in WHERE id, so the id itself never
        // changes through update. A constraint violation aborts the statement, and the exception
        // leaves the enclosing transaction uncommitted.
        return "UPDATE OR ABORT `mem_recharge_setting` SET `id` = ?,`type` = ?,`standards` = ?,`value` = ?,`status` = ?,`remark` = ?,`dept_id` = ?,`create_time` = ?,`create_by` = ?,`update_time` = ?,`update_by` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MemRechargeSettingEntity entity) {
        stmt.bindLong(1, entity.getId());
        if (entity.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, entity.getType());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getStandards());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getValue());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final Integer _tmp_2;
        if (entity.getStatus() == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.getStatus() ? 1 : 0;
        }
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, _tmp_2);
        }
        if (entity.getRemark() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, entity.getRemark());
        }
        stmt.bindLong(7, entity.getDeptId());
        if (entity.getCreateTime() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.getCreateTime());
        }
        if (entity.getCreateBy() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, entity.getCreateBy());
        }
        if (entity.getUpdateTime() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, entity.getUpdateTime());
        }
        if (entity.getUpdateBy() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, entity.getUpdateBy());
        }
        // Placeholder 12 is the WHERE id, so the row is matched by the entity's current id. If no
        // row has that id, nothing changes and no error is raised.
        stmt.bindLong(12, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every setting for one department and leaves rows of other departments untouched.
        return "DELETE FROM mem_recharge_setting WHERE dept_id = ?";
      }
    };
  }

  @Override
  public void insert(final MemRechargeSettingEntity entity) {
    // Fails fast if called from within a suspending Room transaction, since this blocking write
    // would otherwise run outside it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMemRechargeSettingEntity.insert(entity);
      // The transaction is marked successful only after the adapter returns. If the insert throws,
      // endTransaction in the finally block rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<MemRechargeSettingEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so either every entity lands or none does.
      // An empty list commits with no change. Entities that clash on a unique key replace the
      // existing row, so of two clashing entries in the list the later one remains.
      __insertionAdapterOfMemRechargeSettingEntity.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MemRechargeSettingEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the id-only DELETE. An entity whose id matches no row is ignored without error.
      __deletionAdapterOfMemRechargeSettingEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<MemRechargeSettingEntity> list) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Each entity's id is deleted in turn inside this single transaction, so a failure part-way
      // leaves every row in place.
      __deletionAdapterOfMemRechargeSettingEntity.handleMultiple(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final MemRechargeSettingEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A single UPDATE by id. Unlike insert, it never creates a row when the id is absent.
      __updateAdapterOfMemRechargeSettingEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAllRows(final long deptId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired and bound before the transaction begins. The release in the
    // finally block returns it even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, deptId);
    __db.beginTransaction();
    try {
      // Example: deleteAllRows(3) executes DELETE with dept_id = 3 and removes all rows of
      // department 3 in one statement.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  @Override
  public List<MemRechargeSettingEntity> getAll(final long deptId) {
    final String _sql = "SELECT * FROM mem_recharge_setting WHERE dept_id = ?";
    // The query is borrowed from Room's pool with one argument slot and is released in the finally
    // block after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    // Runs as a blocking query on the calling thread with no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop. A missing column throws
      // rather than letting a wrong field be read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfStandards = CursorUtil.getColumnIndexOrThrow(_cursor, "standards");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      // The list is presized to the row count. With no matching rows the loop never runs and an
      // empty list is returned, never null.
      final List<MemRechargeSettingEntity> _result = new ArrayList<MemRechargeSettingEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final MemRechargeSettingEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final BigDecimal _tmpStandards;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfStandards)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfStandards);
        }
        // A NULL column reaches the converter as null, and the converter decides the resulting
        // BigDecimal; no default is applied here.
        _tmpStandards = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpValue;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfValue);
        }
        _tmpValue = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Boolean _tmpStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
        }
        // Any non-zero integer reads back as true. A stored 2 becomes true, 0 becomes false, and
        // NULL stays null.
        _tmpStatus = _tmp_2 == null ? null : _tmp_2 != 0;
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final long _tmpDeptId;
        // id and dept_id are read with no null check. Every row here matched dept_id = ?, so
        // dept_id equals the argument.
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        // Arguments follow the constructor's order and must match the order the values were read.
        // Swapping positions would mis-assign fields of the same type, such as the four trailing
        // strings.
        _item = new MemRechargeSettingEntity(_tmpId,_tmpType,_tmpStandards,_tmpValue,_tmpStatus,_tmpRemark,_tmpDeptId,_tmpCreateTime,_tmpCreateBy,_tmpUpdateTime,_tmpUpdateBy);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public MemRechargeSettingEntity getById(final long id, final long deptId) {
    // Both id and dept_id must match, so an id that exists only under another department yields
    // null. LIMIT 1 keeps only the first matching row.
    final String _sql = "SELECT * FROM mem_recharge_setting WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, deptId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfStandards = CursorUtil.getColumnIndexOrThrow(_cursor, "standards");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final MemRechargeSettingEntity _result;
      // moveToFirst returns false when nothing matched, which leads to the null result below.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final BigDecimal _tmpStandards;
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfStandards)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfStandards);
        }
        _tmpStandards = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final BigDecimal _tmpValue;
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfValue);
        }
        _tmpValue = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final Boolean _tmpStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp_2 == null ? null : _tmp_2 != 0;
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final long _tmpDeptId;
        _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        _result = new MemRechargeSettingEntity(_tmpId,_tmpType,_tmpStandards,_tmpValue,_tmpStatus,_tmpRemark,_tmpDeptId,_tmpCreateTime,_tmpCreateBy,_tmpUpdateTime,_tmpUpdateBy);
      } else {
        // A missing row gives null rather than an exception, so callers must handle null.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The query is released only after the cursor closes, which returns it to the pool for
      // reuse.
      _statement.release();
    }
  }

  // The database builder has to provide no converters, because this class creates its own
  // CoreBigDecimalConverters instance.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
