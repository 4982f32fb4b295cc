// Stand-in for javax.comm, which no registry serves (see CommPortIdentifier); written from
// RS232Scanner's calls and handing on to jSerialComm.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

import com.fazecast.jSerialComm.SerialPortDataListener;

/** An open serial port: its parameters, its input, its RTS and CTS lines and its one listener. */
public class SerialPort
{
  private final com.fazecast.jSerialComm.SerialPort _port;
  private volatile SerialPortEventListener _speListener;
  private volatile boolean _fNotifyDataAvailable;

  SerialPort(com.fazecast.jSerialComm.SerialPort port) { _port = port; }

  /**
   * Stop bits are javax.comm's 1, 2 and 3 (one and a half); parity 0 none, 1 odd, 2 even, which
   * jSerialComm numbers the same way.
   */
  public void setSerialPortParams(int iBaudRate, int iDataBits, int iStopBits, int iParity)
    throws UnsupportedCommOperationException
  {
    int iJscStopBits;
    switch (iStopBits)
    {
    case 1: iJscStopBits = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT; break;
    case 2: iJscStopBits = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS; break;
    case 3: iJscStopBits = com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS; break;
    default: throw new UnsupportedCommOperationException("stop bits " + iStopBits);
    }
    if (!_port.setComPortParameters(iBaudRate, iDataBits, iJscStopBits, iParity))
    {
      throw new UnsupportedCommOperationException("refused: " + iBaudRate + " baud, " + iDataBits
        + " data bits, stop bits " + iStopBits + ", parity " + iParity);
    }
  }

  public InputStream getInputStream() throws IOException { return _port.getInputStream(); }

  public void addEventListener(SerialPortEventListener speListener) throws TooManyListenersException
  {
    if (_speListener != null) { throw new TooManyListenersException(); }
    _speListener = speListener;
    _port.addDataListener(new SerialPortDataListener()
    {
      public int getListeningEvents() { return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_AVAILABLE; }

      public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent ev)
      {
        SerialPortEventListener speTarget = _speListener;
        if (_fNotifyDataAvailable && (speTarget != null))
        {
          speTarget.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
        }
      }
    });
  }

  public void removeEventListener()
  {
    _port.removeDataListener();
    _speListener = null;
  }

  public void notifyOnDataAvailable(boolean f) { _fNotifyDataAvailable = f; }

  public void setRTS(boolean f)
  {
    if (f) { _port.setRTS(); } else { _port.clearRTS(); }
  }

  public boolean isCTS() { return _port.getCTS(); }

  public void close() { _port.closePort(); }
}
