/*
 * Reads a CSV router configuration into settings per vehicle type and answers routing queries for
 * the vehicle type currently selected in navConfig. Rows in category "types" store a oneway flag,
 * speed and ETA offset for each type code. Rows in category "costs" build routing-profile strings
 * that are appended per optimization type. A cost row embeds, through writeTypeCodeInfo, whatever
 * type-code info its vehicle has at that moment, so the order of rows in the file matters. Every
 * getter looks up, and creates if absent, the VehicleInfo of navConfig's current vehicle type.
 */
package com.galrodor.map.geomap.feature.ebmd;

import com.galrodor.csv.CSVReader;
import com.galrodor.debug.Debug;
import com.galrodor.map.geomap.feature.navigation.NavigationConfig;
import com.galrodor.map.geomap.feature.navigation.RoutingTask;
import com.galrodor.map.geomap.geo.GeometryUtils;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

class EBMDNavigationProfile {
    /**
     * Some indices are reused because the layout depends on the category. Column 4 is oneway in
     * "types" rows and radius in "costs" rows, 6 is ETA offset versus network level, and 7 is
     * speed versus crossing cost.
     */
    private final static int    COLUMN_VEHICLE_TYPE = 0,
                                COLUMN_OPTIMIZATION = 1,
                                COLUMN_CATEGORY = 2,
                                COLUMN_TYPE_CODE = 3,
                                COLUMN_ONEWAY = 4,
                                COLUMN_RADIUS = 4,
                                COLUMN_SPEED = 7,
                                COLUMN_ETA_OFFSET = 6,
                                COLUMN_COST_SPEED = 5,
                                COLUMN_COST_CROSSING = 7;
    private final static int    COLUMN_NETWORK_LEVEL = 6;

    private final static String TYPE_CODE_HEADER = "Type Code";
    private final static String TRACKING_TYPE_CODE = "tracking";
    private final static String OFFROAD_TYPE_CODE = "offroad";
    /**
     * getConfig returns this same instance, so changes made through it alter every later lookup.
     */
    NavigationConfig navConfig = new NavigationConfig();
    /**
     * Maps a vehicle type string to its VehicleInfo.
     */
    private Hashtable profiles = new Hashtable();


    public EBMDNavigationProfile() {}

    public void setConfig(NavigationConfig cfg) {
        navConfig.copyFrom(cfg);
    }

    public NavigationConfig getConfig() {
        return navConfig;
    }

    /**
     * An unknown vehicle type gets an empty VehicleInfo that stays in the map, so toString lists
     * it afterwards.
     */
    private VehicleInfo getVehicleInfo(String vehicleType) {
        VehicleInfo vehicleInfo = (VehicleInfo) profiles.get(vehicleType);

        if (vehicleInfo == null) {
            vehicleInfo = new VehicleInfo();
            profiles.put(vehicleType, vehicleInfo);
        }

        return vehicleInfo;
    }

    public void readProfiles(String fileName) throws Exception {
        readProfiles(new CSVReader(fileName, false));
    }

    public void readProfiles(File file) throws Exception {
        readProfiles(new CSVReader(file, false));
    }

    public void readProfiles(InputStream in) throws Exception {
        readProfiles(new CSVReader(in, false));
    }

    /**
     * Clears profiles first, so each read replaces all earlier data. Oneway, speed, ETA offset,
     * radius, network level and crossing cost are declared outside the loop. A blank or invalid
     * cell therefore keeps the value of an earlier row, while cost_speed falls back to 0.0.
     */
    public void readProfiles(CSVReader reader) throws Exception {
        profiles.clear();

        StringBuffer       buffer = new StringBuffer();
        String             vehicleType = null,
                           optimizationType = null,
                           category = null,
                           typeCode,
                           value;
        VehicleInfo        vehicleInfo;

        // Standards
        int                onewayUsage = 0;
        double             speed = 1.0,
                           etaOffset = 0.0;


        // Profiles
        double             radius = 0.0,
                           cost_speed,
                           cost_crossing = 0.0;
        int                networkLevel = 0;

        while (reader.nextRecord() > 0) {
            // A blank vehicle, optimization or category cell inherits the value of the last row
            // that filled it.
            if ((value = reader.getData(COLUMN_VEHICLE_TYPE).trim()).length() > 0) vehicleType = value;
            if ((value = reader.getData(COLUMN_OPTIMIZATION).trim()).length() > 0) optimizationType = value;
            if ((value = reader.getData(COLUMN_CATEGORY).trim()).length() > 0) category = value;

            // Rows before all three context values have been seen are skipped.
            if ((vehicleType == null) || (optimizationType == null) || (category == null)) continue;

            // Check type code
            if ((typeCode = reader.getData(COLUMN_TYPE_CODE).trim()).length() == 0) continue;
            // A type code must parse as an integer or be one of the three literals; anything else
            // logs a warning and drops the row.
            try {
                if (!typeCode.equals(OFFROAD_TYPE_CODE) && !typeCode.equals(TRACKING_TYPE_CODE) &&
                        !typeCode.equals(TYPE_CODE_HEADER))
                    Integer.parseInt(typeCode);
            } catch (Exception e) {
                Debug.warning("Router config: invalid type code '" + typeCode + "'");
                continue;
            }

            // Standards
            if (category.equals("types")) {
                // Only "0" and "1" are accepted; any other value is logged and the previous flag
                // stays.
                if ((value = reader.getData(COLUMN_ONEWAY).trim()).length() > 0) {
                    if (value.equals("0"))
                        onewayUsage = 0;
                    else if (value.equals("1"))
                        onewayUsage = 1;
                    else
                        Debug.error("Router config in line " + reader.getLineNumber() +
                                    ": invalid oneway definition '" + value + "'");
                }
                if ((value = reader.getData(COLUMN_SPEED).trim()).length() > 0) {
                    try {
                        double newSpeed = Double.parseDouble(value);
                        // The negative check throws into the local catch, so a negative speed is
                        // logged like a parse error and the previous speed is kept.
                        if (newSpeed < 0) throw new Exception("no negative speed allowed");
                        speed = newSpeed;
                    } catch (Exception e) {
                        Debug.error("Router config in line " + reader.getLineNumber() +
                                    ": invalid speed definition '" + value + "'");
                    }
                }
                if ((value = reader.getData(COLUMN_ETA_OFFSET).trim()).length() > 0) {
                    try {
                        etaOffset = Double.parseDouble(value);
                    } catch (Exception e) {
                        Debug.error("Router config in line " + reader.getLineNumber() +
                                    ": invalid eta offset definition '" + value + "'");
                    }
                }

                vehicleInfo = getVehicleInfo(vehicleType);
                // Each TypeCodeInfo is built from the carried-over values, so a row that leaves a
                // cell blank inherits that value from an earlier row.
                vehicleInfo.addTypeCodeInfo(typeCode, new TypeCodeInfo(onewayUsage, speed, etaOffset));

                // Profiles
            } else if (category.equals("costs")) {
                if (((value = reader.getData(COLUMN_RADIUS).trim()) != null) && (value.length() > 0)) {
                    try {
                        radius = Double.parseDouble(value);
                    } catch (Exception e) {
                        Debug.error("Router config in line " + reader.getLineNumber() +
                                    ": invalid radius definition '" + value + "'");
                    }
                }

                if (((value = reader.getData(COLUMN_COST_SPEED).trim()) != null) && (value.length() > 0)) {
                    try {
                        cost_speed = Double.parseDouble(value);
                    } catch (Exception e) {
                        Debug.error("Router config in line " + reader.getLineNumber() +
                                    ": invalid cost definition '" + value + "'");
                        cost_speed = 0.0;
                    }
                } else
                    cost_speed = 0.0;

                // Negative levels are rejected, and networkLevel starts at 0, so it stays
                // non-negative.
                if ((value = reader.getData(COLUMN_NETWORK_LEVEL).trim()).length() > 0) {
                    try {
                        int newNetworkLevel = Integer.parseInt(value);
                        if (newNetworkLevel < 0) throw new Exception("no negative levels allowed");
                        networkLevel = newNetworkLevel;
                    } catch (Exception e) {
                        Debug.error("Router config in line " + reader.getLineNumber() +
                                    ": invalid network level definition '" + value + "'");
                    }
                }
                if ((value = reader.getData(COLUMN_COST_CROSSING).trim()).length() > 0) {
                    try {
                        cost_crossing = Double.parseDouble(value);
                    } catch (Exception e) {
                        Debug.error("Router config in line " + reader.getLineNumber() +
                                    ": invalid cost definition '" + value + "'");
                    }
                }

                vehicleInfo = getVehicleInfo(vehicleType);
                buffer.setLength(0);
                // The offroad row contributes only its cost. For other rows with cost 2.5, level
                // 1, radius 0 and crossing 0.0, the result is "c=2.5," plus the type-code info,
                // then ",l=1,t=0.0". The radius is omitted because it is only written when above
                // 0.
                if (typeCode.equals(OFFROAD_TYPE_CODE)) {
                    buffer.append("offroad=").append(cost_speed);
                } else {
                    buffer.append("c=").append(cost_speed).append(',');
                    vehicleInfo.writeTypeCodeInfo(buffer, typeCode);

                    if (networkLevel >= 0) buffer.append(",l=").append(networkLevel);
                    if (radius > 0.0) buffer.append(",r=").append(radius);
                    if (cost_crossing >= 0.0) buffer.append(",t=").append(cost_crossing);
                }

                // The fragment is appended under the row's optimization type together with its
                // cost_speed.
                vehicleInfo.appendProfile(optimizationType, cost_speed, buffer.toString());
            }
        }
    }

    public double getSpeed(String typeCode) {
        return getVehicleInfo(navConfig.getVehicleTypeString()).getSpeed(typeCode);
    }

    /**
     * The "tracking" pseudo type code holds the speed returned here as the maximum.
     */
    public double getMaxSpeed() {
        return getVehicleInfo(navConfig.getVehicleTypeString()).getSpeed(TRACKING_TYPE_CODE);
    }

    /**
     * The minimum accuracy is taken from the ETA offset column of the "tracking" row.
     */
    public double getMinAccuracy() {
        return getVehicleInfo(navConfig.getVehicleTypeString()).getEtaOffset(TRACKING_TYPE_CODE);
    }

    public String[] getAllowedTypeCodes() {
        return getVehicleInfo(navConfig.getVehicleTypeString()).getAllowedTypeCodes();
    }

    public String getAllowedTypeCodesString() {
        return getVehicleInfo(navConfig.getVehicleTypeString()).getAllowedTypeCodesString();
    }

    public boolean considerOnway() {
        return getVehicleInfo(navConfig.getVehicleTypeString()).considerOneway(TRACKING_TYPE_CODE);
    }

    /**
     * Passes the ETA offset of the "offroad" row, and the straight-line metric distance between
     * the task's source and target, to the current vehicle's profile selection.
     */
    public String getRoutingProfile(RoutingTask task) {
        double etaOffset = getVehicleInfo(navConfig.getVehicleTypeString()).
                               getEtaOffset(OFFROAD_TYPE_CODE);
        double dist = GeometryUtils.metricDistance(task.source.x, task.source.y,
                                                   task.target.x, task.target.y);

        Debug.output("routing profile: mode=" + navConfig.vehicleType +
                     ", opt=" + navConfig.optType +
                     ", distance=" + dist + "m");

        return getVehicleInfo(navConfig.getVehicleTypeString()).
               getRoutingProfile(navConfig.getOptimizationString(),
                                 dist, etaOffset);
    }

    /**
     * Lists every stored vehicle type, including any created as empty by an earlier lookup.
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("current mode: ").append(navConfig.getVehicleTypeString()).append('\n');

        Enumeration vk = profiles.keys();

        while (vk.hasMoreElements()) {
            String vehicleType = (String) vk.nextElement();

            buffer.append("VEHILE ").append(vehicleType).append(":\n");

            VehicleInfo vehicleInfo = (VehicleInfo) profiles.get(vehicleType);

            vehicleInfo.toStringBuffer(buffer);
        }

        return buffer.toString();
    }



}
