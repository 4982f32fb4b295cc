package com.symbol.jpos;

import jpos.events.DataEvent;

/**
 *<pre>
 * This class is used to start up a USB Scan Event Thread that receives scan data
 * and then queues up data events that the calling process will pull away from the
 * scan event queue.
 *
 * The USB interface layer is hidden behind the HIDScanWin32 class, so it could be
 * replaced with something else that talks directly to USB devices.
 *</pre>
 */
public class USBScannerWin32 implements ScannerDvc {
    
    //
    // This tracks the current working state of the driver
    //
    private boolean _fEnabled;
    
    //
    // This is the link to the ScanEvent handler in our parent process
    //
    private ScanEventQueue _seq;
    private Object _evtSrc;
    private int _iDvcHandle;

    //
    // This variable gets set when we receive a close request...
    //
    private volatile boolean _fClose;
    
    //
    // Used to verify the thread is running
    //
    private volatile boolean _fRunning;
    
    //
    // This thread object owns the scan thread.
    //
    private USBEventThread _thdUSBEvt;

    // variable of "hid" instance that lets us talk to the scanner.
    private HIDScanWin32 _hidDvc;
    private int _iScannerType;

    protected USBScannerWin32(ScannerConfig scnCfg, ScanEventQueue seq, Object evtSrc){
        //
        // Start out by saving the link to the event queue.
        // When scan events come in, this is the place we go to!
        //
        _seq = seq;
        _evtSrc = evtSrc;
        _iDvcHandle = 0;
        // Starts closed so the event thread loop will not run until open() succeeds.
        _fClose = true;
        _fEnabled = false;
        _thdUSBEvt = null;
        _hidDvc = new HIDScanWin32(this); // pass ourselves to the HID wrapper
        _iScannerType = scnCfg._iScannerType;
    }
    
    public boolean open(){
        boolean fSuccess = false;
        synchronized(this){
            // A handle that is not zero means already open; a repeat open does nothing and reports
            // success.
            if(_iDvcHandle != 0){
                return true;
            }
            try{
                _iDvcHandle = _hidDvc.Open(_iScannerType);
                if(_iDvcHandle != 0) {
                    
                    //
                    // Tell the device to not start scanning at startup
                    //
                    _hidDvc.SetEnable(_iDvcHandle, false);
                    _fClose = false;
                    
                    //
                    // Now, spin off the event thread to handle messages that come
                    // in the USB pipe
                    //
                    _fRunning = true;
                    _thdUSBEvt = new USBEventThread(this);
                    _thdUSBEvt.start();
                    fSuccess = true;
                }
            }
            catch(Exception e){}
            
            // Any failure, including an exception, runs close() to free a partly opened handle.
            if(fSuccess == false){
                this.close();
            }
            return fSuccess;
        }
    }
    
    public void close(){
        synchronized(this){
            // Set before the handle is closed so the thread, woken from ReadLabel, sees it and
            // stops.
            _fClose = true;
            
            if(_iDvcHandle != 0) {
                _hidDvc.Close(_iDvcHandle);
                _iDvcHandle = 0;
            }
        }
        //
        // Wait up to 5 seconds for the thread to shut down.
        //
        for(int i = 0; i < 10; i++){
            if(_fRunning == false){
                break;
            }
            try{
                Thread.sleep(500);
            }
            catch(InterruptedException e){}
        }
        synchronized(this){
            _thdUSBEvt = null;
            _fEnabled = false;
        }
    }
    
    public boolean getEnabled(){
        return _fEnabled;
    }
    
    public void setEnabled(boolean fNewValue){
        synchronized(this){
            if( fNewValue != _fEnabled ){
                _fEnabled = fNewValue;
                // Without an open handle only the flag changes; the device is told when it is next
                // enabled.
                if(_iDvcHandle != 0) {
                    _hidDvc.SetEnable(_iDvcHandle, fNewValue);
                }
            }
        }
    }
    
    class USBEventThread extends Thread {
        
        private USBScannerWin32 _usbScanner;
        
        protected USBEventThread(USBScannerWin32 usbScan) {
            _usbScanner = usbScan;
        }
        
        public void run(){

            try{
                while(_usbScanner._fClose == false){
                    // Read a label from this device instance
                    byte[] abLabel = _hidDvc.ReadLabel(_usbScanner._iDvcHandle);
                    
                    //
                    // See if we need to shut down the the Event Thread, in light of a device close.
                    //
                    if(_usbScanner._fClose == true){
                        break;
                    }

                    synchronized(_usbScanner){

                        //
                        // See if we need to shut down the the Event Thread, in light of a device close.
                        //
                        if(_usbScanner._fClose == true) {
                            break;
                        }

                        if(abLabel != null && abLabel.length >= 10){
                            //
                            // OK - we got some data in the array, let's see if it's valid...
                            //
                            int iDataLength = (abLabel[0] & 0x000000ff) + ((abLabel[1] & 0x000000ff) << 8);
                            int iTypeLength = (abLabel[4] & 0x000000ff);
                            byte bcd = abLabel[5];

                            // Header is 8 bytes; e.g. data 12 and type 1 need at least 21 bytes,
                            // and a shorter buffer is dropped.
                            if(abLabel.length >= (8 + iDataLength + iTypeLength)) {
                                //
                                // The data looks valid, so add it to the event queue
                                //
                                DataEvent evt = new DataEvent(_usbScanner._evtSrc, 0);
                                ScanEventQueueEntry entry = new ScanEventQueueEntry(evt, ScanEventQueueEntry.EVENT_TYPE_DATA);

                                //
                                // Store the lengths, the BCD flag and the scan type
                                //
                                entry._iDataLength = iDataLength;
                                entry._iTypeLength = iTypeLength;
                                entry._fIsBCD = (bcd != 0);
                                // Bytes 6-7 hold the little-endian scan type.
                                entry._iScanType = (abLabel[6]&0xff) + ((abLabel[7]&0xff)<<8);
                                
                                //
                                // Copy the scan data bytes out of the Label Data array and into our own
                                //
                                entry._abScanData = new byte[iDataLength + iTypeLength];
                                int x;
                                for(x = 0; x < (iDataLength + iTypeLength); x++) {
                                   entry._abScanData[x] = abLabel[x + 8];
                                }

                                //
                                // Now add this event at the end of the queue.
                                //
                                _usbScanner._seq.AddTail(entry);
                            }
                        }
                    } /// end sync
                } 
            }
            catch(Exception e){}
            _usbScanner._fRunning = false;
        }

    } /// end of class USBEventThread

}
