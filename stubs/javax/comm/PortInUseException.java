// Stand-in for javax.comm, which no registry serves (see CommPortIdentifier); written from RS232Scanner's calls.
package javax.comm;

/** Thrown by CommPortIdentifier.open when the port can't be opened. */
public class PortInUseException extends Exception
{
  public PortInUseException(String message) { super(message); }
}
