// Stand-in for the map vendor's location fix (com.amap.api.location): a copy of an
// android.location.Location, with an error code that is 0 for a real fix.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private final int errorCode;

    public AMapLocation(Location location, int errorCode) {
        super(location);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
