/*
 * PlanetOrbit subclass. The no-argument constructor passes one fixed set of orbital elements and
 * epoch; the second constructor forwards all eleven arguments unchanged to PlanetOrbit.
 */
package jp.gr.java_conf.siranet.sunshine;

public class EarthOrbit extends PlanetOrbit {
	EarthOrbit() {
		// Fixed orbital elements, zero magnitude and apparent diameter, and empty names.
		super(1.0d, 0.016700d, 0.0020d, 102.999d, 174.828d, 274.311d, 2458400.500000d, 0, 0, "", "");
	}

	EarthOrbit(double semiMajorAxis, double eccentricity, double inclination, double longitudeOfPerihelion, double ascendingNode, double meanLongitudeEpoch, double epoch, double magnitude, double apparentDiameter, String shortName, String longName) {
		super(semiMajorAxis, eccentricity, inclination, longitudeOfPerihelion, ascendingNode, meanLongitudeEpoch, epoch, magnitude, apparentDiameter, shortName, longName);
	}
}
