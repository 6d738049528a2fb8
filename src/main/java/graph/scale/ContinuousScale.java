/*
 * Scales that map continuously between positions and data values by transforming the range ends
 * with toScale, interpolating linearly in that transformed space and transforming the result back
 * with fromScale. Subclasses supply only the transform pair: the identity for linear, the natural
 * log, base 10, and the golden ratio as base. Inverted variants swap start and end, so positions
 * run the other way. interpolate turns a position into a value through lerp, project turns a value
 * into a position through inverseLerp, and distance is built on project.
 */
package graph.scale;

import graph.geometry.Range;

public abstract class ContinuousScale extends Scale {

    public static class InvertedLinearScale extends LinearScale {
        public InvertedLinearScale() {
            super();

            // The flag is set after super, so this name stays plain "Invert" and never gets the
            // prefixed form LogScale builds.
            this.inverted = true;
            name = "Invert";
        }
    }

    public static class Log10Scale extends LogScale {
        public Log10Scale() {
            this("Log10", false);
        }

        public Log10Scale(String name, boolean inverted) {
            super(name, inverted);
        }

        @Override
        public double toScale(double value) {
            // Dividing the natural log by ln 10 gives the base-10 log, so 1000 gives 3, and
            // fromScale raises 10 back to that power.
            return Math.log(value) / logTen;
        }

        @Override
        public double fromScale(double value) {
            return Math.pow(10, value);
        }

        public static class InvertedLog10Scale extends Log10Scale {
            public InvertedLog10Scale() {
                super("Log10", true);
            }
        }

    }

    public static class LinearScale extends ContinuousScale {
        public LinearScale() {
            super("Linear", false);
        }

        @Override
        public double toScale(double value) {
            return value;
        }

        @Override
        public double fromScale(double value) {
            return value;
        }
    }

    public static class LogPhiScale extends LogScale {
        public LogPhiScale() {
            this("LogPhi", false);
        }

        public LogPhiScale(String name, boolean inverted) {
            super(name, inverted);
        }

        @Override
        public double toScale(double value) {
            // The natural log divided by ln of the golden ratio gives the log in that base, which
            // fromScale undoes by raising the same base.
            return Math.log(value) / logPhi;
        }

        @Override
        public double fromScale(double value) {
            return Math.pow(1.618033988749895, value);
        }

        public static class InvertedLogPhiScale extends LogPhiScale {
            public InvertedLogPhiScale() {
                super("LogPhi", true);
            }
        }
    }

    public static class LogScale extends ContinuousScale {
        protected static final double logPhi = Math.log(1.618033988749895);
        protected static final double logTen = Math.log(10);

        public LogScale() {
            this("Log", false);
        }

        public LogScale(String name, boolean inverted) {
            // Inverted log scales get their name prefixed, so an inverted Log10Scale is named
            // "Invert-Log10".
            super((inverted) ? "Invert-" + name : name, inverted);
        }

        @Override
        public double getMinimum() {
            // The minimum is the smallest positive float widened to double, because the log of
            // zero or of a negative number is not finite.
            return Math.nextUp(0.0f);
        }

        @Override
        public double toScale(double value) {
            return Math.log(value);
        }

        @Override
        public double fromScale(double value) {
            return Math.exp(value);
        }

        public static class InvertedLogScale extends LogScale {
            public InvertedLogScale() {
                super("Log", true);
            }
        }

    }

    public ContinuousScale(String name, boolean inverted) {
        super(name, inverted);
    }

    /**
     * Maps t from the span x0..x1 onto y0..y1, so t 50 with x 0..200 and y 0..100 gives 25; equal
     * x0 and x1 give an infinite or NaN result.
     */
    public static final double lerp(double t, double y0, double y1, double x0, double x1) {
        return y0 + ((t - x0) / (x1 - x0)) * (y1 - y0);
    }

    /**
     * Maps t from y0..y1 back onto x0..x1, so inverseLerp(25, 0, 100, 0, 200) gives 50, undoing
     * the lerp example.
     */
    public static final double inverseLerp(double t, double y0, double y1, double x0, double x1) {
        return x0 + ((t - y0) / (y1 - y0)) * (x1 - x0);
    }

    @Override
    public double getMaximum() {
        return Double.MAX_VALUE;
    }

    @Override
    public double getMinimum() {
        return -Double.MAX_VALUE;
    }

    @Override
    public boolean contains(double value) {
        // The argument is taken as a transformed value: fromScale turns it back into a data value
        // before the bounds check.
        return super.inBounds(fromScale(value));
    }

    @Override
    public double distance(double x, Range range, double start, double end) {
        // The position gap between x and zero; with a linear range 0..100 over positions 0..200, x
        // 10 gives 20.
        return Math.abs(project(x, range, start, end) - project(0, range, start, end));
    }

    @Override
    public double interpolate(double x, Range range, double start, double end) {
        double interpScaleMin = toScale(range.min);
        double interpScaleMax = toScale(range.max);

        // Inverted scales swap start and end, so with linear range 0..100 over 0..200, position 50
        // gives 25, or 75 when inverted.
        return fromScale(lerp(x, interpScaleMin, interpScaleMax, (inverted) ? end : start, (inverted) ? start : end));
    }

    @Override
    public void clear() {}

    @Override
    public double project(double x, Range range, double start, double end) {
        // Uses the same transforms and start/end swap as interpolate but solves for the position,
        // so it undoes interpolate for values inside the scale's bounds.
        double value = toScale(x);
        double interpScaleMin = toScale(range.min);
        double interpScaleMax = toScale(range.max);
        return inverseLerp(value, interpScaleMin, interpScaleMax, (inverted) ? end : start, (inverted) ? start : end);
    }
}
