package com.selvero.xyxpos.core.data.db;
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.HandoverRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao;
import com.selvero.xyxpos.core.data.generated.dao.HoldOrderDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao;
import com.selvero.xyxpos.core.data.generated.dao.MemRechargeSettingDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.MemberRechargeRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderAdditionalRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderAdditionalRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderApprovalContinuationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderFlowConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderFlowConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderGoodsItemDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPackageItemDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderPaymentTransactionDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderProcessDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.OrderTaxRecordDao;
import com.selvero.xyxpos.core.data.generated.dao.OrderTaxRecordDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao;
import com.selvero.xyxpos.core.data.generated.dao.PayChannelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopAdditionalFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopAdditionalFeeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopCashDenominationDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopCashDenominationDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopEraseConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopEraseConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopInfoDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopNoteDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopNoteDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayChannelDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayeeBillDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopPayeeBillDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopScanConfigDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopScanConfigDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopServiceFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopServiceFeeDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopStallDao_Impl;
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao;
import com.selvero.xyxpos.core.data.generated.dao.ShopTaxFeeDao_Impl;
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceDao;
import com.selvero.xyxpos.core.data.order.OrderProcessPersistenceDao_Impl;
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao;
import com.selvero.xyxpos.core.data.reset.BusinessDataResetDao_Impl;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao;
import com.selvero.xyxpos.core.data.sync.SyncLedgerDao_Impl;
import com.selvero.xyxpos.core.print.persistence.PrinterConfigDao;
import com.selvero.xyxpos.core.print.persistence.PrinterConfigDao_Impl;

/**
 * Room database implementation class. Supplies the lazily created, thread-safe
 * accessors for the data access objects of the core database.
 */
@SuppressWarnings("unchecked")
public final class CoreRoomDatabase_Impl extends CoreRoomDatabase {
  /**
   * Each field below caches one data access object and starts as null. It is volatile so that the
   * unlocked read in its accessor sees either null or a fully constructed object. Without
   * volatile, another thread could see the reference before the constructor's writes and use a
   * half-built object.
   */
  private volatile HoldOrderDao _holdOrderDao;

  private volatile OrderFlowConfigDao _orderFlowConfigDao;

  private volatile PayChannelDao _payChannelDao;

  private volatile PrinterConfigDao _printerConfigDao;

  private volatile SyncLedgerDao _syncLedgerDao;

  private volatile OrderProcessDao _orderProcessDao;

  private volatile OrderGoodsItemDao _orderGoodsItemDao;

  private volatile OrderPackageItemDao _orderPackageItemDao;

  private volatile OrderPaymentDao _orderPaymentDao;

  private volatile OrderPaymentTransactionDao _orderPaymentTransactionDao;

  private volatile OrderAdditionalRecordDao _orderAdditionalRecordDao;

  private volatile OrderTaxRecordDao _orderTaxRecordDao;

  private volatile OrderProcessPersistenceDao _orderProcessPersistenceDao;

  private volatile OrderApprovalContinuationDao _orderApprovalContinuationDao;

  private volatile HandoverRecordDao _handoverRecordDao;

  private volatile MemberRechargeRecordDao _memberRechargeRecordDao;

  private volatile MemRechargeSettingDao _memRechargeSettingDao;

  private volatile ShopInfoDao _shopInfoDao;

  private volatile ShopStallDao _shopStallDao;

  private volatile ShopEraseConfigDao _shopEraseConfigDao;

  private volatile ShopAdditionalFeeDao _shopAdditionalFeeDao;

  private volatile ShopNoteDao _shopNoteDao;

  private volatile ShopServiceFeeDao _shopServiceFeeDao;

  private volatile ShopTaxFeeDao _shopTaxFeeDao;

  private volatile ShopPayChannelDao _shopPayChannelDao;

  private volatile ShopPayeeBillDao _shopPayeeBillDao;

  private volatile ShopScanConfigDao _shopScanConfigDao;

  private volatile ShopCashDenominationDao _shopCashDenominationDao;

  private volatile BusinessDataResetDao _businessDataResetDao;

  /**
   * Returns the single OrderApprovalContinuationDao of this database and creates it on first use.
   * Every accessor below follows the same double-checked pattern, so the notes in this method
   * apply to each of them.
   */
  @Override
  public OrderApprovalContinuationDao orderApprovalContinuationDao() {
    // Fast path. Nothing in this class clears or replaces the field once it is set, so later calls
    // return the same instance without taking the lock.
    if (_orderApprovalContinuationDao != null) {
      return _orderApprovalContinuationDao;
    } else {
      // The lock is this database instance, and every accessor here shares it. Creating one data
      // access object therefore briefly blocks the first call to any other accessor, and any other
      // code that synchronizes on this database waits as well.
      synchronized(this) {
        // This check is repeated under the lock because another thread may have created the object
        // between the unlocked read and taking the lock. Without it, a second instance would be
        // built and would overwrite the first, so callers could hold different objects. If the
        // constructor throws, the field stays null and the next call tries again.
        if(_orderApprovalContinuationDao == null) {
          // The new object receives this database and is kept for the life of this instance, so
          // all callers share it.
          _orderApprovalContinuationDao = new OrderApprovalContinuationDao_Impl(this);
        }
        // The field is read again under the lock, so the value returned here is the one that won
        // if two threads raced to create it.
        return _orderApprovalContinuationDao;
      }
    }
  }

  @Override
  public OrderFlowConfigDao orderFlowConfigDao() {
    if (_orderFlowConfigDao != null) {
      return _orderFlowConfigDao;
    } else {
      synchronized(this) {
        if(_orderFlowConfigDao == null) {
          _orderFlowConfigDao = new OrderFlowConfigDao_Impl(this);
        }
        return _orderFlowConfigDao;
      }
    }
  }

  @Override
  public OrderGoodsItemDao orderGoodsItemDao() {
    if (_orderGoodsItemDao != null) {
      return _orderGoodsItemDao;
    } else {
      synchronized(this) {
        if(_orderGoodsItemDao == null) {
          _orderGoodsItemDao = new OrderGoodsItemDao_Impl(this);
        }
        return _orderGoodsItemDao;
      }
    }
  }

  @Override
  public OrderPaymentDao orderPaymentDao() {
    if (_orderPaymentDao != null) {
      return _orderPaymentDao;
    } else {
      synchronized(this) {
        if(_orderPaymentDao == null) {
          _orderPaymentDao = new OrderPaymentDao_Impl(this);
        }
        return _orderPaymentDao;
      }
    }
  }

  @Override
  public OrderPaymentTransactionDao orderPaymentTransactionDao() {
    if (_orderPaymentTransactionDao != null) {
      return _orderPaymentTransactionDao;
    } else {
      synchronized(this) {
        if(_orderPaymentTransactionDao == null) {
          _orderPaymentTransactionDao = new OrderPaymentTransactionDao_Impl(this);
        }
        return _orderPaymentTransactionDao;
      }
    }
  }

  @Override
  public OrderPackageItemDao orderPackageItemDao() {
    if (_orderPackageItemDao != null) {
      return _orderPackageItemDao;
    } else {
      synchronized(this) {
        if(_orderPackageItemDao == null) {
          _orderPackageItemDao = new OrderPackageItemDao_Impl(this);
        }
        return _orderPackageItemDao;
      }
    }
  }

  @Override
  public OrderTaxRecordDao orderTaxRecordDao() {
    if (_orderTaxRecordDao != null) {
      return _orderTaxRecordDao;
    } else {
      synchronized(this) {
        if(_orderTaxRecordDao == null) {
          _orderTaxRecordDao = new OrderTaxRecordDao_Impl(this);
        }
        return _orderTaxRecordDao;
      }
    }
  }

  @Override
  public OrderAdditionalRecordDao orderAdditionalRecordDao() {
    if (_orderAdditionalRecordDao != null) {
      return _orderAdditionalRecordDao;
    } else {
      synchronized(this) {
        if(_orderAdditionalRecordDao == null) {
          _orderAdditionalRecordDao = new OrderAdditionalRecordDao_Impl(this);
        }
        return _orderAdditionalRecordDao;
      }
    }
  }

  @Override
  public OrderProcessDao orderProcessDao() {
    if (_orderProcessDao != null) {
      return _orderProcessDao;
    } else {
      synchronized(this) {
        if(_orderProcessDao == null) {
          _orderProcessDao = new OrderProcessDao_Impl(this);
        }
        return _orderProcessDao;
      }
    }
  }

  /**
   * OrderProcessPersistenceDao sits in a different package from the other order data access
   * objects, but it is cached and created the same way: at most one instance per database.
   */
  @Override
  public OrderProcessPersistenceDao orderProcessPersistenceDao() {
    if (_orderProcessPersistenceDao != null) {
      return _orderProcessPersistenceDao;
    } else {
      synchronized(this) {
        if(_orderProcessPersistenceDao == null) {
          _orderProcessPersistenceDao = new OrderProcessPersistenceDao_Impl(this);
        }
        return _orderProcessPersistenceDao;
      }
    }
  }

  @Override
  public HoldOrderDao holdOrderDao() {
    if (_holdOrderDao != null) {
      return _holdOrderDao;
    } else {
      synchronized(this) {
        if(_holdOrderDao == null) {
          _holdOrderDao = new HoldOrderDao_Impl(this);
        }
        return _holdOrderDao;
      }
    }
  }

  @Override
  public HandoverRecordDao handoverRecordDao() {
    if (_handoverRecordDao != null) {
      return _handoverRecordDao;
    } else {
      synchronized(this) {
        if(_handoverRecordDao == null) {
          _handoverRecordDao = new HandoverRecordDao_Impl(this);
        }
        return _handoverRecordDao;
      }
    }
  }

  @Override
  public MemberRechargeRecordDao memberRechargeRecordDao() {
    if (_memberRechargeRecordDao != null) {
      return _memberRechargeRecordDao;
    } else {
      synchronized(this) {
        if(_memberRechargeRecordDao == null) {
          _memberRechargeRecordDao = new MemberRechargeRecordDao_Impl(this);
        }
        return _memberRechargeRecordDao;
      }
    }
  }

  @Override
  public MemRechargeSettingDao memRechargeSettingDao() {
    if (_memRechargeSettingDao != null) {
      return _memRechargeSettingDao;
    } else {
      synchronized(this) {
        if(_memRechargeSettingDao == null) {
          _memRechargeSettingDao = new MemRechargeSettingDao_Impl(this);
        }
        return _memRechargeSettingDao;
      }
    }
  }

  @Override
  public PayChannelDao payChannelDao() {
    if (_payChannelDao != null) {
      return _payChannelDao;
    } else {
      synchronized(this) {
        if(_payChannelDao == null) {
          _payChannelDao = new PayChannelDao_Impl(this);
        }
        return _payChannelDao;
      }
    }
  }

  @Override
  public ShopAdditionalFeeDao shopAdditionalFeeDao() {
    if (_shopAdditionalFeeDao != null) {
      return _shopAdditionalFeeDao;
    } else {
      synchronized(this) {
        if(_shopAdditionalFeeDao == null) {
          _shopAdditionalFeeDao = new ShopAdditionalFeeDao_Impl(this);
        }
        return _shopAdditionalFeeDao;
      }
    }
  }

  @Override
  public ShopCashDenominationDao shopCashDenominationDao() {
    if (_shopCashDenominationDao != null) {
      return _shopCashDenominationDao;
    } else {
      synchronized(this) {
        if(_shopCashDenominationDao == null) {
          _shopCashDenominationDao = new ShopCashDenominationDao_Impl(this);
        }
        return _shopCashDenominationDao;
      }
    }
  }

  @Override
  public ShopEraseConfigDao shopEraseConfigDao() {
    if (_shopEraseConfigDao != null) {
      return _shopEraseConfigDao;
    } else {
      synchronized(this) {
        if(_shopEraseConfigDao == null) {
          _shopEraseConfigDao = new ShopEraseConfigDao_Impl(this);
        }
        return _shopEraseConfigDao;
      }
    }
  }

  @Override
  public ShopInfoDao shopInfoDao() {
    if (_shopInfoDao != null) {
      return _shopInfoDao;
    } else {
      synchronized(this) {
        if(_shopInfoDao == null) {
          _shopInfoDao = new ShopInfoDao_Impl(this);
        }
        return _shopInfoDao;
      }
    }
  }

  @Override
  public ShopNoteDao shopNoteDao() {
    if (_shopNoteDao != null) {
      return _shopNoteDao;
    } else {
      synchronized(this) {
        if(_shopNoteDao == null) {
          _shopNoteDao = new ShopNoteDao_Impl(this);
        }
        return _shopNoteDao;
      }
    }
  }

  @Override
  public ShopPayChannelDao shopPayChannelDao() {
    if (_shopPayChannelDao != null) {
      return _shopPayChannelDao;
    } else {
      synchronized(this) {
        if(_shopPayChannelDao == null) {
          _shopPayChannelDao = new ShopPayChannelDao_Impl(this);
        }
        return _shopPayChannelDao;
      }
    }
  }

  @Override
  public ShopPayeeBillDao shopPayeeBillDao() {
    if (_shopPayeeBillDao != null) {
      return _shopPayeeBillDao;
    } else {
      synchronized(this) {
        if(_shopPayeeBillDao == null) {
          _shopPayeeBillDao = new ShopPayeeBillDao_Impl(this);
        }
        return _shopPayeeBillDao;
      }
    }
  }

  @Override
  public ShopScanConfigDao shopScanConfigDao() {
    if (_shopScanConfigDao != null) {
      return _shopScanConfigDao;
    } else {
      synchronized(this) {
        if(_shopScanConfigDao == null) {
          _shopScanConfigDao = new ShopScanConfigDao_Impl(this);
        }
        return _shopScanConfigDao;
      }
    }
  }

  @Override
  public ShopStallDao shopStallDao() {
    if (_shopStallDao != null) {
      return _shopStallDao;
    } else {
      synchronized(this) {
        if(_shopStallDao == null) {
          _shopStallDao = new ShopStallDao_Impl(this);
        }
        return _shopStallDao;
      }
    }
  }

  @Override
  public ShopServiceFeeDao shopServiceFeeDao() {
    if (_shopServiceFeeDao != null) {
      return _shopServiceFeeDao;
    } else {
      synchronized(this) {
        if(_shopServiceFeeDao == null) {
          _shopServiceFeeDao = new ShopServiceFeeDao_Impl(this);
        }
        return _shopServiceFeeDao;
      }
    }
  }

  @Override
  public ShopTaxFeeDao shopTaxFeeDao() {
    if (_shopTaxFeeDao != null) {
      return _shopTaxFeeDao;
    } else {
      synchronized(this) {
        if(_shopTaxFeeDao == null) {
          _shopTaxFeeDao = new ShopTaxFeeDao_Impl(this);
        }
        return _shopTaxFeeDao;
      }
    }
  }

  /**
   * PrinterConfigDao comes from the print persistence package, yet it shares this database and its
   * lock like the other accessors.
   */
  @Override
  public PrinterConfigDao printerConfigDao() {
    if (_printerConfigDao != null) {
      return _printerConfigDao;
    } else {
      synchronized(this) {
        if(_printerConfigDao == null) {
          _printerConfigDao = new PrinterConfigDao_Impl(this);
        }
        return _printerConfigDao;
      }
    }
  }

  /**
   * SyncLedgerDao is created lazily like the others, so the first call from any thread pays the
   * construction cost under the shared lock.
   */
  @Override
  public SyncLedgerDao syncLedgerDao() {
    if (_syncLedgerDao != null) {
      return _syncLedgerDao;
    } else {
      synchronized(this) {
        if(_syncLedgerDao == null) {
          _syncLedgerDao = new SyncLedgerDao_Impl(this);
        }
        return _syncLedgerDao;
      }
    }
  }

  /**
   * BusinessDataResetDao is also created once and shared, so a reset issued through it uses the
   * same database instance as every other data access object here.
   */
  @Override
  public BusinessDataResetDao businessDataResetDao() {
    if (_businessDataResetDao != null) {
      return _businessDataResetDao;
    } else {
      synchronized(this) {
        if(_businessDataResetDao == null) {
          _businessDataResetDao = new BusinessDataResetDao_Impl(this);
        }
        return _businessDataResetDao;
      }
    }
  }
}
