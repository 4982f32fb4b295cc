package com.symbol.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScannerConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScannerService19;

/**
 *<pre>
 * The SymScannerSvc191 provides the implementation of the ScannerService19 interface for
 * serial (RS-232) and USB barcode scanners. USB scanners are only supported on Windows.
 *
 * NOTE:
 * -----
 * In order to use this driver, there must be a Service Configuration entry in the jpos.xml
 * file. The following properties of the entry are used:
 *
 *      productDescription  -- PhysicalDeviceDescription
 *      productName         -- PhysicalDeviceName
 *      port                -- serial port name (default "COM1:"), or "USB" for a USB scanner
 *      baud                -- 9600, 19200, 38400, 57600 or 115200 (default 9600)
 *      databits            -- 5, 6, 7 or 8 (default 7)
 *      stopbits            -- 1, 2 or 3 (default 1)
 *      parity              -- Even, None or Odd (default Odd)
 *      UPCALength          -- 10 to 14 (default 13)
 *      UPCELength          -- 6 to 9 (default 7)
 *      ScannerType         -- 0x4a00, 0x4b00 or 0
 *
 * The SymScannerSvc191 constructor does not perform much initialization. It merely places the Service
 * in the Closed state. There are a number of classes that contribute to the implementation of
 * the SymScannerSvc191 driver
 *
 *   ScannerConfig -- contains all the configuration data needed to exercise the scanner,
 *        such as the comm port name, baud rate, parity, data bits, and stop bits.
 *
 *   ScannerDvc -- defines the basic methods required to open, close, and enable the
 *        scanner device. RS232Scanner and USBScannerWin32 implement ScannerDvc.
 *
 *   RS232Scanner -- the serial scanner implementation.
 *
 *   USBScannerWin32 -- provides the USB-specific implementation for Windows. It contains a
 *        USBEventThread object that reads labels through the HIDScanWin32 class.
 *
 *   ScanEventQueue -- this class is used to manage queuing in, and submitting of scan events
 *        to the calling process. ScanEventQueue runs a separate thread to handle any pending
 *        event queue entry.
 *
 *   ScanEventQueueEntry -- describes one element in the ScanEventQueue.
 *</pre>
 */

public class SymScannerSvc191 implements ScannerService19, JposConst, ScanEventSink{
    
    /**
     * Reported as DeviceServiceVersion; read as major*1000000 + minor*1000 + build, 1009001 is
     * 1.9.1.
     */
    protected static final int _iServiceVer = 1009001;
   
    //
    // Claim flag shared by all instances of this service
    //
    protected static boolean _fClaimed = false;
    
    //==========================================================================
    //                            vars
    //==========================================================================
    //
    // Values returned by the property getters
    //
    protected boolean _fAutoDisable = false;
    protected boolean _fCapCompareFWVer = false;
    protected boolean _fCapStatsReporting = false;
    protected boolean _fCapUpdateFW = false;
    protected boolean _fCapUpdateStats = false;
    protected boolean _fDecodeData = false;
    protected boolean _fDeviceOwner = false;
    protected boolean _fOpened = false;
    protected String _strHealthText = "";
    protected String _strPhysicalDesc = null;
    protected String _strPhysicalName = null;
    protected String _strServiceDesc = "UnifiedPOS Compatible Serial/USB Scanner Service Driver, (C) 2005 Acme Scanning Co.";
    protected byte[] _abScanData = new byte[0];
    protected byte[] _abScanDataLabel = new byte[0];
    
    protected int _iState = JPOS_S_CLOSED;
    protected int _iCapPowerReporting = JPOS_PR_NONE;
    protected int _iPowerNotify = JPOS_PN_DISABLED;
    protected int _iPowerState = JPOS_PS_UNKNOWN;
    protected int _iScanDataType = ScannerConst.SCAN_SDT_UNKNOWN;
   
    protected ScanEventQueue _seqEvents = null;
    protected JposEntry _jpe = null;
    protected EventCallbacks _ecbs = null;
    protected ScannerDvc _scnDvc = null;
    protected ScannerConfig _scnCfg = null;
    
    //==========================================================================
    //                             constructor
    //==========================================================================
    public SymScannerSvc191 (){
        //
        // Allocate a class that will supply the eventQueue class with feedback
        // whenever a scan event enters the queue
        //
        _seqEvents = new ScanEventQueue(this);
        
        //
        // Allocate the config class, and initialize the properties to safe defaults
        //
        _scnCfg = new ScannerConfig("COM1:", 9600, 7, 1, 1);
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public boolean getAutoDisable() throws JposException{
        // Every property getter except getState throws JPOS_E_CLOSED until open() has succeeded.
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _fAutoDisable;
    }
    
    //==========================================================================
    //                           prop set functions
    //==========================================================================
    public void setAutoDisable(boolean fAutoDisable) throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        _fAutoDisable = fAutoDisable;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public boolean getCapCompareFirmwareVersion() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _fCapCompareFWVer;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public int getCapPowerReporting() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _iCapPowerReporting;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public boolean getCapStatisticsReporting() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _fCapStatsReporting;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public boolean getCapUpdateFirmware() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _fCapUpdateFW;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public boolean getCapUpdateStatistics() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _fCapUpdateStats;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public String getCheckHealthText() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _strHealthText;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public boolean getClaimed() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _fClaimed;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public int getDataCount() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        // Reads the count kept by the event queue, so it moves as the queue thread delivers or
        // Clear() empties events.
        return _seqEvents._iDataEvents;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public boolean getDataEventEnabled() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _seqEvents._fDataEventEnabled;
    }
    
    //==========================================================================
    //                           prop set functions
    //==========================================================================
    public void setDataEventEnabled(boolean fDataEventEnabled) throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        // Locked on the queue because the queue thread reads these flags while it decides whether
        // to deliver.
        synchronized (_seqEvents){
            //
            // Only act if the value has changed.
            //
            if( fDataEventEnabled == _seqEvents._fDataEventEnabled) return;
            _seqEvents._fDataEventEnabled = fDataEventEnabled;

            //
            // Once the DataEventEnabled property has been set to true, wake up the
            // queue thread if data events are pending
            //
            if(fDataEventEnabled && _seqEvents._fFreezeEvents == false && _seqEvents._iDataEvents > 0){
                _seqEvents.notify();
            }            
        }
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public boolean getDecodeData() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
    return _fDecodeData;
    }
    
    //==========================================================================
    //                           prop set functions
    //==========================================================================
    public void setDecodeData(boolean fDecodeData) throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        _fDecodeData = fDecodeData;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public boolean getDeviceEnabled() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _seqEvents._fEnabled;
    }
    
    //==========================================================================
    //                           prop set functions
    //==========================================================================
    public void setDeviceEnabled(boolean fDeviceEnabled) throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        // Enabling needs this instance to own the claim; the static flag only picks which error
        // code is thrown.
        if(_fDeviceOwner == false){
            if(_fClaimed == false) throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
        }
        
        // Both the queue flag and the device are switched under the queue lock, so the queue
        // thread never sees a state between the two.
        synchronized(_seqEvents) {
            if(fDeviceEnabled != _seqEvents._fEnabled){
                _seqEvents._fEnabled = fDeviceEnabled;
                // Before claim() there is no device object; the flag still changes and reaches the
                // device only when it exists.
                if(_scnDvc != null){
                    _scnDvc.setEnabled(fDeviceEnabled);
                }
            }
        }
    }

    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public String getDeviceServiceDescription() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _strServiceDesc;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public int getDeviceServiceVersion() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _iServiceVer;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public boolean getFreezeEvents() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
    return _seqEvents._fFreezeEvents;
    }
    
    //==========================================================================
    //                           prop set functions
    //==========================================================================
    public void setFreezeEvents(boolean fFreezeEvents) throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        
        synchronized (_seqEvents){
            //
            // Only act if the value actually has changed.
            //
            if( fFreezeEvents == _seqEvents._fFreezeEvents) return;

            _seqEvents._fFreezeEvents = fFreezeEvents;
            // Woken on both freezing and unfreezing so the thread re-checks whether it may
            // deliver.
            _seqEvents.notify();
        }
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public String getPhysicalDeviceDescription() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _strPhysicalDesc;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public String getPhysicalDeviceName() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        return _strPhysicalName;
    }

    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public int getPowerNotify() throws JposException{
    if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
    return _iPowerNotify;
    }
    
    //==========================================================================
    //                           prop set functions
    //==========================================================================
    public void setPowerNotify(int iPowerNotify) throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");

        //
        // Note: if power reporting is not supported, then enabling power
        // notifications throws a JPOS_E_ILLEGAL error.
        //
        if (_seqEvents._fEnabled)
        {
             throw new JposException(JPOS_E_ILLEGAL, "Device is already enabled");
        }
        // With no power reporting, only JPOS_PN_DISABLED is accepted.
        if((_iCapPowerReporting == JPOS_PR_NONE) && (iPowerNotify != JPOS_PN_DISABLED))  {
             throw new JposException(JPOS_E_ILLEGAL, "Service does not support power notifications");
        }
        _iPowerNotify = iPowerNotify;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public int getPowerState() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
    return _iPowerState;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public byte[] getScanData() throws JposException{
        // These arrays are replaced on every data event, so a caller holding the returned array
        // keeps the old scan.
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        
        /// When DecodeData = false, then ScanDataType equals SCAN_SDT_UNKNOWN(0),  
        /// ScanDataLabel returns an empty array and ScanData returns the entire symbol 
        return _abScanData;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public byte[] getScanDataLabel() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        
        /// When DecodeData = false, then ScanDataType equals SCAN_SDT_UNKNOWN(0),  
        /// ScanDataLabel returns an empty array and ScanData returns the entire symbol 
        return _abScanDataLabel;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public int getScanDataType() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        
        return _iScanDataType;
    }
    
    //==========================================================================
    //                           prop get functions
    //==========================================================================
    public int getState() throws JposException{
    // Not guarded by the open check, so it returns JPOS_S_CLOSED before open and after close.
    return _iState;
    }
    
    //==========================================================================
    //                              methods
    //==========================================================================
    public void checkHealth(int iType) throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        if(_fDeviceOwner == false){
            if(_fClaimed == false) throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
        }
        if(_seqEvents._fEnabled == false) throw new JposException(JPOS_E_DISABLED, "Device is not enabled");
        // Only the internal check is accepted; it sets the text without talking to the device.
        if(iType != JPOS_CH_INTERNAL) throw new JposException(JPOS_E_ILLEGAL, "Device only supports internal health checks");
        _strHealthText = "Internal HCheck: Successful";
    }
    
    
    //
    // NOTE: a timeout of -1 means wait forever; otherwise the claim gives up
    // after the given number of milliseconds.
    //
    public void claim(int iTimeout) throws JposException {
        ScannerDvc portObject = null;
        
        // -1 waits forever, 0 makes one attempt, and values below -1 are rejected.
        if(iTimeout < -1) throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout value");
        
        // The whole retry loop runs under the queue lock, so a long claim also blocks the property
        // setters and the queue thread.
        synchronized(_seqEvents) {
            if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
            
            //
            // Try to claim the device 'till timeout
            //
            long lStartTick = System.currentTimeMillis();

            while(_fDeviceOwner == false){
                
                // Any port name other than "USB" is treated as a serial port;
                // "USB" uses the USBScannerWin32 class
                if(_scnCfg._strPortName.equals("USB")) {
                    // check if platform is Win32
                    String osName = System.getProperty("os.name");
                    osName = osName.toLowerCase();
                    // On other platforms with port "USB" nothing is opened, and the loop keeps
                    // retrying until the timeout.
                    if(osName.indexOf("windows") >= 0){
                        // Needs _ecbs, so claim() before open() has set the callbacks will fail
                        // here.
                        portObject = new USBScannerWin32(_scnCfg, _seqEvents, _ecbs.getEventSource());
                        if(portObject != null && portObject.open() ) {
                            // device is claimed
                             _scnDvc = portObject;
                             _fClaimed = true;
                             _fDeviceOwner = true;
                             break;
                         }
                         portObject = null;
                    }
                 }else{
                     // serial port case
                     portObject = new RS232Scanner(_scnCfg, _seqEvents, _ecbs.getEventSource());
                     if( (portObject != null) && portObject.open() ) {
                         // device is claimed
                          _scnDvc = portObject;
                          _fClaimed = true;
                          _fDeviceOwner = true;
                          break;
                      }
                      portObject = null;
                 }
            
                // A negative timeout (only -1 gets this far) skips the check and retries until
                // success or an interrupt.
                if(iTimeout >= 0){
                    long lElapsedMS = (System.currentTimeMillis() - lStartTick);
                    // Checked after an attempt, so a zero timeout still makes one try.
                    if(lElapsedMS > iTimeout) break;
                }
                //
                // Wait before the next attempt
                //
                try{
                    // Attempts are 500 ms apart; the timeout is checked before the sleep, so
                    // overshoot is at most one attempt.
                    Thread.sleep(500);
                }
                catch(InterruptedException e){
                    // An interrupt ends the attempts; the claim then fails below.
                    Thread.currentThread().interrupt();
                    break;
                }
            } /// end while
        } /// end synchronized
        
        // Reached on timeout, on an interrupt and after success; only a failed claim throws.
        if(_fDeviceOwner == false){
            throw new JposException(JPOS_E_TIMEOUT, "Device is in use or does not exist");
        }
        
    }
    
    public void clearInput() throws JposException{
        if( _fOpened == false){
            throw new JposException(JPOS_E_CLOSED, "Service is not open");
        }
        //
        // This method calls the Clear method in the ScanEventQueue class to immediately
        // empty all pending scan events
        //
        _seqEvents.Clear();
    }
    
    public void close() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        // The stop flag is set before release so the queue thread ends even if disabling or
        // releasing fails.
        synchronized(_seqEvents) {
            //
            // Send kill signal to thread and wake it up so it can terminate.
            //
            _seqEvents._fStopThread = true;
            _seqEvents.notify();
            
            // release the scanner if not already done
            try {
                // setDeviceEnabled and release take the same lock again; Java locks are reentrant,
                // so this does not deadlock.
                if(_seqEvents._fEnabled) {
                    setDeviceEnabled(false);
                }

                if(_fDeviceOwner) {
                    release();
                }
            } catch (JposException e) {
                //
                // If an error occurs while trying to disable/release the device,
                // just ignore the error and continue closing.
                //
            }
            
            //
            // Drop any pending events.
            //
            _seqEvents.Clear();

            _fOpened = false;
            _iState = JPOS_S_CLOSED;            
        }
    }
    
    public void compareFirmwareVersion(String strFirmwareFileName, int[] pCompareFWResult) throws JposException {
    throw new JposException(JPOS_E_ILLEGAL,"Method is not supported by this service");
    }
    
    public void directIO(int iCommand, int[] pData, Object pString) throws JposException{
        throw new JposException(JPOS_E_ILLEGAL, "Method is not supported by this service");
    }
    
    public void open(String strLogicalName, EventCallbacks ecbs) throws JposException{
    
        // Locked so open cannot race close or the queue thread while the settings are rebuilt.
        synchronized(_seqEvents) {
            if(_fOpened){
                throw new JposException(JPOS_E_ILLEGAL, "Service is already open");
            }
            
            //
            // Get the JPOS configuration information for this logical device this
            // is usually a serial port's Baud rate, Parity, Data bits, etc...
            //
            _jpe = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(strLogicalName);
            if(_jpe == null){
                throw new JposException(JPOS_E_NOEXIST, "Logical device could not be found");
            }
            //
            // Make a reference to the event callback methods that are responsible
            // for delivering this device's events to the control.
            //
            _ecbs = ecbs;

            //
            // Initialize the properties.
            //
            _seqEvents._fEnabled = false;
            _seqEvents._fDataEventEnabled = false;
            _seqEvents._fFreezeEvents = false;
            
            //    The default value of the AutoDisable property is false. 
            _fAutoDisable = false;
            
            _fCapCompareFWVer = false;
            _fCapStatsReporting = false;
            _fCapUpdateFW = false;
            _fCapUpdateStats = false;
            _fDecodeData = false;

            //
            // Set the Ownership of the device property to false.
            //
            _fDeviceOwner = false;
            
            //    There is no Health Text supplied by default.
            _strHealthText = "";
            
            //    The ScanData property is empty by default.
            _abScanData = new byte[0];
            _abScanDataLabel = new byte[0];
            
            _iCapPowerReporting = JPOS_PR_NONE;
            _iPowerNotify = JPOS_PN_DISABLED;
            _iPowerState = JPOS_PS_UNKNOWN;
            _iScanDataType = ScannerConst.SCAN_SDT_UNKNOWN;
            
            
            //
            // Get the PhysicalDeviceDescription from the "productDescription" property,
            // or assign a default value if it is empty
            //
            _strPhysicalDesc = ""; /// safe initial mode
            JposEntry.Prop prop = _jpe.getProp("productDescription");
            
            if(prop != null){
                _strPhysicalDesc = prop.getValueAsString();
            }
            if("".equals(_strPhysicalDesc)){
                _strPhysicalDesc = "Acme Serial/USB Scanner";
            }

            //
            // Get the PhysicalDeviceName from the "productName" property,
            // or assign a default value if it is empty
            //
            _strPhysicalName = ""; /// safe initial mode
            prop = _jpe.getProp("productName");
            if(prop != null){
                _strPhysicalName = prop.getValueAsString();
            }
            
            if("".equals(_strPhysicalName)){
                _strPhysicalName = "Acme Scanner";
            }
            
            //
            // Initialize Common Serial/COM Port Parameters
            //
            _scnCfg._strPortName = "";
            prop = _jpe.getProp("port");
            if(prop != null) {
                _scnCfg._strPortName = prop.getValueAsString();
            }
            if("".equals(_scnCfg._strPortName)){
                _scnCfg._strPortName = "COM1:";
            }
            
            //
            // Get the Comm Port Baud Rate
            //
            int iBaudRate = GetIntProp("baud", 9600);
            // Unlisted rates fall back to 9600 without an error, e.g. "4800" gives 9600.
            switch(iBaudRate) {
                case(9600):
                case(19200):
                case(38400):
                case(57600):
                case(115200):
                    _scnCfg._iBaudRate = iBaudRate;
                    break;
                default:
                    _scnCfg._iBaudRate = 9600;
                    break;
            }

            //
            // Get the comm port Data Bits
            //
            switch(GetIntProp("databits", 7)) {
                case(5):
                    _scnCfg._iDataBits = 5;
                    break;
                case(6):
                    _scnCfg._iDataBits = 6;
                    break;
                case(7):
                    _scnCfg._iDataBits = 7;
                    break;    
                case(8):
                    _scnCfg._iDataBits = 8;
                    break;
                default:
                    _scnCfg._iDataBits = 7;
                    break;
            }
            
            //
            // Get the comm port Stop Bits
            //
            switch(GetIntProp("stopbits", 1)) {    
                case(1):
                    _scnCfg._iStopBits = 1;
                    break;
                case(2):
                    _scnCfg._iStopBits = 2;
                    break;
                case(3):
                    _scnCfg._iStopBits = 3;
                    break;
                default:
                    _scnCfg._iStopBits = 1;
                    break;
            }

            //
            // Get the comm port Parity
            //
        
            String strParity;
            prop = _jpe.getProp("parity");
            if(prop != null && !"".equals(prop.getValueAsString())){
                 strParity = prop.getValueAsString();
            }
            else strParity = "O";
            // Only the first letter is read, so "Even" and "e" match the same way; an empty value
            // reads as "O".
            switch(strParity.charAt(0)) {
                case 'e':
                case 'E':
                    _scnCfg._iParity = 2;
                    break;
                case 'n':
                case 'N':
                   _scnCfg._iParity = 0;
                   break;
                case 'o':
                case 'O':
                   _scnCfg._iParity = 1;
                   break;
                default:
                   _scnCfg._iParity = 1;
                   break;
            }
            // Any parity with 8 data bits is cut to 7, e.g. Odd/8 becomes Odd/7; None keeps 8.
            if(_scnCfg._iParity != 0 && _scnCfg._iDataBits == 8){
                _scnCfg._iDataBits = 7;
            }
                
            //
            // Initialize the UPC Symbol Option Property Settings
            //
            int iPropValue = GetIntProp("UPCALength",13);
            // Outside 10..14 resets to 13, e.g. 15 gives 13.
            if(iPropValue < 10 || iPropValue > 14){
                iPropValue = 13;
            }
            _scnCfg._iUPCALength = iPropValue;
            
            iPropValue = GetIntProp("UPCELength",7);
            if(iPropValue < 6 || iPropValue > 9){
                iPropValue = 7;
            }
            _scnCfg._iUPCELength = iPropValue;
        
            //
            // Initialize the scanner type setting
            //
            iPropValue = GetIntProp("ScannerType", ScannerConfig.SCANNER_TYPE_ANY);
            // Any value other than the two listed becomes 0, e.g. 0x4c00 gives 0.
            switch (iPropValue) {
                case (ScannerConfig.SCANNER_TYPE_TABLETOP):
                case (ScannerConfig.SCANNER_TYPE_HANDHELD):
                    break;
                default:
                    iPropValue = ScannerConfig.SCANNER_TYPE_ANY;  // Just to be sure that this prop has good value
            }
            _scnCfg._iScannerType = iPropValue;


            //
            // Start the event queue thread
            //
            _seqEvents._fStopThread = false;
            // The queue thread is started on every open; close only signals it to stop.
            _seqEvents.start();

            // Set last, so a failure earlier in open leaves the service closed.
            _fOpened = true;
            /// and finally, set overall Device State
            _iState = JPOS_S_IDLE;

        } /// end Synchronized block
        
    } 
    
    public void release() throws JposException{
        if(_fOpened == false) throw new JposException(JPOS_E_CLOSED, "Service is not open");
        if(_fDeviceOwner == false){
            if(_fClaimed == false) throw new JposException(JPOS_E_NOTCLAIMED, "Device is not claimed");
            throw new JposException(JPOS_E_CLAIMED, "Device is already claimed by another control instance");
        }
        
        // Close errors from the device are ignored; ownership and the static claim are cleared
        // anyway.
        synchronized(_seqEvents) {
            try{
                if(_seqEvents._fEnabled) {
                    setDeviceEnabled(false);
                }

                // The cast is chosen by the port name, so it must match the type claim() built for
                // that name.
                if(_scnCfg._strPortName.equals("USB")) {
                    USBScannerWin32 portObject = (USBScannerWin32)_scnDvc;
                    if(portObject != null){
                        portObject.close();
                    }
                } else{
                    RS232Scanner portObject = (RS232Scanner)_scnDvc;
                    if(portObject != null){
                        portObject.close();
                    }
                }
            }catch(JposException e){

            }
            _fDeviceOwner = false;
            _fClaimed = false;
        }
    }
    
    public void resetStatistics(String strStatisticsBuffer) throws JposException{
    throw new JposException(JPOS_E_ILLEGAL,"Method is not supported by this service");
    }
    
    public void retrieveStatistics(String[] pStatisticsBuffer) throws JposException {
    throw new JposException(JPOS_E_ILLEGAL,"Method is not supported by this service");
    }
    
    public void updateFirmware(String strFirmwareFileName) throws JposException {
        throw new JposException(JPOS_E_ILLEGAL,"Method is not supported by this service");
    }
    
    public void updateStatistics(String strStatisticsBuffer) throws JposException {
    throw new JposException(JPOS_E_ILLEGAL,"Method is not supported by this service");
    }
    
    
    //==========================================================================
    //=========================        Events          =========================
    //==========================================================================
    public void deleteInstance() throws JposException{
    }
    
    //==========================================================================
    //                              ScanDataReceived
    //==========================================================================
    // When AutoDisable is true, the device is disabled after scan data has
    // been received.
    public void ScanDataReceived(){
        // Errors from disabling are swallowed here because this runs as a queue callback with no
        // caller to report to.
        if(_fAutoDisable){
            try {
                setDeviceEnabled(false);
            } catch (JposException e) {}
        }
    }
    
    
    //==========================================================================
    //                              ScanEventHandler
    //==========================================================================
    //
    // Delivers a queued event to the control, filling in the scan data
    // properties first for data events.
    //
    public void ScanEventHandler(ScanEventQueueEntry seqEntry){
        int i;
        int iScanDataLength;
        int iScanUPCLength;
        // Copied into a local so the null test and the calls below use the same reference.
        EventCallbacks ecbs = _ecbs;
        
        if(ecbs == null){
            return;
        }

        switch(seqEntry._iEventType) {
            case ScanEventQueueEntry.EVENT_TYPE_DATA:
                //
                // If scan data is to be decoded, copy the data into the label array,
                // otherwise copy the raw data into the scan data array
                //

                if(_fDecodeData){
                    _iScanDataType = seqEntry._iScanType;
                    iScanUPCLength = seqEntry._iDataLength;
                    /// Clear variable
                    _abScanData = new byte[0];
                    int iDataOffset = 0;
                    // A zero or negative type length is turned into a positive offset into the
                    // data; a positive one gives an offset of 0.
                    if(seqEntry._iTypeLength <= 0){
                        iDataOffset = - seqEntry._iTypeLength;
                    }
                    //
                    // A 10-character EAN-13 label gets the "978" prefix
                    //
                    if( (_iScanDataType == ScannerConst.SCAN_SDT_EAN13) && (iScanUPCLength == 10) ){
                        iScanUPCLength += 3;
                        _abScanDataLabel = new byte[iScanUPCLength];
                        i = 0;
                        _abScanDataLabel[i++] = '9';
                        _abScanDataLabel[i++] = '7';
                        _abScanDataLabel[i++] = '8';
                    }
                    else{
                        _abScanDataLabel = new byte[iScanUPCLength];
                        i = 0;
                    }
                    //
                    // Get the Scan Label
                    //
                    for(int z = 0; i < iScanUPCLength; i++, z++){
                        _abScanDataLabel[i] = seqEntry._abScanData[z + iDataOffset];
                        //
                        // BCD data: values below 0x20 (' ') are converted to ascii digits
                        //
                        if( seqEntry._fIsBCD == true) {
                            // Example: BCD byte 0x05 becomes '5' (0x35); bytes of 0x20 and above
                            // are copied unchanged.
                            if(_abScanDataLabel[i] < 0x20) {
                                _abScanDataLabel[i] += '0';
                            }
                        } 
                    }
                }
                else{
                    // Without decoding the whole received buffer, including any type bytes, goes
                    // to ScanData, and the label is empty.
                    _iScanDataType = ScannerConst.SCAN_SDT_UNKNOWN;
                    /// Clear ScanDataLabel property variable
                    _abScanDataLabel = new byte[0];
                    iScanDataLength = seqEntry._abScanData.length;
                    _abScanData = new byte[iScanDataLength];
                    for(i = 0; i < iScanDataLength; i++){
                        _abScanData[i] = seqEntry._abScanData[i];
                    }
                }

                // The properties are filled in before the event fires, so a handler reading
                // ScanData sees this scan.
                ecbs.fireDataEvent((DataEvent)seqEntry._jpe);
                break;
            case ScanEventQueueEntry.EVENT_TYPE_DIRECT_IO:
                ecbs.fireDirectIOEvent((DirectIOEvent)seqEntry._jpe);
                break;
            case ScanEventQueueEntry.EVENT_TYPE_ERROR:
                ecbs.fireErrorEvent((ErrorEvent)seqEntry._jpe);
                break;
            case ScanEventQueueEntry.EVENT_TYPE_STATUS:
                ecbs.fireStatusUpdateEvent((StatusUpdateEvent)seqEntry._jpe);
                break;
           }
    }
    
    /**
     * A missing property or one that is not an integer both give the default.
     */
    private int GetIntProp(String strPropName, int iDefault) {
        int iReturn = iDefault;
        JposEntry.Prop prop = _jpe.getProp(strPropName);
        if(prop != null){
           try{
                iReturn = Integer.parseInt(prop.getValueAsString());
            }catch(Exception e){
                iReturn = iDefault;
            }
        }
        return iReturn;
    }
}
