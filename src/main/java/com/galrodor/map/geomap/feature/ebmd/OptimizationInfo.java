/*
 * Builds the routing profile of one optimization type by joining the appended fragments with '|',
 * and keeps the highest cost seen.
 */
package com.galrodor.map.geomap.feature.ebmd;

class OptimizationInfo {
    private String profile = null;
    /**
     * The starting value of negative infinity lets the first appended cost become the maximum,
     * whatever its sign.
     */
    private double maxCost = Double.NEGATIVE_INFINITY;


    public String getProfile() {
        return profile;
    }

    public double getMaxCost() {
        return maxCost;
    }

    /**
     * A null or empty fragment is ignored along with its cost. Appending (2.0,"a") and then
     * (5.0,"b") gives "a|b" with a maximum of 5.0.
     */
    public void appendProfile(double cost, String profileArg) {
        if ((profileArg == null) || (profileArg.length() == 0)) return;
        if ((profile == null) || (profile.length() == 0))
            profile = profileArg;
        else {
            profile += '|';
            profile += profileArg;
        }

        if (cost > maxCost) maxCost = cost;
    }

    public void toStringBuffer(StringBuffer buffer) {
        // Appends "null" when no fragment has been added yet.
        buffer.append(profile);
    }


}
