/*
 * Loads map features from a remote service through a compact binary protocol and sends local edits
 * back to it. handleRequests picks one of two paths: a read-only query (buildRequest, then
 * readGetResponse, which decodes geometry into DoubleGeometryMergeShape objects) or, for an
 * editable loader, an edit query that loads the user profile first and then reads shared nodes and
 * the features that reference them through readEditResponse. Both decoders first read four string
 * tables and then refer to sub-sources, shape types, property keys and property values by index,
 * with ids and coordinates sent as deltas. editSave gathers new and changed nodes and added,
 * updated and removed features of editable collections into one commit body. The service, base URL
 * and source must be set through init or the setters before any request is made.
 */
package com.galrodor.map.geomap.feature.http;

import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.FeatureCollection;
import com.galrodor.map.geomap.feature.FeatureEnumeration;
import com.galrodor.map.geomap.feature.loader.FeatureLoadBlock;
import com.galrodor.map.geomap.feature.loader.FeatureLoadRequest;
import com.galrodor.map.geomap.feature.loader.WorkerThreadFeatureLoader;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.props.EmptyPropertySet;
import com.galrodor.map.geomap.feature.props.PropertySet;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.BoundingRegion;
import com.galrodor.map.geomap.geo.DoubleGeometry;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.DoubleRefGeometry;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryMergeShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.EmptyShape;
import com.galrodor.map.geomap.util.DataBuffer;
import com.galrodor.map.geomap.util.compression.NumberCompressor;
import com.galrodor.map.geomap.util.locator.StreamLocator;
import com.galrodor.map.geomap.util.table.OOHashtable;
import com.galrodor.sdf.SDFNode;
import com.galrodor.sdf.parser.SDFParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class DroydServerLoader extends WorkerThreadFeatureLoader {
    /**
     * Decimal places used for bounding boxes in query requests; 6 gives a scale of 0.000001, so a
     * longitude of 13.4 is sent as the integer 13400000.
     */
    private static byte SHAPE_PRECISION = 6;

    /**
     * Shape codes that writeAddUpdateFeature writes as one byte after a feature's version in a
     * commit.
     */
    public static final int SHAPE_POINT = 0;

    public static final int SHAPE_LINE = 1;

    public static final int SHAPE_AREA = 2;

    /**
     * Action codes written as one byte after the collection name at the start of each commit
     * entry.
     */
    public static final int ACTION_ADD_NODE = 1;

    public static final int ACTION_UPDATE_NODE = 2;

    public static final int ACTION_REMOVE_NODE = 3;

    public static final int ACTION_ADD_FEATURE = 4;

    public static final int ACTION_UPDATE_FEATURE = 5;

    public static final int ACTION_REMOVE_FEATURE = 6;

    /**
     * Endpoint suffixes appended to base_url, with the source name placed after the trailing
     * "source=", for example base_url + "features.query.2?source=" + source.
     */
    public static final String URL_FEATURES_GET = "features.query.2?source=";

    public static final String URL_FEATURES_EDIT = "features.edit.1?source=";

    public static final String URL_FEATURES_COMMIT = "features.commit.1?source=";

    public static final String URL_USER_PROFILE = "user.profile.query.1?format=sdf&source=";

    public static final String URL_MAP_SOURCES = "data.sources.query.1?format=sdf&source=";

    /**
     * Performs the server calls; init fills it from initService only when setService has not
     * already supplied one.
     */
    private Service service = null;

    private String base_url = null;

    private String source = null;

    /**
     * When true, handleRequestsGet wraps the response in a CountingInputStream, and the get path
     * prints sizes by casting the stream to that type.
     */
    boolean enable_stats = false;

    /**
     * Cache for getBoundingBox; it is set after the first successful sources query and reused
     * afterwards.
     */
    BoundingBox data_bb = null;

    /**
     * Precision of coordinates in number of decimal places.
     */
    int edit_precision = 7;

    /**
     * Loaded once by initUserProfile; if loading fails, it is set to an empty profile, so no
     * second load is attempted.
     */
    UserProfile user_profile = null;

    /**
     * Scratch buffer that every readPoints call resets and refills before merging, so concurrent
     * readPoints calls on one loader would share it.
     */
    DoubleGeometryMergeShape _helperPoints = new DoubleGeometryMergeShape();

    public DroydServerLoader() {
        super();
    }

    public DroydServerLoader(String name) {
        super(name);
    }

    @Override
    public void init(SDFNode props, StreamLocator locator) throws Exception {
        super.init(props, locator);
        enable_stats = props.getBoolean("enableStatistics", false);
        // Keeps a service supplied earlier through setService instead of replacing it.
        if (service == null) {
            service = initService(props, locator);
        }
        base_url = props.getString("url");
        source = props.getString("source");
        editable = props.getBoolean("editable", false);

        /*
         * enable tiled requests
         */
        if (props.getBoolean("enableTiledRequests", true)) {
            request_filters = new OOHashtable();
        } else {
            request_filters = null;
        }
    }

    @Override
    protected FeatureCollection createCollection(String name) {
        return new NodeFeatureCollection(name, this);
    }

    /**
     * Returns null here, so service stays null unless a subclass overrides this method or
     * setService is called.
     */
    protected Service initService(SDFNode props, StreamLocator locator) throws Exception {
        return null;
    }

    public void setService(Service service) {
        this.service = service;
    }

    public void setBaseURL(String url) {
        base_url = url;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * handle FeatureLoadBlock request
     */
    @Override
    protected void handleRequests(FeatureLoadBlock block) throws Exception {
        if (isEditable()) {
            handleRequestsEdit(block.requests);
        } else {
            handleRequestsGet(block.requests);
        }
    }

    /**
     * Makes two calls: it reads the user profile, then the list of sub-sources. For each
     * sub-source it gets or creates a collection and, if the sub-source is flagged editable,
     * passes it the profile's edit grants for that name. Any exception prints its stack trace and
     * leaves an empty profile, so a failed call is not repeated.
     */
    protected void initUserProfile() {
        if (user_profile == null) {
            try {
                String url = base_url + URL_USER_PROFILE + source;
                InputStream in = service.perform(url, null);
                SDFParser parser = new SDFParser();
                SDFNode node = parser.parseStream(in, url);
                in.close();
                user_profile = new UserProfile();
                user_profile.init(node, null);

                url = base_url + URL_MAP_SOURCES + source;
                in = service.perform(url, null);
                node = parser.parseStream(in, url);
                in.close();
                // Each element is an SDFNode that carries at least "name" and "editable".
                Vector sub_src = node.getVector("subSources");
                for (int i = 0; i < sub_src.size(); i++) {
                    SDFNode sub_src_props = (SDFNode) sub_src.elementAt(i);
                    String name = sub_src_props.getString("name");
                    NodeFeatureCollection collection = (NodeFeatureCollection) getCreateCollection(name);
                    if (user_profile != null && sub_src_props.getBoolean("editable")) {
                        collection.setEditGrants(user_profile.getEditGrants(name));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                user_profile = new UserProfile();
            }
        }
    }

    @Override
    public boolean getBoundingBox(BoundingBox bb) {
        boolean ok = false;
        if (data_bb != null) {
            bb.setTo(data_bb);
            ok = true;
        } else {
            try {
                String url = base_url + URL_MAP_SOURCES + source;
                InputStream in = service.perform(url, null);
                SDFParser parser = new SDFParser();
                SDFNode node = parser.parseStream(in, url);
                in.close();
                data_bb = new BoundingBox();
                data_bb.x = node.getDouble("bb.min.longitude");
                data_bb.y = node.getDouble("bb.min.latitude");
                data_bb.dx = node.getDouble("bb.max.longitude") - data_bb.x;
                data_bb.dy = node.getDouble("bb.max.latitude") - data_bb.y;
                bb.setTo(data_bb);
                ok = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ok;
    }

    /**
     * Builds the binary request, posts it unless an abort is pending, decodes the reply into
     * collections, and prints statistics when enable_stats is set. A null response is an error; an
     * abort during reading only stops decoding.
     */
    protected void handleRequestsGet(FeatureLoadRequest[] requests) throws Exception {
        String url = base_url + URL_FEATURES_GET + source;
        /*
         * build binary request data
         */
        FeatureStatistic stat = new FeatureStatistic();
        DataBuffer request_buffer = buildRequest(requests, stat);

        InputStream in = null;

        /*
         * send request and stream response data
         */
        if (!isAbortRequest()) {
            in = service.perform(url, request_buffer);
            if (in == null) {
                throw new Exception("no server response");
            }
            // The casts to CountingInputStream in readGetResponse, readStrings and below depend on
            // this wrap being in place whenever enable_stats is true.
            if (enable_stats) {
                in = new CountingInputStream(in);
            }

            /*
             * read and process server response
             */
            try {
                // The finally block closes the stream even when decoding throws.
                readGetResponse(in, stat);
            } finally {
                in.close();
            }

            if (isAbortRequest()) {
                if (enable_stats) {
                    System.out.println("aborted response reading");
                }
            } else if (enable_stats) {
                System.out.println(stat);
                System.out.println("Response Size: " + ((CountingInputStream) in).getBytesRead() + " bytes");
            }
        }
    }

    /**
     * Calls initUserProfile first so that a collection exists for every sub-source the server
     * lists; the node section of readEditResponse throws for a source that has no existing
     * collection.
     */
    protected void handleRequestsEdit(FeatureLoadRequest[] requests) throws Exception {
        initUserProfile();
        String url = base_url + URL_FEATURES_EDIT + source;

        // No statistics object is passed here, so buildRequest records nothing for edit requests.
        DataBuffer request_buffer = buildRequest(requests, null);

        InputStream in = null;

        /*
         * send request and stream response data
         */
        if (!isAbortRequest()) {
            in = service.perform(url, request_buffer);
            if (in == null) {
                throw new Exception("no server response");
            }

            /*
             * read and process server response
             */
            try {
                readEditResponse(in);
            } finally {
                in.close();
            }

            if (isAbortRequest()) {
                if (enable_stats) {
                    System.out.println("aborted response reading");
                }
            }
        }
    }

    /**
     * Build a request data buffer for a list of FeatureLoadRequest objects and optionally collect statistics
     */
    private DataBuffer buildRequest(FeatureLoadRequest[] requests, FeatureStatistic stat) {
        // Layout: the request count, then for each request the type pattern, an empty string, the
        // precision byte, the boxes as four signed integers each, precision + 1, the minimum box
        // width and height, and the property names. All lengths are in units of
        // getScale(SHAPE_PRECISION).
        DataBuffer buffer = new DataBuffer();
        // The count covers only the entries that are written below, not the skipped ones.
        int count = 0;
        for (int rco = 0; rco < requests.length; rco++) {
            // Uses the same conditions as the skips in the writing loop, so the declared count
            // equals the number of entries that follow.
            if (requests[rco] != null && requests[rco].type_pattern != null) {
                count++;
            }
        }
        NumberCompressor.writeCompressedUInt(buffer, count);
        for (int rco = 0; rco < requests.length; rco++) {
            FeatureLoadRequest req = requests[rco];

            if (req == null) {
                Debug.warning("skip null request in MosaicServerLoader");
                continue;
            }

            if (req.type_pattern == null) {
                Debug.warning("skip requests without type pattern in MosaicServerLoader");
                continue;
            }

            if (enable_stats && stat != null) {
                stat.add(req);
            }

            NumberCompressor.writeCompressedString(buffer, req.type_pattern);
            // An empty string is always written in this slot after the type pattern.
            NumberCompressor.writeCompressedString(buffer, "");
            buffer.writeByte(SHAPE_PRECISION);
            // Here the scale is always 0.000001, because SHAPE_PRECISION is 6.
            double scale = getScale(SHAPE_PRECISION);

            BoundingRegion region = req.bounding_boxes;
            int bsize = region.getBoundingBoxNum();
            NumberCompressor.writeCompressedUInt(buffer, bsize);
            for (int bco = 0; bco < bsize; bco++) {
                BoundingBox bb = region.getBoundingBoxAt(bco);
                // Values are truncated toward zero: x = 13.4000009 gives 13400000.
                int bbx = (int) (bb.x / scale);
                int bby = (int) (bb.y / scale);
                // Adds one unit after truncation, so a width of 0.0000015 becomes 2 units rather
                // than 1.
                int bbdx = (int) (bb.dx / scale) + 1;
                int bbdy = (int) (bb.dy / scale) + 1;
                NumberCompressor.writeCompressedSInt(buffer, bbx);
                NumberCompressor.writeCompressedSInt(buffer, bby);
                NumberCompressor.writeCompressedSInt(buffer, bbdx);
                NumberCompressor.writeCompressedSInt(buffer, bbdy);
            }

            // The cast happens before the addition, so a precision of 2.7 is sent as 3 and a
            // precision of -1 as 0.
            NumberCompressor.writeCompressedUInt(buffer, (int) req.precision + 1);
            // The minimum sizes use the same scale; a width of 0.001 is sent as 1000.
            NumberCompressor.writeCompressedUInt(buffer, (int) (req.min_bb_width / scale));
            NumberCompressor.writeCompressedUInt(buffer, (int) (req.min_bb_height / scale));

            // A null list of properties is sent as an empty list.
            if (req.load_properties != null) {
                NumberCompressor.writeCompressedUInt(buffer, req.load_properties.length);
                for (int pco = 0; pco < req.load_properties.length; pco++) {
                    NumberCompressor.writeCompressedString(buffer, req.load_properties[pco]);
                }
            } else {
                NumberCompressor.writeCompressedUInt(buffer, 0);
            }
        }

        if (enable_stats) {
            System.out.println("######################################");
            System.out.println("Request Size:  " + buffer.getSize() + " bytes");
        }
        return buffer;
    }

    /**
     * Reads the response of a feature query request.
     */
    private void readGetResponse(InputStream in, FeatureStatistic stat) throws Exception {
        int stringStartPos = 0;
        if (enable_stats) {
            stringStartPos = ((CountingInputStream) in).getBytesRead();
        }

        Vector subSources = readStrings("- sources:         ", in);
        Vector shapeTypes = readStrings("- shape types:     ", in);
        Vector propertyKeys = readStrings("- property keys:   ", in);
        Vector propertyValues = readStrings("- property values: ", in);

        int stringBytes = 0;
        if (enable_stats) {
            stringBytes = ((CountingInputStream) in).getBytesRead() - stringStartPos;
        }

        if (enable_stats) {
            System.out.println("String Size: " + getPercentage(stringBytes, 0));
        }

        int numFeatureTypes = NumberCompressor.readCompressedUInt(in);
        for (int ftco = 0; ftco < numFeatureTypes; ftco++) {
            String typeCode = NumberCompressor.readCompressedString(in);
            int numFeatures = NumberCompressor.readCompressedUInt(in);
            int lastId = 0;

            for (int fco = 0; fco < numFeatures; fco++) {
                if (isAbortRequest()) {
                    in.close();
                    return;
                }

                int featureStartPos = 0;
                if (enable_stats) {
                    featureStartPos = ((CountingInputStream) in).getBytesRead();
                }

                // Ids are running sums within one type block: deltas 5, 3 and 10 give ids 5, 8 and
                // 18. lastId restarts at 0 for each type.
                int id = NumberCompressor.readCompressedUInt(in) + lastId;
                lastId = id;

                String subSource = (String) subSources.elementAt(NumberCompressor.readCompressedUInt(in));
                // The collection name is the loader source, a dot and the sub-source, so "roads"
                // and "main" give "roads.main".
                String sourceId = source + "." + subSource;

                FeatureCollection collection = getCreateCollection(sourceId);
                String shapeType = (String) shapeTypes.elementAt(NumberCompressor.readCompressedUInt(in));

                // Each feature has its own precision: 7 gives a scale of 0.0000001, so the integer
                // 134000000 decodes to 13.4.
                int precision = NumberCompressor.readCompressedSInt(in);
                double scale = getScale(precision);

                int shapeStartPos = 0;
                if (enable_stats) {
                    shapeStartPos = ((CountingInputStream) in).getBytesRead();
                }

                // The collection lock is held while the feature is created, its shape replaced or
                // merged, and its properties set, so other code that synchronizes on the same lock
                // sees it only after these steps finish.
                synchronized (collection.getLock()) {
                    Feature feature = collection.getFeature(id);
                    if (feature == null) {
                        feature = new Feature();
                        feature.id = id;
                        feature.type = typeCode;
                        collection.addFeature(feature);
                    }

                    int pointNum = 0;
                    /*
                     * read shape
                     */
                    if (shapeType.equals("Point")) {
                        // A point always replaces the previous shape; its coordinates are
                        // absolute, not deltas.
                        DoublePointShape point = new DoublePointShape();
                        point.x = NumberCompressor.readCompressedSInt(in) * scale;
                        point.y = NumberCompressor.readCompressedSInt(in) * scale;
                        feature.shape = point;
                        pointNum++;
                    } else if (shapeType.equals("Line")) {
                        // A feature that already holds a merge shape from an earlier response
                        // keeps it, and the new points are merged into it.
                        if (feature.shape == EmptyShape.INSTANCE) {
                            feature.shape = new DoubleGeometryMergeShape();
                        }
                        readPoints((DoubleGeometryMergeShape) feature.shape, in, scale);
                        pointNum += ((DoubleGeometryMergeShape) feature.shape).size;
                    } else if (shapeType.equals("Area")) {
                        if (feature.shape == EmptyShape.INSTANCE) {
                            feature.shape = new DoubleGeometryMergeShape();
                        }
                        readPoints((DoubleGeometryMergeShape) feature.shape, in, scale);
                        pointNum += ((DoubleGeometryMergeShape) feature.shape).size;
                    } else {
                        // An unknown shape type is only logged; decoding then goes on to the
                        // properties.
                        Debug.error("unknown shape type >" + shapeType + "<");
                    }

                    int shapeBytes = 0;
                    if (enable_stats) {
                        shapeBytes = ((CountingInputStream) in).getBytesRead() - shapeStartPos;
                    }

                    int propStartPos = 0;
                    if (enable_stats) {
                        propStartPos = ((CountingInputStream) in).getBytesRead();
                    }

                    // Properties are added to the feature's existing set, so keys from earlier
                    // loads stay unless they are overwritten.
                    feature.properties = readProperties(in, feature.properties, propertyKeys, propertyValues);

                    if (enable_stats) {
                        int propBytes = ((CountingInputStream) in).getBytesRead() - propStartPos;
                        int featureBytes = ((CountingInputStream) in).getBytesRead() - featureStartPos;
                        stat.add(feature, featureBytes, shapeBytes, propBytes, pointNum);
                    }
                }
            }
            // Fires one loading step for each completed feature type.
            fireLoadingStep();
        }
    }

    /**
     * Reads the response of a feature edit request: nodes first, then features referencing them.
     */
    private void readEditResponse(InputStream in) throws Exception {

        Vector sources = readStrings("- sources:         ", in);
        Vector shapeTypes = readStrings("- shape types:     ", in);
        Vector propertyKeys = readStrings("- property keys:   ", in);
        Vector propertyValues = readStrings("- property values: ", in);

        int precision = NumberCompressor.readCompressedSInt(in);
        double scale = getScale(precision);
        if (enable_stats) {
            System.out.println("precision: " + precision);
        }

        /*
         * get nodes
         */
        int numNodeSources = NumberCompressor.readCompressedUInt(in);
        for (int sourceCounter = 0; sourceCounter < numNodeSources; sourceCounter++) {
            // Inside this method, source is the sub-source name, not the loader's source field.
            String source = (String) sources.elementAt(NumberCompressor.readCompressedUInt(in));
            NodeFeatureCollection collection = (NodeFeatureCollection) getCollection(source);
            if (collection == null) {
                throw new Exception("Unknown subsource '" + source + "'");
            }
            // Each source section lists its nodes with delta-coded ids and coordinates.
            int num_coords = NumberCompressor.readCompressedUInt(in);

            long lastId = 0;
            int last_longitude = 0;
            int last_latitude = 0;

            System.out.println("load " + num_coords + " coordinates from source " + source);
            for (int ftco = 0; ftco < num_coords; ftco++) {
                if (isAbortRequest()) {
                    in.close();
                    return;
                }

                long id = NumberCompressor.readCompressedSLong(in) + lastId;
                lastId = id;

                int i_longitude = NumberCompressor.readCompressedSInt(in);
                int i_latitude = NumberCompressor.readCompressedSInt(in);
                int version = NumberCompressor.readCompressedUInt(in);

                // Coordinates are running sums: deltas (100, 50) and then (3, -2) give (100, 50)
                // and (103, 48), before scaling.
                last_longitude += i_longitude;
                last_latitude += i_latitude;
                double longitude = scale * last_longitude;
                double latitude = scale * last_latitude;

                collection.insertNode(id, longitude, latitude, version);
            }
        }

        /*
         * get features
         */
        int numFeatureTypes = NumberCompressor.readCompressedUInt(in);
        for (int ftco = 0; ftco < numFeatureTypes; ftco++) {
            String typeCode = NumberCompressor.readCompressedString(in);
            int numFeatures = NumberCompressor.readCompressedUInt(in);
            if (enable_stats) {
                System.out.println("read " + numFeatures + " features of " + typeCode);
            }
            long lastId = 0;

            for (int fco = 0; fco < numFeatures; fco++) {
                if (isAbortRequest()) {
                    in.close();
                    return;
                }

                // Feature ids are read as unsigned deltas and restart from 0 for each type, while
                // node ids above are signed deltas.
                long id = NumberCompressor.readCompressedULong(in) + lastId;
                lastId = id;

                String source = (String) sources.elementAt(NumberCompressor.readCompressedUInt(in));
                NodeFeatureCollection collection = (NodeFeatureCollection) getCreateCollection(source);
                String shapeType = (String) shapeTypes.elementAt(NumberCompressor.readCompressedUInt(in));
                int version = NumberCompressor.readCompressedUInt(in);

                VersionedFeature feature = new VersionedFeature();
                feature.id = id;
                feature.type = typeCode;
                feature.version = version;

                if (shapeType.equals("Point")) {
                    // A point feature names a single node by absolute id; a missing node throws
                    // and ends decoding of the whole response.
                    long cid = NumberCompressor.readCompressedSLong(in);
                    Node p = collection.getNode(cid);
                    if (p == null) {
                        throw new Exception("missing point (id=" + id + ", source=" + source + ")");
                    }
                    feature.shape = new NodeFeatureShape(p, collection);
                } else if (shapeType.equals("Line")) {
                    feature.shape = readRefPoints(in, DoubleRefGeometry.TYPE_LINE, collection);
                } else if (shapeType.equals("Area")) {
                    feature.shape = readRefPoints(in, DoubleRefGeometry.TYPE_AREA, collection);
                } else {
                    Debug.error("unknown shape type >" + shapeType + "<");
                }

                /*
                 * read properties
                 */
                feature.properties = readProperties(in, feature.properties, propertyKeys, propertyValues);

                // Checks both conditions so that a feature already held or deleted locally keeps
                // its local state.
                if ((collection.getFeature(id) == null) && !collection.isRemoved(feature.id)) {
                    collection.addFeature(feature);
                }
            }
            fireLoadingStep();
        }
    }

    /**
     * Each property is a pair of indices into the string tables, so indices 2 and 0 give key
     * propertyKeys[2] with value propertyValues[0]. A new ArrayPropertySet is created when the old
     * set is null or the EmptyPropertySet.INSTANCE singleton, so setProperty is never called on
     * the shared singleton.
     */
    protected PropertySet readProperties(InputStream in, PropertySet old_props, Vector propertyKeys, Vector propertyValues) throws IOException {
        PropertySet result = old_props;
        if ((result == null) || (result == EmptyPropertySet.INSTANCE)) {
            result = new ArrayPropertySet();
        }

        int propNum = NumberCompressor.readCompressedUInt(in);
        for (int pco = 0; pco < propNum; pco++) {
            int keyIdx = NumberCompressor.readCompressedUInt(in);
            int valueIdx = NumberCompressor.readCompressedUInt(in);
            String key = (String) propertyKeys.elementAt(keyIdx);
            String value = (String) propertyValues.elementAt(valueIdx);

            result.setProperty(key, value);
        }

        return result;
    }

    /**
     * Reads a count followed by that many strings. With statistics on, it prints the given label
     * and the number of bytes the table used.
     */
    private Vector readStrings(String type, InputStream in) throws IOException {
        int fromPos = 0;
        if (enable_stats) {
            fromPos = ((CountingInputStream) in).getBytesRead();
        }
        Vector strings = new Vector();
        int snum = NumberCompressor.readCompressedUInt(in);
        for (int sco = 0; sco < snum; sco++) {
            String str = NumberCompressor.readCompressedString(in);
            strings.addElement(str);
        }
        if (enable_stats) {
            int toPos = ((CountingInputStream) in).getBytesRead();
            System.out.println(type + (toPos - fromPos) + " bytes");
        }
        return strings;
    }

    /**
     * Point types are run-length coded. A type byte of 100 or more means type = byte - 100,
     * followed by a repeat count: 101 and then 4 give type 1 for the next four points. A smaller
     * byte applies to one point. Coordinates are deltas from the previous point. Positions are
     * running sums of signed deltas; a negative delta first merges the points gathered so far into
     * the target and starts a new batch, which then contains the current point. For example,
     * deltas 0, 1, 1, -2 give positions 0, 1, 2, 0, and the first three points are merged before
     * the fourth.
     */
    private void readPoints(DoubleGeometryMergeShape points, InputStream in, double scale) throws IOException {
        int pnum = NumberCompressor.readCompressedUInt(in);

        int lastLongitude = 0;
        int lastLatitude = 0;
        int lastPosition = 0;

        double[] x = _helperPoints.x;
        double[] y = _helperPoints.y;
        int[] ids = _helperPoints.ids;
        byte[] types = _helperPoints.types;
        // Resets the scratch buffer but keeps its arrays for reuse.
        _helperPoints.size = 0;

        byte type = -1;
        int curTypeRepeat = 0;
        // read all points and insert into _helperPoints
        for (int pco = 0; pco < pnum; pco++) {
            if (curTypeRepeat == 0) {
                type = (byte) in.read();
                int maxTypeRepeat;
                if (type >= 100) {// type read with extended repeat count
                    type -= 100;
                    maxTypeRepeat = NumberCompressor.readCompressedUInt(in);
                } else {
                    maxTypeRepeat = 1;
                }
                curTypeRepeat = maxTypeRepeat;
            }
            curTypeRepeat--;
            int i_longitude = NumberCompressor.readCompressedSInt(in) + lastLongitude;
            int i_latitude = NumberCompressor.readCompressedSInt(in) + lastLatitude;
            int relPosition = NumberCompressor.readCompressedSInt(in);
            if (relPosition < 0) {
                // should not happen in lines, but merge unconditionally
                if (points.getType() == DoubleGeometry.TYPE_LINE) {
                    Debug.warning("negative point positions should never occur in lines!");
                }

                points.merge(_helperPoints);
                _helperPoints.size = 0;

            }

            lastLongitude = i_longitude;
            lastLatitude = i_latitude;
            lastPosition += relPosition;

            // Grows to size * 2 + 1 (0 to 1, 1 to 3, 3 to 7) and reloads the local array
            // variables, because they were copied from the fields before the growth.
            if (x == null || _helperPoints.size >= x.length) {
                _helperPoints.ensureCapacity(_helperPoints.size * 2 + 1);
                x = _helperPoints.x;
                y = _helperPoints.y;
                ids = _helperPoints.ids;
                types = _helperPoints.types;
            }

            x[_helperPoints.size] = i_longitude * scale;
            y[_helperPoints.size] = i_latitude * scale;
            ids[_helperPoints.size] = lastPosition;
            types[_helperPoints.size] = type;
            _helperPoints.size++;
        }
        // Merges the last batch; this runs even when the batch is empty.
        points.merge(_helperPoints);
    }

    /**
     * The first node id is absolute and later ids are deltas: 40, 2, -1 give nodes 40, 42 and 41.
     * The first node is added with the shape's own type and the rest with TYPE_COORD. A missing
     * node throws, and the message names the loader's source field.
     */
    private NodeFeatureShape readRefPoints(InputStream in, byte type, NodeFeatureCollection collection) throws Exception {
        NodeFeatureShape shape = new NodeFeatureShape(type, collection);
        int pnum = NumberCompressor.readCompressedUInt(in);

        long last_id = 0;

        for (int pco = 0; pco < pnum; pco++) {
            long id;
            if (pco == 0) {
                id = NumberCompressor.readCompressedSLong(in);
            } else {
                id = NumberCompressor.readCompressedSLong(in) + last_id;
            }

            DoublePoint p = collection.getNode(id);
            if (p == null) {
                throw new Exception("missing point (id=" + id + ", source=" + source + ")");
            }
            if (shape.size == 0) {
                shape.addPoint(type, p);
            } else {
                shape.addPoint(DoubleRefGeometry.TYPE_COORD, p);
            }

            last_id = id;
        }

        return shape;
    }

    /**
     * Returns 10 to the power of minus precision by repeated division: 0 gives 1 and 3 gives
     * 0.001. A negative precision also gives 1.
     */
    private double getScale(int precision) {
        double scale = 1;
        for (int i = 0; i < precision; i++) {
            scale /= 10;
        }
        return scale;
    }

    /**
     * With a positive total, the percentage is appended with one decimal: 37 of 200 gives 37000 /
     * 200 = 185, then 18.5, so "37 (18.5%)". With a total of 0, only the value is returned, as
     * readGetResponse uses it.
     */
    public static String getPercentage(int value, int total) {
        String result = "";
        result += value;
        if (total > 0) {
            result += " (";
            if (total == 0) {
                result += "0.0";
            } else {
                result += (value * 1000 / total) / 10.0;
            }
            result += "%)";
        }
        return result;
    }

    /**
     * Writes the collection name, action byte, id, version and coordinates at edit_precision. With
     * 7 places, x = 13.4 becomes 134000000, truncated toward zero.
     */
    protected void writeAddUpdateNode(String source, int type, Node node, DataBuffer buffer) {
        double scale = getScale(edit_precision);
        NumberCompressor.writeCompressedString(buffer, source);
        buffer.writeByte(type);
        NumberCompressor.writeCompressedSLong(buffer, node.id);
        NumberCompressor.writeCompressedUInt(buffer, node.version);
        NumberCompressor.writeCompressedSInt(buffer, (int) (node.x / scale));
        NumberCompressor.writeCompressedSInt(buffer, (int) (node.y / scale));
    }

    /**
     * A point writes its single node id as an absolute value. Lines and areas write a count and
     * then id deltas starting from 0, the same form readRefPoints decodes. Properties are written
     * as a pair count followed by alternating name and value strings, not as table indices. Names
     * that start with "." are left out.
     */
    protected void writeAddUpdateFeature(String source, int type, VersionedFeature feature, DataBuffer buffer) {
        NumberCompressor.writeCompressedString(buffer, source);
        buffer.writeByte(type);
        NumberCompressor.writeCompressedSLong(buffer, feature.id);
        NumberCompressor.writeCompressedString(buffer, feature.type);
        NumberCompressor.writeCompressedUInt(buffer, feature.version);

        NodeFeatureShape shape = (NodeFeatureShape) feature.shape;
        if (shape.type == DoubleRefGeometry.TYPE_POINT) {
            buffer.writeByte(SHAPE_POINT);
            Node node = (Node) shape.points[0];
            NumberCompressor.writeCompressedSLong(buffer, node.id);
        } else {
            if (shape.type == DoubleRefGeometry.TYPE_LINE) {
                buffer.writeByte(SHAPE_LINE);
            } else {
                buffer.writeByte(SHAPE_AREA);
            }

            NumberCompressor.writeCompressedUInt(buffer, shape.size);
            long last_id = 0;
            for (int i = 0; i < shape.size; i++) {
                Node node = (Node) shape.points[i];
                NumberCompressor.writeCompressedSLong(buffer, node.id - last_id);
                last_id = node.id;
            }
        }

        Vector prop_vec = new Vector();
        Enumeration prop_names = feature.properties.getPropertyNames();
        while (prop_names.hasMoreElements()) {
            String name = (String) prop_names.nextElement();
            if (name.startsWith(".")) {
                continue;
            }
            String value = feature.properties.getProperty(name).toString();
            prop_vec.addElement(name);
            prop_vec.addElement(value);
        }

        // prop_vec holds names and values alternately, so half its size is the number of pairs.
        NumberCompressor.writeCompressedUInt(buffer, prop_vec.size() / 2);
        for (int i = 0; i < prop_vec.size(); i++) {
            NumberCompressor.writeCompressedString(buffer, (String) prop_vec.elementAt(i));
        }
    }

    /**
     * A removal carries only the collection name, action byte, id and version; no shape or
     * properties are written.
     */
    protected void writeRemoveFeature(String source, VersionedFeature feature, DataBuffer buffer) {
        NumberCompressor.writeCompressedString(buffer, source);
        buffer.writeByte(ACTION_REMOVE_FEATURE);
        NumberCompressor.writeCompressedSLong(buffer, feature.id);
        NumberCompressor.writeCompressedUInt(buffer, feature.version);
    }

    @Override
    public void editSave() throws Exception {
        if (isEditable()) {
            Debug.output("********** start commit " + source + " **********");
            int action_count = 0;
            DataBuffer action_buffer = new DataBuffer();

            Enumeration collection_name_enum = collections.keys();
            while (collection_name_enum.hasMoreElements()) {
                String coll_name = (String) collection_name_enum.nextElement();
                NodeFeatureCollection collection = (NodeFeatureCollection) collections.get(coll_name);
                if (collection.isEditable()) {
                    Debug.output("*** commit " + coll_name + " ***");
                    synchronized (collection.getLock()) {
                        for (Enumeration node_enum = collection.nodes.elements(); node_enum.hasMoreElements();) {
                            Node node = (Node) node_enum.nextElement();
                            if (node.id < 0) {
                                Debug.output("add node " + node.id);
                                writeAddUpdateNode(coll_name, ACTION_ADD_NODE, node, action_buffer);
                                action_count++;
                            } else if (node.changed) {
                                Debug.output("update node " + node.id);
                                writeAddUpdateNode(coll_name, ACTION_UPDATE_NODE, node, action_buffer);
                                action_count++;
                            }
                        }
                        // A FeatureEnumeration marks its end by returning null, so these loops end
                        // only at the break.
                        for (FeatureEnumeration features = collection.getAddedFeatures(); true;) {
                            Feature feature = features.nextFeature();
                            if (feature == null) {
                                break;
                            }
                            Debug.output("add feature " + feature.id);
                            writeAddUpdateFeature(coll_name, ACTION_ADD_FEATURE, (VersionedFeature) feature, action_buffer);
                            action_count++;
                        }
                        for (FeatureEnumeration features = collection.getUpdatedFeatures(); true;) {
                            Feature feature = features.nextFeature();
                            if (feature == null) {
                                break;
                            }
                            Debug.output("update feature " + feature.id);
                            writeAddUpdateFeature(coll_name, ACTION_UPDATE_FEATURE, (VersionedFeature) feature, action_buffer);
                            action_count++;
                        }
                        for (FeatureEnumeration features = collection.getRemovedFeatures(); true;) {
                            Feature feature = features.nextFeature();
                            if (feature == null) {
                                break;
                            }
                            Debug.output("remove feature " + feature.id);
                            writeRemoveFeature(coll_name, (VersionedFeature) feature, action_buffer);
                            action_count++;
                        }
                    }
                }
            }

            DataBuffer content = new DataBuffer();
            NumberCompressor.writeCompressedSInt(content, edit_precision);
            NumberCompressor.writeCompressedUInt(content, action_count);
            content.writeDataBuffer(action_buffer);

            String url = base_url + URL_FEATURES_COMMIT + source;
            // Only one byte of the reply is read; its value is not checked.
            InputStream in = service.perform(url, content);
            try {
                in.read();
            } finally {
                in.close();
            }
            Debug.output("********** end commit " + source + " **********");

            // Runs after the commit call returns, so collections reset their edit state only after
            // the server has replied.
            Enumeration collection_enum = collections.elements();
            while (collection_enum.hasMoreElements()) {
                NodeFeatureCollection collection = (NodeFeatureCollection) collection_enum.nextElement();
                if (collection.isEditable()) {
                    collection.editCommitDone();
                }
            }
        }
    }
}
