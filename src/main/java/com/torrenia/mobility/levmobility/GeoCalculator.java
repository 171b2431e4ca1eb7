/*
 * Computes great-circle geometry between two latitude/longitude points given in degrees, on a
 * sphere of radius 6371 km. getDistanceKm returns only the haversine distance. getTravel2 and
 * getTimedTravel fill a Travel record with the endpoints and pass it to computeTravel, which adds
 * the distance, midpoint longitude and final bearing, and for timed records also the duration and
 * speeds. Each entry point catches its own exceptions, logs them through the application and
 * returns null instead of throwing.
 */
package com.torrenia.mobility.levmobility;

import app.database.DateUtils;

public class GeoCalculator {

    /**
     * Mutable result record: callers set the endpoints, the times and timed. computeTravel writes
     * distanceKm, midpointLng and finalBearing, and writes durationMillis and both speeds only
     * when timed is true. Only the longitude of the midpoint is kept.
     */
    public static class Travel {
        public double startLat;
        public double startLng;
        public double endLat;
        public double endLng;
        public long startMillis;
        public long endMillis;
        public long durationMillis;
        public boolean timed = false;
        public double distanceKm;
        public double midpointLng;
        public double finalBearing;
        public double speedMs;
        public double speedKmh;
    }

    //----------------------  Haversine calc  ----------------------

    public final Lev_ThisApplication app;
    public final DateUtils clock;

    /**
     * The application must be non-null, because its dateUtils is read here and it is used later
     * for error logging.
     */
    public GeoCalculator(Lev_ThisApplication app) {
        String tag = "LevGeo" + " NEW: ";
        this.app = app;
        this.clock = app.dateUtils;
    }

    // haversine distance in kilometres
    public Double getDistanceKm(double startLat, double startLng, double endLat, double endLng) {
        // Degrees become radians by multiplying by pi/180. Example: from (0, 0) to (0, 1) the
        // latitude term is zero, a = sin²(0.0087266) ≈ 7.615e-5, c ≈ 0.0174533 rad, and the result
        // is 6371 × 0.0174533 ≈ 111.19 km. The boxed result stays null only if a step throws.
        final String tag = "LevGeo" + ".getDistance(startLoc, endLoc): ";
        Double distance = null;
        try {
            double deltaLatRad;  double deltaLngRad;
            double lat1Rad;
            double lat2Rad;
            double a;  double c;  double distanceMs;

            String gt = "LevGeo" + ".getDistance(gt): ";
            try {
                // half of the latitude delta
                deltaLatRad = ((endLat - startLat) * 0.017453292519943295) / 2;
                // Unlike the latitude delta, the longitude delta is kept whole here and is halved
                // inside the sine terms below.
                deltaLngRad = ((endLng - startLng) * 0.017453292519943295);
                lat1Rad = (startLat * 0.017453292519943295);
                lat2Rad = (endLat * 0.017453292519943295);
                a = Math.sin(deltaLatRad) * Math.sin(deltaLatRad)
                        + Math.sin(deltaLngRad / 2) * Math.sin(deltaLngRad / 2)
                        * Math.cos(lat1Rad) * Math.cos(lat2Rad);
                c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
                distanceMs = 6371.0 * c;
                distance = distanceMs;
            } catch(Exception e) {
                app.logError(gt, e, null);
            }
        } catch(Exception e) {
            app.logError(tag, e, null);
        }
        return distance;
    }

    /**
     * Untimed variant: times and speeds stay zero and timed is false, so computeTravel skips the
     * speed step. Returns null if the record cannot be built or if the computation fails.
     */
    public Travel getTravel2(double startLat, double startLng, double endLat, double endLng) {
        final String tag = "LevGeo" + ".getTravel(startLoc, endLoc): ";
        Travel travel = null;
        try {
            travel = new Travel();
            travel.startLat = startLat;  travel.startLng = startLng;  travel.endLat = endLat;  travel.endLng = endLng;
            travel.startMillis = 0;  travel.endMillis = 0;  travel.durationMillis = 0;
            travel.timed = false;
            travel.speedMs = 0; travel.speedKmh = 0;
        } catch(Exception e) {
            app.logError(tag, e, null);
            return null;
        }
        return computeTravel(travel);
    }

    /**
     * Timed variant: durationMillis is left for computeTravel, which derives it as endMs − startMs
     * and then the speeds from it.
     */
    public Travel getTimedTravel(double startLat, double startLng, double endLat, double endLng, long startMs, long endMs) {
        final String tag = "LevGeo" + ".getTravel(startLoc, endLoc): ";
        Travel travel = null;
        try {
            travel = new Travel();
            travel.startLat = startLat;  travel.startLng = startLng;  travel.endLat = endLat;  travel.endLng = endLng;
            travel.startMillis = startMs;  travel.endMillis = endMs;
            travel.timed = true;
            travel.speedMs = 0; travel.speedKmh = 0;
        } catch(Exception e) {
            app.logError(tag, e, null);
            return null;
        }
        return computeTravel(travel);
    }

    /**
     * Fills the given record in place and returns the same object, or returns null after logging
     * if any step throws. A null argument fails at the first field write and so also yields null.
     */
    public final Travel computeTravel(Travel travel) {
        final String tag = "LevGeo" + ".getTravel(gt): ";
        try {
            travel.distanceKm = 0;

            double lat1Rad = travel.startLat * 0.017453292519943295;
            double lng1Rad = travel.startLng * 0.017453292519943295;
            double deltaLngRad = (travel.endLng - travel.startLng) * 0.017453292519943295;
            double lat2Rad = travel.endLat * 0.017453292519943295;

            double sinDeltaLatHalf = Math.sin((travel.endLat - travel.startLat) * 0.017453292519943295 / 2.0);
            double sinDeltaLngHalf = Math.sin(deltaLngRad / 2.0);
            double sinLat1 = Math.sin(lat1Rad);
            double cosLat1 = Math.cos(lat1Rad);
            double sinLat2 = Math.sin(lat2Rad);
            double cosLat2 = Math.cos(lat2Rad);
            double sinDeltaLngWhole = Math.sin(deltaLngRad);
            double cosDeltaLngWhole = Math.cos(deltaLngRad);

            // midpoint of the great circle path
            double psiX = cosLat2 * sinDeltaLngWhole;
            double psiY = cosLat1 + cosLat2 * cosDeltaLngWhole;
            double midLatRad = Math.atan2(sinLat1 + sinLat2, Math.sqrt(psiX * psiX + psiY * psiY));
            // The midpoint longitude goes back to degrees by multiplying by 180/pi. midLatRad
            // stays in radians and is used only for the midpoint bearing further down.
            travel.midpointLng = (lng1Rad + Math.atan2(psiX, psiY)) * 57.29577951308232;

            double a = sinDeltaLngHalf * sinDeltaLngHalf * cosLat1 * cosLat2 + sinDeltaLatHalf * sinDeltaLatHalf;
            travel.distanceKm = Math.atan2(Math.sqrt(a), Math.sqrt(1.0 - a)) * 2.0 * 6371.0;

            double cosLat1SinLat2 = cosLat1 * sinLat2;
            double sinLat1CosLat2 = sinLat1 * cosLat2;
            // initial bearing, not stored
            Math.atan2(psiX, cosLat1SinLat2 - sinLat1CosLat2 * cosDeltaLngWhole);

            // final bearing: reverse bearing from end to start, turned by 180 degrees
            double reverseDeltaLngRad = (travel.startLng - travel.endLng) * 0.017453292519943295;
            // atan2 in degrees lies between −180 and 180, so adding 180 gives a bearing from 0 to
            // 360 degrees, measured clockwise from north.
            travel.finalBearing = Math.atan2(Math.sin(reverseDeltaLngRad) * cosLat1,
                    sinLat1CosLat2 - cosLat1SinLat2 * Math.cos(reverseDeltaLngRad)) * 57.29577951308232 + 180.0;

            // bearing from the midpoint to the end, not stored
            double sinMidLat = Math.sin(midLatRad);
            double cosMidLat = Math.cos(midLatRad);
            double midDeltaLngRad = (travel.endLng - travel.midpointLng) * 0.017453292519943295;
            Math.atan2(Math.sin(midDeltaLngRad) * cosLat2, cosMidLat * sinLat2 - sinMidLat * cosLat2 * Math.cos(midDeltaLngRad));

            if (travel.timed) {
                // The result is distance per millisecond, scaled: km/ms × 1,000,000 gives m/s and
                // × 3,600,000 gives km/h. Example: 111.19 km over 3,600,000 ms gives 30.89 m/s and
                // 111.19 km/h. If endMs equals startMs, the double division by zero gives
                // Infinity, or NaN for zero distance, rather than an exception.
                travel.durationMillis = (travel.endMillis - travel.startMillis);
                // metres per second
                travel.speedMs = (travel.distanceKm / travel.durationMillis) * 1000000d;
                // kilometres per hour
                travel.speedKmh = (travel.distanceKm / travel.durationMillis) * 3600000d;
            }
        } catch(Exception e) {
            app.logError(tag, e, null);
            travel = null;
        }
        return travel;
    }
}
