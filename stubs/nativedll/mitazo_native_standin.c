/*
 * STAND-IN for the printer maker's native library (MitazoPrinterNative64.dll), a device library
 * that cannot be had. This is NOT the real library and holds none of its code. It does the
 * library's work against the USB stand-in printer (stubs/printer/usb_printer.py) through libusb:
 * each call goes to the printer as the command lines listed at the top of
 * stubs/printer/printer_model.py, in the forms UsbConnection sends, and replies are read back.
 *
 * It holds the NativeLib functions that UsbConnectionForWin and NativeDllTest call. Signatures
 * follow UsbConnectionForWin.NativeLib with JNA's default mapping: int -> int, String ->
 * const char*, boolean -> int, byte[] -> a buffer the caller reads back. Printers are the devices
 * of vendor 0x03eb or 0x2207 (as in UsbConnection): interface 0, bulk OUT 0x01, bulk IN 0x82.
 *
 * One port is open at a time: OpenPort(0xFF) opens the first printer, OpenPortUsbSN(sn) the one
 * with that serial, and the printer so chosen stays chosen after ClosePort. A call made while the
 * port is open uses it; one made with none open opens the chosen printer (the first when none was
 * chosen), or the one its _SN / Mul form names, for that call alone.
 *
 * Return codes: 0 is success; otherwise a libusb error code (e.g. -7, timed out), NO_PRINTER,
 * or 1 for a reply that does not say success. Each function prints its call on one stdout line.
 *   - The drawing calls build one label, sent by ZM_PrintLabel: ZM_ClearBuffer starts it with N,
 *     then S<speed*10>, H<darkness>, q<width>, Q<height>,<gap>, a T line per text (its last
 *     argument is the text), a GW line per drawn graphic, and PN<count>,<copies>.
 *   - ZM_BmpGraphicsDownload(name, path, ncolor) keeps an uncompressed BMP (1, 4, 8, 24 or 32 bits
 *     a pixel; dark pixels print) under name; a file it cannot read gives NO_PRINTER_FILE.
 *   - ZM_DRV_RW_RfidFormat(RwMode, Format, StartBlock, DataNum, Area, Data) keeps the tag write
 *     RW<RwMode>,<Area, or StartBlock when RwMode is not 0 (HF)>,<Format>,1,"<Data>"; ZM_WinDrv_R
 *     sends it. ZM_WinDrv_finish waits up to its timeout (ms) for the ready status.
 *   - The four RFID readings send ?U (UHF RFID state), ?A (detector AD), ?R (UHF RSSI), ?I (inlay).
 *
 * Build: bash stubs/nativedll/build.sh (after mvn compile; needs Debian's libusb-1.0-0-dev).
 */
#define _GNU_SOURCE
#include <libusb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define STR(p) ((p) ? (p) : "(null)")
#define REPORT(...) do { printf("[native stand-in] " __VA_ARGS__); printf("\n"); fflush(stdout); } while (0)
#define NO_PRINTER (-1)
#define NO_PRINTER_FILE (-2)
#define NO_GRAPHIC (-3)
#define SERIAL_SIZE 64

static libusb_context *ctx;
static libusb_device_handle *port;      /* the open port, or NULL */
static char chosen[SERIAL_SIZE];        /* serial of the chosen printer; "" is the first printer */
static char *label;                     /* the label the drawing calls build */
static size_t label_len;
static char *hf_format, *rw_line;       /* the HS line of ZM_HF_RfidFormat, the RW line to send */

struct graphic { char *name; int x_bytes, rows; unsigned char *bits; struct graphic *next; };
static struct graphic *graphics;        /* the downloaded graphics, by name */

/* Reads a printer's serial (and name, when asked) as UsbConnection does: the name from the
 * device id, MFG and MDL joined, else the product string. */
static void describe(libusb_device_handle *h, char *serial, char *name, int size)
{
    struct libusb_device_descriptor d;
    unsigned char id[129];
    serial[0] = 0;
    if (libusb_get_device_descriptor(libusb_get_device(h), &d))
        return;
    if (d.iSerialNumber)
        libusb_get_string_descriptor_ascii(h, d.iSerialNumber, (unsigned char *)serial, SERIAL_SIZE);
    if (!name)
        return;
    name[0] = 0;
    int n = libusb_control_transfer(h, 0xa1, 0, 0, 0, id, sizeof id - 1, 5000);
    if (n > 2) {
        id[n] = 0;
        char *mfg = strstr((char *)id + 2, "MFG:"), *mdl = strstr((char *)id + 2, "MDL:");
        if (mfg && mdl)
            snprintf(name, size, "%.*s%.*s", (int)strcspn(mfg + 4, ";"), mfg + 4, (int)strcspn(mdl + 4, ";"), mdl + 4);
    }
    if (!name[0] && d.iProduct)
        libusb_get_string_descriptor_ascii(h, d.iProduct, (unsigned char *)name, size);
    for (n = strlen(name); n > 0 && name[n - 1] == ' '; n--)
        name[n - 1] = 0;
}

/* Lists the USB devices; a negative count when libusb cannot start. */
static ssize_t device_list(libusb_device ***list)
{
    return !ctx && libusb_init(&ctx) < 0 ? -1 : libusb_get_device_list(ctx, list);
}

/* Opens dev into h when it is a printer (vendor 0x03eb or 0x2207); non-zero when it did. */
static int open_if_printer(libusb_device *dev, libusb_device_handle **h)
{
    struct libusb_device_descriptor d;
    return !libusb_get_device_descriptor(dev, &d) && (d.idVendor == 0x03eb || d.idVendor == 0x2207) && !libusb_open(dev, h);
}

/* Opens the printer with serial sn (the first printer when sn is empty) and claims its
 * interface; its serial goes to serial_out when that is not NULL. NULL when there is none. */
static libusb_device_handle *open_printer(const char *sn, char *serial_out)
{
    libusb_device **list;
    libusb_device_handle *found = NULL;
    ssize_t n = device_list(&list);
    for (ssize_t i = 0; i < n && !found; i++) {
        libusb_device_handle *h;
        char serial[SERIAL_SIZE];
        if (!open_if_printer(list[i], &h))
            continue;
        describe(h, serial, NULL, 0);
        if ((!*sn || !strcmp(sn, serial)) && !libusb_claim_interface(h, 0)) {
            found = h;
            if (serial_out)
                strcpy(serial_out, serial);
        } else {
            libusb_close(h);
        }
    }
    if (n >= 0)
        libusb_free_device_list(list, 1);
    return found;
}

/* The printer a call talks to: the open port, else the named or chosen one, opened for the call. */
static libusb_device_handle *use(const char *sn)
{
    const char *want = sn && *sn ? sn : chosen;
    if (port && !strcmp(want, chosen))
        return port;
    return open_printer(want, NULL);
}

static void done(libusb_device_handle *h)
{
    if (h && h != port) {
        libusb_release_interface(h, 0);
        libusb_close(h);
    }
}

/* Sends len bytes to the printer sn names (see use) and, when buffer is not NULL, copies its
 * reply there, up to max bytes, waiting up to timeout ms. */
static int ask(const char *sn, const void *data, size_t len, unsigned char *buffer, int max, int timeout)
{
    libusb_device_handle *h = use(sn);
    unsigned char reply[2048];
    int r = h ? 0 : NO_PRINTER, moved = 0;
    for (size_t sent = 0; !r && sent < len; sent += moved)
        r = libusb_bulk_transfer(h, 0x01, (unsigned char *)data + sent, len - sent, &moved, 5000);
    if (!r && buffer) {
        r = libusb_bulk_transfer(h, 0x82, reply, sizeof reply, &moved, timeout);
        if (!r)
            memcpy(buffer, reply, moved < max ? moved : max);
    }
    done(h);
    return r;
}

static int ask_line(const char *sn, const char *line, unsigned char *buffer, int max, int timeout)
{
    return ask(sn, line, strlen(line), buffer, max, timeout);
}

static int status_of(const char *sn)
{
    libusb_device_handle *h = use(sn);
    unsigned char status;
    int r = h ? libusb_control_transfer(h, 0xa1, 1, 0, 0, &status, 1, 5000) : NO_PRINTER;
    done(h);
    return r == 1 ? status : r < 0 ? r : NO_PRINTER;
}

static void add(const void *data, size_t len)
{
    label = realloc(label, label_len + len);
    memcpy(label + label_len, data, len);
    label_len += len;
}

static void addf(const char *format, ...)
{
    char *line;
    va_list args;
    va_start(args, format);
    int len = vasprintf(&line, format, args);
    va_end(args);
    add(line, len);
    free(line);
}

int FindUsbSnNameMul(unsigned char *snNames)
{
    libusb_device **list;
    char serial[SERIAL_SIZE], name[SERIAL_SIZE];
    int used = 0;
    REPORT("FindUsbSnNameMul(buffer)");
    ssize_t n = device_list(&list);
    if (n < 0)
        return NO_PRINTER;
    for (ssize_t i = 0; i < n && used < 2047; i++) {
        libusb_device_handle *h;
        if (!open_if_printer(list[i], &h))
            continue;
        describe(h, serial, name, sizeof name);
        libusb_close(h);
        used += snprintf((char *)snNames + used, 2047 - used, "%s%s (%s)", used ? "#" : "", name, serial);
    }
    libusb_free_device_list(list, 1);
    return 0;
}

int ClosePort(void)
{
    REPORT("ClosePort()");
    if (port) {
        libusb_release_interface(port, 0);
        libusb_close(port);
        port = NULL;
    }
    return 0;
}

static int open_port(const char *sn)
{
    char serial[SERIAL_SIZE];
    libusb_device_handle *h;
    if (port)
        ClosePort();
    h = open_printer(sn, serial);
    if (!h)
        return NO_PRINTER;
    port = h;
    strcpy(chosen, serial);
    return 0;
}

int OpenPort(int number) { REPORT("OpenPort(%d)", number); return open_port(""); }

int OpenPortUsbSN(const char *snname) { REPORT("OpenPortUsbSN(\"%s\")", STR(snname)); return open_port(STR(snname)); }

int WritePortLen(int datalen, const unsigned char *buffer)
{
    REPORT("WritePortLen(%d, buffer)", datalen);
    return ask(NULL, buffer, datalen, NULL, 0, 0);
}

int ZM_PrintLabel_R(int printnumber, int Number)
{
    unsigned char reply[64] = {0};
    REPORT("ZM_PrintLabel_R(%d, %d)", printnumber, Number);
    int r = ask(NULL, "", 0, reply, sizeof reply - 1, 2000);
    return r ? r : strstr((char *)reply, "success") ? 0 : 1;
}

int ZM_ErrorReportEx(int standnumber, int timeout, int nwaitupdata, int updata, int ncount)
{
    REPORT("ZM_ErrorReportEx(%d, %d, %d, %d, %d)", standnumber, timeout, nwaitupdata, updata, ncount);
    return status_of(NULL);
}

static int name_or_serial(unsigned char *buffer, int want_name)
{
    char serial[SERIAL_SIZE], name[SERIAL_SIZE];
    libusb_device_handle *h = use(NULL);
    if (!h)
        return NO_PRINTER;
    describe(h, serial, name, sizeof name);
    done(h);
    strcpy((char *)buffer, want_name ? name : serial);
    return 0;
}

int ZM_GetPrinterSerialNum(unsigned char *buffer) { REPORT("ZM_GetPrinterSerialNum(buffer)"); return name_or_serial(buffer, 0); }

int ZM_GetPrinterName(unsigned char *buffer) { REPORT("ZM_GetPrinterName(buffer)"); return name_or_serial(buffer, 1); }

int ZM_GetUHFRfidTID_Usb(int standnumber, unsigned char *buffer, int timeout)
{
    REPORT("ZM_GetUHFRfidTID_Usb(%d, buffer, %d)", standnumber, timeout);
    return ask_line(NULL, "RD0,1,0,0\r\n", buffer, 2047, timeout);
}

static int read_tag(int AFI, int sblock, int ncount, unsigned char *buffer, int timeout, const char *sn)
{
    char line[64];
    snprintf(line, sizeof line, "RD%d,1,%d,%d\r\n", AFI, sblock, ncount);
    return ask_line(sn, line, buffer, 1023, timeout);
}

int ZM_ReadRFTagDataUSB(int nchip, int AFI, int sblock, int ncount, unsigned char *buffer, int timeout)
{
    REPORT("ZM_ReadRFTagDataUSB(%d, %d, %d, %d, buffer, %d)", nchip, AFI, sblock, ncount, timeout);
    return read_tag(AFI, sblock, ncount, buffer, timeout, NULL);
}

int ZM_ReadRFTagDataUSB_SN(int nchip, int AFI, int sblock, int ncount, unsigned char *buffer, int timeout, const char *serialNumber)
{
    REPORT("ZM_ReadRFTagDataUSB_SN(%d, %d, %d, %d, buffer, %d, \"%s\")", nchip, AFI, sblock, ncount, timeout, STR(serialNumber));
    return read_tag(AFI, sblock, ncount, buffer, timeout, serialNumber);
}

int ZM_HF_RfidFormat(int FormatEn, int Format, int JumJobCmdEt, int ReserverData)
{
    REPORT("ZM_HF_RfidFormat(%d, %d, %d, %d)", FormatEn, Format, JumJobCmdEt, ReserverData);
    free(hf_format);
    return asprintf(&hf_format, "HS%d,%d,%d,%d\r\n", FormatEn, Format, JumJobCmdEt, ReserverData) < 0;
}

static int hf_tag(int inventory, int operation, int statusinfo, int type, int single, int once, int microInventory,
        unsigned char *buffer, int timeout, const char *sn)
{
    char line[128];
    snprintf(line, sizeof line, "%sHR%d,%d,%d,%d,%d,%d,%d\r\n", hf_format ? hf_format : "",
             inventory, operation, statusinfo, type, single, once, microInventory);
    return ask_line(sn, line, buffer, 1023, timeout);
}

int ZM_HF_GetTagInfoEx(int inventory, int operation, int statusinfo, int type, int single, int once, int microInventory,
        unsigned char *buffer, int timeout)
{
    REPORT("ZM_HF_GetTagInfoEx(%d, %d, %d, %d, %d, %d, %d, buffer, %d)", inventory, operation, statusinfo, type, single, once, microInventory, timeout);
    return hf_tag(inventory, operation, statusinfo, type, single, once, microInventory, buffer, timeout, NULL);
}

int ZM_HF_GetTagInfoEx_SN(int inventory, int operation, int statusinfo, int type, int single, int once, int microInventory,
        unsigned char *buffer, int timeout, const char *serialNumber)
{
    REPORT("ZM_HF_GetTagInfoEx_SN(%d, %d, %d, %d, %d, %d, %d, buffer, %d, \"%s\")", inventory, operation, statusinfo, type, single, once, microInventory, timeout, STR(serialNumber));
    return hf_tag(inventory, operation, statusinfo, type, single, once, microInventory, buffer, timeout, serialNumber);
}

/* The four RFID readings: the query line, sent to the printer sn names (see use). */
static int reading(const char *line, unsigned char *buffer, int timeout, const char *sn)
{
    return ask_line(sn, line, buffer, 15, timeout);
}

int ZM_GetUHFRfidState(int standnumber, int State, unsigned char *buffer, int timeout)
{
    REPORT("ZM_GetUHFRfidState(%d, %d, buffer, %d)", standnumber, State, timeout);
    return reading("?U\r\n", buffer, timeout, NULL);
}

int ZM_GetUHFRfidStateMul(int standnumber, const char *SerialNumber, int State, unsigned char *buffer, int timeout)
{
    REPORT("ZM_GetUHFRfidStateMul(%d, \"%s\", %d, buffer, %d)", standnumber, STR(SerialNumber), State, timeout);
    return reading("?U\r\n", buffer, timeout, SerialNumber);
}

int ZM_Get_DectAD(int standnumber, int State, unsigned char *buffer, int timeout)
{
    REPORT("ZM_Get_DectAD(%d, %d, buffer, %d)", standnumber, State, timeout);
    return reading("?A\r\n", buffer, timeout, NULL);
}

int ZM_Get_DectAD_SN(int standnumber, int State, unsigned char *buffer, int timeout, const char *SerialNumber)
{
    REPORT("ZM_Get_DectAD_SN(%d, %d, buffer, %d, \"%s\")", standnumber, State, timeout, STR(SerialNumber));
    return reading("?A\r\n", buffer, timeout, SerialNumber);
}

int ZM_Get_UHF_RSSI(int standnumber, int State, unsigned char *buffer, int timeout)
{
    REPORT("ZM_Get_UHF_RSSI(%d, %d, buffer, %d)", standnumber, State, timeout);
    return reading("?R\r\n", buffer, timeout, NULL);
}

int ZM_Get_UHF_RSSI_SN(int standnumber, int State, unsigned char *buffer, int timeout, const char *SerialNumber)
{
    REPORT("ZM_Get_UHF_RSSI_SN(%d, %d, buffer, %d, \"%s\")", standnumber, State, timeout, STR(SerialNumber));
    return reading("?R\r\n", buffer, timeout, SerialNumber);
}

int ZM_Get_DectInlay(int standnumber, int State, unsigned char *buffer, int timeout)
{
    REPORT("ZM_Get_DectInlay(%d, %d, buffer, %d)", standnumber, State, timeout);
    return reading("?I\r\n", buffer, timeout, NULL);
}

int ZM_Get_DectInlay_SN(int standnumber, int State, unsigned char *buffer, int timeout, const char *SerialNumber)
{
    REPORT("ZM_Get_DectInlay_SN(%d, %d, buffer, %d, \"%s\")", standnumber, State, timeout, STR(SerialNumber));
    return reading("?I\r\n", buffer, timeout, SerialNumber);
}

int ZM_DRV_RW_RfidFormat(int RwMode, int Format, int StartBlock, int DataNum, int Area, const char *Data)
{
    REPORT("ZM_DRV_RW_RfidFormat(%d, %d, %d, %d, %d, \"%s\")", RwMode, Format, StartBlock, DataNum, Area, STR(Data));
    char *quoted = malloc(2 * strlen(STR(Data)) + 1), *q = quoted;
    for (const char *p = STR(Data); *p; p++) {
        if (*p == '"')
            *q++ = '\\';
        *q++ = *p;
    }
    *q = 0;
    free(rw_line);
    int r = asprintf(&rw_line, "RW%d,%d,%d,1,\"%s\"\r\n", RwMode, RwMode == 0 ? Area : StartBlock, Format, quoted) < 0;
    free(quoted);
    return r;
}

int ZM_WinDrv_R(int standnumber)
{
    REPORT("ZM_WinDrv_R(%d)", standnumber);
    return rw_line ? ask_line(NULL, rw_line, NULL, 0, 0) : NO_PRINTER;
}

int ZM_WinDrv_finish(int standnumber, int timeout)
{
    int status;
    REPORT("ZM_WinDrv_finish(%d, %d)", standnumber, timeout);
    for (int waited = 0; (status = status_of(NULL)) != 0 && waited < timeout; waited += 100)
        usleep(100000);
    return status;
}

int ZM_ClearBuffer(void)
{
    REPORT("ZM_ClearBuffer()");
    label_len = 0;
    addf("N\r\n");
    return 0;
}

int ZM_SetPrintSpeed(int speed) { REPORT("ZM_SetPrintSpeed(%d)", speed); addf("S%d\r\n", speed * 10); return 0; }

int ZM_SetDarkness(int darkness) { REPORT("ZM_SetDarkness(%d)", darkness); addf("H%d\r\n", darkness); return 0; }

int ZM_SetLabelWidth(int zmmm) { REPORT("ZM_SetLabelWidth(%d)", zmmm); addf("q%d\r\n", zmmm); return 0; }

int ZM_SetLabelHeight(int zmmm, int luxi) { REPORT("ZM_SetLabelHeight(%d, %d)", zmmm, luxi); addf("Q%d,%d\r\n", zmmm, luxi); return 0; }

int ZM_DrawTextTrueTypeW(int Xpos, int Ypos, int Fheight, int FWidth, const char *FType,
        int Fspin, int Fweight, int Fitalic, int Funline,
        int FBold, const char *Fdata, const char *codepage)
{
    REPORT("ZM_DrawTextTrueTypeW(%d, %d, %d, %d, \"%s\", %d, %d, %d, %d, %d, \"%s\", \"%s\")",
           Xpos, Ypos, Fheight, FWidth, STR(FType), Fspin, Fweight, Fitalic, Funline, FBold,
           STR(Fdata), STR(codepage));
    addf("T%d,%d,0,3,1,1,N,\"%s\"\r\n", Xpos, Ypos, STR(codepage));
    return 0;
}

static struct graphic **find_graphic(const char *name)
{
    struct graphic **g = &graphics;
    while (*g && strcmp((*g)->name, name))
        g = &(*g)->next;
    return g;
}

static void drop_graphic(const char *name)
{
    struct graphic **g = find_graphic(name), *gone = *g;
    if (gone) {
        *g = gone->next;
        free(gone->name);
        free(gone->bits);
        free(gone);
    }
}

int ZM_PcxGraphicsDel(const char *filename)
{
    REPORT("ZM_PcxGraphicsDel(\"%s\")", STR(filename));
    drop_graphic(STR(filename));
    return 0;
}

static unsigned le(const unsigned char *p, int bytes)
{
    unsigned v = 0;
    while (bytes--)
        v = v << 8 | p[bytes];
    return v;
}

/* Reads an uncompressed BMP file into g as rows of bits, 1 = a dark pixel. */
static int read_bmp(const char *path, struct graphic *g)
{
    FILE *f = fopen(path, "rb");
    unsigned char *b;
    long size;
    if (!f)
        return NO_PRINTER_FILE;
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    rewind(f);
    b = calloc(size > 54 ? size : 54, 1);
    int ok = fread(b, 1, size, f) == (size_t)size && size >= 54 && b[0] == 'B' && b[1] == 'M';
    fclose(f);
    int width = (int)le(b + 18, 4), height = (int)le(b + 22, 4), bpp = le(b + 28, 2);
    long rows = height < 0 ? -(long)height : height, stride = ((long)width * bpp + 31) / 32 * 4;
    long data = le(b + 10, 4), palette = 14 + le(b + 14, 4);
    ok = ok && le(b + 30, 4) == 0 && width > 0 && rows > 0 && data + stride * rows <= size
            && (bpp == 1 || bpp == 4 || bpp == 8 || bpp == 24 || bpp == 32);
    if (!ok) {
        free(b);
        return NO_PRINTER_FILE;
    }
    g->x_bytes = (width + 7) / 8;
    g->rows = rows;
    g->bits = calloc(g->x_bytes * rows, 1);
    for (long y = 0; y < rows; y++) {
        const unsigned char *row = b + data + (height > 0 ? rows - 1 - y : y) * stride;
        for (long x = 0; x < width; x++) {
            long at = x * bpp;
            const unsigned char *c = row + at / 8;
            if (bpp <= 8) {
                long colour = palette + 4 * ((row[at / 8] >> (8 - bpp - at % 8)) & ((1 << bpp) - 1));
                c = colour + 3 <= size ? b + colour : (const unsigned char *)"\377\377\377";
            }
            if (c[0] * 114 + c[1] * 587 + c[2] * 299 < 128000)
                g->bits[y * g->x_bytes + x / 8] |= 0x80 >> (x % 8);
        }
    }
    free(b);
    return 0;
}

int ZM_BmpGraphicsDownload(const char *filename, const char *grfname, int ncolor)
{
    /* The first argument names the graphic (NativeDllTest draws it by that name), the second is
     * the BMP file. */
    REPORT("ZM_BmpGraphicsDownload(\"%s\", \"%s\", %d)", STR(filename), STR(grfname), ncolor);
    struct graphic *g = calloc(1, sizeof *g);
    int r = read_bmp(STR(grfname), g);
    if (r) {
        free(g);
        return r;
    }
    drop_graphic(STR(filename));
    g->name = strdup(STR(filename));
    g->next = graphics;
    graphics = g;
    return 0;
}

int ZM_DrawPcxGraphics(int Xpos, int Ypos, const char *grfname)
{
    REPORT("ZM_DrawPcxGraphics(%d, %d, \"%s\")", Xpos, Ypos, STR(grfname));
    struct graphic *g = *find_graphic(STR(grfname));
    if (!g)
        return NO_GRAPHIC;
    addf("GW%d,%d,%d,%d,", Xpos, Ypos, g->x_bytes, g->rows);
    add(g->bits, (size_t)g->x_bytes * g->rows);
    add("\r\n", 2);
    return 0;
}

int ZM_PrintLabel(int printnumber, int Number)
{
    REPORT("ZM_PrintLabel(%d, %d)", printnumber, Number);
    addf("PN%d,%d\r\n", printnumber, Number);
    int r = ask(NULL, label, label_len, NULL, 0, 0);
    label_len = 0;
    return r;
}
