// Stand-in for javax.comm, which no registry serves (see CommPortIdentifier); written from RS232Scanner's calls.
package javax.comm;

import java.util.EventListener;

/** The one listener a SerialPort hands its events to. */
public interface SerialPortEventListener extends EventListener
{
  public void serialEvent(SerialPortEvent ev);
}
