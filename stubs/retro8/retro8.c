/* Stand-in for the retro8 emulator core (libretro8). It is not an NES emulator: a plain engine that
 * keeps the ROM, the latched pads, the cheats and a small machine state, draws a picture computed from
 * them, paces frames at 60 Hz, and writes/reads state files, as NativeInterface's callers expect.
 * 7z archives are read with libarchive (link with -larchive). */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <time.h>
#include <archive.h>
#include <archive_entry.h>

#define W 256
#define H 224
#define PITCH 1024
#define MAXCHEATS 64
#define FN(name) Java_com_garrirex_retro8_NativeInterface_##name

typedef struct {
    uint32_t frame, shots;
    int32_t x[2], y[2];
    uint8_t ram[2048];
} machine_t;

typedef struct { char magic[4]; uint32_t version; machine_t m; uint8_t screen[W * H * 4]; } state_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static machine_t m;
static uint8_t screen[W * H * 4], sram[8192];
static uint8_t *rom, *prg;
static size_t prg_len;
static int battery, fps30, ctype[2], zx, zy, zflash;
static uint8_t pads[2];
static char base[4096];
static struct { uint16_t addr; uint8_t val; int cmp; } cheats[MAXCHEATS];
static int ncheats;
static int64_t next_ns;

static void throw(JNIEnv *env, const char *cls, const char *msg) {
    jclass c = (*env)->FindClass(env, cls);
    if (c) (*env)->ThrowNew(env, c, msg);
}

static int64_t now_ns(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (int64_t)t.tv_sec * 1000000000 + t.tv_nsec;
}

static uint8_t rom_read(uint16_t addr) {
    uint8_t v = prg_len ? prg[(addr & 0x7FFF) % prg_len] : 0;
    int i;
    for (i = 0; i < ncheats; i++)
        if (cheats[i].addr == addr && (cheats[i].cmp < 0 || cheats[i].cmp == v)) v = cheats[i].val;
    return v;
}

static void soft_reset(void) {
    memset(&m, 0, sizeof m);
    m.x[0] = 64; m.x[1] = 176; m.y[0] = m.y[1] = 104;
}

static void step(void) {
    int p, i;
    m.frame++;
    for (p = 0; p < 2; p++) {
        uint8_t b = pads[p];
        if (ctype[p] == 1) continue;
        m.y[p] = (m.y[p] + H + ((b & 0x20) != 0) - ((b & 0x10) != 0)) % H;
        m.x[p] = (m.x[p] + W + ((b & 0x80) != 0) - ((b & 0x40) != 0)) % W;
        if (b & 0x01) m.ram[p]++;
        if (b & 0x02) m.ram[2 + p]++;
        m.ram[0x10 + p] = b;
    }
    m.ram[0x20] = (uint8_t)m.frame;
    for (i = 0; i < ncheats; i++)
        if (cheats[i].addr < 0x800) m.ram[cheats[i].addr] = cheats[i].val;
        else if (cheats[i].addr >= 0x6000 && cheats[i].addr < 0x8000) sram[cheats[i].addr - 0x6000] = cheats[i].val;
    memcpy(sram, &m.frame, 4);
}

static void put(int x, int y, uint8_t r, uint8_t g, uint8_t b) {
    uint8_t *px;
    if (x < 0 || y < 0 || x >= W || y >= H) return;
    px = screen + y * PITCH + x * 4;
    px[0] = r; px[1] = g; px[2] = b; px[3] = 0xFF;
}

static void box(int x0, int y0, int w, int h, uint8_t r, uint8_t g, uint8_t b) {
    int x, y;
    for (y = y0; y < y0 + h; y++)
        for (x = x0; x < x0 + w; x++) put(x, y, r, g, b);
}

static void render(void) {
    int x, y, p, i;
    for (y = 8; y < H; y++)
        for (x = 0; x < W; x++) {
            int tx = ((x + (int)m.frame) >> 3) & 31;
            uint8_t t = rom_read((uint16_t)(0x8000 + (((y >> 3) * 32 + tx) & 0x3FF)));
            uint8_t row = rom_read((uint16_t)(0x8000 + ((t * 8 + (y & 7)) & 0x7FFF)));
            int on = (row >> (7 - (x & 7))) & 1, sh = on ? 0 : 2;
            put(x, y, (uint8_t)((t * 37 + m.ram[0] * 8) >> sh), (uint8_t)((t * 91) >> sh), (uint8_t)((t * 151 + m.ram[2] * 8) >> sh));
        }
    for (x = 0; x < W; x++) box(x, 0, 1, 8, m.ram[x], m.ram[x], m.ram[x]);
    for (i = 0; i < ncheats; i++) box(W - 6 - i * 6, 10, 4, 4, 0xFF, 0xFF, 0);
    box(0, H - 16, W, 16, 0, 0, 0);
    for (p = 0; p < 2; p++) {
        if (ctype[p] != 1) {
            box(m.x[p] - 8, m.y[p] - 8, 16, 16, 0xFF, 0xFF, 0xFF);
            box(m.x[p] - 6, m.y[p] - 6, 12, 12, (uint8_t)(m.ram[p] * 16), p ? 0x40 : 0xC0, (uint8_t)(m.ram[2 + p] * 16));
        }
        for (i = 0; i < 8; i++)
            box(8 + p * 128 + i * 14, H - 12, 12, 8, (pads[p] >> i) & 1 ? 0xFF : 0x30, (pads[p] >> i) & 1 ? 0x20 : 0x30, 0x30);
    }
    if (zflash > 0) {
        zflash--;
        box(zx - 10, zy - 8, 21, 1, 0xFF, 0, 0);
        box(zx, zy - 18, 1, 21, 0xFF, 0, 0);
    }
}

static int state_path(int slot, char *out, size_t n) {
    if (!base[0]) return -1;
    snprintf(out, n, "%s.s%02d", base, slot);
    return 0;
}

static state_t *read_state(const char *path) {
    state_t *s = malloc(sizeof *s);
    FILE *f = fopen(path, "rb");
    int ok = f && s && fread(s, sizeof *s, 1, f) == 1 && fgetc(f) == EOF
             && !memcmp(s->magic, "R8ST", 4) && s->version == 1;
    if (f) fclose(f);
    if (!ok) { free(s); return NULL; }
    return s;
}

static int sav_path(char *out, size_t n) {
    if (!base[0]) return -1;
    snprintf(out, n, "%s.sav", base);
    return 0;
}

JNIEXPORT void JNICALL FN(Setup)(JNIEnv *env, jclass c, jobject ctx, jobject buf, jint len, jboolean inter) {
    uint8_t *data = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    jlong cap = buf ? (*env)->GetDirectBufferCapacity(env, buf) : 0;
    size_t off = 0, declared, avail;
    char path[4200], msg[128];
    FILE *f;
    if (!data || len <= 0 || cap < len) {
        throw(env, "java/lang/IllegalArgumentException", "No ROM data");
        return;
    }
    if (cap >= 32768 + (jlong)len && memcmp(data, "NES\x1A", 4) && !memcmp(data + 32768, "NES\x1A", 4)) off = 32768;
    pthread_mutex_lock(&lock);
    free(rom);
    rom = malloc(len);
    memcpy(rom, data + off, len);
    ncheats = 0;
    soft_reset();
    memset(sram, 0, sizeof sram);
    msg[0] = 0;
    if (len < 16 || memcmp(rom, "NES\x1A", 4)) {
        prg = rom; prg_len = len; battery = 0;
        snprintf(msg, sizeof msg, "No iNES header: the ROM may be corrupt");
    } else {
        prg = rom + 16;
        declared = (size_t)rom[4] * 16384 + (size_t)rom[5] * 8192;
        avail = len - 16;
        prg_len = rom[4] * 16384 < avail ? (size_t)rom[4] * 16384 : avail;
        battery = rom[6] & 2;
        if (declared > avail)
            snprintf(msg, sizeof msg, "ROM checksum failed: the header gives %zu bytes, the file has %zu", declared, avail);
    }
    if (battery && sav_path(path, sizeof path) == 0 && (f = fopen(path, "rb"))) {
        if (fread(sram, 1, sizeof sram, f) == 0) memset(sram, 0, sizeof sram);
        fclose(f);
    }
    render();
    pthread_mutex_unlock(&lock);
    if (msg[0]) throw(env, "java/io/IOException", msg);
}

JNIEXPORT void JNICALL FN(Reset)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    soft_reset();
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(SetZapper)(JNIEnv *env, jclass c, jint port, jint x, jint y) {
    pthread_mutex_lock(&lock);
    zx = x; zy = y; zflash = 15; m.shots++;
    m.ram[0x30 + (port & 1)] = (uint8_t)m.shots;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(SetController)(JNIEnv *env, jclass c, jint port, jint bits) {
    pthread_mutex_lock(&lock);
    pads[port & 1] = (uint8_t)bits;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jobject JNICALL FN(GetScreenBuffer)(JNIEnv *env, jclass c) {
    return (*env)->NewDirectByteBuffer(env, screen, sizeof screen);
}

static int gg_digit(char ch) {
    const char *p = strchr("APZLGITYEOXUKSVN", toupper((unsigned char)ch));
    return ch && p ? (int)(p - "APZLGITYEOXUKSVN") : -1;
}

JNIEXPORT void JNICALL FN(Cheat)(JNIEnv *env, jclass c, jstring code, jint type) {
    const char *s;
    int n[8], len = 0, i, ok = 1;
    unsigned a = 0, v = 0;
    char msg[160], end;
    if (!code) {
        pthread_mutex_lock(&lock);
        ncheats = 0;
        pthread_mutex_unlock(&lock);
        return;
    }
    s = (*env)->GetStringUTFChars(env, code, NULL);
    if (!s) return;
    if (type == 0) {
        for (i = 0; s[i] && ok; i++)
            if (s[i] != ' ' && (len >= 8 || (n[len++] = gg_digit(s[i])) < 0)) ok = 0;
        ok = ok && (len == 6 || len == 8);
        if (ok) {
            a = 0x8000 | ((n[3] & 7) << 12) | ((n[5] & 7) << 8) | ((n[4] & 8) << 8) | ((n[2] & 7) << 4)
                | ((n[1] & 8) << 4) | (n[4] & 7) | (n[3] & 8);
            v = ((n[1] & 7) << 4) | ((n[0] & 8) << 4) | (n[0] & 7) | (n[len - 1] & 8);
        }
    } else
        ok = type == 1 && sscanf(s, "%4x:%2x%c", &a, &v, &end) == 2 && strlen(s) == 7;
    snprintf(msg, sizeof msg, ok ? "Too many cheats" : "Invalid cheat code: %s", s);
    pthread_mutex_lock(&lock);
    if (ok && ncheats < MAXCHEATS) {
        cheats[ncheats].addr = (uint16_t)a;
        cheats[ncheats].val = (uint8_t)v;
        cheats[ncheats].cmp = type == 0 && len == 8
            ? ((n[7] & 7) << 4) | ((n[6] & 8) << 4) | (n[6] & 7) | (n[5] & 8) : -1;
        ncheats++;
        ok = 2;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, code, s);
    if (ok != 2) throw(env, "java/lang/IllegalArgumentException", msg);
}

static struct archive *open7z(JNIEnv *env, jstring jpath) {
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    struct archive *a;
    if (!path) return NULL;
    a = archive_read_new();
    archive_read_support_format_7zip(a);
    if (archive_read_open_filename(a, path, 16384) != ARCHIVE_OK) {
        archive_read_free(a);
        a = NULL;
    }
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return a;
}

static const char *entry_name(struct archive_entry *e) {
    const char *s = archive_entry_pathname_utf8(e);
    return s ? s : archive_entry_pathname(e);
}

JNIEXPORT jobjectArray JNICALL FN(SevenZipList)(JNIEnv *env, jclass c, jstring jpath) {
    struct archive *a = open7z(env, jpath);
    struct archive_entry *e;
    char **names = NULL;
    int n = 0, i;
    jobjectArray arr;
    while (a && archive_read_next_header(a, &e) == ARCHIVE_OK) {
        if (!entry_name(e)) continue;
        names = realloc(names, (n + 1) * sizeof *names);
        names[n++] = strdup(entry_name(e));
    }
    if (a) archive_read_free(a);
    arr = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < n; i++) {
        jstring s = (*env)->NewStringUTF(env, names[i]);
        if (arr && s) (*env)->SetObjectArrayElement(env, arr, i, s);
        if (s) (*env)->DeleteLocalRef(env, s);
        free(names[i]);
    }
    free(names);
    return arr;
}

JNIEXPORT jbyteArray JNICALL FN(SevenZipExtract)(JNIEnv *env, jclass c, jstring jpath, jstring jentry) {
    struct archive *a = open7z(env, jpath);
    struct archive_entry *e;
    const char *want = jentry ? (*env)->GetStringUTFChars(env, jentry, NULL) : NULL;
    uint8_t *data = NULL;
    size_t len = 0, cap = 0;
    ssize_t r;
    jbyteArray out;
    while (a && want && archive_read_next_header(a, &e) == ARCHIVE_OK) {
        if (!entry_name(e) || strcmp(entry_name(e), want)) continue;
        do {
            if (len + 65536 > cap) data = realloc(data, cap = (len + 65536) * 2);
            r = archive_read_data(a, data + len, cap - len);
            if (r > 0) len += r;
        } while (r > 0);
        if (r < 0) len = 0;
        break;
    }
    if (a) archive_read_free(a);
    if (want) (*env)->ReleaseStringUTFChars(env, jentry, want);
    out = (*env)->NewByteArray(env, (jsize)len);
    if (out && len) (*env)->SetByteArrayRegion(env, out, 0, (jsize)len, (const jbyte *)data);
    free(data);
    return out;
}

JNIEXPORT jstring JNICALL FN(getPlatform)(JNIEnv *env, jclass c) {
#if defined(__arm__) || defined(__aarch64__)
    return (*env)->NewStringUTF(env, "ARM");
#elif defined(__i386__) || defined(__x86_64__)
    return (*env)->NewStringUTF(env, "INTEL");
#else
    return (*env)->NewStringUTF(env, "OTHER");
#endif
}

JNIEXPORT void JNICALL FN(Shutdown)(JNIEnv *env, jclass c) {
    char path[4200];
    FILE *f;
    pthread_mutex_lock(&lock);
    if (rom && battery && sav_path(path, sizeof path) == 0 && (f = fopen(path, "wb"))) {
        fwrite(sram, 1, sizeof sram, f);
        fclose(f);
    }
    free(rom);
    rom = prg = NULL;
    prg_len = 0;
    battery = ncheats = 0;
    soft_reset();
    pthread_mutex_unlock(&lock);
}

static jboolean run_frames(int n, int paced) {
    int64_t wait = 0, t;
    jboolean ready;
    pthread_mutex_lock(&lock);
    while (n-- > 0) step();
    ready = paced && fps30 ? !(m.frame & 1) : JNI_TRUE;
    if (ready) render();
    t = now_ns();
    if (paced) {
        if (!next_ns || t - next_ns > 100000000) next_ns = t;
        next_ns += 16666667;
        wait = next_ns - t;
    }
    pthread_mutex_unlock(&lock);
    if (wait > 0) {
        struct timespec ts = { wait / 1000000000, wait % 1000000000 };
        nanosleep(&ts, NULL);
    }
    return ready;
}

JNIEXPORT jboolean JNICALL FN(Execute)(JNIEnv *env, jclass c) {
    return run_frames(1, 1);
}

JNIEXPORT jboolean JNICALL FN(ExecuteTurbo)(JNIEnv *env, jclass c, jint n) {
    return run_frames(n > 0 ? n : 1, 0);
}

JNIEXPORT void JNICALL FN(SaveState)(JNIEnv *env, jclass c, jint slot) {
    char path[4200];
    state_t *s = malloc(sizeof *s);
    FILE *f;
    int ok;
    pthread_mutex_lock(&lock);
    ok = s && state_path(slot, path, sizeof path) == 0;
    if (ok) {
        memcpy(s->magic, "R8ST", 4);
        s->version = 1;
        s->m = m;
        memcpy(s->screen, screen, sizeof screen);
    }
    pthread_mutex_unlock(&lock);
    if (!ok) {
        free(s);
        throw(env, "java/lang/IllegalStateException", "No file path set for save states");
        return;
    }
    f = fopen(path, "wb");
    ok = f && fwrite(s, sizeof *s, 1, f) == 1;
    if (f && fclose(f)) ok = 0;
    free(s);
    if (!ok) {
        char msg[4300];
        snprintf(msg, sizeof msg, "Could not write %s", path);
        throw(env, "java/io/IOException", msg);
    }
}

JNIEXPORT void JNICALL FN(LoadState)(JNIEnv *env, jclass c, jint slot) {
    char path[4200], msg[4300];
    state_t *s = NULL;
    pthread_mutex_lock(&lock);
    if (state_path(slot, path, sizeof path) == 0 && (s = read_state(path))) {
        m = s->m;
        memcpy(screen, s->screen, sizeof screen);
        next_ns = 0;
    }
    pthread_mutex_unlock(&lock);
    if (!s) {
        snprintf(msg, sizeof msg, "No valid saved state in slot %d (%s)", slot, base[0] ? path : "no file path");
        throw(env, "java/io/IOException", msg);
    }
    free(s);
}

JNIEXPORT jobject JNICALL FN(GetSaveStateScreen)(JNIEnv *env, jclass c, jstring jpath) {
    const char *path = jpath ? (*env)->GetStringUTFChars(env, jpath, NULL) : NULL;
    state_t *s = path ? read_state(path) : NULL;
    jobject buf = NULL;
    if (path) (*env)->ReleaseStringUTFChars(env, jpath, path);
    if (s) {
        jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
        jmethodID alloc = bb ? (*env)->GetStaticMethodID(env, bb, "allocateDirect", "(I)Ljava/nio/ByteBuffer;") : NULL;
        buf = alloc ? (*env)->CallStaticObjectMethod(env, bb, alloc, (jint)sizeof s->screen) : NULL;
        if (buf) memcpy((*env)->GetDirectBufferAddress(env, buf), s->screen, sizeof s->screen);
        free(s);
    }
    return buf;
}

JNIEXPORT void JNICALL FN(SetControllerType)(JNIEnv *env, jclass c, jint port, jint type) {
    pthread_mutex_lock(&lock);
    ctype[port & 1] = type;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL FN(Settings)(JNIEnv *env, jclass c, jstring jkey, jstring jvalue) {
    const char *k = jkey ? (*env)->GetStringUTFChars(env, jkey, NULL) : NULL;
    const char *v = jvalue ? (*env)->GetStringUTFChars(env, jvalue, NULL) : NULL;
    pthread_mutex_lock(&lock);
    if (k && v) {
        if (!strcmp(k, "FilePath")) snprintf(base, sizeof base, "%s", v);
        else if (!strcmp(k, "reset")) soft_reset();
        else if (!strcmp(k, "run")) next_ns = 0;
        else if (!strcmp(k, "30fps")) fps30 = !strcmp(v, "true");
    }
    pthread_mutex_unlock(&lock);
    if (k) (*env)->ReleaseStringUTFChars(env, jkey, k);
    if (v) (*env)->ReleaseStringUTFChars(env, jvalue, v);
}

static int data_path(JNIEnv *env, jobject ctx, char *out, size_t n) {
    jmethodID mid;
    jobject dir;
    jstring s;
    const char *p;
    if (!ctx) return -1;
    mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ctx), "getFilesDir", "()Ljava/io/File;");
    dir = mid ? (*env)->CallObjectMethod(env, ctx, mid) : NULL;
    if (!dir || (*env)->ExceptionCheck(env)) return -1;
    mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getAbsolutePath", "()Ljava/lang/String;");
    s = mid ? (*env)->CallObjectMethod(env, dir, mid) : NULL;
    if (!s || !(p = (*env)->GetStringUTFChars(env, s, NULL))) return -1;
    snprintf(out, n, "%s/retro8.dat", p);
    (*env)->ReleaseStringUTFChars(env, s, p);
    return 0;
}

JNIEXPORT void JNICALL FN(setData)(JNIEnv *env, jclass c, jobject ctx, jstring data) {
    char path[4200];
    const char *s;
    FILE *f;
    if (data_path(env, ctx, path, sizeof path)) return;
    if (!data) { remove(path); return; }
    if (!(s = (*env)->GetStringUTFChars(env, data, NULL))) return;
    if ((f = fopen(path, "wb"))) {
        fputs(s, f);
        fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, data, s);
}

JNIEXPORT jstring JNICALL FN(getData)(JNIEnv *env, jclass c, jobject ctx) {
    char path[4200], *buf;
    long len;
    FILE *f;
    jstring s;
    if (data_path(env, ctx, path, sizeof path) || !(f = fopen(path, "rb"))) return NULL;
    fseek(f, 0, SEEK_END);
    len = ftell(f);
    rewind(f);
    buf = calloc(1, len > 0 ? len + 1 : 1);
    if (len > 0 && fread(buf, 1, len, f) != (size_t)len) buf[0] = 0;
    fclose(f);
    s = (*env)->NewStringUTF(env, buf);
    free(buf);
    return s;
}

JNIEXPORT jint JNICALL FN(getCount)(JNIEnv *env, jclass c) {
    return 0;
}
