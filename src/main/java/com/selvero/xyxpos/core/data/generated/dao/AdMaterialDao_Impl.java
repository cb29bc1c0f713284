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
import androidx.sqlite.db.SupportSQLiteStatement;
import com.selvero.xyxpos.core.data.ad.AdMaterialEntity;
import java.lang.Boolean;
import java.lang.Class;
import java.lang.Integer;
import java.lang.Long;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation"})
public final class AdMaterialDao_Impl implements AdMaterialDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AdMaterialEntity> __insertionAdapterOfAdMaterialEntity;

  private final EntityDeletionOrUpdateAdapter<AdMaterialEntity> __deletionAdapterOfAdMaterialEntity;

  private final EntityDeletionOrUpdateAdapter<AdMaterialEntity> __updateAdapterOfAdMaterialEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByShopId;

  public AdMaterialDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdMaterialEntity = new EntityInsertionAdapter<AdMaterialEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `ad_material` (`id`,`planId`,`name`,`type`,`url`,`thumbnailUrl`,`duration`,`linkType`,`linkUrl`,`linkParam`,`sortOrder`,`status`,`deptId`,`positionCode`,`createBy`,`createTime`,`updateBy`,`updateTime`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AdMaterialEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getPlanId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getPlanId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getType());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getUrl());
        }
        if (entity.getThumbnailUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getThumbnailUrl());
        }
        if (entity.getDuration() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDuration());
        }
        if (entity.getLinkType() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLinkType());
        }
        if (entity.getLinkUrl() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getLinkUrl());
        }
        if (entity.getLinkParam() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getLinkParam());
        }
        if (entity.getSortOrder() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getSortOrder());
        }
        final Integer _tmp = entity.getStatus() == null ? null : (entity.getStatus() ? 1 : 0);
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
        if (entity.getPositionCode() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPositionCode());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getUpdateTime());
        }
      }
    };
    this.__deletionAdapterOfAdMaterialEntity = new EntityDeletionOrUpdateAdapter<AdMaterialEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `ad_material` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AdMaterialEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.__updateAdapterOfAdMaterialEntity = new EntityDeletionOrUpdateAdapter<AdMaterialEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "UPDATE OR ABORT `ad_material` SET `id` = ?,`planId` = ?,`name` = ?,`type` = ?,`url` = ?,`thumbnailUrl` = ?,`duration` = ?,`linkType` = ?,`linkUrl` = ?,`linkParam` = ?,`sortOrder` = ?,`status` = ?,`deptId` = ?,`positionCode` = ?,`createBy` = ?,`createTime` = ?,`updateBy` = ?,`updateTime` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final AdMaterialEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getPlanId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getPlanId());
        }
        if (entity.getName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getName());
        }
        if (entity.getType() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getType());
        }
        if (entity.getUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getUrl());
        }
        if (entity.getThumbnailUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getThumbnailUrl());
        }
        if (entity.getDuration() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getDuration());
        }
        if (entity.getLinkType() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getLinkType());
        }
        if (entity.getLinkUrl() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getLinkUrl());
        }
        if (entity.getLinkParam() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getLinkParam());
        }
        if (entity.getSortOrder() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getSortOrder());
        }
        final Integer _tmp = entity.getStatus() == null ? null : (entity.getStatus() ? 1 : 0);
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
        if (entity.getPositionCode() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getPositionCode());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.getUpdateTime());
        }
        statement.bindLong(19, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteByShopId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM ad_material WHERE deptId = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<AdMaterialEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAdMaterialEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll(final List<AdMaterialEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAdMaterialEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AdMaterialEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfAdMaterialEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AdMaterialEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfAdMaterialEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByShopId(final long shopId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByShopId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, shopId);
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteByShopId.release(_stmt);
    }
  }

  @Override
  public List<AdMaterialEntity> getAll(final long shopId) {
    final String _sql = "SELECT * FROM ad_material WHERE deptId = ? ORDER BY sortOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfLinkType = CursorUtil.getColumnIndexOrThrow(_cursor, "linkType");
      final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
      final int _cursorIndexOfLinkParam = CursorUtil.getColumnIndexOrThrow(_cursor, "linkParam");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfPositionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "positionCode");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final List<AdMaterialEntity> _result = new ArrayList<AdMaterialEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AdMaterialEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpPlanId;
        if (_cursor.isNull(_cursorIndexOfPlanId)) {
          _tmpPlanId = null;
        } else {
          _tmpPlanId = _cursor.getLong(_cursorIndexOfPlanId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpThumbnailUrl;
        if (_cursor.isNull(_cursorIndexOfThumbnailUrl)) {
          _tmpThumbnailUrl = null;
        } else {
          _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        }
        final Integer _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        }
        final String _tmpLinkType;
        if (_cursor.isNull(_cursorIndexOfLinkType)) {
          _tmpLinkType = null;
        } else {
          _tmpLinkType = _cursor.getString(_cursorIndexOfLinkType);
        }
        final String _tmpLinkUrl;
        if (_cursor.isNull(_cursorIndexOfLinkUrl)) {
          _tmpLinkUrl = null;
        } else {
          _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
        }
        final String _tmpLinkParam;
        if (_cursor.isNull(_cursorIndexOfLinkParam)) {
          _tmpLinkParam = null;
        } else {
          _tmpLinkParam = _cursor.getString(_cursorIndexOfLinkParam);
        }
        final Integer _tmpSortOrder;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmpSortOrder = null;
        } else {
          _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpPositionCode;
        if (_cursor.isNull(_cursorIndexOfPositionCode)) {
          _tmpPositionCode = null;
        } else {
          _tmpPositionCode = _cursor.getString(_cursorIndexOfPositionCode);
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
        _item = new AdMaterialEntity(_tmpId,_tmpPlanId,_tmpName,_tmpType,_tmpUrl,_tmpThumbnailUrl,_tmpDuration,_tmpLinkType,_tmpLinkUrl,_tmpLinkParam,_tmpSortOrder,_tmpStatus,_tmpDeptId,_tmpPositionCode,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AdMaterialEntity> getByPlanId(final long planId, final long shopId) {
    final String _sql = "SELECT * FROM ad_material WHERE deptId = ? AND planId = ? AND status = 1 ORDER BY sortOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, shopId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, planId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfPlanId = CursorUtil.getColumnIndexOrThrow(_cursor, "planId");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "url");
      final int _cursorIndexOfThumbnailUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnailUrl");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfLinkType = CursorUtil.getColumnIndexOrThrow(_cursor, "linkType");
      final int _cursorIndexOfLinkUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "linkUrl");
      final int _cursorIndexOfLinkParam = CursorUtil.getColumnIndexOrThrow(_cursor, "linkParam");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "deptId");
      final int _cursorIndexOfPositionCode = CursorUtil.getColumnIndexOrThrow(_cursor, "positionCode");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "createBy");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "updateBy");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "updateTime");
      final List<AdMaterialEntity> _result = new ArrayList<AdMaterialEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AdMaterialEntity _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmpPlanId;
        if (_cursor.isNull(_cursorIndexOfPlanId)) {
          _tmpPlanId = null;
        } else {
          _tmpPlanId = _cursor.getLong(_cursorIndexOfPlanId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final String _tmpType;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmpType = null;
        } else {
          _tmpType = _cursor.getString(_cursorIndexOfType);
        }
        final String _tmpUrl;
        if (_cursor.isNull(_cursorIndexOfUrl)) {
          _tmpUrl = null;
        } else {
          _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        }
        final String _tmpThumbnailUrl;
        if (_cursor.isNull(_cursorIndexOfThumbnailUrl)) {
          _tmpThumbnailUrl = null;
        } else {
          _tmpThumbnailUrl = _cursor.getString(_cursorIndexOfThumbnailUrl);
        }
        final Integer _tmpDuration;
        if (_cursor.isNull(_cursorIndexOfDuration)) {
          _tmpDuration = null;
        } else {
          _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        }
        final String _tmpLinkType;
        if (_cursor.isNull(_cursorIndexOfLinkType)) {
          _tmpLinkType = null;
        } else {
          _tmpLinkType = _cursor.getString(_cursorIndexOfLinkType);
        }
        final String _tmpLinkUrl;
        if (_cursor.isNull(_cursorIndexOfLinkUrl)) {
          _tmpLinkUrl = null;
        } else {
          _tmpLinkUrl = _cursor.getString(_cursorIndexOfLinkUrl);
        }
        final String _tmpLinkParam;
        if (_cursor.isNull(_cursorIndexOfLinkParam)) {
          _tmpLinkParam = null;
        } else {
          _tmpLinkParam = _cursor.getString(_cursorIndexOfLinkParam);
        }
        final Integer _tmpSortOrder;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmpSortOrder = null;
        } else {
          _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        }
        final Boolean _tmpStatus;
        final Integer _tmp;
        if (_cursor.isNull(_cursorIndexOfStatus)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getInt(_cursorIndexOfStatus);
        }
        _tmpStatus = _tmp == null ? null : _tmp != 0;
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
        }
        final String _tmpPositionCode;
        if (_cursor.isNull(_cursorIndexOfPositionCode)) {
          _tmpPositionCode = null;
        } else {
          _tmpPositionCode = _cursor.getString(_cursorIndexOfPositionCode);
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
        _item = new AdMaterialEntity(_tmpId,_tmpPlanId,_tmpName,_tmpType,_tmpUrl,_tmpThumbnailUrl,_tmpDuration,_tmpLinkType,_tmpLinkUrl,_tmpLinkParam,_tmpSortOrder,_tmpStatus,_tmpDeptId,_tmpPositionCode,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
