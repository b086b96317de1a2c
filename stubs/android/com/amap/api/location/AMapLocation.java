// Stand-in for the map vendor's location fix (com.amap.api.location): a copy of an
// android.location.Location.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public AMapLocation(Location location) {
        super(location);
    }
}
