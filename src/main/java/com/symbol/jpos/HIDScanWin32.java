package com.symbol.jpos;

// Native (JNI) access to HID scanners on Win32, used in place of the RS232 interfaces.

public class HIDScanWin32
{
  /**
   * Held only so the native side has a back reference; nothing in this class reads it.
   */
  private USBScannerWin32 _usbScanner;

  // JNI interface facilities
  static
  { // Load exactly once per session/loader
    // Runs once when the class is initialised; if the library is missing, class loading fails with
    // UnsatisfiedLinkError.
    System.loadLibrary("HIDScanWin32");
  }

  // Internal info
  protected native int          Open(int scannerType);
  protected native void         Close(int deviceHandle);
  protected native byte[]       ReadLabel(int deviceHandle);
  protected native void         SetEnable(int deviceHandle, boolean enable);

  public HIDScanWin32(USBScannerWin32 usbScanner) { _usbScanner = usbScanner; }
  }
