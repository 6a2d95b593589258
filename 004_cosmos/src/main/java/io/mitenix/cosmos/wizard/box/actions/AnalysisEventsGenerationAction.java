/*
 * Computes availability, risk and health for every observable and publishes one Analysis event for
 * each. Availability comes from the last week of the "online" status signal. Risk is a weighted
 * sum over the incident signals of the last day. Health moves from its last recorded value toward
 * 0 or 100 depending on that risk. The work runs under a static monitor that AnalyzeAction also
 * locks, so the two actions never overlap.
 */
package io.mitenix.cosmos.wizard.box.actions;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.IncidentRule;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.measurements.analysis.Analysis;
import io.mitenix.cosmos.wizard.box.WizardBox;
import io.mitenix.sumus.chronos.Period;
import io.mitenix.sumus.chronos.Reel;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AnalysisEventsGenerationAction {
    public static final Object monitor = new Object();
    /**
     * Any positive risk lowers health by risk/8000 per run, while zero risk raises it by 0.1. For
     * example, health 90 with risk 400 becomes 90 − 0.05 = 89.95.
     */
    private final static double SICKNESS_WEIGHT = 1 / 8000d;
    private final static double HEALING_WEIGHT = 1 / 10d;
    private static final int MAX = 100;
    private static final int MIN = 0;

    public WizardBox box;

    public void execute() {
        final Instant now = Instant.now();
        // The same lock AnalyzeAction takes, so incident evaluation and analysis do not
        // interleave.
        synchronized (monitor) {
            List<Analysis> events = new ArrayList<>();
            List<Observable> observables = box.master().observables().toList();
            for (Observable observable : observables) {
                float availability = availabilityLastWeek(observable, now);
                float risk = risk(observable, now);
                float health = health(observable, risk);
                events.add(new Analysis(box.observer(), observable.id())
                        .health(health)
                        .risk(risk)
                        .availability(availability));
            }
            // Events are published only after every observable is computed, so an exception
            // part-way publishes none.
            events.forEach(e -> box.terminal().publish(e));
        }
    }

    private float availabilityLastWeek(Observable observable, Instant now) {
        MasterDatamart.ReelNode reelNode = box.master().statusReel(observable);
        try {
            // The last seven days, sampled each minute.
            final Reel reel = reelNode.get(now.minus(7, ChronoUnit.DAYS), now, Period.each(1, ChronoUnit.MINUTES));
            final String signal = reel.get("online");
            // The percentage of the signal's characters that are '-'; for example, 150 of 200
            // gives 75. A missing signal counts as 0.
            return signal != null ? ((float) StringUtils.countMatches(signal, "-") / (float) signal.length()) * 100 : 0f;
        } catch (MasterDatamart.ReelNotAvailableException e) {
            return 0f;
        }
    }

    private float risk(Observable observable, Instant now) {
        MasterDatamart.ReelNode reelNode = box.master().statusReel(observable);
        try {
            // The last 24 hours, one step per hour.
            final Reel reel = reelNode.get(now.minus(24, ChronoUnit.HOURS), now, Period.each(1, ChronoUnit.HOURS));
            Set<String> incidentSignals = new HashSet<>(reel.signals("incident"));
            // Only signals in the incident group that have a rule count. Each adds timeOf ×
            // 3^level ordinal, so a level-2 rule with timeOf 5 adds 5 × 9 = 45.
            return (float) reel.signals().stream()
                    .filter(incidentSignals::contains)
                    .map(s -> box.master().incidentRule(s))
                    .filter(Objects::nonNull)
                    .mapToDouble(i -> timeOf(i, reel) * Math.pow(3, i.level().ordinal()))
                    .sum();
        } catch (MasterDatamart.ReelNotAvailableException e) {
            return 0f;
        }
    }

    private int timeOf(IncidentRule i, Reel reel) {
        // The length from the last space to the end, the space included, or the whole length when
        // there is no space. For "ab cd", the space is at index 2, giving 5 − 2 = 3.
        String signal = reel.get(i.id());
        final int index = signal.lastIndexOf(" ");
        return index < 0 ? signal.length() : signal.length() - index;
    }

    private float health(Observable observable, float risk) {
        return (float) calculateHealthFromCurrentRisk(currentHealth(observable), risk);
    }

    private double currentHealth(Observable observable) {
        MasterDatamart.TimelineNode timelineNode = box.master().analysisTimeline(observable);
        try {
            final double value = timelineNode.get().last().value("health");
            // With no previous value, either NaN or no timeline, health starts at MAX.
            return Double.isNaN(value) ? MAX : value;
        } catch (MasterDatamart.TimelineNotAvailableException e) {
            return MAX;
        }
    }

    private double calculateHealthFromCurrentRisk(double health, double risk) {
        // Health is kept within MIN..MAX; a risk of exactly zero counts as healing.
        return risk <= 0 ? clamp(health + HEALING_WEIGHT, MIN, MAX) :
                clamp(health - (risk * SICKNESS_WEIGHT), MIN, MAX);
    }

    protected double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
