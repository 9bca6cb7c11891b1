/*
 * Stand-in for the printer maker's native library possdk_pro, which can't be had here.
 * It does that library's work for the calls that POSSDK, LogSDKPro and the port SDKs make:
 * it parses the port info, opens the port (a serial device path itself, every other kind through
 * the five port functions that a Java port SDK registered), turns each call into ESC/POS bytes,
 * reads status replies and records each call for recodeLog. Every code it returns is ConstValue's.
 */
#include <fcntl.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

enum {
    SUCCESS = 0, COMMU_ERR_OPEN_PORT = -1, COMMU_ERR_WRITE_PORT = -2, COMMU_ERR_READ_PORT = -3,
    COMMU_ERR_TIME_OUT = -4, COMMU_ERR_CLOSE_PORT = -5, COMMU_ERR_PORT_NOT_SUPPORT = -6,
    COMMU_ERR_PORT_REATCH_MAXNUM = -7, PARA_ERR_FORMAT = -20, PARA_ERR_ITEM_ILLEGAL = -21,
    PARA_ERR_FILE_NOT_EXIST = -22, PARA_ERR_TEXT_BOLD = -23, PARA_ERR_TEXT_ALIGNMENT = -24,
    PARA_ERR_TEXT_HORMAGNIFY = -25, PARA_ERR_BAR_TYPE = -30, PARA_ERR_BAR_DATALEN = -32,
    PARA_ERR_BAR_BASICWIDTH = -33, PARA_ERR_BAR_HEIGHT = -34, PARA_ERR_BAR_HRIPOS = -35,
    PARA_ERR_BAR_HRIFONT = -36, PARA_ERR_PROPERTY_NAME = -53, ERR_FUNC_NOT_SUPPORT = -81,
    ERR_INVALID_HANDLE = -82
};
enum { IMAGE_TYPE_RAM = 0, IMAGE_TYPE_FLASH = 1 };

#define WRITE_TIMEOUT_MS 3000
#define READ_TIMEOUT_MS 3000

/* The port functions of NETAPI: open, close, send, read and set timeout; 0 is success. */
typedef int (*open_fn)(const char *port, int port_number);
typedef int (*close_fn)(void);
typedef int (*data_fn)(unsigned char *data, int length, int *real_length);
typedef int (*timeout_fn)(int write_ms, int read_ms);

/* One printer a kind of port may be open; its handle is the kind. */
enum { SERIAL, NET, BLUETOOTH, USBAPI, USBCLASS, KINDS };
static struct port {
    open_fn open;
    close_fn close;
    data_fn send, read;
    timeout_fn timeout;
    int is_open, fd; /* fd: the serial device's */
} ports[KINDS];
#define IS_SERIAL(p) ((p) == &ports[SERIAL])

/* ---- the log: each call since the last recodeLog, one line each ---- */
typedef int (*log_path_fn)(char *ini_path, char *file_path, int *ini_length, int *file_length);
static log_path_fn log_path;
static char log_lines[1 << 16];
static size_t log_length;

static int logged(int rc, const char *function, const char *format, ...)
{
    char line[512];
    va_list args;
    int n = snprintf(line, sizeof line, "%s(", function);
    va_start(args, format);
    vsnprintf(line + n, sizeof line - n, format, args);
    va_end(args);
    n = (int)strlen(line);
    if (n > (int)sizeof line - 32) /* long arguments are cut, leaving room for the result */
        n = (int)sizeof line - 32;
    n += snprintf(line + n, sizeof line - n, ") = %d\n", rc);
    for (int i = 0; i < n - 1; i++)
        if (line[i] == '\n' || line[i] == '\r')
            line[i] = ' '; /* one line a call */
    if (log_length + n < sizeof log_lines) {
        memcpy(log_lines + log_length, line, n);
        log_length += n;
    }
    return rc;
}

int callBackLog(log_path_fn callback)
{
    log_path = callback;
    return SUCCESS;
}

int callBackLogPath(char *ini_path, char *file_path, int *ini_length, int *file_length)
{
    return log_path ? log_path(ini_path, file_path, ini_length, file_length) : ERR_FUNC_NOT_SUPPORT;
}

int recodeLog(void)
{
    char ini[PATH_MAX], path[PATH_MAX]; /* as in LogSDKPro */
    int ini_length = 0, path_length = 0;
    FILE *file;
    if (!log_path || log_path(ini, path, &ini_length, &path_length) != 0 || path_length >= (int)sizeof path)
        return ERR_FUNC_NOT_SUPPORT;
    path[path_length] = 0;
    for (char *slash = strchr(path + 1, '/'); slash; slash = strchr(slash + 1, '/')) {
        *slash = 0;
        mkdir(path, 0777);
        *slash = '/';
    }
    if (!(file = fopen(path, "a")))
        return PARA_ERR_FILE_NOT_EXIST;
    fwrite(log_lines, 1, log_length, file);
    fclose(file);
    log_length = 0;
    return SUCCESS;
}

/* ---- ports ---- */
static int register_port(int kind, open_fn open, close_fn close, data_fn send, data_fn read, timeout_fn timeout)
{
    ports[kind] = (struct port){ open, close, send, read, timeout, ports[kind].is_open };
    return SUCCESS;
}

int RegisterNetPort(open_fn o, close_fn c, data_fn s, data_fn r, timeout_fn t) { return register_port(NET, o, c, s, r, t); }
int RegisterBluetoothPort(open_fn o, close_fn c, data_fn s, data_fn r, timeout_fn t) { return register_port(BLUETOOTH, o, c, s, r, t); }
int RegisterUsbApiPort(open_fn o, close_fn c, data_fn s, data_fn r, timeout_fn t) { return register_port(USBAPI, o, c, s, r, t); }
int RegisterUsbClassPort(open_fn o, close_fn c, data_fn s, data_fn r, timeout_fn t) { return register_port(USBCLASS, o, c, s, r, t); }

static struct port *printer(int handle)
{
    return handle >= 0 && handle < KINDS && ports[handle].is_open ? &ports[handle] : NULL;
}

static int send_bytes(struct port *p, const void *data, int length)
{
    int real = 0;
    if (IS_SERIAL(p))
        real = write(p->fd, data, length);
    else if (p->send((unsigned char *)data, length, &real) != 0)
        return COMMU_ERR_WRITE_PORT;
    return real == length ? SUCCESS : COMMU_ERR_WRITE_PORT;
}

static int close_port(struct port *p)
{
    p->is_open = 0;
    return IS_SERIAL(p) ? close(p->fd) : p->close();
}

static long now_ms(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

/* Reads length reply bytes, however they come in chunks; empty reads are tried again until the read timeout. */
static int read_reply(struct port *p, unsigned char *reply, int length)
{
    unsigned char buffer[64];
    int got = 0, real;
    for (long end = now_ms() + READ_TIMEOUT_MS; got < length && now_ms() < end; usleep(10000)) {
        real = 0;
        if (IS_SERIAL(p) && (real = read(p->fd, buffer, sizeof buffer)) < 0)
            return COMMU_ERR_READ_PORT;
        if (!IS_SERIAL(p) && p->read(buffer, sizeof buffer, &real) != 0)
            real = 0;
        for (int i = 0; i < real && got < length; i++)
            reply[got++] = buffer[i];
    }
    return got == length ? SUCCESS : COMMU_ERR_TIME_OUT;
}

int OpenPrinter(const char *model, const char *port_info)
{
    int kind = NET, rc;
    const char *address = port_info;
    struct port *p;
    if (port_info[0] == '/')
        kind = SERIAL;
    else if (!strncmp(port_info, "USB:", 4))
        kind = USBAPI, address += 4;
    else if (!strncmp(port_info, "USBCLASS:", 9))
        kind = USBCLASS, address += 9;
    else if (!strncmp(port_info, "BT:", 3))
        kind = BLUETOOTH, address += 3;
    p = &ports[kind];
    if (p->is_open)
        rc = COMMU_ERR_PORT_REATCH_MAXNUM;
    else if (kind == SERIAL)
        rc = (p->fd = open(address, O_RDWR | O_NOCTTY)) < 0 ? COMMU_ERR_OPEN_PORT : SUCCESS;
    else if (!p->open)
        rc = COMMU_ERR_PORT_NOT_SUPPORT;
    else if (p->open(address, 9100) != 0)
        rc = COMMU_ERR_OPEN_PORT;
    else
        rc = p->timeout(WRITE_TIMEOUT_MS, READ_TIMEOUT_MS) == 0 ? SUCCESS : COMMU_ERR_OPEN_PORT;
    if (rc == SUCCESS) {
        p->is_open = 1;
        rc = send_bytes(p, "\x1b@", 2);
        if (rc == SUCCESS)
            rc = kind;
        else
            close_port(p);
    }
    return logged(rc, "OpenPrinter", "%s, %s", model, port_info);
}

int ClosePrinter(int handle)
{
    struct port *p = printer(handle);
    int rc = ERR_INVALID_HANDLE;
    if (p)
        rc = close_port(p) == 0 ? SUCCESS : COMMU_ERR_CLOSE_PORT;
    return logged(rc, "ClosePrinter", "%d", handle);
}

/* ---- format properties: "NAME:value; NAME=value;" ---- */
struct key {
    const char *name;
    int min, max, error, value;
};
#define ACCEPTED(name) { name, 0, 0x7fffffff, PARA_ERR_FORMAT, 0 }

static int parse_format(const char *format, struct key *keys, int count)
{
    const char *s = format;
    while (*(s += strspn(s, " \t\r\n;"))) {
        size_t length = strcspn(s, ":=;");
        struct key *k = NULL;
        char *start, *end;
        long value;
        while (length && s[length - 1] == ' ')
            length--;
        for (int i = 0; i < count; i++)
            if (strlen(keys[i].name) == length && !strncasecmp(keys[i].name, s, length))
                k = &keys[i];
        if (!k)
            return PARA_ERR_PROPERTY_NAME;
        s += strcspn(s, ":=;");
        if (*s != ':' && *s != '=')
            return k->error;
        value = strtol(start = (char *)s + 1, &end, 10);
        s = end + strspn(end, " \t");
        if (end == start || (*s && *s != ';') || value < k->min || value > k->max)
            return k->error;
        k->value = (int)value;
    }
    return SUCCESS;
}

static int send_text(struct port *p, const char *text)
{
    return send_bytes(p, text, (int)strlen(text));
}

int PrintContent(int handle, int type, const char *content)
{
    struct port *p = printer(handle);
    int rc = !p ? ERR_INVALID_HANDLE : type != 0 ? ERR_FUNC_NOT_SUPPORT : send_text(p, content);
    return logged(rc, "PrintContent", "%d, %d, %s", handle, type, content);
}

int PrintText(int handle, const char *text, const char *format)
{
    struct port *p = printer(handle);
    struct key keys[] = {
        { "SIZE", 0, 7, PARA_ERR_TEXT_HORMAGNIFY, 0 }, { "HORIZONTAL", 0, 2, PARA_ERR_TEXT_ALIGNMENT, 0 },
        { "BOLD", 0, 1, PARA_ERR_TEXT_BOLD, 0 }, { "VERTICAL_SP", 0, 255, PARA_ERR_FORMAT, -1 },
        ACCEPTED("COLS"), ACCEPTED("ROWS"), ACCEPTED("VERTICAL"), ACCEPTED("CHARSET"),
        ACCEPTED("BARCODEWIDTH"), ACCEPTED("BARCODEHEIGHT"), ACCEPTED("BARCODEFONT"),
        ACCEPTED("BARCODEFONTSIZE"), ACCEPTED("BARcodedraw"), ACCEPTED("BARCODEROTATE")
    };
    int rc = p ? parse_format(format, keys, sizeof keys / sizeof *keys) : ERR_INVALID_HANDLE;
    if (rc == SUCCESS) {
        /* GS ! character size, ESC a justification, ESC E emphasis, ESC 3 line spacing */
        unsigned char style[] = { 0x1d, '!', keys[0].value * 0x11, 0x1b, 'a', keys[1].value, 0x1b, 'E',
                                  keys[2].value, 0x1b, '3', keys[3].value };
        rc = send_bytes(p, style, keys[3].value < 0 ? 9 : 12);
        if (rc == SUCCESS)
            rc = send_text(p, text);
    }
    return logged(rc, "PrintText", "%d, %s, %s", handle, text, format);
}

int FeedLines(int handle, int lines)
{
    struct port *p = printer(handle);
    unsigned char feed[] = { 0x1b, 'd', lines };
    int rc = !p ? ERR_INVALID_HANDLE : lines < 0 || lines > 255 ? PARA_ERR_ITEM_ILLEGAL : send_bytes(p, feed, 3);
    return logged(rc, "FeedLines", "%d, %d", handle, lines);
}

int PaperCut(int handle, int cut_type, int distance)
{
    struct port *p = printer(handle);
    /* GS V 65: feed the distance and cut fully; GS V 66: the same with a partial cut */
    unsigned char cut[] = { 0x1d, 'V', 65 + cut_type, distance };
    int rc = !p ? ERR_INVALID_HANDLE
           : cut_type < 0 || cut_type > 1 || distance < 0 || distance > 255 ? PARA_ERR_ITEM_ILLEGAL
           : send_bytes(p, cut, 4);
    return logged(rc, "PaperCut", "%d, %d, %d", handle, cut_type, distance);
}

/* type 0 to 8: UPC-A, UPC-E, EAN13, EAN8, CODE39, ITF, CODABAR, CODE93, CODE128 */
int BarCodePrint(int handle, int type, const char *data, int length, const char *format)
{
    struct port *p = printer(handle);
    struct key keys[] = {
        { "BARCODEWIDTH", 2, 6, PARA_ERR_BAR_BASICWIDTH, 3 }, { "BARCODEHEIGHT", 1, 255, PARA_ERR_BAR_HEIGHT, 162 },
        { "BARcodedraw", 0, 1, PARA_ERR_BAR_HRIPOS, 1 }, { "BARCODEFONT", 0, 1, PARA_ERR_BAR_HRIFONT, 0 },
        { "HORIZONTAL", 0, 2, PARA_ERR_TEXT_ALIGNMENT, 0 }
    };
    int rc = !p ? ERR_INVALID_HANDLE
           : type < 0 || type > 8 ? PARA_ERR_BAR_TYPE
           : length < 1 || length > 255 || length > (int)strlen(data) ? PARA_ERR_BAR_DATALEN
           : parse_format(format, keys, sizeof keys / sizeof *keys);
    if (rc == SUCCESS) {
        /* GS w width, GS h height, GS H HRI below or none, GS f HRI font, ESC a, GS k m n data */
        unsigned char setup[] = { 0x1d, 'w', keys[0].value, 0x1d, 'h', keys[1].value, 0x1d, 'H',
                                  keys[2].value ? 0 : 2, 0x1d, 'f', keys[3].value, 0x1b, 'a', keys[4].value,
                                  0x1d, 'k', 65 + type, length };
        rc = send_bytes(p, setup, sizeof setup);
        if (rc == SUCCESS)
            rc = send_bytes(p, data, length);
    }
    return logged(rc, "BarCodePrint", "%d, %d, %s, %d, %s", handle, type, data, length, format);
}

/* ---- images ---- */
struct bytes {
    unsigned char *data;
    size_t length, capacity;
};

static void put(struct bytes *b, const void *data, size_t length)
{
    if (b->length + length > b->capacity) {
        b->capacity = (b->length + length) * 2;
        b->data = realloc(b->data, b->capacity);
    }
    memcpy(b->data + b->length, data, length);
    b->length += length;
}

static unsigned read_le(const unsigned char *p, int size)
{
    unsigned value = 0;
    while (size--)
        value = value << 8 | p[size];
    return value;
}

/* Reads an uncompressed BMP of 1, 24 or 32 bits a pixel into one byte a pixel, 1 for black. */
static int read_bmp(const char *path, unsigned char **dots, int *width, int *height)
{
    FILE *file = fopen(path, "rb");
    struct bytes b = { 0 };
    unsigned char chunk[4096];
    size_t n;
    int rc = PARA_ERR_FORMAT;
    if (!file)
        return PARA_ERR_FILE_NOT_EXIST;
    while ((n = fread(chunk, 1, sizeof chunk, file)) > 0)
        put(&b, chunk, n);
    fclose(file);
    if (b.length >= 54 && b.data[0] == 'B' && b.data[1] == 'M') {
        unsigned offset = read_le(b.data + 10, 4), palette = 14 + read_le(b.data + 14, 4);
        int w = (int)read_le(b.data + 18, 4), h = (int)read_le(b.data + 22, 4);
        int bits = (int)read_le(b.data + 28, 2), compression = (int)read_le(b.data + 30, 4);
        int rows = h < 0 ? -h : h, stride = (w * bits + 31) / 32 * 4;
        if ((bits == 1 || bits == 24 || bits == 32) && (compression == 0 || (compression == 3 && bits == 32))
            && w > 0 && rows > 0 && offset + (size_t)stride * rows <= b.length && (bits != 1 || palette + 8 <= b.length)) {
            *dots = malloc((size_t)w * rows);
            for (int y = 0; y < rows; y++) {
                const unsigned char *row = b.data + offset + (size_t)stride * (h < 0 ? y : rows - 1 - y);
                for (int x = 0; x < w; x++) {
                    const unsigned char *bgr = bits == 1 ? b.data + palette + 4 * (row[x / 8] >> (7 - x % 8) & 1)
                                                         : row + x * bits / 8;
                    (*dots)[y * w + x] = bgr[2] * 299 + bgr[1] * 587 + bgr[0] * 114 < 128000;
                }
            }
            *width = w;
            *height = rows;
            rc = SUCCESS;
        }
    }
    free(b.data);
    return rc;
}

/* Eight dots from (x, y) across or down, the first in the high bit; dots past the image are white. */
static unsigned char eight_dots(const unsigned char *dots, int width, int height, int x, int y, int across)
{
    unsigned char byte = 0;
    for (int bit = 0; bit < 8; bit++, across ? x++ : y++)
        byte |= (x < width && y < height && dots[y * width + x]) << (7 - bit);
    return byte;
}

/* Column format of GS * and FS q: x*8 dots across, y*8 down, each column's bytes top first. */
static int put_columns(struct bytes *b, const char *path, int two_byte_size)
{
    unsigned char *dots, size[4];
    int width, height, rc = read_bmp(path, &dots, &width, &height);
    int x = (width + 7) / 8, y = (height + 7) / 8;
    if (rc != SUCCESS)
        return rc;
    size[0] = x, size[1] = two_byte_size ? x >> 8 : y, size[2] = y, size[3] = y >> 8;
    put(b, size, two_byte_size ? 4 : 2);
    for (int column = 0; column < x * 8; column++)
        for (int row = 0; row < y * 8; row += 8) {
            unsigned char byte = eight_dots(dots, width, height, column, row, 0);
            put(b, &byte, 1);
        }
    free(dots);
    return SUCCESS;
}

int PrintImageFile(int handle, const char *image, const char *format)
{
    struct port *p = printer(handle);
    struct key keys[] = { { "HORIZONTAL", 0, 2, PARA_ERR_TEXT_ALIGNMENT, 0 } };
    unsigned char *dots = NULL;
    int width, height;
    int rc = !p ? ERR_INVALID_HANDLE : parse_format(format, keys, 1);
    if (rc == SUCCESS)
        rc = read_bmp(image, &dots, &width, &height);
    if (rc == SUCCESS) {
        /* ESC a, then GS v 0: raster rows of x bytes, left dot in the high bit */
        int x = (width + 7) / 8;
        unsigned char head[] = { 0x1b, 'a', keys[0].value, 0x1d, 'v', '0', 0, x, x >> 8, height, height >> 8 };
        struct bytes b = { 0 };
        put(&b, head, sizeof head);
        for (int y = 0; y < height; y++)
            for (int column = 0; column < x * 8; column += 8) {
                unsigned char byte = eight_dots(dots, width, height, column, y, 1);
                put(&b, &byte, 1);
            }
        rc = send_bytes(p, b.data, (int)b.length);
        free(b.data);
    }
    free(dots);
    return logged(rc, "PrintImageFile", "%d, %s, %s", handle, image, format);
}

int DownloadImage(int handle, int type, const char *image_list, const char *format)
{
    struct port *p = printer(handle);
    struct key keys[] = { { "COMPRESS", 0, 0, PARA_ERR_FORMAT, 0 }, { "ESC_POS", 0, 1, PARA_ERR_FORMAT, 1 } };
    struct bytes b = { 0 };
    char *list = strdup(image_list), *save = NULL;
    int count = 0;
    int rc = !p ? ERR_INVALID_HANDLE
           : type != IMAGE_TYPE_RAM && type != IMAGE_TYPE_FLASH ? PARA_ERR_ITEM_ILLEGAL
           : parse_format(format, keys, 2);
    if (type == IMAGE_TYPE_FLASH)
        put(&b, "\x1cq", 3); /* FS q n, n set below; RAM images go one GS * each */
    for (char *name = strtok_r(list, "#", &save); rc == SUCCESS && name; name = strtok_r(NULL, "#", &save)) {
        if (type == IMAGE_TYPE_RAM)
            put(&b, "\x1d*", 2);
        rc = put_columns(&b, name, type == IMAGE_TYPE_FLASH);
        count++;
    }
    if (rc == SUCCESS && (count == 0 || count > 255))
        rc = PARA_ERR_ITEM_ILLEGAL;
    if (rc == SUCCESS) {
        if (type == IMAGE_TYPE_FLASH)
            b.data[2] = count;
        rc = send_bytes(p, b.data, (int)b.length);
    }
    free(b.data);
    free(list);
    return logged(rc, "DownloadImage", "%d, %d, %s, %s", handle, type, image_list, format);
}

int PrintDownloadedImage(int handle, int type, int image, const char *format)
{
    struct port *p = printer(handle);
    struct key keys[] = { { "HORIZONTAL", 0, 2, PARA_ERR_TEXT_ALIGNMENT, 0 } };
    int rc = !p ? ERR_INVALID_HANDLE
           : (type != IMAGE_TYPE_RAM && type != IMAGE_TYPE_FLASH) || image < 1 || image > 255 ? PARA_ERR_ITEM_ILLEGAL
           : parse_format(format, keys, 1);
    if (rc == SUCCESS) {
        /* ESC a, then GS / 0 (the RAM image) or FS p n 0 (flash image n) */
        unsigned char print[] = { 0x1b, 'a', keys[0].value, 0x1d, '/', 0, 0 };
        if (type == IMAGE_TYPE_FLASH)
            print[3] = 0x1c, print[4] = 'p', print[5] = image;
        rc = send_bytes(p, print, type == IMAGE_TYPE_FLASH ? 7 : 6);
    }
    return logged(rc, "PrintDownloadedImage", "%d, %d, %d, %s", handle, type, image, format);
}

/*
 * Asks DLE EOT 1 to 4 and writes "2," and the status word, low byte first: bit 11 cover open,
 * 9 paper out, 8 feed key pressed, 6 cutter error, 5 head temperature error. On failure "0,".
 */
int QueryStatus(int handle, char *status)
{
    struct port *p = printer(handle);
    unsigned char reply[4], ask[] = { 0x10, 0x04, 1, 0x10, 0x04, 2, 0x10, 0x04, 3, 0x10, 0x04, 4 };
    int rc = p ? send_bytes(p, ask, sizeof ask) : ERR_INVALID_HANDLE, word;
    strcpy(status, "0,");
    if (rc == SUCCESS)
        rc = read_reply(p, reply, 4);
    if (rc == SUCCESS) {
        word = (reply[0] & 0x40 ? 1 << 8 : 0) | (reply[1] & 0x04 ? 1 << 11 : 0) | (reply[2] & 0x08 ? 1 << 6 : 0)
             | (reply[2] & 0x40 ? 1 << 5 : 0) | (reply[3] & 0x60 ? 1 << 9 : 0);
        status[0] = '2', status[2] = word & 0xff, status[3] = word >> 8;
    }
    return logged(rc, "QueryStatus", "%d", handle);
}
