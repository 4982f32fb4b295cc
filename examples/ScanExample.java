// Example application: opens a jpos.Scanner by a logical name from jpos.xml, prints each scan,
// and closes the control at the end of standard input. See README.md for how to run it.
import java.nio.charset.StandardCharsets;

import jpos.JposException;
import jpos.Scanner;

public class ScanExample
{
  public static void main(String[] args) throws Exception
  {
    Scanner scanner = new Scanner();
    scanner.addDataListener(e -> {
      try
      {
        System.out.println("ScanDataType " + scanner.getScanDataType() + " ScanDataLabel "
          + new String(scanner.getScanDataLabel(), StandardCharsets.US_ASCII));
        scanner.setDataEventEnabled(true);
      }
      catch (JposException x) { System.err.println(x.getErrorCode() + ": " + x.getMessage()); }
    });
    try
    {
      scanner.open(args[0]);
      scanner.claim(1000);
      scanner.setDeviceEnabled(true);
      scanner.setDecodeData(true);
      scanner.setDataEventEnabled(true);
      while (System.in.read() != -1) { }
      scanner.close();
    }
    catch (JposException e)
    {
      System.err.println("JposException " + e.getErrorCode() + ": " + e.getMessage());
      System.exit(1);
    }
  }
}
