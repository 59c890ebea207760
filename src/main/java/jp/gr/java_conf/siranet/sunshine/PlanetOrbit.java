/*
 * Keeps a body's orbital elements in degrees and Julian days and precomputes mean motion and
 * powers of eccentricity. computePosition turns a Date into mean longitude, solves Kepler's
 * equation with a series start and Newton steps, and rotates the point from the orbital plane into
 * posX, posY and posZ, in the units of semiMajorAxis and centred on the focus.
 */
package jp.gr.java_conf.siranet.sunshine;

import java.util.Date;

public abstract class PlanetOrbit extends CelestialBody {

    private double semiMajorAxis;        // 軌道半径
    private double eccentricity;        // 離心率
    private double inclination;        // 軌道傾斜角
    private double longitudeOfPerihelion;        // 近日点黄経
    private double ascendingNode;        // 昇交点黄経
    private double meanLongitudeEpoch;        // 平均黄経(元期)
    private double epoch;        // 元期
    private double meanMotion;        // 平均運動
    private double eccentricitySquared;        // 離心率の2乗
    private double eccentricityCubed;        // 離心率の3乗
    private double eccentricityFourth;        // 離心率の4乗
    private double eccentricityFifth;        // 離心率の5乗
    private double eccentricitySixth;        // 離心率の6乗
    private double eccentricitySeventh;        // 離心率の7乗

    double posX;
    double posY;
    double posZ;


    PlanetOrbit(double semiMajorAxis, double eccentricity, double inclination, double longitudeOfPerihelion, double ascendingNode, double meanLongitudeEpoch, double epoch, double magnitude, double apparentDiameter, String shortName, String longName) {
        this.semiMajorAxis = semiMajorAxis;
        this.eccentricity = eccentricity;
        this.inclination = inclination;
        this.longitudeOfPerihelion = longitudeOfPerihelion;
        this.ascendingNode = ascendingNode;
        this.meanLongitudeEpoch = meanLongitudeEpoch;
        this.epoch = epoch;

        this.magnitude = magnitude;
        this.apparentDiameter = apparentDiameter;
        this.shortName = shortName;
        this.longName = longName;

        // Mean motion in degrees per day; a = 1 gives 0.9856091 and a = 4 gives one eighth of
        // that, about 0.1232.
        meanMotion = Astronomy.GAUSS_G / Math.sqrt(Math.pow(semiMajorAxis, 3));
        // Powers are cached once because the series below uses every power up to the seventh.
        eccentricitySquared = Math.pow(this.eccentricity, 2);
        eccentricityCubed = Math.pow(this.eccentricity, 3);
        eccentricityFourth = Math.pow(this.eccentricity, 4);
        eccentricityFifth = Math.pow(this.eccentricity, 5);
        eccentricitySixth = Math.pow(this.eccentricity, 6);
        eccentricitySeventh = Math.pow(this.eccentricity, 7);

    }

    public void computePosition(Date date) {
        final double meanAnomaly, xOrbit, yOrbit;
        double eccentricAnomaly, delta;
        Astronomy.Vector3 planet;

        double julianDate = Astronomy.julianDate(date);
        // Mean longitude in degrees grows linearly from its value at the epoch Julian Date.
        double meanLongitude = meanMotion * (julianDate - epoch) + meanLongitudeEpoch;

        meanAnomaly = Math.toRadians(meanLongitude);
        // Series in eccentricity up to the seventh power gives a starting eccentric anomaly close
        // to the root for small eccentricity.
        eccentricAnomaly = meanAnomaly + (eccentricity - 0.125 * eccentricityCubed + 0.005208333333333333 * eccentricityFifth - 1.0850694444444444E-4 * eccentricitySeventh) * Math.sin(meanAnomaly) + (0.5 * eccentricitySquared - 0.16666666666666666 * eccentricityFourth + 0.020833333333333332 * eccentricitySixth) * Math.sin(2 * meanAnomaly) + (0.375 * eccentricityCubed - 0.2109375 * eccentricityFifth + 0.0474609375 * eccentricitySeventh) * Math.sin(3 * meanAnomaly) + (0.3333333333333333 * eccentricityFourth - 0.26666666666666666 * eccentricitySixth) * Math.sin(4 * meanAnomaly) + (0.3255208333333333 * eccentricityFifth - 0.3390842013888889 * eccentricitySeventh) * Math.sin(5 * meanAnomaly) + 0.3375 * eccentricitySixth * Math.sin(6 * meanAnomaly) + 0.36473524305555555 * eccentricitySeventh * Math.sin(7 * meanAnomaly);
        // Newton iteration for Kepler's equation
        delta = 0;
        // Each pass first adds the previous correction, so the loop ends with its newest
        // correction, at most 1e-7 when converged, unapplied; the counter limits it to 11 passes.
        int counter = 0;
        do {
            counter++;
            eccentricAnomaly += delta;
            delta = (meanAnomaly - eccentricAnomaly + eccentricity * Math.sin(eccentricAnomaly)) / (1 - eccentricity * Math.cos(eccentricAnomaly));
        } while ((Math.abs(delta) > 0.0000001) && (counter <= 10));


        // Point on the ellipse measured from the focus; eccentricity 0 and an eccentric anomaly of
        // π/2 give (0, a).
        xOrbit = semiMajorAxis * Math.cos(eccentricAnomaly) - semiMajorAxis * eccentricity;
        yOrbit = semiMajorAxis * Math.sqrt(1 - Math.pow(eccentricity, 2)) * Math.sin(eccentricAnomaly);
        planet = new Astronomy.Vector3(xOrbit, yOrbit, 0);        // z=0 orbital plane

        // The order matters: argument of perihelion within the plane, then tilt by inclination,
        // then turn by the ascending node.
        planet.rotateZ(Math.toRadians(longitudeOfPerihelion - ascendingNode));        // rotate by argument of perihelion
        planet.rotateX(Math.toRadians(inclination));        // rotate by inclination
        planet.rotateZ(Math.toRadians(ascendingNode));        // rotate by longitude of ascending node
        posX = planet.x;
        posY = planet.y;
        posZ = planet.z;
    }

}
