/* Shared by the Lame and Wav2Trm stand-ins: reads a 16-bit PCM RIFF/WAVE file into memory
 * (little-endian host: x86 and Arm). */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int channels, rate; long frames; short *pcm; unsigned char *buf; } wav_t;

static unsigned long le32(const unsigned char *p) {
    return p[0] | p[1] << 8 | p[2] << 16 | (unsigned long) p[3] << 24;
}

/* 0 and w filled (free w->buf after use), or -1 when the file is missing or not 16-bit PCM. */
static int wav_read(const char *path, wav_t *w) {
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    fseek(f, 0, SEEK_END);
    long n = ftell(f), p = 12;
    fseek(f, 0, SEEK_SET);
    unsigned char *b = malloc(n > 0 ? n : 1);
    int ok = b && fread(b, 1, n, f) == (size_t) n && n >= 12 && !memcmp(b, "RIFF", 4) && !memcmp(b + 8, "WAVE", 4);
    int bits = 0;
    fclose(f);
    w->channels = 0;
    while (ok && p + 8 <= n) {
        unsigned long sz = le32(b + p + 4);
        if (!memcmp(b + p, "fmt ", 4) && p + 24 <= n && b[p + 8] == 1) {
            w->channels = b[p + 10] | b[p + 11] << 8;
            w->rate = le32(b + p + 12);
            bits = b[p + 22] | b[p + 23] << 8;
        } else if (!memcmp(b + p, "data", 4)) {
            if (bits != 16 || w->channels < 1) break;
            if (sz > (unsigned long) (n - p - 8)) sz = n - p - 8;
            w->pcm = (short *) (b + p + 8);
            w->frames = sz / (2 * w->channels);
            w->buf = b;
            return 0;
        }
        p += 8 + sz + (sz & 1);
    }
    free(b);
    return -1;
}
