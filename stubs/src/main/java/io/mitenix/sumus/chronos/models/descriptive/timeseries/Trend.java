// Stand-in for the sumus chronos Trend model: strength, volatility and probability of the trend of a time series over its last periods.
package io.mitenix.sumus.chronos.models.descriptive.timeseries;

import io.mitenix.sumus.chronos.Period;
import io.mitenix.sumus.chronos.TimeSeries;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The series is averaged per period; the trend is the least-squares line over the last window
 * averages. Strength is its change over the window relative to the mean level, volatility the
 * spread of the averages around the line relative to that level, probability its R².
 */
public class Trend {

	private final TimeSeries series;
	private final int window;

	private Trend(TimeSeries series, int window) {
		this.series = series;
		this.window = window;
	}

	public static Trend of(TimeSeries series, int window) {
		return new Trend(series, window);
	}

	public Steps by(Period period) {
		List<Double> means = new ArrayList<>();
		Instant end = null;
		double sum = 0;
		int count = 0;
		for (int i = 0; i < series.size(); i++) {
			TimeSeries.Point point = series.get(i);
			if (Double.isNaN(point.value())) continue;
			if (end == null) end = period.next(point.instant());
			while (!point.instant().isBefore(end)) {
				if (count > 0) means.add(sum / count);
				sum = 0;
				count = 0;
				end = period.next(end);
			}
			sum += point.value();
			count++;
		}
		if (count > 0) means.add(sum / count);
		return new Steps(means.stream().mapToDouble(Double::doubleValue).toArray(), window);
	}

	public static class Steps {
		private final double[] means;
		private final int window;

		private Steps(double[] means, int window) {
			this.means = means;
			this.window = window;
		}

		public State last() {
			return State.of(Arrays.copyOfRange(means, Math.max(0, means.length - window), means.length));
		}
	}

	public enum Strength {
		StrongDecrease, Decrease, Stable, Increase, StrongIncrease
	}

	public enum Volatility {
		Low, Medium, High
	}

	public static class Probability {
		public final double value;

		public Probability(double value) {
			this.value = value;
		}
	}

	public static class State {
		public final Strength strength;
		public final Volatility volatility;
		public final Probability probability;

		public State(Strength strength, Volatility volatility, Probability probability) {
			this.strength = strength;
			this.volatility = volatility;
			this.probability = probability;
		}

		static State of(double[] y) {
			int n = y.length;
			if (n < 2) return new State(Strength.Stable, Volatility.Low, new Probability(0));
			double meanX = (n - 1) / 2.0, meanY = Arrays.stream(y).average().orElse(0);
			double sxy = 0, sxx = 0, syy = 0;
			for (int i = 0; i < n; i++) {
				sxy += (i - meanX) * (y[i] - meanY);
				sxx += (i - meanX) * (i - meanX);
				syy += (y[i] - meanY) * (y[i] - meanY);
			}
			double slope = sxy / sxx;
			double residuals = Math.max(0, syy - slope * sxy);
			double scale = Math.max(Math.abs(meanY), 1e-9);
			double change = slope * (n - 1) / scale;
			double spread = Math.sqrt(residuals / n) / scale;
			Strength strength = Math.abs(change) < 0.05 ? Strength.Stable :
					change > 0 ? (change < 0.2 ? Strength.Increase : Strength.StrongIncrease) :
							(change > -0.2 ? Strength.Decrease : Strength.StrongDecrease);
			Volatility volatility = spread < 0.05 ? Volatility.Low : spread < 0.2 ? Volatility.Medium : Volatility.High;
			return new State(strength, volatility, new Probability(syy == 0 ? 0 : 1 - residuals / syy));
		}
	}
}
