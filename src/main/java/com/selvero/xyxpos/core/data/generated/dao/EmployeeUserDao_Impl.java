/*
 * Maps rows of the employee_user table to EmployeeUserEntity objects and back, over the
 * RoomDatabase passed to the constructor. The constructor prepares one insertion adapter, a delete
 * adapter, an update adapter and two shared delete statements, all of which compile SQL whose
 * 22-column order matches their bind code. The write methods run those inside a transaction that
 * commits only when setTransactionSuccessful is reached before endTransaction. The read methods
 * bind arguments into pooled queries, resolve column positions by name and build one entity per
 * cursor row. Every read except getForeignShopRows is limited to one shop_id, and each method that
 * touches the database first asserts that it is not running under a suspending transaction.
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

import com.selvero.xyxpos.core.data.staff.EmployeeUserEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every field is final and set only in the constructor, so an instance keeps the same database and
 * statement holders for its whole life and shares them across all calls made on it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EmployeeUserDao_Impl implements EmployeeUserDao {
  // The one database that every adapter, shared statement and query here runs against; each
  // transaction that a method begins and ends is opened on this object.
  private final RoomDatabase __db;

  // Writes entities with INSERT OR REPLACE; insert passes it one entity and insertAll passes it a
  // whole list.
  private final EntityInsertionAdapter<EmployeeUserEntity> __insertionAdapterOfEmployeeUserEntity;

  // Deletes one row matched on user_id alone, so the entity's shop_id plays no part in choosing
  // the row.
  private final EntityDeletionOrUpdateAdapter<EmployeeUserEntity> __deletionAdapterOfEmployeeUserEntity;

  // Rewrites all 22 columns of the row whose user_id equals the entity's userId; only update uses
  // it.
  private final EntityDeletionOrUpdateAdapter<EmployeeUserEntity> __updateAdapterOfEmployeeUserEntity;

  // Holds the compiled statement that deletes the rows of one shop so repeated calls can reuse it;
  // deleteAllRows acquires it and releases it again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllRows;

  // Holds the compiled statement that deletes the rows of every shop except one;
  // deleteForeignShopRows acquires it and releases it again.
  private final SharedSQLiteStatement __preparedStmtOfDeleteForeignShopRows;

  // Creates all five statement holders up front, but each SQL string is only read through
  // createQuery once a statement has to be compiled. Fixed SQL that uses a runtime argument count,
  // as in getByIds, cannot be prepared here and is built per call instead.
  public EmployeeUserDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmployeeUserEntity = new EntityInsertionAdapter<EmployeeUserEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE removes any existing row that clashes with the new one on a primary
        // key or unique constraint and writes the new row in its place, so insert also serves as
        // an overwrite. The order of this column list fixes the parameter numbers used by bind
        // below.
        return "INSERT OR REPLACE INTO `employee_user` (`user_id`,`shop_id`,`username`,`lock_flag`,`password_expire_flag`,`phone`,`avatar`,`nickname`,`name`,`short_password`,`email`,`role_id`,`role_name`,`role_code`,`role_desc`,`ds_type`,`ds_scope`,`role_type`,`dept_id`,`support_terminal_codes`,`role_create_by`,`role_create_time`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Parameters are 1-based and follow the column list exactly. userId and shopId are
      // primitives bound with no null branch; each other field is tested first and bound as SQL
      // NULL when absent, since unboxing a null Long or passing null to bindString would throw.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EmployeeUserEntity entity) {
        // Example: an entity with userId 5, shopId 2 and only username "a" set binds 5 at 1, 2 at
        // 2, "a" at 3 and NULL at every position from 4 to 22.
        statement.bindLong(1, entity.getUserId());
        statement.bindLong(2, entity.getShopId());
        if (entity.getUsername() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUsername());
        }
        if (entity.getLockFlag() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLockFlag());
        }
        if (entity.getPasswordExpireFlag() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPasswordExpireFlag());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPhone());
        }
        if (entity.getAvatar() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAvatar());
        }
        if (entity.getNickname() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getNickname());
        }
        if (entity.getName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getName());
        }
        if (entity.getShortPassword() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getShortPassword());
        }
        if (entity.getEmail() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getEmail());
        }
        // role_id is a boxed Long; null becomes SQL NULL, anything else is unboxed and stored as
        // an integer.
        if (entity.getRoleId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getRoleId());
        }
        if (entity.getRoleName() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getRoleName());
        }
        if (entity.getRoleCode() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getRoleCode());
        }
        if (entity.getRoleDesc() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getRoleDesc());
        }
        // ds_type is an Integer that bindLong widens to long; the read methods turn it back into
        // an Integer with getInt.
        if (entity.getDsType() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getDsType());
        }
        if (entity.getDsScope() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getDsScope());
        }
        if (entity.getRoleType() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getRoleType());
        }
        // dept_id is a boxed Long, handled like role_id.
        if (entity.getDeptId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getDeptId());
        }
        if (entity.getSupportTerminalCodes() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getSupportTerminalCodes());
        }
        if (entity.getRoleCreateBy() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getRoleCreateBy());
        }
        if (entity.getRoleCreateTime() == null) {
          statement.bindNull(22);
        } else {
          // role_create_time is bound as text, so whatever string form the entity holds is stored
          // unchanged.
          statement.bindString(22, entity.getRoleCreateTime());
        }
      }
    };
    // Only the entity's userId is read when deleting; the other 21 fields may hold anything.
    this.__deletionAdapterOfEmployeeUserEntity = new EntityDeletionOrUpdateAdapter<EmployeeUserEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A userId with no matching row deletes nothing and raises no error.
        return "DELETE FROM `employee_user` WHERE `user_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EmployeeUserEntity entity) {
        statement.bindLong(1, entity.getUserId());
      }
    };
    // Serves update; its SQL has 23 parameters, one more than the insert, because the key is
    // needed again for the WHERE clause.
    this.__updateAdapterOfEmployeeUserEntity = new EntityDeletionOrUpdateAdapter<EmployeeUserEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR ABORT stops the statement and undoes its own changes if the new values break a
        // constraint, and the exception then reaches the caller. When no row has the given user_id
        // nothing changes and no error is raised.
        return "UPDATE OR ABORT `employee_user` SET `user_id` = ?,`shop_id` = ?,`username` = ?,`lock_flag` = ?,`password_expire_flag` = ?,`phone` = ?,`avatar` = ?,`nickname` = ?,`name` = ?,`short_password` = ?,`email` = ?,`role_id` = ?,`role_name` = ?,`role_code` = ?,`role_desc` = ?,`ds_type` = ?,`ds_scope` = ?,`role_type` = ?,`dept_id` = ?,`support_terminal_codes` = ?,`role_create_by` = ?,`role_create_time` = ? WHERE `user_id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EmployeeUserEntity entity) {
        // Positions 1 to 22 repeat the insert binding in the same order, so a column added to or
        // moved in the SET list must be mirrored here, in the insertion adapter and in every read.
        statement.bindLong(1, entity.getUserId());
        statement.bindLong(2, entity.getShopId());
        if (entity.getUsername() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getUsername());
        }
        if (entity.getLockFlag() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLockFlag());
        }
        if (entity.getPasswordExpireFlag() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getPasswordExpireFlag());
        }
        if (entity.getPhone() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getPhone());
        }
        if (entity.getAvatar() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getAvatar());
        }
        if (entity.getNickname() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getNickname());
        }
        if (entity.getName() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getName());
        }
        if (entity.getShortPassword() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getShortPassword());
        }
        if (entity.getEmail() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getEmail());
        }
        if (entity.getRoleId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getRoleId());
        }
        if (entity.getRoleName() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getRoleName());
        }
        if (entity.getRoleCode() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getRoleCode());
        }
        if (entity.getRoleDesc() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getRoleDesc());
        }
        if (entity.getDsType() == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, entity.getDsType());
        }
        if (entity.getDsScope() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getDsScope());
        }
        if (entity.getRoleType() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getRoleType());
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, entity.getDeptId());
        }
        if (entity.getSupportTerminalCodes() == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.getSupportTerminalCodes());
        }
        if (entity.getRoleCreateBy() == null) {
          statement.bindNull(21);
        } else {
          statement.bindString(21, entity.getRoleCreateBy());
        }
        if (entity.getRoleCreateTime() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getRoleCreateTime());
        }
        // Position 23 feeds the WHERE clause with the same userId bound at position 1, so the SET
        // never moves a row to a different user_id.
        statement.bindLong(23, entity.getUserId());
      }
    };
    this.__preparedStmtOfDeleteAllRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes only rows whose shop_id equals the bound value; rows of every other shop stay in
        // the table.
        final String _query = "DELETE FROM employee_user WHERE shop_id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteForeignShopRows = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The <> test keeps the given shop's rows and removes the rest; a row with a NULL shop_id
        // would match neither this nor an = filter, because any comparison with NULL is never
        // true.
        final String _query = "DELETE FROM employee_user WHERE shop_id <> ?";
        return _query;
      }
    };
  }

  // Writes one entity in a transaction of its own. If the adapter throws, setTransactionSuccessful
  // is skipped and endTransaction in finally rolls the write back.
  @Override
  public void insert(final EmployeeUserEntity user) {
    // Fails fast when the caller runs under a suspending (coroutine) transaction, which this
    // blocking method cannot join.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEmployeeUserEntity.insert(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Writes every entity of the list inside a single transaction, so if one fails none of them is
  // kept. An empty list opens and commits a transaction that changes nothing. When two entities in
  // the list clash on a key, the later one is written last and replaces the earlier.
  @Override
  public void insertAll(final List<EmployeeUserEntity> users) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEmployeeUserEntity.insert(users);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes the row whose user_id equals the entity's userId. handle returns how many rows it
  // removed, but that count is dropped, so a caller cannot tell a hit from a miss.
  @Override
  public void delete(final EmployeeUserEntity user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfEmployeeUserEntity.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the stored row that has the entity's userId. The affected-row count from handle is
  // discarded, so updating a row that does not exist completes quietly with no change.
  @Override
  public void update(final EmployeeUserEntity user) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfEmployeeUserEntity.handle(user);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The shared statement is acquired and bound before the transaction begins and released only
  // after endTransaction, so the holder does not hand it out again while this call is still using
  // it.
  @Override
  public void deleteAllRows(final long currentShopId) {
    __db.assertNotSuspendingTransaction();
    // acquire gives back the cached compiled statement when it is free; the release in finally is
    // what frees it for the next call, so that release must not be removed.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllRows.acquire();
    int _argIndex = 1;
    // The single parameter is the shop id; with currentShopId 4 this runs DELETE FROM
    // employee_user WHERE shop_id = 4.
    _stmt.bindLong(_argIndex, currentShopId);
    __db.beginTransaction();
    try {
      // executeUpdateDelete reports the number of deleted rows, and that number is not used; zero
      // matching rows is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAllRows.release(_stmt);
    }
  }

  // Follows the same acquire, bind, transaction and release order as deleteAllRows, with the
  // opposite filter.
  @Override
  public void deleteForeignShopRows(final long currentShopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteForeignShopRows.acquire();
    int _argIndex = 1;
    // With currentShopId 4, rows of shops 1, 2, 5 and every other id are deleted and only shop 4's
    // rows remain.
    _stmt.bindLong(_argIndex, currentShopId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteForeignShopRows.release(_stmt);
    }
  }

  // Returns the given shop's rows ordered by user_id ascending, and an empty list rather than null
  // when the shop has none. Reads open no transaction of their own.
  @Override
  public List<EmployeeUserEntity> getAll(final long currentShopId) {
    final String _sql = "SELECT * FROM employee_user WHERE shop_id = ? ORDER BY user_id ASC";
    // Takes a pooled query object sized for one argument; the count passed must equal the number
    // of ? in the SQL, and the release in finally returns the object to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentShopId);
    // This assertion runs after binding but before any database access, so no cursor is opened
    // when it throws.
    __db.assertNotSuspendingTransaction();
    // maybeCopy false returns the live cursor rather than an in-memory copy, and the null
    // cancellation signal leaves the query uncancellable; the cursor must be closed, which finally
    // does.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop, so the physical column order
      // behind SELECT * does not matter, and a missing column throws here before any row is read.
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfLockFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_flag");
      final int _cursorIndexOfPasswordExpireFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "password_expire_flag");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfShortPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "short_password");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfRoleId = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      final int _cursorIndexOfRoleName = CursorUtil.getColumnIndexOrThrow(_cursor, "role_name");
      final int _cursorIndexOfRoleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "role_code");
      final int _cursorIndexOfRoleDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "role_desc");
      final int _cursorIndexOfDsType = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_type");
      final int _cursorIndexOfDsScope = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_scope");
      final int _cursorIndexOfRoleType = CursorUtil.getColumnIndexOrThrow(_cursor, "role_type");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfSupportTerminalCodes = CursorUtil.getColumnIndexOrThrow(_cursor, "support_terminal_codes");
      final int _cursorIndexOfRoleCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_by");
      final int _cursorIndexOfRoleCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_time");
      // The list is sized to the cursor's row count so it does not grow while rows are added.
      final List<EmployeeUserEntity> _result = new ArrayList<EmployeeUserEntity>(_cursor.getCount());
      // moveToNext starts before the first row, so each row is visited exactly once and an empty
      // result skips the loop.
      while (_cursor.moveToNext()) {
        final EmployeeUserEntity _item;
        final long _tmpUserId;
        // user_id and shop_id go straight into primitive longs with no isNull check, unlike every
        // other column.
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpUsername;
        // Each nullable column is checked with isNull first, so SQL NULL comes back as Java null,
        // mirroring the null branches used when binding.
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        final String _tmpLockFlag;
        if (_cursor.isNull(_cursorIndexOfLockFlag)) {
          _tmpLockFlag = null;
        } else {
          _tmpLockFlag = _cursor.getString(_cursorIndexOfLockFlag);
        }
        final String _tmpPasswordExpireFlag;
        if (_cursor.isNull(_cursorIndexOfPasswordExpireFlag)) {
          _tmpPasswordExpireFlag = null;
        } else {
          _tmpPasswordExpireFlag = _cursor.getString(_cursorIndexOfPasswordExpireFlag);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        final String _tmpNickname;
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _tmpNickname = null;
        } else {
          _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpShortPassword;
        if (_cursor.isNull(_cursorIndexOfShortPassword)) {
          _tmpShortPassword = null;
        } else {
          _tmpShortPassword = _cursor.getString(_cursorIndexOfShortPassword);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        // role_id is rebuilt as a boxed Long so NULL can survive the round trip.
        final Long _tmpRoleId;
        if (_cursor.isNull(_cursorIndexOfRoleId)) {
          _tmpRoleId = null;
        } else {
          _tmpRoleId = _cursor.getLong(_cursorIndexOfRoleId);
        }
        final String _tmpRoleName;
        if (_cursor.isNull(_cursorIndexOfRoleName)) {
          _tmpRoleName = null;
        } else {
          _tmpRoleName = _cursor.getString(_cursorIndexOfRoleName);
        }
        final String _tmpRoleCode;
        if (_cursor.isNull(_cursorIndexOfRoleCode)) {
          _tmpRoleCode = null;
        } else {
          _tmpRoleCode = _cursor.getString(_cursorIndexOfRoleCode);
        }
        final String _tmpRoleDesc;
        if (_cursor.isNull(_cursorIndexOfRoleDesc)) {
          _tmpRoleDesc = null;
        } else {
          _tmpRoleDesc = _cursor.getString(_cursorIndexOfRoleDesc);
        }
        // ds_type comes back through getInt as an Integer, the counterpart of the bindLong used on
        // write.
        final Integer _tmpDsType;
        if (_cursor.isNull(_cursorIndexOfDsType)) {
          _tmpDsType = null;
        } else {
          _tmpDsType = _cursor.getInt(_cursorIndexOfDsType);
        }
        final String _tmpDsScope;
        if (_cursor.isNull(_cursorIndexOfDsScope)) {
          _tmpDsScope = null;
        } else {
          _tmpDsScope = _cursor.getString(_cursorIndexOfDsScope);
        }
        final String _tmpRoleType;
        if (_cursor.isNull(_cursorIndexOfRoleType)) {
          _tmpRoleType = null;
        } else {
          _tmpRoleType = _cursor.getString(_cursorIndexOfRoleType);
        }
        // dept_id is read as a boxed Long for the same reason as role_id.
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpSupportTerminalCodes;
        if (_cursor.isNull(_cursorIndexOfSupportTerminalCodes)) {
          _tmpSupportTerminalCodes = null;
        } else {
          _tmpSupportTerminalCodes = _cursor.getString(_cursorIndexOfSupportTerminalCodes);
        }
        final String _tmpRoleCreateBy;
        if (_cursor.isNull(_cursorIndexOfRoleCreateBy)) {
          _tmpRoleCreateBy = null;
        } else {
          _tmpRoleCreateBy = _cursor.getString(_cursorIndexOfRoleCreateBy);
        }
        final String _tmpRoleCreateTime;
        if (_cursor.isNull(_cursorIndexOfRoleCreateTime)) {
          _tmpRoleCreateTime = null;
        } else {
          _tmpRoleCreateTime = _cursor.getString(_cursorIndexOfRoleCreateTime);
        }
        // The constructor takes all 22 values in column order; since many are Strings, swapping
        // two arguments would still compile but would put data in the wrong fields.
        _item = new EmployeeUserEntity(_tmpUserId,_tmpShopId,_tmpUsername,_tmpLockFlag,_tmpPasswordExpireFlag,_tmpPhone,_tmpAvatar,_tmpNickname,_tmpName,_tmpShortPassword,_tmpEmail,_tmpRoleId,_tmpRoleName,_tmpRoleCode,_tmpRoleDesc,_tmpDsType,_tmpDsScope,_tmpRoleType,_tmpDeptId,_tmpSupportTerminalCodes,_tmpRoleCreateBy,_tmpRoleCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query object is released, and neither may be used after
      // this block.
      _cursor.close();
      _statement.release();
    }
  }

  // Both user_id and shop_id must match, so a user id that exists only under another shop yields
  // null. LIMIT 1 stops the scan at the first hit.
  @Override
  public EmployeeUserEntity getById(final long userId, final long currentShopId) {
    final String _sql = "SELECT * FROM employee_user WHERE user_id = ? AND shop_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Arguments are bound in the order their ? appear: getById(8, 3) runs WHERE user_id = 8 AND
    // shop_id = 3.
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, currentShopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfLockFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_flag");
      final int _cursorIndexOfPasswordExpireFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "password_expire_flag");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfShortPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "short_password");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfRoleId = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      final int _cursorIndexOfRoleName = CursorUtil.getColumnIndexOrThrow(_cursor, "role_name");
      final int _cursorIndexOfRoleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "role_code");
      final int _cursorIndexOfRoleDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "role_desc");
      final int _cursorIndexOfDsType = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_type");
      final int _cursorIndexOfDsScope = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_scope");
      final int _cursorIndexOfRoleType = CursorUtil.getColumnIndexOrThrow(_cursor, "role_type");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfSupportTerminalCodes = CursorUtil.getColumnIndexOrThrow(_cursor, "support_terminal_codes");
      final int _cursorIndexOfRoleCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_by");
      final int _cursorIndexOfRoleCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_time");
      final EmployeeUserEntity _result;
      // moveToFirst is false on an empty result, which takes the else branch and returns null
      // instead of throwing.
      if (_cursor.moveToFirst()) {
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        final String _tmpLockFlag;
        if (_cursor.isNull(_cursorIndexOfLockFlag)) {
          _tmpLockFlag = null;
        } else {
          _tmpLockFlag = _cursor.getString(_cursorIndexOfLockFlag);
        }
        final String _tmpPasswordExpireFlag;
        if (_cursor.isNull(_cursorIndexOfPasswordExpireFlag)) {
          _tmpPasswordExpireFlag = null;
        } else {
          _tmpPasswordExpireFlag = _cursor.getString(_cursorIndexOfPasswordExpireFlag);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        final String _tmpNickname;
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _tmpNickname = null;
        } else {
          _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpShortPassword;
        if (_cursor.isNull(_cursorIndexOfShortPassword)) {
          _tmpShortPassword = null;
        } else {
          _tmpShortPassword = _cursor.getString(_cursorIndexOfShortPassword);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final Long _tmpRoleId;
        if (_cursor.isNull(_cursorIndexOfRoleId)) {
          _tmpRoleId = null;
        } else {
          _tmpRoleId = _cursor.getLong(_cursorIndexOfRoleId);
        }
        final String _tmpRoleName;
        if (_cursor.isNull(_cursorIndexOfRoleName)) {
          _tmpRoleName = null;
        } else {
          _tmpRoleName = _cursor.getString(_cursorIndexOfRoleName);
        }
        final String _tmpRoleCode;
        if (_cursor.isNull(_cursorIndexOfRoleCode)) {
          _tmpRoleCode = null;
        } else {
          _tmpRoleCode = _cursor.getString(_cursorIndexOfRoleCode);
        }
        final String _tmpRoleDesc;
        if (_cursor.isNull(_cursorIndexOfRoleDesc)) {
          _tmpRoleDesc = null;
        } else {
          _tmpRoleDesc = _cursor.getString(_cursorIndexOfRoleDesc);
        }
        final Integer _tmpDsType;
        if (_cursor.isNull(_cursorIndexOfDsType)) {
          _tmpDsType = null;
        } else {
          _tmpDsType = _cursor.getInt(_cursorIndexOfDsType);
        }
        final String _tmpDsScope;
        if (_cursor.isNull(_cursorIndexOfDsScope)) {
          _tmpDsScope = null;
        } else {
          _tmpDsScope = _cursor.getString(_cursorIndexOfDsScope);
        }
        final String _tmpRoleType;
        if (_cursor.isNull(_cursorIndexOfRoleType)) {
          _tmpRoleType = null;
        } else {
          _tmpRoleType = _cursor.getString(_cursorIndexOfRoleType);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpSupportTerminalCodes;
        if (_cursor.isNull(_cursorIndexOfSupportTerminalCodes)) {
          _tmpSupportTerminalCodes = null;
        } else {
          _tmpSupportTerminalCodes = _cursor.getString(_cursorIndexOfSupportTerminalCodes);
        }
        final String _tmpRoleCreateBy;
        if (_cursor.isNull(_cursorIndexOfRoleCreateBy)) {
          _tmpRoleCreateBy = null;
        } else {
          _tmpRoleCreateBy = _cursor.getString(_cursorIndexOfRoleCreateBy);
        }
        final String _tmpRoleCreateTime;
        if (_cursor.isNull(_cursorIndexOfRoleCreateTime)) {
          _tmpRoleCreateTime = null;
        } else {
          _tmpRoleCreateTime = _cursor.getString(_cursorIndexOfRoleCreateTime);
        }
        // The single row is mapped field by field exactly as in getAll's loop.
        _result = new EmployeeUserEntity(_tmpUserId,_tmpShopId,_tmpUsername,_tmpLockFlag,_tmpPasswordExpireFlag,_tmpPhone,_tmpAvatar,_tmpNickname,_tmpName,_tmpShortPassword,_tmpEmail,_tmpRoleId,_tmpRoleName,_tmpRoleCode,_tmpRoleDesc,_tmpDsType,_tmpDsScope,_tmpRoleType,_tmpDeptId,_tmpSupportTerminalCodes,_tmpRoleCreateBy,_tmpRoleCreateTime);
      } else {
        // null is the only signal for "no such user in this shop", so callers must check for it.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // The SQL is built per call because the number of placeholders depends on the list size; rows
  // come back in no fixed order, since the query has no ORDER BY.
  @Override
  public List<EmployeeUserEntity> getByIds(final List<Long> userIds, final long currentShopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM employee_user WHERE user_id IN (");
    // userIds must not be null, because size() is called on it before anything else.
    final int _inputSize = userIds.size();
    // Adds one comma-separated ? per id: for userIds [7, 9] the SQL becomes SELECT * FROM
    // employee_user WHERE user_id IN (?,?) AND shop_id = ?.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND shop_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // One argument per id plus one for the shop; the [7, 9] example needs 3. A very long list can
    // exceed SQLite's limit on bound parameters and make the query fail.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Ids are bound from position 1 in list order; a null element is bound as NULL, which matches
    // no row since comparisons with NULL are never true.
    for (Long _item : userIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // The shop id goes last, at position size + 1, because its ? comes after the IN list in the
    // SQL; in the [7, 9] example it is position 3.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, currentShopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfLockFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_flag");
      final int _cursorIndexOfPasswordExpireFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "password_expire_flag");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfShortPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "short_password");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfRoleId = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      final int _cursorIndexOfRoleName = CursorUtil.getColumnIndexOrThrow(_cursor, "role_name");
      final int _cursorIndexOfRoleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "role_code");
      final int _cursorIndexOfRoleDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "role_desc");
      final int _cursorIndexOfDsType = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_type");
      final int _cursorIndexOfDsScope = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_scope");
      final int _cursorIndexOfRoleType = CursorUtil.getColumnIndexOrThrow(_cursor, "role_type");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfSupportTerminalCodes = CursorUtil.getColumnIndexOrThrow(_cursor, "support_terminal_codes");
      final int _cursorIndexOfRoleCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_by");
      final int _cursorIndexOfRoleCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_time");
      // IN yields each matching row once, so a duplicated id in the input does not duplicate it in
      // the result, and ids with no row in this shop are simply absent.
      final List<EmployeeUserEntity> _result = new ArrayList<EmployeeUserEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        // Named _item_1 because _item is already taken by the loop variable over userIds above.
        final EmployeeUserEntity _item_1;
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        final String _tmpLockFlag;
        if (_cursor.isNull(_cursorIndexOfLockFlag)) {
          _tmpLockFlag = null;
        } else {
          _tmpLockFlag = _cursor.getString(_cursorIndexOfLockFlag);
        }
        final String _tmpPasswordExpireFlag;
        if (_cursor.isNull(_cursorIndexOfPasswordExpireFlag)) {
          _tmpPasswordExpireFlag = null;
        } else {
          _tmpPasswordExpireFlag = _cursor.getString(_cursorIndexOfPasswordExpireFlag);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        final String _tmpNickname;
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _tmpNickname = null;
        } else {
          _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpShortPassword;
        if (_cursor.isNull(_cursorIndexOfShortPassword)) {
          _tmpShortPassword = null;
        } else {
          _tmpShortPassword = _cursor.getString(_cursorIndexOfShortPassword);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final Long _tmpRoleId;
        if (_cursor.isNull(_cursorIndexOfRoleId)) {
          _tmpRoleId = null;
        } else {
          _tmpRoleId = _cursor.getLong(_cursorIndexOfRoleId);
        }
        final String _tmpRoleName;
        if (_cursor.isNull(_cursorIndexOfRoleName)) {
          _tmpRoleName = null;
        } else {
          _tmpRoleName = _cursor.getString(_cursorIndexOfRoleName);
        }
        final String _tmpRoleCode;
        if (_cursor.isNull(_cursorIndexOfRoleCode)) {
          _tmpRoleCode = null;
        } else {
          _tmpRoleCode = _cursor.getString(_cursorIndexOfRoleCode);
        }
        final String _tmpRoleDesc;
        if (_cursor.isNull(_cursorIndexOfRoleDesc)) {
          _tmpRoleDesc = null;
        } else {
          _tmpRoleDesc = _cursor.getString(_cursorIndexOfRoleDesc);
        }
        final Integer _tmpDsType;
        if (_cursor.isNull(_cursorIndexOfDsType)) {
          _tmpDsType = null;
        } else {
          _tmpDsType = _cursor.getInt(_cursorIndexOfDsType);
        }
        final String _tmpDsScope;
        if (_cursor.isNull(_cursorIndexOfDsScope)) {
          _tmpDsScope = null;
        } else {
          _tmpDsScope = _cursor.getString(_cursorIndexOfDsScope);
        }
        final String _tmpRoleType;
        if (_cursor.isNull(_cursorIndexOfRoleType)) {
          _tmpRoleType = null;
        } else {
          _tmpRoleType = _cursor.getString(_cursorIndexOfRoleType);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpSupportTerminalCodes;
        if (_cursor.isNull(_cursorIndexOfSupportTerminalCodes)) {
          _tmpSupportTerminalCodes = null;
        } else {
          _tmpSupportTerminalCodes = _cursor.getString(_cursorIndexOfSupportTerminalCodes);
        }
        final String _tmpRoleCreateBy;
        if (_cursor.isNull(_cursorIndexOfRoleCreateBy)) {
          _tmpRoleCreateBy = null;
        } else {
          _tmpRoleCreateBy = _cursor.getString(_cursorIndexOfRoleCreateBy);
        }
        final String _tmpRoleCreateTime;
        if (_cursor.isNull(_cursorIndexOfRoleCreateTime)) {
          _tmpRoleCreateTime = null;
        } else {
          _tmpRoleCreateTime = _cursor.getString(_cursorIndexOfRoleCreateTime);
        }
        // Each entity is built from the current row before moveToNext advances the cursor.
        _item_1 = new EmployeeUserEntity(_tmpUserId,_tmpShopId,_tmpUsername,_tmpLockFlag,_tmpPasswordExpireFlag,_tmpPhone,_tmpAvatar,_tmpNickname,_tmpName,_tmpShortPassword,_tmpEmail,_tmpRoleId,_tmpRoleName,_tmpRoleCode,_tmpRoleDesc,_tmpDsType,_tmpDsScope,_tmpRoleType,_tmpDeptId,_tmpSupportTerminalCodes,_tmpRoleCreateBy,_tmpRoleCreateTime);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Finds one user of the given shop whose id, username, name or nickname equals the reference
  // string. If several rows match, which one LIMIT 1 returns is not fixed by the query, since it
  // has no ORDER BY.
  @Override
  public EmployeeUserEntity getByAuditReference(final String reference, final long currentShopId) {
    // CAST(user_id AS TEXT) lets a numeric id match as text: reference "42" finds user_id 42 as
    // well as any row whose username, name or nickname is "42". Comparisons are exact, so "042"
    // does not match 42.
    final String _sql = "SELECT * FROM employee_user WHERE shop_id = ? AND (CAST(user_id AS TEXT) = ? OR username = ? OR name = ? OR nickname = ?) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    // The shop id is parameter 1 because its ? comes first in the WHERE clause.
    _statement.bindLong(_argIndex, currentShopId);
    _argIndex = 2;
    // Each of the four ? after the shop id needs its own binding even though they all take the
    // same reference.
    if (reference == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reference);
    }
    _argIndex = 3;
    // A null reference binds NULL at every position, and since = with NULL is never true, the
    // query then finds nothing and the method returns null.
    if (reference == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reference);
    }
    _argIndex = 4;
    if (reference == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reference);
    }
    _argIndex = 5;
    if (reference == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, reference);
    }
    // Only after all five parameters are bound does the call check the transaction context and
    // query.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfLockFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_flag");
      final int _cursorIndexOfPasswordExpireFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "password_expire_flag");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfShortPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "short_password");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfRoleId = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      final int _cursorIndexOfRoleName = CursorUtil.getColumnIndexOrThrow(_cursor, "role_name");
      final int _cursorIndexOfRoleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "role_code");
      final int _cursorIndexOfRoleDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "role_desc");
      final int _cursorIndexOfDsType = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_type");
      final int _cursorIndexOfDsScope = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_scope");
      final int _cursorIndexOfRoleType = CursorUtil.getColumnIndexOrThrow(_cursor, "role_type");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfSupportTerminalCodes = CursorUtil.getColumnIndexOrThrow(_cursor, "support_terminal_codes");
      final int _cursorIndexOfRoleCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_by");
      final int _cursorIndexOfRoleCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_time");
      final EmployeeUserEntity _result;
      // Either the first matching row is mapped or, when none matched, the result stays null.
      if (_cursor.moveToFirst()) {
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        final String _tmpLockFlag;
        if (_cursor.isNull(_cursorIndexOfLockFlag)) {
          _tmpLockFlag = null;
        } else {
          _tmpLockFlag = _cursor.getString(_cursorIndexOfLockFlag);
        }
        final String _tmpPasswordExpireFlag;
        if (_cursor.isNull(_cursorIndexOfPasswordExpireFlag)) {
          _tmpPasswordExpireFlag = null;
        } else {
          _tmpPasswordExpireFlag = _cursor.getString(_cursorIndexOfPasswordExpireFlag);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        final String _tmpNickname;
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _tmpNickname = null;
        } else {
          _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpShortPassword;
        if (_cursor.isNull(_cursorIndexOfShortPassword)) {
          _tmpShortPassword = null;
        } else {
          _tmpShortPassword = _cursor.getString(_cursorIndexOfShortPassword);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final Long _tmpRoleId;
        if (_cursor.isNull(_cursorIndexOfRoleId)) {
          _tmpRoleId = null;
        } else {
          _tmpRoleId = _cursor.getLong(_cursorIndexOfRoleId);
        }
        final String _tmpRoleName;
        if (_cursor.isNull(_cursorIndexOfRoleName)) {
          _tmpRoleName = null;
        } else {
          _tmpRoleName = _cursor.getString(_cursorIndexOfRoleName);
        }
        final String _tmpRoleCode;
        if (_cursor.isNull(_cursorIndexOfRoleCode)) {
          _tmpRoleCode = null;
        } else {
          _tmpRoleCode = _cursor.getString(_cursorIndexOfRoleCode);
        }
        final String _tmpRoleDesc;
        if (_cursor.isNull(_cursorIndexOfRoleDesc)) {
          _tmpRoleDesc = null;
        } else {
          _tmpRoleDesc = _cursor.getString(_cursorIndexOfRoleDesc);
        }
        final Integer _tmpDsType;
        if (_cursor.isNull(_cursorIndexOfDsType)) {
          _tmpDsType = null;
        } else {
          _tmpDsType = _cursor.getInt(_cursorIndexOfDsType);
        }
        final String _tmpDsScope;
        if (_cursor.isNull(_cursorIndexOfDsScope)) {
          _tmpDsScope = null;
        } else {
          _tmpDsScope = _cursor.getString(_cursorIndexOfDsScope);
        }
        final String _tmpRoleType;
        if (_cursor.isNull(_cursorIndexOfRoleType)) {
          _tmpRoleType = null;
        } else {
          _tmpRoleType = _cursor.getString(_cursorIndexOfRoleType);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpSupportTerminalCodes;
        if (_cursor.isNull(_cursorIndexOfSupportTerminalCodes)) {
          _tmpSupportTerminalCodes = null;
        } else {
          _tmpSupportTerminalCodes = _cursor.getString(_cursorIndexOfSupportTerminalCodes);
        }
        final String _tmpRoleCreateBy;
        if (_cursor.isNull(_cursorIndexOfRoleCreateBy)) {
          _tmpRoleCreateBy = null;
        } else {
          _tmpRoleCreateBy = _cursor.getString(_cursorIndexOfRoleCreateBy);
        }
        final String _tmpRoleCreateTime;
        if (_cursor.isNull(_cursorIndexOfRoleCreateTime)) {
          _tmpRoleCreateTime = null;
        } else {
          _tmpRoleCreateTime = _cursor.getString(_cursorIndexOfRoleCreateTime);
        }
        // The entity is rebuilt in full, so callers get every stored field even though only four
        // of them took part in the match.
        _result = new EmployeeUserEntity(_tmpUserId,_tmpShopId,_tmpUsername,_tmpLockFlag,_tmpPasswordExpireFlag,_tmpPhone,_tmpAvatar,_tmpNickname,_tmpName,_tmpShortPassword,_tmpEmail,_tmpRoleId,_tmpRoleName,_tmpRoleCode,_tmpRoleDesc,_tmpDsType,_tmpDsScope,_tmpRoleType,_tmpDeptId,_tmpSupportTerminalCodes,_tmpRoleCreateBy,_tmpRoleCreateTime);
      } else {
        // null means no user of this shop matched any of the four fields.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns every row whose shop_id differs from the given one, in no fixed order, since the query
  // has no ORDER BY; it is the read-side counterpart of deleteForeignShopRows.
  @Override
  public List<EmployeeUserEntity> getForeignShopRows(final long currentShopId) {
    final String _sql = "SELECT * FROM employee_user WHERE shop_id <> ?";
    // One argument, the shop to exclude; with currentShopId 4, rows of every shop but 4 come back.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, currentShopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfShopId = CursorUtil.getColumnIndexOrThrow(_cursor, "shop_id");
      final int _cursorIndexOfUsername = CursorUtil.getColumnIndexOrThrow(_cursor, "username");
      final int _cursorIndexOfLockFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "lock_flag");
      final int _cursorIndexOfPasswordExpireFlag = CursorUtil.getColumnIndexOrThrow(_cursor, "password_expire_flag");
      final int _cursorIndexOfPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "phone");
      final int _cursorIndexOfAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfNickname = CursorUtil.getColumnIndexOrThrow(_cursor, "nickname");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfShortPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "short_password");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfRoleId = CursorUtil.getColumnIndexOrThrow(_cursor, "role_id");
      final int _cursorIndexOfRoleName = CursorUtil.getColumnIndexOrThrow(_cursor, "role_name");
      final int _cursorIndexOfRoleCode = CursorUtil.getColumnIndexOrThrow(_cursor, "role_code");
      final int _cursorIndexOfRoleDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "role_desc");
      final int _cursorIndexOfDsType = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_type");
      final int _cursorIndexOfDsScope = CursorUtil.getColumnIndexOrThrow(_cursor, "ds_scope");
      final int _cursorIndexOfRoleType = CursorUtil.getColumnIndexOrThrow(_cursor, "role_type");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfSupportTerminalCodes = CursorUtil.getColumnIndexOrThrow(_cursor, "support_terminal_codes");
      final int _cursorIndexOfRoleCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_by");
      final int _cursorIndexOfRoleCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "role_create_time");
      // An empty list, not null, is returned when every stored row belongs to the given shop.
      final List<EmployeeUserEntity> _result = new ArrayList<EmployeeUserEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EmployeeUserEntity _item;
        final long _tmpUserId;
        _tmpUserId = _cursor.getLong(_cursorIndexOfUserId);
        final long _tmpShopId;
        _tmpShopId = _cursor.getLong(_cursorIndexOfShopId);
        final String _tmpUsername;
        if (_cursor.isNull(_cursorIndexOfUsername)) {
          _tmpUsername = null;
        } else {
          _tmpUsername = _cursor.getString(_cursorIndexOfUsername);
        }
        final String _tmpLockFlag;
        if (_cursor.isNull(_cursorIndexOfLockFlag)) {
          _tmpLockFlag = null;
        } else {
          _tmpLockFlag = _cursor.getString(_cursorIndexOfLockFlag);
        }
        final String _tmpPasswordExpireFlag;
        if (_cursor.isNull(_cursorIndexOfPasswordExpireFlag)) {
          _tmpPasswordExpireFlag = null;
        } else {
          _tmpPasswordExpireFlag = _cursor.getString(_cursorIndexOfPasswordExpireFlag);
        }
        final String _tmpPhone;
        if (_cursor.isNull(_cursorIndexOfPhone)) {
          _tmpPhone = null;
        } else {
          _tmpPhone = _cursor.getString(_cursorIndexOfPhone);
        }
        final String _tmpAvatar;
        if (_cursor.isNull(_cursorIndexOfAvatar)) {
          _tmpAvatar = null;
        } else {
          _tmpAvatar = _cursor.getString(_cursorIndexOfAvatar);
        }
        final String _tmpNickname;
        if (_cursor.isNull(_cursorIndexOfNickname)) {
          _tmpNickname = null;
        } else {
          _tmpNickname = _cursor.getString(_cursorIndexOfNickname);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpShortPassword;
        if (_cursor.isNull(_cursorIndexOfShortPassword)) {
          _tmpShortPassword = null;
        } else {
          _tmpShortPassword = _cursor.getString(_cursorIndexOfShortPassword);
        }
        final String _tmpEmail;
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _tmpEmail = null;
        } else {
          _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        }
        final Long _tmpRoleId;
        if (_cursor.isNull(_cursorIndexOfRoleId)) {
          _tmpRoleId = null;
        } else {
          _tmpRoleId = _cursor.getLong(_cursorIndexOfRoleId);
        }
        final String _tmpRoleName;
        if (_cursor.isNull(_cursorIndexOfRoleName)) {
          _tmpRoleName = null;
        } else {
          _tmpRoleName = _cursor.getString(_cursorIndexOfRoleName);
        }
        final String _tmpRoleCode;
        if (_cursor.isNull(_cursorIndexOfRoleCode)) {
          _tmpRoleCode = null;
        } else {
          _tmpRoleCode = _cursor.getString(_cursorIndexOfRoleCode);
        }
        final String _tmpRoleDesc;
        if (_cursor.isNull(_cursorIndexOfRoleDesc)) {
          _tmpRoleDesc = null;
        } else {
          _tmpRoleDesc = _cursor.getString(_cursorIndexOfRoleDesc);
        }
        final Integer _tmpDsType;
        if (_cursor.isNull(_cursorIndexOfDsType)) {
          _tmpDsType = null;
        } else {
          _tmpDsType = _cursor.getInt(_cursorIndexOfDsType);
        }
        final String _tmpDsScope;
        if (_cursor.isNull(_cursorIndexOfDsScope)) {
          _tmpDsScope = null;
        } else {
          _tmpDsScope = _cursor.getString(_cursorIndexOfDsScope);
        }
        final String _tmpRoleType;
        if (_cursor.isNull(_cursorIndexOfRoleType)) {
          _tmpRoleType = null;
        } else {
          _tmpRoleType = _cursor.getString(_cursorIndexOfRoleType);
        }
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpSupportTerminalCodes;
        if (_cursor.isNull(_cursorIndexOfSupportTerminalCodes)) {
          _tmpSupportTerminalCodes = null;
        } else {
          _tmpSupportTerminalCodes = _cursor.getString(_cursorIndexOfSupportTerminalCodes);
        }
        final String _tmpRoleCreateBy;
        if (_cursor.isNull(_cursorIndexOfRoleCreateBy)) {
          _tmpRoleCreateBy = null;
        } else {
          _tmpRoleCreateBy = _cursor.getString(_cursorIndexOfRoleCreateBy);
        }
        final String _tmpRoleCreateTime;
        if (_cursor.isNull(_cursorIndexOfRoleCreateTime)) {
          _tmpRoleCreateTime = null;
        } else {
          _tmpRoleCreateTime = _cursor.getString(_cursorIndexOfRoleCreateTime);
        }
        // Same column-to-constructor mapping as the other reads, so the entity's field order
        // constrains this line too.
        _item = new EmployeeUserEntity(_tmpUserId,_tmpShopId,_tmpUsername,_tmpLockFlag,_tmpPasswordExpireFlag,_tmpPhone,_tmpAvatar,_tmpNickname,_tmpName,_tmpShortPassword,_tmpEmail,_tmpRoleId,_tmpRoleName,_tmpRoleCode,_tmpRoleDesc,_tmpDsType,_tmpDsScope,_tmpRoleType,_tmpDeptId,_tmpSupportTerminalCodes,_tmpRoleCreateBy,_tmpRoleCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed whether mapping finished or threw part way through.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every column maps to long, int or String, or their boxed forms,
  // all of which bind and read without any TypeConverter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
