/*
 * Stand-in for the native library PressureAPI (libPressureAPI.so), which computes the sound
 * pressure field of a system context on a GPU through wgpu. The Java binding is
 * com.evberen.d3calc.PressureAPIJNA. No GPU is used: Compute works on the CPU (POSIX threads over
 * the receivers), from the context given to SetD3SystemContext, with the same model as the legacy
 * SPL path (calc3DFullSparse + transfer function + input EQ + system summation + weighting +
 * calc3DTotalPressureBand), and GetInfo names this stand-in as the adapter.
 *
 * Model, per receiver r and frequency f (global index, only the band [i0, i1] is computed):
 *  1. Source s (4x4 matrix M, row-vector convention): position p = row 4, local axes ex, ey, ez =
 *     rows 1..3 (normalised; a zero axis becomes (0,0,1)). d = rec - p, dist = max(|d|, 1 mm),
 *     u = (d.ex, d.ey, d.ez) / dist.
 *  2. Balloon vertex on the grid of balloon_resolution degrees (5 deg: 37 x 72 = 2664 vertices):
 *     theta = acos(u_x) from the forward axis, phi = atan2(u_z, u_y) in [0, 360),
 *     v = round(phi / res) mod nPhi * nTheta + round(theta / res) (round = floor(x + 0.5)); a
 *     balloon with another vertex count uses vertex 0 (omnidirectional).
 *  3. Balloon b of the source, column k = f - first_b (f outside [first_b, last_b] gives 0):
 *     p_s = mag * (rad / dist) * 10^(-alpha(f) (dist - rad) / 20) * e^{j (phs - 2 pi f (dist - rad) / c)}
 *     rad = balloon_radius, alpha = air_absorption (dB/m), c = 331.3 sqrt(1 + T / 273.15) m/s,
 *     phs in radians. horn_lengths are not used.
 *  4. Transfer function and input EQ:  p_s *= TF[s][f] * g_s * e^{-j 2 pi f tau_s} * pol_n,
 *     g_s = 10^((input_level + sys_input_gain_n + source_gain_s + preamp_s + power_amp_s) / 20)
 *           * 0.27385159010600707   (0.775 V / 2.83 V),
 *     tau_s = (sys_input_delay_n + source_delay_s) / 1000 s, n = source_system_map[s].
 *  5. P_n = sum of p_s over the sources of system n; C = sum of P_n, Pw = sum of |P_n|^2;
 *     w = 1 for f <= cs - 50, 0 for f >= cs, linear between (cs = cmplx_stop_freq);
 *     X = (w |C| + (1 - w) sqrt(Pw)) e^{j w arg C} (phase 0 when C = 0); X *= |W(f)| (1 if none).
 *     real_data/imag_data = X for f = i0..i1, receiver-major.
 *  6. ASD = unit-RMS amplitude spectral density of music_type on the global frequencies (third-
 *     octave table interpolated linearly, out-of-table frequencies take the lowest interpolated
 *     level, / sqrt(0.2315 f), normalised so trapz(ASD^2) = 1 over all frequencies; see spectrum_asd).
 *     Ptot = sqrt(trapz over f = i0..i1 of |X|^2 ASD^2), or |X| ASD sqrt(0.2315 f) for one bin,
 *     at least 1e-12; amplitude_data = 20 log10(50000 Ptot) (dB, unreferenced balloon format).
 * i0 and i1 are the indexes of start_freq and end_freq in the global frequencies.
 * Caching (update_cache, buffer_tag, update_sources) is recorded but everything is recomputed.
 *
 * Return codes: 0 = OK, -1 = not initialised / no context, -2 = invalid context, -3 = out of
 * memory, -4 = not supported. A mutex guards the state: calls come from several Java threads.
 */
#include "d3_system_context.h"

#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <unistd.h>

typedef struct {
    float *real_data;
    float *imag_data;
    float *amplitude_data;
    int num_receivers;
    int num_frequencies;
    int num_systems;
    int num_sources;
} PressureResults;

typedef struct {
    int score;
    int vendorID;
    const char *vendorName;
    const char *architecture;
    int deviceID;
    const char *name;
    const char *driverDescription;
    int adapterType;
    int backendType;
    const char *adapterTypeName;
    const char *backendTypeName;
} AdapterProperties;

typedef struct {
    int64_t maxBufferSize;
    int maxBindGroups;
    int64_t maxStorageBufferBindingSize;
    int64_t maxUniformBufferBindingSize;
    int maxStorageBuffersPerShaderStage;
    int maxUniformBuffersPerShaderStage;
    int maxComputeInvocationsPerWorkgroup;
    int maxComputeWorkgroupSizeX;
    int maxComputeWorkgroupSizeY;
    int maxComputeWorkgroupSizeZ;
    int maxTextureDimension1D;
    int maxTextureDimension2D;
    int maxTextureDimension3D;
    int maxTextureArrayLayers;
} DeviceLimits;

typedef struct {
    AdapterProperties properties;
    DeviceLimits limits;
} AdapterInfo;

typedef struct {
    AdapterProperties adapterProperties;
    DeviceLimits deviceLimits;
    AdapterInfo *availableAdapters;
    int availableAdapterCount;
    int selectedAdapterIndex;
} Info;

_Static_assert(sizeof(PressureResults) == 40, "PressureResults must match the JNA layout");
_Static_assert(sizeof(AdapterProperties) == 72, "AdapterProperties must match the JNA layout");
_Static_assert(sizeof(DeviceLimits) == 72, "DeviceLimits must match the JNA layout");
_Static_assert(sizeof(AdapterInfo) == 144, "AdapterInfo must match the JNA layout");
_Static_assert(sizeof(Info) == 160, "Info must match the JNA layout");

#define MAX_THREADS 16
#define INPUT_EQ_REFERENCE 0.27385159010600707
#define UNREFERENCED_SCALE 50000.0
#define MIN_PRESSURE 1e-12
#define CROSSOVER_WIDTH_HZ 50.0
#define THIRD_OCTAVE_WIDTH 0.2315

static pthread_mutex_t state_lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static D3SystemContext *context;
static Info info;
static AdapterInfo adapters[1];
static char info_description[160];

static pthread_mutex_t error_lock = PTHREAD_MUTEX_INITIALIZER;
static char last_error[D3_ERROR_SIZE];
static __thread char error_copy[D3_ERROR_SIZE];

static void set_error(const char *format, ...)
{
    char message[D3_ERROR_SIZE];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    pthread_mutex_lock(&error_lock);
    memcpy(last_error, message, sizeof last_error);
    pthread_mutex_unlock(&error_lock);
}

static void clear_error(void)
{
    pthread_mutex_lock(&error_lock);
    last_error[0] = '\0';
    pthread_mutex_unlock(&error_lock);
}

static int worker_count(void)
{
    long cpus = sysconf(_SC_NPROCESSORS_ONLN);
    if (cpus < 1) {
        return 1;
    }
    return cpus > MAX_THREADS ? MAX_THREADS : (int) cpus;
}

/* ------------------------------------------------------------------------------------------ */
/* Spectrum: third-octave tables over f_n = 1000 * 2^(n/3) Hz, n = -17..13 (31 bands), in dB   */
/* relative to the 1 kHz band (the same tables as the MATLAB stand-in's Spectra).               */
/*   music: pink up to 1 kHz, then -3 dB per octave; pink: 0 dB; white: 10 log10(f / 1000).    */
/* ------------------------------------------------------------------------------------------ */

#define SPECTRUM_BANDS 31

static int spectrum_table(const char *type, double *centre, double *level)
{
    for (int i = 0; i < SPECTRUM_BANDS; i++) {
        centre[i] = 1000.0 * pow(2.0, (i - 17) / 3.0);
        double octaves_above_1k = log(centre[i] / 1000.0) / log(2.0);
        if (strcmp(type, "music") == 0) {
            level[i] = octaves_above_1k > 0 ? -3.0 * octaves_above_1k : 0.0;
        } else if (strcmp(type, "pink") == 0) {
            level[i] = 0.0;
        } else if (strcmp(type, "white") == 0) {
            level[i] = 10.0 * log10(centre[i] / 1000.0);
        } else {
            return -1;
        }
    }
    return 0;
}

/* Unit-RMS amplitude spectral density of the spectrum type at the frequencies freq[0..n). */
static int spectrum_asd(const char *type, const float *freq, int n, double *asd)
{
    double tf[SPECTRUM_BANDS];
    double tl[SPECTRUM_BANDS];
    if (spectrum_table(type, tf, tl) != 0) {
        return -1;
    }
    double min = INFINITY;
    for (int i = 0; i < n; i++) {
        double f = freq[i];
        if (f >= tf[0] && f <= tf[SPECTRUM_BANDS - 1]) {
            int k = 0;
            while (k < SPECTRUM_BANDS - 2 && f > tf[k + 1]) {
                k++;
            }
            asd[i] = tl[k] + (tl[k + 1] - tl[k]) * (f - tf[k]) / (tf[k + 1] - tf[k]);
            min = fmin(min, asd[i]);
        } else {
            asd[i] = NAN;
        }
    }
    if (isinf(min)) {
        min = 0;
    }
    for (int i = 0; i < n; i++) {
        double l = isnan(asd[i]) ? min : asd[i];
        asd[i] = freq[i] > 0 ? pow(10.0, l / 20.0) / sqrt(THIRD_OCTAVE_WIDTH * freq[i]) : 0.0;
    }
    double power = 0;
    for (int i = 0; i + 1 < n; i++) {
        power += (asd[i] * asd[i] + asd[i + 1] * asd[i + 1]) * ((double) freq[i + 1] - freq[i]) / 2;
    }
    if (power > 0) {
        double rms = sqrt(power);
        for (int i = 0; i < n; i++) {
            asd[i] /= rms;
        }
    }
    return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* Context checks                                                                              */
/* ------------------------------------------------------------------------------------------ */

/* Index of the frequency equal (or nearest) to value. */
static int frequency_index(const float *freq, int n, float value)
{
    int best = 0;
    for (int i = 0; i < n; i++) {
        if (freq[i] == value) {
            return i;
        }
        if (fabsf(freq[i] - value) < fabsf(freq[best] - value)) {
            best = i;
        }
    }
    return best;
}

static int is_index(float value, int limit)
{
    return value >= 0 && value < limit && value == floorf(value);
}

#define CHECK_LENGTH(array, expected) \
    if (ctx->array.length != (expected)) { \
        set_error("%s: %s has %d values, expected %d", fn, #array, ctx->array.length, (int) (expected)); \
        return -2; \
    }

/* Everything Compute relies on; a non-zero result has set the error. */
static int validate(const D3SystemContext *ctx, const char *fn)
{
    if (ctx->error[0] != '\0') {
        set_error("%s: the system context was built with an error: %s", fn, ctx->error);
        return -2;
    }
    if (!ctx->has_core || !ctx->has_environment || !ctx->has_balloon_params || !ctx->has_filter) {
        set_error("%s: the system context lacks %s%s%s%s", fn, ctx->has_core ? "" : "core parameters ",
                ctx->has_environment ? "" : "environment ", ctx->has_balloon_params ? "" : "balloon parameters ",
                ctx->has_filter ? "" : "filter data");
        return -2;
    }
    int r = ctx->num_receivers, s = ctx->num_sources, f = ctx->num_frequencies;
    int n = ctx->num_systems, b = ctx->num_balloons, v = ctx->num_balloon_vertices;
    if (f < 1 || (s > 0 && (v < 1 || b < 1 || n < 1))) {
        set_error("%s: %d frequencies, %d sources, %d systems, %d balloons of %d vertices", fn, f, s, n, b, v);
        return -2;
    }
    if ((int64_t) r * f > INT32_MAX / 2) {
        set_error("%s: %d receivers x %d frequencies is too large", fn, r, f);
        return -2;
    }
    CHECK_LENGTH(global_frequencies, f)
    CHECK_LENGTH(air_absorption, f)
    if (ctx->frequency_weighting.length != 0) {
        CHECK_LENGTH(frequency_weighting, f)
    }
    CHECK_LENGTH(receiver_points, 3 * r)
    CHECK_LENGTH(source_transforms, 16 * s)
    CHECK_LENGTH(balloon_map, s)
    CHECK_LENGTH(source_system_map, s)
    CHECK_LENGTH(tf_matrix, 2 * s * f)
    CHECK_LENGTH(source_gains, s)
    CHECK_LENGTH(source_delays, s)
    CHECK_LENGTH(preamp_gains, s)
    CHECK_LENGTH(power_amp_gains, s)
    CHECK_LENGTH(sys_input_gains, n)
    CHECK_LENGTH(sys_input_delays, n)
    CHECK_LENGTH(sys_polarity, n)
    CHECK_LENGTH(balloon_freq_ranges, 2 * b)
    CHECK_LENGTH(balloon_offsets, b)
    CHECK_LENGTH(balloon_phases, ctx->balloon_magnitudes.length)
    /* Each balloon block holds V x (last - first + 1) values: its frequencies must be contiguous. */
    int64_t packed = 0;
    for (int i = 0; i < b; i++) {
        packed += (int64_t) v * (int64_t) (ctx->balloon_freq_ranges.data[2 * i + 1] - ctx->balloon_freq_ranges.data[2 * i] + 1);
    }
    if (packed != ctx->balloon_magnitudes.length) {
        set_error("%s: the balloon frequency ranges need %lld values, balloon_magnitudes has %d (non-contiguous ranges?)",
                fn, (long long) packed, ctx->balloon_magnitudes.length);
        return -2;
    }
    for (int i = 0; i < b; i++) {
        float first = ctx->balloon_freq_ranges.data[2 * i];
        float last = ctx->balloon_freq_ranges.data[2 * i + 1];
        float offset = ctx->balloon_offsets.data[i];
        if (!is_index(first, f) || !is_index(last, f) || first > last) {
            set_error("%s: balloon %d has frequency range [%g, %g] outside 0..%d", fn, i, first, last, f - 1);
            return -2;
        }
        int64_t end = (int64_t) offset + (int64_t) v * (int64_t) (last - first + 1);
        if (offset < 0 || offset != floorf(offset) || end > ctx->balloon_magnitudes.length) {
            set_error("%s: balloon %d (offset %g, %d vertices x %d frequencies) exceeds the %d balloon values",
                    fn, i, offset, v, (int) (last - first + 1), ctx->balloon_magnitudes.length);
            return -2;
        }
    }
    for (int i = 0; i < s; i++) {
        if (!is_index(ctx->balloon_map.data[i], b)) {
            set_error("%s: source %d has balloon index %g outside 0..%d", fn, i, ctx->balloon_map.data[i], b - 1);
            return -2;
        }
        if (ctx->source_system_map.data[i] < 0 || ctx->source_system_map.data[i] >= n) {
            set_error("%s: source %d has system index %d outside 0..%d", fn, i, ctx->source_system_map.data[i], n - 1);
            return -2;
        }
    }
    if (ctx->music_type == NULL || spectrum_table(ctx->music_type, (double[SPECTRUM_BANDS]) {0},
            (double[SPECTRUM_BANDS]) {0}) != 0) {
        set_error("%s: unknown spectrum type '%s' (known: music, pink, white)", fn,
                ctx->music_type != NULL ? ctx->music_type : "(null)");
        return -2;
    }
    int i0 = frequency_index(ctx->global_frequencies.data, f, ctx->start_freq);
    int i1 = frequency_index(ctx->global_frequencies.data, f, ctx->end_freq);
    if (i0 > i1) {
        set_error("%s: band %g..%g Hz is reversed", fn, ctx->start_freq, ctx->end_freq);
        return -2;
    }
    if (!(ctx->temperature > -273.15f)) {
        set_error("%s: temperature %g C", fn, ctx->temperature);
        return -2;
    }
    return 0;
}

/* ------------------------------------------------------------------------------------------ */
/* Compute                                                                                     */
/* ------------------------------------------------------------------------------------------ */

typedef struct {
    const D3SystemContext *ctx;
    int i0;              /* first band bin (global index) */
    int fb;              /* band bins */
    double c;            /* speed of sound, m/s */
    const double *asd;   /* [F] */
    const double *h_re;  /* [S][fb] TF x input EQ */
    const double *h_im;
    const double *weight;   /* [fb] coherent weight w */
    const double *scale;    /* [fb] |W(f)| */
    int polar_steps;     /* grid: 0 = vertex 0 only */
    int azimuth_steps;
    double resolution;
    PressureResults *out;
    int r_begin, r_end;
    int failed;
} Job;

static void normalise(double *a)
{
    double n = sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
    if (n == 0) {
        a[0] = 0;
        a[1] = 0;
        a[2] = 1;
    } else {
        a[0] /= n;
        a[1] /= n;
        a[2] /= n;
    }
}

static int grid_vertex(const Job *job, double ux, double uy, double uz)
{
    if (job->polar_steps == 0) {
        return 0;
    }
    double theta = acos(fmax(-1.0, fmin(1.0, ux))) * 180.0 / M_PI;
    double phi = atan2(uz, uy) * 180.0 / M_PI;
    if (phi < 0) {
        phi += 360.0;
    }
    int i_theta = (int) floor(theta / job->resolution + 0.5);
    int i_phi = (int) floor(phi / job->resolution + 0.5) % job->azimuth_steps;
    return i_phi * job->polar_steps + i_theta;
}

static void *compute_receivers(void *arg)
{
    Job *job = arg;
    const D3SystemContext *ctx = job->ctx;
    int fb = job->fb, n_sys = ctx->num_systems, i0 = job->i0;
    int v_count = ctx->num_balloon_vertices;
    double rad = ctx->balloon_radius;
    double *sys_re = calloc((size_t) (n_sys > 0 ? n_sys : 1) * fb, sizeof(double));
    double *sys_im = calloc((size_t) (n_sys > 0 ? n_sys : 1) * fb, sizeof(double));
    double *x2 = calloc((size_t) fb, sizeof(double));
    if (sys_re == NULL || sys_im == NULL || x2 == NULL) {
        free(sys_re);
        free(sys_im);
        free(x2);
        job->failed = 1;
        return NULL;
    }
    const float *freq = ctx->global_frequencies.data;
    const float *alpha = ctx->air_absorption.data;
    for (int r = job->r_begin; r < job->r_end; r++) {
        memset(sys_re, 0, (size_t) (n_sys > 0 ? n_sys : 1) * fb * sizeof(double));
        memset(sys_im, 0, (size_t) (n_sys > 0 ? n_sys : 1) * fb * sizeof(double));
        const float *rec = ctx->receiver_points.data + 3 * r;
        for (int s = 0; s < ctx->num_sources; s++) {
            /* 1. geometry: M(row, col) = t[row + 4 col] */
            const float *t = ctx->source_transforms.data + 16 * s;
            double ex[3] = {t[0], t[4], t[8]};
            double ey[3] = {t[1], t[5], t[9]};
            double ez[3] = {t[2], t[6], t[10]};
            normalise(ex);
            normalise(ey);
            normalise(ez);
            double d[3] = {(double) rec[0] - t[3], (double) rec[1] - t[7], (double) rec[2] - t[11]};
            double dist = fmax(1e-3, sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]));
            double ux = (d[0] * ex[0] + d[1] * ex[1] + d[2] * ex[2]) / dist;
            double uy = (d[0] * ey[0] + d[1] * ey[1] + d[2] * ey[2]) / dist;
            double uz = (d[0] * ez[0] + d[1] * ez[1] + d[2] * ez[2]) / dist;
            /* 2. balloon vertex */
            int v = grid_vertex(job, ux, uy, uz);
            if (v >= v_count) {
                v = 0;
            }
            /* 3. balloon, spreading, absorption, propagation */
            int b = (int) ctx->balloon_map.data[s];
            int first = (int) ctx->balloon_freq_ranges.data[2 * b];
            int last = (int) ctx->balloon_freq_ranges.data[2 * b + 1];
            int nf = last - first + 1;
            const float *mag = ctx->balloon_magnitudes.data + (int64_t) ctx->balloon_offsets.data[b] + (int64_t) v * nf;
            const float *phs = ctx->balloon_phases.data + (int64_t) ctx->balloon_offsets.data[b] + (int64_t) v * nf;
            double spreading = rad / dist;
            double extra = dist - rad;
            int sys = ctx->source_system_map.data[s];
            int f_begin = first > i0 ? first : i0;
            int f_end = last < i0 + fb - 1 ? last : i0 + fb - 1;
            for (int f = f_begin; f <= f_end; f++) {
                int k = f - first;
                double a = mag[k] * spreading * exp(-alpha[f] * extra * M_LN10 / 20.0);
                double phase = phs[k] - 2.0 * M_PI * freq[f] * extra / job->c;
                double p_re = a * cos(phase);
                double p_im = a * sin(phase);
                /* 4. transfer function and input EQ */
                int j = f - i0;
                double h_re = job->h_re[(size_t) s * fb + j];
                double h_im = job->h_im[(size_t) s * fb + j];
                sys_re[(size_t) sys * fb + j] += p_re * h_re - p_im * h_im;
                sys_im[(size_t) sys * fb + j] += p_re * h_im + p_im * h_re;
            }
        }
        /* 5. system summation, weighting */
        float *out_re = job->out->real_data + (size_t) r * fb;
        float *out_im = job->out->imag_data + (size_t) r * fb;
        for (int j = 0; j < fb; j++) {
            double c_re = 0, c_im = 0, power = 0;
            for (int n = 0; n < n_sys; n++) {
                double pr = sys_re[(size_t) n * fb + j];
                double pi = sys_im[(size_t) n * fb + j];
                c_re += pr;
                c_im += pi;
                power += pr * pr + pi * pi;
            }
            double w = job->weight[j];
            double coherent = hypot(c_re, c_im);
            double amplitude = (w * coherent + (1.0 - w) * sqrt(power)) * job->scale[j];
            double phase = coherent == 0 ? 0.0 : w * atan2(c_im, c_re);
            out_re[j] = (float) (amplitude * cos(phase));
            out_im[j] = (float) (amplitude * sin(phase));
            x2[j] = (double) out_re[j] * out_re[j] + (double) out_im[j] * out_im[j];
        }
        /* 6. band integration */
        double band_power = 0;
        if (fb == 1) {
            band_power = x2[0] * job->asd[i0] * job->asd[i0] * THIRD_OCTAVE_WIDTH * freq[i0];
        } else {
            for (int j = 0; j + 1 < fb; j++) {
                double lo = x2[j] * job->asd[i0 + j] * job->asd[i0 + j];
                double hi = x2[j + 1] * job->asd[i0 + j + 1] * job->asd[i0 + j + 1];
                band_power += (lo + hi) * ((double) freq[i0 + j + 1] - freq[i0 + j]) / 2;
            }
        }
        double total = fmax(MIN_PRESSURE, sqrt(fmax(0.0, band_power)));
        job->out->amplitude_data[r] = (float) (20.0 * log10(UNREFERENCED_SCALE * total));
    }
    free(sys_re);
    free(sys_im);
    free(x2);
    return NULL;
}

/* Fills out from ctx (already validated); 0 or -3 when memory runs out. */
static int compute(const D3SystemContext *ctx, PressureResults *out)
{
    int f_all = ctx->num_frequencies, s_count = ctx->num_sources, r_count = ctx->num_receivers;
    const float *freq = ctx->global_frequencies.data;
    int i0 = frequency_index(freq, f_all, ctx->start_freq);
    int i1 = frequency_index(freq, f_all, ctx->end_freq);
    int fb = i1 - i0 + 1;

    size_t values = (size_t) r_count * fb;
    out->real_data = malloc((values > 0 ? values : 1) * sizeof(float));
    out->imag_data = malloc((values > 0 ? values : 1) * sizeof(float));
    out->amplitude_data = malloc((r_count > 0 ? (size_t) r_count : 1) * sizeof(float));
    double *asd = malloc((size_t) f_all * sizeof(double));
    double *h_re = malloc(((size_t) s_count * fb + 1) * sizeof(double));
    double *h_im = malloc(((size_t) s_count * fb + 1) * sizeof(double));
    double *weight = malloc((size_t) fb * sizeof(double));
    double *scale = malloc((size_t) fb * sizeof(double));
    int rc = 0;
    if (out->real_data == NULL || out->imag_data == NULL || out->amplitude_data == NULL || asd == NULL
            || h_re == NULL || h_im == NULL || weight == NULL || scale == NULL) {
        rc = -3;
        goto done;
    }
    spectrum_asd(ctx->music_type, freq, f_all, asd);

    /* 4. H_s(f) = TF[s][f] * g_s * pol_n * e^{-j 2 pi f tau_s} */
    for (int s = 0; s < s_count; s++) {
        int n = ctx->source_system_map.data[s];
        double gain_db = ctx->input_level + ctx->sys_input_gains.data[n] + ctx->source_gains.data[s]
                + ctx->power_amp_gains.data[s] + ctx->preamp_gains.data[s];
        double gain = pow(10.0, gain_db / 20.0) * INPUT_EQ_REFERENCE * ctx->sys_polarity.data[n];
        double tau = ((double) ctx->sys_input_delays.data[n] + ctx->source_delays.data[s]) / 1000.0;
        for (int j = 0; j < fb; j++) {
            int f = i0 + j;
            double eq_re = gain * cos(-2.0 * M_PI * freq[f] * tau);
            double eq_im = gain * sin(-2.0 * M_PI * freq[f] * tau);
            double tf_re = ctx->tf_matrix.data[(size_t) s * f_all + f];
            double tf_im = ctx->tf_matrix.data[(size_t) s_count * f_all + (size_t) s * f_all + f];
            h_re[(size_t) s * fb + j] = tf_re * eq_re - tf_im * eq_im;
            h_im[(size_t) s * fb + j] = tf_re * eq_im + tf_im * eq_re;
        }
    }
    /* 5. coherent weight and frequency weighting */
    for (int j = 0; j < fb; j++) {
        double f = freq[i0 + j];
        double start = (double) ctx->cmplx_stop_freq - CROSSOVER_WIDTH_HZ;
        weight[j] = f <= start ? 1.0 : f >= ctx->cmplx_stop_freq ? 0.0 : 1.0 - (f - start) / CROSSOVER_WIDTH_HZ;
        scale[j] = ctx->frequency_weighting.length > 0 ? ctx->frequency_weighting.data[i0 + j] : 1.0;
    }

    Job base = {
        .ctx = ctx, .i0 = i0, .fb = fb, .c = 331.3 * sqrt(1.0 + ctx->temperature / 273.15), .asd = asd,
        .h_re = h_re, .h_im = h_im, .weight = weight, .scale = scale, .resolution = ctx->balloon_resolution,
        .out = out,
    };
    int polar = (int) floor(180.0 / ctx->balloon_resolution + 0.5) + 1;
    int azimuth = (int) floor(360.0 / ctx->balloon_resolution + 0.5);
    if ((int64_t) polar * azimuth == ctx->num_balloon_vertices) {
        base.polar_steps = polar;
        base.azimuth_steps = azimuth;
    }

    int threads = worker_count();
    if ((int64_t) r_count * (s_count > 0 ? s_count : 1) * fb < 200000 || threads > r_count) {
        threads = 1;
    }
    Job jobs[MAX_THREADS];
    pthread_t ids[MAX_THREADS];
    int started[MAX_THREADS] = {0};
    for (int i = 0; i < threads; i++) {
        jobs[i] = base;
        jobs[i].r_begin = (int) ((int64_t) r_count * i / threads);
        jobs[i].r_end = (int) ((int64_t) r_count * (i + 1) / threads);
        if (i > 0) {
            started[i] = pthread_create(&ids[i], NULL, compute_receivers, &jobs[i]) == 0;
        }
    }
    compute_receivers(&jobs[0]);
    for (int i = 1; i < threads; i++) {
        if (started[i]) {
            pthread_join(ids[i], NULL);
        } else {
            compute_receivers(&jobs[i]);
        }
    }
    for (int i = 0; i < threads; i++) {
        if (jobs[i].failed) {
            rc = -3;
        }
    }
    out->num_receivers = r_count;
    out->num_frequencies = fb;
    out->num_systems = ctx->num_systems;
    out->num_sources = s_count;

done:
    free(asd);
    free(h_re);
    free(h_im);
    free(weight);
    free(scale);
    if (rc != 0) {
        free(out->real_data);
        free(out->imag_data);
        free(out->amplitude_data);
        memset(out, 0, sizeof *out);
    }
    return rc;
}

/* ------------------------------------------------------------------------------------------ */
/* API                                                                                          */
/* ------------------------------------------------------------------------------------------ */

int PressureAPI_Initialize(void)
{
    pthread_mutex_lock(&state_lock);
    initialized = 1;
    pthread_mutex_unlock(&state_lock);
    clear_error();
    return 0;
}

int PressureAPI_SetD3SystemContext(void *ctx_pointer)
{
    static const char *fn = "PressureAPI_SetD3SystemContext";
    const D3SystemContext *ctx = ctx_pointer;
    clear_error();
    if (!d3_context_is_valid(ctx)) {
        set_error("%s: not a system context (NULL or destroyed)", fn);
        return -2;
    }
    int rc = validate(ctx, fn);
    if (rc != 0) {
        return rc;
    }
    D3SystemContext *copy = d3_context_clone(ctx);
    if (copy == NULL) {
        set_error("%s: out of memory copying the system context", fn);
        return -3;
    }
    pthread_mutex_lock(&state_lock);
    if (!initialized) {
        pthread_mutex_unlock(&state_lock);
        d3_context_free(copy);
        set_error("%s: PressureAPI_Initialize has not been called", fn);
        return -1;
    }
    D3SystemContext *old = context;
    context = copy;
    pthread_mutex_unlock(&state_lock);
    d3_context_free(old);
    return 0;
}

int PressureAPI_SetPipelineParameters(void *params)
{
    (void) params;
    set_error("PressureAPI_SetPipelineParameters: pipeline parameters are not supported by the CPU stand-in");
    return -4;
}

int PressureAPI_Compute(PressureResults *results)
{
    static const char *fn = "PressureAPI_Compute";
    clear_error();
    if (results == NULL) {
        set_error("%s: results is NULL", fn);
        return -2;
    }
    memset(results, 0, sizeof *results);
    pthread_mutex_lock(&state_lock);
    int rc;
    if (!initialized) {
        set_error("%s: PressureAPI_Initialize has not been called", fn);
        rc = -1;
    } else if (context == NULL) {
        set_error("%s: no system context (PressureAPI_SetD3SystemContext first)", fn);
        rc = -1;
    } else {
        rc = compute(context, results);
        if (rc != 0) {
            set_error("%s: out of memory for %d receivers", fn, context->num_receivers);
        }
    }
    pthread_mutex_unlock(&state_lock);
    return rc;
}

void PressureAPI_FreeResults(PressureResults *results)
{
    if (results == NULL) {
        return;
    }
    free(results->real_data);
    free(results->imag_data);
    free(results->amplitude_data);
    memset(results, 0, sizeof *results);
}

/* Drops the uploaded context (the pipeline state of a project); the library stays initialised. */
int PressureAPI_CleanupPipeline(void)
{
    pthread_mutex_lock(&state_lock);
    D3SystemContext *old = context;
    context = NULL;
    pthread_mutex_unlock(&state_lock);
    d3_context_free(old);
    clear_error();
    return 0;
}

static void fill_adapter(AdapterInfo *adapter, int threads)
{
    AdapterProperties *p = &adapter->properties;
    p->score = threads;
    p->vendorID = 0;
    p->vendorName = "none (CPU stand-in)";
#if defined(__x86_64__)
    p->architecture = "x86_64";
#elif defined(__aarch64__)
    p->architecture = "aarch64";
#else
    p->architecture = "unknown";
#endif
    p->deviceID = 0;
    p->name = "CPU stand-in (no GPU)";
    snprintf(info_description, sizeof info_description,
            "PressureAPI stand-in: computes on the CPU with %d thread(s), no wgpu device", threads);
    p->driverDescription = info_description;
    p->adapterType = 3;
    p->adapterTypeName = "CPU";
    p->backendType = 0;
    p->backendTypeName = "None";

    DeviceLimits *l = &adapter->limits;
    memset(l, 0, sizeof *l);
    /* The largest result array Compute accepts (validate: receivers x frequencies <= INT32_MAX / 2). */
    l->maxBufferSize = (int64_t) (INT32_MAX / 2) * (int64_t) sizeof(float);
    l->maxStorageBufferBindingSize = l->maxBufferSize;
    l->maxComputeInvocationsPerWorkgroup = threads;
    l->maxComputeWorkgroupSizeX = threads;
    l->maxComputeWorkgroupSizeY = 1;
    l->maxComputeWorkgroupSizeZ = 1;
}

/* Library-owned and static: valid until the library is unloaded. */
Info *PressureAPI_GetInfo(void)
{
    pthread_mutex_lock(&state_lock);
    fill_adapter(&adapters[0], worker_count());
    info.adapterProperties = adapters[0].properties;
    info.deviceLimits = adapters[0].limits;
    info.availableAdapters = adapters;
    info.availableAdapterCount = 1;
    info.selectedAdapterIndex = 0;
    pthread_mutex_unlock(&state_lock);
    return &info;
}

/* The last error of any call, copied for the calling thread; NULL when the last call succeeded. */
const char *PressureAPI_GetLastError(void)
{
    pthread_mutex_lock(&error_lock);
    memcpy(error_copy, last_error, sizeof error_copy);
    pthread_mutex_unlock(&error_lock);
    return error_copy[0] != '\0' ? error_copy : NULL;
}

void PressureAPI_Shutdown(void)
{
    pthread_mutex_lock(&state_lock);
    D3SystemContext *old = context;
    context = NULL;
    initialized = 0;
    pthread_mutex_unlock(&state_lock);
    d3_context_free(old);
}
