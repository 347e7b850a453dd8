/*
 * Finds map features near a WGS84 position. It runs three native MicroMap searches ordered by
 * distance, one each for polygons, multi-polylines and points, and merges their hits into a single
 * stream. The loader owns the native search handles, two scratch points and one type-code filter,
 * which the constructor creates and dispose releases. Every enumeration it hands out shares these
 * handles, so creating a new enumeration clears the filter and stops the searches of any earlier
 * one. nextFeature compares the current distance of each search, returns the chosen hit with its
 * distance, then advances that search.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.debug.Debug;
import com.galrodor.jni.MicroMap.Filter;
import com.galrodor.jni.MicroMap.MicroMap;
import com.galrodor.jni.MicroMap.Point;
import com.galrodor.jni.MicroMap.Search;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.feature.props.ArrayPropertySet;
import com.galrodor.map.geomap.feature.vicinity.EmptyVicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureEnumeration;
import com.galrodor.map.geomap.feature.vicinity.VicinityFeatureLoader;
import com.galrodor.map.geomap.feature.vicinity.VicinityMeasure;
import com.galrodor.map.geomap.feature.vicinity.WGS84VicinityMeasure;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.shape.DoubleGeometryShape;
import com.galrodor.map.geomap.geo.shape.DoublePointShape;
import com.galrodor.map.geomap.geo.shape.Shape;
import com.galrodor.map.geomap.util.holder.DoubleHolder;

public class EBMDNativeVicinityFeatureLoader
        extends EBMDNativeMapFeatureLoader
        implements VicinityFeatureLoader {
    /**
     * Each search handle keeps a cursor on its current hit, which the enumeration reads and then
     * advances with searchNext.
     */
    private Search umapAreaSearch = null;
    private Search umapLineSearch = null;
    private Search umapPointSearch = null;
    /**
     * Scratch native points that receive bounding-box corners and nearest points; they are
     * overwritten on every nextFeature call.
     */
    private Point umapP1 = null;
    private Point umapP2 = null;
    /**
     * When false, loadFeaturesInVicinity returns the shared empty enumeration and never touches
     * the native searches.
     */
    private boolean vicinityEnabled = true;
    /**
     * Holds the type codes of the current enumeration; getVicinityFeature also passes it to
     * searchAddAreaNamesF.
     */
    private Filter umapFilter = null;

    /**
     * The native objects are created after super because the searches are opened on umapDatabase,
     * which this class does not declare.
     */
    public EBMDNativeVicinityFeatureLoader(String file, int cacheSize) {
        super(file, cacheSize);

        umapFilter = MicroMap.filterNew();

        umapAreaSearch = MicroMap.searchNew(umapDatabase, MicroMap.getSEARCH_POLYGON());
        umapLineSearch = MicroMap.searchNew(umapDatabase, MicroMap.getSEARCH_MULTI_POLYLINE());
        umapPointSearch = MicroMap.searchNew(umapDatabase, MicroMap.getSEARCH_POINT());
        umapP1 = MicroMap.pointNew();
        umapP2 = MicroMap.pointNew();
    }

    /**
     * Each handle is nulled after it is freed, so a second dispose skips it; super.dispose runs
     * last, after every search opened on the inherited database is released.
     */
    public void dispose() {
        if (umapP1 != null) {
            MicroMap.pointFree(umapP1);
            umapP1 = null;
        }
        if (umapP2 != null) {
            MicroMap.pointFree(umapP2);
            umapP2 = null;
        }
        if (umapPointSearch != null) {
            MicroMap.searchFree(umapPointSearch);
            umapPointSearch = null;
        }
        if (umapLineSearch != null) {
            MicroMap.searchFree(umapLineSearch);
            umapLineSearch = null;
        }
        if (umapAreaSearch != null) {
            MicroMap.searchFree(umapAreaSearch);
            umapAreaSearch = null;
        }
        if (umapFilter != null) {
            MicroMap.filterFree(umapFilter);
            umapFilter = null;
        }
        super.dispose();
    }

    public void enableVicinity(boolean value) {
        vicinityEnabled = value;
    }

    /**
     * Only WGS84VicinityMeasure is accepted, with its x passed as longitude and y as latitude; any
     * other measure, including null, logs a warning and yields an empty enumeration.
     */
    public VicinityFeatureEnumeration loadFeaturesInVicinity(String[] typecodes, VicinityMeasure measure) {
        VicinityFeatureEnumeration enumeration;

        if (!vicinityEnabled) {
            enumeration = EmptyVicinityFeatureEnumeration.INSTANCE;
        } else if (!(measure instanceof WGS84VicinityMeasure)) {
            Debug.warning("unknown measurement for vicinity search");
            enumeration = EmptyVicinityFeatureEnumeration.INSTANCE;
        } else {
            WGS84VicinityMeasure wgs84Measure = (WGS84VicinityMeasure) measure;
            enumeration = new EBMDVicinityEnumeration(typecodes, wgs84Measure.x, wgs84Measure.y);
        }

        return enumeration;
    }

    /**
     * A distance of -1 means that search had no hit or is exhausted; a value of 0 or more is the
     * distance of the hit it currently holds.
     */
    class EBMDVicinityEnumeration implements VicinityFeatureEnumeration {
        private double areaDistance  = -1,
                       lineDistance  = -1,
                       pointDistance = -1;
        /**
         * Position on the last returned feature: the point itself for point hits, otherwise the
         * point the search reports as nearest to the query position.
         */
        private DoublePoint nearestPoint = new DoublePoint();
        private double longitude;
        private double latitude;

        public EBMDVicinityEnumeration(String typecodes[], double longitude, double latitude) {
            this.longitude = longitude;
            this.latitude = latitude;

            // The filter is rebuilt from scratch, so type codes from an earlier enumeration never
            // leak into this one.
            MicroMap.filterClear(umapFilter);
            for (int co = 0; co < typecodes.length; co++)
                MicroMap.filterAddTypeCode(umapFilter, typecodes[co]);

            // Each search is stopped before it begins again. If a begin call finds nothing, that
            // search's distance stays at -1.
            MicroMap.searchStop(umapAreaSearch);
            if (MicroMap.searchBeginOrderedByDistanceA(umapAreaSearch, umapFilter, longitude, latitude, 10000.0))
                areaDistance = MicroMap.searchGetDistance(umapAreaSearch);

            MicroMap.searchStop(umapLineSearch);
            if (MicroMap.searchBeginOrderedByDistanceA(umapLineSearch, umapFilter, longitude, latitude, 10000.0))
                lineDistance = MicroMap.searchGetDistance(umapLineSearch);

            MicroMap.searchStop(umapPointSearch);
            if (MicroMap.searchBeginOrderedByDistanceA(umapPointSearch, umapFilter, longitude, latitude, 10000.0))
                pointDistance = MicroMap.searchGetDistance(umapPointSearch);
        }

        /**
         * The chosen hit follows a fixed rule: returns null once all three distances are negative.
         * Areas are returned only after both line and point searches are exhausted. A line wins
         * when the point search is done or not strictly closer, so a line at 12.0 beats a point at
         * 12.0, while a point at 8.0 beats a line at 15.0. The measure holder is optional and
         * receives the chosen distance.
         */
        public Feature nextFeature(DoubleHolder measure) {
            Feature result = null;

            if ((areaDistance < 0) && (lineDistance < 0) && (pointDistance < 0)) return null;

            if ((areaDistance >= 0) && (lineDistance < 0) && (pointDistance < 0)) {
                if (measure != null) measure.value = areaDistance;

                // The area is reported as its bounding rectangle, a closed five-point ring;
                // corners (1,2) and (3,4) give (1,2),(1,4),(3,4),(3,2),(1,2).
                MicroMap.searchGetBoundingBox(umapAreaSearch, umapP1, umapP2);

                DoubleGeometryShape shape = new DoubleGeometryShape();
                double          lng1,
                                lat1,
                                lng2,
                                lat2;

                lng1 = MicroMap.pointLongitude(umapP1);
                lat1 = MicroMap.pointLatitude(umapP1);

                lng2 = MicroMap.pointLongitude(umapP2);
                lat2 = MicroMap.pointLatitude(umapP2);

                shape.addLinearCurve(lng1, lat1);
                shape.addPoint(lng1, lat2);
                shape.addPoint(lng2, lat2);
                shape.addPoint(lng2, lat1);
                shape.addPoint(lng1, lat1);

                // The feature must be built before searchNext, because its type code and names are
                // read from the search's current hit.
                result = getVicinityFeature(umapAreaSearch, shape);

                // umapP1 can be reused here because both box corners were already copied into
                // local doubles.
                MicroMap.searchGetNearestPoint(umapAreaSearch, longitude, latitude, umapP1);
                nearestPoint.x = MicroMap.pointLongitude(umapP1);
                nearestPoint.y = MicroMap.pointLatitude(umapP1);

                // Advancing now sets up the comparison for the next call; -1 marks this search as
                // exhausted.
                if (MicroMap.searchNext(umapAreaSearch))
                    areaDistance = MicroMap.searchGetDistance(umapAreaSearch);
                else
                    areaDistance = -1;

            } else if ((lineDistance >= 0) && ((pointDistance < 0) || (pointDistance >= lineDistance))) {
                if (measure != null) measure.value = lineDistance;
                // Polylines are also reported only as their bounding rectangle, built the same way
                // as for areas.
                MicroMap.searchGetBoundingBox(umapLineSearch, umapP1, umapP2);

                double          lng1,
                                lat1,
                                lng2,
                                lat2;
                DoubleGeometryShape shape = new DoubleGeometryShape();

                lng1 = MicroMap.pointLongitude(umapP1);
                lat1 = MicroMap.pointLatitude(umapP1);

                lng2 = MicroMap.pointLongitude(umapP2);
                lat2 = MicroMap.pointLatitude(umapP2);

                shape.addLinearCurve(lng1, lat1);
                shape.addPoint(lng1, lat2);
                shape.addPoint(lng2, lat2);
                shape.addPoint(lng2, lat1);
                shape.addPoint(lng1, lat1);

                result = getVicinityFeature(umapLineSearch, shape);

                MicroMap.searchGetNearestPoint(umapLineSearch, longitude, latitude, umapP1);
                nearestPoint.x = MicroMap.pointLongitude(umapP1);
                nearestPoint.y = MicroMap.pointLatitude(umapP1);

                if (MicroMap.searchNext(umapLineSearch))
                    lineDistance = MicroMap.searchGetDistance(umapLineSearch);
                else
                    lineDistance = -1;

            } else if ((pointDistance >= 0) && ((lineDistance < 0) || (lineDistance > pointDistance))) {
                if (measure != null) measure.value = pointDistance;
                // Point hits keep their exact position as a DoublePointShape, so no bounding box
                // is needed.
                MicroMap.searchGetPoint(umapPointSearch, umapP1);

                double          lng1,
                                lat1;

                lng1 = MicroMap.pointLongitude(umapP1);
                lat1 = MicroMap.pointLatitude(umapP1);

                DoublePointShape shape = new DoublePointShape(lng1, lat1);

                result = getVicinityFeature(umapPointSearch, shape);
                nearestPoint.x = lng1;
                nearestPoint.y = lat1;

                if (MicroMap.searchNext(umapPointSearch))
                    pointDistance = MicroMap.searchGetDistance(umapPointSearch);
                else
                    pointDistance = -1;
            } else Debug.error("vicinity: should never be reached");

            return result;
        }

        /**
         * Copies the type code and the names of the search's current hit, with name types as keys
         * and name values as values, into a new feature with the given shape. Names are read by
         * index from 0 to searchGetNameSize minus one.
         */
        private Feature getVicinityFeature(Search search, Shape shape) {
            Feature feature = new Feature();

            feature.shape = shape;
            feature.type = MicroMap.searchGetTypeCode(search);
            feature.properties = new ArrayPropertySet();

            MicroMap.searchAddAreaNamesF(search, umapFilter);

            long size = MicroMap.searchGetNameSize(search);

            for (long co = 0; co < size; co++) {
                String nameType = MicroMap.searchGetNameType(search, co);
                String nameValue = MicroMap.searchGetNameValue(search, co);

                feature.properties.setProperty(nameType, nameValue);
            }

            return feature;
        }
    }
}
