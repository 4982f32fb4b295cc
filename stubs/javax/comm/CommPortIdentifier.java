// Stand-in for javax.comm (the Java Communications API), which no registry serves: a small
// replacement with only the classes and members that RS232Scanner calls, handing on to jSerialComm.
// A port name is a device path, such as /dev/ttyS0 or one end of a socat pty pair.
package javax.comm;

import com.fazecast.jSerialComm.SerialPortInvalidPortException;

/** Names a serial port and opens it. */
public class CommPortIdentifier
{
  private final com.fazecast.jSerialComm.SerialPort _port;

  private CommPortIdentifier(com.fazecast.jSerialComm.SerialPort port) { _port = port; }

  public static CommPortIdentifier getPortIdentifier(String strPortName) throws NoSuchPortException
  {
    try
    {
      return new CommPortIdentifier(com.fazecast.jSerialComm.SerialPort.getCommPort(strPortName));
    }
    catch (SerialPortInvalidPortException Ex)
    {
      throw new NoSuchPortException(strPortName + ": " + Ex.getMessage());
    }
  }

  /**
   * Opens the port at once; the timeout is not waited out. A port that is open already, here or
   * in another program, or that can't be opened at all, throws PortInUseException.
   */
  public SerialPort open(String strAppName, int iTimeout) throws PortInUseException
  {
    if (!_port.openPort())
    {
      throw new PortInUseException(_port.getSystemPortPath() + " can't be opened by " + strAppName
        + " (error " + _port.getLastErrorCode() + ")");
    }
    return new SerialPort(_port);
  }
}
