/* Stand-in for the native library Lame (libLame.so) that fr.zenbefen.blueeo.converter.Converter
 * loads: convertMP3 encodes a 16-bit PCM WAV to MP3 at the given output sample rate and bitrate
 * (kbit/s, constant) through Debian's libmp3lame, writing the progress in percent to progFile.
 * Converter.kill is never called and is not stood in. */
#include <jni.h>
#include <lame/lame.h>
#include "wav.h"

JNIEXPORT void JNICALL Java_fr_zenbefen_blueeo_converter_Converter_convertMP3(JNIEnv *env, jclass cls,
        jstring jwav, jstring jmp3, jstring jprog, jint sampleRate, jint bitRate) {
    const char *wav = (*env)->GetStringUTFChars(env, jwav, 0);
    const char *mp3 = (*env)->GetStringUTFChars(env, jmp3, 0);
    const char *prog = (*env)->GetStringUTFChars(env, jprog, 0);
    wav_t w;
    if (wav_read(wav, &w) == 0) {
        lame_global_flags *gf = lame_init();
        lame_set_in_samplerate(gf, w.rate);
        lame_set_num_channels(gf, w.channels);
        lame_set_out_samplerate(gf, sampleRate);
        lame_set_brate(gf, bitRate);
        FILE *out = w.channels <= 2 && lame_init_params(gf) >= 0 ? fopen(mp3, "wb") : NULL;
        enum { CHUNK = 4096 };
        unsigned char buf[CHUNK * 5 / 4 + 7200];
        short l[CHUNK], r[CHUNK];
        for (long i = 0; out && i < w.frames; i += CHUNK) {
            int k = w.frames - i < CHUNK ? (int) (w.frames - i) : CHUNK;
            for (int j = 0; j < k; j++) {
                l[j] = w.pcm[(i + j) * w.channels];
                r[j] = w.pcm[(i + j) * w.channels + w.channels - 1];
            }
            fwrite(buf, 1, lame_encode_buffer(gf, l, r, k, buf, sizeof buf), out);
            FILE *pf = fopen(prog, "w");
            if (pf) { fprintf(pf, "%ld", (i + k) * 100 / w.frames); fclose(pf); }
        }
        if (out) {
            fwrite(buf, 1, lame_encode_flush(gf, buf, sizeof buf), out);
            fclose(out);
        }
        lame_close(gf);
        free(w.buf);
    }
    (*env)->ReleaseStringUTFChars(env, jwav, wav);
    (*env)->ReleaseStringUTFChars(env, jmp3, mp3);
    (*env)->ReleaseStringUTFChars(env, jprog, prog);
}
