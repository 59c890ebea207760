/*
 * Computes the Sun's ecliptic longitude and distance for a date from a truncated periodic series,
 * then converts them to equatorial right ascension and declination. computeSunPosition must run
 * before updatePosition, which reads the stored longitude and distance and writes the inherited
 * longitude and latitude fields. The Context constructor fills the display names and fixed size
 * and brightness values.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;

import java.util.Date;

public class Sun extends CelestialBody {

    double longitudeRad;
    double latitudeRad;
    double eclipticLongitudeRad;
    double distanceAu;

    public void updatePosition(Date date) {
        // The Sun's ecliptic position goes in as rectangular coordinates x = r cos λ, y = r sin λ,
        // z = 0, with r the stored distance.
        Astronomy.EquatorialCoords result = Astronomy.eclipticToEquatorial(distanceAu * Math.cos(longitudeRad), distanceAu * Math.sin(longitudeRad), 0, date);
        longitude = result.rightAscension;
        latitude = result.declination;
    }

    public void computeSunPosition(Date date) {
        // t counts Julian years of 365.25 days from Julian date 2442412.5; every term below is
        // evaluated in degrees against t.
        double t = (Astronomy.julianDate(date) - 2442412.5) / 365.25;

        double[][] terms = {
                // 基本項とT^0補正項(a,b,c,d,e,f)
                {279.0358, 360.00769, 1.9159, -0.00005, 356.531, 359.991},
                // T^0補正項(a,b,c)
                {0.0200, 353.060, 719.981},
                {-0.0048, 248.640, -19.341},
                {0.0020, 285.000, 329.640},
                {0.0018, 334.200, -4452.670},
                {0.0018, 293.700, -0.200},
                {0.0015, 242.400, 450.370},
                {0.0013, 211.100, 225.180},
                {0.0008, 208.000, 659.290},
                {0.0007, 53.500, 90.380},
                {0.0007, 12.100, -30.350},
                {0.0006, 239.100, 337.180},
                {0.0005, 10.100, -1.500},
                {0.0005, 99.100, -22.810},
                {0.0004, 264.800, 315.560},
                {0.0004, 233.800, 299.300},
                {-0.0004, 198.100, 720.020},
                {0.0003, 349.600, 1079.970},
                {0.0003, 241.200, -44.430}};

        // 平均黄経+中心差(黄経)補正項
        double longitudePoly = terms[0][0] + t * terms[0][1] +
                (terms[0][2] + terms[0][3] * t) *
                        Math.sin(Math.toRadians(terms[0][4] + terms[0][5] * t));
        // Rows 1 to 18 each add a·sin(b + c·t); row 0 already supplied the mean longitude a + b·t
        // and its main sine term, whose amplitude c + d·t drifts with time.
        for (int i = 1; i <= 18; i++) {
            longitudePoly += terms[i][0] * Math.sin(Math.toRadians(terms[i][1] + terms[i][2] * t));
        }

        // Wraps the result into 0 up to but not including 360; for example 725.3 becomes 5.3.
        while (longitudePoly >= 360) {
            longitudePoly = longitudePoly - 360;
        }
        while (longitudePoly < 0) {
            longitudePoly = longitudePoly + 360;
        }

        this.longitudeRad = Math.toRadians(longitudePoly);
        this.eclipticLongitudeRad = Math.toRadians(longitudePoly);
        // The series gives longitude only, so the latitude is taken as zero.
        this.latitudeRad = 0;

        // 太陽の中心差補正項(地心間の距離)
        double[][] termsR = {
                // 基本項とT^0補正項(a,b,c,d,e)
                {-0.007261, 0.0000002, 356.53, 359.991, 0.00003},
                // T^0補正項(a,b,c)
                {-0.000091, 353.1, 719.98},
                {0.000013, 205.8, 4452.67},
                {0.000007, 62.0, 450.4},
                {0.000007, 105.0, 329.6}};

        // The cosine series gives the base-10 logarithm of the distance, hence the power of ten
        // below; a sum of -0.007 gives about 0.984.
        double rPoly = (termsR[0][0] + t * termsR[0][1]) *
                Math.cos(Math.toRadians(termsR[0][2] + termsR[0][3] * t)) + termsR[0][4];
        for (int i = 1; i <= 4; i++) {
            rPoly += termsR[i][0] * Math.cos(Math.toRadians(termsR[i][1] + termsR[i][2] * t));
        }

        // 10の(n)乗(n=rPoly)
        this.distanceAu = Math.pow(10, rPoly);
    }

    Sun() {
    }

    Sun(Context context) {
        shortName = context.getResources().getString(R.string.sun_short_name);
        longName = context.getResources().getString(R.string.sun);
        apparentDiameter = 0.5;
        magnitude = -26.74;
    }
}
