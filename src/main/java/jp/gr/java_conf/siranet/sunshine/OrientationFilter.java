/*
 * Smooths device orientation by averaging unit vectors of the device axes over a sliding time
 * window, rather than averaging angles, then converts the averages back to angles. Each
 * toEulerAngles call adds one timed sample. The window shrinks from one second toward zero as the
 * new y-axis vector moves away from the running average, and a move past 20 degrees drops all
 * history. The running sums track the vectors held in samples, because each pruned sample is
 * subtracted exactly as it was added.
 */
package jp.gr.java_conf.siranet.sunshine;

import java.util.Date;
import java.util.LinkedList;

// 各軸の向きベクトルの移動平均で姿勢を平滑化する
public class OrientationFilter {
	private Vector3 xAxisSum = new Vector3();
	private Vector3 yAxisSum = new Vector3();
	private Vector3 zAxisSum = new Vector3();
	private LinkedList<TimedSample> samples = new LinkedList<>();
	private int sampleCount = 0;

	OrientationFilter() {
		xAxisSum.clear();
		yAxisSum.clear();
		zAxisSum.clear();
	}

	/**
	 * Input order is [z, x, y] in radians. Output is [rotZ, rotX, roll], each wrapped into -π..π.
	 */
	public float[] toEulerAngles(float[] orientationAngles) {
		// 各軸の角度から向きベクトルを求めて移動平均する

		long timestamp = new Date().getTime();

		float z = orientationAngles[0];
		float x = orientationAngles[1];
		// Shifted by π here; roll at the end subtracts π again.
		double y = orientationAngles[2] + Math.PI;

		double sX = Math.sin(x);
		double cX = Math.cos(x);
		double sY = Math.sin(y);
		double cY = Math.cos(y);
		double sZ = Math.sin(z);
		double cZ = Math.cos(z);

		// -- 移動平均更新 --

		// 20度（ラジアン）
		final double swingLimit = 0.3490658402442932;

		boolean needRecalculation = false;

		if (sampleCount > 0) {
			// 前回の平均値との乖離を求める
			double averageY = Math.sqrt(yAxisSum.x * yAxisSum.x + yAxisSum.y * yAxisSum.y + yAxisSum.z * yAxisSum.z);
			double ayX = yAxisSum.x / averageY;
			double ayY = yAxisSum.y / averageY;
			double ayZ = yAxisSum.z / averageY;
			double byX = (-sZ) * cY - cZ * sX * sY;
			double byY = cZ * cX;
			double byZ = (-sZ) * sY + cZ * sX * cY;
			// Angle between the averaged and the new y-axis directions. If rounding pushes the dot
			// product past ±1, acos gives NaN. NaN fails the limit test but casts to a zero window
			// below, which forces a reset.
			double swing = Math.acos(ayX * byX + ayY * byY + ayZ * byZ);

			if (swing > swingLimit) {
				needRecalculation = true;
			} else {
				// 乖離に応じて最大1秒間の平均を求める
				long averagingTime = (long) (1000 * (1 - swing / swingLimit));

				if (averagingTime > 0) {
					while (true) {
						TimedSample sample = samples.peekFirst();
						if (sample != null && timestamp - sample.timestamp > averagingTime) {
							samples.pollFirst();
							xAxisSum.subtract(sample.xAxis);
							yAxisSum.subtract(sample.yAxis);
							zAxisSum.subtract(sample.zAxis);
							sampleCount--;
						} else {
							break;
						}
					}
				} else {
					needRecalculation = true;
				}
			}

			if (needRecalculation) {
				samples.clear();
				sampleCount = 0;

				xAxisSum.clear();
				yAxisSum.clear();
				zAxisSum.clear();
			}
		}

		TimedSample sample = new TimedSample();
		sample.timestamp = timestamp;

		sample.xAxis.x = -cX * sY;
		sample.xAxis.y = -sX;
		sample.xAxis.z = cX * cY;

		sample.yAxis.x = (-sZ) * cY - cZ * sX * sY;
		sample.yAxis.y = cZ * cX;
		sample.yAxis.z = (-sZ) * sY + cZ * sX * cY;

		sample.zAxis.x = cZ * cY - sZ * sX * sY;
		sample.zAxis.y = sZ * cX;
		sample.zAxis.z = cZ * sY + sZ * sX * cY;

		samples.addLast(sample);
		xAxisSum.add(sample.xAxis);
		yAxisSum.add(sample.yAxis);
		zAxisSum.add(sample.zAxis);

		sampleCount++;

		// -- 平均値算出 --
		double averageX = Math.sqrt(xAxisSum.x * xAxisSum.x + xAxisSum.y * xAxisSum.y + xAxisSum.z * xAxisSum.z);
		double noX = xAxisSum.x / averageX;
		double noY = xAxisSum.y / averageX;
		double noZ = xAxisSum.z / averageX;

		double averageY = Math.sqrt(yAxisSum.x * yAxisSum.x + yAxisSum.y * yAxisSum.y + yAxisSum.z * yAxisSum.z);
		double upX = yAxisSum.x / averageY;
		double upY = yAxisSum.y / averageY;
		double upZ = yAxisSum.z / averageY;

		double averageZ = Math.sqrt(zAxisSum.x * zAxisSum.x + zAxisSum.y * zAxisSum.y + zAxisSum.z * zAxisSum.z);
		double toNorthX = zAxisSum.x / averageZ;
		double toNorthY = zAxisSum.y / averageZ;
		double toNorthZ = zAxisSum.z / averageZ;

		// -- 平均値からオイラー角算出 --
		double rotX = Math.asin(-noY);
		double cosRotX = Math.cos(rotX);
		// The zero check avoids dividing by cos(rotX) when the x-axis vector lies straight along
		// y.
		double rotY = cosRotX == 0 ? 0.0 : Math.atan2(-noX / cosRotX, noZ / cosRotX);

		double sy = Math.sin(rotY);
		double cy = Math.cos(rotY);

		double rotZ = Math.atan2(-(upX * cy + upZ * sy), toNorthX * cy + toNorthZ * sy);
		double roll = rotY - Math.PI;

		// -π～πの範囲に収める
		while (rotZ > Math.PI) {
			rotZ -= 2 * Math.PI;
		}
		while (rotZ < -Math.PI) {
			rotZ += 2 * Math.PI;
		}
		// roll = rotY − π lies in −2π..0; for example, rotY of −1 gives −4.14, which wraps to
		// 2.14.
		while (roll > Math.PI) {
			roll -= 2 * Math.PI;
		}
		while (roll < -Math.PI) {
			roll += 2 * Math.PI;
		}

		return new float[]{(float) rotZ, (float) rotX, (float) roll};
	}

	private static class TimedSample {
		long timestamp;
		Vector3 xAxis = new Vector3();
		Vector3 yAxis = new Vector3();
		Vector3 zAxis = new Vector3();
	}

	private static class Vector3 {
		private double x;
		private double y;
		private double z;

		void clear() {
			x = 0;
			y = 0;
			z = 0;
		}

		void subtract(Vector3 val) {
			x -= val.x;
			y -= val.y;
			z -= val.z;
		}

		void add(Vector3 val) {
			x += val.x;
			y += val.y;
			z += val.z;
		}
	}

}
