package com.symbol.jpos;

// ScanEventQueue is a synchronized, simple doubly-linked list for storing all of the
// scanner-enqueued events for delivery via ScannerClass API interface.  It also contains
// some of the shared resource variables (across the thread boundaries and interfaces)

class ScanEventQueue extends Thread
{
  // Scan Data Queue and related data fields
  private ScanEventQueueEntry _seqeHead;
  private ScanEventQueueEntry _seqeTail;
  private ScanEventSink _ses;
  protected int _iNumEvents;    // number of queued events
  protected int _iDataEvents;   //OPOS property: DataCount
  protected int _iErrorEvents;  // number of queued error events

  // Following data fields for this thread queue control
  protected boolean _fStopThread;
  protected boolean _fEnabled;
  protected boolean _fDataEventEnabled;
  protected boolean _fFreezeEvents;

  protected ScanEventQueue(ScanEventSink ses)
  {
    _ses = ses;
    _seqeHead = null;
    _seqeTail = null;
    _iNumEvents = 0;
    _iDataEvents = 0;
    _iErrorEvents = 0;
    _fStopThread = true;  // unless given the start back with OPOS open
    _fEnabled = false;
    _fDataEventEnabled = false;
    _fFreezeEvents = false;
  }

  public void run()
  {
    long lWaitTimeMS;

    synchronized(this)
    {
      try
      {
        ScanEventQueueEntry e;

        lWaitTimeMS = 5000; // wake this thread every 5 seconds if not otherwise interrupted

        while (!_fStopThread)
        {
          // Woken by AddTail or by the 5 s timeout; the lock is released while waiting.
          this.wait(lWaitTimeMS);
          if (_fStopThread) { return; } // terminate thread handler

          lWaitTimeMS = 5000;  // by default wake every 5 seconds

          if (_fFreezeEvents) { continue; }

          // If there's an event in the queue and this app & event type is set to deliver ..
          if (((e=_seqeHead) != null) && (_fDataEventEnabled || (e._iEventType != ScanEventQueueEntry.EVENT_TYPE_DATA)))
          {
            // remove from the queue, inform device handler, and have OPOS handle the data
            RemoveHead();

            // Each delivered data event clears _fDataEventEnabled, so the client must re-enable it
            // before the next one.
            if (e._iEventType == ScanEventQueueEntry.EVENT_TYPE_DATA) { _fDataEventEnabled = false; }

            try { _ses.ScanEventHandler(e); }
            catch (RuntimeException x) { } // a failing handler must not end delivery
            // A 1 ms wait lets queued events drain quickly instead of waiting the full 5 s.
            if (!_fFreezeEvents && _fDataEventEnabled && (_seqeHead != null)) { lWaitTimeMS = 1; }
          }
        } /* while (!_fStopThread) */
      }
      catch (InterruptedException e)   // This should be thrown when this thread .interrupt()
      {
      }
      catch (Exception e)
      {
      }
    }
  } /* run() */

  // Adds the caller's EventQueueEntry to tail of queue

  protected void AddTail(ScanEventQueueEntry e)
  {
    if (e == null) { return; }

    if (e._iEventType == ScanEventQueueEntry.EVENT_TYPE_DATA)
    {
      // Data arriving while disabled is dropped here, before it reaches the queue or the counters.
      if (!_fEnabled) { return; }  // throw out the data while the device is disabled

      _ses.ScanDataReceived(); // enables the data field before the scan happens for Immediate data
    }

    synchronized(this)
    {
      e._seqeNext = null;  // initialize ptr
      if (_seqeTail == null)  // if empty, new entry is head of queue
      {
        _seqeHead = e;
        e._seqePrev = null;  // initialize ptr
      }
      else  // otherwise, add to tail of queue
      {
        e._seqePrev = _seqeTail;  // update tail entry to point to prev tail
        _seqeTail._seqeNext = e;  // now add new entry to tail pointer
      }
      _seqeTail = e;

      _iNumEvents++;
      if (e._iEventType == ScanEventQueueEntry.EVENT_TYPE_DATA) { _iDataEvents++; }
      else if (e._iEventType == ScanEventQueueEntry.EVENT_TYPE_ERROR) { _iErrorEvents++; }

      // No notify while frozen; the run loop picks up queued events on a later wake.
      if (!_fFreezeEvents) {this.notify();} // wake up thread event handler to deliver next scan event, if non-frozen events
    }
  }

  // Removes and returns the head of the queue, or null if empty

  protected ScanEventQueueEntry RemoveHead()
  {
    ScanEventQueueEntry e;

    synchronized(this)
    {
      e = null;  // initialize to failure return

      // return the head
      if ((e = _seqeHead) != null)
      {
        _seqeHead = e._seqeNext;
        e._seqeNext = null;  // clear pointer now

        // The tail must be cleared when the queue empties, because AddTail tests the tail to
        // detect an empty list.
        if (_seqeHead == null) { _seqeTail = null; }  // if emptied out queue
        else  { _seqeHead._seqePrev = null; }  // otherwise _seqeHead is now head

        _iNumEvents--;
        if (e._iEventType == ScanEventQueueEntry.EVENT_TYPE_DATA)  { _iDataEvents--; }
        else if (e._iEventType == ScanEventQueueEntry.EVENT_TYPE_ERROR)   { _iErrorEvents--; }
      }
    }

    return e;
  }

  // Clears queue by emptying RemoveHead() without thread notifying
  protected void Clear()
  {
    synchronized(this)
    {
      // Holding the lock across the loop stops new entries from slipping in while the queue is
      // being emptied.
      while (RemoveHead() != null){}
    }
  }
}
