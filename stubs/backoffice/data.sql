-- Stands in for the company's back-office SOAP service (which can't be had here): the rows of a
-- small ice-delivery company that BackOfficeServer loads after schema.sql. One device (DeviceID 7,
-- ANDROID_ID 'TESTDEVICE'), one driver (JSMITH / 1234), one truck, one route with 3 customers,
-- 3 products with prices and truck stock, and the mobile settings the app loads at start.
-- Configuration.URL is replaced at start by the running service's own URL.

INSERT INTO ServerSettings (SettingName, SettingValue) VALUES
    ('RMID', '4321'),
    ('Timeout', '20000'),
    ('DebugCode', 'DEBUG_CODE_PLACEHOLDER');

INSERT INTO ServerDeviceStrings (DeviceID, DeviceString) VALUES (7, 'TESTDEVICE');

INSERT INTO SystemData (CompanyName, StreetAddress, City, State, Zip, PhoneNo, FaxNo, DefSysCustomerID, SystemID,
                        DefInvLocationID, SignatureNote, NumDecPlacesInEachField, CompanyLogo, DefInvComments)
VALUES ('Lakeside Ice Company', '120 Harbor Road', 'Springfield', 'IL', '62701', '217-555-0100', '217-555-0101', 0, 1,
        1, 'Received in good condition.', 2,
        -- the company logo the reports print at their top: a placeholder PNG, a black bar on white (200 x 40)
        X'89504E470D0A1A0A0000000D49484452000000C80000002808000000009E77EAC0000000354944415478DAEDD84111000008C3B0F9370DC8E07689837E9B291121428408112244C885000000003FB9284284081122444851C80295C391427113656E0000000049454E44AE426082', '');

INSERT INTO BillFromInfo (BillFromID, CompanyName, StreetAddress, City, State, Zip, PhoneNo, LogoFileName, CompanyLogo)
VALUES (1, 'Lakeside Ice Company', '120 Harbor Road', 'Springfield', 'IL', '62701', '217-555-0100', 'BillFromLogo1', (SELECT CompanyLogo FROM SystemData));

INSERT INTO Configuration (ConfigurationID, URL, URL2, URL3, URL4, URL5)
VALUES (1, 'http://127.0.0.1/ZenlaTecDataService.asmx', '', '', '', '');

INSERT INTO Devices (DeviceID, DeviceDesc, LocationID, TruckID, LastInvoiceNo, LastDeviceLogID, PrinterWidthID, GPSEnabled, WebEnabled)
VALUES (7, 'Truck 12 Handheld', 1, 2, 0, 0, 3, 1, 1);

INSERT INTO SalesRep (RepID, Rep, RepFName, RepLName, RepPW, Driver) VALUES
    (1, 'JSMITH', 'John', 'Smith', '1234', 1),
    (2, 'OFFICE', 'Office', 'Staff', 'office', 0);

INSERT INTO Locations (LocationID, LocationDesc, Truck, IsTrailer, IsTractor) VALUES
    (1, 'Main Warehouse', 0, 0, 0),
    (2, 'Truck 12', 1, 0, 0);

INSERT INTO Routes (RouteID, RouteDesc) VALUES (1, 'Monday North');

INSERT INTO RouteCustomers (RouteCustomerID, RouteID, CustomerID, SeqNo) VALUES
    (1, 1, 101, 1),
    (2, 1, 102, 2),
    (3, 1, 103, 3);

INSERT INTO PaymentMthd (PaymentMthdID, PaymentMthdDesc) VALUES
    (1, 'COD'),
    (2, 'NET 30'),
    (3, 'TRANSFER');

INSERT INTO PaymentType (PaymentTypeID, PaymentTypeDesc) VALUES
    (1, 'CASH'),
    (2, 'CHECK'),
    (3, 'CHARGE'),
    (4, 'CREDIT CARD');

INSERT INTO Customer (CustomerID, CompanyName, SalesRepID, ReferenceNo, ShipAddress1, ShipAddress2, ShipCity, ShipState, ShipZip,
                      PaymentMthdID, TaxEntityID, Lattitude, Longitude, Notes, UrgentNote, ReqTaxEntityID, BillFromID,
                      PurchaseOrderNumber, WorkNo, HostBalance, EmailAddress, CustomerDiscount, MobilePackingSlipOnly,
                      InvoiceComments, DeliveryInfo, InvoiceTerms, WarehouseID, DefaultDeliveryStart, DefaultDeliveryEnd,
                      CustomerProfileID, DUNSNumber, StoreNumber, DEXAllowed, PODRequired, StampRequired, RouteUpdate)
VALUES
    (101, 'Corner Market', 1, '', '15 Elm Street', '', 'Springfield', 'IL', '62702',
     1, 'IL', 39.7990, -89.6440, 'Deliver to the back door.', 0, 'IL', 1,
     '', '217-555-0111', 0, 'orders@cornermarket.example', 0, 0,
     '', 'Back door', 0, 1, '8:00 am', '5:00 pm',
     0, '', '', 0, 0, 0, 0),
    (102, 'Lakeview Gas & Go', 1, '', '880 Lake Shore Drive', '', 'Springfield', 'IL', '62704',
     2, 'IL', 39.7712, -89.6805, '', 0, 'IL', 1,
     '', '217-555-0122', 45.50, 'manager@lakeviewgas.example', 0, 0,
     '', '', 0, 1, '6:00 am', '2:00 pm',
     0, '', '', 0, 0, 0, 0),
    (103, 'Harbor Bait Shop', 1, '', '2 Pier Road', '', 'Chatham', 'IL', '62629',
     1, 'IL', 39.6761, -89.7043, 'Closed Mondays before noon.', 0, 'IL', 1,
     '', '217-555-0133', 0, '', 0, 0,
     '', '', 0, 1, '12:00 pm', '6:00 pm',
     0, '', '', 0, 0, 0, 0);

INSERT INTO Inventory (ProductID, StockNo, ProductDesc, BarCode, ProductTypeID, Inventory, Active, QuantityDecimals, TaxType,
                       Replaceable, ScheduleID, BulkSizeName, BulkSizeMultiplier, PackageSizeMultiplier) VALUES
    (1, 'ICE10', '10 lb Bag Ice', '012345000010', 1, 1, 1, 0, 'Taxable', 0, 1, '', 1, 1),
    (2, 'ICE20', '20 lb Bag Ice', '012345000020', 1, 1, 1, 0, 'Taxable', 0, 2, '', 1, 1),
    (3, 'BLOCK25', '25 lb Block Ice', '012345000025', 1, 1, 1, 0, 'Taxable', 0, 3, '', 1, 1);

INSERT INTO Lots (LotID, LotNo, ProductID) VALUES (0, '0', 0);

INSERT INTO InventoryLocations (InventoryLocationsKey, LocationID, ProductID, LotID, Quantity) VALUES
    (1, 1, 1, 0, 1000),
    (2, 1, 2, 0, 600),
    (3, 1, 3, 0, 200),
    (4, 2, 1, 0, 100),
    (5, 2, 2, 0, 60),
    (6, 2, 3, 0, 20);

INSERT INTO AppliesTo (AppliesToType, AppliesToPriority) VALUES ('C', 1), ('G', 2), ('A', 3);

INSERT INTO PricingGroups (GroupID, GroupDesc) VALUES (1, 'Wholesale');

INSERT INTO PriceSchedule (PriceScheduleKey, ScheduleID, MinQty, MaxQty, AddOnAmt, AppliesToType, GroupID, CustomerID,
                           StartDate, EndDate, RetailEach) VALUES
    (1, 1, 0, 999999, 0, 'A', 0, 0, '0', '0', 2.49),
    (2, 2, 0, 999999, 0, 'A', 0, 0, '0', '0', 3.99),
    (3, 3, 0, 999999, 0, 'A', 0, 0, '0', '0', 6.50),
    (4, 1, 0, 999999, 0, 'C', 0, 102, '0', '0', 2.25);

INSERT INTO TaxDetail (TaxDetlID, Description, Percentage, TaxType) VALUES (1, 'Illinois Sales Tax', 6.25, 'Taxable');

INSERT INTO TaxEntityDetails (EntityID, TaxDetlID) VALUES ('IL', 1);

INSERT INTO PocketRouteSettings (SettingName, SettingValue) VALUES
    ('ProductsDisplay', '3'),
    ('RM_ShowHotShots', '1'),
    ('RM_ShowCust1Tab', '1'),
    ('RM_ShowCust2Tab', '1'),
    ('RM_ShowInvoiceHistoryTab', '1'),
    ('RM_ShowNotesTab', '1'),
    ('RM_AllowInventoryTransfer', '1'),
    ('RM_WarnIfOversold', '1'),
    ('ShowCustomerBalance', '1'),
    ('UseFullSyncCompression', '1'),
    ('UsePartialSyncCompression', '1'),
    ('RM_DefaultNumberOfCopies', '1'),
    ('RM_InvoicesDownloaded', '30'),
    ('RM_PrintQuality', '100'),
    ('RM_GPSInterval', '60000'),
    ('RM_UploadTimerDelay', '300000'),
    ('RM_SigDateFontSize', '24'),
    ('RM_SigDateTop', '25'),
    ('RM_SigPenWidth', '4'),
    ('RM_SigColorRGB', '0,0,255'),
    ('RM_PictureMaxSize', '600'),
    ('PictureCompressionQuality', '80'),
    ('PODPictureCompressionQuality', '80'),
    ('PODPictureMaxSize', '600'),
    ('ReprintAction', '0'),
    ('InvoiceGPSAction', '0'),
    ('RouteMobile_PrintSizeFactor', '1.0'),
    ('RouteMobile_PrintSize1_Normal', '24'),
    ('RouteMobile_PrintSize2_Large', '32'),
    ('RouteMobile_PrintSize3_CompanyInfo', '28'),
    ('RouteMobile_PrintSize4_XLarge', '40'),
    ('RM_Invoice_MerchandiseAmount', 'Merchandise Amount'),
    ('RM_Invoice_SalesTax', 'Sales Tax'),
    ('RM_Invoice_PaidOnSite', 'Paid On Site'),
    ('RM_Invoice_PaymentType', 'Payment Type'),
    ('RM_Invoice_CheckNoApprovalCode', 'Check No / Approval Code'),
    ('RM_Invoice_BalanceDue', 'Balance Due'),
    ('RM_Invoice_Driver', 'Driver'),
    ('RM_Invoice_CustRefNo', 'PO Number'),
    ('RM_Invoice_Customer_Terms', 'Terms'),
    ('RM_Invoice_BySigningMessage', 'By signing, you are verifying that:'),
    ('RM_Invoice_Total', 'Invoice Total'),
    ('SaleTypeNames', 'Normal,Replace,Refund,Return'),
    ('RM_DateFormat', 'MM/dd/yyyy'),
    ('RM_ScreenSize', 'Normal'),
    ('RM_Printer', 'DPP-350'),
    ('RingBuzzOption', '1'),
    ('DefaultPaymentType', 'CASH'),
    ('CustomerTermsThatCharge', '2'),
    ('DefaultScheduledDeliveryTimeRange', '8:00 am - 5:00 pm'),
    ('DirectFullSyncPassword', 'FULLSYNC'),
    ('RM_ExcludeFromTruckLoadPassword', 'UNLOCK'),
    ('WakeLock1_Type', 'PARTIAL_WAKE_LOCK'),
    ('WakeLock2_Action', 'ACQUIRE_CAUSES_WAKEUP'),
    ('WakeLock3_Location', 'LOCATION_MODE_NO_CHANGE');
