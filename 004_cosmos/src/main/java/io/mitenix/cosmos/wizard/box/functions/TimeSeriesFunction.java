/*
 * Finds the time series of a named magnitude in the timelines held by the evaluation context and
 * wraps it, with its latest trend state and magnitude descriptor, into a TimeSeriesAnalysis.
 * LastValueFunction, ProbabilityFunction, StrengthFunction and VolatilityFunction each take that
 * record as their first argument, so this call is nested inside theirs. Failures at any step are
 * logged and give null, which those functions check for.
 */
package io.mitenix.cosmos.wizard.box.functions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.sqlpredicate.context.EvaluationContext;
import io.mitenix.alexandria.sqlpredicate.context.TrackedEvaluationContext;
import io.mitenix.alexandria.sqlpredicate.expressions.ConstantExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.FunctionCallExpression;
import io.mitenix.alexandria.sqlpredicate.expressions.functions.FilterFunction;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.sumus.chronos.Magnitude;
import io.mitenix.sumus.chronos.Period;
import io.mitenix.sumus.chronos.TimeSeries;
import io.mitenix.sumus.chronos.Timeline;
import io.mitenix.sumus.chronos.models.descriptive.timeseries.Trend;

import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

public class TimeSeriesFunction implements FilterFunction {

	/**
	 * Window size that every analysis passes to Trend.of.
	 */
	private static final int WINDOW = 20;

	@Override
	public boolean isValid(FunctionCallExpression expr) {
		return expr.getNumArguments() == 2;
	}

	@Override
	public boolean returnsBoolean(FunctionCallExpression expr) {
		return false;
	}

	@Override
	public Object evaluate(FunctionCallExpression expr, EvaluationContext context) {
		try {
			// Both arguments must be constants: the magnitude label, then the unit name of the
			// bucketing period.
			String magnitude = ((ConstantExpression) expr.getArgument(0)).getValue().toString();
			String period = ((ConstantExpression) expr.getArgument(1)).getValue().toString();
			List<MasterDatamart.TimelineNode> timelines = (List<MasterDatamart.TimelineNode>) context.getProperty("timelines");
			if (timelines.isEmpty()) return null;

			// Takes the first node that exists and whose timeline, loaded through timelineOf,
			// contains the magnitude, so the order of the list decides which node wins.
			MasterDatamart.TimelineNode timelineNode = timelines.stream()
					.filter(tnode -> tnode.exists() && Optional.ofNullable(timelineOf(tnode)).map(t -> t.has(magnitude)).orElse(false))
					.findFirst()
					.orElse(null);
			// Tracking happens before the null check, so the magnitude is recorded even when no
			// timeline holds it.
			if (context instanceof TrackedEvaluationContext c)
				c.track("timeline." + magnitude);
			if (timelineNode == null) return null;
			final Timeline timeline = timelineNode.get();
			TimeSeries timeSeries = timeline.get(magnitude);
			try {
				// The period text is upper-cased into a ChronoUnit, so days becomes DAYS with
				// buckets of one day each, and an unknown unit throws here and is logged with the
				// node id.
				final Trend.State trend = Trend.of(timeSeries, WINDOW)
						.by(Period.each(1, ChronoUnit.valueOf(period.toUpperCase())))
						.last();
				// The magnitude descriptor is matched by label and is null when no magnitude
				// carries it.
				return new TimeSeriesAnalysis(timeSeries,
						trend,
						timeline.magnitudes().stream()
								.filter(m -> m.label.equals(magnitude))
								.findFirst()
								.orElse(null));
			} catch (Throwable e) {
				Logger.error("Error working with timeline: " + timelineNode.id());
				Logger.error(e);
				return null;
			}
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * Returns null when the timeline is unavailable; the filter above then skips that timeline.
	 */
	private static Timeline timelineOf(MasterDatamart.TimelineNode tnode) {
		try {
			return tnode.get();
		} catch (MasterDatamart.TimelineNotAvailableException e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * Result record that the consuming functions read for its series, trend state and magnitude.
	 */
	public record TimeSeriesAnalysis(TimeSeries timeSeries, Trend.State trend, Magnitude magnitude) {
	}
}
