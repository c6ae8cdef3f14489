/*
 * Stand-in for the system-context layout shared by the native GPU pressure libraries
 * (libd3-system-processor.so and libPressureAPI.so); the device code itself is not rebuilt.
 *
 * The Java side (com.evberen.d3calc.D3SystemContextJNA) only ever holds an opaque pointer to this
 * struct: d3-system-processor creates and fills it, PressureAPI_SetD3SystemContext deep-copies it
 * (the caller destroys the original right after), so both libraries include this header and use
 * the helpers below, which are static so neither library needs the other at link time.
 *
 * Array contents, as the Java side fills them (R receivers, S sources, N systems, F frequencies,
 * B balloons, V balloon vertices):
 *   global_frequencies[F] Hz, air_absorption[F] dB/m, frequency_weighting[F] |W(f)| (or none),
 *   balloon_freq_ranges[2B] 0-based inclusive [first, last] global frequency index per balloon,
 *   receiver_points[3R] x,y,z per receiver (m),
 *   source_transforms[16S] each 4x4 source matrix column by column: M(row,col) = t[row + 4 col],
 *     row-vector convention (position = row 4, local axes = rows 1..3),
 *   balloon_magnitudes/phases per balloon vertex-major: [offset_b + v * nf_b + k], k = frequency
 *     column (global index first_b + k), balloon_offsets[B] = offset_b, balloon_map[S] (float),
 *   tf_matrix[2SF] all real parts [S][F] then all imaginary parts,
 *   source_gains/source_delays/preamp_gains/power_amp_gains[S] dB/ms/dB/dB,
 *   sys_input_gains/sys_input_delays/sys_polarity[N] dB (relative to input_level)/ms/+-1,
 *   source_system_map[S] system index per source, update_sources {count, index...} or none.
 */
#ifndef D3_SYSTEM_CONTEXT_H
#define D3_SYSTEM_CONTEXT_H

#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* "D3SC": marks a live context, so a stale or foreign pointer is refused instead of read. */
#define D3_CONTEXT_MAGIC 0x44335343u
#define D3_ERROR_SIZE 512

typedef struct {
    float *data;
    int length;
} D3FloatArray;

typedef struct {
    int *data;
    int length;
} D3IntArray;

typedef struct D3SystemContext {
    uint32_t magic;

    /* d3_set_core_parameters */
    int has_core;
    int num_receivers;
    int num_sources;
    int num_frequencies;
    int num_balloon_vertices;
    int num_balloons;
    int num_systems;
    float start_freq;
    float end_freq;
    char *music_type;
    float cmplx_stop_freq;

    /* d3_set_environment: deg C, Pa, % */
    int has_environment;
    float temperature;
    float atmospheric_pressure;
    float relative_humidity;

    /* d3_set_balloon_params: m, deg */
    int has_balloon_params;
    float balloon_radius;
    float balloon_resolution;

    /* d3_set_frequency_data */
    D3FloatArray global_frequencies;
    D3FloatArray air_absorption;
    D3FloatArray balloon_freq_ranges;
    D3FloatArray frequency_weighting;

    /* d3_set_receiver_data, d3_set_source_data */
    D3FloatArray receiver_points;
    D3FloatArray source_transforms;

    /* d3_set_balloon_data */
    D3FloatArray balloon_magnitudes;
    D3FloatArray balloon_phases;
    D3FloatArray balloon_map;
    D3FloatArray horn_lengths;
    D3FloatArray balloon_offsets;

    /* d3_set_filter_data */
    int has_filter;
    D3FloatArray tf_matrix;
    float input_level;
    D3FloatArray source_gains;
    D3FloatArray source_delays;
    D3FloatArray sys_input_gains;
    D3FloatArray sys_input_delays;
    D3FloatArray sys_polarity;
    D3FloatArray preamp_gains;
    D3FloatArray power_amp_gains;

    /* d3_set_source_mapping_data */
    D3IntArray source_system_map;

    /* d3_set_cache_params: recorded only; the stand-in always recomputes everything */
    int update_cache;
    int buffer_tag;
    D3IntArray update_sources;

    /* First setter failure; the Java side discards setter return codes, so it is kept here and
       PressureAPI_SetD3SystemContext refuses a context that has one. */
    char error[D3_ERROR_SIZE];
} D3SystemContext;

/* Visits every float array of a context (used by copy, free and export). */
#define D3_FLOAT_ARRAYS(X) \
    X(global_frequencies) X(air_absorption) X(balloon_freq_ranges) X(frequency_weighting) \
    X(receiver_points) X(source_transforms) \
    X(balloon_magnitudes) X(balloon_phases) X(balloon_map) X(horn_lengths) X(balloon_offsets) \
    X(tf_matrix) X(source_gains) X(source_delays) X(sys_input_gains) X(sys_input_delays) \
    X(sys_polarity) X(preamp_gains) X(power_amp_gains)

#define D3_INT_ARRAYS(X) X(source_system_map) X(update_sources)

/* Records the context's first error (later ones would only be consequences). */
static inline void d3_context_fail(D3SystemContext *ctx, const char *format, ...)
{
    if (ctx->error[0] != '\0') {
        return;
    }
    va_list args;
    va_start(args, format);
    vsnprintf(ctx->error, sizeof ctx->error, format, args);
    va_end(args);
}

/* Replaces *array with a copy of length values of data; NULL is allowed only with length 0.
   Returns 0, or -1 on a bad length or a failed allocation. */
static inline int d3_copy_floats(D3FloatArray *array, const float *data, int length)
{
    if (length < 0 || (length > 0 && data == NULL)) {
        return -1;
    }
    float *copy = NULL;
    if (length > 0) {
        copy = malloc((size_t) length * sizeof(float));
        if (copy == NULL) {
            return -1;
        }
        memcpy(copy, data, (size_t) length * sizeof(float));
    }
    free(array->data);
    array->data = copy;
    array->length = length;
    return 0;
}

static inline int d3_copy_ints(D3IntArray *array, const int *data, int length)
{
    if (length < 0 || (length > 0 && data == NULL)) {
        return -1;
    }
    int *copy = NULL;
    if (length > 0) {
        copy = malloc((size_t) length * sizeof(int));
        if (copy == NULL) {
            return -1;
        }
        memcpy(copy, data, (size_t) length * sizeof(int));
    }
    free(array->data);
    array->data = copy;
    array->length = length;
    return 0;
}

static inline D3SystemContext *d3_context_new(void)
{
    D3SystemContext *ctx = calloc(1, sizeof(D3SystemContext));
    if (ctx != NULL) {
        ctx->magic = D3_CONTEXT_MAGIC;
        ctx->cmplx_stop_freq = 300.0f;
    }
    return ctx;
}

static inline void d3_context_free(D3SystemContext *ctx)
{
    if (ctx == NULL) {
        return;
    }
#define D3_FREE_ARRAY(name) free(ctx->name.data);
    D3_FLOAT_ARRAYS(D3_FREE_ARRAY)
    D3_INT_ARRAYS(D3_FREE_ARRAY)
#undef D3_FREE_ARRAY
    free(ctx->music_type);
    ctx->magic = 0;
    free(ctx);
}

/* Deep copy; NULL when memory runs out. */
static inline D3SystemContext *d3_context_clone(const D3SystemContext *src)
{
    D3SystemContext *dst = malloc(sizeof(D3SystemContext));
    if (dst == NULL) {
        return NULL;
    }
    *dst = *src;
    dst->music_type = NULL;
#define D3_CLEAR_ARRAY(name) dst->name.data = NULL; dst->name.length = 0;
    D3_FLOAT_ARRAYS(D3_CLEAR_ARRAY)
    D3_INT_ARRAYS(D3_CLEAR_ARRAY)
#undef D3_CLEAR_ARRAY
    int failed = 0;
    if (src->music_type != NULL) {
        dst->music_type = strdup(src->music_type);
        failed |= dst->music_type == NULL;
    }
#define D3_CLONE_FLOATS(name) failed |= d3_copy_floats(&dst->name, src->name.data, src->name.length) != 0;
#define D3_CLONE_INTS(name) failed |= d3_copy_ints(&dst->name, src->name.data, src->name.length) != 0;
    D3_FLOAT_ARRAYS(D3_CLONE_FLOATS)
    D3_INT_ARRAYS(D3_CLONE_INTS)
#undef D3_CLONE_FLOATS
#undef D3_CLONE_INTS
    if (failed) {
        d3_context_free(dst);
        return NULL;
    }
    return dst;
}

static inline int d3_context_is_valid(const D3SystemContext *ctx)
{
    return ctx != NULL && ctx->magic == D3_CONTEXT_MAGIC;
}

#endif
