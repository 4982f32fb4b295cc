package com.symbol.jpos;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.Scanner;
import jpos.ScannerConst;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * USB scans through the shipped jpos.xml entry "USBScanner". The stand-in HIDScanWin32 library
 * reads label frames from the FIFO named by HIDSCAN_DEVICE (set by the build), which the test
 * writes into.
 */
class UsbScannerTest
{
  Path device = Paths.get(System.getenv("HIDSCAN_DEVICE"));
  Scanner scanner = new Scanner();
  BlockingQueue<String> events = new LinkedBlockingQueue<>();

  @BeforeEach
  void openClaim() throws Exception
  {
    if (!Files.exists(device))
    {
      assertEquals(0, new ProcessBuilder("mkfifo", device.toString()).inheritIO().start().waitFor());
    }
    SerialScannerTest.recordEvents(scanner, events);
    scanner.open("USBScanner");
    // The service takes its USB branch only on Windows.
    String osName = System.getProperty("os.name");
    System.setProperty("os.name", "Windows 10");
    try { scanner.claim(1000); }
    finally { System.setProperty("os.name", osName); }
  }

  @AfterEach
  void close() throws Exception { scanner.close(); }

  /** One frame as the HID driver hands it over: the 8-byte header, then data and type bytes. */
  void scan(byte[] abData, String strType, boolean fBCD, int iScanType) throws Exception
  {
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    frame.write(new byte[] { (byte) abData.length, (byte) (abData.length >> 8), 0, 0,
      (byte) strType.length(), (byte) (fBCD ? 1 : 0), (byte) iScanType, (byte) (iScanType >> 8) });
    frame.write(abData);
    frame.write(strType.getBytes(StandardCharsets.US_ASCII));
    try (FileOutputStream out = new FileOutputStream(device.toFile()))
    {
      out.write(frame.toByteArray());
    }
  }

  /** Over 5 s: a scan queued before the new queue thread first waits is delivered at its 5 s wake. */
  String nextEvent() throws InterruptedException { return events.poll(8, TimeUnit.SECONDS); }

  @Test
  void usbFramesBecomeDataEvents() throws Exception
  {
    scanner.setDeviceEnabled(true);
    scanner.setDecodeData(true);
    scanner.setDataEventEnabled(true);
    scan("012345678905".getBytes(StandardCharsets.US_ASCII), "A", false, ScannerConst.SCAN_SDT_UPCA);
    assertEquals("101 012345678905", nextEvent());
    scanner.setDataEventEnabled(true);
    scan("CODE128DATA".getBytes(StandardCharsets.US_ASCII), "", false, ScannerConst.SCAN_SDT_Code128);
    assertEquals("110 CODE128DATA", nextEvent());
    // BCD digits become ASCII; ten EAN-13 digits get the 978 prefix.
    scanner.setDataEventEnabled(true);
    scan(new byte[] { 0, 3, 0, 6, 4, 0, 6, 1, 5, 2 }, "F", true, ScannerConst.SCAN_SDT_EAN13);
    assertEquals("104 9780306406152", nextEvent());
  }

  @Test
  void rawUsbDataKeepsTheTypeBytes() throws Exception
  {
    scanner.setDeviceEnabled(true);
    scanner.setDataEventEnabled(true);
    scan("96385074".getBytes(StandardCharsets.US_ASCII), "FF", false, ScannerConst.SCAN_SDT_EAN8);
    assertEquals("96385074FF", nextEvent());
    assertEquals(ScannerConst.SCAN_SDT_UNKNOWN, scanner.getScanDataType());
  }

  @Test
  void theDeviceHoldsScansUntilItIsEnabled() throws Exception
  {
    // Claiming tells the device, which starts enabled, to hold scans; none is read and dropped.
    scan("012345678905".getBytes(StandardCharsets.US_ASCII), "A", false, ScannerConst.SCAN_SDT_UPCA);
    Thread.sleep(500);
    scanner.setDeviceEnabled(true);
    scanner.setDataEventEnabled(true);
    assertEquals("012345678905A", nextEvent());
  }
}
