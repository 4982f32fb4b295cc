// Stand-in for javax.comm, which no registry serves (see CommPortIdentifier); written from RS232Scanner's calls.
package javax.comm;

/** Thrown by SerialPort.setSerialPortParams when the port refuses the parameters. */
public class UnsupportedCommOperationException extends Exception
{
  public UnsupportedCommOperationException(String message) { super(message); }
}
