/*
 * Converts two latitude/longitude pairs given in degrees into a great-circle distance in meters on
 * a sphere of radius 6,371,000 m.
 */
package com.torlenex.usaspeedometer;

public class DistanceCalculator {

    // Haversine great-circle distance; returns 0 if either point is (0, 0)
    public static double distanceMeters(double lat1, double long1, double lat2, double long2) {
         double  R = 6371000;//meters
         if (lat1 == 0.0d && long1 == 0.0d) {
             return 0.0d;
         }
         if (lat2 == 0.0d && long2 == 0.0d) {
             return 0.0d;
         }
         double  dLat = (lat2 - lat1) * Math.PI / 180;
         double  dLong = (long2 - long1) * Math.PI / 180;
         double  lat1Rads = (Math.PI * lat1) / 180;
         double  lat2Rads = (Math.PI * lat2) / 180;
         double  a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.sin(dLong / 2) * Math.sin(dLong / 2) * Math.cos(lat1Rads) * Math.cos(lat2Rads);
         // c is the central angle in radians; for example, two points one degree of latitude apart
         // at equal longitude give a ≈ 7.615e-5, c ≈ 0.017453 and a result of about 111,195 m.
         double  c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
         return (R * c);
    }
}
