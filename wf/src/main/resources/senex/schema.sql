-- Tables of the senex accounting module (com.dallara.wf.senex, task/SNXTask, task/DailyPNL) for MariaDB.
-- Columns are the ones the module's table classes (com.senex.tableObj) and its own SQL use.
-- Money and quantities are DECIMAL(30,12), times DATETIME(6), flags TINYINT(1).
-- ReportData and ReportDataByCurrency also get one DECIMAL(30,12) column per column of the report
-- model in use (ReportData: "Day", "Month" and "Year" + the column name; ReportDataByCurrency: the
-- column's category); add them with ALTER TABLE for the report configuration you load.

-- Masters and lookups

CREATE TABLE IF NOT EXISTS EntityMaster (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    DisplayName VARCHAR(255),
    EODTime VARCHAR(16),
    EODTimezone VARCHAR(64),
    LastProcessTime DATETIME(6) NULL,
    ResetProcessTime DATETIME(6) NULL,
    RealizedTradesAlgID INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS AccountMaster (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    EntityID INT,
    TradeAcctNum VARCHAR(255),
    TradeAcctCode VARCHAR(255),
    TradeAcctName VARCHAR(255),
    RecDesc VARCHAR(255),
    Wallet VARCHAR(255),
    IsMaster TINYINT(1) NOT NULL DEFAULT 0,
    UseIsolatedMargin TINYINT(1) NOT NULL DEFAULT 0,
    MasterAccountID INT NOT NULL DEFAULT 0,
    RealizedTradesAlg INT NOT NULL DEFAULT 0,
    LastProcessingTime DATETIME(6) NULL,
    KEY (EntityID),
    KEY (TradeAcctNum)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS TraderMaster (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    LastProcessingTime DATETIME(6) NULL
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS TraderAccount (
    AccountID INT NOT NULL,
    TraderID INT NOT NULL,
    RoleID INT NOT NULL,
    KEY (AccountID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS AccountExch (
    AccountID INT NOT NULL,
    ExchID INT NOT NULL,
    KEY (AccountID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS SubAccount (
    AccountMaster_ID INT NOT NULL,
    TraderMaster_ID INT NOT NULL,
    ExchangeMaster_ID INT NOT NULL,
    SubAccountType VARCHAR(64),
    KEY (TraderMaster_ID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS ExchangeMaster (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ExchName VARCHAR(255),
    ParentExchange INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS CurrencyMaster (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    CurrCode VARCHAR(64),
    CurrName VARCHAR(255),
    RecDesc VARCHAR(255),
    InstrID INT NOT NULL DEFAULT 0,
    IsBaseCCY TINYINT(1) NOT NULL DEFAULT 0,
    IsCrypto TINYINT(1) NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS InstrMaster (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ShortName VARCHAR(255),
    LongName VARCHAR(255),
    RecDesc VARCHAR(255),
    DecimalAction VARCHAR(16),
    InstrTypeCodeID INT NOT NULL DEFAULT 0,
    TradeCurrCodeID INT NOT NULL DEFAULT 0,
    IncomeCurrCodeID INT NOT NULL DEFAULT 0,
    CurrencyPair1 INT NOT NULL DEFAULT 0,
    CurrencyPair2 INT NOT NULL DEFAULT 0,
    QuoteInstrID INT NOT NULL DEFAULT 0,
    SettleInstrID INT NOT NULL DEFAULT 0,
    StableCoinOfCurrency INT NOT NULL DEFAULT 0,
    LotDecimal INT NOT NULL DEFAULT 0,
    PairDecimal INT NOT NULL DEFAULT 0,
    Multiplier DECIMAL(30,12)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS ExchInstr (
    ExchID INT NOT NULL,
    Instrument VARCHAR(255) NOT NULL,
    InstrTypeID INT NOT NULL DEFAULT 0,
    InstrID INT NOT NULL DEFAULT 0,
    PRIMARY KEY (ExchID, Instrument, InstrTypeID),
    KEY (InstrID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS SpecificInstr (
    ExchID INT NOT NULL,
    `Specific` VARCHAR(255) NOT NULL,
    InstrTypeID INT NOT NULL DEFAULT 0,
    InstrID INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS ExchFeeGLAcct (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ExchID INT NOT NULL,
    Fee VARCHAR(255),
    Sign VARCHAR(16),
    Method VARCHAR(16),
    RealizedGLAcctNumID INT NOT NULL DEFAULT 0,
    UnrealizedGLAcctNumID INT NOT NULL DEFAULT 0,
    Comment VARCHAR(255),
    IsCredit TINYINT(1) NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS GLAcctMaster (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Name VARCHAR(255),
    RecDesc VARCHAR(255),
    GLAcctTypeID INT NOT NULL DEFAULT 0,
    IsDefAsset TINYINT(1) NOT NULL DEFAULT 0,
    IsDetail TINYINT(1) NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS GLKeyMap (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    SysValue VARCHAR(255),
    Descr VARCHAR(255),
    GLAcct1ID INT NOT NULL DEFAULT 0,
    GLAcct2ID INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;

-- Trades

CREATE TABLE IF NOT EXISTS MainTrade (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    TradeNum VARCHAR(255),
    BuySell VARCHAR(1),
    TradeDate DATETIME(6) NULL,
    EntryDate DATETIME(6) NULL,
    EffectDate DATETIME(6) NULL,
    ContractDate DATETIME(6) NULL,
    InstrumentID INT NOT NULL DEFAULT 0,
    InstrTypeCodeID INT NOT NULL DEFAULT 0,
    ExchCodeID INT NOT NULL DEFAULT 0,
    EntityID INT NOT NULL DEFAULT 0,
    LockedTradeAcctNumID INT NOT NULL DEFAULT 0,
    TraderIdentID INT NOT NULL DEFAULT 0,
    ImportID INT NOT NULL DEFAULT 0,
    FilledQty DECIMAL(30,12),
    DecimalPrice DECIMAL(30,12),
    StrikePrice DECIMAL(30,12),
    ConversionRate DECIMAL(30,12),
    DisplayPrice VARCHAR(255),
    DisplayInstrument VARCHAR(255),
    PutCall VARCHAR(8),
    Source VARCHAR(16),
    Ticket VARCHAR(255),
    TransactionID VARCHAR(255),
    IsFee TINYINT(1) NOT NULL DEFAULT 0,
    IsMinted TINYINT(1) NOT NULL DEFAULT 0,
    IsMissingBasis TINYINT(1) NOT NULL DEFAULT 0,
    IsSwap TINYINT(1) NOT NULL DEFAULT 0,
    IsTemp TINYINT(1) NOT NULL DEFAULT 0,
    IsTransferIn TINYINT(1) NOT NULL DEFAULT 0,
    IsTransferOut TINYINT(1) NOT NULL DEFAULT 0,
    ShouldRollup TINYINT(1) NOT NULL DEFAULT 0,
    IsTraderTrade TINYINT(1) NOT NULL DEFAULT 0,
    IsBorrow TINYINT(1) NOT NULL DEFAULT 0,
    IsBorrowCleared TINYINT(1) NOT NULL DEFAULT 0,
    IsCustodyChange TINYINT(1) NOT NULL DEFAULT 0,
    KEY (TradeNum),
    KEY (EntityID, TradeDate)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS SubTrade (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    TradeNum VARCHAR(255),
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    ImportID INT NOT NULL DEFAULT 0,
    Quantity DECIMAL(30,12),
    Source VARCHAR(16),
    KEY (TradeNum),
    KEY (TradeAcctNumID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS OpenTrade (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    TradeNum VARCHAR(255),
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    ImportID INT NOT NULL DEFAULT 0,
    OpenQty DECIMAL(30,12),
    Source VARCHAR(16),
    KEY (TradeNum),
    KEY (TradeAcctNumID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS OpenTradeFee (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    TradeNum VARCHAR(255),
    Fee VARCHAR(255),
    CurrencyID INT NOT NULL DEFAULT 0,
    EntityID INT NOT NULL DEFAULT 0,
    ImportID INT NOT NULL DEFAULT 0,
    RealizedAccountID INT NOT NULL DEFAULT 0,
    UnrealizedAccountID INT NOT NULL DEFAULT 0,
    InitialBaseAmount DECIMAL(30,12),
    InitialNativeAmount DECIMAL(30,12),
    BaseAmount DECIMAL(30,12),
    NativeAmount DECIMAL(30,12),
    KEY (TradeNum)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS StaticOpen (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    TradeNum VARCHAR(255),
    Source VARCHAR(16),
    ProcDate DATETIME(6) NULL,
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    OpenQty DECIMAL(30,12),
    BasePrice DECIMAL(30,12),
    BaseValue DECIMAL(30,12),
    NativeGain DECIMAL(30,12),
    BaseGain DECIMAL(30,12),
    KEY (TradeNum),
    KEY (TradeAcctNumID, ProcDate)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS RealizedTrade (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    BuyTradeNum VARCHAR(255),
    SellTradeNum VARCHAR(255),
    Source VARCHAR(16),
    DateRlzd DATETIME(6) NULL,
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    Quantity DECIMAL(30,12),
    NativeGain DECIMAL(30,12),
    BaseGain DECIMAL(30,12),
    KEY (TradeAcctNumID)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS RealizedTradeFee (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    TradeNum VARCHAR(255),
    Fee VARCHAR(255),
    CurrencyID INT NOT NULL DEFAULT 0,
    EntityID INT NOT NULL DEFAULT 0,
    ImportID INT NOT NULL DEFAULT 0,
    NativeAmount DECIMAL(30,12),
    BaseAmount DECIMAL(30,12)
) ENGINE=InnoDB;

-- Transfers

CREATE TABLE IF NOT EXISTS OpenTransfer (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    TempTrade VARCHAR(255),
    TransactionID VARCHAR(255),
    ExchangeTransactionID VARCHAR(255),
    Direction VARCHAR(1),
    Type VARCHAR(8),
    AssetTo VARCHAR(255),
    TransferDate DATETIME(6) NULL,
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    OtherTradeAcctNumID INT NOT NULL DEFAULT 0,
    WalletAcctNumID INT NULL,
    InstrID INT NOT NULL DEFAULT 0,
    KEY (TempTrade),
    KEY (TransactionID),
    KEY (TradeAcctNumID, TransferDate)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS Transfer (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    TransferNum VARCHAR(255),
    Direction VARCHAR(1),
    Type VARCHAR(8),
    TransactionID VARCHAR(255),
    JeNumID VARCHAR(255),
    TransferDate DATETIME(6) NULL,
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    OtherTradeAcctNumID INT NOT NULL DEFAULT 0,
    WalletAcctNumID INT NOT NULL DEFAULT 0,
    InstrID INT NOT NULL DEFAULT 0,
    TotalQuantity DECIMAL(30,12),
    AveragePrice DECIMAL(30,12),
    MarketPrice DECIMAL(30,12),
    KEY (TradeAcctNumID, TransferDate)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS TransferTrade (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    TransferNum VARCHAR(255),
    TradeNum VARCHAR(255),
    Direction VARCHAR(1),
    EntityID INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;

-- Ledger and end-of-day data

CREATE TABLE IF NOT EXISTS GeneralLedger (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    GLAcctNumID INT NOT NULL DEFAULT 0,
    CurrCodeID INT NOT NULL DEFAULT 0,
    NativeAmount DECIMAL(30,12),
    BaseAmount DECIMAL(30,12),
    LastM2MNativeAmount DECIMAL(30,12),
    EffectDate DATETIME(6) NULL,
    EntryDate DATETIME(6) NULL,
    Source VARCHAR(16),
    TradeNum VARCHAR(255),
    TradeNum2 VARCHAR(255),
    LinkedTrade VARCHAR(255),
    Ticket VARCHAR(255),
    Memo TEXT,
    JeNumID VARCHAR(255),
    ImportID INT NOT NULL DEFAULT 0,
    FirmNameID INT NOT NULL DEFAULT 0,
    TraderIdentID INT NOT NULL DEFAULT 0,
    IsBaseLocked TINYINT(1) NOT NULL DEFAULT 0,
    Created TINYINT(1) NOT NULL DEFAULT 0,
    KEY (TradeAcctNumID, EffectDate),
    KEY (TradeNum)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS EODRun (
    EntityID INT NOT NULL,
    ProcDate DATETIME(6) NOT NULL,
    LastUpdated DATETIME(6) NULL,
    Valid TINYINT(1) NOT NULL DEFAULT 0,
    Version INT NOT NULL DEFAULT 0,
    PRIMARY KEY (EntityID, ProcDate)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS Collection (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ProcDate DATETIME(6) NULL,
    Type INT NOT NULL DEFAULT 0,
    EntityMaster_ID INT NOT NULL DEFAULT 0,
    AccountMaster_ID INT NOT NULL DEFAULT 0,
    AccountMaster_TradeAcctNum VARCHAR(255),
    TraderMaster_ID INT NOT NULL DEFAULT 0,
    Exchange VARCHAR(255),
    Retries INT NOT NULL DEFAULT 0,
    Complete TINYINT(1) NOT NULL DEFAULT 0
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS Audit (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    AuditType INT NOT NULL DEFAULT 0,
    AttachType INT NOT NULL DEFAULT 0,
    AttachTo VARCHAR(255),
    Code INT NOT NULL DEFAULT 0,
    Severity INT NOT NULL DEFAULT 0,
    EntityID INT NOT NULL DEFAULT 0,
    AccountID INT NOT NULL DEFAULT 0,
    TraderID INT NOT NULL DEFAULT 0,
    EffectDate DATETIME(6) NULL,
    Description TEXT,
    Error TEXT,
    Exception TEXT
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS SettlePrice (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    SettleDate DATETIME(6) NULL,
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    InstrumentID INT NOT NULL DEFAULT 0,
    ContractDate DATETIME(6) NULL,
    StrikePrice DECIMAL(30,12),
    PutCall VARCHAR(8),
    SettlePrice DECIMAL(30,12),
    KEY (TradeAcctNumID, SettleDate)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS AltProcessData (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    Type INT NOT NULL DEFAULT 0,
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    InstrID INT NOT NULL DEFAULT 0,
    EffectDate DATETIME(6) NULL,
    ContractDate DATETIME(6) NULL,
    StrikePrice DECIMAL(30,12),
    PutCall VARCHAR(8),
    Value DECIMAL(30,12)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS StaticEntityBalance (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ProcDate DATETIME(6) NULL,
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    InstrID INT NOT NULL DEFAULT 0,
    NativeQuantity DECIMAL(30,12),
    BasePrice DECIMAL(30,12),
    BaseCumulativeReversal DECIMAL(30,12),
    KEY (TradeAcctNumID, ProcDate)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS EntityBalanceChange (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    EffectDate DATETIME(6) NULL,
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    InstrID INT NOT NULL DEFAULT 0,
    NativeAmount DECIMAL(30,12),
    Price DECIMAL(30,12),
    Absolute TINYINT(1) NOT NULL DEFAULT 0,
    KEY (TradeAcctNumID, EffectDate)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS ReconcileTrade (
    EODTime DATETIME(6) NULL,
    EntityID INT NOT NULL DEFAULT 0,
    InstrID INT NOT NULL DEFAULT 0,
    ContractDate DATETIME(6) NULL,
    StrikePrice DECIMAL(30,12),
    PutCall VARCHAR(8),
    Quantity DECIMAL(30,12),
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    KEY (EODTime, TradeAcctNumID)
) ENGINE=InnoDB;

-- Report data

CREATE TABLE IF NOT EXISTS ReportData (
    TradeAcctNumID INT NOT NULL,
    ReportDate DATETIME(6) NOT NULL,
    EntityID INT NOT NULL DEFAULT 0,
    DayBeginBalance DECIMAL(30,12),
    DayEndBalance DECIMAL(30,12),
    MonthBeginBalance DECIMAL(30,12),
    MonthEndBalance DECIMAL(30,12),
    YearBeginBalance DECIMAL(30,12),
    YearEndBalance DECIMAL(30,12),
    AccountValueFromStaticOpen DECIMAL(30,12),
    Variance DECIMAL(30,12),
    DayPNLRev DECIMAL(30,12),
    MonthPNLRev DECIMAL(30,12),
    YearPNLRev DECIMAL(30,12),
    PRIMARY KEY (TradeAcctNumID, ReportDate)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS ReportDataByCurrency (
    ID INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ReportDate DATETIME(6) NULL,
    EntityID INT NOT NULL DEFAULT 0,
    TradeAcctNumID INT NOT NULL DEFAULT 0,
    CurrCodeID INT NOT NULL DEFAULT 0,
    InstrID INT NOT NULL DEFAULT 0,
    BeginBalance DECIMAL(30,12),
    EndBalance DECIMAL(30,12),
    ExchangeBalance DECIMAL(30,12),
    Difference DECIMAL(30,12),
    KEY (TradeAcctNumID, ReportDate)
) ENGINE=InnoDB;

-- Market data (endpoint clarityMarketData)

CREATE TABLE IF NOT EXISTS Quote (
    ExchID INT NOT NULL DEFAULT 0,
    `Timestamp` DATETIME(6) NOT NULL,
    InstrID INT NOT NULL,
    ContractDate DATETIME(6) NULL,
    StrikePrice DECIMAL(30,12) NULL,
    PutCall VARCHAR(8) NULL,
    Price DECIMAL(30,12),
    KEY (InstrID, `Timestamp`)
) ENGINE=InnoDB;

-- Staging tables read by task/DailyPNL (it creates tmp_pnl and tmp_margin itself)

CREATE TABLE IF NOT EXISTS tmp_mtdvol (
    WDATID VARCHAR(8),
    EffectDate DATE,
    ACCT VARCHAR(64),
    WEXCH INT,
    COMMODITY VARCHAR(64),
    BUY_QTY DOUBLE,
    SELL_QTY DOUBLE,
    CURRENCY VARCHAR(20),
    PL_TOTAL DOUBLE,
    COMMISSION_C VARCHAR(20),
    COMMISSION DOUBLE,
    EXCHANG_EFE_C VARCHAR(20),
    EXCHANG_EFE DOUBLE,
    CLEARING_FEE_C VARCHAR(20),
    CLEARING_FEE DOUBLE,
    OTH_FEE_C VARCHAR(20),
    OTH_FEE DOUBLE,
    NFA_FEE_C VARCHAR(20),
    NFA_FEE DOUBLE,
    WPC VARCHAR(20)
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS tmp_mny (
    EffectDate DATE,
    MACCT VARCHAR(64),
    MCURAT VARCHAR(20),
    MCVTFB DOUBLE,
    MATYPE VARCHAR(20),
    MFIR DOUBLE,
    MFMR DOUBLE,
    MFEXIR DOUBLE
) ENGINE=InnoDB;

CREATE TABLE IF NOT EXISTS tmp_pos (
    EffectDate DATE,
    PACCT VARCHAR(64),
    PMKVAL DOUBLE,
    PCURSY VARCHAR(20),
    PSDSC1 VARCHAR(64),
    PEXCH VARCHAR(64),
    PFC VARCHAR(64)
) ENGINE=InnoDB;
