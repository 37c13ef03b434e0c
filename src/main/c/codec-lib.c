/* codec-lib: ITU-T G.722 codec (64 kbit/s, 16 kHz 16-bit PCM, one byte per two samples) for CodecLibWrapper. */
#include <jni.h>

/* QMF coefficients h0..h11 (x 8192); h12..h23 mirror them */
static const int qmf[12] = {3, -11, -11, 53, 12, -156, 32, 362, -210, -805, 951, 3876};
/* lower band: 6-bit quantiser decision levels, codes for negative/positive intervals, inverse quantisers */
static const int q6[30] = {0, 35, 72, 110, 150, 190, 233, 276, 323, 370, 422, 473, 530, 587, 650,
    714, 786, 858, 940, 1023, 1121, 1219, 1339, 1458, 1612, 1765, 1980, 2195, 2557, 2919};
static const int iln[31] = {0, 63, 62, 31, 30, 29, 28, 27, 26, 25, 24, 23, 22, 21, 20, 19,
    18, 17, 16, 15, 14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4};
static const int ilp[31] = {0, 61, 60, 59, 58, 57, 56, 55, 54, 53, 52, 51, 50, 49, 48, 47,
    46, 45, 44, 43, 42, 41, 40, 39, 38, 37, 36, 35, 34, 33, 32};
static const int qm4[16] = {0, -20456, -12896, -8968, -6288, -4240, -2584, -1200,
    20456, 12896, 8968, 6288, 4240, 2584, 1200, 0};
static const int qm6[64] = {-136, -136, -136, -136, -24808, -21904, -19008, -16704, -14984, -13512,
    -12280, -11192, -10232, -9360, -8576, -7856, -7192, -6576, -6000, -5456, -4944, -4464, -4008,
    -3576, -3168, -2776, -2400, -2032, -1688, -1360, -1040, -728, 24808, 21904, 19008, 16704, 14984,
    13512, 12280, 11192, 10232, 9360, 8576, 7856, 7192, 6576, 6000, 5456, 4944, 4464, 4008, 3576,
    3168, 2776, 2400, 2032, 1688, 1360, 1040, 728, 432, 136, -432, -136};
static const int rl42[16] = {0, 7, 6, 5, 4, 3, 2, 1, 7, 6, 5, 4, 3, 2, 1, 0};
static const int wl[8] = {-60, -30, 58, 172, 334, 538, 1198, 3042};
/* higher band: 2-bit inverse quantiser and log scale factor multipliers */
static const int qm2[4] = {-7408, -1616, 7408, 1616};
static const int rh2[4] = {2, 1, 2, 1};
static const int wh[3] = {0, -214, 798};
/* antilog table for the scale factors: 2048 * 2^(i/32) */
static const int ila[32] = {2048, 2093, 2139, 2186, 2233, 2282, 2332, 2383, 2435, 2489, 2543, 2599,
    2656, 2714, 2774, 2834, 2896, 2960, 3025, 3091, 3158, 3228, 3298, 3371, 3444, 3520, 3597, 3676,
    3756, 3838, 3922, 4008};

typedef struct {
    int s, sz;            /* signal estimate and its zero-section part */
    int a[3], b[7];       /* pole (a1, a2) and zero (b1..b6) predictor coefficients */
    int d[7], p[3], r[3]; /* past quantised differences, partial and reconstructed signals */
    int nb, det;          /* logarithmic and linear scale factors */
} Band;
typedef struct { int x[24]; Band lo, hi; } State; /* x: QMF delay line, newest first */

static State enc, dec;

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
static int sat(int v) { return clamp(v, -32768, 32767); }

static void reset(State *st)
{
    *st = (State){0};
    st->lo.det = 32;
    st->hi.det = 8;
}

/* adaptive predictor (poles and zeros) updated with the quantised difference d */
static void adapt(Band *b, int d)
{
    int i, p = sat(d + b->sz), a1, a2 = sat(b->a[1] * 4);
    a2 = ((p < 0) == (b->p[1] < 0) ? -a2 : a2) >> 7;
    a2 = clamp(a2 + ((p < 0) == (b->p[2] < 0) ? 128 : -128) + (b->a[2] * 32512 >> 15), -12288, 12288);
    a1 = ((p < 0) == (b->p[1] < 0) ? 192 : -192) + (b->a[1] * 32640 >> 15);
    b->a[1] = clamp(a1, a2 - 15360, 15360 - a2);
    b->a[2] = a2;
    b->sz = 0;
    for (i = 6; i > 0; i--) {
        b->b[i] = (d ? ((d < 0) == (b->d[i] < 0) ? 128 : -128) : 0) + (b->b[i] * 32640 >> 15);
        b->d[i] = i > 1 ? b->d[i - 1] : d;
        b->sz += b->b[i] * sat(b->d[i] * 2) >> 15;
    }
    b->sz = sat(b->sz);
    b->r[2] = b->r[1];
    b->r[1] = sat(b->s + d);
    b->p[2] = b->p[1];
    b->p[1] = p;
    b->s = sat(b->sz + (b->a[1] * sat(b->r[1] * 2) >> 15) + (b->a[2] * sat(b->r[2] * 2) >> 15));
}

/* inverse quantise for the predictor (q), adapt the scale factor (w), then the predictor */
static void update(Band *b, int q, int w, int nbmax, int shift)
{
    int d = b->det * q >> 15, nb = clamp((b->nb * 32512 >> 15) + w, 0, nbmax), sh = shift - (nb >> 11);
    b->nb = nb;
    b->det = (sh < 0 ? ila[(nb >> 6) & 31] << -sh : ila[(nb >> 6) & 31] >> sh) << 2;
    adapt(b, d);
}

/* push two values into the QMF delay line; return the even and odd tap sums */
static void qmf_push(State *st, int x0, int x1, int *even, int *odd)
{
    int i;
    for (i = 23; i > 1; i--)
        st->x[i] = st->x[i - 2];
    st->x[0] = x0;
    st->x[1] = x1;
    *even = *odd = 0;
    for (i = 0; i < 24; i += 2) {
        *even += qmf[i < 12 ? i : 23 - i] * st->x[i];
        *odd += qmf[i + 1 < 12 ? i + 1 : 22 - i] * st->x[i + 1];
    }
}

static int encode(State *st, int older, int newer)
{
    int xa, xb, el, eh, m = 1, il, ih;
    qmf_push(st, newer, older, &xa, &xb);
    el = sat(((xa + xb) >> 14) - st->lo.s);
    eh = sat(((xa - xb) >> 14) - st->hi.s);
    while (m < 30 && (el < 0 ? -el : el) >= q6[m] * st->lo.det >> 12)
        m++;
    il = el < 0 ? iln[m] : ilp[m];
    ih = ((eh < 0 ? -eh : eh) >= 564 * st->hi.det >> 12 ? 0 : 1) + (eh < 0 ? 0 : 2);
    update(&st->lo, qm4[il >> 2], wl[rl42[il >> 2]], 18432, 8);
    update(&st->hi, qm2[ih], wh[rh2[ih]], 22528, 10);
    return ih << 6 | il;
}

static void decode(State *st, int code, jshort *out)
{
    int xa, xb, il = code & 63, ih = code >> 6 & 3;
    int rl = clamp(st->lo.s + (st->lo.det * qm6[il] >> 15), -16384, 16383);
    int rh = clamp(st->hi.s + (st->hi.det * qm2[ih] >> 15), -16384, 16383);
    update(&st->lo, qm4[il >> 2], wl[rl42[il >> 2]], 18432, 8);
    update(&st->hi, qm2[ih], wh[rh2[ih]], 22528, 10);
    qmf_push(st, rl - rh, rl + rh, &xa, &xb);
    out[0] = sat(xa >> 11);
    out[1] = sat(xb >> 11);
}

JNIEXPORT jint JNICALL Java_com_app_urbanhello_managers_CodecLibWrapper_g722_1coder_1init(JNIEnv *env, jobject self)
{
    reset(&enc);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_app_urbanhello_managers_CodecLibWrapper_g722_1decoder_1init(JNIEnv *env, jobject self)
{
    reset(&dec);
    return 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_app_urbanhello_managers_CodecLibWrapper_g722_1encode(JNIEnv *env, jobject self,
        jshortArray pcm, jint samples)
{
    int i, n = (*env)->GetArrayLength(env, pcm);
    jbyteArray res = (*env)->NewByteArray(env, (n = samples < n ? samples : n) / 2);
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, res, NULL);
    for (i = 0; i < n / 2; i++)
        out[i] = (jbyte)encode(&enc, in[2 * i], in[2 * i + 1]);
    (*env)->ReleaseByteArrayElements(env, res, out, 0);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    return res;
}

JNIEXPORT jshortArray JNICALL Java_com_app_urbanhello_managers_CodecLibWrapper_g722_1decode(JNIEnv *env, jobject self,
        jbyteArray g722, jint bytes)
{
    int i, n = (*env)->GetArrayLength(env, g722);
    jshortArray res = (*env)->NewShortArray(env, bytes);
    jbyte *in = (*env)->GetByteArrayElements(env, g722, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, res, NULL);
    for (i = 0; i < bytes / 2 && i < n; i++)
        decode(&dec, (unsigned char)in[i], out + 2 * i);
    (*env)->ReleaseShortArrayElements(env, res, out, 0);
    (*env)->ReleaseByteArrayElements(env, g722, in, JNI_ABORT);
    return res;
}
