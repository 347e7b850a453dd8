/*
 * An activity with no layout of its own that reverse-geocodes one point through the application's
 * map component and shows the postal address in a dialog. It finishes when that dialog is
 * confirmed or cancelled. The static helpers start it either with longitude and latitude extras or
 * with a flag that makes onCreate use the last known device location instead. The point then goes
 * to showAddress, which formats the address found, or a not-found message, one part per line.
 */
package com.galrodor.android.droyd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Window;

import com.galrodor.android.geomap.MapComponentAndroid;
import com.galrodor.android.navdroyd.R;
import com.galrodor.android.util.AndroidUtils;
import com.galrodor.android.util.MultiLocationListener;
import com.galrodor.map.geomap.feature.Feature;
import com.galrodor.map.geomap.geo.BoundingBox;
import com.galrodor.map.geomap.geo.DoublePoint;
import com.galrodor.map.geomap.geo.GeometryUtils;
import com.galrodor.map.geomap.gui.OnPostalAddressListener;
import com.galrodor.map.geomap.gui.PostalAddress;

public class ShowAddressActivity extends Activity {
    /**
     * Intent extra keys read by onCreate; when atCurLocation is true, the coordinate extras are
     * ignored.
     */
    public static final String PARAM_LON = "lon";
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_AT_CUR_LOCATION = "atCurLocation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before any content is set, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Intent intent = getIntent();
        // Both stay 0.0 when no location manager or last known location is available, so the
        // lookup then goes to longitude 0, latitude 0.
        double lon = 0.0, lat = 0.0;
        if (intent.getBooleanExtra(PARAM_AT_CUR_LOCATION, false)) {
            final LocationManager location_manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
            if (location_manager != null) {
                final Location location = MultiLocationListener.getLastKnownLocation(location_manager,
                        AndroidUtils.isDebug(this) ? MultiLocationListener.LOCATION_PROVIDERS_FINE_DEBUG
                                : MultiLocationListener.LOCATION_PROVIDERS_FINE);
                if (location != null) {
                    lon = location.getLongitude();
                    lat  = location.getLatitude();
                }
            }
        } else {
            // Missing extras default to 0.
            lon = intent.getDoubleExtra(PARAM_LON, 0);
            lat = intent.getDoubleExtra(PARAM_LAT, 0);
        }
        showAddress(lon, lat);
    }

    protected void showAddress(double lon , double lat) {
        final Activity activity = this;
        MapComponentAndroid map_component = ((DroydApplication)getApplication()).getMapComponent();
        map_component.findAddress(lon, lat, new OnPostalAddressListener() {
            @Override
            public void onPostalAddress(PostalAddress address) {
                // Known parts go on separate lines from country down to road; for example state
                // 'Bavaria' with county 'Upper' gives 'Bavaria - Upper', and state alone gives
                // just 'Bavaria'.
                StringBuffer text = new StringBuffer();
                if (address == null) {
                    text.append(activity.getString(R.string.map_no_address_found));
                } else {
                    if (address.country != null)
                        text.append(address.country).append('\n');
                    if (address.state != null) {
                        if (address.county != null)
                            text.append(address.state).append(" - ").append(address.county).append('\n');
                        else
                            text.append(address.state).append('\n');
                    } else if (address.county != null)
                        text.append(address.county).append('\n');
                    // District and township pair up the same way as state and county, joined by '
                    // - ' when both are present.
                    if (address.district != null) {
                        if (address.township != null)
                            text.append(address.district).append(" - ").append(address.township).append('\n');
                        else
                            text.append(address.district).append('\n');
                    } else if (address.township != null)
                        text.append(address.township).append('\n');
                    if (address.zipcode != null)
                        text.append(address.zipcode).append('\n');
                    // A crossing road takes precedence over a house number: road 'A' with crossing
                    // 'B' gives 'A/B'; otherwise road 'A' with number '5' gives 'A 5'.
                    if (address.road != null) {
                        if (address.crossing_road != null)
                            text.append(address.road).append("/").append(address.crossing_road).append('\n');
                        else if (address.housenumber != null)
                            text.append(address.road).append(' ').append(address.housenumber).append('\n');
                        else
                            text.append(address.road).append('\n');
                    }
                    // drop the trailing character
                    if (text.length() > 0)
                        text.setLength(text.length() - 1);
                }
                // Both the OK button and cancelling close the activity, so it lives only as long
                // as the dialog.
                final AlertDialog.Builder builder = new AlertDialog.Builder(ShowAddressActivity.this);
                builder.setCancelable(true);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                } );
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                builder.setMessage(text.toString());
                final AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Passes only the flag, so onCreate reads the last known location instead of coordinates.
     */
    public static void showCurrentAddress(Activity this_act) {
        final Intent intent = new Intent(this_act, ShowAddressActivity.class);
        intent.putExtra(PARAM_AT_CUR_LOCATION, true);
        this_act.startActivity(intent);
    }

    /**
     * Starts nothing when no interior point of the feature's shape can be found.
     */
    public static void showFeatureAddress(Activity this_act, Feature feature) {
        final DoublePoint p = new DoublePoint();
        if (GeometryUtils.getInteriorPoint(feature.shape, p)) {
            ShowAddressActivity.showPointAddress(this_act, p.x, p.y);
        }
    }
    public static void showBoundingBoxAddress(Activity this_act, BoundingBox bb) {
        // Uses the box centre; for example x 10 and dx 4 give 12.
        final double x = bb.x + bb.dx / 2.0, y = bb.y + bb.dy / 2.0;
        ShowAddressActivity.showPointAddress(this_act, x, y);
    }

    /**
     * x is sent as longitude and y as latitude.
     */
    public static void showPointAddress(Activity this_act,final  double x, final double y) {
        final Intent intent = new Intent(this_act, ShowAddressActivity.class);
        intent.putExtra(ShowAddressActivity.PARAM_LON, x);
        intent.putExtra(ShowAddressActivity.PARAM_LAT, y);
        this_act.startActivity(intent);
    }
}
