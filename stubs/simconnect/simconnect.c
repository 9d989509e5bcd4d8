/*
 * SimConnect stand-in, for tests and tries.
 *
 * A stand-in for the flight simulator's SimConnect client library. It is built on Linux with
 * gcc into an ELF shared object named SimConnect.dll, which SimConnectLib.load() (helper/msfs)
 * finds in the working folder (user.dir) and binds through JNA. There is no simulator behind
 * it: the "simulator" is a text file the tester writes (see README.md next to this file).
 *
 * This is own code, written from the callers in this repository (SimConnectLib.kt,
 * MsfsAdapter.kt, Pmdg737.kt, Pmdg777.kt, MsfsProbe.kt). It is not taken from any vendor
 * header: every struct below is defined here from the offsets and ids the Kotlin code reads,
 * and only the ten functions SimConnectLib declares exist.
 *
 * What it does:
 *  - SimConnect_Open queues an OPEN record and reads the file. While the file holds a line
 *    `quit`, Open fails (no simulator running).
 *  - Definitions and requests are kept per session. GetNextDispatch hands out queued records;
 *    when the queue is empty it runs a "frame" (at most SIMCONNECT_STANDIN_FPS per second,
 *    default 30): it re-reads the file if it changed and builds the SIMOBJECT_DATA and
 *    CLIENT_DATA records the active requests are due for (period never / once / every frame /
 *    every second, flag "changed" = only when the bytes differ from the last ones sent).
 *  - An `exception N` line queues one EXCEPTION record when it appears (at Open, or in a
 *    re-read file that didn't have it before); a `quit` line queues a QUIT record, after which
 *    the session sends nothing more.
 *  - Map* calls, definitions, requests and every TransmitClientEvent are logged one line each
 *    to the file named by SIMCONNECT_STANDIN_LOG (appended), else to the one a `log PATH` line
 *    of the file names, else to stderr.
 *  - The file is SIMCONNECT_STANDIN_FILE, else simconnect-standin.txt next to this library
 *    (that is the working folder, where SimConnectLib loads it from).
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <dlfcn.h>
#include <errno.h>
#include <pthread.h>
#include <stdarg.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

#define API __attribute__((visibility("default")))

/* Results: the callers only test for "negative = failed". */
#define R_OK   ((int32_t)0)
#define R_FAIL ((int32_t)0x80004005)

/* Record ids, as SimConnectLib.RECV_* and MsfsAdapter.dispatch compare them. */
enum { REC_EXCEPTION = 1, REC_OPEN = 2, REC_QUIT = 3, REC_SIMOBJECT_DATA = 8, REC_CLIENT_DATA = 16 };

/* Every record starts with its size, a version word and its id (the callers read the id at 8). */
struct rec_head {
    uint32_t size;
    uint32_t version;
    uint32_t id;
};

/* EXCEPTION: MsfsAdapter logs the words at 12 (exception), 16 (send id) and 20 (index). */
struct rec_exception {
    struct rec_head head;
    uint32_t exception;
    uint32_t send_id;
    uint32_t index;
};

/* OPEN: the application name is read as a string at 12 ("KittyHawk" = MSFS 2020,
 * "SunRise" = MSFS 2024). Version words follow; nobody reads them. */
struct rec_open {
    struct rec_head head;
    char application[256];
    uint32_t versions[8];
    uint32_t reserved[2];
};

/* SIMOBJECT_DATA and CLIENT_DATA share this head: request id at 12, the data at 40
 * (SimConnectLib.DATA_OFFSET). */
struct rec_data {
    struct rec_head head;
    uint32_t request_id;
    uint32_t object_id;
    uint32_t define_id;
    uint32_t flags;
    uint32_t entry;
    uint32_t out_of;
    uint32_t define_count;
};

_Static_assert(offsetof(struct rec_exception, index) == 20, "exception layout");
_Static_assert(offsetof(struct rec_open, application) == 12, "open layout");
_Static_assert(sizeof(struct rec_data) == 40, "data starts at 40");

/* Periods (the same numbers for SimVar and client-data requests, as SimConnectLib says). */
enum { PERIOD_NEVER = 0, PERIOD_ONCE = 1, PERIOD_VISUAL_FRAME = 2, PERIOD_SIM_FRAME_OR_ON_SET = 3,
       PERIOD_SECOND = 4 };
#define FLAG_CHANGED 0x1u

/* Datum types for AddToDataDefinition: MsfsAdapter uses 4 (FLOAT64) and 9 (STRING256). */
enum { TYPE_INT32 = 1, TYPE_INT64 = 2, TYPE_FLOAT32 = 3, TYPE_FLOAT64 = 4, TYPE_STRING8 = 5,
       TYPE_STRING32 = 6, TYPE_STRING64 = 7, TYPE_STRING128 = 8, TYPE_STRING256 = 9,
       TYPE_STRING260 = 10 };

/* A PMDG CDU screen, as Pmdg737.unit reads it: 24 columns x 14 rows of 3-byte cells
 * (symbol, colour, flags) stored column by column, then one power byte: 1009 bytes. */
#define CDU_COLUMNS 24
#define CDU_ROWS 14
#define CDU_SIZE (CDU_COLUMNS * CDU_ROWS * 3 + 1)

/* Annunciator bytes in the PMDG data areas (Pmdg737/Pmdg777 and MsfsAdapter.open). */
#define NG3_DATA "PMDG_NG3_Data"
#define NG3_ANNUN_OFFSET 543 /* EXEC,DSPY,FAIL,MSG,OFST x (left, right) */
#define X777_DATA "PMDG_777X_Data"
#define X777_ANNUN_OFFSET 397 /* EXEC,DSPY,FAIL,MSG,OFST x (left, right, centre) */
static const char *const LIGHT_NAMES[5] = { "EXEC", "DSPY", "FAIL", "MSG", "OFST" };

/* ------------------------------------------------------------------ log */

static pthread_mutex_t log_mu = PTHREAD_MUTEX_INITIALIZER;
static FILE *log_fp;
static int log_ready;
static char *log_path; /* set by a `log` line of the file, when the environment names none */

static void open_log(const char *p)
{
    log_fp = fopen(p, "a");
    if (!log_fp)
        fprintf(stderr, "simconnect: can't open log %s: %s\n", p, strerror(errno));
}

/* A `log PATH` line: log there from now on, unless SIMCONNECT_STANDIN_LOG says otherwise. */
static void set_log_path(const char *p)
{
    const char *env = getenv("SIMCONNECT_STANDIN_LOG");
    if (env && *env)
        return;
    pthread_mutex_lock(&log_mu);
    if (!log_path || strcmp(log_path, p) != 0) {
        if (log_fp)
            fclose(log_fp);
        free(log_path);
        log_path = strdup(p);
        open_log(p);
        log_ready = 1;
    }
    pthread_mutex_unlock(&log_mu);
}

__attribute__((format(printf, 1, 2)))
static void logline(const char *fmt, ...)
{
    pthread_mutex_lock(&log_mu);
    if (!log_ready) {
        log_ready = 1;
        const char *p = getenv("SIMCONNECT_STANDIN_LOG");
        if (p && *p)
            open_log(p);
    }
    FILE *f = log_fp ? log_fp : stderr;
    if (!log_fp)
        fputs("simconnect: ", f);
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fflush(f);
    pthread_mutex_unlock(&log_mu);
}

static int verbose(void)
{
    const char *v = getenv("SIMCONNECT_STANDIN_VERBOSE");
    return v && *v && strcmp(v, "0") != 0;
}

static double now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static char *dupstr(const char *s)
{
    return strdup(s ? s : "");
}

/* ------------------------------------------------------------------ the file ("the simulator") */

struct var {              /* a SimVar or L: variable: `var NAME = VALUE`, `title TEXT` */
    char *name;
    char *text;
    double value;
};

struct area {             /* the bytes of one client data area, by name */
    char *name;
    unsigned char *bytes;
    size_t len;
};

struct exc {              /* `exception N [SEND [INDEX]]` */
    uint32_t code, send_id, index;
};

struct model {
    char application[256];
    int quit;
    struct var *vars;
    int nvars;
    struct area *areas;
    int nareas;
    struct exc *excs;
    int nexcs;
};

static void model_free(struct model *m)
{
    for (int i = 0; i < m->nvars; i++) {
        free(m->vars[i].name);
        free(m->vars[i].text);
    }
    for (int i = 0; i < m->nareas; i++) {
        free(m->areas[i].name);
        free(m->areas[i].bytes);
    }
    free(m->vars);
    free(m->areas);
    free(m->excs);
    memset(m, 0, sizeof *m);
}

static struct var *model_var(struct model *m, const char *name)
{
    for (int i = 0; i < m->nvars; i++)
        if (strcasecmp(m->vars[i].name, name) == 0)
            return &m->vars[i];
    return NULL;
}

static void model_set_var(struct model *m, const char *name, const char *text)
{
    struct var *v = model_var(m, name);
    if (!v) {
        m->vars = realloc(m->vars, (m->nvars + 1) * sizeof *m->vars);
        v = &m->vars[m->nvars++];
        v->name = dupstr(name);
        v->text = NULL;
    }
    free(v->text);
    v->text = dupstr(text);
    char *end;
    v->value = strtod(text, &end);
    if (end == text)
        v->value = 0;
}

static struct area *model_find_area(struct model *m, const char *name)
{
    for (int i = 0; i < m->nareas; i++)
        if (strcmp(m->areas[i].name, name) == 0)
            return &m->areas[i];
    return NULL;
}

/* The area by name, created if new, grown (zero-filled) to at least len bytes. */
static struct area *model_area(struct model *m, const char *name, size_t len)
{
    struct area *a = model_find_area(m, name);
    if (!a) {
        m->areas = realloc(m->areas, (m->nareas + 1) * sizeof *m->areas);
        a = &m->areas[m->nareas++];
        a->name = dupstr(name);
        a->bytes = NULL;
        a->len = 0;
    }
    if (a->len < len) {
        a->bytes = realloc(a->bytes, len);
        memset(a->bytes + a->len, 0, len - a->len);
        a->len = len;
    }
    return a;
}

static char *trim(char *s)
{
    while (isspace((unsigned char)*s))
        s++;
    size_t n = strlen(s);
    while (n && isspace((unsigned char)s[n - 1]))
        s[--n] = 0;
    return s;
}

/* Splits off the first word of *s (up to blank), returns it; *s moves past it and blanks. */
static char *word(char **s)
{
    char *p = *s;
    while (isspace((unsigned char)*p))
        p++;
    char *w = p;
    while (*p && !isspace((unsigned char)*p))
        p++;
    if (*p)
        *p++ = 0;
    while (isspace((unsigned char)*p))
        p++;
    *s = p;
    return w;
}

static int parse_long(const char *w, long *out)
{
    char *end;
    if (!*w)
        return 0;
    errno = 0;
    long v = strtol(w, &end, 0);
    if (*end || errno)
        return 0;
    *out = v;
    return 1;
}

static int hexval(int c)
{
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* The text between the first '|' and the last '|' of a row line (or to the line's end). */
static char *bar_text(char *s, size_t *len)
{
    char *a = strchr(s, '|');
    if (!a) {
        *len = 0;
        return s;
    }
    a++;
    char *b = strrchr(a, '|');
    *len = b ? (size_t)(b - a) : strlen(a);
    return a;
}

/* Decodes row text into at most max symbol bytes: ASCII as is, `\xNN` a raw byte, `\\` a
 * backslash, and the few UTF-8 symbols Pmdg737.mapChar knows: ° ← → ↑ ↓ □. */
static int decode_cells(const char *s, size_t n, unsigned char *out, int max)
{
    int k = 0;
    for (size_t i = 0; i < n && k < max;) {
        unsigned char c = (unsigned char)s[i];
        if (c == '\\' && i + 3 < n && (s[i + 1] == 'x' || s[i + 1] == 'X') &&
            hexval(s[i + 2]) >= 0 && hexval(s[i + 3]) >= 0) {
            out[k++] = (unsigned char)(hexval(s[i + 2]) * 16 + hexval(s[i + 3]));
            i += 4;
        } else if (c == '\\' && i + 1 < n && s[i + 1] == '\\') {
            out[k++] = '\\';
            i += 2;
        } else if (c < 0x80) {
            out[k++] = c;
            i++;
        } else {
            /* one UTF-8 sequence */
            uint32_t cp = 0;
            int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
            cp = c & (0x3F >> extra);
            size_t j = i + 1;
            for (int e = 0; e < extra && j < n; e++, j++)
                cp = (cp << 6) | ((unsigned char)s[j] & 0x3F);
            i = j;
            switch (cp) {
            case 0x00B0: out[k++] = 0xB0; break; /* ° */
            case 0x2190: out[k++] = 0xA1; break; /* ← */
            case 0x2192: out[k++] = 0xA2; break; /* → */
            case 0x2191: out[k++] = 0xA3; break; /* ↑ */
            case 0x2193: out[k++] = 0xA4; break; /* ↓ */
            case 0x25A1: out[k++] = 0xEA; break; /* □ box */
            default: out[k++] = '?'; break;
            }
        }
    }
    return k;
}

static int colour_code(int c)
{
    switch (tolower(c)) {
    case 'w': return 0;
    case 'c': return 1;
    case 'g': return 2;
    case 'm': return 3;
    case 'a': return 4;
    case 'r': return 5;
    default:
        return isdigit(c) ? c - '0' : 0;
    }
}

static void cdu_blank(unsigned char *b, int power)
{
    for (int i = 0; i < CDU_COLUMNS * CDU_ROWS; i++) {
        b[3 * i] = ' ';
        b[3 * i + 1] = 0;
        b[3 * i + 2] = 0;
    }
    b[CDU_SIZE - 1] = (unsigned char)power;
}

static unsigned char *cell(unsigned char *b, int x, int y)
{
    return b + (x * CDU_ROWS + y) * 3;
}

#define WARN(...) do { char _w[300]; snprintf(_w, sizeof _w, __VA_ARGS__); \
    logline("warn %s:%d: %s", path, lineno, _w); } while (0)

static void set_lights(struct model *m, const char *area, size_t base, int sides, int side,
                       char *rest, const char *path, int lineno)
{
    struct area *a = model_area(m, area, base + 5 * sides);
    for (int j = 0; j < 5; j++)
        a->bytes[base + sides * j + side] = 0;
    for (char *w = word(&rest); *w; w = word(&rest)) {
        int j;
        for (j = 0; j < 5; j++)
            if (strcasecmp(w, LIGHT_NAMES[j]) == 0)
                break;
        if (j == 5)
            WARN("unknown light %s (EXEC DSPY FAIL MSG OFST)", w);
        else
            a->bytes[base + sides * j + side] = 1;
    }
}

/* Parses the whole file text into m. The grammar is in README.md. */
static void parse(struct model *m, char *text, const char *path)
{
    memset(m, 0, sizeof *m);
    snprintf(m->application, sizeof m->application, "KittyHawk");
    char cdu[128] = "";
    int lineno = 0;
    for (char *line = text; line && *line;) {
        char *nl = strchr(line, '\n');
        if (nl)
            *nl = 0;
        lineno++;
        size_t ll = strlen(line);
        if (ll && line[ll - 1] == '\r')
            line[ll - 1] = 0;

        char *rest = line;
        while (isspace((unsigned char)*rest))
            rest++;
        if (*rest == 0 || *rest == '#')
            goto next;
        char *kw = word(&rest);

        if (!strcasecmp(kw, "app")) {
            snprintf(m->application, sizeof m->application, "%s", trim(rest));
        } else if (!strcasecmp(kw, "title")) {
            model_set_var(m, "TITLE", trim(rest));
        } else if (!strcasecmp(kw, "var")) {
            char *eq = strchr(rest, '=');
            if (!eq) {
                WARN("var needs NAME = VALUE");
                goto next;
            }
            *eq = 0;
            model_set_var(m, trim(rest), trim(eq + 1));
        } else if (!strcasecmp(kw, "cdu")) {
            char *name = word(&rest);
            if (!*name) {
                WARN("cdu needs an area name");
                goto next;
            }
            snprintf(cdu, sizeof cdu, "%s", name);
            struct area *a = model_area(m, cdu, CDU_SIZE);
            cdu_blank(a->bytes, 1);
        } else if (!strcasecmp(kw, "power") || !strcasecmp(kw, "row") ||
                   !strcasecmp(kw, "colour") || !strcasecmp(kw, "color") ||
                   !strcasecmp(kw, "flags")) {
            struct area *a = *cdu ? model_find_area(m, cdu) : NULL;
            if (!a) {
                WARN("%s before any cdu line", kw);
                goto next;
            }
            long n;
            if (!strcasecmp(kw, "power")) {
                if (!parse_long(word(&rest), &n))
                    WARN("power needs 0 or 1");
                else
                    a->bytes[CDU_SIZE - 1] = (unsigned char)n;
                goto next;
            }
            if (!parse_long(word(&rest), &n) || n < 0 || n >= CDU_ROWS) {
                WARN("%s needs a row number 0..13", kw);
                goto next;
            }
            size_t len;
            char *t = bar_text(rest, &len);
            if (!strcasecmp(kw, "row")) {
                unsigned char sym[64];
                int k = decode_cells(t, len, sym, 64);
                if (k > CDU_COLUMNS)
                    WARN("row %ld has %d cells, the CDU shows 24", n, k);
                for (int x = 0; x < CDU_COLUMNS; x++)
                    cell(a->bytes, x, (int)n)[0] = x < k ? sym[x] : ' ';
            } else if (kw[0] == 'c' || kw[0] == 'C') {
                for (int x = 0; x < CDU_COLUMNS; x++)
                    cell(a->bytes, x, (int)n)[1] =
                        (unsigned char)((size_t)x < len ? colour_code((unsigned char)t[x]) : 0);
            } else {
                for (int x = 0; x < CDU_COLUMNS; x++) {
                    int h = (size_t)x < len ? hexval((unsigned char)t[x]) : 0;
                    cell(a->bytes, x, (int)n)[2] = (unsigned char)(h < 0 ? 0 : h);
                }
            }
        } else if (!strcasecmp(kw, "lights737") || !strcasecmp(kw, "lights777")) {
            int is777 = !strcasecmp(kw, "lights777");
            char *s = word(&rest);
            const char *sides = is777 ? "LRC" : "LR";
            const char *p = *s && !s[1] ? strchr(sides, toupper((unsigned char)*s)) : NULL;
            if (!p) {
                WARN("%s needs a side: %s", kw, is777 ? "L, R or C" : "L or R");
                goto next;
            }
            if (is777)
                set_lights(m, X777_DATA, X777_ANNUN_OFFSET, 3, (int)(p - sides), rest, path, lineno);
            else
                set_lights(m, NG3_DATA, NG3_ANNUN_OFFSET, 2, (int)(p - sides), rest, path, lineno);
        } else if (!strcasecmp(kw, "data")) {
            char *name = word(&rest);
            long off;
            if (!*name || !parse_long(word(&rest), &off) || off < 0 || off > (1 << 20)) {
                WARN("data needs AREA OFFSET BYTE...");
                goto next;
            }
            unsigned char bytes[1024];
            int nb = 0;
            for (char *w = word(&rest); *w && nb < (int)sizeof bytes; w = word(&rest)) {
                long v;
                if (!parse_long(w, &v)) {
                    WARN("bad byte %s", w);
                    break;
                }
                bytes[nb++] = (unsigned char)v;
            }
            struct area *a = model_area(m, name, (size_t)off + nb);
            memcpy(a->bytes + off, bytes, nb);
        } else if (!strcasecmp(kw, "log")) {
            char *p = trim(rest);
            if (!*p) {
                WARN("log needs a path");
                goto next;
            }
            /* a relative path is taken from the folder of this file */
            char full[4200];
            const char *slash = strrchr(path, '/');
            if (*p != '/' && slash)
                snprintf(full, sizeof full, "%.*s%s", (int)(slash - path + 1), path, p);
            else
                snprintf(full, sizeof full, "%s", p);
            set_log_path(full);
        } else if (!strcasecmp(kw, "quit")) {
            m->quit = 1;
        } else if (!strcasecmp(kw, "exception")) {
            long v[3] = { 0, 0, 0 };
            int k = 0;
            for (char *w = word(&rest); *w && k < 3; w = word(&rest))
                if (!parse_long(w, &v[k++])) {
                    WARN("bad number %s", w);
                    k = -1;
                    break;
                }
            if (k < 1) {
                if (k == 0)
                    WARN("exception needs a number");
                goto next;
            }
            m->excs = realloc(m->excs, (m->nexcs + 1) * sizeof *m->excs);
            m->excs[m->nexcs++] = (struct exc){ (uint32_t)v[0], (uint32_t)v[1], (uint32_t)v[2] };
        } else {
            WARN("unknown line \"%s\"", kw);
        }
    next:
        line = nl ? nl + 1 : NULL;
    }
}

/* The folder this library was loaded from (SimConnectLib loads it from user.dir), with a
 * trailing '/'; "" when unknown. */
static char lib_dir[4096];
static pthread_once_t lib_dir_once = PTHREAD_ONCE_INIT;

static void find_lib_dir(void)
{
    Dl_info info;
    if (dladdr(lib_dir, &info) && info.dli_fname) {
        const char *slash = strrchr(info.dli_fname, '/');
        if (slash && (size_t)(slash - info.dli_fname) + 2 < sizeof lib_dir)
            memcpy(lib_dir, info.dli_fname, slash - info.dli_fname + 1);
    }
}

/* SIMCONNECT_STANDIN_FILE, else simconnect-standin.txt next to this library. */
static const char *file_path(void)
{
    static char path[4200];
    const char *p = getenv("SIMCONNECT_STANDIN_FILE");
    if (p && *p)
        return p;
    pthread_once(&lib_dir_once, find_lib_dir);
    snprintf(path, sizeof path, "%ssimconnect-standin.txt", lib_dir);
    return path;
}

/* Identity of one version of the file, to notice a change. */
struct fkey {
    int exists;
    dev_t dev;
    ino_t ino;
    off_t size;
    struct timespec mtime;
};

static struct fkey file_key(const char *path)
{
    struct fkey k;
    memset(&k, 0, sizeof k);
    struct stat st;
    if (stat(path, &st) == 0) {
        k.exists = 1;
        k.dev = st.st_dev;
        k.ino = st.st_ino;
        k.size = st.st_size;
        k.mtime = st.st_mtim;
    }
    return k;
}

static int same_key(const struct fkey *a, const struct fkey *b)
{
    return a->exists == b->exists && a->dev == b->dev && a->ino == b->ino &&
           a->size == b->size && a->mtime.tv_sec == b->mtime.tv_sec &&
           a->mtime.tv_nsec == b->mtime.tv_nsec;
}

/* Reads and parses the file; a missing file is an empty simulator (connected, no flight). */
static void load(struct model *m, const char *path)
{
    FILE *f = fopen(path, "rb");
    if (!f) {
        parse(m, (char[]){ 0 }, path);
        logline("load %s: missing (no flight)", path);
        return;
    }
    size_t cap = 4096, n = 0;
    char *buf = malloc(cap);
    for (size_t r; (r = fread(buf + n, 1, cap - n - 1, f)) > 0;) {
        n += r;
        if (cap - n - 1 == 0)
            buf = realloc(buf, cap *= 2);
    }
    fclose(f);
    buf[n] = 0;
    parse(m, buf, path);
    free(buf);
    logline("load %s", path);
}

/* ------------------------------------------------------------------ sessions */

struct item {             /* one datum of a definition */
    char *name;           /* SimVar name (SimVar definitions) */
    uint32_t type;        /* SimVar datum type */
    uint32_t offset;      /* client data offset */
    uint32_t size;        /* bytes this datum takes in the record */
};

struct def {
    uint32_t id;
    int client;           /* 1 = client data definition, 0 = SimVar definition */
    struct item *items;
    int n;
};

struct mapping {          /* id -> name, for client data areas and client events */
    uint32_t id;
    char *name;
};

struct req {
    uint32_t id;
    int client;
    uint32_t def, target; /* target: client data area id, or the sim object id */
    uint32_t period, flags;
    unsigned char *last;  /* the last data sent */
    size_t last_len;
    int sent;
    double due;           /* PERIOD_SECOND: next time to look */
};

struct rec {
    struct rec *next;
    size_t len;
    unsigned char buf[];
};

struct session {
    struct session *next;
    pthread_mutex_t mu;
    int serial;
    char *name;
    struct def *defs;
    int ndefs;
    struct mapping *areas;
    int nareas;
    struct mapping *events;
    int nevents;
    struct req *reqs;
    int nreqs;
    struct rec *head, *tail, *current;
    struct model model;
    struct fkey key;
    double last_frame;
    int framed;
    int quit;
};

static pthread_mutex_t sessions_mu = PTHREAD_MUTEX_INITIALIZER;
static struct session *sessions;
static int next_serial = 1;

/* The session behind a handle, locked; NULL for a handle this library didn't give out. */
static struct session *lock_session(void *h)
{
    pthread_mutex_lock(&sessions_mu);
    struct session *s = sessions;
    while (s && s != h)
        s = s->next;
    if (s)
        pthread_mutex_lock(&s->mu);
    pthread_mutex_unlock(&sessions_mu);
    return s;
}

static struct rec *push(struct session *s, uint32_t id, size_t len)
{
    struct rec *r = calloc(1, sizeof *r + len);
    r->len = len;
    struct rec_head head = { (uint32_t)len, 1, id };
    memcpy(r->buf, &head, sizeof head);
    if (s->tail)
        s->tail->next = r;
    else
        s->head = r;
    s->tail = r;
    return r;
}

static void push_exception(struct session *s, const struct exc *e)
{
    struct rec *r = push(s, REC_EXCEPTION, sizeof(struct rec_exception));
    struct rec_exception *x = (struct rec_exception *)r->buf;
    x->exception = e->code;
    x->send_id = e->send_id;
    x->index = e->index;
    logline("send exception %u send=%u index=%u", e->code, e->send_id, e->index);
}

static struct def *find_def(struct session *s, uint32_t id, int client, int create)
{
    for (int i = 0; i < s->ndefs; i++)
        if (s->defs[i].id == id && s->defs[i].client == client)
            return &s->defs[i];
    if (!create)
        return NULL;
    s->defs = realloc(s->defs, (s->ndefs + 1) * sizeof *s->defs);
    struct def *d = &s->defs[s->ndefs++];
    memset(d, 0, sizeof *d);
    d->id = id;
    d->client = client;
    return d;
}

static const char *find_mapping(struct mapping *m, int n, uint32_t id)
{
    for (int i = 0; i < n; i++)
        if (m[i].id == id)
            return m[i].name;
    return NULL;
}

static void set_mapping(struct mapping **m, int *n, uint32_t id, const char *name)
{
    for (int i = 0; i < *n; i++)
        if ((*m)[i].id == id) {
            free((*m)[i].name);
            (*m)[i].name = dupstr(name);
            return;
        }
    *m = realloc(*m, (*n + 1) * sizeof **m);
    (*m)[*n].id = id;
    (*m)[*n].name = dupstr(name);
    (*n)++;
}

static struct item *add_item(struct def *d)
{
    d->items = realloc(d->items, (d->n + 1) * sizeof *d->items);
    struct item *it = &d->items[d->n++];
    memset(it, 0, sizeof *it);
    return it;
}

static uint32_t type_size(uint32_t type)
{
    switch (type) {
    case TYPE_INT32: case TYPE_FLOAT32: return 4;
    case TYPE_STRING8: return 8;
    case TYPE_STRING32: return 32;
    case TYPE_STRING64: return 64;
    case TYPE_STRING128: return 128;
    case TYPE_STRING256: return 256;
    case TYPE_STRING260: return 260;
    default: return 8; /* INT64, FLOAT64, and anything unknown as FLOAT64 */
    }
}

/* The data bytes of one definition, from the current file. */
static unsigned char *build(struct session *s, const struct def *d, uint32_t area_id, size_t *len)
{
    size_t n = 0;
    for (int i = 0; i < d->n; i++)
        n += d->items[i].size;
    unsigned char *out = calloc(1, n ? n : 1);
    size_t at = 0;
    const char *area_name = d->client ? find_mapping(s->areas, s->nareas, area_id) : NULL;
    const struct area *a = area_name ? model_find_area(&s->model, area_name) : NULL;
    for (int i = 0; i < d->n; i++) {
        const struct item *it = &d->items[i];
        if (d->client) {
            /* area bytes at [offset, offset+size); zeros past what the file set */
            for (uint32_t k = 0; k < it->size; k++) {
                size_t src = (size_t)it->offset + k;
                if (a && src < a->len)
                    out[at + k] = a->bytes[src];
            }
        } else {
            const struct var *v = model_var(&s->model, it->name);
            double x = v ? v->value : 0;
            switch (it->type) {
            case TYPE_INT32: { int32_t y = (int32_t)x; memcpy(out + at, &y, 4); break; }
            case TYPE_INT64: { int64_t y = (int64_t)x; memcpy(out + at, &y, 8); break; }
            case TYPE_FLOAT32: { float y = (float)x; memcpy(out + at, &y, 4); break; }
            case TYPE_STRING8: case TYPE_STRING32: case TYPE_STRING64: case TYPE_STRING128:
            case TYPE_STRING256: case TYPE_STRING260:
                if (v)
                    strncpy((char *)out + at, v->text, it->size - 1);
                break;
            default: memcpy(out + at, &x, 8); break;
            }
        }
        at += it->size;
    }
    *len = n;
    return out;
}

static void run_request(struct session *s, struct req *r, double t)
{
    int due;
    switch (r->period) {
    case PERIOD_NEVER: return;
    case PERIOD_ONCE: due = !r->sent; break;
    case PERIOD_SECOND:
        due = t >= r->due;
        if (due)
            r->due = t + 1.0;
        break;
    default: due = 1; break; /* visual frame, sim frame, client data "on set" */
    }
    if (!due)
        return;
    const struct def *d = find_def(s, r->def, r->client, 0);
    if (!d)
        return;
    size_t len;
    unsigned char *data = build(s, d, r->target, &len);
    int only_changes = (r->flags & FLAG_CHANGED) ||
                       (r->client && r->period == PERIOD_SIM_FRAME_OR_ON_SET);
    if (only_changes && r->sent && len == r->last_len && memcmp(data, r->last, len) == 0) {
        free(data);
        return;
    }
    struct rec *rec = push(s, r->client ? REC_CLIENT_DATA : REC_SIMOBJECT_DATA,
                           sizeof(struct rec_data) + len);
    struct rec_data *h = (struct rec_data *)rec->buf;
    h->request_id = r->id;
    h->object_id = r->client ? 0 : r->target;
    h->define_id = r->def;
    h->flags = r->flags;
    h->entry = 1;
    h->out_of = 1;
    h->define_count = (uint32_t)d->n;
    memcpy(rec->buf + sizeof *h, data, len);
    free(r->last);
    r->last = data;
    r->last_len = len;
    r->sent = 1;
    if (verbose())
        logline("send %s req=%u def=%u bytes=%zu", r->client ? "client-data" : "simobject-data",
                r->id, r->def, len);
}

static double frame_interval(void)
{
    const char *p = getenv("SIMCONNECT_STANDIN_FPS");
    double fps = p && *p ? atof(p) : 30;
    return fps > 0 ? 1.0 / fps : 1.0 / 30;
}

/* Sends what the file says: on a change of the file its exceptions and quit, then the data
 * every request is due for. */
static void frame(struct session *s)
{
    double t = now();
    if (s->framed && t - s->last_frame < frame_interval())
        return;
    s->framed = 1;
    s->last_frame = t;

    const char *path = file_path();
    struct fkey k = file_key(path);
    if (!same_key(&k, &s->key)) {
        s->key = k;
        struct model old = s->model;
        load(&s->model, path);
        /* an exception line is sent once: only lines the last version didn't have */
        char *seen = calloc(old.nexcs + 1, 1);
        for (int i = 0; i < s->model.nexcs; i++) {
            const struct exc *e = &s->model.excs[i];
            int j = 0;
            while (j < old.nexcs && (seen[j] || old.excs[j].code != e->code ||
                                     old.excs[j].send_id != e->send_id ||
                                     old.excs[j].index != e->index))
                j++;
            if (j < old.nexcs)
                seen[j] = 1;
            else
                push_exception(s, e);
        }
        free(seen);
        model_free(&old);
        if (s->model.quit) {
            push(s, REC_QUIT, sizeof(struct rec_head));
            logline("send quit");
            s->quit = 1;
        }
    }
    if (s->quit)
        return;
    for (int i = 0; i < s->nreqs; i++)
        run_request(s, &s->reqs[i], t);
}

static void set_request(struct session *s, uint32_t id, int client, uint32_t def,
                        uint32_t target, uint32_t period, uint32_t flags)
{
    struct req *r = NULL;
    for (int i = 0; i < s->nreqs && !r; i++)
        if (s->reqs[i].id == id && s->reqs[i].client == client) {
            r = &s->reqs[i];
            free(r->last);
        }
    if (!r) {
        s->reqs = realloc(s->reqs, (s->nreqs + 1) * sizeof *s->reqs);
        r = &s->reqs[s->nreqs++];
    }
    memset(r, 0, sizeof *r);
    r->id = id;
    r->client = client;
    r->def = def;
    r->target = target;
    r->period = period;
    r->flags = flags;
}

static void session_free(struct session *s)
{
    for (int i = 0; i < s->ndefs; i++) {
        for (int j = 0; j < s->defs[i].n; j++)
            free(s->defs[i].items[j].name);
        free(s->defs[i].items);
    }
    for (int i = 0; i < s->nareas; i++)
        free(s->areas[i].name);
    for (int i = 0; i < s->nevents; i++)
        free(s->events[i].name);
    for (int i = 0; i < s->nreqs; i++)
        free(s->reqs[i].last);
    for (struct rec *r = s->head, *n; r; r = n) {
        n = r->next;
        free(r);
    }
    free(s->current);
    free(s->defs);
    free(s->areas);
    free(s->events);
    free(s->reqs);
    free(s->name);
    model_free(&s->model);
    pthread_mutex_destroy(&s->mu);
    free(s);
}

/* ------------------------------------------------------------------ the ten functions */

API int32_t SimConnect_Open(void **handle, const char *name, void *hwnd, uint32_t user_event,
                            void *event_handle, uint32_t config_index)
{
    (void)hwnd; (void)user_event; (void)event_handle; (void)config_index;
    if (handle)
        *handle = NULL;
    const char *path = file_path();
    struct session *s = calloc(1, sizeof *s);
    s->key = file_key(path);
    load(&s->model, path);
    if (s->model.quit || !handle) {
        logline("open \"%s\" refused (%s)", name ? name : "", handle ? "quit in the file" : "no handle");
        session_free(s);
        return R_FAIL;
    }
    pthread_mutex_init(&s->mu, NULL);
    s->name = dupstr(name);

    struct rec *r = push(s, REC_OPEN, sizeof(struct rec_open));
    struct rec_open *o = (struct rec_open *)r->buf;
    snprintf(o->application, sizeof o->application, "%s", s->model.application);
    o->versions[0] = 1;
    for (int i = 0; i < s->model.nexcs; i++)
        push_exception(s, &s->model.excs[i]);

    pthread_mutex_lock(&sessions_mu);
    s->serial = next_serial++;
    s->next = sessions;
    sessions = s;
    pthread_mutex_unlock(&sessions_mu);
    logline("open \"%s\" session=%d app=%s", s->name, s->serial, s->model.application);
    *handle = s;
    return R_OK;
}

API int32_t SimConnect_Close(void *h)
{
    pthread_mutex_lock(&sessions_mu);
    struct session **pp = &sessions;
    while (*pp && *pp != h)
        pp = &(*pp)->next;
    struct session *s = *pp;
    if (s)
        *pp = s->next;
    pthread_mutex_unlock(&sessions_mu);
    if (!s) {
        logline("close: unknown handle");
        return R_FAIL;
    }
    /* wait for a call still running on another thread */
    pthread_mutex_lock(&s->mu);
    pthread_mutex_unlock(&s->mu);
    logline("close session=%d", s->serial);
    session_free(s);
    return R_OK;
}

API int32_t SimConnect_GetNextDispatch(void *h, void **data, uint32_t *size)
{
    if (data)
        *data = NULL;
    if (size)
        *size = 0;
    struct session *s = lock_session(h);
    if (!s)
        return R_FAIL;
    free(s->current); /* the record handed out last time is valid until this call */
    s->current = NULL;
    if (!s->head && !s->quit)
        frame(s);
    struct rec *r = s->head;
    if (!r) {
        pthread_mutex_unlock(&s->mu);
        return R_FAIL;
    }
    s->head = r->next;
    if (!s->head)
        s->tail = NULL;
    s->current = r;
    if (data)
        *data = r->buf;
    if (size)
        *size = (uint32_t)r->len;
    pthread_mutex_unlock(&s->mu);
    return R_OK;
}

API int32_t SimConnect_MapClientDataNameToID(void *h, const char *name, uint32_t id)
{
    struct session *s = lock_session(h);
    if (!s)
        return R_FAIL;
    set_mapping(&s->areas, &s->nareas, id, name);
    logline("map-client-data %s id=%u", name ? name : "", id);
    pthread_mutex_unlock(&s->mu);
    return R_OK;
}

API int32_t SimConnect_AddToClientDataDefinition(void *h, uint32_t define_id, uint32_t offset,
                                                 uint32_t size_or_type, float epsilon,
                                                 uint32_t datum_id)
{
    (void)epsilon; (void)datum_id;
    struct session *s = lock_session(h);
    if (!s)
        return R_FAIL;
    struct def *d = find_def(s, define_id, 1, 1);
    int32_t st = (int32_t)size_or_type;
    /* a positive value is a size in bytes; -1..-6 are 1, 2, 4, 8-byte ints and 4, 8-byte floats */
    static const uint32_t typed[] = { 0, 1, 2, 4, 8, 4, 8 };
    uint32_t size = st > 0 ? (uint32_t)st : (st >= -6 ? typed[-st] : 0);
    if (offset == 0xFFFFFFFFu) { /* "after the previous datum" */
        offset = 0;
        if (d->n)
            offset = d->items[d->n - 1].offset + d->items[d->n - 1].size;
    }
    struct item *it = add_item(d);
    it->offset = offset;
    it->size = size;
    logline("define-client def=%u offset=%u size=%u", define_id, offset, size);
    pthread_mutex_unlock(&s->mu);
    return R_OK;
}

API int32_t SimConnect_RequestClientData(void *h, uint32_t area_id, uint32_t request_id,
                                         uint32_t define_id, uint32_t period, uint32_t flags,
                                         uint32_t origin, uint32_t interval, uint32_t limit)
{
    (void)origin; (void)interval; (void)limit;
    struct session *s = lock_session(h);
    if (!s)
        return R_FAIL;
    set_request(s, request_id, 1, define_id, area_id, period, flags);
    const char *area = find_mapping(s->areas, s->nareas, area_id);
    logline("request-client area=%s req=%u def=%u period=%u flags=0x%x", area ? area : "?",
            request_id, define_id, period, flags);
    pthread_mutex_unlock(&s->mu);
    return R_OK;
}

API int32_t SimConnect_AddToDataDefinition(void *h, uint32_t define_id, const char *datum,
                                           const char *units, uint32_t type, float epsilon,
                                           uint32_t datum_id)
{
    (void)epsilon; (void)datum_id;
    struct session *s = lock_session(h);
    if (!s)
        return R_FAIL;
    struct def *d = find_def(s, define_id, 0, 1);
    struct item *it = add_item(d);
    it->name = dupstr(datum);
    it->type = type;
    it->size = type_size(type);
    logline("define-var def=%u \"%s\" unit=%s type=%u", define_id, it->name,
            units ? units : "-", type);
    pthread_mutex_unlock(&s->mu);
    return R_OK;
}

API int32_t SimConnect_RequestDataOnSimObject(void *h, uint32_t request_id, uint32_t define_id,
                                              uint32_t object_id, uint32_t period, uint32_t flags,
                                              uint32_t origin, uint32_t interval, uint32_t limit)
{
    (void)origin; (void)interval; (void)limit;
    struct session *s = lock_session(h);
    if (!s)
        return R_FAIL;
    set_request(s, request_id, 0, define_id, object_id, period, flags);
    logline("request-var req=%u def=%u object=%u period=%u flags=0x%x", request_id, define_id,
            object_id, period, flags);
    pthread_mutex_unlock(&s->mu);
    return R_OK;
}

API int32_t SimConnect_MapClientEventToSimEvent(void *h, uint32_t event_id, const char *name)
{
    struct session *s = lock_session(h);
    if (!s)
        return R_FAIL;
    set_mapping(&s->events, &s->nevents, event_id, name);
    logline("map-event %s id=%u", name && *name ? name : "-", event_id);
    pthread_mutex_unlock(&s->mu);
    return R_OK;
}

API int32_t SimConnect_TransmitClientEvent(void *h, uint32_t object_id, uint32_t event_id,
                                           uint32_t data, uint32_t group_id, uint32_t flags)
{
    struct session *s = lock_session(h);
    if (!s)
        return R_FAIL;
    const char *name = find_mapping(s->events, s->nevents, event_id);
    logline("event %s id=%u data=0x%x object=%u group=%u flags=0x%x", name ? name : "?",
            event_id, data, object_id, group_id, flags);
    pthread_mutex_unlock(&s->mu);
    return R_OK;
}
