// Stand-in for the map vendor's location client (com.amap.api.location): hands on to
// android.location.LocationManager, GPS provider, one fix or repeated fixes as the option says,
// delivered on the main looper. Without the location permission one failed fix (error code 12,
// no coordinates) is delivered instead.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final Context context;
    private final LocationManager manager;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;
    private final LocationListener fixes = location -> {
        if (listener != null) listener.onLocationChanged(new AMapLocation(location, 0));
    };

    public AMapLocationClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void startLocation() {
        started = true;
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onLocationChanged(new AMapLocation(new Location(LocationManager.GPS_PROVIDER), 12));
            });
            return;
        }
        // Fixes here come only from the platform GPS provider, whatever mode the option names. The
        // AMap SDK in high-accuracy mode also uses network positioning.
        if (option.isOnceLocation()) {
            manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, fixes, Looper.getMainLooper());
        } else {
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.getInterval(), 0f, fixes, Looper.getMainLooper());
        }
    }

    public void stopLocation() {
        started = false;
        manager.removeUpdates(fixes);
    }

    public boolean isStarted() {
        return started;
    }

    public void onDestroy() {
        stopLocation();
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        if (this.listener == listener) this.listener = null;
    }
}
