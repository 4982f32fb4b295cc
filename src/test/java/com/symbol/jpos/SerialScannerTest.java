/*
 * Runs the serial scanner service through a jpos.Scanner control, opened by the logical name in
 * NAME as an application would open it. Before each test a socat pty pair is created: one link
 * sits at the entry's port path, and the other sits at that path plus "Feed". Bytes written to the
 * feed reach the service as serial input. recordEvents, which UsbScannerTest also calls, turns
 * each DataEvent into a string on the events queue. Tests poll that queue with timeouts and check
 * error codes through assertError. Teardown closes any control still open, then stops socat.
 */
package com.symbol.jpos;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scanner;
import jpos.ScannerConst;
import jpos.loader.JposServiceLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The serial scanner's jobs, run as an application runs them: a jpos.Scanner control opened by
 * the shipped jpos.xml entry. A socat pty pair stands in for the scanner: one end is the entry's
 * port, and what the test writes to the other end arrives as a scan.
 */
class SerialScannerTest
{
  /**
   * Logical name used by every open call; it also selects the entry whose "port" property
   * startScannerLine reads.
   */
  static final String NAME = "SerialScanner";

  Path port;
  Process socat;
  Scanner scanner = new Scanner();
  /**
   * Second control, used to check that a claim held by one service instance blocks another.
   */
  Scanner other = new Scanner();
  /**
   * Filled from the control's event thread and read by the test thread; an empty poll result
   * (null) means no event arrived within the wait.
   */
  BlockingQueue<String> events = new LinkedBlockingQueue<>();

  @BeforeEach
  void startScannerLine() throws Exception
  {
    // The port path comes from the entry itself, so the pty link lands exactly where the service
    // will open it.
    port = Paths.get((String) JposServiceLoader.getManager().getEntryRegistry()
      .getJposEntry(NAME).getPropertyValue("port"));
    // raw,echo=0 passes bytes through unchanged and echoes nothing back to the service; inheritIO
    // lets socat's errors appear in the test output.
    socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
      "pty,raw,echo=0,link=" + port + "Feed").inheritIO().start();
    // Waits at most 100 × 50 ms = 5 s for socat to create both links.
    for (int i = 0; i < 100 && !(Files.exists(port) && Files.exists(feed())); i++) { Thread.sleep(50); }
    assertTrue(Files.exists(feed()), "socat made no pty pair");
    recordEvents(scanner, events);
  }

  /** Each DataEvent adds ScanData or, when decoding, ScanDataType and ScanDataLabel to events. */
  static void recordEvents(Scanner scanner, BlockingQueue<String> events)
  {
    scanner.addDataListener(e -> {
      try
      {
        // The format follows DecodeData: decoded scans give "104 5901234123457", raw scans give
        // the bytes as sent.
        events.add(scanner.getDecodeData()
          ? scanner.getScanDataType() + " " + new String(scanner.getScanDataLabel(), StandardCharsets.US_ASCII)
          : new String(scanner.getScanData(), StandardCharsets.US_ASCII));
      }
      catch (JposException x) { events.add(x.toString()); }
    });
  }

  @AfterEach
  void stop() throws Exception
  {
    for (Scanner s : new Scanner[] { scanner, other })
    {
      // Closing releases any claim, so the next test can claim the port again; a closed control is
      // skipped because close on it would throw.
      if (s.getState() != JposConst.JPOS_S_CLOSED) { s.close(); }
    }
    socat.destroy();
    // Waiting for socat to exit makes sure its links are gone before the next test creates them at
    // the same paths.
    socat.waitFor();
  }

  /**
   * A port of /tmp/scan gives a feed of /tmp/scanFeed.
   */
  Path feed() { return Paths.get(port + "Feed"); }

  /** What the scanner sends for one label: its type character and digits, then CR. */
  void scan(String label) throws Exception
  {
    // After each scan the service holds RTS low for 50 ms; a real scanner sends nothing then, but
    // a pty has no RTS line, so the test waits instead.
    Thread.sleep(100);
    // The feed is reopened for each scan, and closing it after the single write sends the whole
    // label and its CR together.
    try (FileOutputStream out = new FileOutputStream(feed().toFile()))
    {
      out.write((label + "\r").getBytes(StandardCharsets.US_ASCII));
    }
  }

  /** Over 5 s: a scan queued before the new queue thread first waits is delivered at its 5 s wake. */
  String nextEvent() throws InterruptedException { return events.poll(8, TimeUnit.SECONDS); }

  /**
   * Order matters: enabling before claiming fails with JPOS_E_NOTCLAIMED, as claimRules checks.
   */
  void openClaimEnable() throws JposException
  {
    scanner.open(NAME);
    scanner.claim(1000);
    scanner.setDeviceEnabled(true);
  }

  static void assertError(int iErrorCode, Executable ex)
  {
    // Fails unless the call throws JposException, and then compares its error code.
    assertEquals(iErrorCode, assertThrows(JposException.class, ex).getErrorCode());
  }

  @Test
  void openReadsTheEntry() throws Exception
  {
    scanner.open(NAME);
    assertEquals(JposConst.JPOS_S_IDLE, scanner.getState());
    assertEquals("Serial Scanner", scanner.getPhysicalDeviceName());
    assertEquals("Serial barcode scanner", scanner.getPhysicalDeviceDescription());
    assertEquals(1009001, scanner.getDeviceServiceVersion());
    assertFalse(scanner.getClaimed());
  }

  @Test
  void claimOpensThePortAndReleaseFreesIt() throws Exception
  {
    scanner.open(NAME);
    scanner.claim(1000);
    assertTrue(scanner.getClaimed());
    scanner.release();
    assertFalse(scanner.getClaimed());
    // This claim succeeds only because release closed the port the first control held.
    other.open(NAME);
    other.claim(1000);
    assertTrue(other.getClaimed());
  }

  @Test
  void claimRules() throws Exception
  {
    scanner.open(NAME);
    other.open(NAME);
    assertError(JposConst.JPOS_E_ILLEGAL, () -> scanner.claim(-2));
    assertError(JposConst.JPOS_E_NOTCLAIMED, () -> scanner.setDeviceEnabled(true));
    assertError(JposConst.JPOS_E_NOTCLAIMED, () -> scanner.release());
    scanner.claim(1000);
    // One claim at a time, across service instances.
    assertError(JposConst.JPOS_E_TIMEOUT, () -> other.claim(0));
    assertError(JposConst.JPOS_E_CLAIMED, () -> other.setDeviceEnabled(true));
    assertError(JposConst.JPOS_E_CLAIMED, () -> other.checkHealth(JposConst.JPOS_CH_INTERNAL));
  }

  @Test
  void claimOfAPortThatIsNotThereTimesOut() throws Exception
  {
    // Stopping socat removes the port link, so every open attempt during claim fails.
    socat.destroy();
    socat.waitFor();
    scanner.open(NAME);
    long lStart = System.currentTimeMillis();
    assertError(JposConst.JPOS_E_TIMEOUT, () -> scanner.claim(600));
    // It retried until the timeout.
    assertTrue(System.currentTimeMillis() - lStart >= 600);
  }

  @Test
  void serialScanBecomesADataEvent() throws Exception
  {
    openClaimEnable();
    assertTrue(scanner.getDeviceEnabled());
    scanner.setDataEventEnabled(true);
    scan("A0012345678905");
    assertEquals("A0012345678905", nextEvent());
    // Without DecodeData the type stays unknown and the label empty; only ScanData carries the
    // scan.
    assertEquals(ScannerConst.SCAN_SDT_UNKNOWN, scanner.getScanDataType());
    assertEquals(0, scanner.getScanDataLabel().length);
  }

  @Test
  void scanWhileDisabledIsDropped() throws Exception
  {
    scanner.open(NAME);
    scanner.claim(1000);
    scanner.setDataEventEnabled(true);
    scan("A0012345678905");
    // Gives the service time to read and drop the scan before the count is checked.
    Thread.sleep(500);
    assertEquals(0, scanner.getDataCount());
    scanner.setDeviceEnabled(true);
    scan("B12345670");
    assertEquals("B12345670", nextEvent());
    // Only the second scan is delivered; the first was never queued.
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  void decodeDataGivesTypeAndLabel() throws Exception
  {
    openClaimEnable();
    scanner.setDecodeData(true);
    // The first character is the scanner's type letter and the rest the digits. For example
    // "A0306406152" carries 10 digits, so the expected label gains the 978 prefix and type 104.
    String[][] cases = {
      { "A0012345678905", "101 0012345678905" },        // UPC-A
      { "A5901234123457", "104 5901234123457" },        // EAN-13
      { "A001234567890512", "111 001234567890512" },    // UPC-A with 2-digit supplemental
      { "A590123412345712345", "119 590123412345712345" }, // EAN-13 with 5-digit supplemental
      { "A0306406152", "104 9780306406152" },           // 10 digits: 978 prefix
      { "B96385074", "103 96385074" },                  // EAN-8
      { "B9638507412", "118 9638507412" },              // EAN-8 with supplemental
      { "C0123456", "102 0123456" },                    // UPC-E, UPCELength 7
      { "C012345612", "112 012345612" },                // UPC-E with supplemental
      { "C01234", "0 C01234" },                         // UPC-E of no known length
      { "MCODE39", "108 CODE39" },
      { "O12AB", "501 12AB" },
      { "Z12345", "0 Z12345" },                         // unknown type keeps its character
    };
    for (String[] c : cases)
    {
      // Each delivery clears DataEventEnabled, so it is set again before every case.
      scanner.setDataEventEnabled(true);
      scan(c[0]);
      assertEquals(c[1], nextEvent(), c[0]);
    }
  }

  @Test
  void eventDeliveryRules() throws Exception
  {
    openClaimEnable();
    scanner.setDataEventEnabled(true);
    scan("B11111115");
    assertEquals("B11111115", nextEvent());
    // Delivery cleared DataEventEnabled: the next scan waits and is counted.
    assertFalse(scanner.getDataEventEnabled());
    scan("B22222220");
    // The scan is queued but held, because DataEventEnabled is now false.
    awaitDataCount(1);
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    // Frozen events are held even with DataEventEnabled.
    scanner.setFreezeEvents(true);
    scanner.setDataEventEnabled(true);
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    scanner.setFreezeEvents(false);
    // Unfreezing releases the held event, and delivering it empties the queue.
    assertEquals("B22222220", nextEvent());
    assertEquals(0, scanner.getDataCount());
    // clearInput drops what waits.
    scan("B33333335");
    awaitDataCount(1);
    scanner.clearInput();
    assertEquals(0, scanner.getDataCount());
    // Enabling events after clearInput must not bring back the dropped scan.
    scanner.setDataEventEnabled(true);
    assertNull(events.poll(300, TimeUnit.MILLISECONDS));
  }

  @Test
  void autoDisableDisablesAfterAScan() throws Exception
  {
    openClaimEnable();
    scanner.setAutoDisable(true);
    scanner.setDataEventEnabled(true);
    scan("B11111115");
    assertEquals("B11111115", nextEvent());
    // AutoDisable turned the device off once the scan was read.
    assertFalse(scanner.getDeviceEnabled());
    scanner.setDataEventEnabled(true);
    scan("B22222220");
    // A disabled device drops scans, so nothing arrives even with DataEventEnabled set.
    assertNull(events.poll(500, TimeUnit.MILLISECONDS));
  }

  void awaitDataCount(int iCount) throws Exception
  {
    // Polls for up to 100 × 50 ms = 5 s, then asserts, so a slow reader fails with the actual
    // count.
    for (int i = 0; i < 100 && scanner.getDataCount() != iCount; i++) { Thread.sleep(50); }
    assertEquals(iCount, scanner.getDataCount());
  }

  @Test
  void checkHealthIsInternalOnly() throws Exception
  {
    scanner.open(NAME);
    assertError(JposConst.JPOS_E_NOTCLAIMED, () -> scanner.checkHealth(JposConst.JPOS_CH_INTERNAL));
    scanner.claim(1000);
    // A claimed but disabled device refuses the health check.
    assertError(JposConst.JPOS_E_DISABLED, () -> scanner.checkHealth(JposConst.JPOS_CH_INTERNAL));
    scanner.setDeviceEnabled(true);
    // Only the internal check is accepted.
    assertError(JposConst.JPOS_E_ILLEGAL, () -> scanner.checkHealth(JposConst.JPOS_CH_EXTERNAL));
    scanner.checkHealth(JposConst.JPOS_CH_INTERNAL);
    assertEquals("Internal HCheck: Successful", scanner.getCheckHealthText());
  }

  @Test
  void restOfTheSurface() throws Exception
  {
    scanner.open(NAME);
    assertEquals(JposConst.JPOS_PR_NONE, scanner.getCapPowerReporting());
    assertFalse(scanner.getCapStatisticsReporting() || scanner.getCapUpdateStatistics()
      || scanner.getCapCompareFirmwareVersion() || scanner.getCapUpdateFirmware());
    assertError(JposConst.JPOS_E_ILLEGAL, () -> scanner.setPowerNotify(JposConst.JPOS_PN_ENABLED));
    // PN_DISABLED is accepted while the device is disabled, since power reporting is PR_NONE.
    scanner.setPowerNotify(JposConst.JPOS_PN_DISABLED);
    assertError(JposConst.JPOS_E_ILLEGAL, () -> scanner.directIO(0, new int[1], new StringBuffer()));
    assertError(JposConst.JPOS_E_ILLEGAL, () -> scanner.compareFirmwareVersion("fw", new int[1]));
    assertError(JposConst.JPOS_E_ILLEGAL, () -> scanner.updateFirmware("fw"));
    assertError(JposConst.JPOS_E_ILLEGAL, () -> scanner.retrieveStatistics(new String[1]));
    assertError(JposConst.JPOS_E_ILLEGAL, () -> scanner.resetStatistics(""));
    assertError(JposConst.JPOS_E_ILLEGAL, () -> scanner.updateStatistics(""));
    scanner.claim(1000);
    scanner.setDeviceEnabled(true);
    // Once enabled, setting PowerNotify fails even with the value it already has.
    assertError(JposConst.JPOS_E_ILLEGAL, () -> scanner.setPowerNotify(JposConst.JPOS_PN_DISABLED));
  }

  @Test
  void closeDisablesAndReleases() throws Exception
  {
    openClaimEnable();
    // DataEventEnabled is never set, so this scan stays queued when close runs.
    scan("B11111115");
    awaitDataCount(1);
    scanner.close();
    assertEquals(JposConst.JPOS_S_CLOSED, scanner.getState());
    assertError(JposConst.JPOS_E_CLOSED, () -> scanner.getDataCount());
    assertError(JposConst.JPOS_E_CLOSED, () -> scanner.getDeviceEnabled());
    // The second control can claim and enable the port, which shows that close disabled and
    // released the first.
    other.open(NAME);
    other.claim(1000);
    other.setDeviceEnabled(true);
  }
}
