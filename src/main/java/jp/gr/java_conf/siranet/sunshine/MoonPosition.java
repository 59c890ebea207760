/*
 * Computes the moon's place for a moment from a truncated lunar series and derives the values the
 * sky views draw with. computeMoonPosition(date) turns five fundamental arguments into sums over
 * TERMS_LR and TERMS_B, then adds planetary, flattening and nutation terms to fill the ecliptic
 * fields, distance and both parallax values. Every other method reads those fields, so it must run
 * first for the same date. updatePosition and setSidePoint hand unit vectors to
 * Astronomy.eclipticToEquatorial and leave right ascension and declination in the inherited
 * longitude and latitude. computeAngle and the two-argument computeMoonPosition call it themselves
 * and shift the result to the J2000 frame.
 */
package jp.gr.java_conf.siranet.sunshine;

import android.content.Context;

import java.util.Date;

/**
 * Moon from the truncated ELP-2000/82 series in Meeus, Astronomical Algorithms (2nd ed.),
 * chapter 47: about 10″ in longitude and 4″ in latitude. computeMoonPosition sets the geocentric
 * ecliptic longitude, latitude, distance and parallax; updatePosition then turns them into right
 * ascension and declination, as Sun does.
 */
public class MoonPosition extends CelestialBody {

    /**
     * Geocentric ecliptic longitude in [0, 2π), mean equinox of date plus the main nutation terms.
     */
    double longitudeRad;
    /**
     * Geocentric ecliptic latitude, within about ±5.3°.
     */
    double latitudeRad;
    /**
     * Centre-to-centre distance in km, about 356,000 to 407,000.
     */
    double distanceKm;
    /**
     * Equatorial horizontal parallax, asin(6378.14 km / distanceKm), about 0.90° to 1.03°.
     */
    double horizontalParallax;
    /**
     * Rise and set correction, subtracted by SettingActivity from the altitude that
     * setFromEquatorial leaves (geocentric altitude plus applyRefraction's shift). The almanac
     * event is the upper limb on the horizon seen from the surface with 34′ of refraction, which
     * puts the centre's geocentric altitude at h0 = 0.7275·horizontalParallax − 34′
     * (horizontalParallax less the semidiameter of 0.2725·horizontalParallax, less 34′). The
     * value is h0 plus the refraction applyRefraction adds at h0, so altitude − parallax is zero
     * exactly at h0. It is about 0.56° to 0.65°.
     */
    double parallax;
    /**
     * Longitude left by computeAngle, in radians: longitudeRad less the general precession since
     * J2000.
     */
    double angle;

    // 視差補正の基準値(度): 標準大気差 34′ と月の半径/視差比 0.2725
    private static final double STANDARD_REFRACTION_DEG = 34.0 / 60.0;
    private static final double RADIUS_TO_PARALLAX = 0.2725;
    // 地球赤道半径(km)
    private static final double EARTH_RADIUS_KM = 6378.14;
    // 一般歳差(度/ユリウス世紀): EarthOrbit's fixed elements are referred to the equinox of J2000
    private static final double PRECESSION_DEG_PER_CENTURY = 1.396971;
    // Step in degrees from the moon toward or away from the sun for the two helper points.
    private static final double SIDE_STEP_DEG = 1.0;

    // 黄経・距離の周期項 (D, M, M', F, 黄経[1e-6度], 距離[1e-3km])
    private static final int[][] TERMS_LR = {
            {0, 0, 1, 0, 6288774, -20905355},
            {2, 0, -1, 0, 1274027, -3699111},
            {2, 0, 0, 0, 658314, -2955968},
            {0, 0, 2, 0, 213618, -569925},
            {0, 1, 0, 0, -185116, 48888},
            {0, 0, 0, 2, -114332, -3149},
            {2, 0, -2, 0, 58793, 246158},
            {2, -1, -1, 0, 57066, -152138},
            {2, 0, 1, 0, 53322, -170733},
            {2, -1, 0, 0, 45758, -204586},
            {0, 1, -1, 0, -40923, -129620},
            {1, 0, 0, 0, -34720, 108743},
            {0, 1, 1, 0, -30383, 104755},
            {2, 0, 0, -2, 15327, 10321},
            {0, 0, 1, 2, -12528, 0},
            {0, 0, 1, -2, 10980, 79661},
            {4, 0, -1, 0, 10675, -34782},
            {0, 0, 3, 0, 10034, -23210},
            {4, 0, -2, 0, 8548, -21636},
            {2, 1, -1, 0, -7888, 24208},
            {2, 1, 0, 0, -6766, 30824},
            {1, 0, -1, 0, -5163, -8379},
            {1, 1, 0, 0, 4987, -16675},
            {2, -1, 1, 0, 4036, -12831},
            {2, 0, 2, 0, 3994, -10445},
            {4, 0, 0, 0, 3861, -11650},
            {2, 0, -3, 0, 3665, 14403},
            {0, 1, -2, 0, -2689, -7003},
            {2, 0, -1, 2, -2602, 0},
            {2, -1, -2, 0, 2390, 10056},
            {1, 0, 1, 0, -2348, 6322},
            {2, -2, 0, 0, 2236, -9884},
            {0, 1, 2, 0, -2120, 5751},
            {0, 2, 0, 0, -2069, 0},
            {2, -2, -1, 0, 2048, -4950},
            {2, 0, 1, -2, -1773, 4130},
            {2, 0, 0, 2, -1595, 0},
            {4, -1, -1, 0, 1215, -3958},
            {0, 0, 2, 2, -1110, 0},
            {3, 0, -1, 0, -892, 3258},
            {2, 1, 1, 0, -810, 2616},
            {4, -1, -2, 0, 759, -1897},
            {0, 2, -1, 0, -713, -2117},
            {2, 2, -1, 0, -700, 2354},
            {2, 1, -2, 0, 691, 0},
            {2, -1, 0, -2, 596, 0},
            {4, 0, 1, 0, 549, -1423},
            {0, 0, 4, 0, 537, -1117},
            {4, -1, 0, 0, 520, -1571},
            {1, 0, -2, 0, -487, -1739},
            {2, 1, 0, -2, -399, 0},
            {0, 0, 2, -2, -381, -4421},
            {1, 1, 1, 0, 351, 0},
            {3, 0, -2, 0, -340, 0},
            {4, 0, -3, 0, 330, 0},
            {2, -1, 2, 0, 327, 0},
            {0, 2, 1, 0, -323, 1165},
            {1, 1, -1, 0, 299, 0},
            {2, 0, 3, 0, 294, 0},
            {2, 0, -1, -2, 0, 8752}};

    // 黄緯の周期項 (D, M, M', F, 黄緯[1e-6度])
    private static final int[][] TERMS_B = {
            {0, 0, 0, 1, 5128122},
            {0, 0, 1, 1, 280602},
            {0, 0, 1, -1, 277693},
            {2, 0, 0, -1, 173237},
            {2, 0, -1, 1, 55413},
            {2, 0, -1, -1, 46271},
            {2, 0, 0, 1, 32573},
            {0, 0, 2, 1, 17198},
            {2, 0, 1, -1, 9266},
            {0, 0, 2, -1, 8822},
            {2, -1, 0, -1, 8216},
            {2, 0, -2, -1, 4324},
            {2, 0, 1, 1, 4200},
            {2, 1, 0, -1, -3359},
            {2, -1, -1, 1, 2463},
            {2, -1, 0, 1, 2211},
            {2, -1, -1, -1, 2065},
            {0, 1, -1, -1, -1870},
            {4, 0, -1, -1, 1828},
            {0, 1, 0, 1, -1794},
            {0, 0, 0, 3, -1749},
            {0, 1, -1, 1, -1565},
            {1, 0, 0, 1, -1491},
            {0, 1, 1, 1, -1475},
            {0, 1, 1, -1, -1410},
            {0, 1, 0, -1, -1344},
            {1, 0, 0, -1, -1335},
            {0, 0, 3, 1, 1107},
            {4, 0, 0, -1, 1021},
            {4, 0, -1, 1, 833},
            {0, 0, 1, -3, 777},
            {4, 0, -2, 1, 671},
            {2, 0, 0, -3, 607},
            {2, 0, 2, -1, 596},
            {2, -1, 1, -1, 491},
            {2, 0, -2, 1, -451},
            {0, 0, 3, -1, 439},
            {2, 0, 2, 1, 422},
            {2, 0, -3, -1, 421},
            {2, 1, -1, 1, -366},
            {2, 1, 0, 1, -351},
            {4, 0, 0, 1, 331},
            {2, -1, 1, 1, 315},
            {2, -2, 0, -1, 302},
            {0, 0, 1, 3, -283},
            {2, 1, 1, -1, -229},
            {1, 1, 0, -1, 223},
            {1, 1, 0, 1, 223},
            {0, 1, -2, -1, -220},
            {2, 1, -1, -1, -220},
            {1, 0, 1, 1, -185},
            {2, -1, -2, -1, 181},
            {0, 1, 2, 1, -177},
            {4, 0, -2, -1, 176},
            {4, -1, -1, -1, 166},
            {1, 0, 1, -1, -164},
            {4, 0, 1, -1, 132},
            {1, 0, -1, -1, -119},
            {4, -1, 0, -1, 115},
            {2, -2, 0, 1, 107}};

    /**
     * Requires computeMoonPosition for the same date first. Unlike Sun, the ecliptic latitude is
     * passed on, as the unit vector (cos β cos λ, cos β sin λ, sin β).
     */
    public void updatePosition(Date date) {
        double cosLat = Math.cos(latitudeRad);
        // At zero latitude the vector reduces to (cos λ, sin λ, 0).
        Astronomy.EquatorialCoords result = Astronomy.eclipticToEquatorial(cosLat * Math.cos(longitudeRad), cosLat * Math.sin(longitudeRad), Math.sin(latitudeRad), date);
        // After this call the inherited fields hold right ascension and declination, no longer
        // ecliptic values.
        longitude = result.rightAscension;
        latitude = result.declination;
    }

    /**
     * Sets longitudeRad, latitudeRad, distanceKm, horizontalParallax and parallax for date. The
     * inherited longitude and latitude fields are left as they were.
     */
    public void computeMoonPosition(Date date) {
        // t counts Julian centuries of 36525 days from J2000.0 in terrestrial time.
        double jd = Astronomy.julianDate(date);
        // deltaT is in seconds, hence /86400 to turn it into days. Example: jd 2460000 gives t ≈
        // 8455.0008 / 36525 ≈ 0.2315.
        double t = (jd + deltaT(jd) / 86400.0 - 2451545.0) / 36525.0;
        double t2 = t * t;
        double t3 = t2 * t;
        double t4 = t3 * t;

        // 平均黄経・平均離角・太陽と月の平均近点角・昇交点からの平均引数(度)
        double meanLongitude = 218.3164477 + 481267.88123421 * t - 0.0015786 * t2 + t3 / 538841.0 - t4 / 65194000.0;
        // These polynomials give degrees that grow by hundreds of thousands per century. They are
        // reduced to one turn below, before the conversion to radians.
        double elongation = 297.8501921 + 445267.1114034 * t - 0.0018819 * t2 + t3 / 545868.0 - t4 / 113065000.0;
        double sunAnomaly = 357.5291092 + 35999.0502909 * t - 0.0001536 * t2 + t3 / 24490000.0;
        double moonAnomaly = 134.9633964 + 477198.8675055 * t + 0.0087414 * t2 + t3 / 69699.0 - t4 / 14712000.0;
        double argLatitude = 93.2720950 + 483202.0175233 * t - 0.0036539 * t2 - t3 / 3526000.0 + t4 / 863310000.0;
        // Venus, Jupiter and the flattening of the Earth enter through these three.
        double a1 = 119.75 + 131.849 * t;
        double a2 = 53.09 + 479264.290 * t;
        double a3 = 313.45 + 481266.484 * t;
        // The Earth's eccentricity shrinks slowly; terms with the sun's anomaly are scaled by
        // e once or twice.
        double e = 1 - 0.002516 * t - 0.0000074 * t2;

        double d = Math.toRadians(normalizeDegrees(elongation));
        double m = Math.toRadians(normalizeDegrees(sunAnomaly));
        double mm = Math.toRadians(normalizeDegrees(moonAnomaly));
        double f = Math.toRadians(normalizeDegrees(argLatitude));
        // Example: at t ≈ 0.2315 the mean longitude of about 111,632° becomes about 31.8°. lm is
        // used only in the additive and nutation terms, not in the series.
        double lm = Math.toRadians(normalizeDegrees(meanLongitude));

        double sumL = 0;
        double sumR = 0;
        // In each row, the first four entries are the multiples of D, M, M′ and F in the argument.
        // row[4] multiplies the sine into the longitude sum and row[5] multiplies the cosine into
        // the distance sum.
        for (int[] row : TERMS_LR) {
            double arg = row[0] * d + row[1] * m + row[2] * mm + row[3] * f;
            double scale = eccentricityFactor(row[1], e);
            // The largest term, in the first row, is 6,288,774 × sin M′, which becomes up to
            // ±6.29° once divided by 10^6 below.
            sumL += scale * row[4] * Math.sin(arg);
            // Rows with a 0 in the last column add nothing to the distance. The final row has a 0
            // longitude coefficient and adds only distance.
            sumR += scale * row[5] * Math.cos(arg);
        }
        double sumB = 0;
        for (int[] row : TERMS_B) {
            double arg = row[0] * d + row[1] * m + row[2] * mm + row[3] * f;
            // Same argument form, with one coefficient in millionths of a degree. The first row,
            // 5,128,122 × sin F, gives the main ±5.13° swing.
            sumB += eccentricityFactor(row[1], e) * row[4] * Math.sin(arg);
        }

        // 加算項(金星・木星・地球の扁平)
        double a1r = Math.toRadians(normalizeDegrees(a1));
        double a2r = Math.toRadians(normalizeDegrees(a2));
        double a3r = Math.toRadians(normalizeDegrees(a3));
        // The additive terms are in the same 10^-6 degree unit as the series sums, so they are
        // added directly.
        sumL += 3958 * Math.sin(a1r) + 1962 * Math.sin(lm - f) + 318 * Math.sin(a2r);
        sumB += -2235 * Math.sin(lm) + 382 * Math.sin(a3r) + 175 * Math.sin(a1r - f) + 175 * Math.sin(a1r + f)
                + 127 * Math.sin(lm - mm) - 115 * Math.sin(lm + mm);

        // 章動(黄経): the four largest terms of the nutation in longitude, in arcseconds. Omega
        // is the longitude of the moon's ascending node; sunMeanLongitude is the sun's.
        double omega = Math.toRadians(normalizeDegrees(125.04452 - 1934.136261 * t));
        double sunMeanLongitude = Math.toRadians(normalizeDegrees(280.4665 + 36000.7698 * t));
        // In arcseconds; divided by 3600 when added in the next step.
        double nutation = -17.20 * Math.sin(omega) - 1.32 * Math.sin(2 * sunMeanLongitude)
                - 0.23 * Math.sin(2 * lm) + 0.21 * Math.sin(2 * omega);

        // Example: sumL of 6,288,774 adds 6.289° and a nutation of −17.2″ subtracts 0.0048°, then
        // the total is reduced to [0, 360).
        double longitudeDeg = normalizeDegrees(meanLongitude + sumL / 1000000.0 + nutation / 3600.0);
        this.longitudeRad = Math.toRadians(longitudeDeg);
        // Not reduced, since the latitude stays within about ±5.3°.
        this.latitudeRad = Math.toRadians(sumB / 1000000.0);
        // sumR is in metres. Example: −20,905,355 gives 385,000.56 − 20,905.355 ≈ 364,095 km.
        this.distanceKm = 385000.56 + sumR / 1000.0;
        // Example: at 385,000 km, 6378.14 / 385,000 ≈ 0.016567, which is about 0.949°.
        this.horizontalParallax = Math.asin(EARTH_RADIUS_KM / distanceKm);

        // 月の出入りの補正: see the parallax field. h0 is in degrees, as applyRefraction works.
        double h0 = (1 - RADIUS_TO_PARALLAX) * Math.toDegrees(horizontalParallax) - STANDARD_REFRACTION_DEG;
        // At a horizontalParallax of 0.949°, h0 = 0.7275 × 0.949 − 0.5667 ≈ 0.124°. The angle
        // inside tan is 0.124 + 8.6 / 4.524 ≈ 2.025°, tan ≈ 0.0354, refraction ≈ 0.472°, so
        // parallax ≈ 0.596°.
        double refraction = 0.0167 / Math.tan(Math.toRadians(h0 + (8.6 / (h0 + 4.4))));
        this.parallax = Math.toRadians(h0 + refraction);
    }

    /**
     * Phase input for MoonCalendarActivity: computeMoonPosition(date), then the ecliptic
     * longitude in longitude and the ecliptic latitude in latitude, both in radians. These are
     * not right ascension and declination. The longitude is referred to the equinox of J2000, as
     * the orbit's fixed elements are; the orbit itself is not used, the callers take the sun's
     * longitude from it themselves.
     */
    public void computeMoonPosition(Date date, EarthOrbit orbit) {
        longitude = j2000Longitude(date);
        // latitudeRad is read only after j2000Longitude has refreshed it for this date; reading it
        // first would give the latitude from the previous call.
        latitude = latitudeRad;
    }

    /**
     * Phase input for SettingActivity: leaves the moon's ecliptic longitude in angle, the same
     * value computeMoonPosition(date, orbit) leaves in longitude. The orbit is not used.
     */
    public void computeAngle(Date date, EarthOrbit orbit) {
        // As a side effect this also refreshes the ecliptic fields, distance and parallax for
        // date, while longitude and latitude are left alone.
        angle = j2000Longitude(date);
    }

    /**
     * computeMoonPosition(date), then longitudeRad less the general precession since J2000: the
     * ecliptic longitude in the frame of EarthOrbit's fixed elements.
     */
    private double j2000Longitude(Date date) {
        computeMoonPosition(date);
        // Example: 0.2315 centuries × 1.396971 ≈ 0.323° is subtracted. The result is not reduced
        // again, so just after longitudeRad wraps past 0 it can be slightly negative.
        return longitudeRad - Math.toRadians(PRECESSION_DEG_PER_CENTURY * (Astronomy.julianDate(date) - 2451545.0) / 36525.0);
    }

    /**
     * Point SIDE_STEP_DEG from the moon along the great circle toward the sun, left as right
     * ascension and declination in longitude and latitude, ready for setFromEquatorial. moon
     * needs computeMoonPosition and sun needs computeSunPosition for the same date; only their
     * ecliptic fields are read.
     */
    public void computeTowardSun(Date date, MoonPosition moon, Sun sun) {
        setSidePoint(date, moon, sun, SIDE_STEP_DEG);
    }

    /**
     * The same as computeTowardSun, but SIDE_STEP_DEG away from the sun.
     */
    public void computeAwayFromSun(Date date, MoonPosition moon, Sun sun) {
        setSidePoint(date, moon, sun, -SIDE_STEP_DEG);
    }

    /**
     * Moves stepDeg degrees from the moon toward the sun (away for a negative step) on the sphere,
     * sets the ecliptic fields to that point and its right ascension and declination into
     * longitude and latitude. Distance and parallax are copied from moon.
     */
    private void setSidePoint(Date date, MoonPosition moon, Sun sun, double stepDeg) {
        // The moon as a unit vector built from its ecliptic fields, the same form updatePosition
        // builds.
        double cosLat = Math.cos(moon.latitudeRad);
        double mx = cosLat * Math.cos(moon.longitudeRad);
        double my = cosLat * Math.sin(moon.longitudeRad);
        double mz = Math.sin(moon.latitudeRad);
        // The sun is taken on the ecliptic at zero latitude, and only sun.longitudeRad is read.
        double sx = Math.cos(sun.longitudeRad);
        double sy = Math.sin(sun.longitudeRad);
        double sz = 0;

        // The part of the sun's direction square to the moon's is the way toward the sun on the
        // sky. At new or full moon on the ecliptic it vanishes, and the eastward ecliptic
        // direction is used instead.
        double dot = sx * mx + sy * my + sz * mz;
        double tx = sx - dot * mx;
        double ty = sy - dot * my;
        double tz = sz - dot * mz;
        double norm = Math.sqrt(tx * tx + ty * ty + tz * tz);
        // A norm below 1e-9 means the separation is within about 1e-9 rad of 0 or π. The moon then
        // lies on the sun's line and so at zero latitude, which makes the eastward vector below
        // square to it.
        if (norm < 1e-9) {
            tx = -Math.sin(moon.longitudeRad);
            ty = Math.cos(moon.longitudeRad);
            tz = 0;
            norm = 1;
        }
        // After this, t is a unit vector perpendicular to m.
        tx /= norm;
        ty /= norm;
        tz /= norm;

        double step = Math.toRadians(stepDeg);
        // m cos s + t sin s stays a unit vector because m and t are orthonormal. For 1° the
        // weights are 0.99985 and 0.017452; a negative step flips only the sine, moving away from
        // the sun.
        double px = mx * Math.cos(step) + tx * Math.sin(step);
        double py = my * Math.cos(step) + ty * Math.sin(step);
        double pz = mz * Math.cos(step) + tz * Math.sin(step);

        // atan2 returns (−π, π], and adding 2π brings the value into the [0, 2π) range that
        // computeMoonPosition keeps.
        double lon = Math.atan2(py, px);
        if (lon < 0) lon += 2 * Math.PI;
        this.longitudeRad = lon;
        this.latitudeRad = Math.atan2(pz, Math.sqrt(px * px + py * py));
        // Copied so the helper point carries the moon's distance and its rise and set correction.
        this.distanceKm = moon.distanceKm;
        this.horizontalParallax = moon.horizontalParallax;
        this.parallax = moon.parallax;

        // The rotated vector itself goes in, not a vector rebuilt from the angles set above.
        Astronomy.EquatorialCoords result = Astronomy.eclipticToEquatorial(px, py, pz, date);
        longitude = result.rightAscension;
        latitude = result.declination;
    }

    /**
     * Terrestrial time minus universal time in seconds, from the Espenak and Meeus polynomial for
     * 2005 to 2050. It is about 64 s in 2005 and 74 s in 2025 (the measured value is about 69 s);
     * an error of 10 s moves the moon by about 5″.
     */
    private static double deltaT(double julianDate) {
        // years since the start of 2000
        double y = (julianDate - 2451544.5) / 365.25;
        return 62.92 + 0.32217 * y + 0.005589 * y * y;
    }

    /**
     * Terms holding the sun's mean anomaly k times are multiplied by e^|k|.
     */
    private static double eccentricityFactor(int k, double e) {
        // k is row[1], which in both tables only runs from −2 to 2, so the last branch serves ±2.
        // At t ≈ 0.2315, e ≈ 0.99942 and e² ≈ 0.99884.
        if (k == 0) return 1;
        if (k == 1 || k == -1) return e;
        return e * e;
    }

    /**
     * Brings an angle into [0, 360), e.g. 725.5 becomes 5.5.
     */
    private static double normalizeDegrees(double degrees) {
        // Java's % keeps the sign of the dividend: −10 % 360 is −10, which the next line raises to
        // 350.
        double result = degrees % 360.0;
        if (result < 0) result += 360.0;
        return result;
    }

    /**
     * Sets no names, diameter or magnitude.
     */
    MoonPosition() {
    }

    MoonPosition(Context context) {
        shortName = context.getResources().getString(R.string.moon_short_name);
        longName = context.getResources().getString(R.string.moon);
        // The apparent diameter is in degrees, as in Sun; the magnitude is that of the full moon.
        apparentDiameter = 0.52;
        magnitude = -12.74;
    }
}
