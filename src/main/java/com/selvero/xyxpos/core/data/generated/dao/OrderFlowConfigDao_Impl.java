/*
 * Stores and reads rows of the order_flow_config table through Room, converting between table
 * columns and OrderFlowConfigEntity objects. The constructor builds three statement adapters:
 * insert-or-replace, delete by id and update by id. Each adapter binds entity fields to numbered
 * placeholders, and the write methods run each adapter inside a database transaction. The three
 * read methods bind an id and/or a shopId, run a query filtered on dept_id, and turn every cursor
 * row into an entity. In those rows a NULL column becomes null and an integer flag becomes a
 * Boolean. Every method that touches the database first asserts it is not inside a suspending
 * transaction, and each query releases its cursor and pooled statement in a finally block.
 */
package com.selvero.xyxpos.core.data.generated.dao;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.selvero.xyxpos.core.data.order.OrderFlowConfigEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"deprecation", "removal"})
public final class OrderFlowConfigDao_Impl implements OrderFlowConfigDao {
  // Shared by the three adapters and every query method, so all reads and writes go through this
  // single database instance.
  private final RoomDatabase __db;

  // Writes with INSERT OR REPLACE, so inserting an entity whose id already exists replaces the
  // stored row instead of failing on the key.
  private final EntityInsertionAdapter<OrderFlowConfigEntity> __insertionAdapterOfOrderFlowConfigEntity;

  // Deletes by matching id alone; every other field of the passed entity is ignored.
  private final EntityDeletionOrUpdateAdapter<OrderFlowConfigEntity> __deletionAdapterOfOrderFlowConfigEntity;

  // Writes with UPDATE OR ABORT, so a constraint conflict aborts the statement instead of
  // replacing or ignoring rows.
  private final EntityDeletionOrUpdateAdapter<OrderFlowConfigEntity> __updateAdapterOfOrderFlowConfigEntity;

  // Only builds the adapters; no rows are read or written until one of the DAO methods is called.
  public OrderFlowConfigDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOrderFlowConfigEntity = new EntityInsertionAdapter<OrderFlowConfigEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The nine placeholders follow the column list in order, and bind() below must use the
        // same index for each column (1 is id, 9 is dept_id).
        return "INSERT OR REPLACE INTO `order_flow_config` (`id`,`order_type`,`pay_model`,`auto_settle`,`pay_timeout_min`,`create_by`,`create_time`,`auto_receiving`,`dept_id`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderFlowConfigEntity entity) {
        // The id is a primitive long and is always bound, so it can never be written as NULL.
        statement.bindLong(1, entity.getId());
        // Nullable fields are checked first and bound with bindNull, because bindString and
        // bindLong accept no null value.
        if (entity.getOrderType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOrderType());
        }
        if (entity.getPayModel() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPayModel());
        }
        // A Boolean is stored as an integer column: true binds 1, false binds 0 and null binds
        // NULL. For example, autoSettle = false puts 0 in placeholder 4.
        final Integer _tmp;
        if (entity.getAutoSettle() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getAutoSettle() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }
        // The Integer timeout is widened to long for binding, so any int value is stored
        // unchanged.
        if (entity.getPayTimeoutMin() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getPayTimeoutMin());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCreateTime());
        }
        final Integer _tmp_1;
        if (entity.getAutoReceiving() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.getAutoReceiving() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_1);
        }
        // A row saved with a null deptId can still be inserted, but no read method in this class
        // returns it, because dept_id = ? never matches NULL.
        if (entity.getDeptId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getDeptId());
        }
      }
    };
    this.__deletionAdapterOfOrderFlowConfigEntity = new EntityDeletionOrUpdateAdapter<OrderFlowConfigEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // If no row has this id, nothing is deleted and no error is raised.
        return "DELETE FROM `order_flow_config` WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderFlowConfigEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfOrderFlowConfigEntity = new EntityDeletionOrUpdateAdapter<OrderFlowConfigEntity>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Ten placeholders: the first nine set every column, including id itself, and the tenth
        // selects the row in the WHERE clause.
        return "UPDATE OR ABORT `order_flow_config` SET `id` = ?,`order_type` = ?,`pay_model` = ?,`auto_settle` = ?,`pay_timeout_min` = ?,`create_by` = ?,`create_time` = ?,`auto_receiving` = ?,`dept_id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final OrderFlowConfigEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getOrderType() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getOrderType());
        }
        if (entity.getPayModel() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getPayModel());
        }
        final Integer _tmp;
        if (entity.getAutoSettle() == null) {
          _tmp = null;
        } else {
          _tmp = entity.getAutoSettle() ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp);
        }
        if (entity.getPayTimeoutMin() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getPayTimeoutMin());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getCreateTime());
        }
        final Integer _tmp_1;
        if (entity.getAutoReceiving() == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.getAutoReceiving() ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_1);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getDeptId());
        }
        // The id is bound a second time for the WHERE clause. An entity whose id has no stored row
        // updates nothing, and no insert happens.
        statement.bindLong(10, entity.getId());
      }
    };
  }

  // Single-row insert run in its own transaction.
  @Override
  public void insert(final OrderFlowConfigEntity item) {
    // Room's check that the call is not made from inside a suspending transaction context.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderFlowConfigEntity.insert(item);
      // Marked successful only after the insert returns. If the insert throws, endTransaction runs
      // without this flag and the transaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<OrderFlowConfigEntity> items) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderFlowConfigEntity.insert(items);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final OrderFlowConfigEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle() returns the number of rows affected, and this method discards it, so callers
      // cannot tell whether a row was actually removed.
      __deletionAdapterOfOrderFlowConfigEntity.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final OrderFlowConfigEntity item) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As with delete, the affected-row count is discarded, and an update that matched no row
      // looks the same to the caller as one that did.
      __updateAdapterOfOrderFlowConfigEntity.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<OrderFlowConfigEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM order_flow_config WHERE dept_id = ?";
    // The statement comes from Room's pool with one argument slot and must be released afterwards,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // The query is run without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow fails
      // at once if the table lacks one of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfPayModel = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_model");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfPayTimeoutMin = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_timeout_min");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfAutoReceiving = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_receiving");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      // Sized to the row count so the list does not need to grow while rows are added.
      final List<OrderFlowConfigEntity> _result = new ArrayList<OrderFlowConfigEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderFlowConfigEntity _item;
        final long _tmpId;
        // Read with no NULL check, matching the primitive long field that bind() always writes.
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpPayModel;
        if (_cursor.isNull(_cursorIndexOfPayModel)) {
          _tmpPayModel = null;
        } else {
          _tmpPayModel = _cursor.getString(_cursorIndexOfPayModel);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp;
        // The flag is read as an int, then any nonzero value becomes true: 1 or 2 gives true, 0
        // gives false and NULL gives null.
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        if (_tmp == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp != 0;
        }
        final Integer _tmpPayTimeoutMin;
        if (_cursor.isNull(_cursorIndexOfPayTimeoutMin)) {
          _tmpPayTimeoutMin = null;
        } else {
          _tmpPayTimeoutMin = _cursor.getInt(_cursorIndexOfPayTimeoutMin);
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
        final Boolean _tmpAutoReceiving;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAutoReceiving)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfAutoReceiving);
        }
        if (_tmp_1 == null) {
          _tmpAutoReceiving = null;
        } else {
          _tmpAutoReceiving = _tmp_1 != 0;
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        // The constructor arguments follow the table's column order. Changing the entity's
        // constructor means changing this call in all three read methods.
        _item = new OrderFlowConfigEntity(_tmpId,_tmpOrderType,_tmpPayModel,_tmpAutoSettle,_tmpPayTimeoutMin,_tmpCreateBy,_tmpCreateTime,_tmpAutoReceiving,_tmpDeptId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on both the normal and the exception path: the cursor is closed first, then the
      // statement is returned to the pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OrderFlowConfigEntity getById(final long id, final long shopId) {
    final String _sql = "SELECT * FROM order_flow_config WHERE id = ? AND dept_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfPayModel = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_model");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfPayTimeoutMin = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_timeout_min");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfAutoReceiving = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_receiving");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final OrderFlowConfigEntity _result;
      // LIMIT 1 leaves at most one row; if moveToFirst finds none, the method returns null instead
      // of throwing.
      if (_cursor.moveToFirst()) {
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpPayModel;
        if (_cursor.isNull(_cursorIndexOfPayModel)) {
          _tmpPayModel = null;
        } else {
          _tmpPayModel = _cursor.getString(_cursorIndexOfPayModel);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        if (_tmp == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp != 0;
        }
        final Integer _tmpPayTimeoutMin;
        if (_cursor.isNull(_cursorIndexOfPayTimeoutMin)) {
          _tmpPayTimeoutMin = null;
        } else {
          _tmpPayTimeoutMin = _cursor.getInt(_cursorIndexOfPayTimeoutMin);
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
        final Boolean _tmpAutoReceiving;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAutoReceiving)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfAutoReceiving);
        }
        if (_tmp_1 == null) {
          _tmpAutoReceiving = null;
        } else {
          _tmpAutoReceiving = _tmp_1 != 0;
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        _result = new OrderFlowConfigEntity(_tmpId,_tmpOrderType,_tmpPayModel,_tmpAutoSettle,_tmpPayTimeoutMin,_tmpCreateBy,_tmpCreateTime,_tmpAutoReceiving,_tmpDeptId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<OrderFlowConfigEntity> getByIds(final List<Long> ids, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM order_flow_config WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // The argument count is the list size plus one for the shopId, and it must match the number of
    // placeholders in the SQL.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : ids) {
      // A null element binds NULL, which never equals any id, so it adds no rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // shopId always takes the last slot, index size + 1, after all the ids; for two ids it lands
    // at index 3.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrderType = CursorUtil.getColumnIndexOrThrow(_cursor, "order_type");
      final int _cursorIndexOfPayModel = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_model");
      final int _cursorIndexOfAutoSettle = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_settle");
      final int _cursorIndexOfPayTimeoutMin = CursorUtil.getColumnIndexOrThrow(_cursor, "pay_timeout_min");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfAutoReceiving = CursorUtil.getColumnIndexOrThrow(_cursor, "auto_receiving");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      // With no ORDER BY, the rows come back in an order the SQL does not fix, not in the order of
      // ids. A repeated id in the list still yields its row only once.
      final List<OrderFlowConfigEntity> _result = new ArrayList<OrderFlowConfigEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderFlowConfigEntity _item_1;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpOrderType;
        if (_cursor.isNull(_cursorIndexOfOrderType)) {
          _tmpOrderType = null;
        } else {
          _tmpOrderType = _cursor.getString(_cursorIndexOfOrderType);
        }
        final String _tmpPayModel;
        if (_cursor.isNull(_cursorIndexOfPayModel)) {
          _tmpPayModel = null;
        } else {
          _tmpPayModel = _cursor.getString(_cursorIndexOfPayModel);
        }
        final Boolean _tmpAutoSettle;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfAutoSettle)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfAutoSettle);
        }
        if (_tmp == null) {
          _tmpAutoSettle = null;
        } else {
          _tmpAutoSettle = _tmp != 0;
        }
        final Integer _tmpPayTimeoutMin;
        if (_cursor.isNull(_cursorIndexOfPayTimeoutMin)) {
          _tmpPayTimeoutMin = null;
        } else {
          _tmpPayTimeoutMin = _cursor.getInt(_cursorIndexOfPayTimeoutMin);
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
        final Boolean _tmpAutoReceiving;
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfAutoReceiving)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfAutoReceiving);
        }
        if (_tmp_1 == null) {
          _tmpAutoReceiving = null;
        } else {
          _tmpAutoReceiving = _tmp_1 != 0;
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        _item_1 = new OrderFlowConfigEntity(_tmpId,_tmpOrderType,_tmpPayModel,_tmpAutoSettle,_tmpPayTimeoutMin,_tmpCreateBy,_tmpCreateTime,_tmpAutoReceiving,_tmpDeptId);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports that this DAO uses no type converters; Boolean columns are converted inline in the
  // methods above.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
