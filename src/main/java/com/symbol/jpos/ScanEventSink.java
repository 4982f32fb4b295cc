package com.symbol.jpos;

// Interface: So that the devices can deliver ScannerEvents to the core OPOS scanner driver
interface ScanEventSink
{
  /**
   * Called from the queue thread while the queue's lock is held.
   */
  public void ScanEventHandler(ScanEventQueueEntry seqe);
  /**
   * Called before queuing, and only for data events on an enabled device.
   */
  public void ScanDataReceived();
}
