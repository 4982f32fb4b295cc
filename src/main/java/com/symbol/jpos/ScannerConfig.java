package com.symbol.jpos;

class ScannerConfig
{
  protected String _strPortName;  // "com2" or whatever OS name that's supported
  protected int _iBaudRate;  // speed at which scanner is to run
  protected int _iDataBits;  // number of data bits to transfer via port
  protected int _iStopBits;  // number of stop bits to indicate end of transmission via port
  protected int _iParity;  // mark, space, none, or odd

  /**
   * The default 13 covers the type-stripped UPC-A data; a 2- or 5-digit supplemental adds 2 or 5
   * to it.
   */
  protected int _iUPCALength;  // Length UPC-A digits without supplemental, default is 13
  protected int _iUPCELength;  // Length UPC-E digits without supplemental, default is  7 (0+6digits+1)

  protected int _iScannerType;  // type TABLETOP vs. HANDHELD

  public static final int SCANNER_TYPE_ANY = 0;
  public static final int SCANNER_TYPE_TABLETOP = 18944;
  public static final int SCANNER_TYPE_HANDHELD = 19200;

  protected ScannerConfig(String strPortName, int iBaudRate, int iDataBits, int iStopBits, int iParity)
  {
    _strPortName = strPortName;  // Default port to open (be sure to call open())
    _iBaudRate = iBaudRate;
    _iDataBits = iDataBits;
    _iStopBits = iStopBits;
    _iParity = iParity;
    _iUPCALength = 13;  // default full UPC-A barcode
    _iUPCELength = 7;   // default non-supplemental UPC-E barcode
    _iScannerType = SCANNER_TYPE_ANY;
  }
}
