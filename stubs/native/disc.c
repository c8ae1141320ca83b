/*
 * Stand-in for the disc image library (libre4_disc.so, DiscImport's natives). It reads only a
 * plain disc image: unencrypted and uncompressed, through the file descriptor it is given.
 * Layout: a 0x440-byte boot header at 0 (the game id in its first 6 bytes; big-endian words at
 * 0x420 = the executable's offset, 0x424 = the file table's offset, 0x428 = its size), then the
 * file table: 12-byte entries (directory flag byte, 24-bit name offset, then offset and size of a
 * file, or parent and end index of a directory; entry 0 is the root and its end index is the
 * entry count), followed by the name table. zstd regions are unpacked through libzstd.
 */
#include <errno.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <zstd.h>

#define HEADER 0x440
#define CHUNK (1 << 20)

typedef struct {
    int fd;
    uint8_t *table;  /* the file table and its names */
    uint32_t count, tableSize;
    const char *names;
} Disc;

static uint32_t be32(const uint8_t *p) {
    return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

static int readAt(int fd, void *into, size_t size, uint64_t offset) {
    size_t done = 0;
    while (done < size) {
        ssize_t n = pread(fd, (uint8_t *) into + done, size - done, (off_t) (offset + done));
        if (n <= 0) return -1;
        done += (size_t) n;
    }
    return 0;
}

static void throwIo(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

/* Reads the boot header and the file table; NULL when the image is broken, with why. */
static const char *openDisc(int fd, Disc *disc, uint8_t *header) {
    memset(disc, 0, sizeof *disc);
    disc->fd = fd;
    if (readAt(fd, header, HEADER, 0)) return "The file is too short for a disc image.";
    uint32_t at = be32(header + 0x424), size = be32(header + 0x428);
    if (size < 12 || size > (64u << 20)) return "The disc's file table is broken.";
    disc->table = malloc(size + 1);
    if (!disc->table || readAt(fd, disc->table, size, at)) return "The disc's file table can't be read.";
    disc->table[size] = 0;
    disc->tableSize = size;
    disc->count = be32(disc->table + 8);
    if (disc->count == 0 || (uint64_t) disc->count * 12 > size) return "The disc's file table is broken.";
    disc->names = (const char *) disc->table + disc->count * 12;
    return NULL;
}

static const uint8_t *entry(Disc *disc, uint32_t i) { return disc->table + i * 12; }

static const char *nameOf(Disc *disc, uint32_t i) {
    uint32_t offset = be32(entry(disc, i)) & 0xFFFFFF;
    if (disc->count * 12 + offset >= disc->tableSize) return "";
    return disc->names + offset;
}

/* The entry at the path below files/, or 0 when there is none. */
static uint32_t find(Disc *disc, const char *path) {
    uint32_t dir = 0, first = 1, end = disc->count;
    while (*path) {
        const char *slash = strchr(path, '/');
        size_t length = slash ? (size_t) (slash - path) : strlen(path);
        uint32_t found = 0;
        for (uint32_t i = first; i < end;) {
            const uint8_t *e = entry(disc, i);
            const char *name = nameOf(disc, i);
            if (strlen(name) == length && !strncmp(name, path, length)) { found = i; break; }
            i = e[0] ? be32(e + 8) : i + 1;
        }
        if (!found) return 0;
        path += length + (slash ? 1 : 0);
        if (*path) {
            if (!entry(disc, found)[0]) return 0;
            dir = found;
            first = dir + 1;
            end = be32(entry(disc, dir) + 8);
        } else {
            return found;
        }
    }
    return dir;
}

static uint64_t dolSize(int fd, uint32_t at) {
    uint8_t head[0xD8];
    if (readAt(fd, head, sizeof head, at)) return 0;
    uint64_t end = 0x100;
    for (int i = 0; i < 18; i++) {
        uint64_t last = (uint64_t) be32(head + i * 4) + be32(head + 0x90 + i * 4);
        if (be32(head + 0x90 + i * 4) && last > end) end = last;
    }
    return end;
}

typedef struct {
    JNIEnv *env;
    jobject listener;
    jmethodID progress;
    uint64_t done, total;
    int stopped;
    uint8_t *buffer;
} Copy;

/* Copies size bytes at offset into path; a reason on failure, "" when the listener stops. */
static const char *copyOut(Disc *disc, Copy *copy, const char *path, uint64_t offset, uint64_t size) {
    FILE *out = fopen(path, "wb");
    if (!out) return "A file could not be written.";
    while (size > 0) {
        size_t n = size > CHUNK ? CHUNK : (size_t) size;
        if (readAt(disc->fd, copy->buffer, n, offset) || fwrite(copy->buffer, 1, n, out) != n) {
            fclose(out);
            return "The disc image ends early or a file could not be written.";
        }
        offset += n;
        size -= n;
        copy->done += n;
        if (!(*copy->env)->CallBooleanMethod(copy->env, copy->listener, copy->progress,
                (jlong) copy->done, (jlong) copy->total)) {
            copy->stopped = 1;
            fclose(out);
            return "";
        }
    }
    return fclose(out) ? "A file could not be written." : NULL;
}

/* Writes entries [first, end) into dir, folders included. */
static const char *extractDir(Disc *disc, Copy *copy, const char *dir, uint32_t first, uint32_t end) {
    for (uint32_t i = first; i < end;) {
        const uint8_t *e = entry(disc, i);
        const char *name = nameOf(disc, i);
        if (!*name || strchr(name, '/') || !strcmp(name, "..") || !strcmp(name, "."))
            return "The disc's file table has a bad name.";
        char path[4096];
        snprintf(path, sizeof path, "%s/%s", dir, name);
        const char *problem;
        if (e[0]) {
            uint32_t next = be32(e + 8);
            if (next <= i || next > end) return "The disc's file table is broken.";
            if (mkdir(path, 0755) && errno != EEXIST) return "A folder could not be made.";
            problem = extractDir(disc, copy, path, i + 1, next);
            i = next;
        } else {
            problem = copyOut(disc, copy, path, be32(e + 4), be32(e + 8));
            i++;
        }
        if (problem) return problem;
    }
    return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_zalvenia_re4_DiscImport_readHeader(JNIEnv *env, jclass cls, jint fd) {
    uint8_t header[HEADER];
    if (readAt(fd, header, HEADER, 0)) {
        throwIo(env, "The file is too short for a disc image.");
        return NULL;
    }
    jbyteArray answer = (*env)->NewByteArray(env, HEADER);
    (*env)->SetByteArrayRegion(env, answer, 0, HEADER, (const jbyte *) header);
    return answer;
}

JNIEXPORT jlongArray JNICALL Java_com_zalvenia_re4_DiscImport_fileSizes(JNIEnv *env, jclass cls, jint fd, jobjectArray names) {
    Disc disc;
    uint8_t header[HEADER];
    const char *problem = openDisc(fd, &disc, header);
    if (problem) {
        free(disc.table);
        throwIo(env, problem);
        return NULL;
    }
    jsize count = (*env)->GetArrayLength(env, names);
    jlongArray answer = (*env)->NewLongArray(env, count);
    for (jsize i = 0; i < count; i++) {
        jstring name = (*env)->GetObjectArrayElement(env, names, i);
        const char *path = (*env)->GetStringUTFChars(env, name, NULL);
        jlong size = -1;
        if (!strncmp(path, "files/", 6)) {
            uint32_t found = find(&disc, path + 6);
            if (found && !entry(&disc, found)[0]) size = be32(entry(&disc, found) + 8);
        }
        (*env)->ReleaseStringUTFChars(env, name, path);
        (*env)->SetLongArrayRegion(env, answer, i, 1, &size);
    }
    free(disc.table);
    return answer;
}

JNIEXPORT jstring JNICALL Java_com_zalvenia_re4_DiscImport_extract(JNIEnv *env, jclass cls, jint fd, jstring dest, jlong alloc, jobject listener) {
    Disc disc;
    uint8_t header[HEADER];
    Copy copy = { env, listener, NULL, 0, 0, 0, NULL };
    const char *problem = openDisc(fd, &disc, header);
    const char *root = (*env)->GetStringUTFChars(env, dest, NULL);
    char path[4096];
    uint64_t dol = 0;
    if (!problem) {
        dol = dolSize(fd, be32(header + 0x420));
        copy.total = HEADER + dol;
        for (uint32_t i = 1; i < disc.count; i++)
            if (!entry(&disc, i)[0]) copy.total += be32(entry(&disc, i) + 8);
        if (!dol) problem = "The disc's executable can't be read.";
        else if ((uint64_t) alloc < copy.total) problem = "There is not enough free space for the game.";
    }
    if (!problem) {
        copy.progress = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, listener), "onProgress", "(JJ)Z");
        copy.buffer = malloc(CHUNK);
        snprintf(path, sizeof path, "%s/sys", root);
        mkdir(path, 0755);
        snprintf(path, sizeof path, "%s/files", root);
        mkdir(path, 0755);
        snprintf(path, sizeof path, "%s/sys/boot.bin", root);
        problem = copyOut(&disc, &copy, path, 0, HEADER);
        if (!problem) {
            snprintf(path, sizeof path, "%s/sys/main.dol", root);
            problem = copyOut(&disc, &copy, path, be32(header + 0x420), dol);
        }
        if (!problem) {
            snprintf(path, sizeof path, "%s/files", root);
            problem = extractDir(&disc, &copy, path, 1, disc.count);
        }
        free(copy.buffer);
    }
    (*env)->ReleaseStringUTFChars(env, dest, root);
    free(disc.table);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return problem ? (*env)->NewStringUTF(env, problem) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_zalvenia_re4_DiscImport_unpackZstd(JNIEnv *env, jclass cls, jint fd, jlong offset, jlong size, jstring dest) {
    const char *path = (*env)->GetStringUTFChars(env, dest, NULL);
    FILE *out = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, dest, path);
    if (!out) return (*env)->NewStringUTF(env, "The unpacked file could not be written.");
    ZSTD_DStream *stream = ZSTD_createDStream();
    size_t inSize = ZSTD_DStreamInSize(), outSize = ZSTD_DStreamOutSize();
    uint8_t *in = malloc(inSize), *outBuffer = malloc(outSize);
    const char *problem = NULL;
    size_t last = 1;
    ZSTD_initDStream(stream);
    for (jlong at = 0; at < size && !problem;) {
        size_t n = (size_t) (size - at < (jlong) inSize ? size - at : (jlong) inSize);
        if (readAt(fd, in, n, (uint64_t) (offset + at))) { problem = "The packed data ends early."; break; }
        at += (jlong) n;
        ZSTD_inBuffer input = { in, n, 0 };
        while (input.pos < input.size && !problem) {
            ZSTD_outBuffer output = { outBuffer, outSize, 0 };
            last = ZSTD_decompressStream(stream, &output, &input);
            if (ZSTD_isError(last)) problem = ZSTD_getErrorName(last);
            else if (fwrite(outBuffer, 1, output.pos, out) != output.pos) problem = "The unpacked file could not be written.";
        }
    }
    if (!problem && last != 0) problem = "The packed data ends early.";
    if (fclose(out) && !problem) problem = "The unpacked file could not be written.";
    ZSTD_freeDStream(stream);
    free(in);
    free(outBuffer);
    return problem ? (*env)->NewStringUTF(env, problem) : NULL;
}
