/*
 * Stand-in for the native MicroMap navigation library (libMicroMapJNI), which can't be had.
 *
 * A plain C replacement behind the JNI symbols of com.galrodor.jni.MicroMap.MicroMapJNI and
 * com.galrodor.jni.MicroMap.GeoMapDirect, for the natives the Java code calls. It reads no map
 * content: a database records the map files it loads, a router's path is the straight line from
 * the start point to the destination with the great-circle distance as its length, a path
 * description describes that line, and the tracker and the guide follow the sensor positions along
 * it. Name and vicinity searches find nothing, a nearest-point search answers the point it is
 * given and map requests deliver no features. LZMA data is decoded by liblzma.
 *
 * Every native object reaches Java as a long handle (its address).
 */

#include <jni.h>
#include <lzma.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define MM(name) Java_com_galrodor_jni_MicroMap_MicroMapJNI_##name
#define GMD(name) Java_com_galrodor_jni_MicroMap_GeoMapDirect_##name

#define HANDLE(ptr) ((jlong)(intptr_t)(ptr))
#define OBJECT(type, handle) ((type *)(intptr_t)(handle))

/** earth radius in meters, as the Java side uses it */
#define EARTH_RADIUS 6371009.0
#define PI 3.14159265358979323846
#define RAD(deg) ((deg) * PI / 180.0)
#define DEG(rad) ((rad) * 180.0 / PI)

/** the paths of this stand-in are straight lines: start point and destination */
#define MAX_PATH_POINTS 2

/** meters from the path within which a sensor position is on it (the guidance reroutes beyond) */
#define PATH_WIDTH 5.0

/** log level of errors */
#define LOG_ERROR 10

/** type code of path parts that do not follow the road network */
#define OFFROAD_TYPE_CODE "offroad"

enum
{
    ROUTER_STOPPED,
    ROUTER_RUNNING,
    ROUTER_FINISHED_WITH_RESULT,
    ROUTER_NO_DESTINATION_FOUND,
    ROUTER_NO_START_FOUND,
    ROUTER_NO_CONNECTION_FOUND
};

enum
{
    SEARCH_POINT = 1,
    SEARCH_POLYLINE,
    SEARCH_POLYGON,
    SEARCH_MULTI_POLYLINE,
    SEARCH_NAMES
};

/** guideGetPosition results: no sensor data, a position from the sensor data alone */
#define GUIDE_NO_POSITION (-3)
#define GUIDE_SENSOR_POSITION (-2)

typedef struct
{
    double lng, lat, alt;
} Point;

typedef struct
{
    int mapNum;
    char **maps;
} Database;

/** Searches find no map objects; a search only holds the path segment a guide puts into it. */
typedef struct
{
    int hasSegment;
    Point start, dest;
} Search;

typedef struct
{
    int pointNum;
    Point points[MAX_PATH_POINTS];
    int current;
} Path;

typedef struct
{
    Path path;
} PathDesc;

typedef struct
{
    double x, y, z, time;
} Fix;

/** A tracker keeps the two newest sensor positions, the older one first. */
typedef struct
{
    int fixNum;
    Fix fixes[2];
} Tracker;

/** A router takes one start and one destination point; a later point replaces an earlier one. */
typedef struct
{
    int hasStart, hasDest;
    Point start, dest;
    int status;
} Router;

typedef struct
{
    Router *router;
    Tracker *tracker;
    Path *path;
} Guide;

/*
 * Helpers
 */

static FILE *logFile = NULL;
static int logLevel = 0;

static void logLine(int level, const char *key, const char *message)
{
    char stamp[32];
    time_t now;
    struct tm tm;

    if ((logFile == NULL) || (level > logLevel))
    {
        return;
    }
    now = time(NULL);
    localtime_r(&now, &tm);
    strftime(stamp, sizeof(stamp), "%Y-%m-%d %H:%M:%S", &tm);
    fprintf(logFile, "%s %2d %s: %s\n", stamp, level, key, message);
    fflush(logFile);
}

/** Returns a malloc'ed copy of a Java string, or NULL for null. */
static char *copyString(JNIEnv *env, jstring s)
{
    const char *utf;
    char *result;

    if (s == NULL)
    {
        return NULL;
    }
    utf = (*env)->GetStringUTFChars(env, s, NULL);
    if (utf == NULL)
    {
        return NULL;
    }
    result = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return result;
}

/** great-circle distance in meters */
static double distance(double lng1, double lat1, double lng2, double lat2)
{
    double dlat = RAD(lat2 - lat1), dlng = RAD(lng2 - lng1);
    double a = sin(dlat / 2) * sin(dlat / 2)
             + cos(RAD(lat1)) * cos(RAD(lat2)) * sin(dlng / 2) * sin(dlng / 2);

    return 2 * EARTH_RADIUS * atan2(sqrt(a), sqrt(1 - a));
}

/** initial bearing in degrees, clockwise from north, 0 to 360 */
static double bearing(double lng1, double lat1, double lng2, double lat2)
{
    double dlng = RAD(lng2 - lng1);
    double y = sin(dlng) * cos(RAD(lat2));
    double x = cos(RAD(lat1)) * sin(RAD(lat2)) - sin(RAD(lat1)) * cos(RAD(lat2)) * cos(dlng);

    return fmod(DEG(atan2(y, x)) + 360.0, 360.0);
}

static void setPoint(Point *p, double lng, double lat, double alt)
{
    p->lng = lng;
    p->lat = lat;
    p->alt = alt;
}

static double segmentLength(const Path *pa, int i)
{
    return distance(pa->points[i].lng, pa->points[i].lat, pa->points[i + 1].lng, pa->points[i + 1].lat);
}

/** length of the path from its start to point idx */
static double lengthTo(const Path *pa, int idx)
{
    double len = 0;
    int i;

    for (i = 0; i < idx && i < pa->pointNum - 1; i++)
    {
        len += segmentLength(pa, i);
    }
    return len;
}

/** distance along the path to the path position nearest to (x, y) */
static double projectOnPath(const Path *pa, double x, double y)
{
    double best = -1, along = 0, start = 0;
    int i;

    for (i = 0; i < pa->pointNum - 1; i++)
    {
        const Point *a = &pa->points[i], *b = &pa->points[i + 1];
        double k = cos(RAD((a->lat + b->lat) / 2));
        double ax = (b->lng - a->lng) * k, ay = b->lat - a->lat;
        double px = (x - a->lng) * k, py = y - a->lat;
        double len2 = ax * ax + ay * ay;
        double u = (len2 > 0) ? (px * ax + py * ay) / len2 : 0;
        double d, len = segmentLength(pa, i);

        u = (u < 0) ? 0 : (u > 1) ? 1 : u;
        d = distance(x, y, a->lng + u * (b->lng - a->lng), a->lat + u * (b->lat - a->lat));
        if ((best < 0) || (d < best))
        {
            best = d;
            along = start + u * len;
        }
        start += len;
    }
    return along;
}

/** the path position at distance d from the start; returns the index of its segment */
static int pointOnPath(const Path *pa, double d, Point *p)
{
    double start = 0;
    int i;

    for (i = 0; i < pa->pointNum - 1; i++)
    {
        double len = segmentLength(pa, i);

        if ((d <= start + len) || (i == pa->pointNum - 2))
        {
            const Point *a = &pa->points[i], *b = &pa->points[i + 1];
            double u = (len > 0) ? (d - start) / len : 0;

            u = (u < 0) ? 0 : (u > 1) ? 1 : u;
            p->lng = a->lng + u * (b->lng - a->lng);
            p->lat = a->lat + u * (b->lat - a->lat);
            return i;
        }
        start += len;
    }
    return 0;
}

/** One step finds the straight line from start to destination, so a started router finishes. */
static void routerRun(Router *r)
{
    if (r->status == ROUTER_RUNNING)
    {
        r->status = ROUTER_FINISHED_WITH_RESULT;
    }
}

static int routerBegin(Router *r)
{
    if (!r->hasStart)
    {
        r->status = ROUTER_NO_START_FOUND;
    }
    else if (!r->hasDest)
    {
        r->status = ROUTER_NO_DESTINATION_FOUND;
    }
    else
    {
        r->status = ROUTER_RUNNING;
    }
    return r->status == ROUTER_RUNNING;
}

static void routerResult(const Router *r, Path *pa)
{
    pa->pointNum = 0;
    pa->current = 0;
    if (r->status == ROUTER_FINISHED_WITH_RESULT)
    {
        pa->points[0] = r->start;
        pa->points[1] = r->dest;
        pa->pointNum = 2;
    }
}

static void trackerAdd(Tracker *t, double x, double y, double z, double stamp, jboolean newRoute)
{
    Fix fix = { x, y, z, stamp };

    if (newRoute)
    {
        t->fixNum = 0;
    }
    if (t->fixNum == 2)
    {
        t->fixes[0] = t->fixes[1];
        t->fixes[1] = fix;
    }
    else
    {
        t->fixes[t->fixNum++] = fix;
    }
}

/** sensor speed in m/s between the two newest positions, 0 with less than two */
static double trackerSpeed(const Tracker *t)
{
    const Fix *a = &t->fixes[0], *b = &t->fixes[1];

    if ((t->fixNum < 2) || (b->time <= a->time))
    {
        return 0;
    }
    return distance(a->x, a->y, b->x, b->y) / (b->time - a->time);
}

/** whether (x, y) lies within PATH_WIDTH of the path, which has at least two points */
static int onPath(const Path *pa, double x, double y)
{
    Point p;

    pointOnPath(pa, projectOnPath(pa, x, y), &p);
    return distance(x, y, p.lng, p.lat) <= PATH_WIDTH;
}

/**
 * The guide's position at time t, followed on from the newest sensor positions. On the path it is
 * the sensor position carried along the path, dir the end of its segment, and the result the
 * segment index with *along its distance from the path start. Without a path, or with the newest
 * sensor position off it, it is the sensor position moved on at the sensor velocity, dir the
 * position one second later.
 */
static int guidePosition(const Guide *g, double t, Point *pos, Point *dir, double *along)
{
    const Tracker *tr = g->tracker;
    const Path *pa = g->path;
    const Fix *last, *prev;
    double dt;
    int seg;

    if (tr->fixNum == 0)
    {
        return GUIDE_NO_POSITION;
    }
    last = &tr->fixes[tr->fixNum - 1];
    prev = (tr->fixNum > 1) ? &tr->fixes[0] : NULL;
    dt = (prev != NULL) ? last->time - prev->time : 0;
    pos->alt = dir->alt = last->z;

    if ((pa->pointNum < 2) || !onPath(pa, last->x, last->y))
    {
        double vx = (dt > 0) ? (last->x - prev->x) / dt : 0;
        double vy = (dt > 0) ? (last->y - prev->y) / dt : 0;

        pos->lng = last->x + vx * (t - last->time);
        pos->lat = last->y + vy * (t - last->time);
        dir->lng = pos->lng + vx;
        dir->lat = pos->lat + vy;
        return GUIDE_SENSOR_POSITION;
    }

    {
        double len = lengthTo(pa, pa->pointNum - 1);
        double d = projectOnPath(pa, last->x, last->y);

        if (dt > 0)
        {
            d += (d - projectOnPath(pa, prev->x, prev->y)) / dt * (t - last->time);
        }
        d = (d < 0) ? 0 : (d > len) ? len : d;
        seg = pointOnPath(pa, d, pos);
        dir->lng = pa->points[seg + 1].lng;
        dir->lat = pa->points[seg + 1].lat;
        if (along != NULL)
        {
            *along = d;
        }
    }
    return seg;
}

static jint decodeLzma(JNIEnv *env, jbyteArray data, jshortArray output)
{
    jsize inSize = (*env)->GetArrayLength(env, data);
    jsize outNum = (*env)->GetArrayLength(env, output);
    size_t outSize = 2 * (size_t)outNum;
    lzma_stream strm = LZMA_STREAM_INIT;
    uint8_t *out = malloc(outSize + 1);
    jbyte *in;
    lzma_ret ret;
    jint result = -1;

    if (out == NULL)
    {
        return -1;
    }
    in = (*env)->GetByteArrayElements(env, data, NULL);
    if (in == NULL)
    {
        free(out);
        return -1;
    }

    /* .lzma and .xz data; stops when the stream ends or the output is full */
    ret = lzma_auto_decoder(&strm, UINT64_MAX, 0);
    strm.next_in = (const uint8_t *)in;
    strm.avail_in = (size_t)inSize;
    strm.next_out = out;
    strm.avail_out = outSize;
    while ((ret == LZMA_OK) && (strm.avail_out > 0))
    {
        ret = lzma_code(&strm, LZMA_FINISH);
    }
    (*env)->ReleaseByteArrayElements(env, data, in, JNI_ABORT);

    if ((ret == LZMA_OK) || (ret == LZMA_STREAM_END))
    {
        /* 16 bit values, little-endian */
        jint num = (jint)((outSize - strm.avail_out) / 2);
        jshort *values = (*env)->GetShortArrayElements(env, output, NULL);
        jint i;

        if (values != NULL)
        {
            for (i = 0; i < num; i++)
            {
                values[i] = (jshort)(out[2 * i] | (out[2 * i + 1] << 8));
            }
            (*env)->ReleaseShortArrayElements(env, output, values, 0);
            result = num;
        }
    }
    else
    {
        char message[64];

        snprintf(message, sizeof(message), "lzma decoding failed (%d)", (int)ret);
        logLine(LOG_ERROR, "MicroMap", message);
    }
    lzma_end(&strm);
    free(out);
    return result;
}

/*
 * Log
 */

JNIEXPORT void JNICALL MM(logOpen)(JNIEnv *env, jclass cls, jstring file, jint level)
{
    char *name = copyString(env, file);

    if (logFile != NULL)
    {
        fclose(logFile);
    }
    logFile = (name != NULL) ? fopen(name, "a") : NULL;
    logLevel = level;
    free(name);
}

JNIEXPORT void JNICALL MM(logWrite)(JNIEnv *env, jclass cls, jint level, jstring key, jstring message)
{
    char *k = copyString(env, key), *m = copyString(env, message);

    logLine(level, (k != NULL) ? k : "", (m != NULL) ? m : "");
    free(k);
    free(m);
}

/*
 * Constants
 */

JNIEXPORT jint JNICALL MM(SEARCH_1POINT_1get)(JNIEnv *env, jclass cls)
{
    return SEARCH_POINT;
}

JNIEXPORT jint JNICALL MM(SEARCH_1POLYLINE_1get)(JNIEnv *env, jclass cls)
{
    return SEARCH_POLYLINE;
}

JNIEXPORT jint JNICALL MM(SEARCH_1POLYGON_1get)(JNIEnv *env, jclass cls)
{
    return SEARCH_POLYGON;
}

JNIEXPORT jint JNICALL MM(SEARCH_1MULTI_1POLYLINE_1get)(JNIEnv *env, jclass cls)
{
    return SEARCH_MULTI_POLYLINE;
}

JNIEXPORT jint JNICALL MM(SEARCH_1NAMES_1get)(JNIEnv *env, jclass cls)
{
    return SEARCH_NAMES;
}

/*
 * Point
 */

JNIEXPORT jlong JNICALL MM(pointNew)(JNIEnv *env, jclass cls)
{
    return HANDLE(calloc(1, sizeof(Point)));
}

JNIEXPORT void JNICALL MM(pointFree)(JNIEnv *env, jclass cls, jlong p, jobject p_)
{
    free(OBJECT(Point, p));
}

JNIEXPORT jdouble JNICALL MM(pointLongitude)(JNIEnv *env, jclass cls, jlong p, jobject p_)
{
    return OBJECT(Point, p)->lng;
}

JNIEXPORT jdouble JNICALL MM(pointLatitude)(JNIEnv *env, jclass cls, jlong p, jobject p_)
{
    return OBJECT(Point, p)->lat;
}

JNIEXPORT jdouble JNICALL MM(pointAltitude)(JNIEnv *env, jclass cls, jlong p, jobject p_)
{
    return OBJECT(Point, p)->alt;
}

/*
 * Database: records the map files it loads
 */

JNIEXPORT jlong JNICALL MM(databaseNew)(JNIEnv *env, jclass cls, jlong maxSize)
{
    return HANDLE(calloc(1, sizeof(Database)));
}

/** Records a map file that can be read; returns its index, or -1. */
JNIEXPORT jint JNICALL MM(databaseLoadMap)(JNIEnv *env, jclass cls, jlong d, jobject d_, jstring file, jstring groups)
{
    Database *db = OBJECT(Database, d);
    char *name = copyString(env, file);
    char **maps, message[1024];
    FILE *f;

    if (name == NULL)
    {
        return -1;
    }
    f = fopen(name, "rb");
    if (f == NULL)
    {
        snprintf(message, sizeof(message), "could not open map file %s", name);
        logLine(LOG_ERROR, "MicroMap", message);
        free(name);
        return -1;
    }
    fclose(f);
    maps = realloc(db->maps, (db->mapNum + 1) * sizeof(char *));
    if (maps == NULL)
    {
        free(name);
        return -1;
    }
    db->maps = maps;
    db->maps[db->mapNum] = name;
    return db->mapNum++;
}

JNIEXPORT void JNICALL MM(databaseUnloadMap)(JNIEnv *env, jclass cls, jlong d, jobject d_, jstring file)
{
    Database *db = OBJECT(Database, d);
    char *name = copyString(env, file);
    int i;

    for (i = 0; (name != NULL) && (i < db->mapNum); i++)
    {
        if (strcmp(db->maps[i], name) == 0)
        {
            free(db->maps[i]);
            memmove(&db->maps[i], &db->maps[i + 1], (db->mapNum - i - 1) * sizeof(char *));
            db->mapNum--;
            break;
        }
    }
    free(name);
}

JNIEXPORT void JNICALL MM(databaseUnloadAllMaps)(JNIEnv *env, jclass cls, jlong d, jobject d_)
{
    Database *db = OBJECT(Database, d);

    while (db->mapNum > 0)
    {
        free(db->maps[--db->mapNum]);
    }
}

JNIEXPORT void JNICALL MM(databaseFree)(JNIEnv *env, jclass cls, jlong d, jobject d_)
{
    Database *db = OBJECT(Database, d);

    MM(databaseUnloadAllMaps)(env, cls, d, d_);
    free(db->maps);
    free(db);
}

JNIEXPORT jstring JNICALL MM(databaseGetMapName)(JNIEnv *env, jclass cls, jlong d, jobject d_, jint index)
{
    Database *db = OBJECT(Database, d);

    if ((index < 0) || (index >= db->mapNum))
    {
        return NULL;
    }
    return (*env)->NewStringUTF(env, db->maps[index]);
}

/** The map content is not read, so no bounding box is known. */
JNIEXPORT jboolean JNICALL MM(databaseGetBoundingBox)(JNIEnv *env, jclass cls, jlong d, jobject d_, jlong se, jobject se_, jlong nw, jobject nw_)
{
    return JNI_FALSE;
}

/** The map content is not read, so no name has objects. */
JNIEXPORT jint JNICALL MM(databaseGetObjectNum)(JNIEnv *env, jclass cls, jlong d, jobject d_, jlong mapId, jlong typeId, jlong valueId)
{
    return 0;
}

JNIEXPORT jint JNICALL MM(databaseGetObjectIds)(JNIEnv *env, jclass cls, jlong d, jobject d_, jlong mapId, jlong typeId, jlong valueId, jlongArray result, jlong maxSize)
{
    return 0;
}

JNIEXPORT jint JNICALL MM(databaseGetObjectIdsTP)(JNIEnv *env, jclass cls, jlong d, jobject d_, jlong mapId, jlong typeId, jlong valueId, jstring cmpType, jstring cmpBeg, jlongArray result, jlong maxSize)
{
    return 0;
}

/*
 * Filter: searches find no map objects, so a filter holds nothing
 */

JNIEXPORT jlong JNICALL MM(filterNew)(JNIEnv *env, jclass cls)
{
    return HANDLE(malloc(1));
}

JNIEXPORT void JNICALL MM(filterClear)(JNIEnv *env, jclass cls, jlong f, jobject f_)
{
}

JNIEXPORT void JNICALL MM(filterFree)(JNIEnv *env, jclass cls, jlong f, jobject f_)
{
    free(OBJECT(void, f));
}

JNIEXPORT void JNICALL MM(filterAddTypeCode)(JNIEnv *env, jclass cls, jlong f, jobject f_, jstring typeCode)
{
}

/*
 * Search: the map content is not read, so name and vicinity searches find nothing
 */

JNIEXPORT jlong JNICALL MM(searchNew)(JNIEnv *env, jclass cls, jlong d, jobject d_, jlong type)
{
    return HANDLE(calloc(1, sizeof(Search)));
}

JNIEXPORT void JNICALL MM(searchFree)(JNIEnv *env, jclass cls, jlong s, jobject s_)
{
    free(OBJECT(Search, s));
}

JNIEXPORT void JNICALL MM(searchStop)(JNIEnv *env, jclass cls, jlong s, jobject s_)
{
    OBJECT(Search, s)->hasSegment = 0;
}

JNIEXPORT jboolean JNICALL MM(searchBeginOrderedByDistanceA)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong f, jobject f_, jdouble x, jdouble y, jdouble maxDist)
{
    OBJECT(Search, s)->hasSegment = 0;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL MM(searchNext)(JNIEnv *env, jclass cls, jlong s, jobject s_)
{
    OBJECT(Search, s)->hasSegment = 0;
    return JNI_FALSE;
}

/** distance of the current object; -1 as there is none */
JNIEXPORT jdouble JNICALL MM(searchGetDistance)(JNIEnv *env, jclass cls, jlong s, jobject s_)
{
    return -1.0;
}

JNIEXPORT jstring JNICALL MM(searchGetTypeCode)(JNIEnv *env, jclass cls, jlong s, jobject s_)
{
    return NULL;
}

/** bounding box of the current segment, south-east and north-west corner */
JNIEXPORT void JNICALL MM(searchGetBoundingBox)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong se, jobject se_, jlong nw, jobject nw_)
{
    Search *search = OBJECT(Search, s);

    if (search->hasSegment)
    {
        setPoint(OBJECT(Point, se), fmax(search->start.lng, search->dest.lng), fmin(search->start.lat, search->dest.lat), 0);
        setPoint(OBJECT(Point, nw), fmin(search->start.lng, search->dest.lng), fmax(search->start.lat, search->dest.lat), 0);
    }
}

/** the current object's point; there is none, so p keeps its value */
JNIEXPORT void JNICALL MM(searchGetPoint)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong p, jobject p_)
{
}

/** The nearest point known to the stand-in is the given point itself. */
JNIEXPORT jdouble JNICALL MM(searchGetNearestPoint)(JNIEnv *env, jclass cls, jlong s, jobject s_, jdouble x, jdouble y, jlong p, jobject p_)
{
    setPoint(OBJECT(Point, p), x, y, 0);
    return 0.0;
}

/** end node of the current segment */
JNIEXPORT void JNICALL MM(searchGetDestNode)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong p, jobject p_)
{
    Search *search = OBJECT(Search, s);

    if (search->hasSegment)
    {
        *OBJECT(Point, p) = search->dest;
    }
}

JNIEXPORT void JNICALL MM(searchAddAreaNamesF)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong f, jobject f_)
{
}

/** Returns the number of names found. */
JNIEXPORT jlong JNICALL MM(searchGetNamesPrecompiledUnique2)(JNIEnv *env, jclass cls, jlong s, jobject s_, jstring pattern, jint shape, jlong maxDifferent, jstring separator)
{
    return 0;
}

JNIEXPORT void JNICALL MM(searchNamesSortByPrecompiledName)(JNIEnv *env, jclass cls, jlong s, jobject s_)
{
}

JNIEXPORT jlong JNICALL MM(searchGetNameSize)(JNIEnv *env, jclass cls, jlong s, jobject s_)
{
    return 0;
}

JNIEXPORT jstring JNICALL MM(searchGetName)(JNIEnv *env, jclass cls, jlong s, jobject s_, jstring nameType)
{
    return NULL;
}

JNIEXPORT jstring JNICALL MM(searchGetNameType)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong idx)
{
    return NULL;
}

JNIEXPORT jstring JNICALL MM(searchGetNameValue)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong idx)
{
    return NULL;
}

JNIEXPORT jstring JNICALL MM(searchGetNameValuePrecompiled)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong idx)
{
    return NULL;
}

JNIEXPORT jlong JNICALL MM(searchGetNameMapIndex)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong idx)
{
    return -1;
}

JNIEXPORT jlong JNICALL MM(searchGetNameTypeIndex)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong idx)
{
    return -1;
}

JNIEXPORT jlong JNICALL MM(searchGetNameValueIndex)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong idx)
{
    return -1;
}

JNIEXPORT jint JNICALL MM(searchGetNameShapeTypes)(JNIEnv *env, jclass cls, jlong s, jobject s_, jlong idx)
{
    return 0;
}

/**
 * The form names are compared in: lower case, each run of separator characters one blank, no
 * leading or trailing separators.
 */
JNIEXPORT jstring JNICALL MM(precompileName)(JNIEnv *env, jclass cls, jstring name)
{
    static const char separators[] = " +-,.:;/\\&$";
    jsize len, i, n = 0;
    const jchar *chars;
    jchar *result;
    jstring str;
    int blank = 0;

    if (name == NULL)
    {
        return NULL;
    }
    len = (*env)->GetStringLength(env, name);
    chars = (*env)->GetStringChars(env, name, NULL);
    if (chars == NULL)
    {
        return NULL;
    }
    result = malloc((len + 1) * sizeof(jchar));
    if (result == NULL)
    {
        (*env)->ReleaseStringChars(env, name, chars);
        return NULL;
    }
    for (i = 0; i < len; i++)
    {
        jchar ch = chars[i];

        if ((ch < 128) && (ch != 0) && (strchr(separators, ch) != NULL))
        {
            blank = (n > 0);
            continue;
        }
        if (blank)
        {
            result[n++] = ' ';
            blank = 0;
        }
        if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 0xC0) && (ch <= 0xDE) && (ch != 0xD7)))
        {
            ch += 32;
        }
        result[n++] = ch;
    }
    (*env)->ReleaseStringChars(env, name, chars);
    str = (*env)->NewString(env, result, n);
    free(result);
    return str;
}

/*
 * Path
 */

JNIEXPORT jlong JNICALL MM(pathNew)(JNIEnv *env, jclass cls, jlong d, jobject d_)
{
    return HANDLE(calloc(1, sizeof(Path)));
}

JNIEXPORT void JNICALL MM(pathFree)(JNIEnv *env, jclass cls, jlong pa, jobject pa_)
{
    free(OBJECT(Path, pa));
}

JNIEXPORT jboolean JNICALL MM(pathBeginPoints)(JNIEnv *env, jclass cls, jlong pa, jobject pa_)
{
    Path *path = OBJECT(Path, pa);

    path->current = 0;
    return (path->pointNum > 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL MM(pathNextPoint)(JNIEnv *env, jclass cls, jlong pa, jobject pa_)
{
    Path *path = OBJECT(Path, pa);

    if (path->current < path->pointNum)
    {
        path->current++;
    }
    return (path->current < path->pointNum) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL MM(pathGetPoint)(JNIEnv *env, jclass cls, jlong pa, jobject pa_, jlong p, jobject p_)
{
    Path *path = OBJECT(Path, pa);

    if (path->current < path->pointNum)
    {
        *OBJECT(Point, p) = path->points[path->current];
    }
}

/** A straight line has no off-road parts, segments or reversals to drop: the path stays. */
JNIEXPORT void JNICALL MM(pathModifyBegin)(JNIEnv *env, jclass cls, jlong pa, jobject pa_, jboolean noOffroad, jboolean noSegment, jboolean noReverse)
{
}

JNIEXPORT void JNICALL MM(pathModifyEnd)(JNIEnv *env, jclass cls, jlong pa, jobject pa_, jboolean noOffroad, jboolean noSegment, jboolean noReverse)
{
}

/*
 * Router: the path is the straight line from the start point to the destination
 */

JNIEXPORT jlong JNICALL MM(routerNew)(JNIEnv *env, jclass cls, jlong d, jobject d_)
{
    return HANDLE(calloc(1, sizeof(Router)));
}

JNIEXPORT void JNICALL MM(routerFree)(JNIEnv *env, jclass cls, jlong r, jobject r_)
{
    free(OBJECT(Router, r));
}

/** The straight line needs no routing configuration. */
JNIEXPORT void JNICALL MM(routerConfigure)(JNIEnv *env, jclass cls, jlong r, jobject r_, jstring config)
{
}

JNIEXPORT void JNICALL MM(routerClear)(JNIEnv *env, jclass cls, jlong r, jobject r_)
{
    Router *router = OBJECT(Router, r);

    router->hasStart = router->hasDest = 0;
    router->status = ROUTER_STOPPED;
}

JNIEXPORT void JNICALL MM(routerAddStartPoint)(JNIEnv *env, jclass cls, jlong r, jobject r_, jdouble x, jdouble y, jdouble maxRadius, jlong maxNum)
{
    Router *router = OBJECT(Router, r);

    setPoint(&router->start, x, y, 0);
    router->hasStart = 1;
}

JNIEXPORT void JNICALL MM(routerAddDestinationPoint)(JNIEnv *env, jclass cls, jlong r, jobject r_, jdouble x, jdouble y, jdouble maxRadius, jlong maxNum)
{
    Router *router = OBJECT(Router, r);

    setPoint(&router->dest, x, y, 0);
    router->hasDest = 1;
}

JNIEXPORT jboolean JNICALL MM(routerStart)(JNIEnv *env, jclass cls, jlong r, jobject r_)
{
    return routerBegin(OBJECT(Router, r)) ? JNI_TRUE : JNI_FALSE;
}

/** Returns whether the router still runs after this step, which it never does. */
JNIEXPORT jboolean JNICALL MM(routerStep)(JNIEnv *env, jclass cls, jlong r, jobject r_, jlong num)
{
    routerRun(OBJECT(Router, r));
    return JNI_FALSE;
}

JNIEXPORT jint JNICALL MM(routerGetStatus)(JNIEnv *env, jclass cls, jlong r, jobject r_)
{
    return OBJECT(Router, r)->status;
}

JNIEXPORT jboolean JNICALL MM(routerHasResult)(JNIEnv *env, jclass cls, jlong r, jobject r_)
{
    return (OBJECT(Router, r)->status == ROUTER_FINISHED_WITH_RESULT) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jdouble JNICALL MM(routerGetProgress)(JNIEnv *env, jclass cls, jlong r, jobject r_)
{
    return (OBJECT(Router, r)->status == ROUTER_FINISHED_WITH_RESULT) ? 1.0 : 0.0;
}

JNIEXPORT void JNICALL MM(routerGetPath)(JNIEnv *env, jclass cls, jlong r, jobject r_, jlong pa, jobject pa_)
{
    routerResult(OBJECT(Router, r), OBJECT(Path, pa));
}

/*
 * Path description: one item per path point
 */

JNIEXPORT jlong JNICALL MM(pathDescNew)(JNIEnv *env, jclass cls, jlong pa, jobject pa_, jboolean extended, jstring typeCodes)
{
    PathDesc *pd = calloc(1, sizeof(PathDesc));

    if (pd != NULL)
    {
        pd->path = *OBJECT(Path, pa);
    }
    return HANDLE(pd);
}

JNIEXPORT void JNICALL MM(pathDescFree)(JNIEnv *env, jclass cls, jlong pd, jobject pd_)
{
    free(OBJECT(PathDesc, pd));
}

/** Start and destination are kept for every vehicle type, so all items stay. */
JNIEXPORT void JNICALL MM(pathDescFilter)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jstring filter)
{
}

JNIEXPORT jlong JNICALL MM(pathDescGetSize)(JNIEnv *env, jclass cls, jlong pd, jobject pd_)
{
    return OBJECT(PathDesc, pd)->path.pointNum;
}

JNIEXPORT jlong JNICALL MM(pathDescGetUnfilteredIndex)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    return idx;
}

JNIEXPORT jlong JNICALL MM(pathDescGetPointIndex)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    return idx;
}

JNIEXPORT jlong JNICALL MM(pathDescGetCrossingIndex)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    return idx;
}

/** length of the whole path */
JNIEXPORT jdouble JNICALL MM(pathDescGetLength_1_1SWIG_10)(JNIEnv *env, jclass cls, jlong pd, jobject pd_)
{
    Path *path = &OBJECT(PathDesc, pd)->path;

    return lengthTo(path, path->pointNum - 1);
}

/** length from the path start to item idx */
JNIEXPORT jdouble JNICALL MM(pathDescGetLength_1_1SWIG_11)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    return lengthTo(&OBJECT(PathDesc, pd)->path, (int)idx);
}

JNIEXPORT jdouble JNICALL MM(pathDescGetLongitude)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    Path *path = &OBJECT(PathDesc, pd)->path;

    return ((idx >= 0) && (idx < path->pointNum)) ? path->points[idx].lng : 0.0;
}

JNIEXPORT jdouble JNICALL MM(pathDescGetLatitude)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    Path *path = &OBJECT(PathDesc, pd)->path;

    return ((idx >= 0) && (idx < path->pointNum)) ? path->points[idx].lat : 0.0;
}

/** bearing in degrees of the path leaving item idx (arriving at the last item) */
JNIEXPORT jdouble JNICALL MM(pathDescGetAbsAngle)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    Path *path = &OBJECT(PathDesc, pd)->path;
    int i = (idx < path->pointNum - 1) ? (int)idx : path->pointNum - 2;

    if (i < 0)
    {
        return 0.0;
    }
    return bearing(path->points[i].lng, path->points[i].lat, path->points[i + 1].lng, path->points[i + 1].lat);
}

/** turn in degrees at item idx, -180 to 180, positive to the right; 0 at start and end */
JNIEXPORT jdouble JNICALL MM(pathDescGetRelAngle)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    Path *path = &OBJECT(PathDesc, pd)->path;
    double turn;

    if ((idx <= 0) || (idx >= path->pointNum - 1))
    {
        return 0.0;
    }
    turn = MM(pathDescGetAbsAngle)(env, cls, pd, pd_, idx) - MM(pathDescGetAbsAngle)(env, cls, pd, pd_, idx - 1);
    return (turn > 180) ? turn - 360 : (turn <= -180) ? turn + 360 : turn;
}

/** The straight line does not follow the road network. */
JNIEXPORT jstring JNICALL MM(pathDescGetTypeCode)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    return (*env)->NewStringUTF(env, OFFROAD_TYPE_CODE);
}

JNIEXPORT jstring JNICALL MM(pathDescGetStreetName)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    return NULL;
}

JNIEXPORT jstring JNICALL MM(pathDescGetStreetNumber)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    return NULL;
}

/** no roundabout */
JNIEXPORT jint JNICALL MM(pathDescGetRoundaboutNumber)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    return -1;
}

/** Off the road network there are no crossings, so no item has branches. */
JNIEXPORT jlong JNICALL MM(pathDescGetBranchSize)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    return 0;
}

JNIEXPORT jlong JNICALL MM(pathDescGetBranchNumber)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx)
{
    return 0;
}

JNIEXPORT jstring JNICALL MM(pathDescGetBranchTypeCode)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx, jlong branch)
{
    return NULL;
}

JNIEXPORT jdouble JNICALL MM(pathDescGetBranchRelAngle)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx, jlong branch)
{
    return 0.0;
}

JNIEXPORT jdouble JNICALL MM(pathDescGetBranchAbsAngle)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx, jlong branch)
{
    return 0.0;
}

JNIEXPORT jboolean JNICALL MM(pathDescGetBranchForbidden)(JNIEnv *env, jclass cls, jlong pd, jobject pd_, jlong idx, jlong branch)
{
    return JNI_FALSE;
}

/*
 * Tracker: keeps the sensor positions
 */

JNIEXPORT jlong JNICALL MM(trackerNew)(JNIEnv *env, jclass cls, jlong d, jobject d_)
{
    return HANDLE(calloc(1, sizeof(Tracker)));
}

JNIEXPORT void JNICALL MM(trackerFree)(JNIEnv *env, jclass cls, jlong t, jobject t_)
{
    free(OBJECT(Tracker, t));
}

/** Following the sensor positions needs no tracker configuration. */
JNIEXPORT void JNICALL MM(trackerConfigure)(JNIEnv *env, jclass cls, jlong t, jobject t_, jstring config)
{
}

JNIEXPORT void JNICALL MM(trackerClear)(JNIEnv *env, jclass cls, jlong t, jobject t_)
{
    OBJECT(Tracker, t)->fixNum = 0;
}

JNIEXPORT void JNICALL MM(trackerAddSensorData)(JNIEnv *env, jclass cls, jlong t, jobject t_, jdouble x, jdouble y, jdouble prec, jdouble stamp, jdouble hdop, jlong sat, jint fix, jboolean newRoute)
{
    trackerAdd(OBJECT(Tracker, t), x, y, 0, stamp, newRoute);
}

/** The one route option is the newest sensor position; there is none without sensor data. */
JNIEXPORT void JNICALL MM(trackerGetRouteOptionPosition)(JNIEnv *env, jclass cls, jlong t, jobject t_, jlong idx, jlong p, jobject p_)
{
    Tracker *tracker = OBJECT(Tracker, t);

    if ((idx == 0) && (tracker->fixNum > 0))
    {
        Fix *last = &tracker->fixes[tracker->fixNum - 1];

        setPoint(OBJECT(Point, p), last->x, last->y, last->z);
    }
}

/** distance of the route option from the sensor position, -1 without one */
JNIEXPORT jdouble JNICALL MM(trackerGetRouteOptionDistance)(JNIEnv *env, jclass cls, jlong t, jobject t_, jlong idx)
{
    return ((idx == 0) && (OBJECT(Tracker, t)->fixNum > 0)) ? 0.0 : -1.0;
}

/*
 * Guide: follows the tracker's sensor positions along the path
 */

JNIEXPORT jlong JNICALL MM(guideNew)(JNIEnv *env, jclass cls, jlong r, jobject r_, jlong t, jobject t_, jlong pa, jobject pa_)
{
    Guide *g = calloc(1, sizeof(Guide));

    if (g != NULL)
    {
        g->router = OBJECT(Router, r);
        g->tracker = OBJECT(Tracker, t);
        g->path = OBJECT(Path, pa);
    }
    return HANDLE(g);
}

JNIEXPORT void JNICALL MM(guideFree)(JNIEnv *env, jclass cls, jlong g, jobject g_)
{
    free(OBJECT(Guide, g));
}

JNIEXPORT void JNICALL MM(guideAddSensorData)(JNIEnv *env, jclass cls, jlong g, jobject g_, jdouble x, jdouble y, jdouble z, jdouble prec, jdouble stamp, jdouble hdop, jlong sat, jint fix, jboolean newRoute)
{
    trackerAdd(OBJECT(Guide, g)->tracker, x, y, z, stamp, newRoute);
}

JNIEXPORT void JNICALL MM(guideSetDestination)(JNIEnv *env, jclass cls, jlong g, jobject g_, jdouble x, jdouble y, jdouble maxRadius, jlong maxNum)
{
    Router *router = OBJECT(Guide, g)->router;

    setPoint(&router->dest, x, y, 0);
    router->hasDest = 1;
}

/** Starts the router from the newest sensor position to the guide's destination. */
JNIEXPORT jboolean JNICALL MM(guideRouterStart)(JNIEnv *env, jclass cls, jlong g, jobject g_, jint resopt, jdouble maxRadius, jlong maxNum)
{
    Guide *guide = OBJECT(Guide, g);
    Tracker *tracker = guide->tracker;

    guide->router->hasStart = (tracker->fixNum > 0);
    if (guide->router->hasStart)
    {
        Fix *last = &tracker->fixes[tracker->fixNum - 1];

        setPoint(&guide->router->start, last->x, last->y, 0);
    }
    return routerBegin(guide->router) ? JNI_TRUE : JNI_FALSE;
}

/** Steps the router like routerStep; its result becomes the guide's path. */
JNIEXPORT jboolean JNICALL MM(guideRouterStep)(JNIEnv *env, jclass cls, jlong g, jobject g_, jlong num)
{
    Guide *guide = OBJECT(Guide, g);

    routerRun(guide->router);
    if (guide->router->status == ROUTER_FINISHED_WITH_RESULT)
    {
        routerResult(guide->router, guide->path);
    }
    return JNI_FALSE;
}

/**
 * Position at time t (see guidePosition): the segment index on the path, -2 for a position from
 * the sensor data alone, -3 without sensor data. On the path, s holds the current segment.
 */
JNIEXPORT jint JNICALL MM(guideGetPosition)(JNIEnv *env, jclass cls, jlong g, jobject g_, jdouble t, jint resopt, jlong p, jobject p_, jlong dir, jobject dir_, jlong s, jobject s_)
{
    Guide *guide = OBJECT(Guide, g);
    int result = guidePosition(guide, t, OBJECT(Point, p), OBJECT(Point, dir), NULL);
    Search *search = OBJECT(Search, s);

    if (search != NULL)
    {
        search->hasSegment = (result >= 0);
        if (result >= 0)
        {
            search->start = guide->path->points[result];
            search->dest = guide->path->points[result + 1];
        }
    }
    return result;
}

/** speed in m/s from the two newest sensor positions */
JNIEXPORT jdouble JNICALL MM(guideGetSpeed)(JNIEnv *env, jclass cls, jlong g, jobject g_, jdouble t, jint resopt)
{
    return trackerSpeed(OBJECT(Guide, g)->tracker);
}

/** time of arrival (seconds) at the path's end at the current speed, -1 if unknown */
JNIEXPORT jdouble JNICALL MM(guideGetEta)(JNIEnv *env, jclass cls, jlong g, jobject g_, jdouble t, jint resopt)
{
    Guide *guide = OBJECT(Guide, g);
    double speed = trackerSpeed(guide->tracker), along = 0;
    Point pos, dir;

    if ((guidePosition(guide, t, &pos, &dir, &along) < 0) || (speed <= 0))
    {
        return -1.0;
    }
    return t + (lengthTo(guide->path, guide->path->pointNum - 1) - along) / speed;
}

/*
 * GeoMapDirect
 */

/** The map content is not read, so a request delivers no features. */
JNIEXPORT void JNICALL GMD(handleRequests)(JNIEnv *env, jclass cls, jobject loader, jlong layerId, jobject block)
{
}

/** No features are known, so none has a description. */
JNIEXPORT jstring JNICALL GMD(getFeatureDescription)(JNIEnv *env, jclass cls, jlong layerId, jlong type, jstring locale)
{
    return NULL;
}

/** An elevation tile is LZMA data of 16 bit little-endian heights. */
JNIEXPORT jint JNICALL GMD(getElevationTile)(JNIEnv *env, jclass cls, jbyteArray data, jshortArray output)
{
    return decodeLzma(env, data, output);
}
