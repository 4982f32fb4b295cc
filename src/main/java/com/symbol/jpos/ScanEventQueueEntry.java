package com.symbol.jpos;

import jpos.ScannerConst;
import jpos.events.JposEvent;

// ScanEventQueueEntry is a doubly-linked list node for supporting scan event queues
// from the devices and delivering to client threads.

class ScanEventQueueEntry
{
  protected ScanEventQueueEntry _seqeNext;
  protected ScanEventQueueEntry _seqePrev;
  protected JposEvent _jpe;
  protected int _iEventType;
  protected int _iDataLength;
  protected int _iTypeLength;
  protected int _iScanType;
  protected boolean _fIsBCD;
  protected byte[] _abScanData;

  // scan event types
  public static final int EVENT_TYPE_DATA = 0;
  public static final int EVENT_TYPE_DIRECT_IO = 1;
  public static final int EVENT_TYPE_ERROR = 2;
  public static final int EVENT_TYPE_STATUS = 3;

  protected ScanEventQueueEntry(JposEvent je, int iType)
  {
    _seqeNext = null;
    _seqePrev = null;
    _abScanData = null;
    _iDataLength = 0;
    // -1 means the type length is unset; RS232Scanner sets 0 when the type character is kept in
    // the data.
    _iTypeLength = -1;
    _fIsBCD = false;
    _jpe = je;
    _iEventType = iType;
    _iScanType = ScannerConst.SCAN_SDT_UNKNOWN;
  }
}
