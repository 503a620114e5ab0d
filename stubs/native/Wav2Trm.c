/* Stand-in for the native library Wav2Trm (libWav2Trm.so) that
 * fr.zenbefen.blueeo.converter.TrmUtils loads. Both calls take command-line style arguments, the
 * tool name first, and return 0 on success.
 * - wavtoopus [--bitrate kbit/s] [--downmix-mono] [--vbr] in.wav out.opus: encodes a 16-bit PCM
 *   WAV to Ogg Opus through Debian's libopusenc/libopus (unlike opusenc, VBR is off without --vbr).
 * - opustotrm in.opus out.trm: the TRM format is the maker's own and is not known here; this
 *   stand-in writes a plain container: the 4 bytes "TRM0", the Opus data length as a 32-bit
 *   little-endian number, then the Ogg Opus file unchanged. */
#include <jni.h>
#include <opusenc.h>
#include "wav.h"

/* Copies the Java strings into argv (freed by the caller); returns argc. */
static int args(JNIEnv *env, jobjectArray a, char **argv, int max) {
    int n = (*env)->GetArrayLength(env, a);
    n = n < max ? n : max;
    for (int i = 0; i < n; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, a, i);
        const char *c = (*env)->GetStringUTFChars(env, s, 0);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return n;
}

JNIEXPORT jint JNICALL Java_fr_zenbefen_blueeo_converter_TrmUtils_wavtoopus(JNIEnv *env, jobject self, jobjectArray a) {
    char *argv[16], *in = NULL, *out = NULL;
    int argc = args(env, a, argv, 16), kbps = 0, mono = 0, vbr = 0, err = 1;
    for (int i = 1; i < argc; i++) {
        if (!strcmp(argv[i], "--bitrate") && i + 1 < argc) kbps = atoi(argv[++i]);
        else if (!strcmp(argv[i], "--downmix-mono")) mono = 1;
        else if (!strcmp(argv[i], "--vbr")) vbr = 1;
        else if (!in) in = argv[i];
        else out = argv[i];
    }
    wav_t w;
    if (in && out && wav_read(in, &w) == 0) {
        int ch = mono ? 1 : w.channels;
        OggOpusComments *com = ope_comments_create();
        OggOpusEnc *enc = ch <= 2 ? ope_encoder_create_file(out, com, w.rate, ch, 0, &err) : NULL;
        if (enc) {
            if (kbps > 0) ope_encoder_ctl(enc, OPUS_SET_BITRATE(kbps * 1000));
            ope_encoder_ctl(enc, OPUS_SET_VBR(vbr));
            if (ch != w.channels) {  /* downmix: mean of the channels */
                for (long i = 0; i < w.frames; i++) {
                    long s = 0;
                    for (int c = 0; c < w.channels; c++) s += w.pcm[i * w.channels + c];
                    w.pcm[i] = (short) (s / w.channels);
                }
            }
            err = ope_encoder_write(enc, w.pcm, w.frames) || ope_encoder_drain(enc);
            ope_encoder_destroy(enc);
        }
        ope_comments_destroy(com);
        free(w.buf);
    }
    for (int i = 0; i < argc; i++) free(argv[i]);
    return err ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_fr_zenbefen_blueeo_converter_TrmUtils_opustotrm(JNIEnv *env, jobject self, jobjectArray a) {
    char *argv[3];
    int argc = args(env, a, argv, 3), err = 1;
    FILE *in = argc == 3 ? fopen(argv[1], "rb") : NULL;
    if (in) {
        fseek(in, 0, SEEK_END);
        long n = ftell(in);
        fseek(in, 0, SEEK_SET);
        unsigned char *b = malloc(n > 0 ? n : 1);
        FILE *out = b && fread(b, 1, n, in) == (size_t) n ? fopen(argv[2], "wb") : NULL;
        if (out) {
            unsigned char h[8] = {'T', 'R', 'M', '0', n & 255, n >> 8 & 255, n >> 16 & 255, n >> 24 & 255};
            err = fwrite(h, 1, 8, out) != 8 || fwrite(b, 1, n, out) != (size_t) n;
            err |= fclose(out) != 0;
        }
        free(b);
        fclose(in);
    }
    for (int i = 0; i < argc; i++) free(argv[i]);
    return err;
}
