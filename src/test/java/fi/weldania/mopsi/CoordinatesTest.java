/*
 * Checks the app's own math routines against java.lang.Math, then the coordinate code built on
 * them: the TM35FIN and YKJ projections, great-circle distance and GeoCoordinates equality. Each
 * test calls static converters or builds values directly, so no state is shared and the order of
 * tests does not matter. Expected values come from java.lang.Math, a known meridian arc length
 * scaled by 0.9996, a haversine computed in the test, or a round trip back to the input point.
 */
package fi.weldania.mopsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import fi.weldania.mopsi.coordinates.BasicCoordinates;
import fi.weldania.mopsi.coordinates.CoordinateConverter;
import fi.weldania.mopsi.coordinates.GeoCoordinates;
import fi.weldania.mopsi.util.MathUtil;

/**
 * MathUtil through the geodesy that rests on it, against values known independently.
 */
public class CoordinatesTest {

	@Test
	public void mathUtilMatchesJavaLangMath() {
		// The samples span both signs, zero, tiny magnitudes, values just below and above 1, and
		// extremes up to 1e300, so each routine is checked across many magnitudes and not only
		// near zero.
		double[] xs = { -1e3, -30.5, -2.5, -1, -0.75, -1e-9, 0, 1e-12, 0.3, 0.5, 1, 1.5, 2, 7.25, 123.456, 6.4e6, 1e300 };
		for (int i = 0; i < xs.length; i++) {
			double x = xs[i];
			assertClose("exp " + x, Math.exp(x), MathUtil.exp(x));
			assertClose("atan " + x, Math.atan(x), MathUtil.atan(x));
			// log and pow take only positive bases here; a negative base for pow is checked
			// separately below, with whole exponents and with one non-integer exponent.
			if (x > 0) {
				assertClose("log " + x, Math.log(x), MathUtil.log(x));
				assertClose("pow " + x, Math.pow(x, 0.4371), MathUtil.pow(x, 0.4371));
			}
			// asin is defined only on [-1, 1], so outside that range there is nothing to compare
			// against.
			if (Math.abs(x) <= 1) {
				assertClose("asin " + x, Math.asin(x), MathUtil.asin(x));
			}
			// atan2 is checked on every ordered pair, 17 × 17 = 289 cases, which covers all four
			// quadrants and both zero axes.
			for (int j = 0; j < xs.length; j++) {
				assertClose("atan2 " + x + "," + xs[j], Math.atan2(x, xs[j]), MathUtil.atan2(x, xs[j]));
			}
		}
		// A negative base with a whole exponent keeps the sign of the odd power: (-3)^3 = -27, and
		// (-2)^-4 = 1/16 is exact, so the tolerance is 0.
		assertEquals(-27.0, MathUtil.pow(-3, 3), 0);
		assertEquals(1.0 / 16, MathUtil.pow(-2, -4), 0);
		assertTrue(Double.isNaN(MathUtil.pow(-2, 0.5)));
		assertEquals(Math.PI / 2, MathUtil.atan(Double.POSITIVE_INFINITY), 0);
		assertEquals(-Math.PI / 2, MathUtil.atan(Double.NEGATIVE_INFINITY), 0);
		// Halves round toward positive infinity: 2.5 gives 3 and -2.5 gives -2, while -2.51 lies
		// past the half and gives -3.
		assertEquals(3, MathUtil.round(2.5));
		assertEquals(-2, MathUtil.round(-2.5));
		assertEquals(-3, MathUtil.round(-2.51));
	}

	private static void assertClose(String what, double expected, double actual) {
		// The tolerance is relative above magnitude 1 and absolute below it: an expected 6.4e6
		// allows 6.4e-8, and an expected 0.3 allows 1e-14.
		assertEquals(what, expected, actual, 1e-14 * Math.max(1, Math.abs(expected)));
	}

	@Test
	public void tm35finOnTheCentralMeridianIsTheScaledMeridianArc() {
		// GRS80 meridian arc from the equator to 60 N is 6 654 072.82 m; TM35FIN scales it by 0.9996.
		double[] en = CoordinateConverter.convertToTM35FIN(60, 27);
		assertEquals(500000, en[0], 0.01);
		// 6654072.82 × 0.9996 ≈ 6651411.19 m, so the northing may be off by no more than 5 cm.
		assertEquals(6654072.82 * 0.9996, en[1], 0.05);
	}

	@Test
	public void tm35finRoundTripsAcrossTheZone() {
		// The points run from latitude 59.8 to 69.9 and lie on both sides of the 27 E central
		// meridian, up to 6.5 degrees from it.
		double[][] points = { { 62.6012, 29.7636 }, { 60.1699, 24.9384 }, { 69.9, 20.5 }, { 59.8, 31.4 } };
		for (int i = 0; i < points.length; i++) {
			double[] en = CoordinateConverter.convertToTM35FIN(points[i][0], points[i][1]);
			double[] back = CoordinateConverter.convertFromTM35FIN(en[0], en[1]);
			// 1e-8 degrees is about a millimetre, so the forward and inverse projections must undo
			// each other almost exactly.
			assertEquals(points[i][0], back[0], 1e-8);
			assertEquals(points[i][1], back[1], 1e-8);
		}
		// East of the central meridian the easting grows, west of it it shrinks.
		assertTrue(CoordinateConverter.convertToTM35FIN(62.6, 29.76)[0] > 600000);
		assertTrue(CoordinateConverter.convertToTM35FIN(62.6, 24)[0] < 400000);
	}

	@Test
	public void ykjIsCloseToTm35finAndRoundTrips() {
		double lat = 62.6012, lon = 29.7636;
		double[] tm = CoordinateConverter.convertToTM35FIN(lat, lon);
		double[] ykj = CoordinateConverter.convertToYKJ2D(lat, lon, 0);
		// YKJ is Gauss-Krueger (scale 1, false easting 3 500 000) on the same central meridian as
		// TM35FIN (scale 0.9996); ellipsoid and datum move it by a few hundred metres at most.
		assertEquals(3500000 + (tm[0] - 500000) / 0.9996, ykj[0], 300);
		assertEquals(tm[1] / 0.9996, ykj[1], 300);
		double[] back = CoordinateConverter.convertFromYKJ2D(ykj[0], ykj[1], 0);
		// The YKJ round trip is held to 1e-6 degrees, roughly 0.1 m, which is looser than the
		// TM35FIN bound.
		assertEquals(lat, back[0], 1e-6);
		assertEquals(lon, back[1], 1e-6);
	}

	@Test
	public void distanceIsTheGreatCircleInKilometres() {
		// One degree of meridian on a 6371 km sphere is about 111.19 km, which pins down both the
		// radius and the kilometre unit.
		assertEquals(6371 * Math.PI / 180, BasicCoordinates.getDistance(62, 29, 63, 29), 1e-9);
		// Joensuu market square to Helsinki railway station, haversine with java.lang.Math.
		double lat1 = Math.toRadians(62.6012), lat2 = Math.toRadians(60.1710);
		double dLat = lat2 - lat1, dLon = Math.toRadians(24.9414 - 29.7636);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		double expected = 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		// The instance method, measuring from its own point, must match the static formula to 1e-9
		// km.
		assertEquals(expected, new BasicCoordinates(62.6012, 29.7636).getDistanceFromPosition(60.1710, 24.9414), 1e-9);
		assertEquals(0, BasicCoordinates.getDistance(62.6, 29.7, 62.6, 29.7), 0);
	}

	@Test
	public void geoCoordinatesAreEqualOnlyForTheSamePoint() {
		GeoCoordinates a = new GeoCoordinates(62.6012, 29.7636);
		assertEquals(a, new GeoCoordinates(a));
		assertFalse(a.equals(new GeoCoordinates(62.6046, 29.7444)));
		// The same numbers tagged with the "ETRS" system are not equal, so the coordinate system
		// takes part in equality.
		assertFalse(a.equals(new GeoCoordinates(62.6012, 29.7636, "ETRS")));
		assertFalse(a.equals(null));
		// An object of another type gives false rather than an exception.
		assertFalse(a.equals("62.6012 29.7636"));
	}
}
