/*
 * Stand-in for the Win32 HID scanner driver (HIDScanWin32) and the USB scanner behind it, which
 * are a device and can't be had here. Built into libHIDScanWin32.so for com.symbol.jpos.HIDScanWin32.
 *
 * The "scanner" is the file named by the environment variable HIDSCAN_DEVICE, normally a FIFO
 * that a user or a test writes label frames into, one frame a write:
 *   bytes 0-1  data length, little-endian
 *   bytes 2-3  unused
 *   byte  4    type length
 *   byte  5    BCD flag (nonzero: data bytes below 0x20 are digits)
 *   bytes 6-7  scan type (ScanDataType), little-endian
 *   then the data bytes, then the type bytes.
 * Like a scanner, it starts enabled when opened, until it is told otherwise. While disabled it
 * reads nothing, so frames wait in the FIFO as a disabled scanner holds its scans.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdlib.h>
#include <unistd.h>

#define MAX_HANDLES 1024
#define WAIT_MS 200

/* A handle is the file descriptor plus one, so that 0 can mean failure. */
static volatile char enabled[MAX_HANDLES];

/* Reads exactly n bytes, waiting up to WAIT_MS for each part; 0 on success. */
static int read_fully(int fd, unsigned char *buf, size_t n)
{
  while (n > 0)
  {
    struct pollfd pfd = { fd, POLLIN, 0 };
    if (poll(&pfd, 1, WAIT_MS) <= 0 || !(pfd.revents & POLLIN)) { return -1; }
    ssize_t got = read(fd, buf, n);
    if (got < 0 && errno == EINTR) { continue; }
    if (got <= 0) { return -1; }
    buf += got;
    n -= (size_t)got;
  }
  return 0;
}

/* The scanner type is not needed to find the device: HIDSCAN_DEVICE names it. */
JNIEXPORT jint JNICALL Java_com_symbol_jpos_HIDScanWin32_Open(JNIEnv *env, jobject self, jint scannerType)
{
  const char *path = getenv("HIDSCAN_DEVICE");
  if (path == NULL) { return 0; }
  /* Read and write, so that opening a FIFO does not wait for a writer, and a writer closing it
     leaves no end-of-file behind. */
  int fd = open(path, O_RDWR | O_CLOEXEC);
  if (fd < 0) { return 0; }
  if (fd >= MAX_HANDLES - 1) { close(fd); return 0; }
  enabled[fd] = 1;
  return fd + 1;
}

JNIEXPORT void JNICALL Java_com_symbol_jpos_HIDScanWin32_Close(JNIEnv *env, jobject self, jint handle)
{
  if (handle > 0 && handle < MAX_HANDLES)
  {
    enabled[handle - 1] = 0;
    close(handle - 1);
  }
}

JNIEXPORT void JNICALL Java_com_symbol_jpos_HIDScanWin32_SetEnable(JNIEnv *env, jobject self, jint handle, jboolean enable)
{
  if (handle > 0 && handle < MAX_HANDLES) { enabled[handle - 1] = enable ? 1 : 0; }
}

/* One whole frame, header included, or NULL when nothing came within a short wait. */
JNIEXPORT jbyteArray JNICALL Java_com_symbol_jpos_HIDScanWin32_ReadLabel(JNIEnv *env, jobject self, jint handle)
{
  if (handle <= 0 || handle >= MAX_HANDLES) { return NULL; }
  if (!enabled[handle - 1])
  {
    usleep(WAIT_MS * 1000);
    return NULL;
  }
  int fd = handle - 1;
  unsigned char header[8];
  if (read_fully(fd, header, sizeof header) != 0) { return NULL; }
  size_t length = sizeof header + (header[0] | (header[1] << 8)) + header[4];
  unsigned char *frame = malloc(length);
  if (frame == NULL) { return NULL; }
  for (size_t i = 0; i < sizeof header; i++) { frame[i] = header[i]; }
  jbyteArray label = NULL;
  if (read_fully(fd, frame + sizeof header, length - sizeof header) == 0)
  {
    label = (*env)->NewByteArray(env, (jsize)length);
    if (label != NULL) { (*env)->SetByteArrayRegion(env, label, 0, (jsize)length, (const jbyte *)frame); }
  }
  free(frame);
  return label;
}
