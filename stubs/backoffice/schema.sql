-- Stands in for the company's back-office SOAP service (which can't be had here): the schema of the
-- stand-in's SQLite database, made at start by BackOfficeServer before the data file is loaded.
-- Sections A-E are the app's own database (notes/schema.md: every table and column the app reads,
-- writes or uploads, in the column order the app depends on); DownloadDatabase copies them, with
-- the requesting device's rows, into the file the app downloads. Uploads from SyncUploadData are
-- stored in the same tables. Section S holds the stand-in's own tables (names start with "Server"),
-- which are never part of a downloaded database.
-- Sections:  A = server-supplied reference/master data,  B = server-supplied, also written by the
-- device and uploaded (RouteUpdate=1 marks a pending upload row on the device),  C = device working
-- tables (uploaded; kept here as sent),  D = tables/views the app also creates itself at run time
-- (Common.ExecuteUpdates / Common.UpdateViews),  E = server-side views the app only reads
-- (stand-in tables with the columns the app selects).

PRAGMA foreign_keys = OFF;

------------------------------------------------------------------------------------------------
-- A. Reference / master data (downloaded; the device never uploads these)
------------------------------------------------------------------------------------------------
CREATE TABLE PocketRouteSettings (          -- one row per mobile setting (see SCHEMA.md list)
    SettingName   TEXT PRIMARY KEY,
    SettingValue  TEXT
);

CREATE TABLE SystemData (                   -- single row; read by Common.CreateCompanyLogoFiles
    CompanyName             TEXT,
    StreetAddress           TEXT,
    City                    TEXT,
    State                   TEXT,
    Zip                     TEXT,
    PhoneNo                 TEXT,
    FaxNo                   TEXT,
    DefSysCustomerID        INTEGER,
    SystemID                INTEGER,
    DefInvLocationID        INTEGER,
    SignatureNote           TEXT,
    NumDecPlacesInEachField INTEGER,
    CompanyLogo             BLOB,
    DefInvComments          TEXT
);

CREATE TABLE BillFromInfo (
    BillFromID    INTEGER PRIMARY KEY,
    CompanyName   TEXT,
    StreetAddress TEXT,
    City          TEXT,
    State         TEXT,
    Zip           TEXT,
    PhoneNo       TEXT,
    LogoFileName  TEXT,                     -- file name the logo blob is written to
    CompanyLogo   BLOB
);

CREATE TABLE Configuration (                -- [ORDER] read with "Select *": column 0 ignored, 1..5 = URLs
    ConfigurationID INTEGER,                -- name unknown (only position 0 is known)
    URL             TEXT,
    URL2            TEXT,
    URL3            TEXT,
    URL4            TEXT,
    URL5            TEXT
);

CREATE TABLE Devices (
    DeviceID        INTEGER PRIMARY KEY,
    DeviceDesc      TEXT,
    LocationID      INTEGER,                -- warehouse location of a warehouse device
    TruckID         INTEGER,
    LastInvoiceNo   INTEGER,                -- updated by device (SigTab, Common.4/12, ProcessPartialSync)
    LastDeviceLogID INTEGER,                -- updated at login
    PrinterWidthID  INTEGER,                -- 2/3/4 inch
    GPSEnabled      INTEGER,
    WebEnabled      INTEGER
);

CREATE TABLE SalesRep (                     -- drivers / reps; login checks Rep + RepPW + Driver=1
    RepID    INTEGER PRIMARY KEY,
    Rep      TEXT,                          -- login name
    RepFName TEXT,
    RepLName TEXT,
    RepPW    TEXT,                          -- plain-text password compared in SQL
    Driver   INTEGER
);

CREATE TABLE Locations (                    -- warehouses, trucks, trailers, tractors
    LocationID   INTEGER PRIMARY KEY,
    LocationDesc TEXT,
    Truck        INTEGER,
    IsTrailer    INTEGER,
    IsTractor    INTEGER
);

CREATE TABLE Routes (
    RouteID   INTEGER PRIMARY KEY,
    RouteDesc TEXT
);

CREATE TABLE RouteCustomers (               -- also maintained by partial sync (<RU>)
    RouteCustomerID INTEGER PRIMARY KEY,
    RouteID         INTEGER,
    CustomerID      INTEGER,
    SeqNo           INTEGER
);

CREATE TABLE PaymentMthd (                  -- customer payment method / terms ("TRANSFER" is special)
    PaymentMthdID   INTEGER PRIMARY KEY,
    PaymentMthdDesc TEXT
);

CREATE TABLE PaymentType (                  -- invoice payment type (CASH, CHECK, CHARGE, CREDIT CARD/CC ...)
    PaymentTypeID   INTEGER PRIMARY KEY,
    PaymentTypeDesc TEXT
);

CREATE TABLE Inventory (                    -- products
    ProductID             INTEGER PRIMARY KEY,
    StockNo               TEXT,
    ProductDesc           TEXT,
    BarCode               TEXT,
    ProductTypeID         INTEGER,          -- used by vwDisclaimerInvoices
    Inventory             INTEGER,          -- 1 = inventoried (truck stock tracked)
    Active                INTEGER,
    QuantityDecimals      INTEGER,
    TaxType               TEXT,             -- starts with "non" = never taxed
    Replaceable           INTEGER,
    ScheduleID            INTEGER,          -- -> PriceSchedule.ScheduleID
    BulkSizeName          TEXT,
    BulkSizeMultiplier    REAL,
    PackageSizeMultiplier REAL
);

CREATE TABLE Lots (
    LotID     INTEGER PRIMARY KEY,
    LotNo     TEXT,
    ProductID INTEGER                       -- 0 = lot valid for every product
);

CREATE TABLE InventoryLocations (           -- host stock per location; copied into TruckInventory at login
    InventoryLocationsKey INTEGER PRIMARY KEY,
    LocationID            INTEGER,
    ProductID             INTEGER,
    LotID                 INTEGER,
    Quantity              REAL
);

CREATE TABLE PriceSchedule (                -- also maintained by partial sync (<PU>)
    PriceScheduleKey INTEGER PRIMARY KEY,
    ScheduleID       INTEGER,
    MinQty           REAL,
    MaxQty           REAL,
    AddOnAmt         REAL,
    AppliesToType    TEXT,                  -- 'C' customer, 'G' pricing group, 'A' all
    GroupID          INTEGER,
    CustomerID       INTEGER,
    StartDate        TEXT,
    EndDate          TEXT,
    RetailEach       REAL
);

CREATE TABLE AppliesTo (
    AppliesToType     TEXT PRIMARY KEY,
    AppliesToPriority INTEGER
);

CREATE TABLE PricingGroups (
    GroupID   INTEGER PRIMARY KEY,
    GroupDesc TEXT
);

CREATE TABLE PricingGroupCustomers (        -- maintained by partial sync (<PGC>, <PGCD>)
    PGCKey     INTEGER PRIMARY KEY,
    GroupID    INTEGER,
    CustomerID INTEGER
);

CREATE TABLE TaxDetail (
    TaxDetlID   INTEGER PRIMARY KEY,
    Description TEXT,
    Percentage  REAL,                       -- whole-number percent
    TaxType     TEXT
);

CREATE TABLE TaxEntityDetails (
    EntityID  TEXT,                         -- = Customer.TaxEntityID / ReqTaxEntityID (text)
    TaxDetlID INTEGER
);

CREATE TABLE EquipmentTypes (
    Equip_TypeID    INTEGER PRIMARY KEY,
    Equip_Type_Desc TEXT
);

CREATE TABLE SpecDesc (
    SpecDescID INTEGER PRIMARY KEY,
    SpecDesc   TEXT
);

CREATE TABLE TruckLoads (                   -- truck-load system; device writes LoadedDateTime/ExecutedBy/Completed
    TruckLoadID    INTEGER PRIMARY KEY,
    LocationID     INTEGER,                 -- the truck
    DriverID       INTEGER,                 -- 0 = any driver
    TruckTrailer   TEXT,
    LoadNumber     TEXT,
    LoadDate       TEXT,
    SortBy         INTEGER,
    ExecutedBy     INTEGER,                 -- 0 = not executed
    LoadedDateTime TEXT,                    -- '0' / NULL = not loaded
    Completed      INTEGER,
    RouteUpdate    INTEGER
);

CREATE TABLE TruckLoadDetails (
    TruckLoadDetailID INTEGER PRIMARY KEY,
    TruckLoadID       INTEGER,
    ProductID         INTEGER,
    LotID             INTEGER,
    QuantityAtLogout  REAL,
    RouteUpdate       INTEGER
);

CREATE TABLE ReddyCustomerPrices (          -- only CustomerID/CustomerNumber are read; other columns unknown
    CustomerID     INTEGER,
    CustomerNumber TEXT                     -- Reddy Ice customer number
);

CREATE TABLE ReddyChains (
    ChainID                         INTEGER PRIMARY KEY,
    ChainCode                       TEXT,
    Chain                           TEXT,
    IsPODRequired                   INTEGER,
    IsStoreStampRequired            INTEGER,
    Message                         TEXT,
    OnSitePORequired                INTEGER,
    CustomerConfirmationNumberLabel TEXT,
    PORequiredDigits                INTEGER
);

CREATE TABLE ReddyCustomerChains (
    CustomerID INTEGER,
    ChainID    INTEGER
);

CREATE TABLE EDIConfigurationProductMappings (  -- used by vwInvoiceDetails (DEX UPC, EDIConfigurationID=2)
    EDIConfigurationID INTEGER,
    ProductID          INTEGER,
    Barcode            TEXT
);

------------------------------------------------------------------------------------------------
-- B. Server-supplied rows that the device also changes and uploads (RouteUpdate = 1 pending)
------------------------------------------------------------------------------------------------
CREATE TABLE Customer (                     -- also inserted/updated/deleted by partial sync (<CU>)
    CustomerID            INTEGER PRIMARY KEY,
    CompanyName           TEXT,
    SalesRepID            INTEGER,
    ReferenceNo           TEXT,             -- for TRANSFER customers: destination LocationID
    ShipAddress1          TEXT,
    ShipAddress2          TEXT,
    ShipCity              TEXT,
    ShipState             TEXT,
    ShipZip               TEXT,
    PaymentMthdID         INTEGER,
    TaxEntityID           TEXT,             -- starts with "exempt" = tax exempt
    Lattitude             REAL,             -- sic (double t)
    Longitude             REAL,
    Notes                 TEXT,
    UrgentNote            INTEGER,
    ReqTaxEntityID        TEXT,
    BillFromID            INTEGER,
    PurchaseOrderNumber   TEXT,
    WorkNo                TEXT,             -- phone
    HostBalance           REAL,
    EmailAddress          TEXT,
    CustomerDiscount      REAL,             -- fraction (price * (1 - discount))
    MobilePackingSlipOnly INTEGER,
    InvoiceComments       TEXT,
    DeliveryInfo          TEXT,
    InvoiceTerms          INTEGER,
    WarehouseID           INTEGER,
    DefaultDeliveryStart  TEXT,             -- "hh:mm a"
    DefaultDeliveryEnd    TEXT,
    CustomerProfileID     INTEGER,
    DUNSNumber            TEXT,
    StoreNumber           TEXT,
    DEXAllowed            INTEGER,
    PODRequired           INTEGER,
    StampRequired         INTEGER,
    RouteUpdate           INTEGER
);

CREATE TABLE CustomerAddresses (            -- delivery addresses; device creates rows with negative AddressID
    AddressID       INTEGER PRIMARY KEY,
    CustomerID      INTEGER,
    AddressName     TEXT,
    Address1        TEXT,
    Address2        TEXT,
    City            TEXT,
    State           TEXT,
    Zip             TEXT,
    Active          INTEGER,
    Latitude        REAL,
    Longitude       REAL,
    WarehouseID     INTEGER,
    InvoiceComments TEXT,
    DeliveryInfo    TEXT,
    PONumber        TEXT,
    ContactInfo     TEXT,
    EmailInvoiceTo  TEXT,
    RouteUpdate     INTEGER,
    DeviceGeocoded  INTEGER
);

CREATE TABLE ParLevels (                    -- device deletes+reinserts a customer's rows (ParLevel screen)
    CustomerID  INTEGER,
    ProductID   INTEGER,
    ParLevel    REAL,
    Capacity    REAL,
    Minimum     REAL,
    RouteUpdate INTEGER,
    PRIMARY KEY (CustomerID, ProductID)
);

CREATE TABLE Reminders (                    -- [ORDER] partial sync inserts with "INSERT INTO Reminders VALUES (8 values)"
    CustomerID       INTEGER,
    WhenCreated      TEXT,
    Reminder         TEXT,
    WhenAcknowledged TEXT,
    WhenCancelled    TEXT,
    RepID            INTEGER,
    DueDate          TEXT,
    RouteUpdate      INTEGER,
    PRIMARY KEY (CustomerID, WhenCreated)
);

CREATE TABLE Equipment (
    Equip_ID      INTEGER PRIMARY KEY,
    EquipmentNo   TEXT,
    Equip_Desc    TEXT,
    Equip_TypeID  INTEGER,
    Equip_Manf    TEXT,
    Equip_Model   TEXT,
    Equip_Notes   TEXT,
    Rental_Rate   REAL,
    Serial_Number TEXT,
    Location_Desc TEXT,
    Barcode       TEXT,
    RouteUpdate   INTEGER
);

CREATE TABLE EquipmentSpecs (
    EquipmentSpecsKey INTEGER PRIMARY KEY,
    Equip_ID          INTEGER,
    SpecDescID        INTEGER,
    SpecValue         TEXT,
    RouteUpdate       INTEGER
);

CREATE TABLE EquipmentLocation (            -- open placement = EndDate '' / '0' / NULL
    Equip_ID        INTEGER,
    CustomerID      INTEGER,
    StartDate       TEXT,
    EndDate         TEXT,
    NextBillingDate TEXT,
    RouteUpdate     INTEGER,
    PRIMARY KEY (Equip_ID, CustomerID, StartDate)
);

CREATE TABLE HotShots (                     -- deliveries ("hot shots") assigned to the device; synced via <HS>
    HotShotID               INTEGER PRIMARY KEY,
    CustomerID              INTEGER,
    WhenAccepted            TEXT,
    WhenAcceptedDate        TEXT,
    Comment                 TEXT,
    EnteredByID             INTEGER,
    AssignedToDeviceID      INTEGER,
    AssignedToLocationID    INTEGER,
    WhenDeviceAcknowledged  TEXT,           -- '' / '0' = not yet
    WhenCompleted           TEXT,           -- '' / '0' = open
    InvoiceNo               TEXT,
    Cancelled               INTEGER,
    Priority                INTEGER,
    ContactInfo             TEXT,
    IsHotShot               INTEGER,
    HotShotMinutes          INTEGER,
    AddressName             TEXT,
    Address1                TEXT,
    Address2                TEXT,
    City                    TEXT,
    State                   TEXT,
    Zip                     TEXT,
    Latitude                REAL,
    Longitude               REAL,
    TruckLoadID             INTEGER,
    WhenDue                 TEXT,
    PONumber                TEXT,
    InvoiceComments         TEXT,
    OrderedBy               TEXT,
    Arrival                 TEXT,
    Departure               TEXT,
    CountDownTimerThreshold INTEGER,
    MerchandiseAmt          REAL,
    TaxAmt                  REAL,
    OrderTotal              REAL,
    LockPricing             INTEGER,
    EmailInvoiceTo          TEXT,
    PaymentID               INTEGER,
    PrePayAmount            REAL,
    PaymentTypeID           INTEGER,
    CheckNoApprovalCode     TEXT,
    CreditCardID            INTEGER,
    DetailCount             INTEGER,
    RouteUpdate             INTEGER
);

CREATE TABLE HotShotDetails (               -- synced via <HSD>
    HotShotDetailID INTEGER PRIMARY KEY,
    HotShotID       INTEGER,
    ProductID       INTEGER,
    Quantity        REAL,
    ChargeTax       INTEGER,
    Comment         TEXT,
    UnitPrice       REAL,
    MerchandiseAmt  REAL,
    TaxAmt          REAL,
    SaleTypeID      INTEGER,
    RouteUpdate     INTEGER
);

CREATE TABLE CreditCards (                  -- inserted by partial sync (<CC>); not otherwise read in this source
    CreditCardID    INTEGER PRIMARY KEY,
    CustomerID      INTEGER,
    CardName        TEXT,
    PNRef           TEXT,
    CreditCardLast4 INTEGER,
    ExpirationMonth INTEGER,
    ExpirationYear  INTEGER,
    Active          INTEGER,
    RouteUpdate     INTEGER
);

CREATE TABLE CompanyDeviceStatus (          -- rebuilt from <CDS> on every partial sync; feeds the transfer-to list
    DeviceID          INTEGER PRIMARY KEY,
    DeviceDesc        TEXT,
    PhoneNo           TEXT,
    SalesRepID        TEXT,
    TruckID           TEXT,
    Driver            TEXT,
    LocationDesc      TEXT,
    LocationType      TEXT,
    LastPartialSync   TEXT,                 -- "MM/dd/yyyy hh:mm:ss a"
    LastFullSync      TEXT,
    LastLogin         TEXT,
    LastLogout        TEXT,
    LastStartup       TEXT,
    LastShutdown      TEXT,
    RouteMobileStatus TEXT
);

------------------------------------------------------------------------------------------------
-- C. Device working tables (created on the server side too: the app never creates them)
------------------------------------------------------------------------------------------------
CREATE TABLE Invoices (                     -- same definition as InvoiceDatabaseHelper (separate "Invoices" db)
    DeviceID            INTEGER,
    InvoiceNo           VARCHAR(10) NOT NULL,   -- "DD-YNNNNN": device id, '-', digits
    CustomerID          INTEGER,
    InvoiceDate         VARCHAR(25),            -- "MM/dd/yyyy"
    MerchandiseAmt      DOUBLE,
    TaxAmt              DOUBLE,
    Shipping            DOUBLE,
    InvoiceTotal        DOUBLE,
    PaidOnSite          DOUBLE,
    UnpaidBalance       DOUBLE,
    RepID               INTEGER,
    LastModifiedByID    INTEGER,
    LastModifiedDate    VARCHAR(25),
    Notes               VARCHAR(1000),
    Printed             INTEGER,
    RouteUpdate         INTEGER,
    DeviceLogID         INTEGER,
    LastInvoiceDetailID INTEGER,
    CustRefNo           VARCHAR(30),
    Shipped             INTEGER,                -- -1 = deleted/voided by the host (<InvoiceDeletes>)
    PaymentTypeID       INTEGER,
    CheckNoApprovalCode VARCHAR(20),
    Comments            VARCHAR(1000),
    PreOrder            INTEGER,
    PRIMARY KEY (InvoiceNo)
);

CREATE TABLE InvoiceDetails (               -- [ORDER] of vwInvoiceDetails is fixed by the view, not this table
    InvoiceNo        TEXT,
    ProductID        INTEGER,
    Quantity         REAL,
    TaxAmt           REAL,
    Each             REAL,
    LineTotal        REAL,
    LastModifiedByID INTEGER,
    LastModifiedDate TEXT,
    InvoiceDetailID  TEXT,                  -- string id (quoted in SQL)
    RouteUpdate      INTEGER,
    DeviceLogID      INTEGER,
    LotID            INTEGER,
    ChargeTax        INTEGER,
    Credit           INTEGER,
    SaleTypeID       INTEGER                -- 1 Normal, 2 Replace, 3 Refund, 4 Return
);

CREATE TABLE InvoiceSigs (
    InvoiceNo      TEXT PRIMARY KEY,
    SignatureImage BLOB,
    EZSign         TEXT,                    -- typed "print name"
    DateTimeStamp  TEXT
);

CREATE TABLE EmailInvoices (
    InvoiceNo    TEXT,
    EmailAddress TEXT
);

CREATE TABLE InvoiceImages (                -- POD pictures (written by the absent CameraActivity)
    InvoiceNo        TEXT,
    CustomerID       INTEGER,
    InvoiceImage     BLOB,
    UserID           INTEGER,
    AttachedDateTime TEXT,
    RouteUpdate      INTEGER
);

CREATE TABLE Attachments (                  -- customer/equipment/product pictures (absent CameraActivity)
    AttachmentTypeID INTEGER,               -- Common.PictureType code?
    ID               TEXT,                  -- CustomerID / Equip_ID ...
    AttachmentName   TEXT,                  -- key returned by server in <ATT>
    Description      TEXT,
    Attachment       BLOB,
    Extension        TEXT,
    AttachedBy       INTEGER,
    AttachedDateTime TEXT,
    RouteUpdate      INTEGER
);

CREATE TABLE DEXResults (
    InvoiceNo            TEXT PRIMARY KEY,
    DEXRequired          INTEGER,
    DEXAttempted         INTEGER,
    DEXInput             TEXT,
    DEXCancelled         INTEGER,
    DEXSuccessful        INTEGER,
    DEXFailed            INTEGER,
    DEXDateTime          TEXT,
    InvoiceStatus        INTEGER,
    Status               INTEGER,
    LicenseStatus        INTEGER,
    LicenseDaysRemaining INTEGER,
    CommStatus           INTEGER,
    DEXResults           TEXT,
    DEXActivity          TEXT,
    RouteUpdate          INTEGER
);

CREATE TABLE DEXAdjustments (               -- only counted ("where RouteUpdate=1"); never written/uploaded here
    InvoiceNo   TEXT,                       -- guessed
    RouteUpdate INTEGER
);

CREATE TABLE DeviceLog (                    -- one row per login session
    DeviceID        INTEGER,
    RepID           INTEGER,
    TruckNo         INTEGER,                -- selected truck LocationID
    StartMileage    REAL,
    EndMileage      REAL,
    StartDateTime   TEXT,
    EndDateTime     TEXT,                   -- '' while the session is open
    DeviceLogID     INTEGER,
    StartInvoiceNo  TEXT,
    EndInvoiceNo    TEXT,
    TotalNoInvoices INTEGER,
    TotalSales      REAL,
    TotalCash       REAL,
    LocationID      INTEGER,
    TruckLoadID     INTEGER,
    RouteUpdate     INTEGER,
    PRIMARY KEY (DeviceID, DeviceLogID)
);

CREATE TABLE DeviceLogTruckInventory (      -- [ORDER] filled by "INSERT ... SELECT" of 7 columns
    DeviceID    INTEGER,
    DeviceLogID INTEGER,
    IsLogin     INTEGER,                    -- 1 snapshot at login, 0 at logout
    ProductID   INTEGER,
    LotID       INTEGER,
    Quantity    REAL,
    RouteUpdate INTEGER
);

CREATE TABLE DeviceStatus (                 -- [ORDER] "Insert Into DeviceStatus values (12 values)"
    DeviceID       INTEGER PRIMARY KEY,
    SalesRepID     INTEGER,
    TruckID        INTEGER,
    BatteryLevel   INTEGER,
    BatteryScale   INTEGER,
    BatteryTemp    INTEGER,
    BatteryVoltage INTEGER,
    LastLogin      TEXT,
    LastLogout     TEXT,
    LastStartUp    TEXT,
    LastShutDown   TEXT,
    RouteUpdate    INTEGER
);

CREATE TABLE TruckInventory (               -- [ORDER] must match vwHotShotProducts for the UNION view
    DeviceID              INTEGER,
    LocationID            INTEGER,
    ProductID             INTEGER,
    LotID                 INTEGER,
    Current               INTEGER,          -- lot currently used for sales
    QtyLoaded             REAL,
    QtyRemaining          REAL,
    CopiedFromHost        INTEGER,
    InventoryLocationsKey INTEGER,
    LPLNo                 TEXT,             -- "LocationID-ProductID-LotID"
    RepID                 INTEGER,
    LoadTime              TEXT
);

CREATE TABLE InventoryTransactions (
    TransactionID   INTEGER,                -- device: max+1; host echoes negative ids for deletes
    ProductID       INTEGER,
    LotID           INTEGER,
    TransTypeID     INTEGER,                -- 1 in, 2 out, 3 sale, 4 transfer, 5 transfer-all, 6 return, 7 replace, 9 refund
    FromLocationID  INTEGER,
    ToLocationID    INTEGER,
    RepID           INTEGER,
    TransDateTime   TEXT,
    Quantity        REAL,
    Reason          TEXT,
    InvoiceNo       TEXT,
    InvoiceDetailID TEXT,
    RouteUpdate     INTEGER
);

CREATE TABLE HotShotsSync (                 -- delivery orders created on the device (negative HotShotID until synced)
    HotShotID               INTEGER,
    CustomerID              INTEGER,
    WhenAccepted            TEXT,
    WhenAcceptedDate        TEXT,
    Comment                 TEXT,
    EnteredByID             INTEGER,
    AssignedToDeviceID      INTEGER,
    AssignedToLocationID    INTEGER,
    WhenDeviceAcknowledged  TEXT,
    WhenCompleted           TEXT,
    InvoiceNo               TEXT,
    Cancelled               INTEGER,
    Priority                INTEGER,
    ContactInfo             TEXT,
    IsHotShot               INTEGER,
    HotShotMinutes          INTEGER,
    AddressName             TEXT,
    Address1                TEXT,
    Address2                TEXT,
    City                    TEXT,
    State                   TEXT,
    Zip                     TEXT,
    Latitude                REAL,
    Longitude               REAL,
    TruckLoadID             INTEGER,
    WhenDue                 TEXT,
    PONumber                TEXT,
    InvoiceComments         TEXT,
    OrderedBy               TEXT,
    Arrival                 TEXT,
    Departure               TEXT,
    CountDownTimerThreshold INTEGER,
    MerchandiseAmt          REAL,
    TaxAmt                  REAL,
    OrderTotal              REAL,
    LockPricing             INTEGER,
    EmailInvoiceTo          TEXT,
    PaymentID               INTEGER,
    PrePayAmount            REAL,
    PaymentTypeID           INTEGER,
    CheckNoApprovalCode     TEXT,
    CreditCardID            INTEGER,
    DetailCount             INTEGER,
    RouteUpdate             INTEGER
);

CREATE TABLE HotShotDetailsSync (
    HotShotDetailID INTEGER,
    HotShotID       INTEGER,
    ProductID       INTEGER,
    Quantity        REAL,
    ChargeTax       INTEGER,
    Comment         TEXT,
    UnitPrice       REAL,
    MerchandiseAmt  REAL,
    TaxAmt          REAL,
    SaleTypeID      INTEGER,
    RouteUpdate     INTEGER
);

CREATE TABLE PrePay (                       -- PaymentID becomes the SQLite rowid on insert
    HotShotID           INTEGER,
    CustomerID          INTEGER,
    PaymentDate         TEXT,
    PaymentTotal        REAL,
    RepID               INTEGER,
    PaymentTypeID       INTEGER,
    CheckNoApprovalCode TEXT,
    PaymentID           INTEGER,
    RouteUpdate         INTEGER
);

CREATE TABLE HotShotArriveDepart (
    HotShotID        INTEGER PRIMARY KEY,
    ArrivalUpdated   INTEGER,
    DepartureUpdated INTEGER
);

CREATE TABLE Skips (                        -- [ORDER] "Insert Into Skips values (DeviceLogID, CustomerID)"
    DeviceLogID INTEGER,
    CustomerID  INTEGER
);

CREATE TABLE TruckLogs (                    -- fuel / odometer log
    DeviceID    INTEGER,
    DeviceLogID INTEGER,
    RepID       INTEGER,
    LogDateTime TEXT,
    Odometer    REAL,
    Gallons     REAL,
    Dollars     REAL,
    LogDate     TEXT,
    LogTime     TEXT,
    State       TEXT,
    RouteUpdate INTEGER
);

CREATE TABLE GPSLog (                       -- no RouteUpdate: every row is uploaded, deleted when acknowledged
    DeviceID     INTEGER,
    GPSTimeStamp TEXT,
    InvoiceNo    TEXT,
    Latitude     REAL,
    Longitude    REAL,
    Accuracy     REAL,
    Bearing      REAL,
    Speed        REAL
);

CREATE TABLE DeviceCustomerGeocodes (
    CustomerID      INTEGER,
    DeviceID        INTEGER,
    RepID           INTEGER,
    GeocodeDateTime TEXT,
    Latitude        REAL,
    Longitude       REAL,
    RouteUpdate     INTEGER
);

CREATE TABLE RouteMobileLogs (              -- [ORDER] uploaded with "Select *" read by position 0..7
    DeviceDateTime TEXT,
    DeviceID       INTEGER,
    DeviceLogID    INTEGER,
    TruckID        INTEGER,
    DriverID       INTEGER,
    TruckLoadID    INTEGER,
    Header         TEXT,
    Message        TEXT,
    RouteUpdate    INTEGER
);

CREATE TABLE Errors (
    TimeDateStamp TEXT,
    DeviceID      INTEGER,
    DeviceString  TEXT,                     -- ANDROID_ID
    ErrMessage    TEXT,
    UserMessage   TEXT,
    RouteUpdate   INTEGER
);

CREATE TABLE AdminNotifications (           -- uploaded with "Select *": column names become XML attributes
    AdminNotificationID     INTEGER,        -- device rows negative (-1, -2, ...)
    DeviceID                INTEGER,
    DeviceLogID             INTEGER,
    DriverID                INTEGER,
    CustomerID              INTEGER,
    NotificationDateTime    TEXT,
    AdminNotificationTypeID INTEGER,        -- 1 Misc, 2 InvoiceReprint, 3 InvoiceGPS, 4 GPSTurnedOff
    Notification            TEXT,
    TableName               TEXT,
    KeyValue                TEXT,
    Latitude                REAL,
    Longitude               REAL,
    RouteUpdate             INTEGER
);

CREATE TABLE MobileSettingUpdates (         -- settings changed on the device (screen size, wake locks)
    SettingName  TEXT PRIMARY KEY,
    SettingValue TEXT,
    RouteUpdate  INTEGER
);

CREATE TABLE DeviceUpdatesReturn (          -- ids (DU_ID) of server commands applied; uploaded as <DUR>
    ID INTEGER
);

------------------------------------------------------------------------------------------------
-- D. Created by the app itself (Common.ExecuteUpdates; errors such as "already exists" ignored)
------------------------------------------------------------------------------------------------
CREATE TABLE Disclaimers (DisclaimerID INTEGER NOT NULL, Name VARCHAR(100) NOT NULL, Disclaimer VARCHAR(999999) NOT NULL, ZenlaTecFontSize FLOAT NOT NULL, RouteMobileFontSize FLOAT NOT NULL, PRIMARY KEY (DisclaimerID));
CREATE TABLE DisclaimerAssignments (DisclaimerID INTEGER NOT NULL, ProductID INTEGER NOT NULL, ProductTypeID INTEGER NOT NULL, PRIMARY KEY (DisclaimerID, ProductID, ProductTypeID));
CREATE TABLE ReddyChecklistQuestions (QuestionsID INTEGER NOT NULL, Question VARCHAR(500) NOT NULL, QuestionSeq INTEGER NOT NULL, ChainID INTEGER NOT NULL, PRIMARY KEY (QuestionsID, ChainID));
CREATE TABLE ReddyInvoiceChecklistData (TicketNumber VARCHAR(20) NOT NULL, QuestionID INTEGER NOT NULL, ChainID INTEGER NOT NULL, Value INTEGER NOT NULL, CustomerConfirmationNumber VARCHAR(20) NOT NULL, RouteUpdate INTEGER NOT NULL, PRIMARY KEY (TicketNumber, QuestionID, ChainID, Value));
CREATE TABLE ReddyAssetCollectionCode (CollectionCodeID INTEGER NOT NULL, Value VARCHAR(1000) NOT NULL, PRIMARY KEY (CollectionCodeID));
CREATE TABLE ReddyAssetScan (CustomerNumber VARCHAR(20) NOT NULL, Barcode VARCHAR(25) NOT NULL, IsManualEntry INTEGER NOT NULL, CollectionCodeID INTEGER NOT NULL, ScanDateTime VARCHAR(25) NOT NULL, Latitude DOUBLE NOT NULL, Longitude DOUBLE NOT NULL, Deleted INTEGER NOT NULL, Notes VARCHAR(1000) NOT NULL, RouteUpdate INTEGER NOT NULL, PRIMARY KEY(CustomerNumber, Barcode));
CREATE TABLE ReddyIOAData (ZenlaTecDistributorID INTEGER NOT NULL, CustomerNumber VARCHAR(20) NOT NULL, DeliveryDate VARCHAR(25) NOT NULL, ItemNumber INTEGER NOT NULL, Qty FLOAT NOT NULL, RouteUpdate INTEGER NOT NULL, PRIMARY KEY (ZenlaTecDistributorID, CustomerNumber, DeliveryDate, ItemNumber));
CREATE TABLE ScanCodes (ScanCodeID INTEGER NOT NULL, ScanCode VARCHAR(100) NOT NULL, PRIMARY KEY (ScanCodeID));
CREATE TABLE ScanActions (ScanActionID INTEGER NOT NULL, ScanAction VARCHAR(100) NOT NULL, SortOrder INTEGER NOT NULL, Active INTEGER NOT NULL, PRIMARY KEY (ScanActionID));
CREATE TABLE Scans (AssetScanID INTEGER NOT NULL, DeviceID INTEGER NOT NULL, DeviceLogID INTEGER NOT NULL, RepID INTEGER NOT NULL, CustomerID INTEGER NOT NULL, Equip_ID INTEGER NOT NULL, Barcode VARCHAR(25) NOT NULL, ScanDateTime VARCHAR(25) NOT NULL, ScanCodeID INTEGER NOT NULL, IsManualEntry INTEGER NOT NULL, Latitude FLOAT NOT NULL, Longitude FLOAT NOT NULL, ScanActionID INTEGER NOT NULL, Notes VARCHAR(500) NOT NULL, ActionResults VARCHAR(1000) NOT NULL, PRIMARY KEY (AssetScanID, DeviceID));
CREATE TABLE LinkedPricingProducts (ProductID1 INTEGER NOT NULL,ProductID2 INTEGER NOT NULL,PRIMARY KEY (ProductID1, ProductID2));

------------------------------------------------------------------------------------------------
-- E. Server-side views the app only reads. Exact definitions are not in the app: stand-in tables
--    with the columns the app selects (replace with real views on the back office side).
------------------------------------------------------------------------------------------------
CREATE TABLE vwReddyProducts (ProductID INTEGER, ItemNumber TEXT);
CREATE TABLE vwInvoicesItemizedTaxDetailsSummary (InvoiceNo TEXT, TaxDetlID INTEGER, Percentage REAL, TaxDetailTaxAmount REAL);
CREATE TABLE vwMaintenanceOrderHistory (OrderID TEXT, Equip_ID INTEGER, EquipmentNo TEXT, Equip_Desc TEXT, Serial_Number TEXT, OrderBy TEXT, ContactPhone TEXT, ProbTitle TEXT, ProbDesc TEXT, ProbRes TEXT, PrimaryTech TEXT, RecvDate TEXT, DueDate TEXT, CmplDate TEXT);
CREATE TABLE vwMaintenanceOrderPartHistory (OrderID TEXT, LineNo INTEGER, Quantity TEXT, PartNo TEXT, ProductDesc TEXT, QtyLength INTEGER, PartNoLength INTEGER, ProductDescLength INTEGER);
CREATE TABLE vwMaintenanceOrderPartHistoryMaxLengthByOrderID (OrderID TEXT, MaxQtyLength INTEGER, MaxPartNoLength INTEGER, MaxProductDescLength INTEGER);

------------------------------------------------------------------------------------------------
-- D (views). Exactly as the app creates them (Common.ExecuteUpdates, Common.UpdateViews).
-- vwInvoiceDetails embeds Common.ProductsDisplaySQL; shown here with ProductsDisplay=1 (" StockNo ").
------------------------------------------------------------------------------------------------
CREATE VIEW vwDisclaimerInvoices as select distinct i.InvoiceNo, d.* from Invoices i inner join InvoiceDetails id on i.invoiceno=id.invoiceno inner join Inventory inv on id.ProductID=inv.ProductID inner join DisclaimerAssignments da on (da.ProductID=inv.ProductID or da.ProductTypeID=inv.ProductTypeID) inner join Disclaimers d on da.DisclaimerID=d.DisclaimerID;
CREATE VIEW vwCurrentDeviceLog as select * from DeviceLog where EndDateTime='';
CREATE VIEW vwHotShotProducts as SELECT dl.DeviceID, dl.LocationID, p.ProductID, 0 as LotID, 1 as Current, 0 as QtyLoaded, 0 as QtyRemaining, 0 as CopiedFromHost, 0 as InventoryLocationsKey,
dl.LocationID || '-' || p.ProductID || '-0' as LPLNo, dl.RepID, dl.StartDateTime as LoadTime
FROM vwCurrentDeviceLog dl
cross join (select ProductID from HotShotDetails group by ProductID) p;
CREATE VIEW vwProductNameDisplay as
select ProductID,
case (select cast(settingvalue as int) as ProductsDisplay from PocketRouteSettings where SettingName='ProductsDisplay')
when 1 then StockNo
when 2 then ProductDesc
when 3 then case when StockNo=ProductDesc then StockNo else StockNo || ' / ' || ProductDesc end
when 4 then case when ProductDesc=StockNo then ProductDesc else ProductDesc || ' / ' || StockNo end
end as Product
from Inventory;
CREATE VIEW vwTruckInventoryAllProducts as
select * from TruckInventory
union
select * from vwHotShotProducts where ProductID not in (select ProductID from TruckInventory);
CREATE VIEW vwTruckInventoryDisplay as
SELECT t.LPLNo, pnd.Product, ifnull(l.LotNo,'0') as LotNo, t.QtyRemaining,
case when current=0 then 0 else IfNull((Select SUM(Quantity) from HotShotDetails hsd inner join HotShots hs on hsd.HotShotID=hs.HotShotID where hsd.ProductID=t.ProductID and hs.Cancelled=0 and (hs.WhenCompleted='' or hs.WhenCompleted='0')),0) end as Committed,
t.Current, t.QtyLoaded,  i.ProductID,
IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (3,7)),0) as SOLD,
IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (6)),0) as RETURN,
IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (1)),0) +
IFNULL((Select Sum(Quantity) from InventoryTransactions where FromLocationID <> (select LocationID from vwCurrentDeviceLog) and ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (4,5)),0) as TransIn,
IFNULL((Select Sum(Quantity) from InventoryTransactions where ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (2)),0) +
IFNULL((Select Sum(Quantity) from InventoryTransactions where FromLocationID = (select LocationID from vwCurrentDeviceLog) and ProductID=t.ProductID and LotID=t.LotID and TransTypeID in (4,5)),0) as TransOut
FROM vwTruckInventoryAllProducts t
inner join Inventory i on t.ProductID=i.ProductID
inner join vwProductNameDisplay pnd on i.ProductID=pnd.ProductId
left outer join Lots l on t.LotID=l.lotID
Order By pnd.Product COLLATE NOCASE, l.LotNo COLLATE NOCASE;
CREATE VIEW vwInvoiceDetails AS SELECT id.InvoiceNo, id.ProductID, id.Quantity, id.TaxAmt, id.Each, id.LineTotal, id.LastModifiedByID, id.LastModifiedDate, id.InvoiceDetailID, id.RouteUpdate, id.DeviceLogID, id.LotID, id.ChargeTax, id.Credit, id.SaleTypeID, inv.StockNo, inv.ProductDesc,  StockNo  as Product, ifnull(l.LotNo,'') as LotNo, inv.BarCode, ifnull(pm.Barcode,'') as DEX_UPC, ifnull(rp.ItemNumber,'') as ReddyItemNumber, inv.QuantityDecimals FROM Invoices i inner join InvoiceDetails id on i.InvoiceNo = id.InvoiceNo inner join Inventory inv on id.ProductID = inv.ProductID left outer join Lots l on l.lotid=id.lotid left outer join vwReddyProducts rp on id.ProductID = rp.ProductID left outer join EDIConfigurationProductMappings pm on id.ProductID=pm.ProductID and pm.EDIConfigurationID=2;

------------------------------------------------------------------------------------------------
-- S. The stand-in's own tables (never copied into a downloaded database)
------------------------------------------------------------------------------------------------
CREATE TABLE ServerSettings (               -- RMID: the company's RouteMobile id (token of CheckIfUploadedItemExists,
    SettingName  TEXT PRIMARY KEY,          -- RouteIce calls); Timeout: GetTimeout's answer (ms);
    SettingValue TEXT                       -- DebugCode: the code DownloadDebugDatabase accepts
);

CREATE TABLE ServerDeviceStrings (          -- the ANDROID_ID (DeviceString) each device sends; a DeviceID /
    DeviceID     INTEGER PRIMARY KEY,       -- DeviceString pair not found here (with a Devices row) is
    DeviceString TEXT                       -- answered "Invalid Device!"
);

CREATE TABLE ServerDeviceUpdates (          -- updates and commands queued for a device: sent once in the reply of
    DU_ID        INTEGER PRIMARY KEY AUTOINCREMENT,  -- SyncUploadData (WhenSent), acknowledged by the
    DeviceID     INTEGER,                   -- device's <DUR ID> (WhenReturned)
    UpdateType   TEXT,                      -- reply element: MS, CU, CAU, PU, RU, TLE, IT, InvoiceDeletes, R, PGC, PGCD, CC
                                            -- take their attributes from the row KeyValue names (PocketRouteSettings,
                                            -- Customer, CustomerAddresses, PriceSchedule, RouteCustomers, TruckLoads,
                                            -- InventoryTransactions, the reversing InventoryTransactions row of a voided
                                            -- invoice, Reminders by CustomerID|WhenCreated, PricingGroupCustomers by PGCKey
                                            -- for both PGC and PGCD, CreditCards; no row = delete); any other type
                                            -- (UploadDB, KILL, TLC, ...) is sent with text only
    KeyValue     TEXT,                      -- the row's key, and the element's text (except MS; GroupID for PGC, PGCD)
    WhenSent     TEXT,
    WhenReturned TEXT
);

CREATE TABLE ServerDeviceProperties (       -- last UploadDeviceProperties of each device
    DeviceID            INTEGER PRIMARY KEY,
    DeviceInfo          TEXT,               -- "key|value~key|value..."
    PrinterMacAddress   TEXT,
    PrinterType         TEXT,
    PrinterModelNumber  TEXT,
    PrinterSerialNumber TEXT,
    UploadedAt          TEXT
);

CREATE TABLE ServerDeviceEvents (           -- DatabaseUploaded (EventText = stored file), TruckLoadSystemDisabled,
    DeviceID      INTEGER,                  -- DeliveryTransferred
    EventType     TEXT,
    EventText     TEXT,
    EventDateTime TEXT
);

CREATE TABLE ServerRICQuickValues (         -- RouteIce equipment readings per customer (GetRIC... methods)
    CustomerID                   INTEGER,
    EquipmentName                TEXT,
    EquipmentID                  TEXT,
    RICID                        TEXT,
    LastRead                     TEXT,
    RICProductLevel              TEXT,
    LastReadTemp                 TEXT,
    Celsius                      TEXT,
    Fahrenheit                   TEXT,
    LastReadPower                TEXT,
    ReadingPower                 TEXT,
    PowerProblem                 TEXT,
    ReadingThresholdHoursGood    TEXT,
    ReadingThresholdHoursWarning TEXT,
    TempuratureColorGood         TEXT,
    TempuratureColorWarning      TEXT,
    TempuratureColorError        TEXT,
    UseMetric                    TEXT,      -- "true" / "false"
    Location                     TEXT,
    Active                       TEXT,      -- "true" / "false"
    Latitude                     TEXT,
    Longitude                    TEXT,
    BatteryLevel                 TEXT,
    BatteryAlarm                 TEXT,
    SignalStrength               TEXT,
    ProductSummary               TEXT       -- pipe-separated readings
);
