/*
 * Stand-in for the native library d3-system-processor (libd3-system-processor.so), which builds the
 * system context that the GPU pressure library reads: receivers, sources, balloons, filters,
 * environment and frequencies. The Java binding is com.evberen.d3calc.D3SystemContextJNA.
 *
 * Every setter copies the arrays it is given (JNA passes a temporary copy of each Java array, or
 * NULL with length 0), checks what it can check on its own (pairs of arrays, multiples of 3 and 16,
 * lengths against the core parameters already set), and records the first failure in the context
 * as well as in d3_get_last_error, because the Java side discards the setters' return codes.
 * Return codes: 0 = OK, -1 = invalid context or argument, -2 = out of memory, -3 = I/O error.
 */
#include "d3_system_context.h"

#include <errno.h>
#include <pthread.h>
#include <sys/stat.h>

static pthread_mutex_t error_lock = PTHREAD_MUTEX_INITIALIZER;
static char last_error[D3_ERROR_SIZE];
static __thread char error_copy[D3_ERROR_SIZE];

static void set_error(D3SystemContext *ctx, const char *format, ...)
{
    char message[D3_ERROR_SIZE];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    pthread_mutex_lock(&error_lock);
    memcpy(last_error, message, sizeof last_error);
    pthread_mutex_unlock(&error_lock);
    if (d3_context_is_valid(ctx)) {
        d3_context_fail(ctx, "%s", message);
    }
}

/* Shared start of every setter: a live context. */
#define REQUIRE_CONTEXT(ctx, fn) \
    if (!d3_context_is_valid(ctx)) { \
        set_error(NULL, "%s: not a system context (NULL or destroyed)", fn); \
        return -1; \
    }

/* Copies one float array, or fails the setter; expected < 0 means "any length". */
#define COPY_FLOATS(ctx, fn, field, data, length, expected) \
    if ((expected) >= 0 && (length) != (expected)) { \
        set_error(ctx, "%s: %s has %d values, expected %d", fn, #field, (int) (length), (int) (expected)); \
        return -1; \
    } \
    if ((length) < 0 || ((length) > 0 && (data) == NULL)) { \
        set_error(ctx, "%s: %s is NULL or has a negative length (%d)", fn, #field, (int) (length)); \
        return -1; \
    } \
    if (d3_copy_floats(&(ctx)->field, data, length) != 0) { \
        set_error(ctx, "%s: out of memory copying %s (%d values)", fn, #field, (int) (length)); \
        return -2; \
    }

/* Expected length n * count when the core parameters are set, otherwise "any" (-1). */
static int expect(const D3SystemContext *ctx, int count, int n)
{
    return ctx->has_core ? count * n : -1;
}

void *d3_create_system_context(void)
{
    D3SystemContext *ctx = d3_context_new();
    if (ctx == NULL) {
        set_error(NULL, "d3_create_system_context: out of memory");
    }
    return ctx;
}

void d3_destroy_system_context(void *ctx)
{
    if (d3_context_is_valid(ctx)) {
        d3_context_free(ctx);
    }
}

int d3_set_core_parameters(void *context, int num_receivers, int num_internal_sources,
        int num_frequencies, int num_balloon_vertices, int num_balloons, int num_speaker_systems,
        float start_freq, float end_freq, const char *music_type, float cmplx_stop_freq)
{
    static const char *fn = "d3_set_core_parameters";
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, fn)
    if (num_receivers < 0 || num_internal_sources < 0 || num_frequencies < 0
            || num_balloon_vertices < 0 || num_balloons < 0 || num_speaker_systems < 0) {
        set_error(ctx, "%s: negative count (receivers %d, sources %d, frequencies %d, vertices %d, balloons %d, systems %d)",
                fn, num_receivers, num_internal_sources, num_frequencies, num_balloon_vertices,
                num_balloons, num_speaker_systems);
        return -1;
    }
    if (music_type == NULL) {
        set_error(ctx, "%s: music type is NULL", fn);
        return -1;
    }
    char *type = strdup(music_type);
    if (type == NULL) {
        set_error(ctx, "%s: out of memory", fn);
        return -2;
    }
    free(ctx->music_type);
    ctx->music_type = type;
    ctx->num_receivers = num_receivers;
    ctx->num_sources = num_internal_sources;
    ctx->num_frequencies = num_frequencies;
    ctx->num_balloon_vertices = num_balloon_vertices;
    ctx->num_balloons = num_balloons;
    ctx->num_systems = num_speaker_systems;
    ctx->start_freq = start_freq;
    ctx->end_freq = end_freq;
    ctx->cmplx_stop_freq = cmplx_stop_freq;
    ctx->has_core = 1;
    return 0;
}

int d3_set_environment(void *context, float temperature, float atmospheric_pressure,
        float relative_humidity)
{
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, "d3_set_environment")
    if (!(temperature > -273.15f) || !(atmospheric_pressure > 0) || !(relative_humidity >= 0)) {
        set_error(ctx, "d3_set_environment: invalid air (temperature %g C, pressure %g Pa, humidity %g %%)",
                temperature, atmospheric_pressure, relative_humidity);
        return -1;
    }
    ctx->temperature = temperature;
    ctx->atmospheric_pressure = atmospheric_pressure;
    ctx->relative_humidity = relative_humidity;
    ctx->has_environment = 1;
    return 0;
}

int d3_set_balloon_params(void *context, float balloon_radius, float balloon_resolution)
{
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, "d3_set_balloon_params")
    if (!(balloon_radius > 0) || !(balloon_resolution > 0)) {
        set_error(ctx, "d3_set_balloon_params: radius %g m and resolution %g deg must be positive",
                balloon_radius, balloon_resolution);
        return -1;
    }
    ctx->balloon_radius = balloon_radius;
    ctx->balloon_resolution = balloon_resolution;
    ctx->has_balloon_params = 1;
    return 0;
}

int d3_set_frequency_data(void *context, const float *global_frequencies, int frequencies_length,
        const float *air_absorption, int absorption_length,
        const float *balloon_freq_ranges, int freq_ranges_length,
        const float *frequency_weighting, int weighting_length)
{
    static const char *fn = "d3_set_frequency_data";
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, fn)
    int f = ctx->has_core ? ctx->num_frequencies : frequencies_length;
    COPY_FLOATS(ctx, fn, global_frequencies, global_frequencies, frequencies_length, f)
    COPY_FLOATS(ctx, fn, air_absorption, air_absorption, absorption_length, f)
    COPY_FLOATS(ctx, fn, balloon_freq_ranges, balloon_freq_ranges, freq_ranges_length, expect(ctx, ctx->num_balloons, 2))
    /* No weighting vector comes as NULL with length 0 and means |W(f)| = 1. */
    COPY_FLOATS(ctx, fn, frequency_weighting, frequency_weighting, weighting_length, weighting_length == 0 ? 0 : f)
    return 0;
}

int d3_set_receiver_data(void *context, const float *receiver_points, int points_length)
{
    static const char *fn = "d3_set_receiver_data";
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, fn)
    if (points_length % 3 != 0) {
        set_error(ctx, "%s: %d values are not x,y,z triples", fn, points_length);
        return -1;
    }
    COPY_FLOATS(ctx, fn, receiver_points, receiver_points, points_length, expect(ctx, ctx->num_receivers, 3))
    return 0;
}

int d3_set_source_data(void *context, const float *source_transforms, int transforms_length)
{
    static const char *fn = "d3_set_source_data";
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, fn)
    if (transforms_length % 16 != 0) {
        set_error(ctx, "%s: %d values are not 4x4 matrices", fn, transforms_length);
        return -1;
    }
    COPY_FLOATS(ctx, fn, source_transforms, source_transforms, transforms_length, expect(ctx, ctx->num_sources, 16))
    return 0;
}

int d3_set_balloon_data(void *context, const float *balloon_magnitudes, int magnitudes_length,
        const float *balloon_phases, int phases_length,
        const float *balloon_map, int map_length,
        const float *horn_lengths, int horn_length_size,
        const float *balloon_offsets, int offsets_length)
{
    static const char *fn = "d3_set_balloon_data";
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, fn)
    COPY_FLOATS(ctx, fn, balloon_magnitudes, balloon_magnitudes, magnitudes_length, -1)
    COPY_FLOATS(ctx, fn, balloon_phases, balloon_phases, phases_length, magnitudes_length)
    COPY_FLOATS(ctx, fn, balloon_map, balloon_map, map_length, expect(ctx, ctx->num_sources, 1))
    COPY_FLOATS(ctx, fn, horn_lengths, horn_lengths, horn_length_size, expect(ctx, ctx->num_balloons, 1))
    COPY_FLOATS(ctx, fn, balloon_offsets, balloon_offsets, offsets_length, expect(ctx, ctx->num_balloons, 1))
    return 0;
}

int d3_set_filter_data(void *context, const float *transfer_function_matrix, int transfer_function_matrix_length,
        float input_level, const float *source_gains, int source_gains_length,
        const float *source_delays, int source_delays_length,
        const float *sys_input_gains, int sys_input_gains_length,
        const float *sys_input_delays, int sys_input_delays_length,
        const float *sys_polarity, int sys_polarity_length,
        const float *preamp_gains, int preamp_gains_length,
        const float *power_amp_gains, int power_amp_gains_length)
{
    static const char *fn = "d3_set_filter_data";
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, fn)
    int s = ctx->num_sources;
    int n = ctx->num_systems;
    COPY_FLOATS(ctx, fn, tf_matrix, transfer_function_matrix, transfer_function_matrix_length,
            ctx->has_core ? 2 * s * ctx->num_frequencies : -1)
    COPY_FLOATS(ctx, fn, source_gains, source_gains, source_gains_length, expect(ctx, s, 1))
    COPY_FLOATS(ctx, fn, source_delays, source_delays, source_delays_length, expect(ctx, s, 1))
    COPY_FLOATS(ctx, fn, sys_input_gains, sys_input_gains, sys_input_gains_length, expect(ctx, n, 1))
    COPY_FLOATS(ctx, fn, sys_input_delays, sys_input_delays, sys_input_delays_length, expect(ctx, n, 1))
    COPY_FLOATS(ctx, fn, sys_polarity, sys_polarity, sys_polarity_length, expect(ctx, n, 1))
    COPY_FLOATS(ctx, fn, preamp_gains, preamp_gains, preamp_gains_length, expect(ctx, s, 1))
    COPY_FLOATS(ctx, fn, power_amp_gains, power_amp_gains, power_amp_gains_length, expect(ctx, s, 1))
    ctx->input_level = input_level;
    ctx->has_filter = 1;
    return 0;
}

int d3_set_source_mapping_data(void *context, const int *source_system_map, int source_map_length)
{
    static const char *fn = "d3_set_source_mapping_data";
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, fn)
    if (ctx->has_core && source_map_length != ctx->num_sources) {
        set_error(ctx, "%s: %d entries for %d sources", fn, source_map_length, ctx->num_sources);
        return -1;
    }
    if (d3_copy_ints(&ctx->source_system_map, source_system_map, source_map_length) != 0) {
        set_error(ctx, "%s: NULL, negative length or out of memory (%d entries)", fn, source_map_length);
        return -1;
    }
    return 0;
}

int d3_set_cache_params(void *context, int update_cache, int buffer_tag,
        const int *update_sources, int update_sources_length)
{
    static const char *fn = "d3_set_cache_params";
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, fn)
    if (update_sources_length > 0 && update_sources != NULL
            && update_sources[0] != update_sources_length - 1) {
        set_error(ctx, "%s: update_sources counts %d sources but lists %d", fn, update_sources[0],
                update_sources_length - 1);
        return -1;
    }
    if (d3_copy_ints(&ctx->update_sources, update_sources, update_sources_length) != 0) {
        set_error(ctx, "%s: NULL, negative length or out of memory (%d entries)", fn, update_sources_length);
        return -1;
    }
    ctx->update_cache = update_cache;
    ctx->buffer_tag = buffer_tag;
    return 0;
}

/* Writes length values of size bytes to directory/name.bin in native byte order. */
static int write_array(const char *directory, const char *name, const void *data, int length, size_t size)
{
    char path[4096];
    snprintf(path, sizeof path, "%s/%s.bin", directory, name);
    FILE *file = fopen(path, "wb");
    if (file == NULL) {
        set_error(NULL, "d3_export_binary_files: cannot create %s: %s", path, strerror(errno));
        return -3;
    }
    size_t written = length > 0 ? fwrite(data, size, (size_t) length, file) : 0;
    int closed = fclose(file);
    if (written != (size_t) (length > 0 ? length : 0) || closed != 0) {
        set_error(NULL, "d3_export_binary_files: cannot write %s", path);
        return -3;
    }
    return 0;
}

/*
 * Writes the context into the folder base_path (made if missing): one <array name>.bin per array
 * (raw float32, or int32 for source_system_map and update_sources) and parameters.txt with the
 * scalar values, one "name value" per line.
 */
int d3_export_binary_files(void *context, const char *base_path)
{
    static const char *fn = "d3_export_binary_files";
    D3SystemContext *ctx = context;
    REQUIRE_CONTEXT(ctx, fn)
    if (base_path == NULL || base_path[0] == '\0') {
        set_error(ctx, "%s: no output folder given", fn);
        return -1;
    }
    if (mkdir(base_path, 0777) != 0 && errno != EEXIST) {
        set_error(ctx, "%s: cannot create folder %s: %s", fn, base_path, strerror(errno));
        return -3;
    }
    int rc;
#define D3_EXPORT_FLOATS(name) \
    if ((rc = write_array(base_path, #name, ctx->name.data, ctx->name.length, sizeof(float))) != 0) return rc;
#define D3_EXPORT_INTS(name) \
    if ((rc = write_array(base_path, #name, ctx->name.data, ctx->name.length, sizeof(int))) != 0) return rc;
    D3_FLOAT_ARRAYS(D3_EXPORT_FLOATS)
    D3_INT_ARRAYS(D3_EXPORT_INTS)
#undef D3_EXPORT_FLOATS
#undef D3_EXPORT_INTS

    char path[4096];
    snprintf(path, sizeof path, "%s/parameters.txt", base_path);
    FILE *file = fopen(path, "w");
    if (file == NULL) {
        set_error(ctx, "%s: cannot create %s: %s", fn, path, strerror(errno));
        return -3;
    }
    fprintf(file, "num_receivers %d\nnum_internal_sources %d\nnum_frequencies %d\n", ctx->num_receivers,
            ctx->num_sources, ctx->num_frequencies);
    fprintf(file, "num_balloon_vertices %d\nnum_balloons %d\nnum_speaker_systems %d\n",
            ctx->num_balloon_vertices, ctx->num_balloons, ctx->num_systems);
    fprintf(file, "start_freq %.9g\nend_freq %.9g\nmusic_type %s\ncmplx_stop_freq %.9g\n", ctx->start_freq,
            ctx->end_freq, ctx->music_type != NULL ? ctx->music_type : "", ctx->cmplx_stop_freq);
    fprintf(file, "temperature %.9g\natmospheric_pressure %.9g\nrelative_humidity %.9g\n", ctx->temperature,
            ctx->atmospheric_pressure, ctx->relative_humidity);
    fprintf(file, "balloon_radius %.9g\nballoon_resolution %.9g\ninput_level %.9g\n", ctx->balloon_radius,
            ctx->balloon_resolution, ctx->input_level);
    fprintf(file, "update_cache %d\nbuffer_tag %d\n", ctx->update_cache, ctx->buffer_tag);
    if (fclose(file) != 0) {
        set_error(ctx, "%s: cannot write %s", fn, path);
        return -3;
    }
    return 0;
}

/* The last error of any call, copied for the calling thread; NULL when there was none. */
const char *d3_get_last_error(void)
{
    pthread_mutex_lock(&error_lock);
    memcpy(error_copy, last_error, sizeof error_copy);
    pthread_mutex_unlock(&error_lock);
    return error_copy[0] != '\0' ? error_copy : NULL;
}
