package fi.weldania.mopsi.util;

/**
 * The java.lang.Math functions that CLDC 1.1 leaves out: exp, log, pow, atan, asin, atan2 and
 * round. Only sqrt, floor, abs and plain double arithmetic (plus Double bit conversions) are
 * used, so the class runs on any CLDC 1.1 device.
 *
 * The results are accurate to about one or two units in the last place, because
 * CoordinateConverter multiplies them by the earth radius (about 6.4e6 m). Special values (NaN,
 * infinities, signed zeros) follow the java.lang.Math specification.
 */
public final class MathUtil {

	/** ln 2 split in two: HI has only 32 significant bits, so k * LN2_HI is exact for |k| < 2^21. */
	private static final double LN2_HI = 0.6931471806019545;
	private static final double LN2_LO = -4.2009150726810846e-11;
	private static final double INV_LN2 = 1.4426950408889634;

	/** pi/2 and pi as a rounded double plus the rest. */
	private static final double PIO2_HI = 1.5707963267948966;
	private static final double PIO2_LO = 6.123233995736766e-17;
	private static final double PI_HI = 3.141592653589793;
	private static final double PI_LO = 1.2246467991473532e-16;
	private static final double PIO4 = 0.7853981633974483;

	/** atan(0.25 * i) for i = 1..4, as a rounded double plus the rest. */
	private static final double[] ATAN_HI = { 0.0, 0.24497866312686414, 0.4636476090008061,
			0.6435011087932844, 0.7853981633974483 };
	private static final double[] ATAN_LO = { 0.0, 1.0698755618734451e-17, 2.2698777452961687e-17,
			1.5834785051444286e-17, 3.061616997868383e-17 };

	private static final double SQRT2 = 1.4142135623730951;

	/** exp overflows above this and underflows to 0 below EXP_MIN. */
	private static final double EXP_MAX = 709.782712893384;
	private static final double EXP_MIN = -745.1332191019412;

	/** 2^54, used to bring subnormal numbers into the normal range. */
	private static final double TWO54 = 18014398509481984.0;

	/** Dekker's splitting constant 2^27 + 1. */
	private static final double SPLIT = 134217729.0;

	private MathUtil() {
	}

	/**
	 * Returns e raised to the power x.
	 */
	public static double exp(double x) {
		return expCore(x, 0.0);
	}

	/**
	 * Returns the natural logarithm of x: NaN for negative or NaN x, -infinity for zero.
	 */
	public static double log(double x) {
		if (!(x > 0.0)) {
			if (x == 0.0) {
				return Double.NEGATIVE_INFINITY;
			}
			return Double.NaN;
		}
		if (x == Double.POSITIVE_INFINITY) {
			return x;
		}
		long bits = Double.doubleToLongBits(x);
		int k = 0;
		if (bits < 0x0010000000000000L) {
			// subnormal
			bits = Double.doubleToLongBits(x * TWO54);
			k = -54;
		}
		k += (int) (bits >> 52) - 1023;
		// m in [1, 2), then moved to [sqrt(1/2), sqrt(2)) so that |f| stays small
		double m = Double.longBitsToDouble((bits & 0x000fffffffffffffL) | 0x3ff0000000000000L);
		if (m > SQRT2) {
			m *= 0.5;
			k++;
		}
		double f = m - 1.0;
		// log(1 + f) = 2 atanh(s) = 2s + s * R with s = f / (2 + f), rearranged as
		// f - (f^2/2 - s * (f^2/2 + R)) so that it stays accurate for small f
		double s = f / (2.0 + f);
		double hfsq = 0.5 * f * f;
		double r = logSeries(s);
		return k * LN2_HI - ((hfsq - (s * (hfsq + r) + k * LN2_LO)) - f);
	}

	/**
	 * Returns a raised to the power b. Integer exponents are computed by repeated squaring with
	 * extra precision, so results that are representable (such as 10^5 or 2^20) come out exact, and
	 * negative bases work. A negative base with a non-integer exponent gives NaN.
	 */
	public static double pow(double a, double b) {
		if (b == 0.0) {
			return 1.0;
		}
		if (b == 1.0) {
			return a;
		}
		if (b == 2.0) {
			return a * a;
		}
		if (b != b || a != a) {
			return Double.NaN;
		}
		double absA = Math.abs(a);
		boolean bInfinite = b == Double.POSITIVE_INFINITY || b == Double.NEGATIVE_INFINITY;
		if (bInfinite) {
			if (absA == 1.0) {
				return Double.NaN;
			}
			return ((absA > 1.0) == (b > 0.0)) ? Double.POSITIVE_INFINITY : 0.0;
		}
		boolean isInteger = Math.floor(b) == b;
		// only integers below 2^53 can be odd
		boolean isOdd = isInteger && Math.abs(b) < 9007199254740992.0
				&& (((long) b) & 1L) != 0;

		if (a == 0.0 || absA == Double.POSITIVE_INFINITY) {
			// 0 and infinity: the magnitude is 0 or infinity, the sign comes from an odd exponent
			boolean big = (a == 0.0) == (b < 0.0);
			double mag = big ? Double.POSITIVE_INFINITY : 0.0;
			boolean negative = isOdd && (a < 0.0 || 1.0 / a < 0.0);
			return negative ? -mag : mag;
		}
		if (a < 0.0 && !isInteger) {
			return Double.NaN;
		}
		if (absA == 1.0) {
			return isOdd ? a : 1.0;
		}
		if (isInteger && Math.abs(b) <= 2147483647.0) {
			return powInt(a, (long) b);
		}
		// general case: exp(b * log|a|) with log|a| and the product carried in double-double
		double[] l = new double[2];
		logDD(absA, l);
		double ph = b * l[0];
		double result;
		if (Math.abs(ph) > 1000.0) {
			result = ph > 0.0 ? Double.POSITIVE_INFINITY : 0.0;
		} else {
			// exact product b * l[0] = ph + pe (Dekker)
			double pe = twoProductError(b, l[0], ph) + b * l[1];
			double h = ph + pe;
			result = expCore(h, pe - (h - ph));
		}
		return isOdd && a < 0.0 ? -result : result;
	}

	/**
	 * Returns the arc tangent of x in radians, in [-pi/2, pi/2]; +-infinity gives +-pi/2.
	 */
	public static double atan(double x) {
		if (x != x || x == 0.0) {
			return x;
		}
		double t = Math.abs(x);
		double r;
		if (t <= 1.0) {
			r = atanReduced(t);
		} else {
			// atan(t) = pi/2 - atan(1/t)
			r = PIO2_HI - (atanReduced(1.0 / t) - PIO2_LO);
		}
		return x < 0.0 ? -r : r;
	}

	/**
	 * Returns the arc sine of x in radians, in [-pi/2, pi/2]; NaN when |x| > 1.
	 */
	public static double asin(double x) {
		if (x != x || x > 1.0 || x < -1.0) {
			return Double.NaN;
		}
		if (x == 0.0) {
			return x;
		}
		double t = Math.abs(x);
		// cos = sqrt(1 - x^2), computed as (1 - t)(1 + t) to keep it accurate near |x| = 1
		double r = atan2(t, Math.sqrt((1.0 - t) * (1.0 + t)));
		return x < 0.0 ? -r : r;
	}

	/**
	 * Returns the angle theta of the point (x, y), in radians in [-pi, pi]. The argument order
	 * (y, x) and the special cases are the same as in java.lang.Math.atan2.
	 */
	public static double atan2(double y, double x) {
		if (x != x || y != y) {
			return Double.NaN;
		}
		boolean yNegative = y < 0.0 || (y == 0.0 && 1.0 / y < 0.0);
		boolean xNegative = x < 0.0 || (x == 0.0 && 1.0 / x < 0.0);
		double ay = Math.abs(y);
		double ax = Math.abs(x);
		double r;
		if (ay == 0.0) {
			r = xNegative ? PI_HI : 0.0;
		} else if (ax == 0.0) {
			r = PIO2_HI;
		} else if (ax == Double.POSITIVE_INFINITY) {
			if (ay == Double.POSITIVE_INFINITY) {
				r = xNegative ? 3.0 * PIO4 : PIO4;
			} else {
				r = xNegative ? PI_HI : 0.0;
			}
		} else if (ay == Double.POSITIVE_INFINITY) {
			r = PIO2_HI;
		} else if (ay <= ax) {
			double a = atan(ay / ax);
			r = xNegative ? PI_HI - (a - PI_LO) : a;
		} else {
			double a = atan(ax / ay);
			r = xNegative ? PIO2_HI + (a + PIO2_LO) : PIO2_HI - (a - PIO2_LO);
		}
		return yNegative ? -r : r;
	}

	/**
	 * Returns the integer closest to x, halves rounded up, like java.lang.Math.round: the value of
	 * floor(x + 0.5) without its rounding error. NaN gives 0; values beyond the long range saturate.
	 */
	public static long round(double x) {
		double f = Math.floor(x);
		// x - f is exact
		if (x - f >= 0.5) {
			f += 1.0;
		}
		return (long) f;
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * e^(x + xlo), where xlo is a small correction to x (at most about one ulp of x).
	 */
	private static double expCore(double x, double xlo) {
		if (x != x) {
			return x;
		}
		if (x > EXP_MAX) {
			return Double.POSITIVE_INFINITY;
		}
		if (x < EXP_MIN) {
			return 0.0;
		}
		if (Math.abs(x) < 5.0e-17) {
			return 1.0 + x;
		}
		// x = k ln2 + r with |r| <= ln2 / 2; e^x = 2^k e^r
		int k = (int) Math.floor(x * INV_LN2 + 0.5);
		double hi = x - k * LN2_HI; // exact
		double lo = k * LN2_LO - xlo;
		double r = hi - lo;
		double rlo = (hi - r) - lo;
		// e^r - 1 by Taylor series (the terms after r^15 are below 1e-19)
		double p = r * (1.0 + r * (1.0 / 2 + r * (1.0 / 6 + r * (1.0 / 24 + r * (1.0 / 120
				+ r * (1.0 / 720 + r * (1.0 / 5040 + r * (1.0 / 40320 + r * (1.0 / 362880
				+ r * (1.0 / 3628800 + r * (1.0 / 39916800 + r * (1.0 / 479001600
				+ r * (1.0 / 6227020800.0 + r * (1.0 / 87178291200.0
				+ r * (1.0 / 1307674368000.0)))))))))))))));
		// e^(r + rlo) = (1 + p) (1 + rlo)
		double y = 1.0 + (p + rlo * (1.0 + p));
		return scale(y, k);
	}

	/**
	 * y * 2^k for |y| in [0.5, 2] and k in [-1076, 1024].
	 */
	private static double scale(double y, int k) {
		if (k > 1023) {
			return y * twoPow(1023) * twoPow(k - 1023);
		}
		if (k < -1022) {
			return y * twoPow(k + 54) * (1.0 / TWO54);
		}
		return y * twoPow(k);
	}

	/**
	 * 2^k for k in the normal range [-1022, 1023].
	 */
	private static double twoPow(int k) {
		return Double.longBitsToDouble(((long) (k + 1023)) << 52);
	}

	/**
	 * R = 2s^2/3 + 2s^4/5 + ... for |s| <= 0.172, the tail of 2 atanh(s) = 2s + s * R.
	 */
	private static double logSeries(double s) {
		double z = s * s;
		return z * (2.0 / 3 + z * (2.0 / 5 + z * (2.0 / 7 + z * (2.0 / 9 + z * (2.0 / 11
				+ z * (2.0 / 13 + z * (2.0 / 15 + z * (2.0 / 17 + z * (2.0 / 19 + z * (2.0 / 21
				+ z * (2.0 / 23)))))))))));
	}

	/**
	 * Natural logarithm of a finite x > 0 as an unevaluated sum out[0] + out[1], with about 60
	 * bits of precision (for pow).
	 */
	private static void logDD(double x, double[] out) {
		long bits = Double.doubleToLongBits(x);
		int k = 0;
		if (bits < 0x0010000000000000L) {
			bits = Double.doubleToLongBits(x * TWO54);
			k = -54;
		}
		k += (int) (bits >> 52) - 1023;
		double m = Double.longBitsToDouble((bits & 0x000fffffffffffffL) | 0x3ff0000000000000L);
		if (m > SQRT2) {
			m *= 0.5;
			k++;
		}
		double f = m - 1.0; // exact
		// d = 2 + f exactly as dh + dl
		double dh = 2.0 + f;
		double dl = f - (dh - 2.0);
		// s = f / d as sh + sl
		double sh = f / dh;
		double p = sh * dh;
		double pe = twoProductError(sh, dh, p);
		double sl = (((f - p) - pe) - sh * dl) / dh;
		// log(1 + f) = 2s + s * R
		double t = sh * logSeries(sh);
		// sum k ln2 + 2sh + (2sl + t + k LN2_LO), largest terms first
		double a = k * LN2_HI; // exact
		double b = 2.0 * sh;
		double h = a + b;
		double e = (Math.abs(a) >= Math.abs(b)) ? (a - h) + b : (b - h) + a;
		e += 2.0 * sl + t + k * LN2_LO;
		double hi = h + e;
		out[0] = hi;
		out[1] = e - (hi - h);
	}

	/**
	 * The rounding error of p = a * b, so that a * b = p + error exactly (Dekker's algorithm).
	 */
	private static double twoProductError(double a, double b, double p) {
		double c = SPLIT * a;
		double ah = c - (c - a);
		double al = a - ah;
		c = SPLIT * b;
		double bh = c - (c - b);
		double bl = b - bh;
		return ((ah * bh - p) + ah * bl + al * bh) + al * bl;
	}

	/**
	 * a^n for finite nonzero a and |n| < 2^31, by binary powering in double-double arithmetic.
	 * The mantissas are kept in [1, 2) and the powers of two are counted separately, so nothing
	 * overflows on the way and the result is rounded only once.
	 */
	private static double powInt(double a, long n) {
		boolean invert = n < 0;
		long e = invert ? -n : n;
		boolean negative = a < 0.0 && (e & 1L) != 0;
		// |a| = bh * 2^bexp with bh in [1, 2)
		long bits = Double.doubleToLongBits(Math.abs(a));
		long bexp = 0;
		if (bits < 0x0010000000000000L) {
			bits = Double.doubleToLongBits(Math.abs(a) * TWO54);
			bexp = -54;
		}
		bexp += (bits >> 52) - 1023;
		double bh = Double.longBitsToDouble((bits & 0x000fffffffffffffL) | 0x3ff0000000000000L);
		double bl = 0.0;
		double rh = 1.0, rl = 0.0; // result mantissa, in [1, 2)
		long rexp = 0;
		while (true) {
			if ((e & 1L) != 0) {
				double ph = rh * bh;
				double pl = twoProductError(rh, bh, ph) + (rh * bl + rl * bh);
				rh = ph + pl;
				rl = pl - (rh - ph);
				rexp += bexp;
				if (rh >= 2.0) {
					rh *= 0.5;
					rl *= 0.5;
					rexp++;
				}
			}
			e >>= 1;
			if (e == 0) {
				break;
			}
			double sh = bh * bh;
			double sl = twoProductError(bh, bh, sh) + 2.0 * bh * bl;
			bh = sh + sl;
			bl = sl - (bh - sh);
			bexp += bexp;
			if (bh >= 2.0) {
				bh *= 0.5;
				bl *= 0.5;
				bexp++;
			}
		}
		double y;
		if (invert) {
			// 1 / (rh + rl), refined by one correction step; the result is in (1/2, 1]
			double q = 1.0 / rh;
			double p = q * rh;
			double err = ((1.0 - p) - twoProductError(q, rh, p)) - q * rl;
			y = q + q * err;
			rexp = -rexp;
		} else {
			y = rh + rl;
		}
		if (negative) {
			y = -y;
		}
		if (rexp > 1024) {
			return negative ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		}
		if (rexp < -1076) {
			return negative ? -0.0 : 0.0;
		}
		return scale(y, (int) rexp);
	}

	/**
	 * atan(t) for 0 <= t <= 1: t is moved next to c = 0, 1/4, 1/2, 3/4 or 1 with
	 * atan(t) = atan(c) + atan((t - c) / (1 + t c)), and the rest comes from the Taylor series.
	 */
	private static double atanReduced(double t) {
		int i = 0;
		double u = t;
		if (t >= 0.25) {
			i = (int) (t * 4.0 + 0.5);
			double c = 0.25 * i;
			u = (t - c) / (1.0 + t * c); // t - c is exact
		}
		// |u| <= 1/4: atan(u) = u - u^3/3 + u^5/5 - ...
		double z = u * u;
		double s = z * (-1.0 / 3 + z * (1.0 / 5 + z * (-1.0 / 7 + z * (1.0 / 9 + z * (-1.0 / 11
				+ z * (1.0 / 13 + z * (-1.0 / 15 + z * (1.0 / 17 + z * (-1.0 / 19 + z * (1.0 / 21
				+ z * (-1.0 / 23 + z * (1.0 / 25 + z * (-1.0 / 27 + z * (1.0 / 29))))))))))))));
		double a = u + u * s;
		if (i == 0) {
			return a;
		}
		return ATAN_HI[i] + (a + ATAN_LO[i]);
	}
}
