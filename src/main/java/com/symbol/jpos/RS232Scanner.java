package com.symbol.jpos;

import java.io.InputStream;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import jpos.ScannerConst;
import jpos.events.DataEvent;

// RS232Scanner reads barcode data from a serial port scanner and enqueues it as data events
// on the ScanEventQueue.

public class RS232Scanner implements ScannerDvc,  SerialPortEventListener
{
  // public Scanner Data fields
  protected SerialPort _spScanner;

  // private Scanner Data fields
  private CommPortIdentifier _cpiScanner;
  private InputStream _isScanData;
  private CommEventThread _thdCommEvt;
  private ScanEventQueue _seq;
  private Object _evtSrc;
  private int _iBytesIn;
  private byte[] _abBarCodeBfr;
  private long _lLastRxTick;
  private boolean _fClose;
  private boolean _fEnabled;
  private volatile boolean _fRunning;

  // Config fields
  private String _strPortName;
  private int _iBaudRate;
  private int _iDataBits;
  private int _iStopBits;
  private int _iParity;
  private int _iUPCALength;
  private int _iUPCELength;

  /**
   * Copies the config values so later edits to the config object do not affect an open port; an
   * unknown port name leaves _cpiScanner null and open() then fails.
   */
  protected RS232Scanner(ScannerConfig scfCfg, ScanEventQueue seq, Object evtSrc)
  {
    // Default constructor
    _strPortName = scfCfg._strPortName;
    _iBaudRate = scfCfg._iBaudRate;
    _iDataBits = scfCfg._iDataBits;
    _iStopBits = scfCfg._iStopBits;
    _iParity = scfCfg._iParity;
    _iUPCALength = scfCfg._iUPCALength;
    _iUPCELength = scfCfg._iUPCELength;

    try
    {
      _cpiScanner = CommPortIdentifier.getPortIdentifier(_strPortName);
    }
    catch (javax.comm.NoSuchPortException Ex)
    {
      _cpiScanner = null;
    }
    catch (Exception Ex) { _cpiScanner = null; }

    _seq = seq;
    _evtSrc = evtSrc; // use this for deviceName field in data events
    _fClose = true;
    _fEnabled = false;
    _spScanner = null;
    _isScanData =  null;
    _thdCommEvt = null;
    _iBytesIn = 0;
    // Fixed 4096-byte buffer; serialEvent clamps the count so a long burst overwrites the last
    // byte instead of overflowing.
    _abBarCodeBfr = new byte[4096];
    _lLastRxTick = System.currentTimeMillis();
  }

  /**
   * Returns true if already open; any failure part way through calls close() so no half-open port
   * or reader thread is left behind.
   */
  public boolean open()
  {
    boolean fOpen = false;

    synchronized(this)
    {
      if (_cpiScanner == null) { return false; }
      if (_spScanner != null) {return true; }  // already opened

      try
      {
        _spScanner = (SerialPort) _cpiScanner.open("RS232ScannerClass",2000);

        try
        {
          _spScanner.setSerialPortParams(_iBaudRate, _iDataBits, _iStopBits, _iParity);
          _isScanData = _spScanner.getInputStream();

          // By default, the specific scanner classes will handle enabling/disabling of the device
          setEnabled(false);

          try
          {
            _spScanner.addEventListener(this);
            _spScanner.notifyOnDataAvailable(true); // register data event
            // _fClose and _fRunning must be set before the thread starts, or run() would exit at
            // once.
            _fClose = false;
            _fRunning = true;
            _thdCommEvt = new CommEventThread(this);
            _thdCommEvt.start();
            _lLastRxTick = System.currentTimeMillis(); //reset timer here

            fOpen = true;
          }
          // catch the infamous TooManyListeners exception. It is thrown only if
          // we try to add more than one listener to the port
          catch (java.util.TooManyListenersException Ex) {}
        }
        catch (javax.comm.UnsupportedCommOperationException Ex) {}
        catch (java.io.IOException e) {}
      }
      catch (javax.comm.PortInUseException Ex) {}
      catch (Exception Ex) { }

      if (!fOpen) { close(); }
    }

    return fOpen;
  }

  /**
   * Signals the reader thread, then waits up to 10 x 500 ms (5 s) for it to clear _fRunning before
   * releasing the port outside the thread's lock.
   */
  public void close()
  {
    int i;

    synchronized(this)
    {
      _fClose = true;
      this.notify(); // just to get this .wait() to terminate from the close
    }

    for (i=0; (i<10) && _fRunning; i++)
    {
      try{ Thread.sleep(500);  // sleep for half a second
      }catch (InterruptedException Ix) { }
    }

    synchronized(this)
    {
      if (_spScanner != null) {
        _spScanner.notifyOnDataAvailable(false); // de-register scan event
        _spScanner.removeEventListener(); // remove data event listener
        _spScanner.close();
      }
      _spScanner = null;
      _isScanData =  null;
      _thdCommEvt = null;
      _iBytesIn = 0;
      _fEnabled = false;
    }

    return;
  }

  public boolean getEnabled() { return _fEnabled; }

  /**
   * RTS follows the enable flag, so the flag is the only thing that gates the scanner's hardware
   * output.
   */
  public void setEnabled(boolean f)
  {
    _fEnabled = f;
    if (_spScanner != null)
    {
      _spScanner.setRTS(f);
    }
  }

  public void serialEvent (SerialPortEvent ev)
  {
    if ((_isScanData == null) || (_thdCommEvt == null)) { return; }

    switch(ev.getEventType())
    {
    case SerialPortEvent.DATA_AVAILABLE:
      {
        int iByte;

        synchronized (this)
        {
          // Checked again under the lock because close() may have cleared these after the first
          // unlocked check.
          if ((_isScanData == null) || (_thdCommEvt == null)) { return; }

          try
          {
            while ((_isScanData != null) && (_isScanData.available() > 0))
            {
              iByte = _isScanData.read();
              if (iByte == -1) { break; }

              _abBarCodeBfr[_iBytesIn++] = (byte)iByte;
              // Clamping keeps the index in range; later bytes keep landing on the last slot.
              if (_iBytesIn >= _abBarCodeBfr.length) { _iBytesIn = _abBarCodeBfr.length-1; }
            }
          } catch (java.io.IOException e) { }

          _lLastRxTick = System.currentTimeMillis();

          // A lone CR (e.g. the tail left after a previous scan) is dropped so the reader thread
          // is not woken for an empty barcode.
          if ((_iBytesIn != 1) || (_abBarCodeBfr[0] != 13)) { this.notify(); } // unblock reader only if not CR
          else /* reset */ { _iBytesIn = 0; }
        }
      }
      break;

    case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
    case SerialPortEvent.CTS:
    case SerialPortEvent.DSR:
    case SerialPortEvent.RI:
    case SerialPortEvent.CD:
    case SerialPortEvent.OE:
    case SerialPortEvent.PE:
    case SerialPortEvent.FE:
    case SerialPortEvent.BI:
    default: // ignore the currently unhandled event notifications
      break;
    }
  }

  class CommEventThread extends Thread
  {
    private RS232Scanner _serScanner;

    protected CommEventThread(RS232Scanner serScanner)
    {
      _serScanner = serScanner;
    }

    /**
     * Maps the leading type character and data length to a scan type code; 0 means unrecognised.
     * Example: 'A' with 13 data bytes and first digit '0' gives 101.
     */
    private int GetScanType(byte[] abtBarCodeBuffer, int iDataLength)
    {
      // First character is the TYPE for the barcode
      switch (abtBarCodeBuffer[0])
      {
      case 'A':
        if (iDataLength == 13)
        {
          return (abtBarCodeBuffer[1] == 0x30) ? ScannerConst.SCAN_SDT_UPCA : ScannerConst.SCAN_SDT_EAN13;
        }
        if ((iDataLength == 15) || (iDataLength == 18))
        {
          return (abtBarCodeBuffer[1] == 0x30) ? ScannerConst.SCAN_SDT_UPCA_S : ScannerConst.SCAN_SDT_EAN13_S;
        }
        if (iDataLength == _serScanner._iUPCALength)
        {
          // UPC-A length without supplementals, as configured
          return ScannerConst.SCAN_SDT_UPCA;
        }
        // With the default UPC-A length 13, lengths 15 and 18 mean a 2- or 5-digit supplemental.
        if ((iDataLength == (_serScanner._iUPCALength+2)) || (iDataLength == (_serScanner._iUPCALength+5)))
        {
          // 2 or 5 digit supplementals added to the configured UPC-A length
          return ScannerConst.SCAN_SDT_UPCA_S;
        }
        if (iDataLength == 10)
        {
          return ScannerConst.SCAN_SDT_EAN13;
        }
        break;

      case 'B':
        if (iDataLength == 8)
        {
          return ScannerConst.SCAN_SDT_EAN8;
        }
        if ((iDataLength == 10) || (iDataLength == 13))
        {
          return ScannerConst.SCAN_SDT_EAN8_S;
        }
        break;

      case 'C':
        if (iDataLength == _serScanner._iUPCELength) // non-supplemental, compared with the configured length
        {
           return ScannerConst.SCAN_SDT_UPCE;
        }
        else if ((iDataLength == (_serScanner._iUPCELength+2)) || (iDataLength == (_serScanner._iUPCELength+5)))
        {
           return ScannerConst.SCAN_SDT_UPCE_S;
        }
        break;

      case 'H':
        return ScannerConst.SCAN_SDT_TF;
      case 'I':
        return ScannerConst.SCAN_SDT_ITF;
      case 'K':
        return ScannerConst.SCAN_SDT_Code128;
      case 'L':
        return ScannerConst.SCAN_SDT_Code93;
      case 'M':
        return ScannerConst.SCAN_SDT_Code39;
      case 'N':
        return ScannerConst.SCAN_SDT_Codabar;
      case 'O':
        return ScannerConst.SCAN_SDT_OTHER;
      case 'P':
        return ScannerConst.SCAN_SDT_EAN128;
      default:
        break;
      }

      return ScannerConst.SCAN_SDT_UNKNOWN; // undefined type
    }

    public void run()
    {
      DataEvent de;
      ScanEventQueueEntry e;
      int i;
      long lWaitTimeMS;
      long lNowTick;

      // Idle wake interval in milliseconds; it drops below 150 ms while a scan is still arriving.
      lWaitTimeMS = 5000; // wake this thread every 5 seconds

      try
      {
        synchronized(_serScanner)
        {
          while (!_serScanner._fClose)
          {
            // normally wait here with short bursts to check for a 150ms delay time

            _serScanner.wait(lWaitTimeMS);

            if (_serScanner._fClose) { break; } // since this thread is going away
            // if no data waiting, keep waiting until to send an event to application ...
            // don't test for _fEnabled here since we don't need to trigger off events
            // that won't do anything anyway.  Let AddTail() test at that point.
            lWaitTimeMS = 5000;
            // No buffered bytes means the wake-up was only the timeout.
            if (_serScanner._iBytesIn <= 0) continue;

            lNowTick = System.currentTimeMillis();

            // Wait at least 150ms from last received bytes before picking up the scan in order
            // to avoid beep on a partial scan.

            if ((_serScanner._spScanner.isCTS()) && ((lNowTick-_serScanner._lLastRxTick) < 150))
            {
              // CTS asserted and <150ms since last scan data - let's wait a bit longer
              lWaitTimeMS = 150-(lNowTick-_serScanner._lLastRxTick);
              continue;
            }

            // Drops RTS so the scanner holds any further data while this scan is copied out.
            _serScanner._spScanner.setRTS(false); // scan complete, come out of enabled state

            de = new DataEvent(_serScanner._evtSrc, 0); // status is cleared during event processing
            e = new ScanEventQueueEntry(de, ScanEventQueueEntry.EVENT_TYPE_DATA);

            // A trailing CR is stripped before the length is computed.
            if (_serScanner._abBarCodeBfr[_serScanner._iBytesIn-1] == 13) { _serScanner._iBytesIn--; }

            // The length excludes the leading type character; an unrecognised type puts it back by
            // adding 1.
            e._iDataLength = _serScanner._iBytesIn-1;
            e._iScanType = GetScanType(_serScanner._abBarCodeBfr, e._iDataLength);

            // In case the symbology is not recognized, the type character is kept
            // as part of the data.

            if (ScannerConst.SCAN_SDT_UNKNOWN == e._iScanType) { e._iDataLength++; e._iTypeLength = 0; }
            // _abScanData always holds the type character as its first byte.
            e._abScanData = new byte[_serScanner._iBytesIn];
            for(i=0; i<_serScanner._iBytesIn; i++) { e._abScanData[i] = _serScanner._abBarCodeBfr[i]; }

            _serScanner._seq.AddTail(e); // this will see if device should generate this event

            // Reset only after the copy, and while the lock is still held, so serialEvent cannot
            // append to a half-consumed buffer.
            _serScanner._iBytesIn = 0;

            if ((_serScanner._fEnabled) && (!_serScanner._fClose))
            {
               // wait releases the lock, so serialEvent and close() can run during this pause.
               _serScanner.wait(50); // Give a bit of time between next point of enable, .. hey, this is slow-speed comm!
               _serScanner._spScanner.setRTS(true); // ready to receive another barcode
            }
          }
        }
      }
      catch (InterruptedException Ix) { } // terminate upon receipt of an interrupt

      // Cleared on every exit path, which is what close() polls for.
      _serScanner._fRunning = false;
      return;
    }
  }
}
