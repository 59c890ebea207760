package jp.gr.java_conf.siranet.sunshine;

public class EarthOrbit extends PlanetOrbit {
	EarthOrbit() {
		// Fixed orbital elements, zero decl and hourAngle, and empty labels.
		super(1.0d, 0.016700d, 0.0020d, 102.999d, 174.828d, 274.311d, 2458400.500000d, 0, 0, "", "");
	}

	EarthOrbit(double length, double e, double i, double o, double P, double L, double jd, double decl, double hourAngle, String leftLabel, String rightLabel) {
		super(length, e, i, o, P, L, jd, decl, hourAngle, leftLabel, rightLabel);
	}
}
