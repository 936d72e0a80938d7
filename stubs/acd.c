/*
 * Stand-in for libacd, the native engine that renders the wallpaper's scene on a phone. It is not
 * the engine: it draws nothing. Each of the 11 JNI functions the Java code calls appends one line
 * to acd.log in the files folder last passed to acdCreate: the method's name, the instance id,
 * then the other arguments in order (the AssetManager left out), booleans as 0 or 1, floats as %g.
 */
#include <jni.h>
#include <limits.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>

static pthread_mutex_t logLock = PTHREAD_MUTEX_INITIALIZER;
static char logPath[PATH_MAX];

static void logLine(const char *fmt, ...)
{
    pthread_mutex_lock(&logLock);
    FILE *f = logPath[0] ? fopen(logPath, "a") : NULL;
    if (f) {
        va_list args;
        va_start(args, fmt);
        vfprintf(f, fmt, args);
        va_end(args);
        fputc('\n', f);
        fclose(f);
    }
    pthread_mutex_unlock(&logLock);
}

#define SERVICE(name) JNIEXPORT void JNICALL Java_cylenex_maci_MaciWallpaperService_##name
#define RENDERER(name) JNIEXPORT void JNICALL Java_cylenex_maci_MaciWSRenderer_##name

SERVICE(acdCreate)(JNIEnv *env, jclass cls, jint id, jobject assets, jstring filesPath)
{
    const char *path = (*env)->GetStringUTFChars(env, filesPath, NULL);
    pthread_mutex_lock(&logLock);
    snprintf(logPath, sizeof logPath, "%s/acd.log", path);
    pthread_mutex_unlock(&logLock);
    (*env)->ReleaseStringUTFChars(env, filesPath, path);
    logLine("acdCreate %d", id);
}

SERVICE(acdSetParameters)(JNIEnv *env, jclass cls, jint id, jboolean gyro, jboolean bloom, jboolean reserved,
                          jboolean skateboard, jboolean mutant, jboolean hell, jboolean noon, jboolean pic, jboolean crt)
{
    logLine("acdSetParameters %d %d %d %d %d %d %d %d %d %d", id, gyro != 0, bloom != 0, reserved != 0,
            skateboard != 0, mutant != 0, hell != 0, noon != 0, pic != 0, crt != 0);
}

SERVICE(acdDestroy)(JNIEnv *env, jclass cls, jint id) { logLine("acdDestroy %d", id); }

SERVICE(acdOnVisibilityChanged)(JNIEnv *env, jclass cls, jint id, jboolean visible)
{
    logLine("acdOnVisibilityChanged %d %d", id, visible != 0);
}

SERVICE(acdOffsetsChanged)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y)
{
    logLine("acdOffsetsChanged %d %g %g", id, x, y);
}

SERVICE(acdAccelerometerChanged)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jfloat z)
{
    logLine("acdAccelerometerChanged %d %g %g %g", id, x, y, z);
}

SERVICE(acdGyroscopeChanged)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y, jfloat z)
{
    logLine("acdGyroscopeChanged %d %g %g %g", id, x, y, z);
}

SERVICE(acdTouched)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y)
{
    logLine("acdTouched %d %g %g", id, x, y);
}

RENDERER(acdRenderFrame)(JNIEnv *env, jobject self, jint id) { logLine("acdRenderFrame %d", id); }

RENDERER(acdOnSurfaceCreated)(JNIEnv *env, jobject self, jint id) { logLine("acdOnSurfaceCreated %d", id); }

RENDERER(acdOnSurfaceChanged)(JNIEnv *env, jobject self, jint id, jint width, jint height)
{
    logLine("acdOnSurfaceChanged %d %d %d", id, width, height);
}
