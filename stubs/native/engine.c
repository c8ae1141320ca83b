/*
 * Stand-in for the game engine (libmain.so / libmain10.so) and SDL's key natives. It is not the
 * engine: it renders and plays nothing. Each native that GameActivity and SDLActivity declare
 * writes one line naming the call and its arguments to the file that ENGINE_LOG names (else to
 * stderr), and the queries answer plainly: paused after nativeSetBackground(true) or
 * nativeSetMenuPause(true) until the matching false, shaders done, no settings from the game.
 * The states that the game alone would know come from the file that ENGINE_STATE names: a LAN
 * session while it holds the word "session", the game's own menus on screen while it holds "menu".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static jboolean background, menuPause;

static void say(const char *format, ...) {
    const char *path = getenv("ENGINE_LOG");
    FILE *out = path && *path ? fopen(path, "a") : NULL;
    va_list args;
    va_start(args, format);
    vfprintf(out ? out : stderr, format, args);
    va_end(args);
    fputc('\n', out ? out : stderr);
    if (out) fclose(out);
    else fflush(stderr);
}

/* Whether the ENGINE_STATE file holds the word. */
static jboolean state(const char *word) {
    const char *path = getenv("ENGINE_STATE");
    FILE *in = path && *path ? fopen(path, "r") : NULL;
    char text[256] = "";
    if (!in) return JNI_FALSE;
    text[fread(text, 1, sizeof text - 1, in)] = 0;
    fclose(in);
    return strstr(text, word) != NULL;
}

/* The string in full, in one of a few rotating buffers so one line can hold several. */
static const char *str(JNIEnv *env, jstring s) {
    static char buffers[4][8192];
    static int next;
    char *buffer = buffers[next++ & 3];
    if (!s) return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buffer, sizeof buffers[0], "\"%s\"", chars ? chars : "");
    if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
    return buffer;
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyDown(JNIEnv *env, jclass cls, jint keycode) {
    say("onNativeKeyDown(%d)", keycode);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeKeyUp(JNIEnv *env, jclass cls, jint keycode) {
    say("onNativeKeyUp(%d)", keycode);
}

JNIEXPORT jint JNICALL Java_com_zalvenia_re4_GameActivity_nativeAimLatched(JNIEnv *env, jclass cls) {
    say("nativeAimLatched()");
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_zalvenia_re4_GameActivity_nativeAimReversed(JNIEnv *env, jclass cls) {
    say("nativeAimReversed()");
    return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeApplyCheats(JNIEnv *env, jclass cls, jboolean unlockAll, jboolean infiniteHealth, jboolean infiniteAmmo, jboolean specialWeapons, jboolean maxMoney, jboolean autoAim, jboolean autoQte, jboolean itemStack, jint playAs, jboolean biggestCase, jboolean oneShotKills, jboolean steadyAim) {
    say("nativeApplyCheats(%s, %s, %s, %s, %s, %s, %s, %s, %d, %s, %s, %s)", unlockAll ? "true" : "false", infiniteHealth ? "true" : "false", infiniteAmmo ? "true" : "false", specialWeapons ? "true" : "false", maxMoney ? "true" : "false", autoAim ? "true" : "false", autoQte ? "true" : "false", itemStack ? "true" : "false", playAs, biggestCase ? "true" : "false", oneShotKills ? "true" : "false", steadyAim ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeApplyDisplaySettings(JNIEnv *env, jclass cls, jint aspectMode, jfloat resolutionScale, jboolean showFps, jboolean dynamicResolution, jint overlayFlags, jboolean frameGraph, jboolean thermalControl, jint textureFilter, jboolean pictureHold) {
    say("nativeApplyDisplaySettings(%d, %g, %s, %s, %d, %s, %s, %d, %s)", aspectMode, (double) resolutionScale, showFps ? "true" : "false", dynamicResolution ? "true" : "false", overlayFlags, frameGraph ? "true" : "false", thermalControl ? "true" : "false", textureFilter, pictureHold ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeApplyLiveSettings(JNIEnv *env, jclass cls, jint fsr) {
    say("nativeApplyLiveSettings(%d)", fsr);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeButtonsPad(JNIEnv *env, jclass cls, jint button, jboolean pressed, jstring detail) {
    say("nativeButtonsPad(%d, %s, %s)", button, pressed ? "true" : "false", str(env, detail));
}

JNIEXPORT jboolean JNICALL Java_com_zalvenia_re4_GameActivity_nativeGamePaused(JNIEnv *env, jclass cls) {
    say("nativeGamePaused()");
    return background || menuPause;
}

JNIEXPORT jstring JNICALL Java_com_zalvenia_re4_GameActivity_nativeGraphicsInfo(JNIEnv *env, jclass cls) {
    say("nativeGraphicsInfo()");
    return (*env)->NewStringUTF(env, "stand-in engine (stubs/native/engine.c): nothing is rendered");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeKnifeSwipe(JNIEnv *env, jclass cls, jint direction) {
    say("nativeKnifeSwipe(%d)", direction);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativePointer(JNIEnv *env, jclass cls, jfloat x, jfloat y, jboolean down) {
    say("nativePointer(%g, %g, %s)", (double) x, (double) y, down ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativePrepareToLeave(JNIEnv *env, jclass cls) {
    say("nativePrepareToLeave()");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeQteTap(JNIEnv *env, jclass cls) {
    say("nativeQteTap()");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeRoomJump(JNIEnv *env, jclass cls, jint room, jint point, jfloat x, jfloat y, jfloat z, jfloat angle) {
    say("nativeRoomJump(%d, %d, %g, %g, %g, %g)", room, point, (double) x, (double) y, (double) z, (double) angle);
}

JNIEXPORT jboolean JNICALL Java_com_zalvenia_re4_GameActivity_nativeSessionActive(JNIEnv *env, jclass cls) {
    say("nativeSessionActive()");
    return state("session");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetAimSensitivity(JNIEnv *env, jclass cls, jfloat value) {
    say("nativeSetAimSensitivity(%g)", (double) value);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetAutoRun(JNIEnv *env, jclass cls, jboolean on) {
    say("nativeSetAutoRun(%s)", on ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetBackground(JNIEnv *env, jclass cls, jboolean on) {
    say("nativeSetBackground(%s)", on ? "true" : "false");
    background = on;
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetBattery(JNIEnv *env, jclass cls, jint percent, jfloat celsius) {
    say("nativeSetBattery(%d, %g)", percent, (double) celsius);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetBrightness(JNIEnv *env, jclass cls, jint percent) {
    say("nativeSetBrightness(%d)", percent);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetCameraDistance(JNIEnv *env, jclass cls, jfloat factor) {
    say("nativeSetCameraDistance(%g)", (double) factor);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetControlOptions(JNIEnv *env, jclass cls, jboolean altControls, jboolean swapFace, jint deadZone, jint range, jboolean toggleRun, jboolean mouseAim, jfloat mouseSensitivity) {
    say("nativeSetControlOptions(%s, %s, %d, %d, %s, %s, %g)", altControls ? "true" : "false", swapFace ? "true" : "false", deadZone, range, toggleRun ? "true" : "false", mouseAim ? "true" : "false", (double) mouseSensitivity);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetCrosshair(JNIEnv *env, jclass cls, jint style, jint size) {
    say("nativeSetCrosshair(%d, %d)", style, size);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetDeviceName(JNIEnv *env, jclass cls, jstring name) {
    say("nativeSetDeviceName(%s)", str(env, name));
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetDisableFog(JNIEnv *env, jclass cls, jboolean disable) {
    say("nativeSetDisableFog(%s)", disable ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetDrawDistance(JNIEnv *env, jclass cls, jfloat scale) {
    say("nativeSetDrawDistance(%g)", (double) scale);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetFrameskip(JNIEnv *env, jclass cls, jint frames) {
    say("nativeSetFrameskip(%d)", frames);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetGamepadMap(JNIEnv *env, jclass cls, jstring spec) {
    say("nativeSetGamepadMap(%s)", str(env, spec));
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetKeyboardKeys(JNIEnv *env, jclass cls, jstring keys) {
    say("nativeSetKeyboardKeys(%s)", str(env, keys));
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetLaserColor(JNIEnv *env, jclass cls, jint color) {
    say("nativeSetLaserColor(%d)", color);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetMenuPause(JNIEnv *env, jclass cls, jboolean paused) {
    say("nativeSetMenuPause(%s)", paused ? "true" : "false");
    menuPause = paused;
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetMinimap(JNIEnv *env, jclass cls, jint flags, jint size, jint corner, jint zoom, jint opacity) {
    say("nativeSetMinimap(%d, %d, %d, %d, %d)", flags, size, corner, zoom, opacity);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetReduceEffects(JNIEnv *env, jclass cls, jboolean on) {
    say("nativeSetReduceEffects(%s)", on ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetReduceScreenFilters(JNIEnv *env, jclass cls, jboolean on) {
    say("nativeSetReduceScreenFilters(%s)", on ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetReduceShadows(JNIEnv *env, jclass cls, jboolean on) {
    say("nativeSetReduceShadows(%s)", on ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetSpeedrunMode(JNIEnv *env, jclass cls, jboolean on) {
    say("nativeSetSpeedrunMode(%s)", on ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetStickOptions(JNIEnv *env, jclass cls, jboolean swapSticks, jboolean invertY, jint rightX, jint rightY) {
    say("nativeSetStickOptions(%s, %s, %d, %d)", swapSticks ? "true" : "false", invertY ? "true" : "false", rightX, rightY);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetSustained(JNIEnv *env, jclass cls, jboolean on) {
    say("nativeSetSustained(%s)", on ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetToggleAim(JNIEnv *env, jclass cls, jboolean on) {
    say("nativeSetToggleAim(%s)", on ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetTouchState(JNIEnv *env, jclass cls, jint buttons) {
    say("nativeSetTouchState(%d)", buttons);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetTouchSticks(JNIEnv *env, jclass cls, jfloat lx, jfloat ly, jfloat cx, jfloat cy) {
    say("nativeSetTouchSticks(%g, %g, %g, %g)", (double) lx, (double) ly, (double) cx, (double) cy);
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeSetVSync(JNIEnv *env, jclass cls, jboolean on) {
    say("nativeSetVSync(%s)", on ? "true" : "false");
}

JNIEXPORT jintArray JNICALL Java_com_zalvenia_re4_GameActivity_nativeShaderWait(JNIEnv *env, jclass cls) {
    say("nativeShaderWait()");
    jint done[3] = {2, 0, 0};
    jintArray answer = (*env)->NewIntArray(env, 3);
    (*env)->SetIntArrayRegion(env, answer, 0, 3, done);
    return answer;
}

JNIEXPORT jfloatArray JNICALL Java_com_zalvenia_re4_GameActivity_nativeTakeSettings(JNIEnv *env, jclass cls) {
    say("nativeTakeSettings()");
    return NULL;
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeTap(JNIEnv *env, jclass cls, jfloat x, jfloat y) {
    say("nativeTap(%g, %g)", (double) x, (double) y);
}

JNIEXPORT jboolean JNICALL Java_com_zalvenia_re4_GameActivity_nativeTapScreen(JNIEnv *env, jclass cls) {
    say("nativeTapScreen()");
    return state("menu");
}

JNIEXPORT void JNICALL Java_com_zalvenia_re4_GameActivity_nativeTouchLook(JNIEnv *env, jclass cls, jfloat dx, jfloat dy, jboolean ended) {
    say("nativeTouchLook(%g, %g, %s)", (double) dx, (double) dy, ended ? "true" : "false");
}
