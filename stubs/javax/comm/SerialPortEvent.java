// Stand-in for javax.comm, which no registry serves (see CommPortIdentifier); written from RS232Scanner's calls.
package javax.comm;

import java.util.EventObject;

/** An event on a SerialPort; this replacement raises DATA_AVAILABLE only. */
public class SerialPortEvent extends EventObject
{
  public static final int DATA_AVAILABLE = 1;
  public static final int OUTPUT_BUFFER_EMPTY = 2;
  public static final int CTS = 3;
  public static final int DSR = 4;
  public static final int RI = 5;
  public static final int CD = 6;
  public static final int OE = 7;
  public static final int PE = 8;
  public static final int FE = 9;
  public static final int BI = 10;

  private final int _iEventType;

  public SerialPortEvent(SerialPort srcPort, int iEventType)
  {
    super(srcPort);
    _iEventType = iEventType;
  }

  public int getEventType() { return _iEventType; }
}
