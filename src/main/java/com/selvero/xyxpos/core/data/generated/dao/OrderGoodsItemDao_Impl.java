/*
 * Reads and writes order goods item rows in the order_goods_item table through Room, turning each
 * OrderGoodsItemEntity into 55 bound columns and back again. Writes go through three adapters and
 * one shared delete statement, all built in the constructor. Each write runs inside a database
 * transaction that commits only when its statement finishes without throwing. Reads bind their
 * filters into a pooled query and map each cursor row column by column into a new entity. Every
 * read and both bulk deletes are scoped by a dept_id value passed as shopId, and every read skips
 * items whose parent order_info row is flagged is_deleted = 1.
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

import com.selvero.xyxpos.core.data.db.CoreBigDecimalConverters;
import com.selvero.xyxpos.core.data.order.OrderGoodsItemEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements OrderGoodsItemDao with synchronous calls: each method runs its SQL on the calling
 * thread and returns once the statement or query has finished. Two orders must stay in step. The
 * binders must follow the placeholder order of their SQL. The readers must pass values in the
 * parameter order of the entity constructor. A new column therefore has to be added to the SQL
 * text, to both binders and to every reader and constructor call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class OrderGoodsItemDao_Impl implements OrderGoodsItemDao {
  // Database that every statement, query and transaction in this class runs against. The adapters
  // are built on it too, so their writes join whatever transaction the calling method has begun on
  // it.
  private final RoomDatabase __db;

  // Binds all 55 entity columns into the INSERT OR REPLACE statement. It is used by both insert
  // and insertAll, which differ only in passing one entity or a list.
  private final EntityInsertionAdapter<OrderGoodsItemEntity> __insertionAdapterOfOrderGoodsItemEntity;

  // Converts the eight BigDecimal properties (prices, counts and amounts) to strings on write and
  // back from strings on read. It is called for null values in both directions. Its own null
  // handling therefore decides whether NULL is stored and what a NULL column reads back as.
  private final CoreBigDecimalConverters __coreBigDecimalConverters = new CoreBigDecimalConverters();

  // Deletes a single row matched by the entity's id. No other property of the entity is read.
  private final EntityDeletionOrUpdateAdapter<OrderGoodsItemEntity> __deletionAdapterOfOrderGoodsItemEntity;

  // Rewrites every column of the row whose id equals the entity's id. It is used by update and
  // updateAll.
  private final EntityDeletionOrUpdateAdapter<OrderGoodsItemEntity> __updateAdapterOfOrderGoodsItemEntity;

  // One compiled DELETE for all items of an order within a dept_id. It is reused across
  // deleteByOrderId calls through acquire and release instead of being compiled on each call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByOrderId;

  // Builds the three adapters and the shared delete statement on the given database. Each supplies
  // its SQL text through createQuery, and none of them is executed here.
  public OrderGoodsItemDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter whose createQuery gives the statement text and whose bind fills its 55
    // placeholders from one entity, once for each entity inserted.
    this.__insertionAdapterOfOrderGoodsItemEntity = new EntityInsertionAdapter<OrderGoodsItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Lists 55 columns and 55 placeholders, and placeholder N receives the value bound at
        // index N in bind below. Adding, removing or reordering a column here means renumbering
        // every bind call after it. OR REPLACE makes SQLite delete any existing row that conflicts
        // with the new one on a unique or primary key, then insert. Inserting an entity whose id
        // is already stored (id is the key the delete and update adapters match on) therefore
        // overwrites that row instead of failing.
        return "INSERT OR REPLACE INTO `order_goods_item` (`id`,`detail_id`,`goods_id`,`name`,`category_id`,`code`,`price`,`discount_price`,`vip_price`,`discount_status`,`discount_rate`,`unit_id`,`stall_id`,`has_specification`,`has_ingredient`,`ingredient_limit`,`haspractice`,`required_practice`,`practice_multiple`,`weight_dishes`,`exclusive`,`ingredient_items`,`practice_items`,`remark`,`make_time`,`max_count`,`date_range`,`week_range`,`time_range`,`temp_price_change`,`used_discount`,`min_count`,`increment_count`,`description`,`order_id`,`category_name`,`unit_name`,`serve_meal`,`kdsprocess`,`meal_end_time`,`quantity`,`mealed_count`,`refund_count`,`dept_id`,`create_by`,`create_time`,`update_by`,`update_time`,`cover`,`spec_id`,`practice_amount`,`ingredient_amount`,`rush_status`,`rush_time`,`spec_name`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Each property follows one of two patterns. A null property becomes SQL NULL; a present one
      // is bound as a long or a string. Boxed values are tested for null before they are unboxed,
      // so a null property is stored as NULL rather than raising a NullPointerException.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final OrderGoodsItemEntity entity) {
        // id goes to placeholder 1. A null id is written as NULL, and what the table then stores
        // for id depends on its column declaration.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getDetailId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDetailId());
        }
        if (entity.getGoodsId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getGoodsId());
        }
        // Text properties such as name are bound unchanged with bindString. An empty string is
        // stored as an empty string, which is distinct from the NULL written for a null property.
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCategoryId());
        }
        if (entity.getCode() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCode());
        }
        // BigDecimal properties pass through the converter first. Its String result is what gets
        // bound, and a null result becomes NULL. The stored form is whatever text the converter
        // produces, not a numeric value built here.
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getDiscountPrice());
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getVipPrice());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_2);
        }
        // Boolean properties are stored as integers: true becomes 1, false becomes 0 and null
        // stays NULL, so all three states survive a round trip. The readers turn any nonzero value
        // back into true. A stored 2 therefore reads as true and is written back as 1 on the next
        // update.
        final Integer _tmp_3;
        if (entity.getDiscountStatus() == null) {
          _tmp_3 = null;
        } else {
          // The getter is called twice, once for the null test and once for the value. The ternary
          // unboxes the value only after the test has ruled out null.
          _tmp_3 = entity.getDiscountStatus() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_3);
        }
        // discount_rate is an Integer widened to long for binding. The readers use getInt, so a
        // value written from this Integer comes back unchanged.
        if (entity.getDiscountRate() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDiscountRate());
        }
        if (entity.getUnitId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getUnitId());
        }
        if (entity.getStallId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getStallId());
        }
        final Integer _tmp_4;
        if (entity.getHasSpecification() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = entity.getHasSpecification() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, _tmp_4);
        }
        final Integer _tmp_5;
        if (entity.getHasIngredient() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = entity.getHasIngredient() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _tmp_5);
        }
        final Integer _tmp_6;
        if (entity.getIngredientLimit() == null) {
          _tmp_6 = null;
        } else {
          _tmp_6 = entity.getIngredientLimit() ? 1 : 0;
        }
        if (_tmp_6 == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _tmp_6);
        }
        final Integer _tmp_7;
        if (entity.getHasPractice() == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = entity.getHasPractice() ? 1 : 0;
        }
        if (_tmp_7 == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp_7);
        }
        final Integer _tmp_8;
        if (entity.getRequiredPractice() == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = entity.getRequiredPractice() ? 1 : 0;
        }
        if (_tmp_8 == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _tmp_8);
        }
        final Integer _tmp_9;
        if (entity.getPracticeMultiple() == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = entity.getPracticeMultiple() ? 1 : 0;
        }
        if (_tmp_9 == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp_9);
        }
        final Integer _tmp_10;
        if (entity.getWeightDishes() == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = entity.getWeightDishes() ? 1 : 0;
        }
        if (_tmp_10 == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, _tmp_10);
        }
        final Integer _tmp_11;
        if (entity.getExclusive() == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = entity.getExclusive() ? 1 : 0;
        }
        if (_tmp_11 == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, _tmp_11);
        }
        if (entity.getIngredientItems() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getIngredientItems());
        }
        if (entity.getPracticeItems() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getPracticeItems());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getRemark());
        }
        // make_time is an Integer bound as a long and read back with getInt, unlike create_time
        // and update_time, which are stored as text.
        if (entity.getMakeTime() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getMakeTime());
        }
        if (entity.getMaxCount() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getMaxCount());
        }
        if (entity.getDateRange() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getDateRange());
        }
        if (entity.getWeekRange() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getWeekRange());
        }
        if (entity.getTimeRange() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getTimeRange());
        }
        final Integer _tmp_12;
        if (entity.getTempPriceChange() == null) {
          _tmp_12 = null;
        } else {
          _tmp_12 = entity.getTempPriceChange() ? 1 : 0;
        }
        if (_tmp_12 == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, _tmp_12);
        }
        final Integer _tmp_13;
        if (entity.getUsedDiscount() == null) {
          _tmp_13 = null;
        } else {
          _tmp_13 = entity.getUsedDiscount() ? 1 : 0;
        }
        if (_tmp_13 == null) {
          statement.bindNull(31);
        } else {
          statement.bindLong(31, _tmp_13);
        }
        if (entity.getMinCount() == null) {
          statement.bindNull(32);
        } else {
          statement.bindLong(32, entity.getMinCount());
        }
        if (entity.getIncrementCount() == null) {
          statement.bindNull(33);
        } else {
          statement.bindLong(33, entity.getIncrementCount());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, entity.getDescription());
        }
        // order_id links the item to its order. deleteByOrderId, the order-based reads and every
        // NOT EXISTS check match on it together with dept_id. An item stored with a null order_id
        // is returned by none of the order-based reads, though getById can still find it.
        if (entity.getOrderId() == null) {
          statement.bindNull(35);
        } else {
          statement.bindLong(35, entity.getOrderId());
        }
        if (entity.getCategoryName() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getCategoryName());
        }
        if (entity.getUnitName() == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.getUnitName());
        }
        final Integer _tmp_14;
        if (entity.getServeMeal() == null) {
          _tmp_14 = null;
        } else {
          _tmp_14 = entity.getServeMeal() ? 1 : 0;
        }
        if (_tmp_14 == null) {
          statement.bindNull(38);
        } else {
          statement.bindLong(38, _tmp_14);
        }
        // The column is named kdsprocess without an underscore, as is haspractice. The readers
        // look these names up exactly as written, so renaming either SQL column means changing
        // those lookup strings too.
        if (entity.getKdsProcess() == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, entity.getKdsProcess());
        }
        if (entity.getMealEndTime() == null) {
          statement.bindNull(40);
        } else {
          statement.bindString(40, entity.getMealEndTime());
        }
        // quantity, mealed_count and refund_count are BigDecimal counts. They go through the same
        // converter path as the prices, not through bindLong like max_count and min_count.
        final String _tmp_15 = __coreBigDecimalConverters.fromBigDecimal(entity.getQuantity());
        if (_tmp_15 == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, _tmp_15);
        }
        final String _tmp_16 = __coreBigDecimalConverters.fromBigDecimal(entity.getMealedCount());
        if (_tmp_16 == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, _tmp_16);
        }
        final String _tmp_17 = __coreBigDecimalConverters.fromBigDecimal(entity.getRefundCount());
        if (_tmp_17 == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, _tmp_17);
        }
        // dept_id is the column that the shopId parameters of the reads and bulk deletes are
        // compared with. An item stored with a different or null dept_id is invisible to all of
        // them.
        if (entity.getDeptId() == null) {
          statement.bindNull(44);
        } else {
          statement.bindLong(44, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, entity.getCreateBy());
        }
        // create_time is bound as plain text. Any ordering on it, as in getKdsItemsByOrderIds,
        // compares strings character by character rather than as numbers.
        if (entity.getCreateTime() == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, entity.getUpdateTime());
        }
        if (entity.getCover() == null) {
          statement.bindNull(49);
        } else {
          statement.bindString(49, entity.getCover());
        }
        if (entity.getSpecId() == null) {
          statement.bindNull(50);
        } else {
          statement.bindLong(50, entity.getSpecId());
        }
        final String _tmp_18 = __coreBigDecimalConverters.fromBigDecimal(entity.getPracticeAmount());
        if (_tmp_18 == null) {
          statement.bindNull(51);
        } else {
          statement.bindString(51, _tmp_18);
        }
        final String _tmp_19 = __coreBigDecimalConverters.fromBigDecimal(entity.getIngredientAmount());
        if (_tmp_19 == null) {
          statement.bindNull(52);
        } else {
          statement.bindString(52, _tmp_19);
        }
        final Integer _tmp_20;
        if (entity.getRushStatus() == null) {
          _tmp_20 = null;
        } else {
          _tmp_20 = entity.getRushStatus() ? 1 : 0;
        }
        if (_tmp_20 == null) {
          statement.bindNull(53);
        } else {
          statement.bindLong(53, _tmp_20);
        }
        if (entity.getRushTime() == null) {
          statement.bindNull(54);
        } else {
          statement.bindString(54, entity.getRushTime());
        }
        // spec_name fills placeholder 55, the last column listed in createQuery.
        if (entity.getSpecName() == null) {
          statement.bindNull(55);
        } else {
          statement.bindString(55, entity.getSpecName());
        }
      }
    };
    // Deletion adapter. Its SQL needs only the id, so bind reads nothing else from the entity.
    this.__deletionAdapterOfOrderGoodsItemEntity = new EntityDeletionOrUpdateAdapter<OrderGoodsItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Matches one row by id. With a null id the condition id = NULL is never true in SQL, so
        // nothing is deleted and no error is raised.
        return "DELETE FROM `order_goods_item` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final OrderGoodsItemEntity entity) {
        // This SQL has only one placeholder, so only the id is bound.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
      }
    };
    // Update adapter. It writes all 55 columns of the row whose current id equals the entity's id.
    this.__updateAdapterOfOrderGoodsItemEntity = new EntityDeletionOrUpdateAdapter<OrderGoodsItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Placeholders 1 to 55 follow the same column order as the insert, and placeholder 56 is
        // the WHERE id. SET id = ? receives the same id as the WHERE clause, so the key is
        // rewritten with its own value. OR ABORT makes a constraint violation stop the statement,
        // undo its changes and throw. In update and updateAll that exception also skips
        // setTransactionSuccessful, which rolls back the whole call.
        return "UPDATE OR ABORT `order_goods_item` SET `id` = ?,`detail_id` = ?,`goods_id` = ?,`name` = ?,`category_id` = ?,`code` = ?,`price` = ?,`discount_price` = ?,`vip_price` = ?,`discount_status` = ?,`discount_rate` = ?,`unit_id` = ?,`stall_id` = ?,`has_specification` = ?,`has_ingredient` = ?,`ingredient_limit` = ?,`haspractice` = ?,`required_practice` = ?,`practice_multiple` = ?,`weight_dishes` = ?,`exclusive` = ?,`ingredient_items` = ?,`practice_items` = ?,`remark` = ?,`make_time` = ?,`max_count` = ?,`date_range` = ?,`week_range` = ?,`time_range` = ?,`temp_price_change` = ?,`used_discount` = ?,`min_count` = ?,`increment_count` = ?,`description` = ?,`order_id` = ?,`category_name` = ?,`unit_name` = ?,`serve_meal` = ?,`kdsprocess` = ?,`meal_end_time` = ?,`quantity` = ?,`mealed_count` = ?,`refund_count` = ?,`dept_id` = ?,`create_by` = ?,`create_time` = ?,`update_by` = ?,`update_time` = ?,`cover` = ?,`spec_id` = ?,`practice_amount` = ?,`ingredient_amount` = ?,`rush_status` = ?,`rush_time` = ?,`spec_name` = ? WHERE `id` = ?";
      }

      // Binds the same 55 values as the insert binder, then binds the id again for the WHERE
      // clause.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final OrderGoodsItemEntity entity) {
        // Placeholder 1 here is SET id = ?, the first of the 55 column assignments, not the WHERE
        // condition.
        if (entity.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, entity.getId());
        }
        if (entity.getDetailId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getDetailId());
        }
        if (entity.getGoodsId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getGoodsId());
        }
        if (entity.getName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getName());
        }
        if (entity.getCategoryId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getCategoryId());
        }
        if (entity.getCode() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getCode());
        }
        final String _tmp = __coreBigDecimalConverters.fromBigDecimal(entity.getPrice());
        if (_tmp == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp);
        }
        final String _tmp_1 = __coreBigDecimalConverters.fromBigDecimal(entity.getDiscountPrice());
        if (_tmp_1 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_1);
        }
        final String _tmp_2 = __coreBigDecimalConverters.fromBigDecimal(entity.getVipPrice());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, _tmp_2);
        }
        final Integer _tmp_3;
        if (entity.getDiscountStatus() == null) {
          _tmp_3 = null;
        } else {
          _tmp_3 = entity.getDiscountStatus() ? 1 : 0;
        }
        if (_tmp_3 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_3);
        }
        if (entity.getDiscountRate() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDiscountRate());
        }
        if (entity.getUnitId() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getUnitId());
        }
        if (entity.getStallId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, entity.getStallId());
        }
        final Integer _tmp_4;
        if (entity.getHasSpecification() == null) {
          _tmp_4 = null;
        } else {
          _tmp_4 = entity.getHasSpecification() ? 1 : 0;
        }
        if (_tmp_4 == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, _tmp_4);
        }
        final Integer _tmp_5;
        if (entity.getHasIngredient() == null) {
          _tmp_5 = null;
        } else {
          _tmp_5 = entity.getHasIngredient() ? 1 : 0;
        }
        if (_tmp_5 == null) {
          statement.bindNull(15);
        } else {
          statement.bindLong(15, _tmp_5);
        }
        final Integer _tmp_6;
        if (entity.getIngredientLimit() == null) {
          _tmp_6 = null;
        } else {
          _tmp_6 = entity.getIngredientLimit() ? 1 : 0;
        }
        if (_tmp_6 == null) {
          statement.bindNull(16);
        } else {
          statement.bindLong(16, _tmp_6);
        }
        final Integer _tmp_7;
        if (entity.getHasPractice() == null) {
          _tmp_7 = null;
        } else {
          _tmp_7 = entity.getHasPractice() ? 1 : 0;
        }
        if (_tmp_7 == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp_7);
        }
        final Integer _tmp_8;
        if (entity.getRequiredPractice() == null) {
          _tmp_8 = null;
        } else {
          _tmp_8 = entity.getRequiredPractice() ? 1 : 0;
        }
        if (_tmp_8 == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _tmp_8);
        }
        final Integer _tmp_9;
        if (entity.getPracticeMultiple() == null) {
          _tmp_9 = null;
        } else {
          _tmp_9 = entity.getPracticeMultiple() ? 1 : 0;
        }
        if (_tmp_9 == null) {
          statement.bindNull(19);
        } else {
          statement.bindLong(19, _tmp_9);
        }
        final Integer _tmp_10;
        if (entity.getWeightDishes() == null) {
          _tmp_10 = null;
        } else {
          _tmp_10 = entity.getWeightDishes() ? 1 : 0;
        }
        if (_tmp_10 == null) {
          statement.bindNull(20);
        } else {
          statement.bindLong(20, _tmp_10);
        }
        final Integer _tmp_11;
        if (entity.getExclusive() == null) {
          _tmp_11 = null;
        } else {
          _tmp_11 = entity.getExclusive() ? 1 : 0;
        }
        if (_tmp_11 == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, _tmp_11);
        }
        if (entity.getIngredientItems() == null) {
          statement.bindNull(22);
        } else {
          statement.bindString(22, entity.getIngredientItems());
        }
        if (entity.getPracticeItems() == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.getPracticeItems());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.getRemark());
        }
        if (entity.getMakeTime() == null) {
          statement.bindNull(25);
        } else {
          statement.bindLong(25, entity.getMakeTime());
        }
        if (entity.getMaxCount() == null) {
          statement.bindNull(26);
        } else {
          statement.bindLong(26, entity.getMaxCount());
        }
        if (entity.getDateRange() == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.getDateRange());
        }
        if (entity.getWeekRange() == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.getWeekRange());
        }
        if (entity.getTimeRange() == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.getTimeRange());
        }
        final Integer _tmp_12;
        if (entity.getTempPriceChange() == null) {
          _tmp_12 = null;
        } else {
          _tmp_12 = entity.getTempPriceChange() ? 1 : 0;
        }
        if (_tmp_12 == null) {
          statement.bindNull(30);
        } else {
          statement.bindLong(30, _tmp_12);
        }
        final Integer _tmp_13;
        if (entity.getUsedDiscount() == null) {
          _tmp_13 = null;
        } else {
          _tmp_13 = entity.getUsedDiscount() ? 1 : 0;
        }
        if (_tmp_13 == null) {
          statement.bindNull(31);
        } else {
          statement.bindLong(31, _tmp_13);
        }
        if (entity.getMinCount() == null) {
          statement.bindNull(32);
        } else {
          statement.bindLong(32, entity.getMinCount());
        }
        if (entity.getIncrementCount() == null) {
          statement.bindNull(33);
        } else {
          statement.bindLong(33, entity.getIncrementCount());
        }
        if (entity.getDescription() == null) {
          statement.bindNull(34);
        } else {
          statement.bindString(34, entity.getDescription());
        }
        if (entity.getOrderId() == null) {
          statement.bindNull(35);
        } else {
          statement.bindLong(35, entity.getOrderId());
        }
        if (entity.getCategoryName() == null) {
          statement.bindNull(36);
        } else {
          statement.bindString(36, entity.getCategoryName());
        }
        if (entity.getUnitName() == null) {
          statement.bindNull(37);
        } else {
          statement.bindString(37, entity.getUnitName());
        }
        final Integer _tmp_14;
        if (entity.getServeMeal() == null) {
          _tmp_14 = null;
        } else {
          _tmp_14 = entity.getServeMeal() ? 1 : 0;
        }
        if (_tmp_14 == null) {
          statement.bindNull(38);
        } else {
          statement.bindLong(38, _tmp_14);
        }
        if (entity.getKdsProcess() == null) {
          statement.bindNull(39);
        } else {
          statement.bindString(39, entity.getKdsProcess());
        }
        if (entity.getMealEndTime() == null) {
          statement.bindNull(40);
        } else {
          statement.bindString(40, entity.getMealEndTime());
        }
        final String _tmp_15 = __coreBigDecimalConverters.fromBigDecimal(entity.getQuantity());
        if (_tmp_15 == null) {
          statement.bindNull(41);
        } else {
          statement.bindString(41, _tmp_15);
        }
        final String _tmp_16 = __coreBigDecimalConverters.fromBigDecimal(entity.getMealedCount());
        if (_tmp_16 == null) {
          statement.bindNull(42);
        } else {
          statement.bindString(42, _tmp_16);
        }
        final String _tmp_17 = __coreBigDecimalConverters.fromBigDecimal(entity.getRefundCount());
        if (_tmp_17 == null) {
          statement.bindNull(43);
        } else {
          statement.bindString(43, _tmp_17);
        }
        if (entity.getDeptId() == null) {
          statement.bindNull(44);
        } else {
          statement.bindLong(44, entity.getDeptId());
        }
        if (entity.getCreateBy() == null) {
          statement.bindNull(45);
        } else {
          statement.bindString(45, entity.getCreateBy());
        }
        if (entity.getCreateTime() == null) {
          statement.bindNull(46);
        } else {
          statement.bindString(46, entity.getCreateTime());
        }
        if (entity.getUpdateBy() == null) {
          statement.bindNull(47);
        } else {
          statement.bindString(47, entity.getUpdateBy());
        }
        if (entity.getUpdateTime() == null) {
          statement.bindNull(48);
        } else {
          statement.bindString(48, entity.getUpdateTime());
        }
        if (entity.getCover() == null) {
          statement.bindNull(49);
        } else {
          statement.bindString(49, entity.getCover());
        }
        if (entity.getSpecId() == null) {
          statement.bindNull(50);
        } else {
          statement.bindLong(50, entity.getSpecId());
        }
        final String _tmp_18 = __coreBigDecimalConverters.fromBigDecimal(entity.getPracticeAmount());
        if (_tmp_18 == null) {
          statement.bindNull(51);
        } else {
          statement.bindString(51, _tmp_18);
        }
        final String _tmp_19 = __coreBigDecimalConverters.fromBigDecimal(entity.getIngredientAmount());
        if (_tmp_19 == null) {
          statement.bindNull(52);
        } else {
          statement.bindString(52, _tmp_19);
        }
        final Integer _tmp_20;
        if (entity.getRushStatus() == null) {
          _tmp_20 = null;
        } else {
          _tmp_20 = entity.getRushStatus() ? 1 : 0;
        }
        if (_tmp_20 == null) {
          statement.bindNull(53);
        } else {
          statement.bindLong(53, _tmp_20);
        }
        if (entity.getRushTime() == null) {
          statement.bindNull(54);
        } else {
          statement.bindString(54, entity.getRushTime());
        }
        if (entity.getSpecName() == null) {
          statement.bindNull(55);
        } else {
          statement.bindString(55, entity.getSpecName());
        }
        // Second binding of id, this time for the WHERE clause. A null id matches no row, so
        // updating an entity without an id changes nothing and does not throw.
        if (entity.getId() == null) {
          statement.bindNull(56);
        } else {
          statement.bindLong(56, entity.getId());
        }
      }
    };
    // Shared statement for deleteByOrderId. Unlike the adapters it has no bind method, so the
    // caller binds order_id and dept_id itself after acquire.
    this.__preparedStmtOfDeleteByOrderId = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // This SQL has no NOT EXISTS check on the parent order. Items are removed whether or not
        // their order_info row is flagged deleted.
        final String _query = "DELETE FROM order_goods_item WHERE order_id = ? AND dept_id = ?";
        return _query;
      }
    };
  }

  // Inserts one entity inside its own transaction. A failure while binding or executing rolls the
  // insert back and is passed on to the caller.
  @Override
  public void insert(final OrderGoodsItemEntity entity) {
    // Room's check that this blocking call is not made inside a suspending (coroutine)
    // transaction. It runs before the transaction below is begun.
    __db.assertNotSuspendingTransaction();
    // If the caller already holds a transaction on this database, this one nests inside it, and
    // nothing is committed until the outermost transaction ends.
    __db.beginTransaction();
    try {
      __insertionAdapterOfOrderGoodsItemEntity.insert(entity);
      // Reached only when the insert returned normally. Without this mark, endTransaction rolls
      // back instead of committing.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both paths, so the transaction is closed even when the insert throws.
      __db.endTransaction();
    }
  }

  // Inserts the entities one after another in a single transaction. Either all of them are stored
  // or, if any insert throws, none are. An empty list opens and commits a transaction that writes
  // nothing.
  @Override
  public void insertAll(final List<OrderGoodsItemEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter rebinds all 55 columns for each entity. REPLACE applies row by row, so if two
      // entities in one list have the same id, only the later one remains stored.
      __insertionAdapterOfOrderGoodsItemEntity.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes by id inside a transaction. The number of rows removed is not returned, so the caller
  // sees the same result whether or not a row existed.
  @Override
  public void delete(final OrderGoodsItemEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfOrderGoodsItemEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Overwrites the stored row that has the entity's id with every property of the entity,
  // including nulls. A property left null on the entity therefore clears that column. If no row
  // has the id, the call succeeds and changes nothing.
  @Override
  public void update(final OrderGoodsItemEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfOrderGoodsItemEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Updates each entity in turn within one transaction. If any update throws, for example on a
  // constraint violation under OR ABORT, the earlier updates in the list are rolled back as well.
  // Entities whose id matches no row are passed over without error.
  @Override
  public void updateAll(final List<OrderGoodsItemEntity> entities) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple rebinds and runs the update once per entity in iteration order. For two
      // entries with the same id, the later entry's values remain.
      __updateAdapterOfOrderGoodsItemEntity.handleMultiple(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Removes every item of one order within one dept_id; the shopId argument is compared with
  // dept_id. For example, orderId 7 with shopId 3 deletes rows with order_id 7 and dept_id 3, and
  // leaves order 7's rows under any other dept_id untouched.
  @Override
  public void deleteByOrderId(final long orderId, final long shopId) {
    __db.assertNotSuspendingTransaction();
    // Takes the shared compiled statement, or a new one if it is already in use. It must be handed
    // back through release, which the finally block does.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOrderId.acquire();
    int _argIndex = 1;
    // Argument indexes follow the placeholder order in the SQL: 1 is order_id and 2 is dept_id.
    _stmt.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, shopId);
    // Binding happens before the transaction starts; only executeUpdateDelete runs inside it.
    __db.beginTransaction();
    try {
      // Returns the number of deleted rows, which is discarded here. Zero matches is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Released after the transaction ends, inside finally, so the statement goes back for reuse
      // even when the delete throws.
      __preparedStmtOfDeleteByOrderId.release(_stmt);
    }
  }

  // Returns the item with this id under dept_id shopId, or null when there is none. An item whose
  // order has no order_info row at all is still returned, because NOT EXISTS is true when the
  // subquery finds nothing. Only an existing parent row with is_deleted = 1 hides it.
  @Override
  public OrderGoodsItemEntity getById(final Long id, final long shopId) {
    // The subquery ties an item to its parent by both order id and dept_id, so a parent with the
    // same id under another dept_id does not hide the item. LIMIT 1 stops after the first matching
    // row.
    final String _sql = "SELECT * FROM order_goods_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_goods_item.order_id AND parent.dept_id = order_goods_item.dept_id AND parent.is_deleted = 1) AND id = ? AND dept_id = ? LIMIT 1";
    // Takes a pooled query object with two argument slots. It is returned to the pool by release
    // in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null id is bound as NULL, and id = NULL matches no row. getById(null, shopId) therefore
    // returns null rather than throwing.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, id);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    // Runs the query on the database. false means the cursor is not first copied into memory, and
    // null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once, before any row is read. getColumnIndexOrThrow
      // throws if SELECT * does not return a column, so a table missing any of these 55 names
      // fails here instead of producing wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfDiscountPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "haspractice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfIngredientItems = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_items");
      final int _cursorIndexOfPracticeItems = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_items");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
      final int _cursorIndexOfServeMeal = CursorUtil.getColumnIndexOrThrow(_cursor, "serve_meal");
      final int _cursorIndexOfKdsProcess = CursorUtil.getColumnIndexOrThrow(_cursor, "kdsprocess");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfMealedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mealed_count");
      final int _cursorIndexOfRefundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_count");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfPracticeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_amount");
      final int _cursorIndexOfIngredientAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_amount");
      final int _cursorIndexOfRushStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_status");
      final int _cursorIndexOfRushTime = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_time");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      // _result stays null unless the cursor has a row.
      final OrderGoodsItemEntity _result;
      // moveToFirst is false for an empty result, which sends control to the null branch below.
      if (_cursor.moveToFirst()) {
        final Long _tmpId;
        // Each column is tested with isNull before it is read. What getLong returns for a NULL
        // column is left to the cursor implementation, while the entity needs a real null.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDetailId;
        if (_cursor.isNull(_cursorIndexOfDetailId)) {
          _tmpDetailId = null;
        } else {
          _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        // Price is read as text and passed to the converter. The converter receives null for a
        // NULL column and decides what BigDecimal, if any, results.
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice;
        _tmpPrice = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDiscountPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDiscountPrice);
        }
        final BigDecimal _tmpDiscountPrice;
        _tmpDiscountPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        final BigDecimal _tmpVipPrice;
        _tmpVipPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        // Booleans are read as int: NULL stays null, 0 becomes false and any other value becomes
        // true. A stored 1 and a stored 2 both give true.
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        if (_tmp_3 == null) {
          _tmpDiscountStatus = null;
        } else {
          _tmpDiscountStatus = _tmp_3 != 0;
        }
        // discount_rate is read with getInt into an Integer, the same type the binder widened to
        // long on write.
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpHasSpecification;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        if (_tmp_4 == null) {
          _tmpHasSpecification = null;
        } else {
          _tmpHasSpecification = _tmp_4 != 0;
        }
        final Boolean _tmpHasIngredient;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        if (_tmp_5 == null) {
          _tmpHasIngredient = null;
        } else {
          _tmpHasIngredient = _tmp_5 != 0;
        }
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        if (_tmp_6 == null) {
          _tmpIngredientLimit = null;
        } else {
          _tmpIngredientLimit = _tmp_6 != 0;
        }
        final Boolean _tmpHasPractice;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        if (_tmp_7 == null) {
          _tmpHasPractice = null;
        } else {
          _tmpHasPractice = _tmp_7 != 0;
        }
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        if (_tmp_8 == null) {
          _tmpRequiredPractice = null;
        } else {
          _tmpRequiredPractice = _tmp_8 != 0;
        }
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        if (_tmp_9 == null) {
          _tmpPracticeMultiple = null;
        } else {
          _tmpPracticeMultiple = _tmp_9 != 0;
        }
        final Boolean _tmpWeightDishes;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        if (_tmp_10 == null) {
          _tmpWeightDishes = null;
        } else {
          _tmpWeightDishes = _tmp_10 != 0;
        }
        final Boolean _tmpExclusive;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        if (_tmp_11 == null) {
          _tmpExclusive = null;
        } else {
          _tmpExclusive = _tmp_11 != 0;
        }
        final String _tmpIngredientItems;
        if (_cursor.isNull(_cursorIndexOfIngredientItems)) {
          _tmpIngredientItems = null;
        } else {
          _tmpIngredientItems = _cursor.getString(_cursorIndexOfIngredientItems);
        }
        final String _tmpPracticeItems;
        if (_cursor.isNull(_cursorIndexOfPracticeItems)) {
          _tmpPracticeItems = null;
        } else {
          _tmpPracticeItems = _cursor.getString(_cursorIndexOfPracticeItems);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        // make_time is read with getInt into an Integer, matching the type it was bound from.
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpMaxCount;
        if (_cursor.isNull(_cursorIndexOfMaxCount)) {
          _tmpMaxCount = null;
        } else {
          _tmpMaxCount = _cursor.getInt(_cursorIndexOfMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        if (_tmp_12 == null) {
          _tmpTempPriceChange = null;
        } else {
          _tmpTempPriceChange = _tmp_12 != 0;
        }
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        if (_tmp_13 == null) {
          _tmpUsedDiscount = null;
        } else {
          _tmpUsedDiscount = _tmp_13 != 0;
        }
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final String _tmpUnitName;
        if (_cursor.isNull(_cursorIndexOfUnitName)) {
          _tmpUnitName = null;
        } else {
          _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
        }
        final Boolean _tmpServeMeal;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfServeMeal)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfServeMeal);
        }
        if (_tmp_14 == null) {
          _tmpServeMeal = null;
        } else {
          _tmpServeMeal = _tmp_14 != 0;
        }
        final String _tmpKdsProcess;
        if (_cursor.isNull(_cursorIndexOfKdsProcess)) {
          _tmpKdsProcess = null;
        } else {
          _tmpKdsProcess = _cursor.getString(_cursorIndexOfKdsProcess);
        }
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmp_15;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getString(_cursorIndexOfQuantity);
        }
        // quantity comes back through the converter like the prices. What a NULL count reads as
        // depends on that converter, not on this method.
        final BigDecimal _tmpQuantity;
        _tmpQuantity = __coreBigDecimalConverters.toBigDecimal(_tmp_15);
        final String _tmp_16;
        if (_cursor.isNull(_cursorIndexOfMealedCount)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getString(_cursorIndexOfMealedCount);
        }
        final BigDecimal _tmpMealedCount;
        _tmpMealedCount = __coreBigDecimalConverters.toBigDecimal(_tmp_16);
        final String _tmp_17;
        if (_cursor.isNull(_cursorIndexOfRefundCount)) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _cursor.getString(_cursorIndexOfRefundCount);
        }
        final BigDecimal _tmpRefundCount;
        _tmpRefundCount = __coreBigDecimalConverters.toBigDecimal(_tmp_17);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final Long _tmpSpecId;
        if (_cursor.isNull(_cursorIndexOfSpecId)) {
          _tmpSpecId = null;
        } else {
          _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        }
        final String _tmp_18;
        if (_cursor.isNull(_cursorIndexOfPracticeAmount)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getString(_cursorIndexOfPracticeAmount);
        }
        final BigDecimal _tmpPracticeAmount;
        _tmpPracticeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_18);
        final String _tmp_19;
        if (_cursor.isNull(_cursorIndexOfIngredientAmount)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getString(_cursorIndexOfIngredientAmount);
        }
        final BigDecimal _tmpIngredientAmount;
        _tmpIngredientAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_19);
        final Boolean _tmpRushStatus;
        final Integer _tmp_20;
        if (_cursor.isNull(_cursorIndexOfRushStatus)) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _cursor.getInt(_cursorIndexOfRushStatus);
        }
        if (_tmp_20 == null) {
          _tmpRushStatus = null;
        } else {
          _tmpRushStatus = _tmp_20 != 0;
        }
        final String _tmpRushTime;
        if (_cursor.isNull(_cursorIndexOfRushTime)) {
          _tmpRushTime = null;
        } else {
          _tmpRushTime = _cursor.getString(_cursorIndexOfRushTime);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        // Arguments are positional and must follow the entity constructor's parameter order. Many
        // neighbouring arguments share a type, so swapping two of them would still compile and
        // assign values to the wrong properties.
        _result = new OrderGoodsItemEntity(_tmpId,_tmpDetailId,_tmpGoodsId,_tmpName,_tmpCategoryId,_tmpCode,_tmpPrice,_tmpDiscountPrice,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpIngredientItems,_tmpPracticeItems,_tmpRemark,_tmpMakeTime,_tmpMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpOrderId,_tmpCategoryName,_tmpUnitName,_tmpServeMeal,_tmpKdsProcess,_tmpMealEndTime,_tmpQuantity,_tmpMealedCount,_tmpRefundCount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpCover,_tmpSpecId,_tmpPracticeAmount,_tmpIngredientAmount,_tmpRushStatus,_tmpRushTime,_tmpSpecName);
      } else {
        // Covers every case with no row: the id is absent, the row belongs to another dept_id, or
        // its parent order is flagged deleted.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released on every path, including when a column
      // lookup or a conversion throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns all items of one order under dept_id shopId. They are all excluded when the parent
  // order is flagged deleted. The result is an empty list, not null, when nothing matches.
  @Override
  public List<OrderGoodsItemEntity> getByOrderId(final long orderId, final long shopId) {
    // Rows are sorted by detail_id, then id, both ascending. SQLite puts NULL values first in
    // ascending order, so for detail ids 5, NULL and 3 the rows come back as NULL, 3, 5.
    final String _sql = "SELECT * FROM order_goods_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_goods_item.order_id AND parent.dept_id = order_goods_item.dept_id AND parent.is_deleted = 1) AND order_id = ? AND dept_id = ? ORDER BY detail_id ASC, id ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfDiscountPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "haspractice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfIngredientItems = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_items");
      final int _cursorIndexOfPracticeItems = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_items");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
      final int _cursorIndexOfServeMeal = CursorUtil.getColumnIndexOrThrow(_cursor, "serve_meal");
      final int _cursorIndexOfKdsProcess = CursorUtil.getColumnIndexOrThrow(_cursor, "kdsprocess");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfMealedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mealed_count");
      final int _cursorIndexOfRefundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_count");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfPracticeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_amount");
      final int _cursorIndexOfIngredientAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_amount");
      final int _cursorIndexOfRushStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_status");
      final int _cursorIndexOfRushTime = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_time");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      // The list's capacity is taken from the cursor's row count, so the list does not need to
      // grow while it is filled.
      final List<OrderGoodsItemEntity> _result = new ArrayList<OrderGoodsItemEntity>(_cursor.getCount());
      // The cursor starts before the first row. The loop therefore visits each row once and is
      // skipped entirely for an empty result.
      while (_cursor.moveToNext()) {
        final OrderGoodsItemEntity _item;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDetailId;
        if (_cursor.isNull(_cursorIndexOfDetailId)) {
          _tmpDetailId = null;
        } else {
          _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice;
        _tmpPrice = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDiscountPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDiscountPrice);
        }
        final BigDecimal _tmpDiscountPrice;
        _tmpDiscountPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        final BigDecimal _tmpVipPrice;
        _tmpVipPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        if (_tmp_3 == null) {
          _tmpDiscountStatus = null;
        } else {
          _tmpDiscountStatus = _tmp_3 != 0;
        }
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpHasSpecification;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        if (_tmp_4 == null) {
          _tmpHasSpecification = null;
        } else {
          _tmpHasSpecification = _tmp_4 != 0;
        }
        final Boolean _tmpHasIngredient;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        if (_tmp_5 == null) {
          _tmpHasIngredient = null;
        } else {
          _tmpHasIngredient = _tmp_5 != 0;
        }
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        if (_tmp_6 == null) {
          _tmpIngredientLimit = null;
        } else {
          _tmpIngredientLimit = _tmp_6 != 0;
        }
        final Boolean _tmpHasPractice;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        if (_tmp_7 == null) {
          _tmpHasPractice = null;
        } else {
          _tmpHasPractice = _tmp_7 != 0;
        }
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        if (_tmp_8 == null) {
          _tmpRequiredPractice = null;
        } else {
          _tmpRequiredPractice = _tmp_8 != 0;
        }
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        if (_tmp_9 == null) {
          _tmpPracticeMultiple = null;
        } else {
          _tmpPracticeMultiple = _tmp_9 != 0;
        }
        final Boolean _tmpWeightDishes;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        if (_tmp_10 == null) {
          _tmpWeightDishes = null;
        } else {
          _tmpWeightDishes = _tmp_10 != 0;
        }
        final Boolean _tmpExclusive;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        if (_tmp_11 == null) {
          _tmpExclusive = null;
        } else {
          _tmpExclusive = _tmp_11 != 0;
        }
        final String _tmpIngredientItems;
        if (_cursor.isNull(_cursorIndexOfIngredientItems)) {
          _tmpIngredientItems = null;
        } else {
          _tmpIngredientItems = _cursor.getString(_cursorIndexOfIngredientItems);
        }
        final String _tmpPracticeItems;
        if (_cursor.isNull(_cursorIndexOfPracticeItems)) {
          _tmpPracticeItems = null;
        } else {
          _tmpPracticeItems = _cursor.getString(_cursorIndexOfPracticeItems);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpMaxCount;
        if (_cursor.isNull(_cursorIndexOfMaxCount)) {
          _tmpMaxCount = null;
        } else {
          _tmpMaxCount = _cursor.getInt(_cursorIndexOfMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        if (_tmp_12 == null) {
          _tmpTempPriceChange = null;
        } else {
          _tmpTempPriceChange = _tmp_12 != 0;
        }
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        if (_tmp_13 == null) {
          _tmpUsedDiscount = null;
        } else {
          _tmpUsedDiscount = _tmp_13 != 0;
        }
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final String _tmpUnitName;
        if (_cursor.isNull(_cursorIndexOfUnitName)) {
          _tmpUnitName = null;
        } else {
          _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
        }
        final Boolean _tmpServeMeal;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfServeMeal)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfServeMeal);
        }
        if (_tmp_14 == null) {
          _tmpServeMeal = null;
        } else {
          _tmpServeMeal = _tmp_14 != 0;
        }
        final String _tmpKdsProcess;
        if (_cursor.isNull(_cursorIndexOfKdsProcess)) {
          _tmpKdsProcess = null;
        } else {
          _tmpKdsProcess = _cursor.getString(_cursorIndexOfKdsProcess);
        }
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmp_15;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getString(_cursorIndexOfQuantity);
        }
        final BigDecimal _tmpQuantity;
        _tmpQuantity = __coreBigDecimalConverters.toBigDecimal(_tmp_15);
        final String _tmp_16;
        if (_cursor.isNull(_cursorIndexOfMealedCount)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getString(_cursorIndexOfMealedCount);
        }
        final BigDecimal _tmpMealedCount;
        _tmpMealedCount = __coreBigDecimalConverters.toBigDecimal(_tmp_16);
        final String _tmp_17;
        if (_cursor.isNull(_cursorIndexOfRefundCount)) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _cursor.getString(_cursorIndexOfRefundCount);
        }
        final BigDecimal _tmpRefundCount;
        _tmpRefundCount = __coreBigDecimalConverters.toBigDecimal(_tmp_17);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final Long _tmpSpecId;
        if (_cursor.isNull(_cursorIndexOfSpecId)) {
          _tmpSpecId = null;
        } else {
          _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        }
        final String _tmp_18;
        if (_cursor.isNull(_cursorIndexOfPracticeAmount)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getString(_cursorIndexOfPracticeAmount);
        }
        final BigDecimal _tmpPracticeAmount;
        _tmpPracticeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_18);
        final String _tmp_19;
        if (_cursor.isNull(_cursorIndexOfIngredientAmount)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getString(_cursorIndexOfIngredientAmount);
        }
        final BigDecimal _tmpIngredientAmount;
        _tmpIngredientAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_19);
        final Boolean _tmpRushStatus;
        final Integer _tmp_20;
        if (_cursor.isNull(_cursorIndexOfRushStatus)) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _cursor.getInt(_cursorIndexOfRushStatus);
        }
        if (_tmp_20 == null) {
          _tmpRushStatus = null;
        } else {
          _tmpRushStatus = _tmp_20 != 0;
        }
        final String _tmpRushTime;
        if (_cursor.isNull(_cursorIndexOfRushTime)) {
          _tmpRushTime = null;
        } else {
          _tmpRushTime = _cursor.getString(_cursorIndexOfRushTime);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        // A new entity is built for each row from the values just read. The rule on constructor
        // argument order is the same as in getById.
        _item = new OrderGoodsItemEntity(_tmpId,_tmpDetailId,_tmpGoodsId,_tmpName,_tmpCategoryId,_tmpCode,_tmpPrice,_tmpDiscountPrice,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpIngredientItems,_tmpPracticeItems,_tmpRemark,_tmpMakeTime,_tmpMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpOrderId,_tmpCategoryName,_tmpUnitName,_tmpServeMeal,_tmpKdsProcess,_tmpMealEndTime,_tmpQuantity,_tmpMealedCount,_tmpRefundCount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpCover,_tmpSpecId,_tmpPracticeAmount,_tmpIngredientAmount,_tmpRushStatus,_tmpRushTime,_tmpSpecName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the items of several orders at once under one dept_id, grouped by order_id and, within
  // each order, sorted by detail_id then id. Duplicates in orderIds do not duplicate rows, because
  // IN only tests membership.
  @Override
  public List<OrderGoodsItemEntity> getByOrderIds(final List<Long> orderIds, final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The SQL is assembled on each call because the number of placeholders in the IN list depends
    // on the list size.
    _stringBuilder.append("SELECT * FROM order_goods_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_goods_item.order_id AND parent.dept_id = order_goods_item.dept_id AND parent.is_deleted = 1) AND order_id IN (");
    final int _inputSize = orderIds.size();
    // Appends _inputSize comma-separated question marks. For orderIds [10, 20, 30] the text
    // becomes IN (?,?,?) AND dept_id = ?. An empty list yields IN (), which SQLite accepts and
    // which matches no row, so the result is an empty list.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    // order_id comes first in the sort, so each order's items are contiguous and the list can be
    // split by order without regrouping.
    _stringBuilder.append(" ORDER BY order_id ASC, detail_id ASC, id ASC");
    final String _sql = _stringBuilder.toString();
    // One argument per order id plus one for dept_id; three ids give a query with four argument
    // slots.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the ids to slots 1 to n in list order. A null element is bound as NULL and matches
    // nothing inside IN.
    for (Long _item : orderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Sets the index to n + 1 for the dept_id slot, the last placeholder in the SQL. With three
    // ids, shopId goes to slot 4.
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfDiscountPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "haspractice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfIngredientItems = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_items");
      final int _cursorIndexOfPracticeItems = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_items");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
      final int _cursorIndexOfServeMeal = CursorUtil.getColumnIndexOrThrow(_cursor, "serve_meal");
      final int _cursorIndexOfKdsProcess = CursorUtil.getColumnIndexOrThrow(_cursor, "kdsprocess");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfMealedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mealed_count");
      final int _cursorIndexOfRefundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_count");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfPracticeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_amount");
      final int _cursorIndexOfIngredientAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_amount");
      final int _cursorIndexOfRushStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_status");
      final int _cursorIndexOfRushTime = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_time");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      final List<OrderGoodsItemEntity> _result = new ArrayList<OrderGoodsItemEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderGoodsItemEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDetailId;
        if (_cursor.isNull(_cursorIndexOfDetailId)) {
          _tmpDetailId = null;
        } else {
          _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice;
        _tmpPrice = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDiscountPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDiscountPrice);
        }
        final BigDecimal _tmpDiscountPrice;
        _tmpDiscountPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        final BigDecimal _tmpVipPrice;
        _tmpVipPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        if (_tmp_3 == null) {
          _tmpDiscountStatus = null;
        } else {
          _tmpDiscountStatus = _tmp_3 != 0;
        }
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpHasSpecification;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        if (_tmp_4 == null) {
          _tmpHasSpecification = null;
        } else {
          _tmpHasSpecification = _tmp_4 != 0;
        }
        final Boolean _tmpHasIngredient;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        if (_tmp_5 == null) {
          _tmpHasIngredient = null;
        } else {
          _tmpHasIngredient = _tmp_5 != 0;
        }
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        if (_tmp_6 == null) {
          _tmpIngredientLimit = null;
        } else {
          _tmpIngredientLimit = _tmp_6 != 0;
        }
        final Boolean _tmpHasPractice;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        if (_tmp_7 == null) {
          _tmpHasPractice = null;
        } else {
          _tmpHasPractice = _tmp_7 != 0;
        }
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        if (_tmp_8 == null) {
          _tmpRequiredPractice = null;
        } else {
          _tmpRequiredPractice = _tmp_8 != 0;
        }
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        if (_tmp_9 == null) {
          _tmpPracticeMultiple = null;
        } else {
          _tmpPracticeMultiple = _tmp_9 != 0;
        }
        final Boolean _tmpWeightDishes;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        if (_tmp_10 == null) {
          _tmpWeightDishes = null;
        } else {
          _tmpWeightDishes = _tmp_10 != 0;
        }
        final Boolean _tmpExclusive;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        if (_tmp_11 == null) {
          _tmpExclusive = null;
        } else {
          _tmpExclusive = _tmp_11 != 0;
        }
        final String _tmpIngredientItems;
        if (_cursor.isNull(_cursorIndexOfIngredientItems)) {
          _tmpIngredientItems = null;
        } else {
          _tmpIngredientItems = _cursor.getString(_cursorIndexOfIngredientItems);
        }
        final String _tmpPracticeItems;
        if (_cursor.isNull(_cursorIndexOfPracticeItems)) {
          _tmpPracticeItems = null;
        } else {
          _tmpPracticeItems = _cursor.getString(_cursorIndexOfPracticeItems);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpMaxCount;
        if (_cursor.isNull(_cursorIndexOfMaxCount)) {
          _tmpMaxCount = null;
        } else {
          _tmpMaxCount = _cursor.getInt(_cursorIndexOfMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        if (_tmp_12 == null) {
          _tmpTempPriceChange = null;
        } else {
          _tmpTempPriceChange = _tmp_12 != 0;
        }
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        if (_tmp_13 == null) {
          _tmpUsedDiscount = null;
        } else {
          _tmpUsedDiscount = _tmp_13 != 0;
        }
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final String _tmpUnitName;
        if (_cursor.isNull(_cursorIndexOfUnitName)) {
          _tmpUnitName = null;
        } else {
          _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
        }
        final Boolean _tmpServeMeal;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfServeMeal)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfServeMeal);
        }
        if (_tmp_14 == null) {
          _tmpServeMeal = null;
        } else {
          _tmpServeMeal = _tmp_14 != 0;
        }
        final String _tmpKdsProcess;
        if (_cursor.isNull(_cursorIndexOfKdsProcess)) {
          _tmpKdsProcess = null;
        } else {
          _tmpKdsProcess = _cursor.getString(_cursorIndexOfKdsProcess);
        }
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmp_15;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getString(_cursorIndexOfQuantity);
        }
        final BigDecimal _tmpQuantity;
        _tmpQuantity = __coreBigDecimalConverters.toBigDecimal(_tmp_15);
        final String _tmp_16;
        if (_cursor.isNull(_cursorIndexOfMealedCount)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getString(_cursorIndexOfMealedCount);
        }
        final BigDecimal _tmpMealedCount;
        _tmpMealedCount = __coreBigDecimalConverters.toBigDecimal(_tmp_16);
        final String _tmp_17;
        if (_cursor.isNull(_cursorIndexOfRefundCount)) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _cursor.getString(_cursorIndexOfRefundCount);
        }
        final BigDecimal _tmpRefundCount;
        _tmpRefundCount = __coreBigDecimalConverters.toBigDecimal(_tmp_17);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final Long _tmpSpecId;
        if (_cursor.isNull(_cursorIndexOfSpecId)) {
          _tmpSpecId = null;
        } else {
          _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        }
        final String _tmp_18;
        if (_cursor.isNull(_cursorIndexOfPracticeAmount)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getString(_cursorIndexOfPracticeAmount);
        }
        final BigDecimal _tmpPracticeAmount;
        _tmpPracticeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_18);
        final String _tmp_19;
        if (_cursor.isNull(_cursorIndexOfIngredientAmount)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getString(_cursorIndexOfIngredientAmount);
        }
        final BigDecimal _tmpIngredientAmount;
        _tmpIngredientAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_19);
        final Boolean _tmpRushStatus;
        final Integer _tmp_20;
        if (_cursor.isNull(_cursorIndexOfRushStatus)) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _cursor.getInt(_cursorIndexOfRushStatus);
        }
        if (_tmp_20 == null) {
          _tmpRushStatus = null;
        } else {
          _tmpRushStatus = _tmp_20 != 0;
        }
        final String _tmpRushTime;
        if (_cursor.isNull(_cursorIndexOfRushTime)) {
          _tmpRushTime = null;
        } else {
          _tmpRushTime = _cursor.getString(_cursorIndexOfRushTime);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        _item_1 = new OrderGoodsItemEntity(_tmpId,_tmpDetailId,_tmpGoodsId,_tmpName,_tmpCategoryId,_tmpCode,_tmpPrice,_tmpDiscountPrice,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpIngredientItems,_tmpPracticeItems,_tmpRemark,_tmpMakeTime,_tmpMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpOrderId,_tmpCategoryName,_tmpUnitName,_tmpServeMeal,_tmpKdsProcess,_tmpMealEndTime,_tmpQuantity,_tmpMealedCount,_tmpRefundCount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpCover,_tmpSpecId,_tmpPracticeAmount,_tmpIngredientAmount,_tmpRushStatus,_tmpRushTime,_tmpSpecName);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Counts the items of one order line: rows with this order_id, detail_id and dept_id whose
  // parent order is not flagged deleted. Returns 0 when nothing matches.
  @Override
  public int countByOrderAndDetail(final long orderId, final long detailId, final long shopId) {
    // Unlike the list reads, this query returns only a number, so no row data is read or
    // converted.
    final String _sql = "SELECT COUNT(*) FROM order_goods_item WHERE NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = order_goods_item.order_id AND parent.dept_id = order_goods_item.dept_id AND parent.is_deleted = 1) AND order_id = ? AND detail_id = ? AND dept_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, orderId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, detailId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) without GROUP BY yields one row even when no item matches, so moveToFirst
      // succeeds and the count is read. The else branch covers a cursor that has no row.
      if (_cursor.moveToFirst()) {
        // Column 0 is the only column this SELECT returns.
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the items of the given orders under dept_id shopId that belong to an approved order
  // line, newest first. An item qualifies only if order_info_detail has a row whose id is the
  // item's detail_id, with the same order_id and dept_id and approve_status 'PASS'. Its parent
  // order must also not be flagged deleted.
  @Override
  public List<OrderGoodsItemEntity> getKdsItemsByOrderIds(final List<Long> orderIds,
      final long shopId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The SQL is assembled with newlines and indentation. SQLite ignores this whitespace, so it
    // changes only the statement text itself.
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT g.* FROM order_goods_item AS g");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE g.order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // dept_id is filtered on the item table g. The detail row must then carry the same dept_id, as
    // required by the EXISTS clause below.
    _stringBuilder.append(") AND g.dept_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("          AND NOT EXISTS (SELECT 1 FROM order_info parent WHERE parent.id = g.order_id AND parent.dept_id = g.dept_id AND parent.is_deleted = 1)");
    _stringBuilder.append("\n");
    // EXISTS keeps one output row per item even when several detail rows match, because it tests
    // for presence instead of joining.
    _stringBuilder.append("          AND EXISTS (");
    _stringBuilder.append("\n");
    _stringBuilder.append("            SELECT 1 FROM order_info_detail AS d");
    _stringBuilder.append("\n");
    // An item with a null detail_id fails d.id = g.detail_id and is left out. So is an item whose
    // detail row belongs to a different order.
    _stringBuilder.append("            WHERE d.id = g.detail_id AND d.order_id = g.order_id");
    _stringBuilder.append("\n");
    // Under SQLite's default binary collation, 'PASS' is compared case-sensitively, so a stored
    // 'pass' would not qualify.
    _stringBuilder.append("              AND d.dept_id = g.dept_id AND d.approve_status = 'PASS'");
    _stringBuilder.append("\n");
    _stringBuilder.append("          )");
    _stringBuilder.append("\n");
    // Sorts newest first by create_time, then update_time, then id. The times are strings, so they
    // are compared character by character: '9' sorts after '10'. Values sort chronologically only
    // if they are written in a fixed-width form. In descending order SQLite places NULL times
    // last.
    _stringBuilder.append("        ORDER BY g.create_time DESC, g.update_time DESC, g.id DESC");
    _stringBuilder.append("\n");
    _stringBuilder.append("    ");
    final String _sql = _stringBuilder.toString();
    // The n order ids fill the IN placeholders first, and dept_id takes slot n + 1, matching the
    // text order above. The NOT EXISTS and EXISTS parts take no arguments.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : orderIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    _argIndex = 1 + _inputSize;
    _statement.bindLong(_argIndex, shopId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDetailId = CursorUtil.getColumnIndexOrThrow(_cursor, "detail_id");
      final int _cursorIndexOfGoodsId = CursorUtil.getColumnIndexOrThrow(_cursor, "goods_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCategoryId = CursorUtil.getColumnIndexOrThrow(_cursor, "category_id");
      final int _cursorIndexOfCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "price");
      final int _cursorIndexOfDiscountPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_price");
      final int _cursorIndexOfVipPrice = CursorUtil.getColumnIndexOrThrow(_cursor, "vip_price");
      final int _cursorIndexOfDiscountStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_status");
      final int _cursorIndexOfDiscountRate = CursorUtil.getColumnIndexOrThrow(_cursor, "discount_rate");
      final int _cursorIndexOfUnitId = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_id");
      final int _cursorIndexOfStallId = CursorUtil.getColumnIndexOrThrow(_cursor, "stall_id");
      final int _cursorIndexOfHasSpecification = CursorUtil.getColumnIndexOrThrow(_cursor, "has_specification");
      final int _cursorIndexOfHasIngredient = CursorUtil.getColumnIndexOrThrow(_cursor, "has_ingredient");
      final int _cursorIndexOfIngredientLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_limit");
      final int _cursorIndexOfHasPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "haspractice");
      final int _cursorIndexOfRequiredPractice = CursorUtil.getColumnIndexOrThrow(_cursor, "required_practice");
      final int _cursorIndexOfPracticeMultiple = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_multiple");
      final int _cursorIndexOfWeightDishes = CursorUtil.getColumnIndexOrThrow(_cursor, "weight_dishes");
      final int _cursorIndexOfExclusive = CursorUtil.getColumnIndexOrThrow(_cursor, "exclusive");
      final int _cursorIndexOfIngredientItems = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_items");
      final int _cursorIndexOfPracticeItems = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_items");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfMakeTime = CursorUtil.getColumnIndexOrThrow(_cursor, "make_time");
      final int _cursorIndexOfMaxCount = CursorUtil.getColumnIndexOrThrow(_cursor, "max_count");
      final int _cursorIndexOfDateRange = CursorUtil.getColumnIndexOrThrow(_cursor, "date_range");
      final int _cursorIndexOfWeekRange = CursorUtil.getColumnIndexOrThrow(_cursor, "week_range");
      final int _cursorIndexOfTimeRange = CursorUtil.getColumnIndexOrThrow(_cursor, "time_range");
      final int _cursorIndexOfTempPriceChange = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_price_change");
      final int _cursorIndexOfUsedDiscount = CursorUtil.getColumnIndexOrThrow(_cursor, "used_discount");
      final int _cursorIndexOfMinCount = CursorUtil.getColumnIndexOrThrow(_cursor, "min_count");
      final int _cursorIndexOfIncrementCount = CursorUtil.getColumnIndexOrThrow(_cursor, "increment_count");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "order_id");
      final int _cursorIndexOfCategoryName = CursorUtil.getColumnIndexOrThrow(_cursor, "category_name");
      final int _cursorIndexOfUnitName = CursorUtil.getColumnIndexOrThrow(_cursor, "unit_name");
      final int _cursorIndexOfServeMeal = CursorUtil.getColumnIndexOrThrow(_cursor, "serve_meal");
      final int _cursorIndexOfKdsProcess = CursorUtil.getColumnIndexOrThrow(_cursor, "kdsprocess");
      final int _cursorIndexOfMealEndTime = CursorUtil.getColumnIndexOrThrow(_cursor, "meal_end_time");
      final int _cursorIndexOfQuantity = CursorUtil.getColumnIndexOrThrow(_cursor, "quantity");
      final int _cursorIndexOfMealedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mealed_count");
      final int _cursorIndexOfRefundCount = CursorUtil.getColumnIndexOrThrow(_cursor, "refund_count");
      final int _cursorIndexOfDeptId = CursorUtil.getColumnIndexOrThrow(_cursor, "dept_id");
      final int _cursorIndexOfCreateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "create_by");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateBy = CursorUtil.getColumnIndexOrThrow(_cursor, "update_by");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfCover = CursorUtil.getColumnIndexOrThrow(_cursor, "cover");
      final int _cursorIndexOfSpecId = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_id");
      final int _cursorIndexOfPracticeAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "practice_amount");
      final int _cursorIndexOfIngredientAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "ingredient_amount");
      final int _cursorIndexOfRushStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_status");
      final int _cursorIndexOfRushTime = CursorUtil.getColumnIndexOrThrow(_cursor, "rush_time");
      final int _cursorIndexOfSpecName = CursorUtil.getColumnIndexOrThrow(_cursor, "spec_name");
      final List<OrderGoodsItemEntity> _result = new ArrayList<OrderGoodsItemEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OrderGoodsItemEntity _item_1;
        final Long _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getLong(_cursorIndexOfId);
        }
        final Long _tmpDetailId;
        if (_cursor.isNull(_cursorIndexOfDetailId)) {
          _tmpDetailId = null;
        } else {
          _tmpDetailId = _cursor.getLong(_cursorIndexOfDetailId);
        }
        final Long _tmpGoodsId;
        if (_cursor.isNull(_cursorIndexOfGoodsId)) {
          _tmpGoodsId = null;
        } else {
          _tmpGoodsId = _cursor.getLong(_cursorIndexOfGoodsId);
        }
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final Long _tmpCategoryId;
        if (_cursor.isNull(_cursorIndexOfCategoryId)) {
          _tmpCategoryId = null;
        } else {
          _tmpCategoryId = _cursor.getLong(_cursorIndexOfCategoryId);
        }
        final String _tmpCode;
        if (_cursor.isNull(_cursorIndexOfCode)) {
          _tmpCode = null;
        } else {
          _tmpCode = _cursor.getString(_cursorIndexOfCode);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfPrice)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfPrice);
        }
        final BigDecimal _tmpPrice;
        _tmpPrice = __coreBigDecimalConverters.toBigDecimal(_tmp);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfDiscountPrice)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfDiscountPrice);
        }
        final BigDecimal _tmpDiscountPrice;
        _tmpDiscountPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_1);
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfVipPrice)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfVipPrice);
        }
        final BigDecimal _tmpVipPrice;
        _tmpVipPrice = __coreBigDecimalConverters.toBigDecimal(_tmp_2);
        final Boolean _tmpDiscountStatus;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfDiscountStatus)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfDiscountStatus);
        }
        if (_tmp_3 == null) {
          _tmpDiscountStatus = null;
        } else {
          _tmpDiscountStatus = _tmp_3 != 0;
        }
        final Integer _tmpDiscountRate;
        if (_cursor.isNull(_cursorIndexOfDiscountRate)) {
          _tmpDiscountRate = null;
        } else {
          _tmpDiscountRate = _cursor.getInt(_cursorIndexOfDiscountRate);
        }
        final Long _tmpUnitId;
        if (_cursor.isNull(_cursorIndexOfUnitId)) {
          _tmpUnitId = null;
        } else {
          _tmpUnitId = _cursor.getLong(_cursorIndexOfUnitId);
        }
        final Long _tmpStallId;
        if (_cursor.isNull(_cursorIndexOfStallId)) {
          _tmpStallId = null;
        } else {
          _tmpStallId = _cursor.getLong(_cursorIndexOfStallId);
        }
        final Boolean _tmpHasSpecification;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfHasSpecification)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfHasSpecification);
        }
        if (_tmp_4 == null) {
          _tmpHasSpecification = null;
        } else {
          _tmpHasSpecification = _tmp_4 != 0;
        }
        final Boolean _tmpHasIngredient;
        final Integer _tmp_5;
        if (_cursor.isNull(_cursorIndexOfHasIngredient)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getInt(_cursorIndexOfHasIngredient);
        }
        if (_tmp_5 == null) {
          _tmpHasIngredient = null;
        } else {
          _tmpHasIngredient = _tmp_5 != 0;
        }
        final Boolean _tmpIngredientLimit;
        final Integer _tmp_6;
        if (_cursor.isNull(_cursorIndexOfIngredientLimit)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getInt(_cursorIndexOfIngredientLimit);
        }
        if (_tmp_6 == null) {
          _tmpIngredientLimit = null;
        } else {
          _tmpIngredientLimit = _tmp_6 != 0;
        }
        final Boolean _tmpHasPractice;
        final Integer _tmp_7;
        if (_cursor.isNull(_cursorIndexOfHasPractice)) {
          _tmp_7 = null;
        } else {
          _tmp_7 = _cursor.getInt(_cursorIndexOfHasPractice);
        }
        if (_tmp_7 == null) {
          _tmpHasPractice = null;
        } else {
          _tmpHasPractice = _tmp_7 != 0;
        }
        final Boolean _tmpRequiredPractice;
        final Integer _tmp_8;
        if (_cursor.isNull(_cursorIndexOfRequiredPractice)) {
          _tmp_8 = null;
        } else {
          _tmp_8 = _cursor.getInt(_cursorIndexOfRequiredPractice);
        }
        if (_tmp_8 == null) {
          _tmpRequiredPractice = null;
        } else {
          _tmpRequiredPractice = _tmp_8 != 0;
        }
        final Boolean _tmpPracticeMultiple;
        final Integer _tmp_9;
        if (_cursor.isNull(_cursorIndexOfPracticeMultiple)) {
          _tmp_9 = null;
        } else {
          _tmp_9 = _cursor.getInt(_cursorIndexOfPracticeMultiple);
        }
        if (_tmp_9 == null) {
          _tmpPracticeMultiple = null;
        } else {
          _tmpPracticeMultiple = _tmp_9 != 0;
        }
        final Boolean _tmpWeightDishes;
        final Integer _tmp_10;
        if (_cursor.isNull(_cursorIndexOfWeightDishes)) {
          _tmp_10 = null;
        } else {
          _tmp_10 = _cursor.getInt(_cursorIndexOfWeightDishes);
        }
        if (_tmp_10 == null) {
          _tmpWeightDishes = null;
        } else {
          _tmpWeightDishes = _tmp_10 != 0;
        }
        final Boolean _tmpExclusive;
        final Integer _tmp_11;
        if (_cursor.isNull(_cursorIndexOfExclusive)) {
          _tmp_11 = null;
        } else {
          _tmp_11 = _cursor.getInt(_cursorIndexOfExclusive);
        }
        if (_tmp_11 == null) {
          _tmpExclusive = null;
        } else {
          _tmpExclusive = _tmp_11 != 0;
        }
        final String _tmpIngredientItems;
        if (_cursor.isNull(_cursorIndexOfIngredientItems)) {
          _tmpIngredientItems = null;
        } else {
          _tmpIngredientItems = _cursor.getString(_cursorIndexOfIngredientItems);
        }
        final String _tmpPracticeItems;
        if (_cursor.isNull(_cursorIndexOfPracticeItems)) {
          _tmpPracticeItems = null;
        } else {
          _tmpPracticeItems = _cursor.getString(_cursorIndexOfPracticeItems);
        }
        final String _tmpRemark;
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _tmpRemark = null;
        } else {
          _tmpRemark = _cursor.getString(_cursorIndexOfRemark);
        }
        final Integer _tmpMakeTime;
        if (_cursor.isNull(_cursorIndexOfMakeTime)) {
          _tmpMakeTime = null;
        } else {
          _tmpMakeTime = _cursor.getInt(_cursorIndexOfMakeTime);
        }
        final Integer _tmpMaxCount;
        if (_cursor.isNull(_cursorIndexOfMaxCount)) {
          _tmpMaxCount = null;
        } else {
          _tmpMaxCount = _cursor.getInt(_cursorIndexOfMaxCount);
        }
        final String _tmpDateRange;
        if (_cursor.isNull(_cursorIndexOfDateRange)) {
          _tmpDateRange = null;
        } else {
          _tmpDateRange = _cursor.getString(_cursorIndexOfDateRange);
        }
        final String _tmpWeekRange;
        if (_cursor.isNull(_cursorIndexOfWeekRange)) {
          _tmpWeekRange = null;
        } else {
          _tmpWeekRange = _cursor.getString(_cursorIndexOfWeekRange);
        }
        final String _tmpTimeRange;
        if (_cursor.isNull(_cursorIndexOfTimeRange)) {
          _tmpTimeRange = null;
        } else {
          _tmpTimeRange = _cursor.getString(_cursorIndexOfTimeRange);
        }
        final Boolean _tmpTempPriceChange;
        final Integer _tmp_12;
        if (_cursor.isNull(_cursorIndexOfTempPriceChange)) {
          _tmp_12 = null;
        } else {
          _tmp_12 = _cursor.getInt(_cursorIndexOfTempPriceChange);
        }
        if (_tmp_12 == null) {
          _tmpTempPriceChange = null;
        } else {
          _tmpTempPriceChange = _tmp_12 != 0;
        }
        final Boolean _tmpUsedDiscount;
        final Integer _tmp_13;
        if (_cursor.isNull(_cursorIndexOfUsedDiscount)) {
          _tmp_13 = null;
        } else {
          _tmp_13 = _cursor.getInt(_cursorIndexOfUsedDiscount);
        }
        if (_tmp_13 == null) {
          _tmpUsedDiscount = null;
        } else {
          _tmpUsedDiscount = _tmp_13 != 0;
        }
        final Integer _tmpMinCount;
        if (_cursor.isNull(_cursorIndexOfMinCount)) {
          _tmpMinCount = null;
        } else {
          _tmpMinCount = _cursor.getInt(_cursorIndexOfMinCount);
        }
        final Integer _tmpIncrementCount;
        if (_cursor.isNull(_cursorIndexOfIncrementCount)) {
          _tmpIncrementCount = null;
        } else {
          _tmpIncrementCount = _cursor.getInt(_cursorIndexOfIncrementCount);
        }
        final String _tmpDescription;
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _tmpDescription = null;
        } else {
          _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
        }
        final Long _tmpOrderId;
        if (_cursor.isNull(_cursorIndexOfOrderId)) {
          _tmpOrderId = null;
        } else {
          _tmpOrderId = _cursor.getLong(_cursorIndexOfOrderId);
        }
        final String _tmpCategoryName;
        if (_cursor.isNull(_cursorIndexOfCategoryName)) {
          _tmpCategoryName = null;
        } else {
          _tmpCategoryName = _cursor.getString(_cursorIndexOfCategoryName);
        }
        final String _tmpUnitName;
        if (_cursor.isNull(_cursorIndexOfUnitName)) {
          _tmpUnitName = null;
        } else {
          _tmpUnitName = _cursor.getString(_cursorIndexOfUnitName);
        }
        final Boolean _tmpServeMeal;
        final Integer _tmp_14;
        if (_cursor.isNull(_cursorIndexOfServeMeal)) {
          _tmp_14 = null;
        } else {
          _tmp_14 = _cursor.getInt(_cursorIndexOfServeMeal);
        }
        if (_tmp_14 == null) {
          _tmpServeMeal = null;
        } else {
          _tmpServeMeal = _tmp_14 != 0;
        }
        final String _tmpKdsProcess;
        if (_cursor.isNull(_cursorIndexOfKdsProcess)) {
          _tmpKdsProcess = null;
        } else {
          _tmpKdsProcess = _cursor.getString(_cursorIndexOfKdsProcess);
        }
        final String _tmpMealEndTime;
        if (_cursor.isNull(_cursorIndexOfMealEndTime)) {
          _tmpMealEndTime = null;
        } else {
          _tmpMealEndTime = _cursor.getString(_cursorIndexOfMealEndTime);
        }
        final String _tmp_15;
        if (_cursor.isNull(_cursorIndexOfQuantity)) {
          _tmp_15 = null;
        } else {
          _tmp_15 = _cursor.getString(_cursorIndexOfQuantity);
        }
        final BigDecimal _tmpQuantity;
        _tmpQuantity = __coreBigDecimalConverters.toBigDecimal(_tmp_15);
        final String _tmp_16;
        if (_cursor.isNull(_cursorIndexOfMealedCount)) {
          _tmp_16 = null;
        } else {
          _tmp_16 = _cursor.getString(_cursorIndexOfMealedCount);
        }
        final BigDecimal _tmpMealedCount;
        _tmpMealedCount = __coreBigDecimalConverters.toBigDecimal(_tmp_16);
        final String _tmp_17;
        if (_cursor.isNull(_cursorIndexOfRefundCount)) {
          _tmp_17 = null;
        } else {
          _tmp_17 = _cursor.getString(_cursorIndexOfRefundCount);
        }
        final BigDecimal _tmpRefundCount;
        _tmpRefundCount = __coreBigDecimalConverters.toBigDecimal(_tmp_17);
        final Long _tmpDeptId;
        if (_cursor.isNull(_cursorIndexOfDeptId)) {
          _tmpDeptId = null;
        } else {
          _tmpDeptId = _cursor.getLong(_cursorIndexOfDeptId);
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
        final String _tmpCover;
        if (_cursor.isNull(_cursorIndexOfCover)) {
          _tmpCover = null;
        } else {
          _tmpCover = _cursor.getString(_cursorIndexOfCover);
        }
        final Long _tmpSpecId;
        if (_cursor.isNull(_cursorIndexOfSpecId)) {
          _tmpSpecId = null;
        } else {
          _tmpSpecId = _cursor.getLong(_cursorIndexOfSpecId);
        }
        final String _tmp_18;
        if (_cursor.isNull(_cursorIndexOfPracticeAmount)) {
          _tmp_18 = null;
        } else {
          _tmp_18 = _cursor.getString(_cursorIndexOfPracticeAmount);
        }
        final BigDecimal _tmpPracticeAmount;
        _tmpPracticeAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_18);
        final String _tmp_19;
        if (_cursor.isNull(_cursorIndexOfIngredientAmount)) {
          _tmp_19 = null;
        } else {
          _tmp_19 = _cursor.getString(_cursorIndexOfIngredientAmount);
        }
        final BigDecimal _tmpIngredientAmount;
        _tmpIngredientAmount = __coreBigDecimalConverters.toBigDecimal(_tmp_19);
        final Boolean _tmpRushStatus;
        final Integer _tmp_20;
        if (_cursor.isNull(_cursorIndexOfRushStatus)) {
          _tmp_20 = null;
        } else {
          _tmp_20 = _cursor.getInt(_cursorIndexOfRushStatus);
        }
        if (_tmp_20 == null) {
          _tmpRushStatus = null;
        } else {
          _tmpRushStatus = _tmp_20 != 0;
        }
        final String _tmpRushTime;
        if (_cursor.isNull(_cursorIndexOfRushTime)) {
          _tmpRushTime = null;
        } else {
          _tmpRushTime = _cursor.getString(_cursorIndexOfRushTime);
        }
        final String _tmpSpecName;
        if (_cursor.isNull(_cursorIndexOfSpecName)) {
          _tmpSpecName = null;
        } else {
          _tmpSpecName = _cursor.getString(_cursorIndexOfSpecName);
        }
        // Constructor arguments are passed in the same order as in the other reads. g.* returns
        // only item columns, so no detail-table column reaches the mapping.
        _item_1 = new OrderGoodsItemEntity(_tmpId,_tmpDetailId,_tmpGoodsId,_tmpName,_tmpCategoryId,_tmpCode,_tmpPrice,_tmpDiscountPrice,_tmpVipPrice,_tmpDiscountStatus,_tmpDiscountRate,_tmpUnitId,_tmpStallId,_tmpHasSpecification,_tmpHasIngredient,_tmpIngredientLimit,_tmpHasPractice,_tmpRequiredPractice,_tmpPracticeMultiple,_tmpWeightDishes,_tmpExclusive,_tmpIngredientItems,_tmpPracticeItems,_tmpRemark,_tmpMakeTime,_tmpMaxCount,_tmpDateRange,_tmpWeekRange,_tmpTimeRange,_tmpTempPriceChange,_tmpUsedDiscount,_tmpMinCount,_tmpIncrementCount,_tmpDescription,_tmpOrderId,_tmpCategoryName,_tmpUnitName,_tmpServeMeal,_tmpKdsProcess,_tmpMealEndTime,_tmpQuantity,_tmpMealedCount,_tmpRefundCount,_tmpDeptId,_tmpCreateBy,_tmpCreateTime,_tmpUpdateBy,_tmpUpdateTime,_tmpCover,_tmpSpecId,_tmpPracticeAmount,_tmpIngredientAmount,_tmpRushStatus,_tmpRushTime,_tmpSpecName);
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Removes all items of several orders within one dept_id in one statement and one transaction.
  // An empty list produces IN () and deletes nothing. Like deleteByOrderId, it does not check
  // whether the parent order is flagged deleted.
  @Override
  public void deleteByOrderIds(final List<Long> orderIds, final long shopId) {
    // The check runs first, before the SQL is built and compiled.
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM order_goods_item WHERE order_id IN (");
    final int _inputSize = orderIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") AND dept_id = ");
    _stringBuilder.append("?");
    final String _sql = _stringBuilder.toString();
    // Compiled on each call because the placeholder count varies with the list. This is not the
    // shared statement created in the constructor.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    // Order ids take slots 1 to n in list order. Null entries are bound as NULL and match nothing.
    for (Long _item : orderIds) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // dept_id takes slot n + 1. With orderIds [4, 5] and shopId 2, the statement deletes rows
    // whose order_id is 4 or 5 and whose dept_id is 2.
    _argIndex = 1 + _inputSize;
    _stmt.bindLong(_argIndex, shopId);
    // The transaction covers only execution; the bindings are already in place.
    __db.beginTransaction();
    try {
      // All matching rows are removed by one statement. If it fails, the transaction rolls back
      // and none of them are deleted.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Lists the converter classes that must be supplied to the database from outside. The list is
  // empty because this class creates its own CoreBigDecimalConverters instance in a field.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
