/*
 * Stand-in for gdi32, the Windows graphics library, which Linux does not have: it keeps, per
 * device-context handle, the background mode, text colour and background colour that GDI32Ex sets,
 * and draws nothing. Built by the Maven build into libgdi32.so.
 */
#include <stdint.h>

#define TRANSPARENT 1
#define OPAQUE 2
#define CLR_INVALID 0xFFFFFFFFu
#define MAX_DC 64

/* A device context as Windows starts it: opaque, black text on white. */
typedef struct { void *hdc; int mode; uint32_t text, bk; } DC;
static DC dcs[MAX_DC];
static int ndcs;

static DC *dc(void *hdc)
{
	int i;
	if (!hdc) return 0;
	for (i = 0; i < ndcs; i++)
		if (dcs[i].hdc == hdc) return &dcs[i];
	if (ndcs == MAX_DC) ndcs--; /* the newest entry makes room */
	dcs[ndcs] = (DC){ hdc, OPAQUE, 0x000000, 0xFFFFFF };
	return &dcs[ndcs++];
}

int SetBkMode(void *hdc, int mode)
{
	DC *d = dc(hdc);
	int old;
	if (!d || (mode != TRANSPARENT && mode != OPAQUE)) return 0;
	old = d->mode;
	d->mode = mode;
	return old;
}

static uint32_t set_color(void *hdc, int text, uint32_t color)
{
	DC *d = dc(hdc);
	uint32_t *c, old;
	if (!d) return CLR_INVALID;
	c = text ? &d->text : &d->bk;
	old = *c;
	*c = color;
	return old;
}

uint32_t SetTextColor(void *hdc, uint32_t color)
{
	return set_color(hdc, 1, color);
}

uint32_t SetBkColor(void *hdc, uint32_t color)
{
	return set_color(hdc, 0, color);
}

/* The string comes as a wide string from JNA's Win32 type mapper; nothing is drawn. */
int TextOutA(void *hdc, int x, int y, const void *str, int count)
{
	return hdc && count >= 0;
}

int TextOutW(void *hdc, int x, int y, const void *str, int count)
{
	return hdc && count >= 0;
}
