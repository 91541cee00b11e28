package com.nortenix.usb.lib.calib;

import android.graphics.PointF;

/**
 * A 3x3 projective matrix that maps (x, y) to ((m00*x + m01*y + m02) / w, (m10*x + m11*y + m12) / w)
 * with w = m20*x + m21*y + m22.
 */
public class PerspectiveTransform {
	/**
	 * The defaults form the identity, so a new transform maps every point to itself until
	 * setTransform or an adjustment changes it.
	 */
	public double m00 = 1, m01 = 0, m02 = 0;
	public double m10 = 0, m11 = 1, m12 = 0;
	public double m20 = 0, m21 = 0, m22 = 1;

	/**
	 * The transform that takes each corner (xi, yi) of the first quad to (xip, yip) of the second:
	 * the inverse of the unit square to the first quad, then the unit square to the second.
	 */
	public static PerspectiveTransform getQuadToQuad(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3,
			double x0p, double y0p, double x1p, double y1p,
			double x2p, double y2p, double x3p, double y3p) {
		double[][] src = getSquareToQuad(x0, y0, x1, y1, x2, y2, x3, y3);
		double[][] dst = getSquareToQuad(x0p, y0p, x1p, y1p, x2p, y2p, x3p, y3p);

		PerspectiveTransform transform = new PerspectiveTransform();
		// multiply(a, b) applies b to the point first. Here adjoint(src) takes the first quad back
		// to the unit square, then dst carries it to the second quad.
		transform.setTransform(multiply(dst, adjoint(src)));
		return transform;
	}

	// Maps (0,0), (1,0), (1,1), (0,1) to the four corners in that order.
	private static double[][] getSquareToQuad(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3) {
		// For a parallelogram dx3 and dy3 are 0, so g = h = 0 and the mapping is affine. For the
		// unit square itself the result is the identity.
		double dx3 = x0 - x1 + x2 - x3;
		double dy3 = y0 - y1 + y2 - y3;
		double dx1 = x1 - x2, dx2 = x3 - x2;
		double dy1 = y1 - y2, dy2 = y3 - y2;
		// det is 0 when corners 1, 2 and 3 are collinear; g and h then become infinite or NaN, and
		// so does every mapped point.
		double det = dx1 * dy2 - dx2 * dy1;
		double g = (dx3 * dy2 - dx2 * dy3) / det;
		double h = (dx1 * dy3 - dx3 * dy1) / det;

		return new double[][] {{x1 - x0 + g * x1, x3 - x0 + h * x3, x0},
							   {y1 - y0 + g * y1, y3 - y0 + h * y3, y0},
							   {g, h, 1}};
	}

	// The adjoint is the inverse up to a factor, which a projective mapping ignores.
	private static double[][] adjoint(double[][] m) {
		return new double[][] {
			{m[1][1] * m[2][2] - m[1][2] * m[2][1], m[0][2] * m[2][1] - m[0][1] * m[2][2], m[0][1] * m[1][2] - m[0][2] * m[1][1]},
			{m[1][2] * m[2][0] - m[1][0] * m[2][2], m[0][0] * m[2][2] - m[0][2] * m[2][0], m[0][2] * m[1][0] - m[0][0] * m[1][2]},
			{m[1][0] * m[2][1] - m[1][1] * m[2][0], m[0][1] * m[2][0] - m[0][0] * m[2][1], m[0][0] * m[1][1] - m[0][1] * m[1][0]}};
	}

	private static double[][] multiply(double[][] a, double[][] b) {
		double[][] r = new double[3][3];
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
			}
		}
		return r;
	}

	private static PointF map(double[][] m, float x, float y) {
		// Where w is 0 the point has no finite image, and the division yields infinite or NaN
		// coordinates.
		double w = m[2][0] * x + m[2][1] * y + m[2][2];
		return new PointF((float) ((m[0][0] * x + m[0][1] * y + m[0][2]) / w),
				(float) ((m[1][0] * x + m[1][1] * y + m[1][2]) / w));
	}

	private double[][] getMatrix() {
		return new double[][] {{m00, m01, m02}, {m10, m11, m12}, {m20, m21, m22}};
	}

	// Pen to screen
	public PointF GetCoordinatePostionXY4Cal(float x, float y) {
		return map(getMatrix(), x, y);
	}

	// Screen back to pen (station) coordinates
	public PointF GetCoordinateStationXY4Cal(float x, float y) {
		// The adjoint lacks the 1/det factor of the inverse, but the divide by w in map cancels
		// it.
		return map(adjoint(getMatrix()), x, y);
	}

	/**
	 * scale, translate and rotate concatenate as AffineTransform's do: the new step applies to the
	 * point first and the existing transform after it.
	 */
	private void concatenate(double[][] step) {
		setTransform(multiply(getMatrix(), step));
	}

	public void scale(double sx, double sy) {
		concatenate(new double[][] {{sx, 0, 0}, {0, sy, 0}, {0, 0, 1}});
	}

	public void translate(double tx, double ty) {
		concatenate(new double[][] {{1, 0, tx}, {0, 1, ty}, {0, 0, 1}});
	}

	// theta in radians, about (x, y)
	public void rotate(double theta, double x, double y) {
		double cos = Math.cos(theta), sin = Math.sin(theta);
		// These three steps apply to the point in reverse order: shift by (-x, -y), rotate about
		// the origin, shift back.
		translate(x, y);
		concatenate(new double[][] {{cos, -sin, 0}, {sin, cos, 0}, {0, 0, 1}});
		translate(-x, -y);
	}

	public void setTransform(double[][] matrix) {
		m00 = matrix[0][0]; m01 = matrix[0][1]; m02 = matrix[0][2];
		m10 = matrix[1][0]; m11 = matrix[1][1]; m12 = matrix[1][2];
		m20 = matrix[2][0]; m21 = matrix[2][1]; m22 = matrix[2][2];
	}
}
