/*
 * Counts, per observable id, the messages in a tank that carry an "observable" field and are
 * stamped within the last aggregation hours, then writes the counts as an indicator file named
 * after the aggregation. Both generate methods follow one path: a day-level timetag prefilters the
 * tank, an anchor instant trims the window, events() tallies the counts, update() turns them into
 * one shot per requested observable, and save() serializes the result. The grouped variant also
 * splits the tally with a grouping function and writes one file per group under the grouping
 * prefix, or deletes that aggregation's files when nothing was counted.
 */
package io.mitenix.cosmos.wizard.box.indicatorgeneration;

import io.mitenix.alexandria.Scale;
import io.mitenix.alexandria.Timetag;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cosmos.archetype.Archetype;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.wizard.box.WizardBox;
import io.mitenix.cosmos.wizard.box.actions.IndicatorGenerationAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

public class AggregatedIndicatorsGenerator {

    private final WizardBox box;

    public AggregatedIndicatorsGenerator(WizardBox box) {
        this.box = box;
    }

    public void generate(String tank, int aggregation, List<Observable> observables) {
        Set<String> observablesIds = observables.stream().map(Observable::id).collect(Collectors.toSet());
        // Window start, cut to the minute: with aggregation 6 at 14:37:20 the anchor is 08:37:00,
        // and only events strictly after it are counted.
        Instant anchor = Instant.now().minusSeconds(3600L * aggregation).truncatedTo(ChronoUnit.MINUTES);
        // The file is written even when no event matched, in which case every requested observable
        // gets a zero count.
        Map<String, MasterDatamart.Indicator.Shot> shots = update(observablesIds, events(tank, timetag(aggregation), anchor));
        save(tank, aggregation, shots);
    }

    public void generate(String tank, int aggregation, List<Observable> observables, IndicatorGenerationAction.Grouper grouping) {
        Set<String> observablesIds = observables.stream().map(Observable::id).collect(Collectors.toSet());
        Instant anchor = Instant.now().minusSeconds(3600L * aggregation).truncatedTo(ChronoUnit.MINUTES);
        Map<Key, Integer> events = events(tank, timetag(aggregation), anchor, grouping.function());
        // Regroups the per-(observable, group) counts by group; Collectors.groupingBy rejects null
        // keys, so the grouping function must not return null for any counted event.
        Map<String, List<Map.Entry<Key, Integer>>> grouped = events.entrySet().stream().collect(Collectors.groupingBy(g -> g.getKey().group));
        // An empty tally removes this aggregation's files under the prefix instead of writing
        // zero-count indicators.
        if (grouped.isEmpty()) delete(tank, aggregation, grouping);
        else for (String group : grouped.keySet()) {
            Map<String, MasterDatamart.Indicator.Shot> shots = update(observablesIds, groupedEvents(group, grouped));
            // The key is the tank, prefix and group joined by the platform separator, so tank
            // "app", prefix "p" and group "g" give "app/p/g" on Unix.
            save(String.join(File.separator, tank, grouping.prefix(), group), aggregation, shots);
        }
    }

    private void delete(String tank, int aggregation, IndicatorGenerationAction.Grouper grouping) {
        File indicators = box.archetype().datamarts().indicators().indicators(tank, grouping.prefix());
        if (!indicators.exists()) return;
        // Searches recursively for .indicator files and deletes those whose name starts with the
        // aggregation and a dot, so for aggregation 6 a name beginning "6." matches and one
        // beginning "60." does not.
        FileUtils.listFiles(indicators, new String[]{"indicator"}, true).stream()
                .filter(f -> f.getName().startsWith(aggregation + "."))
                .forEach(File::delete);
    }

    private static Map<String, Integer> groupedEvents(String group, Map<String, List<Map.Entry<Key, Integer>>> grouped) {
        // Key pairs an observable with a group, so each observable appears once per group and
        // toMap never meets a duplicate key here.
        return grouped.get(group).stream().collect(Collectors.toMap(e -> e.getKey().observable, Map.Entry::getValue));
    }

    private void save(String key, int aggregation, Map<String, MasterDatamart.Indicator.Shot> shots) {
        try {
            // Any IOException from opening or writing the file is logged, and no indicator is
            // written for this key.
            MasterDatamart.Indicator.serialize(new MasterDatamart.Indicator(shots), new FileOutputStream(file(box.archetype(), key, aggregation)));
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    /**
     * The result is keyed by the requested ids, not by the tally: counted observables outside the
     * set are dropped, and requested ones with no events get 0.
     */
    private static Map<String, MasterDatamart.Indicator.Shot> update(Set<String> observables, Map<String, Integer> events) {
        return observables.stream()
                .collect(Collectors.toMap(
                        o -> o,
                        o -> new MasterDatamart.Indicator.Shot(Instant.now(), events.getOrDefault(o, 0))
                ));
    }

    /**
     * The timetag check prefilters by day (from the window's first day on) and the anchor filter
     * trims to the exact window; isAfter leaves out events stamped exactly at the anchor.
     */
    private Map<Key, Integer> events(String tank, Timetag timetag, Instant anchor, Function<MessageEvent, String> grouping) {
        // Counts events per (observable, group) pair; summingInt(i -> 1) adds one for each event.
        return box.terminal().datalake().messageStore().tank(tank)
                .content((s, t) -> !t.isBefore(timetag))
                .filter(e -> e.ts().isAfter(anchor))
                .filter(e -> e.toMessage().contains("observable"))
                .collect(Collectors.groupingBy(event -> new Key(observable(event), grouping.apply(event)), Collectors.summingInt(i -> 1)));
    }

    /**
     * Uses the same filters as the grouped overload, but counts per observable only.
     */
    private Map<String, Integer> events(String tank, Timetag timetag, Instant anchor) {
        return box.terminal().datalake().messageStore().tank(tank)
                .content((s, t) -> !t.isBefore(timetag))
                .filter(e -> e.ts().isAfter(anchor))
                .filter(e -> e.toMessage().contains("observable"))
                .collect(Collectors.groupingBy(AggregatedIndicatorsGenerator::observable, Collectors.summingInt(i -> 1)));
    }

    private record Key(String observable, String group) {
    }

    private static String observable(MessageEvent event) {
        return event.toMessage().get("observable").asString();
    }

    /**
     * Yesterday at day scale, and one more day back for each full 24 hours of the aggregation, so
     * the prefilter lets in every day the window reaches.
     */
    private static Timetag timetag(int aggregation) {
        return Timetag.of(LocalDate.now().minusDays(1 + aggregation / 24), Scale.Day);
    }

    private static File file(Archetype archetype, String key, int aggregation) {
        return archetype.datamarts().indicators().indicator(key, String.valueOf(aggregation));
    }

}
