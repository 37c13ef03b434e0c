/*
 * Declares native g722 encode and decode calls, which resolve only once their JNI library is
 * loaded.
 */
package com.app.urbanhello.managers;

public class CodecLibWrapper {
    public native int g722_coder_init();
    public native int g722_decoder_init();
    public native byte[] g722_encode(short[] pcm, int samples);
    public native short[] g722_decode(byte[] g722, int bytes);
}
