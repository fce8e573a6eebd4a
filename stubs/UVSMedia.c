/*
 * Stand-in for UVSMedia, the Windows-only SDK of a video capture device, which can't be had here and
 * has no device to drive. It exports the functions that selbeVioDev calls, keeps what they set per
 * device handle, makes a synthetic picture and PCM audio at the device's format and rate while the
 * device runs, and writes one line to standard error for each call that changes the device's state.
 * It encodes, muxes, splits, draws, serves and sends nothing. Built by the Maven build into
 * libUVSMedia.so.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

enum { UVS_OK = 0, UVS_ERR_OUTOFMEMORY = -2, UVS_ERR_INVALIDARG = -3, UVS_ERR_WAIT_TIMEOUT = -4,
	UVS_ERR_NOT_INITIALIZED = -5, UVS_ERR_NOT_ENOUGH_BUFFER = -6, UVS_ERR_NOT_READY = -7,
	UVS_ERR_NOT_SUPPORT = -8, UVS_ERR_FILE_OPEN = -9, UVS_ERR_ALREADY_EXISTS = -10 };
enum { RUN, PAUSE, STOP };
enum { YUY2 = 1, UYVY, YV12, I420, NV12, NV21, I422, I444, BGR24, RGB24, ARGB32, RGBA32, ABGR32, BGRA32,
	JPEG = 37, H264_IDR = 40, H264_P = 42, H265_IDR = 50, H265_P = 52, PCM = 70, MP3, AAC };
enum { OSD_ENABLE, OSD_DELETE, OSD_DELETE_ALL, OSD_GET_COUNT, OSD_GET_SIZE, OSD_GET_POSITION, OSD_SET_POSITION,
	OSD_GET_FONT_SIZE, OSD_SET_FONT_SIZE, OSD_GET_COLOR, OSD_SET_COLOR, OSD_GET_OPACITY, OSD_SET_OPACITY,
	OSD_GET_CLIP_POSITION, OSD_SET_CLIP_POSITION, OSD_GET_CLIP_SIZE, OSD_SET_CLIP_SIZE, OSD_GET_BLINK,
	OSD_SET_BLINK };

#define NAME_LEN 128
#define FILENAME_LEN 256
#define URL_LEN 256
#define MAX_DEV 16
#define MAX_OSD 512
#define S(s) ((s) ? (s) : "")
#define LOG(...) (fprintf(stderr, "UVSMedia: " __VA_ARGS__), fputc('\n', stderr))

/* The structures as selbeVioSDK lays them out; JNA passes a Java boolean as an int, true as -1. */
typedef struct { char name[NAME_LEN]; } DevInfo;
typedef struct { int frameType, channels, samplesPerSec, bitsPerSample; } AudioFormat;
typedef struct { int frameType, width, height; float frameRate; } VideoFormat;
typedef struct { int targetUsage, codecProfile, entropyCoding, scaleUsage, dstWidth, dstHeight, cropX, cropY,
	cropW, cropH; float frameRate; int rcMode, bitRate, maxBitRate, quality, gopLength; } EncodeConfig;
typedef struct { int inputFrames, encodeFrames; float inputFrameRate, encodeFrameRate; } EncodeStatus;
typedef struct { int frameType, mirror, flip, cropLeft, cropTop, cropWidth, cropHeight, scaleWidth, scaleHeight,
	scaleUsage, rotateMode; } FrameConvert;
typedef struct { int type; short info0, info1; union { short stride[2]; int samplesPerSec; } info2; int len;
	long long timeStamp; unsigned char *data; } FrameInfo;
typedef struct { char fontName[NAME_LEN]; int pointSize, style, format, textColor, bkColor, textOpacity,
	bkOpacity; } OSDFontInfo;
typedef struct { int lineSize, dashStyle, edgeColor, fillColor, edgeOpacity, fillOpacity; } OSDStyleInfo;
typedef struct { int lineSize, dashStyle, lineColor, lineOpacity; } OSDLineInfo;
typedef struct { int left, top, right, bottom; } RECT;
typedef struct { char name[FILENAME_LEN]; } RecFileName;
typedef struct { char url[URL_LEN]; } UrlInfo;
typedef int (*FrameCallback)(void *dev, FrameInfo *frame, void *user);

typedef struct { FrameCallback cb; void *user; } Sink;
typedef struct { FrameInfo info; size_t cap; } Frame;
typedef struct { int kind, enabled, x, y, w, h, size, color, opacity, clipX, clipY, clipW, clipH, blink; } Osd;
typedef struct {
	int encoder, encoding, keyFrame, gop;
	float due;
	EncodeConfig cfg;
	EncodeStatus status;
	Sink sink;
	Frame out;
	char meta[5][NAME_LEN];
	int recording, paused, audio, files;
	FILE *file[2];
	char names[2][FILENAME_LEN];
	int rtsp, rtmp;
	char rtspUrl[URL_LEN], rtmpUrl[URL_LEN];
} Stream;
typedef struct {
	int open, state, running;
	pthread_t thread;
	char audioDevice[NAME_LEN];
	AudioFormat audio;
	int audioEncoder, mute, volume, balance, effect[7];
	VideoFormat video;
	Stream stream[2];
	int preview, display, frozen, fill;
	void *window;
	RECT windowRect, cropRect;
	Osd osd[MAX_OSD];
	Sink videoRaw, audioRaw, audioEnc;
	Frame videoWork, videoNew, audioWork, audioNew, audioOut;
	int videoLocked, audioLocked;
	unsigned videoSeq, videoSeen, audioSeq, audioSeen;
	int ndi;
	char ndiName[NAME_LEN];
	FrameConvert ndiConvert;
	int ndiSkip, ndiAudio;
} Dev;

static const char *videoDevices[] = { "UVS Capture 1080p60", "UVS Capture 720p30" };
static const VideoFormat videoFormats[] = { { YUY2, 1920, 1080, 60 }, { NV12, 1280, 720, 30 } };
static const char *audioDevices[] = { "UVS Audio Capture" };
/* min, max, step and default of brightness, contrast, hue, saturation, sharpness, gamma and gain */
static const int effects[7][4] = { { 0, 255, 1, 128 }, { 0, 255, 1, 128 }, { -180, 180, 1, 0 },
	{ 0, 255, 1, 128 }, { 0, 100, 1, 50 }, { 1, 500, 1, 100 }, { 0, 100, 1, 0 } };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t arrived = PTHREAD_COND_INITIALIZER;
static int inits;
static Dev devs[MAX_DEV];

static int leave(int r)
{
	pthread_mutex_unlock(&mu);
	return r;
}

/* Takes the lock and checks that the library is initialised and the handle names an open device. */
static Dev *enter(void *h, int *r)
{
	Dev *d = h;
	pthread_mutex_lock(&mu);
	*r = !inits ? UVS_ERR_NOT_INITIALIZED
		: d < devs || d >= devs + MAX_DEV || ((char *)d - (char *)devs) % sizeof *d || !d->open ? UVS_ERR_INVALIDARG
		: UVS_OK;
	return d;
}
#define ENTER(h) int r; Dev *d = enter(h, &r); (void)d; if (r) return leave(r)
#define ENTER_STREAM(h, s) ENTER(h); if ((s) < 0 || (s) > 1) return leave(UVS_ERR_INVALIDARG); \
	Stream *st = &d->stream[s]

static void put(int *p, int v)
{
	if (p) *p = v;
}

static int bits_per_pixel(int type)
{
	return type == YUY2 || type == UYVY || type == I422 ? 16 : type >= YV12 && type <= NV21 ? 12
		: type == I444 || type == BGR24 || type == RGB24 ? 24 : type >= ARGB32 && type <= BGRA32 ? 32 : 0;
}

static int frame_size(int type, int w, int h)
{
	return w > 0 && h > 0 && w < 32768 && h < 32768 ? (int)((long long)w * h * bits_per_pixel(type) / 8) : 0;
}

/* Offset of pixel (x, y)'s luma byte, or of its n colour bytes; planar types put the Y plane first. */
static long luma(int type, int w, int x, int y, int *n)
{
	long i = (long)y * w + x;
	*n = type == BGR24 || type == RGB24 || type >= ARGB32 ? 3 : 1;
	return type == YUY2 ? i * 2 : type == UYVY ? i * 2 + 1 : *n == 1 ? i
		: type == BGR24 || type == RGB24 ? i * 3 : i * 4 + (type == ARGB32 || type == ABGR32);
}

static void video_info(FrameInfo *f, int type, int w, int h)
{
	int planar = type >= YV12 && type <= I444;
	f->type = type;
	f->info0 = w;
	f->info1 = h;
	f->info2.stride[0] = planar ? w : w * bits_per_pixel(type) / 8;
	f->info2.stride[1] = !planar ? 0 : type == YV12 || type == I420 || type == I422 ? w / 2 : w;
	f->len = frame_size(type, w, h);
}

static int frame_alloc(Frame *f, int len)
{
	if ((size_t)len > f->cap) {
		unsigned char *p = realloc(f->info.data, len);
		if (!p) return 0;
		f->info.data = p;
		f->cap = len;
	}
	f->info.len = len;
	return 1;
}

static void frame_swap(Frame *a, Frame *b)
{
	Frame t = *a;
	*a = *b;
	*b = t;
}

/* A grey ramp that moves right by 8 pixels a frame, chroma neutral, alpha opaque. */
static void draw(FrameInfo *f, unsigned n)
{
	int type = f->type, w = f->info0, x, y, k;
	long row;
	memset(f->data, type >= ARGB32 ? 255 : 128, f->len);
	for (x = 0; x < w; x++) {
		row = luma(type, w, x, 0, &k);
		memset(f->data + row, (int)(((x + n * 8L) % w) * 256 / w), k);
	}
	row = luma(type, w, 0, 1, &k) - luma(type, w, 0, 0, &k);
	for (y = 1; y < f->info1; y++)
		memcpy(f->data + y * row, f->data, row);
}

/* Crop, then scale (nearest pixel), into the frame type asked for; 0 keeps the size or the type. */
static int convert(const FrameInfo *src, const FrameConvert *c, FrameInfo *dst)
{
	int sw = src->info0, sh = src->info1, cx = c ? c->cropLeft : 0, cy = c ? c->cropTop : 0;
	int cw = c && c->cropWidth > 0 ? c->cropWidth : sw - cx, ch = c && c->cropHeight > 0 ? c->cropHeight : sh - cy;
	int w = c && c->scaleWidth > 0 ? c->scaleWidth : cw, h = c && c->scaleHeight > 0 ? c->scaleHeight : ch;
	int type = c && c->frameType ? c->frameType : src->type, x, y, n, k, len = frame_size(type, w, h);
	long at;
	unsigned char *out = dst->data;
	if (cx < 0 || cy < 0 || cw <= 0 || ch <= 0 || cx + cw > sw || cy + ch > sh) return UVS_ERR_INVALIDARG;
	if (!len) return UVS_ERR_NOT_SUPPORT;
	if (!out || dst->len < len) {
		dst->len = len;
		return UVS_ERR_NOT_ENOUGH_BUFFER;
	}
	video_info(dst, type, w, h);
	dst->timeStamp = src->timeStamp;
	memset(out, type >= ARGB32 ? 255 : 128, len);
	for (y = 0; y < h; y++)
		for (x = 0; x < w; x++) {
			at = luma(type, w, x, y, &n);
			memset(out + at, src->data[luma(src->type, sw, cx + (long)x * cw / w, cy + (long)y * ch / h, &k)], n);
		}
	return UVS_OK;
}

static void deliver(Sink sink, Dev *d, FrameInfo *f)
{
	if (!sink.cb) return;
	pthread_mutex_unlock(&mu);
	sink.cb(d, f, sink.user);
	pthread_mutex_lock(&mu);
}

/* Counts an input frame of an encoding stream and hands on an encoded frame at the config's rate. */
static void encode(Dev *d, Stream *st, long long ts)
{
	static const unsigned char headers[5][6] = { { 0, 0, 0, 1, 0x65 }, { 0, 0, 0, 1, 0x41 },
		{ 0, 0, 0, 1, 0x26, 1 }, { 0, 0, 0, 1, 2, 1 }, { 0xFF, 0xD8, 0xFF } };
	float in = d->video.frameRate, rate = st->cfg.frameRate > 0 && st->cfg.frameRate < in ? st->cfg.frameRate : in;
	int jpeg = st->encoder == 3 || st->encoder == 6, h265 = st->encoder % 3 == 2, key, len;
	st->status.inputFrames++;
	st->status.inputFrameRate = in;
	st->status.encodeFrameRate = rate;
	if ((st->due += rate / in) < 1) return;
	st->due -= 1;
	st->status.encodeFrames++;
	key = st->keyFrame || st->gop == 0;
	st->keyFrame = 0;
	st->gop = key ? 1 : st->gop + 1;
	if (st->cfg.gopLength > 0 && st->gop >= st->cfg.gopLength) st->gop = 0;
	len = st->cfg.bitRate * 125 / (int)(rate > 1 ? rate : 1);
	if (!frame_alloc(&st->out, len < 16 ? 16 : len)) return;
	memset(st->out.info.data, 0, st->out.info.len);
	memcpy(st->out.info.data, headers[jpeg ? 4 : h265 * 2 + !key], 6);
	st->out.info.type = jpeg ? JPEG : (h265 ? H265_IDR : H264_IDR) + (key ? 0 : 2);
	st->out.info.info0 = st->cfg.dstWidth ? st->cfg.dstWidth : st->cfg.cropW ? st->cfg.cropW : d->video.width;
	st->out.info.info1 = st->cfg.dstHeight ? st->cfg.dstHeight : st->cfg.cropH ? st->cfg.cropH : d->video.height;
	st->out.info.info2.stride[0] = st->out.info.info2.stride[1] = 0;
	st->out.info.timeStamp = ts;
	deliver(st->sink, d, &st->out.info);
}

static void video_frame(Dev *d, unsigned n, long long ts)
{
	Frame *f = &d->videoWork;
	VideoFormat v = d->video;
	int s;
	if (!frame_alloc(f, frame_size(v.frameType, v.width, v.height))) return;
	video_info(&f->info, v.frameType, v.width, v.height);
	f->info.timeStamp = ts;
	pthread_mutex_unlock(&mu);
	draw(&f->info, n);
	pthread_mutex_lock(&mu);
	deliver(d->videoRaw, d, &f->info);
	if (!d->videoLocked) {
		frame_swap(f, &d->videoNew);
		d->videoSeq++;
		pthread_cond_broadcast(&arrived);
	}
	for (s = 0; s < 2; s++)
		if (d->stream[s].encoding) encode(d, &d->stream[s], ts);
}

/* 20 ms of a 400 Hz square wave in the device's PCM format, and an AAC or MP3 frame of it. */
static void audio_frame(Dev *d, long long ts)
{
	Frame *f = &d->audioWork;
	AudioFormat a = d->audio;
	int bytes = a.bitsPerSample / 8, samples = a.samplesPerSec / 50, i, c, b, len;
	unsigned char *out;
	if (!frame_alloc(f, samples * a.channels * bytes)) return;
	for (i = 0; i < samples; i++) {
		long v = d->mute ? 0 : (i * 800L / a.samplesPerSec % 2 ? 1L : -1L) * (1L << (a.bitsPerSample - 3));
		if (bytes == 1) v += 128;
		for (c = 0; c < a.channels; c++)
			for (b = 0; b < bytes; b++)
				f->info.data[(i * a.channels + c) * bytes + b] = (unsigned char)(v >> (8 * b));
	}
	f->info.type = PCM;
	f->info.info0 = a.channels;
	f->info.info1 = a.bitsPerSample;
	f->info.info2.samplesPerSec = a.samplesPerSec;
	f->info.timeStamp = ts;
	deliver(d->audioRaw, d, &f->info);
	len = f->info.len / 8 > 2 ? f->info.len / 8 : 2;
	if (d->audioEncoder && frame_alloc(&d->audioOut, len)) {
		out = d->audioOut.info.data;
		d->audioOut.info = f->info;
		d->audioOut.info.type = d->audioEncoder == 2 ? AAC : MP3;
		d->audioOut.info.len = len;
		d->audioOut.info.data = out;
		memset(out, 0, len);
		out[0] = 0xFF;
		out[1] = d->audioEncoder == 2 ? 0xF1 : 0xFB;
		deliver(d->audioEnc, d, &d->audioOut.info);
	}
	if (!d->audioLocked) {
		frame_swap(f, &d->audioNew);
		d->audioSeq++;
		pthread_cond_broadcast(&arrived);
	}
}

static double now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

/* The device's thread: frames at the video format's rate and 20 ms audio frames while it runs. */
static void *capture(void *arg)
{
	Dev *d = arg;
	double start = now(), video = start, audio = start, t, wait;
	unsigned n = 0;
	pthread_mutex_lock(&mu);
	while (d->state != STOP) {
		t = now();
		if (d->state == PAUSE) {
			video = audio = t + 0.01;
		} else {
			if (t >= video) {
				video_frame(d, n++, (long long)((t - start) * 1000));
				if ((video += 1 / d->video.frameRate) < t) video = t;
			}
			if (t >= audio) {
				audio_frame(d, (long long)((t - start) * 1000));
				if ((audio += 0.02) < t) audio = t;
			}
		}
		wait = (video < audio ? video : audio) - now();
		pthread_mutex_unlock(&mu);
		if (wait > 0) nanosleep(&(struct timespec){ 0, (long)((wait < 0.02 ? wait : 0.02) * 1e9) }, 0);
		pthread_mutex_lock(&mu);
	}
	pthread_mutex_unlock(&mu);
	return 0;
}

static void stop_capture(Dev *d)
{
	d->state = STOP;
	if (!d->running) return;
	pthread_mutex_unlock(&mu);
	pthread_join(d->thread, 0);
	pthread_mutex_lock(&mu);
	d->running = 0;
}

/* Waits, up to timeout ms, for a frame newer than the last one handed out. */
static int wait_frame(unsigned *seq, unsigned *seen, int timeout)
{
	struct timespec until;
	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_sec += timeout / 1000;
	until.tv_nsec += timeout % 1000 * 1000000L;
	if (until.tv_nsec >= 1000000000L) until.tv_sec++, until.tv_nsec -= 1000000000L;
	while (*seq == *seen)
		if (pthread_cond_timedwait(&arrived, &mu, &until)) return UVS_ERR_WAIT_TIMEOUT;
	*seen = *seq;
	return UVS_OK;
}

static void close_files(Stream *st)
{
	while (st->files > 0) fclose(st->file[--st->files]);
}

static void close_dev(Dev *d)
{
	int s;
	Frame *frames[] = { &d->videoWork, &d->videoNew, &d->audioWork, &d->audioNew, &d->audioOut,
		&d->stream[0].out, &d->stream[1].out };
	stop_capture(d);
	for (s = 0; s < 2; s++) close_files(&d->stream[s]);
	for (s = 0; s < 7; s++) free(frames[s]->info.data);
	d->open = 0;
	LOG("uvs_dev_close(%p)", (void *)d);
}

int uvs_media_init(int flags)
{
	pthread_mutex_lock(&mu);
	inits++;
	LOG("uvs_media_init(%d): initialised %d time(s)", flags, inits);
	return leave(UVS_OK);
}

void uvs_media_exit(void)
{
	int i;
	pthread_mutex_lock(&mu);
	if (inits > 0 && --inits == 0)
		for (i = 0; i < MAX_DEV; i++)
			if (devs[i].open) close_dev(&devs[i]);
	LOG("uvs_media_exit(): initialised %d time(s)", inits);
	leave(0);
}

static const char *device_name(int type, int i)
{
	return type == 0 && i < 2 ? videoDevices[i] : type == 1 && i < 1 ? audioDevices[i] : 0;
}

int uvs_enum_device(int type, DevInfo *list, int *len)
{
	int i, n = type == 0 ? 2 : type == 1 ? 1 : type == 2 ? 0 : -1;
	if (!inits) return UVS_ERR_NOT_INITIALIZED;
	if (n < 0 || !len || (*len > 0 && !list)) return UVS_ERR_INVALIDARG;
	for (i = 0; i < n && i < *len; i++)
		snprintf(list[i].name, NAME_LEN, "%s", device_name(type, i));
	*len = n;
	return UVS_OK;
}

static int listed(int type, const DevInfo *info)
{
	int i;
	for (i = 0; info && device_name(type, i); i++)
		if (!strncmp(info->name, device_name(type, i), NAME_LEN)) return i;
	return -1;
}

void *uvs_dev_open(DevInfo *info, int *event)
{
	int i, k = listed(0, info), r = UVS_ERR_INVALIDARG;
	Dev *d = 0;
	pthread_mutex_lock(&mu);
	for (i = 0; i < MAX_DEV && devs[i].open; i++);
	if (!inits) r = UVS_ERR_NOT_INITIALIZED;
	else if (k >= 0 && i == MAX_DEV) r = UVS_ERR_OUTOFMEMORY;
	else if (k >= 0) {
		d = &devs[i];
		memset(d, 0, sizeof *d);
		d->open = 1;
		d->state = STOP;
		d->video = videoFormats[k];
		d->audio = (AudioFormat){ PCM, 2, 48000, 16 };
		snprintf(d->audioDevice, NAME_LEN, "%s", audioDevices[0]);
		d->volume = 100;
		for (i = 0; i < 7; i++) d->effect[i] = effects[i][3];
		r = UVS_OK;
	}
	put(event, r);
	LOG("uvs_dev_open(%.128s) = %p, %d", info ? info->name : "", (void *)d, r);
	pthread_mutex_unlock(&mu);
	return d;
}

int uvs_dev_close(void *h)
{
	ENTER(h);
	close_dev(d);
	return leave(UVS_OK);
}

int uvs_set_audio_device(void *h, int type, DevInfo *info)
{
	ENTER(h);
	if (type < 1 || listed(type, info) < 0) return leave(UVS_ERR_INVALIDARG);
	snprintf(d->audioDevice, NAME_LEN, "%s", info->name);
	LOG("uvs_set_audio_device(%p, %d, %s)", h, type, d->audioDevice);
	return leave(UVS_OK);
}

/* There is no property page to show: a listed page type is accepted and nothing appears. */
int uvs_create_property_page(void *h, int type, void *parent, int left, int top, const char *caption)
{
	ENTER(h);
	return leave(type >= 0 && type <= 4 ? UVS_OK : UVS_ERR_INVALIDARG);
}

int uvs_dev_control(void *h, int action)
{
	ENTER(h);
	if (action < RUN || action > STOP) return leave(UVS_ERR_INVALIDARG);
	if (action == PAUSE && d->state == STOP) return leave(UVS_ERR_NOT_READY);
	LOG("uvs_dev_control(%p, %s)", h, action == RUN ? "run" : action == PAUSE ? "pause" : "stop");
	if (action == STOP) {
		stop_capture(d);
		return leave(UVS_OK);
	}
	d->state = action;
	if (!d->running && pthread_create(&d->thread, 0, capture, d)) {
		d->state = STOP;
		return leave(UVS_ERR_OUTOFMEMORY);
	}
	d->running = 1;
	return leave(UVS_OK);
}

int uvs_get_audio_property(void *h, AudioFormat *format, int *encoder)
{
	ENTER(h);
	if (format) *format = d->audio;
	put(encoder, d->audioEncoder);
	return leave(UVS_OK);
}

int uvs_set_audio_property(void *h, AudioFormat *f, int encoder)
{
	ENTER(h);
	if (!f || f->frameType != PCM || f->channels < 1 || f->channels > 8 || f->samplesPerSec < 50
		|| f->bitsPerSample < 8 || f->bitsPerSample > 32 || f->bitsPerSample % 8 || encoder < 0 || encoder > 2)
		return leave(UVS_ERR_INVALIDARG);
	d->audio = *f;
	d->audioEncoder = encoder;
	LOG("uvs_set_audio_property(%p, %d channel(s), %d Hz, %d bits, encoder %d)", h, f->channels,
		f->samplesPerSec, f->bitsPerSample, encoder);
	return leave(UVS_OK);
}

int uvs_set_audio_mute(void *h, int mute)
{
	ENTER(h);
	d->mute = mute != 0;
	LOG("uvs_set_audio_mute(%p, %d)", h, d->mute);
	return leave(UVS_OK);
}

int uvs_get_audio_volume(void *h, int *volume)
{
	ENTER(h);
	put(volume, d->volume);
	return leave(UVS_OK);
}

int uvs_set_audio_volume(void *h, int volume)
{
	ENTER(h);
	d->volume = volume;
	LOG("uvs_set_audio_volume(%p, %d)", h, volume);
	return leave(UVS_OK);
}

int uvs_get_audio_balance(void *h, int *balance)
{
	ENTER(h);
	put(balance, d->balance);
	return leave(UVS_OK);
}

int uvs_set_audio_balance(void *h, int balance)
{
	ENTER(h);
	d->balance = balance;
	LOG("uvs_set_audio_balance(%p, %d)", h, balance);
	return leave(UVS_OK);
}

int uvs_get_video_effect_range(void *h, int effect, int *min, int *max, int *step, int *def)
{
	ENTER(h);
	if (effect < 0 || effect > 6) return leave(UVS_ERR_INVALIDARG);
	put(min, effects[effect][0]);
	put(max, effects[effect][1]);
	put(step, effects[effect][2]);
	put(def, effects[effect][3]);
	return leave(UVS_OK);
}

int uvs_get_video_effect(void *h, int effect, int *value)
{
	ENTER(h);
	if (effect < 0 || effect > 6) return leave(UVS_ERR_INVALIDARG);
	put(value, d->effect[effect]);
	return leave(UVS_OK);
}

int uvs_set_video_effect(void *h, int effect, int value)
{
	ENTER(h);
	if (effect < 0 || effect > 6 || value < effects[effect][0] || value > effects[effect][1])
		return leave(UVS_ERR_INVALIDARG);
	d->effect[effect] = value;
	LOG("uvs_set_video_effect(%p, %d, %d)", h, effect, value);
	return leave(UVS_OK);
}

int uvs_get_video_property(void *h, int pin, VideoFormat *format)
{
	ENTER(h);
	if (format) *format = d->video;
	return leave(UVS_OK);
}

/* The frames that the device makes from now on take this format. */
int uvs_set_video_property(void *h, int pin, VideoFormat *f)
{
	ENTER(h);
	if (!f || !frame_size(f->frameType, f->width, f->height) || !(f->frameRate > 0 && f->frameRate <= 240))
		return leave(UVS_ERR_INVALIDARG);
	d->video = *f;
	LOG("uvs_set_video_property(%p, %d, type %d, %dx%d, %.2f fps)", h, pin, f->frameType, f->width, f->height,
		f->frameRate);
	return leave(UVS_OK);
}

int uvs_set_video_encode_config(void *h, int stream, int encoder, EncodeConfig *c)
{
	ENTER_STREAM(h, stream);
	if (!c || encoder < 1 || encoder > 10) return leave(UVS_ERR_INVALIDARG);
	st->encoder = encoder;
	st->cfg = *c;
	LOG("uvs_set_video_encode_config(%p, %d, encoder %d, usage %d, profile %d, scale %dx%d usage %d, crop %d,%d "
		"%dx%d, %.2f fps, rc %d, %d/%d kbps, quality %d, gop %d)", h, stream, encoder, c->targetUsage,
		c->codecProfile, c->dstWidth, c->dstHeight, c->scaleUsage, c->cropX, c->cropY, c->cropW, c->cropH,
		c->frameRate, c->rcMode, c->bitRate, c->maxBitRate, c->quality, c->gopLength);
	return leave(UVS_OK);
}

int uvs_get_video_encode_config(void *h, int stream, int *encoder, EncodeConfig *c)
{
	ENTER_STREAM(h, stream);
	put(encoder, st->encoder);
	if (c) *c = st->cfg;
	return leave(UVS_OK);
}

int uvs_request_video_key_frame(void *h, int stream)
{
	ENTER_STREAM(h, stream);
	if (!st->encoding) return leave(UVS_ERR_NOT_READY);
	st->keyFrame = 1;
	LOG("uvs_request_video_key_frame(%p, %d)", h, stream);
	return leave(UVS_OK);
}

int uvs_get_video_encode_status(void *h, int stream, EncodeStatus *status)
{
	ENTER_STREAM(h, stream);
	if (status) *status = st->status;
	return leave(UVS_OK);
}

int uvs_start_encode(void *h, int stream)
{
	ENTER_STREAM(h, stream);
	if (!st->encoder) return leave(UVS_ERR_NOT_READY);
	st->encoding = 1;
	st->gop = 0;
	st->due = 0;
	memset(&st->status, 0, sizeof st->status);
	LOG("uvs_start_encode(%p, %d)", h, stream);
	return leave(UVS_OK);
}

int uvs_stop_encode(void *h, int stream)
{
	ENTER_STREAM(h, stream);
	if (!st->encoding) return leave(UVS_ERR_NOT_READY);
	st->encoding = 0;
	st->status.inputFrameRate = st->status.encodeFrameRate = 0;
	LOG("uvs_stop_encode(%p, %d)", h, stream);
	return leave(UVS_OK);
}

int uvs_set_record_metadata(void *h, int stream, const char *title, const char *comment, const char *artist,
	const char *genre, const char *composer)
{
	const char *meta[5] = { title, comment, artist, genre, composer };
	int i;
	ENTER_STREAM(h, stream);
	for (i = 0; i < 5; i++) snprintf(st->meta[i], NAME_LEN, "%s", S(meta[i]));
	LOG("uvs_set_record_metadata(%p, %d, %s, %s, %s, %s, %s)", h, stream, st->meta[0], st->meta[1], st->meta[2],
		st->meta[3], st->meta[4]);
	return leave(UVS_OK);
}

/* Expands %Y %M %D %H %m %s (local time) and %i (file index) in a file name pattern. */
static void expand(char *out, const char *p, int index)
{
	static const char codes[] = "YMDHmsi";
	time_t t = time(0);
	struct tm tm;
	int n = 0;
	const char *c;
	localtime_r(&t, &tm);
	for (; *p && n < FILENAME_LEN - 12; p++)
		if (*p == '%' && p[1] && (c = strchr(codes, p[1]))) {
			int v[] = { tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec, index };
			n += sprintf(out + n, c == codes ? "%04d" : *c == 'i' ? "%d" : "%02d", v[c - codes]);
			p++;
		} else {
			out[n++] = *p;
		}
	out[n] = 0;
}

int uvs_start_record(void *h, int stream, const char *file, const char *clone, int audio, int video, int kb, int ms)
{
	const char *names[2] = { file, clone };
	int i;
	ENTER_STREAM(h, stream);
	if (!(file && *file) && !(clone && *clone)) return leave(UVS_ERR_INVALIDARG);
	if (st->recording) return leave(UVS_ERR_ALREADY_EXISTS);
	for (i = 0; i < 2; i++) {
		if (!names[i] || !*names[i]) continue;
		expand(st->names[st->files], names[i], 1);
		if (!(st->file[st->files] = fopen(st->names[st->files], "wb"))) {
			close_files(st);
			return leave(UVS_ERR_FILE_OPEN);
		}
		st->files++;
	}
	st->recording = 1;
	st->paused = 0;
	st->audio = audio != 0;
	LOG("uvs_start_record(%p, %d, %s, %s, audio %d, %d, %d KB, %d ms)", h, stream, S(file), S(clone), st->audio,
		video != 0, kb, ms);
	return leave(UVS_OK);
}

int uvs_get_record_filename(void *h, int stream, RecFileName *names, int *len)
{
	int i;
	ENTER_STREAM(h, stream);
	if (!len) return leave(UVS_ERR_INVALIDARG);
	if (*len < st->files || !names) r = UVS_ERR_NOT_ENOUGH_BUFFER;
	for (i = 0; !r && i < st->files; i++) memcpy(names[i].name, st->names[i], FILENAME_LEN);
	*len = st->files;
	return leave(r);
}

int uvs_pause_record(void *h, int stream, int resume, int keyFrame)
{
	ENTER_STREAM(h, stream);
	if (!st->recording) return leave(UVS_ERR_NOT_READY);
	st->paused = !resume;
	if (resume && keyFrame && st->encoding) st->keyFrame = 1;
	LOG("uvs_pause_record(%p, %d, %s, key frame %d)", h, stream, resume ? "resume" : "pause", keyFrame != 0);
	return leave(UVS_OK);
}

int uvs_stop_record(void *h, int stream)
{
	ENTER_STREAM(h, stream);
	if (!st->recording) return leave(UVS_ERR_NOT_READY);
	close_files(st);
	st->recording = st->paused = 0;
	LOG("uvs_stop_record(%p, %d)", h, stream);
	return leave(UVS_OK);
}

int uvs_start_preview(void *h, void *window, int display)
{
	ENTER(h);
	if (!window || display < 0 || display > 1) return leave(UVS_ERR_INVALIDARG);
	d->preview = 1;
	d->window = window;
	d->display = display;
	LOG("uvs_start_preview(%p, window %p, display %d)", h, window, display);
	return leave(UVS_OK);
}

int uvs_set_preview_freeze(void *h, int freeze)
{
	ENTER(h);
	d->frozen = freeze != 0;
	LOG("uvs_set_preview_freeze(%p, %d)", h, d->frozen);
	return leave(UVS_OK);
}

int uvs_get_preview_freeze(void *h, int *freeze)
{
	ENTER(h);
	put(freeze, d->frozen);
	return leave(UVS_OK);
}

/* NULL keeps the whole window or the whole picture. */
int uvs_set_preview_rect(void *h, RECT *window, RECT *crop, int fill)
{
	RECT none = { 0, 0, 0, 0 };
	ENTER(h);
	d->windowRect = window ? *window : none;
	d->cropRect = crop ? *crop : none;
	d->fill = fill;
	LOG("uvs_set_preview_rect(%p, window %d,%d,%d,%d, crop %d,%d,%d,%d, fill %06x)", h, d->windowRect.left,
		d->windowRect.top, d->windowRect.right, d->windowRect.bottom, d->cropRect.left, d->cropRect.top,
		d->cropRect.right, d->cropRect.bottom, fill);
	return leave(UVS_OK);
}

int uvs_stop_preview(void *h)
{
	ENTER(h);
	if (!d->preview) return leave(UVS_ERR_NOT_READY);
	d->preview = 0;
	LOG("uvs_stop_preview(%p)", h);
	return leave(UVS_OK);
}

/* Puts an overlay of the given kind (1 time, 2 text, 3 image, 4 rectangle, 5 ellipse, 6 line) at idx. */
static int set_osd(Dev *d, int idx, int kind, int x, int y, int w, int h, int size, int color, int opacity)
{
	if (idx < 0 || idx >= MAX_OSD) return UVS_ERR_INVALIDARG;
	d->osd[idx] = (Osd){ kind, 1, x, y, w, h, size, color, opacity };
	LOG("osd %d on %p: kind %d at %d,%d size %dx%d, %d, color %06x, opacity %d", idx, (void *)d, kind, x, y, w, h,
		size, color, opacity);
	return UVS_OK;
}

int uvs_set_time_osd(void *h, int idx, int x, int y, const char *mode, OSDFontInfo *f)
{
	ENTER(h);
	if (!mode) return leave(UVS_ERR_INVALIDARG);
	return leave(set_osd(d, idx, 1, x, y, 0, 0, f ? f->pointSize : 0, f ? f->textColor : 0, f ? f->textOpacity : 100));
}

int uvs_set_text_osd(void *h, int idx, int x, int y, int w, int hgt, const char *text, OSDFontInfo *f)
{
	ENTER(h);
	if (!text) return leave(UVS_ERR_INVALIDARG);
	return leave(set_osd(d, idx, 2, x, y, w, hgt, f ? f->pointSize : 0, f ? f->textColor : 0, f ? f->textOpacity : 100));
}

int uvs_set_image_osd(void *h, int idx, int x, int y, int w, int hgt, int opacity, const char *file)
{
	ENTER(h);
	if (!file || access(file, R_OK)) return leave(UVS_ERR_FILE_OPEN);
	return leave(set_osd(d, idx, 3, x, y, w, hgt, 0, 0, opacity));
}

int uvs_set_rect_osd(void *h, int idx, int x, int y, int w, int hgt, OSDStyleInfo *s)
{
	ENTER(h);
	return leave(set_osd(d, idx, 4, x, y, w, hgt, s ? s->lineSize : 1, s ? s->edgeColor : 0, s ? s->edgeOpacity : 100));
}

int uvs_set_ellipse_osd(void *h, int idx, int x, int y, int w, int hgt, OSDStyleInfo *s)
{
	ENTER(h);
	return leave(set_osd(d, idx, 5, x, y, w, hgt, s ? s->lineSize : 1, s ? s->edgeColor : 0, s ? s->edgeOpacity : 100));
}

int uvs_set_line_osd(void *h, int idx, int x1, int y1, int x2, int y2, OSDLineInfo *l)
{
	ENTER(h);
	return leave(set_osd(d, idx, 6, x1, y1, x2 - x1, y2 - y1, l ? l->lineSize : 1, l ? l->lineColor : 0,
		l ? l->lineOpacity : 100));
}

/* Each get command is odd and its set command the even one after it; get_size has no set. */
int uvs_osd_control(void *h, int idx, int cmd, int *p0, int *p1)
{
	Osd *o;
	int *a, *b = 0, i, count = 0;
	ENTER(h);
	if (cmd == OSD_DELETE_ALL || cmd == OSD_GET_COUNT) {
		for (i = 0; i < MAX_OSD; i++) count += d->osd[i].kind != 0;
		if (cmd == OSD_DELETE_ALL) memset(d->osd, 0, sizeof d->osd);
		else put(p0, count);
		if (cmd == OSD_DELETE_ALL) LOG("uvs_osd_control(%p, delete all)", h);
		return leave(UVS_OK);
	}
	if (idx < 0 || idx >= MAX_OSD || !(o = &d->osd[idx])->kind || cmd < OSD_ENABLE || cmd > OSD_SET_BLINK)
		return leave(UVS_ERR_INVALIDARG);
	switch (cmd) {
	case OSD_ENABLE: a = &o->enabled; break;
	case OSD_DELETE: memset(o, 0, sizeof *o); LOG("uvs_osd_control(%p, %d, delete)", h, idx); return leave(UVS_OK);
	case OSD_GET_SIZE: a = &o->w; b = &o->h; break;
	case OSD_GET_POSITION: case OSD_SET_POSITION: a = &o->x; b = &o->y; break;
	case OSD_GET_FONT_SIZE: case OSD_SET_FONT_SIZE: a = &o->size; break;
	case OSD_GET_COLOR: case OSD_SET_COLOR: a = &o->color; break;
	case OSD_GET_OPACITY: case OSD_SET_OPACITY: a = &o->opacity; break;
	case OSD_GET_CLIP_POSITION: case OSD_SET_CLIP_POSITION: a = &o->clipX; b = &o->clipY; break;
	case OSD_GET_CLIP_SIZE: case OSD_SET_CLIP_SIZE: a = &o->clipW; b = &o->clipH; break;
	default: a = &o->blink;
	}
	if (!p0 || (b && !p1)) return leave(UVS_ERR_INVALIDARG);
	if (cmd == OSD_ENABLE || (cmd > OSD_GET_SIZE && cmd % 2 == 0)) {
		*a = *p0;
		if (b) *b = *p1;
		LOG("uvs_osd_control(%p, %d, command %d, %d, %d)", h, idx, cmd, *p0, b ? *p1 : 0);
	} else {
		*p0 = *a;
		if (b) *p1 = *b;
	}
	return leave(UVS_OK);
}

int uvs_set_video_raw_frame_callback(void *h, FrameCallback cb, void *user)
{
	ENTER(h);
	d->videoRaw = (Sink){ cb, user };
	LOG("uvs_set_video_raw_frame_callback(%p, %p)", h, (void *)cb);
	return leave(UVS_OK);
}

int uvs_set_video_enc_frame_callback(void *h, int stream, FrameCallback cb, void *user)
{
	ENTER_STREAM(h, stream);
	st->sink = (Sink){ cb, user };
	LOG("uvs_set_video_enc_frame_callback(%p, %d, %p)", h, stream, (void *)cb);
	return leave(UVS_OK);
}

int uvs_save_video_snapshot(void *h, const char *file, FrameConvert *c, int quality)
{
	FrameInfo out = { 0 };
	FILE *f;
	ENTER(h);
	if (!d->videoNew.info.data) return leave(UVS_ERR_NOT_READY);
	if ((r = convert(&d->videoNew.info, c, &out)) != UVS_ERR_NOT_ENOUGH_BUFFER) return leave(r);
	if (!(out.data = malloc(out.len))) return leave(UVS_ERR_OUTOFMEMORY);
	if (!file || !(f = fopen(file, "wb"))) r = UVS_ERR_FILE_OPEN;
	else {
		convert(&d->videoNew.info, c, &out);
		r = fwrite(out.data, 1, out.len, f) == (size_t)out.len ? UVS_OK : UVS_ERR_FILE_OPEN;
		fclose(f);
	}
	free(out.data);
	LOG("uvs_save_video_snapshot(%p, %s, type %d, %dx%d, quality %d) = %d", h, S(file), out.type, out.info0,
		out.info1, quality, r);
	return leave(r);
}

int uvs_lock_video_raw_frame(void *h, FrameInfo *dest, int timeout)
{
	ENTER(h);
	if (!dest) return leave(UVS_ERR_INVALIDARG);
	if ((r = wait_frame(&d->videoSeq, &d->videoSeen, timeout))) return leave(r);
	d->videoLocked = 1;
	*dest = d->videoNew.info;
	return leave(UVS_OK);
}

int uvs_unlock_video_raw_frame(void *h)
{
	ENTER(h);
	d->videoLocked = 0;
	return leave(UVS_OK);
}

int uvs_copy_video_frame(void *h, FrameConvert *c, FrameInfo *dest, int timeout)
{
	ENTER(h);
	if (!dest) return leave(UVS_ERR_INVALIDARG);
	if ((r = wait_frame(&d->videoSeq, &d->videoSeen, timeout))) return leave(r);
	return leave(convert(&d->videoNew.info, c, dest));
}

int uvs_set_audio_raw_frame_callback(void *h, FrameCallback cb, void *user)
{
	ENTER(h);
	d->audioRaw = (Sink){ cb, user };
	LOG("uvs_set_audio_raw_frame_callback(%p, %p)", h, (void *)cb);
	return leave(UVS_OK);
}

int uvs_set_audio_enc_frame_callback(void *h, FrameCallback cb, void *user)
{
	ENTER(h);
	d->audioEnc = (Sink){ cb, user };
	LOG("uvs_set_audio_enc_frame_callback(%p, %p)", h, (void *)cb);
	return leave(UVS_OK);
}

int uvs_lock_audio_raw_frame(void *h, FrameInfo *dest, int timeout)
{
	ENTER(h);
	if (!dest) return leave(UVS_ERR_INVALIDARG);
	if ((r = wait_frame(&d->audioSeq, &d->audioSeen, timeout))) return leave(r);
	d->audioLocked = 1;
	*dest = d->audioNew.info;
	return leave(UVS_OK);
}

int uvs_unlock_audio_raw_frame(void *h)
{
	ENTER(h);
	d->audioLocked = 0;
	return leave(UVS_OK);
}

int uvs_copy_audio_raw_frame(void *h, FrameInfo *dest, int timeout)
{
	unsigned char *buf;
	int len;
	ENTER(h);
	if (!dest) return leave(UVS_ERR_INVALIDARG);
	if ((r = wait_frame(&d->audioSeq, &d->audioSeen, timeout))) return leave(r);
	buf = dest->data;
	len = dest->len;
	*dest = d->audioNew.info;
	dest->data = buf;
	if (!buf || len < dest->len) return leave(UVS_ERR_NOT_ENOUGH_BUFFER);
	memcpy(buf, d->audioNew.info.data, dest->len);
	return leave(UVS_OK);
}

int uvs_media_stream_rtsp_start(void *h, int stream, unsigned short port, int audio, const char *session,
	void *multicast)
{
	char host[64] = "localhost";
	ENTER_STREAM(h, stream);
	if (!port) return leave(UVS_ERR_INVALIDARG);
	gethostname(host, sizeof host - 1);
	snprintf(st->rtspUrl, URL_LEN, "rtsp://%s:%u/%s", host, port, S(session));
	st->rtsp = 1;
	LOG("uvs_media_stream_rtsp_start(%p, %d, %s, audio %d, multicast %p)", h, stream, st->rtspUrl, audio != 0, multicast);
	return leave(UVS_OK);
}

int uvs_media_stream_rtsp_stop(void *h, int stream)
{
	ENTER_STREAM(h, stream);
	if (!st->rtsp) return leave(UVS_ERR_NOT_READY);
	st->rtsp = 0;
	LOG("uvs_media_stream_rtsp_stop(%p, %d)", h, stream);
	return leave(UVS_OK);
}

int uvs_media_stream_rtsp_get_url(void *h, int stream, UrlInfo *url)
{
	ENTER_STREAM(h, stream);
	if (!st->rtsp) return leave(UVS_ERR_NOT_READY);
	if (url) memcpy(url->url, st->rtspUrl, URL_LEN);
	return leave(UVS_OK);
}

int uvs_media_stream_rtmp_send(void *h, int stream, const char *url, int audio)
{
	ENTER_STREAM(h, stream);
	if (!url || !*url) return leave(UVS_ERR_INVALIDARG);
	snprintf(st->rtmpUrl, URL_LEN, "%s", url);
	st->rtmp = 1;
	LOG("uvs_media_stream_rtmp_send(%p, %d, %s, audio %d)", h, stream, url, audio != 0);
	return leave(UVS_OK);
}

int uvs_media_stream_rtmp_stop(void *h, int stream)
{
	ENTER_STREAM(h, stream);
	if (!st->rtmp) return leave(UVS_ERR_NOT_READY);
	st->rtmp = 0;
	LOG("uvs_media_stream_rtmp_stop(%p, %d)", h, stream);
	return leave(UVS_OK);
}

int uvs_media_stream_rtmp_get_send_url(void *h, int stream, UrlInfo *url)
{
	ENTER_STREAM(h, stream);
	if (!st->rtmp) return leave(UVS_ERR_NOT_READY);
	if (url) memcpy(url->url, st->rtmpUrl, URL_LEN);
	return leave(UVS_OK);
}

/* NDI goes create (1), config (2), start (3), stop (4), destroy (0), each from the step before. */
static int ndi_step(Dev *d, int step, const char *what)
{
	if (d->ndi != (step + 4) % 5) return UVS_ERR_NOT_READY;
	d->ndi = step;
	LOG("%s(%p, %s, skip %d, audio %d)", what, (void *)d, d->ndiName, d->ndiSkip, d->ndiAudio);
	return UVS_OK;
}

int dev_media_stream_ndi_create(void *h, const char *name, const char *groups, const char *ips, int clock)
{
	ENTER(h);
	if (d->ndi == 0) snprintf(d->ndiName, NAME_LEN, "%s", S(name));
	return leave(ndi_step(d, 1, "dev_media_stream_ndi_create"));
}

int uvs_media_stream_ndi_config(void *h, FrameConvert *c, int skip)
{
	ENTER(h);
	if (d->ndi == 1) {
		d->ndiConvert = c ? *c : (FrameConvert){ 0 };
		d->ndiSkip = skip;
	}
	return leave(ndi_step(d, 2, "uvs_media_stream_ndi_config"));
}

int uvs_media_stream_ndi_start(void *h, int audio)
{
	ENTER(h);
	if (d->ndi == 2) d->ndiAudio = audio != 0;
	return leave(ndi_step(d, 3, "uvs_media_stream_ndi_start"));
}

int uvs_media_stream_ndi_stop(void *h)
{
	ENTER(h);
	return leave(ndi_step(d, 4, "uvs_media_stream_ndi_stop"));
}

int uvs_media_stream_ndi_destroy(void *h)
{
	ENTER(h);
	return leave(ndi_step(d, 0, "uvs_media_stream_ndi_destroy"));
}
