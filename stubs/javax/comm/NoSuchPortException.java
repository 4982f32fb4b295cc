// Stand-in for javax.comm, which no registry serves (see CommPortIdentifier); written from RS232Scanner's calls.
package javax.comm;

/** Thrown by CommPortIdentifier.getPortIdentifier when no port has the given name. */
public class NoSuchPortException extends Exception
{
  public NoSuchPortException(String message) { super(message); }
}
