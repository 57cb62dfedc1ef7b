/*
 * Stand-in for the native PDF engine behind soldebex's Java classes. The real engine is outside
 * code that can't be had; this JNI library does the same work over poppler-glib (documents, pages,
 * text, links, annotations, fields, layers) and cairo (drawing into the views' ARGB buffers).
 * PDFView and PDFViewCtrl share one implementation wherever their natives mean the same.
 */
#include <jni.h>
#include <poppler.h>
#include <cairo.h>
#include <pthread.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <sys/stat.h>

#define CTRL(name) Java_soldebex_PDF_PDFViewCtrl_##name
/* The PDFView native of the same name and signature runs the PDFViewCtrl one. */
#define BOTH(name) extern __typeof__(CTRL(name)) Java_soldebex_PDF_PDFView_##name \
	__attribute__((alias("Java_soldebex_PDF_PDFViewCtrl_" #name)));
#define H(type, x) ((type *)(intptr_t)(x))

static JavaVM *jvm;
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { jvm = vm; return JNI_VERSION_1_6; }
static JNIEnv *env_now(void) { JNIEnv *e = NULL; (*jvm)->GetEnv(jvm, (void **)&e, JNI_VERSION_1_6); return e; }

static void throw_pdfnet(JNIEnv *env, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, "soldebex/Common/PDFNetException"), msg);
}

/* ---- document -------------------------------------------------------------------------- */

/* A read/write lock that the writer may take again (recursively). */
typedef struct { pthread_mutex_t m; pthread_cond_t c; pthread_t owner; int writes, reads; } Lock;

typedef struct { char *text; int n; int *off; PopplerRectangle *r; } PageText; /* r: y down */

typedef struct {
	PopplerDocument *pd; char *uri; int n; double *pw, *ph;
	PageText **text; Lock lock;
	GPtrArray *layers; char *layer_default; /* optional content: each layer shown or not */
	GPtrArray *fields; int cache_size, read_optimized;
} Doc;

typedef struct { int page; double x1, y1, x2, y2; } Area; /* a field's or annotation's page area */

static PageText *page_text(Doc *d, int i)
{
	if (!d->text[i]) {
		PageText *t = g_new0(PageText, 1);
		PopplerPage *p = poppler_document_get_page(d->pd, i);
		guint n = 0;
		t->text = p ? poppler_page_get_text(p) : g_strdup("");
		if (p) poppler_page_get_text_layout(p, &t->r, &n);
		t->n = MIN((int)n, (int)g_utf8_strlen(t->text, -1));
		t->off = g_new(int, t->n + 1);
		const char *s = t->text;
		for (int k = 0; k <= t->n; k++, s = g_utf8_next_char(s)) t->off[k] = s - t->text;
		if (p) g_object_unref(p);
		d->text[i] = t;
	}
	return d->text[i];
}

static void collect_layers(Doc *d, PopplerLayersIter *it)
{
	if (!it) return;
	do {
		PopplerLayer *l = poppler_layers_iter_get_layer(it);
		if (l) g_ptr_array_add(d->layers, l);
		collect_layers(d, poppler_layers_iter_get_child(it));
	} while (poppler_layers_iter_next(it));
	poppler_layers_iter_free(it);
}

JNIEXPORT jlong JNICALL Java_soldebex_PDF_PDFDoc_PDFDocCreate(JNIEnv *env, jclass c, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	char *abs = g_canonicalize_filename(p, NULL);
	(*env)->ReleaseStringUTFChars(env, path, p);
	GError *err = NULL;
	char *uri = g_filename_to_uri(abs, NULL, NULL);
	PopplerDocument *pd = uri ? poppler_document_new_from_file(uri, NULL, &err) : NULL;
	g_free(abs);
	if (!pd) {
		throw_pdfnet(env, err ? err->message : "cannot open the file");
		if (err) g_error_free(err);
		g_free(uri);
		return 0;
	}
	Doc *d = g_new0(Doc, 1);
	d->pd = pd; d->uri = uri; d->n = poppler_document_get_n_pages(pd);
	d->pw = g_new0(double, d->n); d->ph = g_new0(double, d->n);
	d->text = g_new0(PageText *, d->n);
	for (int i = 0; i < d->n; i++) {
		PopplerPage *pg = poppler_document_get_page(pd, i);
		if (pg) { poppler_page_get_size(pg, &d->pw[i], &d->ph[i]); g_object_unref(pg); }
		else { d->pw[i] = 612; d->ph[i] = 792; }
	}
	pthread_mutex_init(&d->lock.m, NULL); pthread_cond_init(&d->lock.c, NULL);
	d->layers = g_ptr_array_new();
	collect_layers(d, poppler_layers_iter_new(pd));
	d->layer_default = g_new(char, d->layers->len + 1);
	for (guint i = 0; i < d->layers->len; i++)
		d->layer_default[i] = poppler_layer_is_visible(d->layers->pdata[i]);
	d->fields = g_ptr_array_new_with_free_func(g_free);
	return (jlong)(intptr_t)d;
}

/* Encrypted files that need a password fail to open, so an open document is always readable. */
JNIEXPORT jboolean JNICALL Java_soldebex_PDF_PDFDoc_InitSecurityHandler(JNIEnv *env, jclass c, jlong doc)
{
	return doc != 0;
}

JNIEXPORT jlong JNICALL Java_soldebex_PDF_PDFDoc_GetField(JNIEnv *env, jclass c, jlong doc, jstring name)
{
	Doc *d = H(Doc, doc);
	const char *want = (*env)->GetStringUTFChars(env, name, NULL);
	Area *found = NULL;
	for (int i = 0; i < d->n && !found; i++) {
		PopplerPage *p = poppler_document_get_page(d->pd, i);
		if (!p) continue;
		GList *map = poppler_page_get_form_field_mapping(p);
		for (GList *l = map; l && !found; l = l->next) {
			PopplerFormFieldMapping *m = l->data;
			char *n = poppler_form_field_get_name(m->field);
			if (n && strcmp(n, want) == 0) {
				found = g_new(Area, 1);
				*found = (Area){ i + 1, m->area.x1, m->area.y1, m->area.x2, m->area.y2 };
				g_ptr_array_add(d->fields, found);
			}
			g_free(n);
		}
		poppler_page_free_form_field_mapping(map);
		g_object_unref(p);
	}
	(*env)->ReleaseStringUTFChars(env, name, want);
	return (jlong)(intptr_t)found;
}

/* Kept on the document: the stand-in reads pages through poppler, which has no such cache. */
JNIEXPORT void JNICALL CTRL(SetViewerCache)(JNIEnv *env, jclass c, jlong doc, jint size, jboolean read_optimized)
{
	H(Doc, doc)->cache_size = size;
	H(Doc, doc)->read_optimized = read_optimized;
}

/* ---- small handles: Rect, Highlights, Matrix2D ---------------------------------------------- */

JNIEXPORT jlong JNICALL Java_soldebex_PDF_Rect_RectCreate(JNIEnv *env, jclass c, jdouble x1, jdouble y1, jdouble x2, jdouble y2)
{
	Area *a = g_new(Area, 1);
	*a = (Area){ 0, MIN(x1, x2), MIN(y1, y2), MAX(x1, x2), MAX(y1, y2) };
	return (jlong)(intptr_t)a;
}

typedef struct { int page, pos, len; } Hl;

JNIEXPORT jlong JNICALL Java_soldebex_PDF_Highlights_HighlightsCreate(JNIEnv *env, jclass c)
{
	return (jlong)(intptr_t)g_array_new(FALSE, FALSE, sizeof(Hl));
}

JNIEXPORT void JNICALL Java_soldebex_PDF_Highlights_HighlightsAdd(JNIEnv *env, jclass c, jlong h, jint page, jint pos, jint len)
{
	Hl hl = { page, pos, len };
	g_array_append_val(H(GArray, h), hl);
}

JNIEXPORT jdoubleArray JNICALL Java_soldebex_Common_Matrix2D_GetValues(JNIEnv *env, jclass c, jlong m)
{
	jdoubleArray a = (*env)->NewDoubleArray(env, 6);
	(*env)->SetDoubleArrayRegion(env, a, 0, 6, H(double, m));
	return a;
}

/* ---- views --------------------------------------------------------------------------------- */

typedef struct { jobject proc, data; jmethodID mid; } Cb;
typedef struct { int progressive; Cb *err, *page, *render, *find; } RenderData;
typedef struct { int page; jobject handler, data; } ThumbReq;

enum { FIT_PAGE, FIT_WIDTH, FIT_HEIGHT, ZOOM };
enum { SINGLE = 1, SINGLE_CONT, FACING, FACING_CONT, FACING_COVER, FACING_CONT_COVER };

typedef struct {
	Doc *doc; RenderData *rd;
	int w, h, dirty;
	double zoom; int view_mode, pres_mode, rot, cur;
	double hpos, vpos, cw, ch, ax, ay;
	double *bx, *by;
	char *shown;
	int gap_x, gap_y, border_l, border_r, border_t, border_b, halign, valign;
	guint32 page_color, bg_color;
	int page_border, grid, postprocess, antialias, smoothing, draw_annots, highlight_fields, url_extraction;
	double gamma;
	int path_hinting, grid_fit, stroke_adjust, overprint, rasterizer, caching; /* kept settings */
	char **sel;
	char *layers; /* the view's optional content state, NULL for the document's default */
	GPtrArray *handles;
	/* thumbnails, drawn by a worker thread from its own copy of the document */
	int thumb_size, thumb_annots, thumb_stop;
	GQueue thumbs; pthread_mutex_t tm; pthread_cond_t tc; pthread_t worker; int has_worker;
} View;

static int doc_pages(View *v) { return v->doc ? v->doc->n : 0; }
static int continuous(View *v) { return v->pres_mode == SINGLE_CONT || v->pres_mode == FACING_CONT || v->pres_mode == FACING_CONT_COVER; }
static int facing(View *v) { return v->pres_mode >= FACING; }
static int cover(View *v) { return v->pres_mode == FACING_COVER || v->pres_mode == FACING_CONT_COVER; }
static int row_of(View *v, int i) { return !facing(v) ? i : cover(v) ? (i + 1) / 2 : i / 2; }
static int row_first(View *v, int r) { return !facing(v) ? r : cover(v) ? MAX(0, 2 * r - 1) : 2 * r; }
static int row_count(View *v) { return doc_pages(v) ? row_of(v, doc_pages(v) - 1) + 1 : 0; }
static int row_last(View *v, int r) { return r + 1 < row_count(v) ? row_first(v, r + 1) - 1 : doc_pages(v) - 1; }
static double rot_w(View *v, int i) { return v->rot & 1 ? v->doc->ph[i] : v->doc->pw[i]; }
static double rot_h(View *v, int i) { return v->rot & 1 ? v->doc->pw[i] : v->doc->ph[i]; }

static void call_cb(Cb *cb, const char *sig, ...);

static void request_render(View *v)
{
	v->dirty = 1;
	if (v->rd && v->rd->render) call_cb(v->rd->render, "(Ljava/lang/Object;)V", v->rd->render->data);
}

static void set_cur(View *v, int page)
{
	if (page == v->cur) return;
	v->cur = page;
	if (v->rd && v->rd->page)
		call_cb(v->rd->page, "(IILjava/lang/Object;)V", page, doc_pages(v), v->rd->page->data);
}

static void clamp_scroll(View *v)
{
	v->hpos = MAX(0, MIN(v->hpos, v->cw - v->w));
	v->vpos = MAX(0, MIN(v->vpos, v->ch - v->h));
}

/* Places the pages on the canvas in rows (one page, or a facing pair) with the spacing between
 * them; the non-continuous modes hold only the current row. The fit modes take the zoom that
 * fits the widest or tallest row into the view. */
static void layout(View *v)
{
	int n = doc_pages(v), rows = row_count(v);
	if (!n) { v->cw = v->ch = 0; return; }
	if (v->view_mode != ZOOM && v->w > 0 && v->h > 0) {
		double fit = 0;
		for (int r = 0; r < rows; r++) {
			double rw = 0, rh = 0;
			for (int i = row_first(v, r); i <= row_last(v, r); i++) { rw += rot_w(v, i); rh = MAX(rh, rot_h(v, i)); }
			int gaps = (row_last(v, r) - row_first(v, r)) * v->gap_x;
			double zw = (v->w - v->border_l - v->border_r - gaps) / rw, zh = (v->h - v->border_t - v->border_b) / rh;
			double z = v->view_mode == FIT_WIDTH ? zw : v->view_mode == FIT_HEIGHT ? zh : MIN(zw, zh);
			fit = r == 0 ? z : MIN(fit, z);
		}
		if (fit > 0) v->zoom = fit;
	}
	int first = continuous(v) ? 0 : row_of(v, v->cur - 1), last = continuous(v) ? rows - 1 : first;
	double content_w = 0, y = v->border_t;
	for (int r = first; r <= last; r++) {
		double rw = (row_last(v, r) - row_first(v, r)) * v->gap_x;
		for (int i = row_first(v, r); i <= row_last(v, r); i++) rw += v->zoom * rot_w(v, i);
		content_w = MAX(content_w, rw);
	}
	memset(v->shown, 0, n);
	for (int i = 0; i < n; i++) { v->bx[i] = v->border_l; v->by[i] = v->border_t; }
	for (int r = first; r <= last; r++) {
		double rw = (row_last(v, r) - row_first(v, r)) * v->gap_x, rh = 0;
		for (int i = row_first(v, r); i <= row_last(v, r); i++) { rw += v->zoom * rot_w(v, i); rh = MAX(rh, v->zoom * rot_h(v, i)); }
		double x = v->border_l + (content_w - rw) / 2;
		for (int i = row_first(v, r); i <= row_last(v, r); i++) {
			v->shown[i] = 1;
			v->bx[i] = x;
			v->by[i] = y + (rh - v->zoom * rot_h(v, i)) / 2;
			x += v->zoom * rot_w(v, i) + v->gap_x;
		}
		y += rh + (r < last ? v->gap_y : 0);
	}
	v->cw = content_w + v->border_l + v->border_r;
	v->ch = y + v->border_b;
	v->ax = v->w > v->cw ? (v->halign < 0 ? 0 : v->halign > 0 ? v->w - v->cw : (v->w - v->cw) / 2) : 0;
	v->ay = v->h > v->ch ? (v->valign < 0 ? 0 : v->valign > 0 ? v->h - v->ch : (v->h - v->ch) / 2) : 0;
	clamp_scroll(v);
	request_render(v);
}

/* In the continuous modes the current page is the one that shows the most of itself. */
static void follow_scroll(View *v)
{
	clamp_scroll(v);
	if (!continuous(v) || !doc_pages(v)) return;
	double best = 0; int page = v->cur;
	double x0 = v->hpos - v->ax, y0 = v->vpos - v->ay;
	for (int i = 0; i < doc_pages(v); i++) {
		double w = MIN(x0 + v->w, v->bx[i] + v->zoom * rot_w(v, i)) - MAX(x0, v->bx[i]);
		double h = MIN(y0 + v->h, v->by[i] + v->zoom * rot_h(v, i)) - MAX(y0, v->by[i]);
		if (w > 0 && h > 0 && w * h > best) { best = w * h; page = i + 1; }
	}
	set_cur(v, page);
	v->dirty = 1;
}

static int goto_page(View *v, int page)
{
	if (page < 1 || page > doc_pages(v)) return 0;
	set_cur(v, page);
	layout(v);
	if (continuous(v)) v->vpos = v->by[page - 1] - MIN(v->gap_y, v->border_t);
	clamp_scroll(v);
	return 1;
}

/* page: a page number, or anything outside the document for the current page */
static int page_or_cur(View *v, int page) { return page >= 1 && page <= doc_pages(v) ? page : v->cur; }

static void page_to_canvas(View *v, int page, double x, double y, double *cx, double *cy)
{
	int i = page - 1;
	double W = v->doc->pw[i], Hh = v->doc->ph[i], u = x, d = Hh - y, X, Y;
	switch (v->rot) {
	case 0: X = u; Y = d; break;
	case 1: X = Hh - d; Y = u; break;
	case 2: X = W - u; Y = Hh - d; break;
	default: X = d; Y = W - u; break;
	}
	*cx = v->bx[i] + v->zoom * X;
	*cy = v->by[i] + v->zoom * Y;
}

static void canvas_to_page(View *v, int page, double cx, double cy, double *x, double *y)
{
	int i = page - 1;
	double W = v->doc->pw[i], Hh = v->doc->ph[i], X = (cx - v->bx[i]) / v->zoom, Y = (cy - v->by[i]) / v->zoom, u, d;
	switch (v->rot) {
	case 0: u = X; d = Y; break;
	case 1: u = Y; d = Hh - X; break;
	case 2: u = W - X; d = Hh - Y; break;
	default: u = W - Y; d = X; break;
	}
	*x = u;
	*y = Hh - d;
}

static void screen_to_canvas(View *v, double x, double y, double *cx, double *cy) { *cx = x + v->hpos - v->ax; *cy = y + v->vpos - v->ay; }
static void canvas_to_screen(View *v, double cx, double cy, double *x, double *y) { *x = cx - v->hpos + v->ax; *y = cy - v->vpos + v->ay; }

static int page_at_canvas(View *v, double cx, double cy)
{
	for (int i = 0; i < doc_pages(v); i++)
		if (v->shown[i] && cx >= v->bx[i] && cx <= v->bx[i] + v->zoom * rot_w(v, i)
		    && cy >= v->by[i] && cy <= v->by[i] + v->zoom * rot_h(v, i)) return i + 1;
	return 0;
}

/* The shown page nearest to a canvas point. */
static int page_near_canvas(View *v, double cx, double cy)
{
	int best = 0; double dist = INFINITY;
	for (int i = 0; i < doc_pages(v); i++) {
		if (!v->shown[i]) continue;
		double dx = MAX(0, MAX(v->bx[i] - cx, cx - v->bx[i] - v->zoom * rot_w(v, i)));
		double dy = MAX(0, MAX(v->by[i] - cy, cy - v->by[i] - v->zoom * rot_h(v, i)));
		if (dx * dx + dy * dy < dist) { dist = dx * dx + dy * dy; best = i + 1; }
	}
	return best;
}

/* Scrolls so that the page area (page space) is in view, centred where it fits. */
static int show_area(View *v, int page, double x1, double y1, double x2, double y2)
{
	if (page < 1 || page > doc_pages(v)) return 0;
	if (!v->shown[page - 1]) goto_page(v, page);
	double ax, ay, bx, by;
	page_to_canvas(v, page, x1, y1, &ax, &ay);
	page_to_canvas(v, page, x2, y2, &bx, &by);
	double l = MIN(ax, bx), t = MIN(ay, by), r = MAX(ax, bx), b = MAX(ay, by);
	v->hpos = r - l <= v->w ? (l + r - v->w) / 2 : l;
	v->vpos = b - t <= v->h ? (t + b - v->h) / 2 : t;
	follow_scroll(v);
	return 1;
}

/* Sets the zoom keeping the document point under the screen point (sx, sy) in place. */
static int zoom_about(View *v, double zoom, double sx, double sy)
{
	if (!(zoom > 0) || !doc_pages(v)) return 0;
	double cx, cy, px, py;
	screen_to_canvas(v, sx, sy, &cx, &cy);
	int page = page_near_canvas(v, cx, cy);
	canvas_to_page(v, page, cx, cy, &px, &py);
	v->view_mode = ZOOM;
	v->zoom = zoom;
	layout(v);
	page_to_canvas(v, page, px, py, &cx, &cy);
	v->hpos = cx + v->ax - sx;
	v->vpos = cy + v->ay - sy;
	follow_scroll(v);
	return 1;
}

static void clear_selection(View *v)
{
	for (int i = 0; i < doc_pages(v) && v->sel; i++) { g_free(v->sel[i]); v->sel[i] = NULL; }
	v->dirty = 1;
}

/* Marks characters [from, to) of page i as selected; returns how many there were. */
static int select_chars(View *v, int i, int from, int to)
{
	PageText *t = page_text(v->doc, i);
	from = MAX(from, 0); to = MIN(to, t->n);
	if (from >= to) return 0;
	if (!v->sel[i]) v->sel[i] = g_new0(char, t->n);
	memset(v->sel[i] + from, 1, to - from);
	v->dirty = 1;
	return to - from;
}

static void stop_thumbs(View *v);

JNIEXPORT jlongArray JNICALL CTRL(PDFViewCtrlCreate)(JNIEnv *env, jobject self, jobject callback)
{
	View *v = g_new0(View, 1);
	v->rd = g_new0(RenderData, 1);
	v->zoom = 1; v->view_mode = FIT_WIDTH; v->pres_mode = SINGLE_CONT; v->cur = 1;
	v->gap_x = v->gap_y = v->border_l = v->border_r = v->border_t = v->border_b = 10;
	v->page_color = 0xFFFFFFFF; v->bg_color = 0xFFA0A0A0;
	v->antialias = v->smoothing = v->draw_annots = 1; v->gamma = 1;
	v->handles = g_ptr_array_new_with_free_func(g_free);
	pthread_mutex_init(&v->tm, NULL); pthread_cond_init(&v->tc, NULL);
	v->thumb_size = 128; v->thumb_annots = 1;
	jlongArray a = (*env)->NewLongArray(env, 2);
	jlong h[2] = { (jlong)(intptr_t)v, (jlong)(intptr_t)v->rd };
	(*env)->SetLongArrayRegion(env, a, 0, 2, h);
	return a;
}
JNIEXPORT jlongArray JNICALL Java_soldebex_PDF_PDFView_PDFViewCreate(JNIEnv *env, jobject self, jobject callback)
{
	return CTRL(PDFViewCtrlCreate)(env, self, callback);
}

JNIEXPORT void JNICALL CTRL(Destroy)(JNIEnv *env, jclass c, jlong impl)
{
	View *v = H(View, impl);
	stop_thumbs(v);
	clear_selection(v);
	g_free(v->sel); g_free(v->bx); g_free(v->by); g_free(v->shown); g_free(v->layers);
	g_ptr_array_free(v->handles, TRUE);
	g_free(v);
}
BOTH(Destroy)

static void free_cb(JNIEnv *env, Cb *cb)
{
	if (!cb) return;
	(*env)->DeleteGlobalRef(env, cb->proc);
	if (cb->data) (*env)->DeleteGlobalRef(env, cb->data);
	g_free(cb);
}

JNIEXPORT void JNICALL CTRL(DestroyRenderData)(JNIEnv *env, jclass c, jlong rd, jlong err, jlong page, jlong find, jlong thumb, jlong render)
{
	free_cb(env, H(Cb, err)); free_cb(env, H(Cb, page)); free_cb(env, H(Cb, find)); free_cb(env, H(Cb, render));
	g_free(H(RenderData, rd));
}
JNIEXPORT void JNICALL Java_soldebex_PDF_PDFView_DestroyRenderData(JNIEnv *env, jclass c, jlong rd, jlong err, jlong page)
{
	CTRL(DestroyRenderData)(env, c, rd, err, page, 0, 0, 0);
}

JNIEXPORT void JNICALL CTRL(DestroyFindTextData)(JNIEnv *env, jclass c, jlong find) { free_cb(env, H(Cb, find)); }

JNIEXPORT void JNICALL CTRL(SetDoc)(JNIEnv *env, jclass c, jlong impl, jlong doc)
{
	View *v = H(View, impl);
	clear_selection(v);
	v->doc = H(Doc, doc);
	int n = doc_pages(v);
	v->bx = g_renew(double, v->bx, n); v->by = g_renew(double, v->by, n);
	v->shown = g_renew(char, v->shown, n);
	g_free(v->sel); v->sel = g_new0(char *, n);
	g_free(v->layers); v->layers = NULL;
	v->cur = 1; v->hpos = v->vpos = 0;
	layout(v);
}
BOTH(SetDoc)

JNIEXPORT void JNICALL CTRL(OnSize)(JNIEnv *env, jclass c, jlong impl, jint w, jint h, jint stride, jboolean update)
{
	View *v = H(View, impl);
	v->w = w; v->h = h;
	layout(v);
	follow_scroll(v);
}
JNIEXPORT void JNICALL Java_soldebex_PDF_PDFView_OnSize(JNIEnv *env, jclass c, jlong impl, jint w, jint h, jint stride)
{
	CTRL(OnSize)(env, c, impl, w, h, stride, JNI_TRUE);
}

/* ---- drawing ------------------------------------------------------------------------------- */

static void page_matrix(View *v, int i, cairo_t *cr)
{
	double W = v->doc->pw[i], Hh = v->doc->ph[i];
	cairo_matrix_t m;
	switch (v->rot) {
	case 0: cairo_matrix_init(&m, 1, 0, 0, 1, 0, 0); break;
	case 1: cairo_matrix_init(&m, 0, 1, -1, 0, Hh, 0); break;
	case 2: cairo_matrix_init(&m, -1, 0, 0, -1, W, Hh); break;
	default: cairo_matrix_init(&m, 0, -1, 1, 0, 0, W); break;
	}
	cairo_scale(cr, v->zoom, v->zoom);
	cairo_transform(cr, &m);
}

static void set_rgb(cairo_t *cr, guint32 c)
{
	cairo_set_source_rgba(cr, (c >> 16 & 255) / 255.0, (c >> 8 & 255) / 255.0, (c & 255) / 255.0, (c >> 24) / 255.0);
}

static void apply_layers(Doc *d, const char *state)
{
	for (guint i = 0; i < d->layers->len; i++) {
		PopplerLayer *l = d->layers->pdata[i];
		if (state[i] != poppler_layer_is_visible(l)) state[i] ? poppler_layer_show(l) : poppler_layer_hide(l);
	}
}

static void render_page(PopplerPage *p, cairo_t *cr, int annots)
{
	if (annots) poppler_page_render(p, cr);
	else poppler_page_render_for_printing_with_options(p, cr, POPPLER_PRINT_DOCUMENT);
}

static void draw_page(View *v, cairo_t *cr, int i, guint32 *px, int stride)
{
	double sx, sy, dw = v->zoom * rot_w(v, i), dh = v->zoom * rot_h(v, i);
	canvas_to_screen(v, v->bx[i], v->by[i], &sx, &sy);
	if (sx >= v->w || sy >= v->h || sx + dw <= 0 || sy + dh <= 0) return;
	cairo_save(cr);
	cairo_rectangle(cr, sx, sy, dw, dh);
	cairo_clip(cr);
	set_rgb(cr, v->page_color);
	cairo_paint(cr);
	if (v->grid) {
		cairo_set_source_rgb(cr, 0.8, 0.8, 0.8);
		for (int gy = 0; gy * 8 < dh; gy++)
			for (int gx = gy & 1; gx * 8 < dw; gx += 2) cairo_rectangle(cr, sx + gx * 8, sy + gy * 8, 8, 8);
		cairo_fill(cr);
	}
	cairo_translate(cr, sx, sy);
	page_matrix(v, i, cr);
	PopplerPage *p = poppler_document_get_page(v->doc->pd, i);
	if (!p) {
		cairo_restore(cr);
		char msg[64];
		snprintf(msg, sizeof msg, "Page %d could not be loaded", i + 1);
		if (v->rd && v->rd->err) call_cb(v->rd->err, "(Ljava/lang/String;Ljava/lang/Object;)V", (*env_now())->NewStringUTF(env_now(), msg), v->rd->err->data);
		return;
	}
	render_page(p, cr, v->draw_annots);
	if (v->highlight_fields) {
		GList *map = poppler_page_get_form_field_mapping(p);
		for (GList *l = map; l; l = l->next) {
			PopplerRectangle *a = &((PopplerFormFieldMapping *)l->data)->area;
			cairo_rectangle(cr, a->x1, v->doc->ph[i] - a->y2, a->x2 - a->x1, a->y2 - a->y1);
		}
		poppler_page_free_form_field_mapping(map);
		cairo_set_source_rgba(cr, 0.2, 0.4, 1, 0.25);
		cairo_fill(cr);
	}
	if (v->sel[i]) {
		PageText *t = page_text(v->doc, i);
		for (int k = 0; k < t->n; k++)
			if (v->sel[i][k]) cairo_rectangle(cr, t->r[k].x1, t->r[k].y1, t->r[k].x2 - t->r[k].x1, t->r[k].y2 - t->r[k].y1);
		cairo_set_source_rgba(cr, 0.1, 0.4, 1, 0.35);
		cairo_fill(cr);
	}
	g_object_unref(p);
	cairo_restore(cr);
	if (v->gamma != 1) {
		cairo_surface_flush(cairo_get_target(cr));
		for (int y = MAX(0, (int)sy); y < MIN(v->h, (int)(sy + dh)); y++)
			for (int x = MAX(0, (int)sx); x < MIN(v->w, (int)(sx + dw)); x++) {
				guint32 c = px[y * stride + x], o = c & 0xFF000000;
				for (int s = 0; s < 24; s += 8) o |= (guint32)(255 * pow((c >> s & 255) / 255.0, 1 / v->gamma) + 0.5) << s;
				px[y * stride + x] = o;
			}
		cairo_surface_mark_dirty(cairo_get_target(cr));
	}
	if (v->page_border) {
		cairo_set_source_rgb(cr, 0.2, 0.2, 0.2);
		cairo_set_line_width(cr, 1);
		cairo_rectangle(cr, floor(sx) - 0.5, floor(sy) - 0.5, ceil(dw) + 1, ceil(dh) + 1);
		cairo_stroke(cr);
	}
}

/* Draws the view at its scroll position into out (w * h ARGB ints). */
static void render(JNIEnv *env, View *v, jintArray out)
{
	if (v->w <= 0 || v->h <= 0) return;
	cairo_surface_t *s = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, v->w, v->h);
	guint32 *px = (guint32 *)cairo_image_surface_get_data(s);
	int stride = cairo_image_surface_get_stride(s) / 4;
	cairo_t *cr = cairo_create(s);
	set_rgb(cr, v->bg_color);
	cairo_set_operator(cr, CAIRO_OPERATOR_SOURCE);
	cairo_paint(cr);
	cairo_set_operator(cr, CAIRO_OPERATOR_OVER);
	if (!v->antialias) {
		cairo_set_antialias(cr, CAIRO_ANTIALIAS_NONE);
		cairo_font_options_t *fo = cairo_font_options_create();
		cairo_font_options_set_antialias(fo, CAIRO_ANTIALIAS_NONE);
		cairo_set_font_options(cr, fo);
		cairo_font_options_destroy(fo);
	}
	if (v->doc) apply_layers(v->doc, v->layers ? v->layers : v->doc->layer_default);
	for (int i = 0; i < doc_pages(v); i++)
		if (v->shown[i]) draw_page(v, cr, i, px, stride);
	cairo_destroy(cr);
	cairo_surface_flush(s);
	if (v->postprocess == 1)
		for (int k = 0; k < v->h * stride; k++) px[k] ^= 0x00FFFFFF;
	jsize len = (*env)->GetArrayLength(env, out);
	for (int y = 0; y < v->h && (y + 1) * v->w <= len; y++)
		(*env)->SetIntArrayRegion(env, out, y * v->w, v->w, (jint *)(px + y * stride));
	cairo_surface_destroy(s);
	v->dirty = 0;
}

JNIEXPORT void JNICALL CTRL(GetBuffer)(JNIEnv *env, jclass c, jlong impl, jintArray data) { render(env, H(View, impl), data); }

JNIEXPORT void JNICALL Java_soldebex_PDF_PDFView_UpdateData(JNIEnv *env, jclass c, jlong impl, jintArray data, jint x, jint y)
{
	View *v = H(View, impl);
	v->hpos = x; v->vpos = y;
	follow_scroll(v);
	render(env, v, data);
}

/* ---- pages, zoom, modes, scrolling ---------------------------------------------------------- */

JNIEXPORT jint JNICALL CTRL(GetPagesCount)(JNIEnv *env, jclass c, jlong impl) { return doc_pages(H(View, impl)); }
BOTH(GetPagesCount)
JNIEXPORT jint JNICALL CTRL(GetCurrentPage)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->cur; }
BOTH(GetCurrentPage)
JNIEXPORT jboolean JNICALL CTRL(SetCurrentPage)(JNIEnv *env, jclass c, jlong impl, jint page) { return goto_page(H(View, impl), page); }
BOTH(SetCurrentPage)
JNIEXPORT jboolean JNICALL CTRL(GotoFirstPage)(JNIEnv *env, jclass c, jlong impl) { return goto_page(H(View, impl), 1); }
BOTH(GotoFirstPage)
JNIEXPORT jboolean JNICALL CTRL(GotoLastPage)(JNIEnv *env, jclass c, jlong impl) { return goto_page(H(View, impl), doc_pages(H(View, impl))); }
BOTH(GotoLastPage)

/* Next and previous step by a row: one page, or a facing pair. */
JNIEXPORT jboolean JNICALL CTRL(GotoNextPage)(JNIEnv *env, jclass c, jlong impl)
{
	View *v = H(View, impl);
	int r = row_of(v, v->cur - 1) + 1;
	return r < row_count(v) && goto_page(v, row_first(v, r) + 1);
}
BOTH(GotoNextPage)
JNIEXPORT jboolean JNICALL CTRL(GotoPreviousPage)(JNIEnv *env, jclass c, jlong impl)
{
	View *v = H(View, impl);
	int r = row_of(v, v->cur - 1) - 1;
	return doc_pages(v) && r >= 0 && goto_page(v, row_first(v, r) + 1);
}
BOTH(GotoPreviousPage)

JNIEXPORT jdouble JNICALL CTRL(GetZoom)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->zoom; }
BOTH(GetZoom)

/* Zooms about the centre of the view. */
JNIEXPORT jboolean JNICALL CTRL(SetZoom__JDZ)(JNIEnv *env, jclass c, jlong impl, jdouble zoom, jboolean is_final)
{
	View *v = H(View, impl);
	return zoom_about(v, zoom, v->w / 2.0, v->h / 2.0);
}
JNIEXPORT jboolean JNICALL Java_soldebex_PDF_PDFView_SetZoom__JD(JNIEnv *env, jclass c, jlong impl, jdouble zoom)
{
	return CTRL(SetZoom__JDZ)(env, c, impl, zoom, JNI_TRUE);
}

/* Sets the zoom and scrolls so that page_offset pixels down page page_num are at the top. */
JNIEXPORT jboolean JNICALL CTRL(SetZoom__JIIDZ)(JNIEnv *env, jclass c, jlong impl, jint page, jint offset, jdouble zoom, jboolean is_final)
{
	View *v = H(View, impl);
	if (!(zoom > 0) || page < 1 || page > doc_pages(v)) return 0;
	v->view_mode = ZOOM;
	v->zoom = zoom;
	goto_page(v, page);
	v->vpos = v->by[page - 1] + offset;
	follow_scroll(v);
	return 1;
}

/* Zooms by factor about the screen point (x, y), which stays put. */
JNIEXPORT jboolean JNICALL Java_soldebex_PDF_PDFView_SetZoom__JIID(JNIEnv *env, jclass c, jlong impl, jint x, jint y, jdouble factor)
{
	View *v = H(View, impl);
	return zoom_about(v, v->zoom * factor, x, y);
}

/* Smart zoom for taps on a page: no taps fit the whole page in the view, one tap fits its width,
 * and each further tap doubles that zoom; the page's top is brought into view. */
JNIEXPORT jboolean JNICALL CTRL(SmartZoom)(JNIEnv *env, jclass c, jlong impl, jint page, jint taps)
{
	View *v = H(View, impl);
	if (page < 1 || page > doc_pages(v)) return 0;
	v->view_mode = taps > 0 ? FIT_WIDTH : FIT_PAGE;
	set_cur(v, page);
	layout(v);
	if (taps > 1) {
		v->view_mode = ZOOM;
		v->zoom *= pow(2, taps - 1);
	}
	return goto_page(v, page);
}

JNIEXPORT void JNICALL CTRL(SetPageViewMode)(JNIEnv *env, jclass c, jlong impl, jint mode)
{
	View *v = H(View, impl);
	if (mode < FIT_PAGE || mode > ZOOM) return;
	v->view_mode = mode;
	goto_page(v, v->cur);
}
BOTH(SetPageViewMode)
JNIEXPORT jint JNICALL CTRL(GetPageViewMode)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->view_mode; }
BOTH(GetPageViewMode)

JNIEXPORT void JNICALL CTRL(SetPagePresentationMode)(JNIEnv *env, jclass c, jlong impl, jint mode)
{
	View *v = H(View, impl);
	if (mode < SINGLE || mode > FACING_CONT_COVER) return;
	v->pres_mode = mode;
	goto_page(v, v->cur);
}
BOTH(SetPagePresentationMode)
JNIEXPORT jint JNICALL CTRL(GetPagePresentationMode)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->pres_mode; }
BOTH(GetPagePresentationMode)

static void rotate(View *v, int quarter)
{
	v->rot = (v->rot + quarter) & 3;
	goto_page(v, v->cur);
}
JNIEXPORT void JNICALL CTRL(RotateClockwise)(JNIEnv *env, jclass c, jlong impl) { rotate(H(View, impl), 1); }
BOTH(RotateClockwise)
JNIEXPORT void JNICALL CTRL(RotateCounterClockwise)(JNIEnv *env, jclass c, jlong impl) { rotate(H(View, impl), 3); }
BOTH(RotateCounterClockwise)
/* The rotation as 0, 1, 2 or 3 quarter turns clockwise. */
JNIEXPORT jint JNICALL CTRL(GetRotation)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->rot; }
BOTH(GetRotation)

JNIEXPORT jdouble JNICALL CTRL(GetCanvasWidth)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->cw; }
BOTH(GetCanvasWidth)
JNIEXPORT jdouble JNICALL CTRL(GetCanvasHeight)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->ch; }
BOTH(GetCanvasHeight)
JNIEXPORT jdouble JNICALL CTRL(GetHScrollPos)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->hpos; }
BOTH(GetHScrollPos)
JNIEXPORT jdouble JNICALL CTRL(GetVScrollPos)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->vpos; }
BOTH(GetVScrollPos)
JNIEXPORT void JNICALL CTRL(SetHScrollPos)(JNIEnv *env, jclass c, jlong impl, jdouble pos) { H(View, impl)->hpos = pos; follow_scroll(H(View, impl)); }
BOTH(SetHScrollPos)
JNIEXPORT void JNICALL CTRL(SetVScrollPos)(JNIEnv *env, jclass c, jlong impl, jdouble pos) { H(View, impl)->vpos = pos; follow_scroll(H(View, impl)); }
BOTH(SetVScrollPos)
JNIEXPORT void JNICALL CTRL(OnScroll)(JNIEnv *env, jclass c, jlong impl, jint dx, jint dy, jboolean repaint)
{
	View *v = H(View, impl);
	v->hpos += dx; v->vpos += dy;
	follow_scroll(v);
}
JNIEXPORT void JNICALL Java_soldebex_PDF_PDFView_OnScroll(JNIEnv *env, jclass c, jlong impl, jint dx, jint dy)
{
	CTRL(OnScroll)(env, c, impl, dx, dy, JNI_TRUE);
}

JNIEXPORT jboolean JNICALL CTRL(ShowRect)(JNIEnv *env, jclass c, jlong impl, jint page, jlong rect)
{
	Area *a = H(Area, rect);
	return show_area(H(View, impl), page, a->x1, a->y1, a->x2, a->y2);
}
BOTH(ShowRect)

/* ---- coordinates ----------------------------------------------------------------------------- */

static jdoubleArray point(JNIEnv *env, double x, double y)
{
	jdoubleArray a = (*env)->NewDoubleArray(env, 2);
	double p[2] = { x, y };
	(*env)->SetDoubleArrayRegion(env, a, 0, 2, p);
	return a;
}

/* "Screen" is the view's own pixels: canvas point minus the scroll position, plus the offset
 * that aligns a canvas smaller than the view. Page space is the page's PDF space, y upwards. */
JNIEXPORT jdoubleArray JNICALL CTRL(ConvScreenPtToCanvasPt)(JNIEnv *env, jclass c, jlong impl, jdouble x, jdouble y)
{
	double cx, cy;
	screen_to_canvas(H(View, impl), x, y, &cx, &cy);
	return point(env, cx, cy);
}
BOTH(ConvScreenPtToCanvasPt)
JNIEXPORT jdoubleArray JNICALL CTRL(ConvCanvasPtToScreenPt)(JNIEnv *env, jclass c, jlong impl, jdouble x, jdouble y)
{
	double sx, sy;
	canvas_to_screen(H(View, impl), x, y, &sx, &sy);
	return point(env, sx, sy);
}
BOTH(ConvCanvasPtToScreenPt)
JNIEXPORT jdoubleArray JNICALL CTRL(ConvCanvasPtToPagePt)(JNIEnv *env, jclass c, jlong impl, jdouble x, jdouble y, jint page)
{
	View *v = H(View, impl);
	double px = x, py = y;
	if (doc_pages(v)) canvas_to_page(v, page_or_cur(v, page), x, y, &px, &py);
	return point(env, px, py);
}
BOTH(ConvCanvasPtToPagePt)
JNIEXPORT jdoubleArray JNICALL CTRL(ConvPagePtToCanvasPt)(JNIEnv *env, jclass c, jlong impl, jdouble x, jdouble y, jint page)
{
	View *v = H(View, impl);
	double cx = x, cy = y;
	if (doc_pages(v)) page_to_canvas(v, page_or_cur(v, page), x, y, &cx, &cy);
	return point(env, cx, cy);
}
BOTH(ConvPagePtToCanvasPt)
JNIEXPORT jdoubleArray JNICALL CTRL(ConvScreenPtToPagePt)(JNIEnv *env, jclass c, jlong impl, jdouble x, jdouble y, jint page)
{
	double cx, cy;
	screen_to_canvas(H(View, impl), x, y, &cx, &cy);
	return CTRL(ConvCanvasPtToPagePt)(env, c, impl, cx, cy, page);
}
BOTH(ConvScreenPtToPagePt)
JNIEXPORT jdoubleArray JNICALL CTRL(ConvPagePtToScreenPt)(JNIEnv *env, jclass c, jlong impl, jdouble x, jdouble y, jint page)
{
	View *v = H(View, impl);
	double cx = x, cy = y, sx, sy;
	if (doc_pages(v)) page_to_canvas(v, page_or_cur(v, page), x, y, &cx, &cy);
	canvas_to_screen(v, cx, cy, &sx, &sy);
	return point(env, sx, sy);
}
BOTH(ConvPagePtToScreenPt)

/* The page under a screen point, or 0 where there is none. */
JNIEXPORT jint JNICALL CTRL(GetPageNumberFromScreenPt)(JNIEnv *env, jclass c, jlong impl, jdouble x, jdouble y)
{
	View *v = H(View, impl);
	double cx, cy;
	screen_to_canvas(v, x, y, &cx, &cy);
	return page_at_canvas(v, cx, cy);
}
BOTH(GetPageNumberFromScreenPt)

/* The matrix from page space to canvas space, valid until the view is destroyed. */
JNIEXPORT jlong JNICALL CTRL(GetDeviceTransform)(JNIEnv *env, jclass c, jlong impl, jint page)
{
	View *v = H(View, impl);
	double *m = g_new0(double, 6), ox, oy, xx, xy, yx, yy;
	m[0] = m[3] = 1;
	if (doc_pages(v)) {
		page = page_or_cur(v, page);
		page_to_canvas(v, page, 0, 0, &ox, &oy);
		page_to_canvas(v, page, 1, 0, &xx, &xy);
		page_to_canvas(v, page, 0, 1, &yx, &yy);
		double r[6] = { xx - ox, xy - oy, yx - ox, yy - oy, ox, oy };
		memcpy(m, r, sizeof r);
	}
	g_ptr_array_add(v->handles, m);
	return (jlong)(intptr_t)m;
}
BOTH(GetDeviceTransform)

/* ---- callbacks ------------------------------------------------------------------------------- */

static void call_cb(Cb *cb, const char *sig, ...)
{
	JNIEnv *env = env_now();
	va_list args;
	va_start(args, sig);
	(*env)->CallVoidMethodV(env, cb->proc, cb->mid, args);
	va_end(args);
}

static Cb *new_cb(JNIEnv *env, jobject proc, jobject data, const char *name, const char *sig)
{
	Cb *cb = g_new0(Cb, 1);
	cb->proc = (*env)->NewGlobalRef(env, proc);
	cb->data = data ? (*env)->NewGlobalRef(env, data) : NULL;
	cb->mid = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, proc), name, sig);
	return cb;
}

/* The view gives up a callback that a newer one replaces; the caller then holds only the new handle. */
static jlong set_cb(JNIEnv *env, Cb **slot, Cb *cb)
{
	free_cb(env, *slot);
	return (jlong)(intptr_t)(*slot = cb);
}

JNIEXPORT jlong JNICALL CTRL(SetErrorReportProc)(JNIEnv *env, jclass c, jlong impl, jobject proc, jobject data)
{
	return set_cb(env, &H(View, impl)->rd->err, new_cb(env, proc, data, "reportError", "(Ljava/lang/String;Ljava/lang/Object;)V"));
}
BOTH(SetErrorReportProc)
JNIEXPORT jlong JNICALL CTRL(SetCurrentPageProc)(JNIEnv *env, jclass c, jlong impl, jobject proc, jobject data)
{
	return set_cb(env, &H(View, impl)->rd->page, new_cb(env, proc, data, "reportCurrentPage", "(IILjava/lang/Object;)V"));
}
BOTH(SetCurrentPageProc)
JNIEXPORT jlong JNICALL CTRL(SetRequestRenderInWorkerThreadProc)(JNIEnv *env, jclass c, jlong impl, jobject proc, jobject data)
{
	return set_cb(env, &H(View, impl)->rd->render, new_cb(env, proc, data, "onRequestRenderInWorkerThreadProc", "(Ljava/lang/Object;)V"));
}
/* The caller frees the previous find handler itself (DestroyFindTextData). */
JNIEXPORT jlong JNICALL CTRL(SetFindTextHandler)(JNIEnv *env, jclass c, jlong impl, jobject proc, jobject data)
{
	Cb *cb = new_cb(env, proc, data, "nativeHandleFindText", "(ZJLjava/lang/Object;)V");
	return (jlong)(intptr_t)(H(View, impl)->rd->find = cb);
}

/* ---- thumbnails ------------------------------------------------------------------------------ */

static void *thumb_worker(void *arg)
{
	View *v = arg;
	JNIEnv *env;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	PopplerDocument *pd = poppler_document_new_from_file(v->doc->uri, NULL, NULL);
	jclass handler_class = (*env)->FindClass(env, "soldebex/PDF/ThumbAsyncHandler");
	jmethodID mid = (*env)->GetMethodID(env, handler_class, "thumbAsyncHandlerProc", "(IZLjava/lang/Object;IILjava/lang/Object;)V");
	pthread_mutex_lock(&v->tm);
	while (!v->thumb_stop) {
		ThumbReq *q = g_queue_pop_head(&v->thumbs);
		if (!q) { pthread_cond_wait(&v->tc, &v->tm); continue; }
		int size = v->thumb_size, annots = v->thumb_annots;
		pthread_mutex_unlock(&v->tm);
		PopplerPage *p = pd && q->page >= 1 && q->page <= poppler_document_get_n_pages(pd) ? poppler_document_get_page(pd, q->page - 1) : NULL;
		jintArray buf = NULL;
		int w = 0, h = 0;
		if (p) {
			double pw, ph;
			poppler_page_get_size(p, &pw, &ph);
			double z = size / MAX(pw, ph);
			w = MAX(1, (int)(pw * z + 0.5)); h = MAX(1, (int)(ph * z + 0.5));
			cairo_surface_t *s = cairo_image_surface_create(CAIRO_FORMAT_ARGB32, w, h);
			cairo_t *cr = cairo_create(s);
			cairo_set_source_rgb(cr, 1, 1, 1);
			cairo_paint(cr);
			cairo_scale(cr, z, z);
			render_page(p, cr, annots);
			cairo_destroy(cr);
			cairo_surface_flush(s);
			buf = (*env)->NewIntArray(env, w * h);
			for (int y = 0; y < h; y++)
				(*env)->SetIntArrayRegion(env, buf, y * w, w, (jint *)(cairo_image_surface_get_data(s) + y * cairo_image_surface_get_stride(s)));
			cairo_surface_destroy(s);
			g_object_unref(p);
		}
		(*env)->CallVoidMethod(env, q->handler, mid, q->page, p != NULL, buf, w, h, q->data);
		(*env)->ExceptionClear(env);
		if (buf) (*env)->DeleteLocalRef(env, buf);
		(*env)->DeleteGlobalRef(env, q->handler);
		if (q->data) (*env)->DeleteGlobalRef(env, q->data);
		g_free(q);
		pthread_mutex_lock(&v->tm);
	}
	pthread_mutex_unlock(&v->tm);
	if (pd) g_object_unref(pd);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

static void drop_thumbs(JNIEnv *env, View *v)
{
	ThumbReq *q;
	while ((q = g_queue_pop_head(&v->thumbs))) {
		(*env)->DeleteGlobalRef(env, q->handler);
		if (q->data) (*env)->DeleteGlobalRef(env, q->data);
		g_free(q);
	}
}

static void stop_thumbs(View *v)
{
	if (!v->has_worker) return;
	pthread_mutex_lock(&v->tm);
	v->thumb_stop = 1;
	drop_thumbs(env_now(), v);
	pthread_cond_signal(&v->tc);
	pthread_mutex_unlock(&v->tm);
	pthread_join(v->worker, NULL);
	v->has_worker = 0;
}

/* The thumbnail's longer side is size pixels; the other settings are the real engine's cache's. */
JNIEXPORT void JNICALL CTRL(SetupThumbnails)(JNIEnv *env, jclass c, jlong impl, jboolean caching, jboolean annots, jboolean fields, jint size, jlong max_pages, jdouble max_space)
{
	View *v = H(View, impl);
	pthread_mutex_lock(&v->tm);
	v->thumb_size = size > 0 ? size : 128;
	v->thumb_annots = annots;
	pthread_mutex_unlock(&v->tm);
}

JNIEXPORT void JNICALL CTRL(GetThumbAsync)(JNIEnv *env, jclass c, jlong impl, jlong page, jobject handler, jobject data)
{
	View *v = H(View, impl);
	if (!v->doc) return;
	ThumbReq *q = g_new0(ThumbReq, 1);
	q->page = page;
	q->handler = (*env)->NewGlobalRef(env, handler);
	q->data = data ? (*env)->NewGlobalRef(env, data) : NULL;
	pthread_mutex_lock(&v->tm);
	if (!v->has_worker) {
		v->thumb_stop = 0;
		v->has_worker = !pthread_create(&v->worker, NULL, thumb_worker, v);
	}
	g_queue_push_tail(&v->thumbs, q);
	pthread_cond_signal(&v->tc);
	pthread_mutex_unlock(&v->tm);
}

JNIEXPORT void JNICALL CTRL(CancelAllThumbRequests)(JNIEnv *env, jclass c, jlong impl)
{
	View *v = H(View, impl);
	pthread_mutex_lock(&v->tm);
	drop_thumbs(env, v);
	pthread_mutex_unlock(&v->tm);
}

/* ---- display options ------------------------------------------------------------------------- */

static guint32 argb(jbyte a, jbyte r, jbyte g, jbyte b) { return (guint32)(guint8)a << 24 | (guint8)r << 16 | (guint8)g << 8 | (guint8)b; }

#define OPTION(name, field, type) \
	JNIEXPORT void JNICALL CTRL(name)(JNIEnv *env, jclass c, jlong impl, type value) { H(View, impl)->field = value; request_render(H(View, impl)); }
OPTION(SetPageBorderVisibility, page_border, jboolean) BOTH(SetPageBorderVisibility)
OPTION(SetPageTransparencyGrid, grid, jboolean)
OPTION(SetColorPostProcessMode, postprocess, jint)
OPTION(SetAntiAliasing, antialias, jboolean) BOTH(SetAntiAliasing)
OPTION(SetDrawAnnotations, draw_annots, jboolean) BOTH(SetDrawAnnotations)
OPTION(SetHighlightFields, highlight_fields, jboolean)
OPTION(SetGamma, gamma, jdouble) BOTH(SetGamma)
OPTION(SetUrlExtraction, url_extraction, jboolean)
/* Settings of the real rasterizer that the stand-in keeps without drawing differently (poppler
 * picks its own image filters). */
OPTION(SetImageSmoothing, smoothing, jboolean) BOTH(SetImageSmoothing)
OPTION(SetPathHinting, path_hinting, jboolean)
OPTION(SetOverprint, overprint, jint)
OPTION(SetRasterizerType, rasterizer, jint) BOTH(SetRasterizerType)
OPTION(SetCaching, caching, jboolean) BOTH(SetCaching)

JNIEXPORT jint JNICALL CTRL(GetColorPostProcessMode)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->postprocess; }

JNIEXPORT void JNICALL CTRL(SetThinLineAdjustment)(JNIEnv *env, jclass c, jlong impl, jboolean grid_fit, jboolean stroke_adjust)
{
	H(View, impl)->grid_fit = grid_fit;
	H(View, impl)->stroke_adjust = stroke_adjust;
}

JNIEXPORT void JNICALL CTRL(SetProgressiveRendering)(JNIEnv *env, jclass c, jlong rd, jboolean on) { H(RenderData, rd)->progressive = on; }
BOTH(SetProgressiveRendering)

JNIEXPORT void JNICALL CTRL(SetDefaultPageColor)(JNIEnv *env, jclass c, jlong impl, jbyte r, jbyte g, jbyte b)
{
	H(View, impl)->page_color = argb(-1, r, g, b);
	request_render(H(View, impl));
}
BOTH(SetDefaultPageColor)
JNIEXPORT void JNICALL CTRL(SetBackgroundColor)(JNIEnv *env, jclass c, jlong impl, jbyte r, jbyte g, jbyte b, jbyte a)
{
	H(View, impl)->bg_color = argb(a, r, g, b);
	request_render(H(View, impl));
}
JNIEXPORT void JNICALL Java_soldebex_PDF_PDFView_SetBackgroundColor(JNIEnv *env, jclass c, jlong impl, jbyte r, jbyte g, jbyte b)
{
	CTRL(SetBackgroundColor)(env, c, impl, r, g, b, -1);
}

/* Where the canvas is smaller than the view: below 0 left (top), 0 centred, above 0 right (bottom). */
JNIEXPORT void JNICALL CTRL(SetHorizontalAlign)(JNIEnv *env, jclass c, jlong impl, jint align) { H(View, impl)->halign = align; layout(H(View, impl)); }
BOTH(SetHorizontalAlign)
JNIEXPORT void JNICALL CTRL(SetVerticalAlign)(JNIEnv *env, jclass c, jlong impl, jint align) { H(View, impl)->valign = align; layout(H(View, impl)); }
BOTH(SetVerticalAlign)

/* Spacing between pages, and borders around the canvas. */
JNIEXPORT void JNICALL CTRL(SetPageSpacing)(JNIEnv *env, jclass c, jlong impl, jint horiz, jint vert, jint horiz_border, jint vert_border)
{
	View *v = H(View, impl);
	v->gap_x = horiz; v->gap_y = vert;
	v->border_l = v->border_r = horiz_border;
	v->border_t = v->border_b = vert_border;
	layout(v);
}
/* PDFView's spacing is around each page: pages are top + bottom apart vertically, left + right
 * apart horizontally, and the canvas keeps each spacing at its edge. */
JNIEXPORT void JNICALL Java_soldebex_PDF_PDFView_SetPageSpacing(JNIEnv *env, jclass c, jlong impl, jint top, jint bottom, jint left, jint right)
{
	View *v = H(View, impl);
	v->gap_x = left + right; v->gap_y = top + bottom;
	v->border_l = left; v->border_r = right; v->border_t = top; v->border_b = bottom;
	layout(v);
}

/* ---- optional content ------------------------------------------------------------------------ */

/* A context is the state of each of the document's layers: shown or not. */
JNIEXPORT jlong JNICALL CTRL(GetOCGContext)(JNIEnv *env, jclass c, jlong impl)
{
	View *v = H(View, impl);
	if (!v->doc) return 0;
	char *ctx = g_memdup2(v->layers ? v->layers : v->doc->layer_default, v->doc->layers->len + 1);
	g_ptr_array_add(v->handles, ctx);
	return (jlong)(intptr_t)ctx;
}
BOTH(GetOCGContext)
JNIEXPORT void JNICALL CTRL(SetOCGContext)(JNIEnv *env, jclass c, jlong impl, jlong ctx)
{
	View *v = H(View, impl);
	g_free(v->layers);
	v->layers = ctx && v->doc ? g_memdup2(H(char, ctx), v->doc->layers->len + 1) : NULL;
	request_render(v);
}
BOTH(SetOCGContext)

/* ---- redrawing ------------------------------------------------------------------------------- */

/* Drawing happens whole on the next paint, so every update marks the view to be drawn again. */
JNIEXPORT void JNICALL CTRL(Update__JZ)(JNIEnv *env, jclass c, jlong impl, jboolean forced) { request_render(H(View, impl)); }
JNIEXPORT void JNICALL Java_soldebex_PDF_PDFView_Update__J(JNIEnv *env, jclass c, jlong impl) { request_render(H(View, impl)); }
JNIEXPORT void JNICALL CTRL(Update__JJ)(JNIEnv *env, jclass c, jlong impl, jlong rect) { request_render(H(View, impl)); }
BOTH(Update__JJ)
JNIEXPORT void JNICALL CTRL(Update__JJI)(JNIEnv *env, jclass c, jlong impl, jlong annot, jint page) { request_render(H(View, impl)); }
BOTH(Update__JJI)
JNIEXPORT void JNICALL CTRL(UpdateField)(JNIEnv *env, jclass c, jlong impl, jlong field) { request_render(H(View, impl)); }
JNIEXPORT void JNICALL CTRL(InvalidateRect)(JNIEnv *env, jclass c, jlong impl, jlong rect) { request_render(H(View, impl)); }
BOTH(InvalidateRect)
JNIEXPORT void JNICALL CTRL(UpdatePageLayout)(JNIEnv *env, jclass c, jlong impl) { layout(H(View, impl)); }
JNIEXPORT jboolean JNICALL CTRL(IsFinishedRendering)(JNIEnv *env, jclass c, jlong impl, jboolean visual) { return !H(View, impl)->dirty; }
JNIEXPORT jboolean JNICALL Java_soldebex_PDF_PDFView_IsFinishedRendering(JNIEnv *env, jclass c, jlong impl) { return !H(View, impl)->dirty; }
/* Drawing is done within each paint call, so there is never a render in progress to stop. */
JNIEXPORT void JNICALL CTRL(CancelRendering)(JNIEnv *env, jclass c, jlong impl) {}
BOTH(CancelRendering)
JNIEXPORT jint JNICALL CTRL(GetBufferWidth)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->w; }
BOTH(GetBufferWidth)
JNIEXPORT jint JNICALL CTRL(GetBufferHeight)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->h; }
BOTH(GetBufferHeight)
JNIEXPORT jint JNICALL CTRL(GetBufferStride)(JNIEnv *env, jclass c, jlong impl) { return H(View, impl)->w * 4; }
BOTH(GetBufferStride)

/* ---- document locks -------------------------------------------------------------------------- */

/* Waits for the lock until it is free (-1) or ms have passed; returns whether it was taken. */
static int lock_take(Lock *l, int write, int ms)
{
	struct timespec until;
	clock_gettime(CLOCK_REALTIME, &until);
	until.tv_sec += ms / 1000;
	until.tv_nsec += (long)(ms % 1000) * 1000000;
	if (until.tv_nsec >= 1000000000) { until.tv_sec++; until.tv_nsec -= 1000000000; }
	pthread_t self = pthread_self();
	int rc = 0;
	pthread_mutex_lock(&l->m);
	for (;;) {
		int mine = l->writes && pthread_equal(l->owner, self);
		if (mine || (!l->writes && (!write || !l->reads))) break;
		if (ms < 0) pthread_cond_wait(&l->c, &l->m);
		else if ((rc = pthread_cond_timedwait(&l->c, &l->m, &until)) == ETIMEDOUT) break;
	}
	if (rc != ETIMEDOUT) {
		if (write) { l->writes++; l->owner = self; }
		else l->reads++;
	}
	pthread_mutex_unlock(&l->m);
	return rc != ETIMEDOUT;
}

static void lock_release(Lock *l, int write)
{
	pthread_mutex_lock(&l->m);
	if (write && l->writes && pthread_equal(l->owner, pthread_self())) l->writes--;
	else if (!write && l->reads) l->reads--;
	pthread_cond_broadcast(&l->c);
	pthread_mutex_unlock(&l->m);
}

/* The write lock may be taken again by the thread that holds it. */
JNIEXPORT void JNICALL CTRL(DocLock)(JNIEnv *env, jclass c, jlong impl, jboolean recursive) { lock_take(&H(View, impl)->doc->lock, 1, -1); }
JNIEXPORT void JNICALL CTRL(DocUnlock)(JNIEnv *env, jclass c, jlong impl) { lock_release(&H(View, impl)->doc->lock, 1); }
JNIEXPORT jboolean JNICALL CTRL(DocTryLock)(JNIEnv *env, jclass c, jlong impl, jint ms) { return lock_take(&H(View, impl)->doc->lock, 1, MAX(ms, 0)); }
JNIEXPORT void JNICALL CTRL(DocLockRead)(JNIEnv *env, jclass c, jlong impl) { lock_take(&H(View, impl)->doc->lock, 0, -1); }
JNIEXPORT void JNICALL CTRL(DocUnlockRead)(JNIEnv *env, jclass c, jlong impl) { lock_release(&H(View, impl)->doc->lock, 0); }
JNIEXPORT jboolean JNICALL CTRL(DocTryLockRead)(JNIEnv *env, jclass c, jlong impl, jint ms) { return lock_take(&H(View, impl)->doc->lock, 0, MAX(ms, 0)); }

/* ---- StdFile --------------------------------------------------------------------------------- */

typedef struct { FILE *f; char *buf; } StdFile;

JNIEXPORT jlong JNICALL Java_soldebex_Filters_StdFile_StdFileCreate(JNIEnv *env, jclass c, jstring path, jint access, jlong size)
{
	static const char *modes[] = { "rb", "wb", "ab" };
	if (access < 0 || access > 2) { throw_pdfnet(env, "unknown access mode"); return 0; }
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = fopen(p, modes[access]);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!f) { throw_pdfnet(env, strerror(errno)); return 0; }
	StdFile *s = g_new0(StdFile, 1);
	s->f = f;
	if (size > 0) { s->buf = g_malloc(size); setvbuf(f, s->buf, _IOFBF, size); }
	return (jlong)(intptr_t)s;
}

JNIEXPORT jlong JNICALL Java_soldebex_Filters_StdFile_FileSize(JNIEnv *env, jclass c, jlong impl)
{
	struct stat st;
	fflush(H(StdFile, impl)->f);
	if (fstat(fileno(H(StdFile, impl)->f), &st)) { throw_pdfnet(env, strerror(errno)); return 0; }
	return st.st_size;
}

/* ---- text selection -------------------------------------------------------------------------- */

/* A page's selected characters as runs within a line: their boxes and their text. */
typedef struct { int page, nruns; double *quads; char *text; int *runs; } Sel; /* runs: start, length */

static Sel *make_sel(View *v, int page)
{
	Sel *s = g_new0(Sel, 1);
	GString *text = g_string_new("");
	s->page = page;
	if (page >= 1 && page <= doc_pages(v) && v->sel[page - 1]) {
		PageText *t = page_text(v->doc, page - 1);
		char *sel = v->sel[page - 1];
		double Hh = v->doc->ph[page - 1], *q = NULL;
		s->runs = g_new(int, 2 * t->n);
		s->quads = g_new(double, 8 * t->n);
		for (int k = 0, last = -1; k < t->n; k++) {
			if (!sel[k]) continue;
			if (last >= 0 && k > last + 1 && memchr(t->text + t->off[last + 1], '\n', t->off[k] - t->off[last + 1]))
				g_string_append_c(text, '\n');
			g_string_append_len(text, t->text + t->off[k], t->off[k + 1] - t->off[k]);
			last = k;
			if (t->text[t->off[k]] == '\n') continue;
			PopplerRectangle *r = &t->r[k];
			if (k > 0 && sel[k - 1] && t->text[t->off[k - 1]] != '\n' && s->nruns) {
				s->runs[2 * s->nruns - 1]++;
				q[0] = q[6] = MIN(q[0], r->x1); q[2] = q[4] = MAX(q[2], r->x2);
				q[1] = q[3] = MIN(q[1], Hh - r->y2); q[5] = q[7] = MAX(q[5], Hh - r->y1);
			} else {
				s->runs[2 * s->nruns] = k; s->runs[2 * s->nruns + 1] = 1;
				q = s->quads + 8 * s->nruns++;
				double box[8] = { r->x1, Hh - r->y2, r->x2, Hh - r->y2, r->x2, Hh - r->y1, r->x1, Hh - r->y1 };
				memcpy(q, box, sizeof box);
			}
		}
	}
	s->text = g_string_free(text, FALSE);
	g_ptr_array_add(v->handles, s->text);
	g_ptr_array_add(v->handles, s->runs);
	g_ptr_array_add(v->handles, s->quads);
	g_ptr_array_add(v->handles, s);
	return s;
}

static int has_selection_on(View *v, int page)
{
	if (page < 1 || page > doc_pages(v) || !v->sel[page - 1]) return 0;
	return memchr(v->sel[page - 1], 1, page_text(v->doc, page - 1)->n) != NULL;
}

static int sel_bound(View *v, int last)
{
	for (int p = 1; p <= doc_pages(v); p++) {
		int page = last ? doc_pages(v) + 1 - p : p;
		if (has_selection_on(v, page)) return page;
	}
	return 0;
}

/* A screen point's page (the nearest shown one) and the character nearest to it there. */
static void char_near(View *v, double x, double y, int *page, int *k)
{
	double cx, cy, px, py, best = INFINITY;
	screen_to_canvas(v, x, y, &cx, &cy);
	*page = page_at_canvas(v, cx, cy);
	if (!*page) *page = page_near_canvas(v, cx, cy);
	*k = 0;
	if (!*page) return;
	canvas_to_page(v, *page, cx, cy, &px, &py);
	py = v->doc->ph[*page - 1] - py;
	PageText *t = page_text(v->doc, *page - 1);
	for (int i = 0; i < t->n; i++) {
		double dx = MAX(0, MAX(t->r[i].x1 - px, px - t->r[i].x2)), dy = MAX(0, MAX(t->r[i].y1 - py, py - t->r[i].y2));
		if (dx * dx + dy * dy < best) { best = dx * dx + dy * dy; *k = i; }
	}
}

/* Selects the characters whose centres lie in the rectangle between two screen points. */
JNIEXPORT jboolean JNICALL CTRL(SelectByRect)(JNIEnv *env, jclass c, jlong impl, jdouble x1, jdouble y1, jdouble x2, jdouble y2)
{
	View *v = H(View, impl);
	int any = 0;
	double ax, ay, bx, by;
	screen_to_canvas(v, x1, y1, &ax, &ay);
	screen_to_canvas(v, x2, y2, &bx, &by);
	for (int i = 0; i < doc_pages(v); i++) {
		if (!v->shown[i]) continue;
		double px1, py1, px2, py2, Hh = v->doc->ph[i];
		canvas_to_page(v, i + 1, ax, ay, &px1, &py1);
		canvas_to_page(v, i + 1, bx, by, &px2, &py2);
		double l = MIN(px1, px2), r = MAX(px1, px2), t = Hh - MAX(py1, py2), b = Hh - MIN(py1, py2);
		PageText *pt = page_text(v->doc, i);
		for (int k = 0; k < pt->n; k++) {
			double mx = (pt->r[k].x1 + pt->r[k].x2) / 2, my = (pt->r[k].y1 + pt->r[k].y2) / 2;
			if (mx >= l && mx <= r && my >= t && my <= b && pt->text[pt->off[k]] != '\n') any |= select_chars(v, i, k, k + 1);
		}
	}
	return any > 0;
}
BOTH(SelectByRect)

/* Selects the text in reading order from the character nearest the first point to the one
 * nearest the second. */
JNIEXPORT jboolean JNICALL CTRL(SelectByStruct)(JNIEnv *env, jclass c, jlong impl, jdouble x1, jdouble y1, jdouble x2, jdouble y2)
{
	View *v = H(View, impl);
	int pa, ka, pb, kb, any = 0;
	char_near(v, x1, y1, &pa, &ka);
	char_near(v, x2, y2, &pb, &kb);
	if (!pa || !pb) return 0;
	if (pb < pa || (pb == pa && kb < ka)) { int t = pa; pa = pb; pb = t; t = ka; ka = kb; kb = t; }
	for (int p = pa; p <= pb; p++)
		any |= select_chars(v, p - 1, p == pa ? ka : 0, p == pb ? kb + 1 : page_text(v->doc, p - 1)->n);
	return any > 0;
}
BOTH(SelectByStruct)

JNIEXPORT jboolean JNICALL CTRL(SelectByHighlights)(JNIEnv *env, jclass c, jlong impl, jlong highlights)
{
	View *v = H(View, impl);
	GArray *a = H(GArray, highlights);
	int any = 0;
	for (guint i = 0; i < a->len; i++) {
		Hl *h = &g_array_index(a, Hl, i);
		if (h->page >= 1 && h->page <= doc_pages(v)) any |= select_chars(v, h->page - 1, h->pos, h->pos + h->len);
	}
	return any > 0;
}
JNIEXPORT jboolean JNICALL Java_soldebex_PDF_PDFView_SelectyByHighlights(JNIEnv *env, jclass c, jlong impl, jlong highlights)
{
	return CTRL(SelectByHighlights)(env, c, impl, highlights);
}

JNIEXPORT jboolean JNICALL CTRL(SelectBySelection)(JNIEnv *env, jclass c, jlong impl, jlong sel)
{
	View *v = H(View, impl);
	Sel *s = H(Sel, sel);
	int any = 0;
	for (int r = 0; r < s->nruns && s->page <= doc_pages(v); r++)
		any |= select_chars(v, s->page - 1, s->runs[2 * r], s->runs[2 * r] + s->runs[2 * r + 1]);
	return any > 0;
}

JNIEXPORT void JNICALL CTRL(SelectAll)(JNIEnv *env, jclass c, jlong impl)
{
	View *v = H(View, impl);
	for (int i = 0; i < doc_pages(v); i++) select_chars(v, i, 0, page_text(v->doc, i)->n);
}
BOTH(SelectAll)

JNIEXPORT jboolean JNICALL CTRL(HasSelection)(JNIEnv *env, jclass c, jlong impl) { return sel_bound(H(View, impl), 0) > 0; }
BOTH(HasSelection)
JNIEXPORT void JNICALL CTRL(ClearSelection)(JNIEnv *env, jclass c, jlong impl) { clear_selection(H(View, impl)); }
BOTH(ClearSelection)
/* The first and last pages with selected text, 0 with none. */
JNIEXPORT jint JNICALL CTRL(GetSelectionBeginPage)(JNIEnv *env, jclass c, jlong impl) { return sel_bound(H(View, impl), 0); }
BOTH(GetSelectionBeginPage)
JNIEXPORT jint JNICALL CTRL(GetSelectionEndPage)(JNIEnv *env, jclass c, jlong impl) { return sel_bound(H(View, impl), 1); }
BOTH(GetSelectionEndPage)
JNIEXPORT jboolean JNICALL CTRL(HasSelectionOnPage)(JNIEnv *env, jclass c, jlong impl, jint page) { return has_selection_on(H(View, impl), page); }
BOTH(HasSelectionOnPage)
/* The selection on a page, valid until the view is destroyed. */
JNIEXPORT jlong JNICALL CTRL(GetSelection)(JNIEnv *env, jclass c, jlong impl, jint page) { return (jlong)(intptr_t)make_sel(H(View, impl), page); }
BOTH(GetSelection)

JNIEXPORT jint JNICALL CTRL(SelectionGetPageNum)(JNIEnv *env, jclass c, jlong sel) { return H(Sel, sel)->page; }
BOTH(SelectionGetPageNum)

/* Eight numbers a run: the corners of its box in page space, counter-clockwise from the lower left. */
JNIEXPORT jdoubleArray JNICALL CTRL(SelectionGetQuads)(JNIEnv *env, jclass c, jlong sel)
{
	Sel *s = H(Sel, sel);
	jdoubleArray a = (*env)->NewDoubleArray(env, 8 * s->nruns);
	(*env)->SetDoubleArrayRegion(env, a, 0, 8 * s->nruns, s->quads);
	return a;
}
BOTH(SelectionGetQuads)

JNIEXPORT jstring JNICALL CTRL(SelectionGetAsUnicode)(JNIEnv *env, jclass c, jlong sel) { return (*env)->NewStringUTF(env, H(Sel, sel)->text); }
BOTH(SelectionGetAsUnicode)

JNIEXPORT jstring JNICALL CTRL(SelectionGetAsHtml)(JNIEnv *env, jclass c, jlong sel)
{
	char *escaped = g_markup_escape_text(H(Sel, sel)->text, -1);
	char **lines = g_strsplit(escaped, "\n", -1);
	char *body = g_strjoinv("<br>", lines);
	char *html = g_strdup_printf("<html><body><p>%s</p></body></html>", body);
	jstring r = (*env)->NewStringUTF(env, html);
	g_free(escaped); g_strfreev(lines); g_free(body); g_free(html);
	return r;
}
BOTH(SelectionGetAsHtml)

/* ---- find ------------------------------------------------------------------------------------ */

/* The box of characters [from, to) of page i, in page space. */
static void chars_box(View *v, int i, int from, int to, double *x1, double *y1, double *x2, double *y2)
{
	PageText *t = page_text(v->doc, i);
	*x1 = *y1 = INFINITY; *x2 = *y2 = -INFINITY;
	for (int k = from; k < to; k++) {
		*x1 = MIN(*x1, t->r[k].x1); *x2 = MAX(*x2, t->r[k].x2);
		*y1 = MIN(*y1, v->doc->ph[i] - t->r[k].y2); *y2 = MAX(*y2, v->doc->ph[i] - t->r[k].y1);
	}
}

/* Finds the next match down (or up) the document, on from the selection where use_selection
 * asks and there is one, else from the current page (or the first or last page); selects and
 * shows it. Returns its page, 0 where there is none. */
static int find(View *v, const char *expr, int match_case, int whole_word, int regex, int up, int from_cur, int use_selection)
{
	char *escaped = regex ? g_strdup(expr) : g_regex_escape_string(expr, -1);
	char *pattern = whole_word ? g_strdup_printf("\\b(?:%s)\\b", escaped) : g_strdup(escaped);
	GRegex *re = g_regex_new(pattern, match_case ? 0 : G_REGEX_CASELESS, 0, NULL);
	g_free(escaped); g_free(pattern);
	int n = doc_pages(v), page = up ? n : 1, pos = up ? G_MAXINT : 0, found = 0;
	if (!re) return 0;
	if (use_selection && sel_bound(v, 0)) {
		page = sel_bound(v, !up);
		char *s = memchr(v->sel[page - 1], 1, page_text(v->doc, page - 1)->n);
		if (up) pos = s - v->sel[page - 1];
		else for (pos = page_text(v->doc, page - 1)->n; !v->sel[page - 1][pos - 1]; pos--) ;
	} else if (from_cur) page = v->cur;
	for (; page >= 1 && page <= n && !found; page += up ? -1 : 1, pos = up ? G_MAXINT : 0) {
		PageText *t = page_text(v->doc, page - 1);
		GMatchInfo *mi;
		int from = -1, to = -1;
		g_regex_match(re, t->text, 0, &mi);
		for (; g_match_info_matches(mi); g_match_info_next(mi, NULL)) {
			int sb, eb;
			g_match_info_fetch_pos(mi, 0, &sb, &eb);
			int s = g_utf8_pointer_to_offset(t->text, t->text + sb), e = g_utf8_pointer_to_offset(t->text, t->text + eb);
			if (e == s || (up ? s >= pos : s < pos)) continue;
			from = s; to = e;
			if (!up) break;
		}
		g_match_info_free(mi);
		if (from < 0) continue;
		double x1, y1, x2, y2;
		clear_selection(v);
		select_chars(v, page - 1, from, to);
		chars_box(v, page - 1, from, MIN(to, t->n), &x1, &y1, &x2, &y2);
		show_area(v, page, x1, y1, x2, y2);
		found = page;
	}
	g_regex_unref(re);
	return found;
}

/* Finds the next match on from the selection (from the current page where ignore_highlighted
 * sets the selection aside, or where there is none), so that repeated calls step through them. */
JNIEXPORT jboolean JNICALL Java_soldebex_PDF_PDFView_FindText(JNIEnv *env, jclass c, jlong impl, jstring expr, jboolean match_case, jboolean whole_word, jboolean regex, jboolean ignore_highlighted)
{
	const char *e = (*env)->GetStringUTFChars(env, expr, NULL);
	int found = find(H(View, impl), e, match_case, whole_word, regex, 0, 1, !ignore_highlighted);
	(*env)->ReleaseStringUTFChars(env, expr, e);
	return found > 0;
}

JNIEXPORT void JNICALL CTRL(FindTextAsync)(JNIEnv *env, jclass c, jlong impl, jstring text, jboolean match_case, jboolean whole_word, jboolean up, jboolean from_cur)
{
	View *v = H(View, impl);
	const char *e = (*env)->GetStringUTFChars(env, text, NULL);
	int page = find(v, e, match_case, whole_word, 0, up, from_cur, 1);
	(*env)->ReleaseStringUTFChars(env, text, e);
	if (v->rd->find)
		call_cb(v->rd->find, "(ZJLjava/lang/Object;)V", (jboolean)(page > 0), (jlong)(intptr_t)make_sel(v, page), v->rd->find->data);
}

/* ---- links and annotations ------------------------------------------------------------------- */

/* The page under a screen point and the point in its page space; 0 where there is none. */
static int page_point(View *v, int x, int y, double *px, double *py)
{
	double cx, cy;
	screen_to_canvas(v, x, y, &cx, &cy);
	int page = page_at_canvas(v, cx, cy);
	if (page) canvas_to_page(v, page, cx, cy, px, py);
	return page;
}

/* The link under a screen point: the page's link annotations to web addresses, and with URL
 * extraction on, web addresses written in its text. The rectangle is in page space. */
JNIEXPORT jobject JNICALL CTRL(GetLinkAt)(JNIEnv *env, jclass c, jlong impl, jint x, jint y)
{
	View *v = H(View, impl);
	jclass info = (*env)->FindClass(env, "soldebex/PDF/PDFViewCtrl$LinkInfo");
	jobject link = (*env)->NewObject(env, info, (*env)->GetMethodID(env, info, "<init>", "()V"));
	double px, py, r[4];
	char *url = NULL;
	int page = page_point(v, x, y, &px, &py);
	if (!page) return link;
	PopplerPage *p = poppler_document_get_page(v->doc->pd, page - 1);
	GList *map = p ? poppler_page_get_link_mapping(p) : NULL;
	for (GList *l = map; l && !url; l = l->next) {
		PopplerLinkMapping *m = l->data;
		if (m->action->type == POPPLER_ACTION_URI && px >= m->area.x1 && px <= m->area.x2 && py >= m->area.y1 && py <= m->area.y2) {
			url = g_strdup(m->action->uri.uri);
			r[0] = m->area.x1; r[1] = m->area.y1; r[2] = m->area.x2; r[3] = m->area.y2;
		}
	}
	poppler_page_free_link_mapping(map);
	if (p) g_object_unref(p);
	if (!url && v->url_extraction) {
		PageText *t = page_text(v->doc, page - 1);
		GRegex *re = g_regex_new("(https?://|www\\.)[^\\s]+[^\\s.,;:!?)]", 0, 0, NULL);
		GMatchInfo *mi;
		g_regex_match(re, t->text, 0, &mi);
		for (; g_match_info_matches(mi) && !url; g_match_info_next(mi, NULL)) {
			int sb, eb;
			g_match_info_fetch_pos(mi, 0, &sb, &eb);
			chars_box(v, page - 1, g_utf8_pointer_to_offset(t->text, t->text + sb), g_utf8_pointer_to_offset(t->text, t->text + eb), &r[0], &r[1], &r[2], &r[3]);
			if (px >= r[0] && px <= r[2] && py >= r[1] && py <= r[3]) url = g_match_info_fetch(mi, 0);
		}
		g_match_info_free(mi);
		g_regex_unref(re);
	}
	if (url) {
		const char *names[] = { "mX1", "mY1", "mX2", "mY2" };
		for (int i = 0; i < 4; i++) (*env)->SetDoubleField(env, link, (*env)->GetFieldID(env, info, names[i], "D"), r[i]);
		(*env)->SetObjectField(env, link, (*env)->GetFieldID(env, info, "mUrl", "Ljava/lang/String;"), (*env)->NewStringUTF(env, url));
		g_free(url);
	}
	return link;
}

/* The annotation under a screen point, 0 where there is none. One thinner than min_line_width
 * pixels is hit within min_line_hit pixels of it. */
JNIEXPORT jlong JNICALL CTRL(GetAnnotationAt)(JNIEnv *env, jclass c, jlong impl, jint x, jint y, jdouble min_line_width, jdouble min_line_hit)
{
	View *v = H(View, impl);
	double px, py;
	int page = page_point(v, x, y, &px, &py);
	PopplerPage *p = page ? poppler_document_get_page(v->doc->pd, page - 1) : NULL;
	if (!p) return 0;
	Area *found = NULL;
	GList *map = poppler_page_get_annot_mapping(p);
	for (GList *l = map; l && !found; l = l->next) {
		PopplerRectangle *a = &((PopplerAnnotMapping *)l->data)->area;
		double thin = MIN(a->x2 - a->x1, a->y2 - a->y1) * v->zoom < min_line_width ? min_line_hit / v->zoom : 0;
		if (px >= a->x1 - thin && px <= a->x2 + thin && py >= a->y1 - thin && py <= a->y2 + thin) {
			found = g_new(Area, 1);
			*found = (Area){ page, a->x1, a->y1, a->x2, a->y2 };
			g_ptr_array_add(v->handles, found);
		}
	}
	poppler_page_free_annot_mapping(map);
	g_object_unref(p);
	return (jlong)(intptr_t)found;
}
