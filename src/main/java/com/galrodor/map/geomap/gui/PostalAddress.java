/*
 * Holds a postal address as optional string fields, where null means unset, and can print them as
 * labeled text.
 */
package com.galrodor.map.geomap.gui;

public class PostalAddress {
    /** Country. */
    public String country = null;
    /** State. */
    public String state = null;
    /** County. */
    public String county = null;
    /** City/Town/Village */
    public String city = null;
    /** District. */
    public String district = null;
    /** Township. */
    public String township = null;
    /** Postal code, also known as zip code. */
    public String zipcode = null;
    /** Street name. */
    public String road = null;
    /** Road number. */
    public String road_number = null;
    /** Name of the crossing road. */
    public String crossing_road = null;
    /** Number of the crossing road. */
    public String crossing_road_number = null;
    /** House number. */
    public String housenumber = null;

    /**
     * True only when country, state, county, district, township, zipcode, road and housenumber are
     * all null. city, road_number, crossing_road and crossing_road_number are not checked, so an
     * address with only a city set counts as empty.
     */
    public boolean isEmpty()
    {
            return(country == null && state == null && county == null && district == null &&
                            township == null && zipcode == null && road == null && housenumber == null);
    }

    public String toString() {
            // Writes one labeled line per field, each ending in a newline; StringBuffer appends a
            // null field as the text "null", and zipcode is not written.
            StringBuffer buffer = new StringBuffer("PostalAddress: ");

            buffer.append("- country:       ");
            buffer.append(country);
            buffer.append('\n');

            buffer.append("- state:         ");
            buffer.append(state);
            buffer.append('\n');

            buffer.append("- county:        ");
            buffer.append(county);
            buffer.append('\n');

            buffer.append("- city:          ");
            buffer.append(city);
            buffer.append('\n');

            buffer.append("- district:      ");
            buffer.append(district);
            buffer.append('\n');

            buffer.append("- township:      ");
            buffer.append(township);
            buffer.append('\n');

            buffer.append("- road:          ");
            buffer.append(road);
            buffer.append('\n');

            buffer.append("- road nr:       ");
            buffer.append(road_number);
            buffer.append('\n');

            buffer.append("- crossing road: ");
            buffer.append(crossing_road);
            buffer.append('\n');

            buffer.append("- crossing nr:   ");
            buffer.append(crossing_road_number);
            buffer.append('\n');

            buffer.append("- housenumber:   ");
            buffer.append(housenumber);
            buffer.append('\n');

            return(buffer.toString());
    }
}
