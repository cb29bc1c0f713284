/*
 * Keeps `ad_plan` rows in a Room database and reads them back as `AdPlanEntity` objects. The
 * constructor builds one reusable statement object for each write: insert-or-replace, delete by
 * id, update by id, and delete by `deptId`. Each public write method runs its statement inside its
 * own transaction. The two read methods bind their arguments into a pooled query, look up each
 * column index once, and map every cursor row to a new entity. Nullable columns keep SQL NULL as
 * Java null, and the two Boolean fields are stored as integers 1 and 0.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.ad.AdPlanEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements `AdPlanDao` on top of one `RoomDatabase`; all SQL is fixed text except the id list in
 * `getByIds`, whose placeholder count depends on the input size.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AdPlanDao_Impl implements AdPlanDao {
  // The database every adapter, shared statement and query runs against; it also supplies the
  // begin, mark-successful and end calls that bracket each write.
  private final RoomDatabase __db;

  // Writes with INSERT OR REPLACE, so inserting an entity whose id already exists replaces the
  // stored row instead of failing.
  private final EntityInsertionAdapter<AdPlanEntity> __insertionAdapterOfAdPlanEntity;

  // Deletes by primary key only; every field of the passed entity except `id` is ignored.
  private final EntityDeletionOrUpdateAdapter<AdPlanEntity> __deletionAdapterOfAdPlanEntity;

  // Updates the row whose `id` matches; with UPDATE OR ABORT a constraint violation aborts the
  // statement, and an id with no row changes nothing without raising an error.
  private final EntityDeletionOrUpdateAdapter<AdPlanEntity> __updateAdapterOfAdPlanEntity;

  // Statement for `deleteByShopId`; every `acquire` must be paired with a `release` so the
  // statement can be reused by later calls.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByShopId;

  // Only builds the statement objects; no SQL runs here, so constructing the DAO does not touch
  // the database.
  public AdPlanDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdPlanEntity = new EntityInsertionAdapter<AdPlanEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The column order fixes the placeholder numbers used in `bind`: 19 columns, 19
        // placeholders, and the n-th column takes index n.
        return "INSERT OR REPLACE INTO `ad_plan` (`id`,`positionCode`,`positionName`,`terminalType`,`targetSrc`,`planName`,`planCode`,`coverUrl`,`playType`,`playStartTime`,`playEndTime`,`status`,`deptId`,`publish`,`materialCount`,`createBy`,`createTime`,`updateBy`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AdPlanEntity entity) {
        // `id` comes from a primitive getter, so it is always bound as a number and never as NULL.
        statement.bindLong(1, entity.getId());
        // Each nullable text field is bound either as SQL NULL or as its string, so a null Java
        // field is stored as a NULL column.
        if (entity.getPositionCode() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPositionCode());
        }
        if (entity.getPositionName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPositionName());
        }
        if (entity.getTerminalType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTerminalType());
        }
        if (entity.getTargetSrc() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTargetSrc());
        }
        if (entity.getPlanName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPlanName());
        }
        if (entity.getPlanCode() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPlanCode());
        }
        if (entity.getCoverUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCoverUrl());
        }
        if (entity.getPlayType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPlayType());
        }
        if (entity.getPlayStartTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPlayStartTime());
        }
        if (entity.getPlayEndTime() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPlayEndTime());
        }
        // Boolean `status` becomes an Integer first: true gives 1, false gives 0, and null stays
        // null. For example, `status = false` binds 0 at index 12.
        final Integer _tmp;
        if (entity.getStatus() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getStatus() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _tmp);
        }
        // `deptId` is a nullable Long, stored as an integer or as NULL at index 13.
        if (entity.getDeptId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getDeptId());
        }
        // `publish` uses the same 1/0/NULL encoding as `status`, at index 14.
        final Integer _tmp_1;
        if (entity.getPublish() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.getPublish() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, _tmp_1);
        }
        // `materialCount` is a nullable Long, bound at index 15.
        if (entity.getMaterialCount() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getMaterialCount());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getUpdateTime());
        }
      }
    };
    // Used by both `delete` and `deleteAll`; the same single statement serves one entity or many.
    this.__deletionAdapterOfAdPlanEntity = new EntityDeletionOrUpdateAdapter<AdPlanEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `ad_plan` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AdPlanEntity entity) {
        // Only the key is bound, so an entity with stale or empty other fields still deletes the
        // right row.
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfAdPlanEntity = new EntityDeletionOrUpdateAdapter<AdPlanEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Twenty placeholders: the 19 SET values, then the WHERE id at position 20.
        return "UPDATE OR ABORT `ad_plan` SET `id` = ?,`positionCode` = ?,`positionName` = ?,`terminalType` = ?,`targetSrc` = ?,`planName` = ?,`planCode` = ?,`coverUrl` = ?,`playType` = ?,`playStartTime` = ?,`playEndTime` = ?,`status` = ?,`deptId` = ?,`publish` = ?,`materialCount` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AdPlanEntity entity) {
        // Indices 1–19 mirror the insert binding exactly, so a field written by insert and by
        // update ends up encoded the same way.
        statement.bindLong(1, entity.getId());
        if (entity.getPositionCode() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getPositionCode());
        }
        if (entity.getPositionName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPositionName());
        }
        if (entity.getTerminalType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getTerminalType());
        }
        if (entity.getTargetSrc() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getTargetSrc());
        }
        if (entity.getPlanName() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPlanName());
        }
        if (entity.getPlanCode() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getPlanCode());
        }
        if (entity.getCoverUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCoverUrl());
        }
        if (entity.getPlayType() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getPlayType());
        }
        if (entity.getPlayStartTime() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPlayStartTime());
        }
        if (entity.getPlayEndTime() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getPlayEndTime());
        }
        final Integer _tmp;
        if (entity.getStatus() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getStatus() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, _tmp);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getDeptId());
        }
        final Integer _tmp_1;
        if (entity.getPublish() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.getPublish() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, _tmp_1);
        }
        if (entity.getMaterialCount() == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, entity.getMaterialCount());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.getUpdateTime());
        }
        // Position 20 is the WHERE key and is the same id as position 1, so an update rewrites the
        // row's fields but never moves it to a new id.
        statement.bindLong(20, entity.getId());
      }
    };
    // Deletes every row in one `deptId` group in a single statement, rather than deleting entity
    // by entity.
    this.__preparedStmtOfDeleteByShopId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Takes exactly one parameter; rows whose `deptId` is NULL never match `= ?` and survive
        // this delete.
        final String _query = "DELETE FROM ad_plan WHERE deptId = ?";
        return _query;
      }
    };
  }

  // Inserts the whole list in one transaction, so if any row throws, none of the list is
  // committed.
  @Override
  public void insertAll(final List<AdPlanEntity> entities) {
    // Room's guard that this blocking call is not made inside a suspending (coroutine)
    // transaction; each write and read in this class calls it before touching the database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Executes the insert once per list element. Because of OR REPLACE, a list holding id 5
      // twice leaves only the later element's values in the table.
      __insertionAdapterOfAdPlanEntity.insert(entities);
      // Reached only when every insert succeeded; `endTransaction` in the finally block then
      // commits, and otherwise rolls the transaction back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row whose id matches the entity; an id with no row deletes nothing.
  @Override
  public void delete(final AdPlanEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAdPlanEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes each entity by id within one transaction, so a failure part-way leaves all the rows in
  // place.
  @Override
  public void deleteAll(final List<AdPlanEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAdPlanEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Rewrites every column of the row with the entity's id, including setting columns to NULL where
  // the entity's fields are null.
  @Override
  public void update(final AdPlanEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAdPlanEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The argument is compared with the `deptId` column; for example, `deleteByShopId(12)` removes
  // every row whose `deptId` is 12.
  @Override
  public void deleteByShopId(final long shopId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction begins, and released only after
    // it ends, so the bound statement is never reused by another caller mid-delete.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByShopId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    __db.beginTransaction();
    try {
      // The number of deleted rows is not returned; a `deptId` with no rows completes normally.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The release sits in the finally block so the shared statement is returned even when the
      // delete throws.
      __preparedStmtOfDeleteByShopId.release(_stmt);
    }
  }

  // Returns all rows whose `deptId` equals the argument, in the order SQLite yields them; with no
  // match the result is an empty list, not null.
  @Override
  public List<AdPlanEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM ad_plan WHERE deptId = ?";
    // Takes a pooled query sized for one argument; it is released in the finally block after the
    // cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Passing `false` and `null` reads the cursor directly without copying it and with no
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws, so
      // the table must still expose all 19 names.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPositionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "positionCode");
      final int _cursorIndexOfPositionName = CursorUtil.getColumnIndexOrThrow(_cursor, "positionName");
      final int _cursorIndexOfTerminalType = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalType");
      final int _cursorIndexOfTargetSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "targetSrc");
      final int _cursorIndexOfPlanName = CursorUtil.getColumnIndexOrThrow(_cursor, "planName");
      final int _cursorIndexOfPlanCode = CursorUtil.getColumnIndexOrThrow(_cursor, "planCode");
      final int _cursorIndexOfCoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
      final int _cursorIndexOfPlayType = CursorUtil.getColumnIndexOrThrow(_cursor, "playType");
      final int _cursorIndexOfPlayStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "playStartTime");
      final int _cursorIndexOfPlayEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "playEndTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfPublish = CursorUtil.getColumnIndexOrThrow(_cursor, "publish");
      final int _cursorIndexOfMaterialCount = CursorUtil.getColumnIndexOrThrow(_cursor, "materialCount");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      // Pre-sizes the list with the cursor's row count so adding rows does not grow it repeatedly.
      final List<AdPlanEntity> _result = new ArrayList<AdPlanEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AdPlanEntity _item;
        final long _tmpId;
        // `id` is read without a null check because the entity stores it as a primitive long.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpPositionCode;
        if (_cursor.isNull(_cursorIndexOfPositionCode)) {
          _tmpPositionCode = null;
        } else {
          _tmpPositionCode = _cursor.getString(_cursorIndexOfPositionCode);
        }
        final String _tmpPositionName;
        if (_cursor.isNull(_cursorIndexOfPositionName)) {
          _tmpPositionName = null;
        } else {
          _tmpPositionName = _cursor.getString(_cursorIndexOfPositionName);
        }
        final String _tmpTerminalType;
        if (_cursor.isNull(_cursorIndexOfTerminalType)) {
          _tmpTerminalType = null;
        } else {
          _tmpTerminalType = _cursor.getString(_cursorIndexOfTerminalType);
        }
        final String _tmpTargetSrc;
        if (_cursor.isNull(_cursorIndexOfTargetSrc)) {
          _tmpTargetSrc = null;
        } else {
          _tmpTargetSrc = _cursor.getString(_cursorIndexOfTargetSrc);
        }
        final String _tmpPlanName;
        if (_cursor.isNull(_cursorIndexOfPlanName)) {
          _tmpPlanName = null;
        } else {
          _tmpPlanName = _cursor.getString(_cursorIndexOfPlanName);
        }
        final String _tmpPlanCode;
        if (_cursor.isNull(_cursorIndexOfPlanCode)) {
          _tmpPlanCode = null;
        } else {
          _tmpPlanCode = _cursor.getString(_cursorIndexOfPlanCode);
        }
        final String _tmpCoverUrl;
        if (_cursor.isNull(_cursorIndexOfCoverUrl)) {
          _tmpCoverUrl = null;
        } else {
          _tmpCoverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
        }
        final String _tmpPlayType;
        if (_cursor.isNull(_cursorIndexOfPlayType)) {
          _tmpPlayType = null;
        } else {
          _tmpPlayType = _cursor.getString(_cursorIndexOfPlayType);
        }
        final String _tmpPlayStartTime;
        if (_cursor.isNull(_cursorIndexOfPlayStartTime)) {
          _tmpPlayStartTime = null;
        } else {
          _tmpPlayStartTime = _cursor.getString(_cursorIndexOfPlayStartTime);
        }
        final String _tmpPlayEndTime;
        if (_cursor.isNull(_cursorIndexOfPlayEndTime)) {
          _tmpPlayEndTime = null;
        } else {
          _tmpPlayEndTime = _cursor.getString(_cursorIndexOfPlayEndTime);
        }
        // Reverses the integer encoding: NULL becomes null, 0 becomes false, and any non-zero
        // value becomes true, so a stored 2 also reads as true.
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp != 0;
        }
        // `deptId` keeps NULL as a null Long rather than reading it as 0.
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        // `publish` is decoded the same way as `status`.
        final Boolean _tmpPublish;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPublish)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfPublish);
        }
        if (_tmp_1 == null) {
          _tmpPublish = null;
        } else {
          _tmpPublish = _tmp_1 != 0;
        }
        final Long _tmpMaterialCount;
        if (_cursor.isNull(_cursorIndexOfMaterialCount)) {
          _tmpMaterialCount = null;
        } else {
          _tmpMaterialCount = _cursor.getLong(_cursorIndexOfMaterialCount);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        // Arguments follow the entity constructor's parameter order, which matches the column
        // order used by insert and update.
        _item = new AdPlanEntity(_tmpId,_tmpPositionCode,_tmpPositionName,_tmpTerminalType,_tmpTargetSrc,_tmpPlanName,_tmpPlanCode,_tmpCoverUrl,_tmpPlayType,_tmpPlayStartTime,_tmpPlayEndTime,_tmpStatus,_tmpDeptId,_tmpPublish,_tmpMaterialCount,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query is released, both in the finally block so neither
      // leaks on an exception.
      _cursor.close();
      _statement.release();
    }
  }

  // Builds the SQL at call time because the IN list needs one placeholder per id. For example, ids
  // [3, 7] give `... WHERE id IN (?,?) AND deptId = ?`, with 3 bound at 1, 7 at 2 and shopId at 3.
  // `ids` must not be null, since its size is read first.
  @Override
  public List<AdPlanEntity> getByIds(final List<Long> ids, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM ad_plan WHERE id IN (");
    final int _inputSize = ids.size();
    // Zero ids append no placeholders, giving `IN ()`, which SQLite accepts and which matches no
    // rows, so the result is empty.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND deptId = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One slot per id plus one for the shop id; the pooled query must be acquired with this exact
    // count.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null element binds NULL, which equals no id, so it adds nothing to the result.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The shop id always takes the slot right after the last id, whatever the loop left in
    // `_argIndex`.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Reads the cursor directly, exactly as in `getAll`.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPositionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "positionCode");
      final int _cursorIndexOfPositionName = CursorUtil.getColumnIndexOrThrow(_cursor, "positionName");
      final int _cursorIndexOfTerminalType = CursorUtil.getColumnIndexOrThrow(_cursor, "terminalType");
      final int _cursorIndexOfTargetSrc = CursorUtil.getColumnIndexOrThrow(_cursor, "targetSrc");
      final int _cursorIndexOfPlanName = CursorUtil.getColumnIndexOrThrow(_cursor, "planName");
      final int _cursorIndexOfPlanCode = CursorUtil.getColumnIndexOrThrow(_cursor, "planCode");
      final int _cursorIndexOfCoverUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "coverUrl");
      final int _cursorIndexOfPlayType = CursorUtil.getColumnIndexOrThrow(_cursor, "playType");
      final int _cursorIndexOfPlayStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "playStartTime");
      final int _cursorIndexOfPlayEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "playEndTime");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfPublish = CursorUtil.getColumnIndexOrThrow(_cursor, "publish");
      final int _cursorIndexOfMaterialCount = CursorUtil.getColumnIndexOrThrow(_cursor, "materialCount");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      // Rows are mapped exactly as in `getAll`; only the WHERE clause differs, and ids that are
      // absent, or that belong to another `deptId`, are simply left out.
      final List<AdPlanEntity> _result = new ArrayList<AdPlanEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AdPlanEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpPositionCode;
        if (_cursor.isNull(_cursorIndexOfPositionCode)) {
          _tmpPositionCode = null;
        } else {
          _tmpPositionCode = _cursor.getString(_cursorIndexOfPositionCode);
        }
        final String _tmpPositionName;
        if (_cursor.isNull(_cursorIndexOfPositionName)) {
          _tmpPositionName = null;
        } else {
          _tmpPositionName = _cursor.getString(_cursorIndexOfPositionName);
        }
        final String _tmpTerminalType;
        if (_cursor.isNull(_cursorIndexOfTerminalType)) {
          _tmpTerminalType = null;
        } else {
          _tmpTerminalType = _cursor.getString(_cursorIndexOfTerminalType);
        }
        final String _tmpTargetSrc;
        if (_cursor.isNull(_cursorIndexOfTargetSrc)) {
          _tmpTargetSrc = null;
        } else {
          _tmpTargetSrc = _cursor.getString(_cursorIndexOfTargetSrc);
        }
        final String _tmpPlanName;
        if (_cursor.isNull(_cursorIndexOfPlanName)) {
          _tmpPlanName = null;
        } else {
          _tmpPlanName = _cursor.getString(_cursorIndexOfPlanName);
        }
        final String _tmpPlanCode;
        if (_cursor.isNull(_cursorIndexOfPlanCode)) {
          _tmpPlanCode = null;
        } else {
          _tmpPlanCode = _cursor.getString(_cursorIndexOfPlanCode);
        }
        final String _tmpCoverUrl;
        if (_cursor.isNull(_cursorIndexOfCoverUrl)) {
          _tmpCoverUrl = null;
        } else {
          _tmpCoverUrl = _cursor.getString(_cursorIndexOfCoverUrl);
        }
        final String _tmpPlayType;
        if (_cursor.isNull(_cursorIndexOfPlayType)) {
          _tmpPlayType = null;
        } else {
          _tmpPlayType = _cursor.getString(_cursorIndexOfPlayType);
        }
        final String _tmpPlayStartTime;
        if (_cursor.isNull(_cursorIndexOfPlayStartTime)) {
          _tmpPlayStartTime = null;
        } else {
          _tmpPlayStartTime = _cursor.getString(_cursorIndexOfPlayStartTime);
        }
        final String _tmpPlayEndTime;
        if (_cursor.isNull(_cursorIndexOfPlayEndTime)) {
          _tmpPlayEndTime = null;
        } else {
          _tmpPlayEndTime = _cursor.getString(_cursorIndexOfPlayEndTime);
        }
        // Same rule as in `getAll`: any non-zero stored value reads as true and NULL reads as
        // null.
        final Boolean _tmpStatus;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfStatus);
        }
        if (_tmp_1 == null) {
          _tmpStatus = null;
        } else {
          _tmpStatus = _tmp_1 != 0;
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final Boolean _tmpPublish;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfPublish)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfPublish);
        }
        if (_tmp_2 == null) {
          _tmpPublish = null;
        } else {
          _tmpPublish = _tmp_2 != 0;
        }
        final Long _tmpMaterialCount;
        if (_cursor.isNull(_cursorIndexOfMaterialCount)) {
          _tmpMaterialCount = null;
        } else {
          _tmpMaterialCount = _cursor.getLong(_cursorIndexOfMaterialCount);
        }
        final String _tmpCreateBy;
        if (_cursor.isNull(_cursorIndexOfCreateBy)) {
          _tmpCreateBy = null;
        } else {
          _tmpCreateBy = _cursor.getString(_cursorIndexOfCreateBy);
        }
        final String _tmpCreateTime;
        if (_cursor.isNull(_cursorIndexOfCreateTime)) {
          _tmpCreateTime = null;
        } else {
          _tmpCreateTime = _cursor.getString(_cursorIndexOfCreateTime);
        }
        final String _tmpUpdateBy;
        if (_cursor.isNull(_cursorIndexOfUpdateBy)) {
          _tmpUpdateBy = null;
        } else {
          _tmpUpdateBy = _cursor.getString(_cursorIndexOfUpdateBy);
        }
        final String _tmpUpdateTime;
        if (_cursor.isNull(_cursorIndexOfUpdateTime)) {
          _tmpUpdateTime = null;
        } else {
          _tmpUpdateTime = _cursor.getString(_cursorIndexOfUpdateTime);
        }
        _item_1 = new AdPlanEntity(_tmpId,_tmpPositionCode,_tmpPositionName,_tmpTerminalType,_tmpTargetSrc,_tmpPlanName,_tmpPlanCode,_tmpCoverUrl,_tmpPlayType,_tmpPlayStartTime,_tmpPlayEndTime,_tmpStatus,_tmpDeptId,_tmpPublish,_tmpMaterialCount,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because the Boolean fields are converted inline, so this DAO needs no
  // TypeConverter classes.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
