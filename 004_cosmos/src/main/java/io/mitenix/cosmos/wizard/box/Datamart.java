/*
 * Builds in-memory views of actuations and open incidents from actuation and monitoring messages.
 * init replays the stored tanks through the same dispatchers that mount uses for live events,
 * incidents first and then actuations. Operations and work orders are kept per observable; start
 * events append entries, while finish and cancel events find an entry by id and update its state.
 * Open incident ids are kept per observable and incident name under a key joined by "~~".
 */
package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.datalake.Datalake;
import io.mitenix.alexandria.event.EventStream;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cosmos.datahub.WizardTerminal;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.actuation.OperationCancelled;
import io.mitenix.cosmos.datahub.messages.actuation.OperationFinished;
import io.mitenix.cosmos.datahub.messages.actuation.OperationStarted;
import io.mitenix.cosmos.datahub.messages.actuation.OrderCancelled;
import io.mitenix.cosmos.datahub.messages.actuation.OrderFinished;
import io.mitenix.cosmos.datahub.messages.actuation.OrderStarted;
import io.mitenix.cosmos.datahub.messages.monitoring.Incident;
import io.mitenix.cosmos.datahub.messages.monitoring.IncidentFinished;
import io.mitenix.cosmos.wizard.model.Actuation;
import io.mitenix.cosmos.wizard.model.Operation;
import io.mitenix.cosmos.wizard.model.WorkOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Datamart {
    /**
     * Joins observable id and incident name into incident keys, for example "pump1~~HighTemp".
     */
    public static final String SEP = "~~";
    private final Datalake datalake;
    /**
     * Observable id to each operation and work order started for it, in the order the start events
     * were mounted.
     */
    private final Map<String, List<Actuation>> actuations;
    /**
     * Incident key to the ids of incidents started and not yet finished; a list stays in the map,
     * possibly empty, after all of them finish.
     */
    private final Map<String, List<String>> incidents;
    private final Map<String, Consumer<MessageEvent>> dispatchers;
    private final OperationMounter operationMounter;
    private final OrderMounter orderMounter;
    private final IncidentMounter incidentMounter;

    public Datamart(WizardTerminal terminal) {
        datalake = terminal.datalake();
        actuations = new HashMap<>();
        incidents = new HashMap<>();
        operationMounter = new OperationMounter();
        orderMounter = new OrderMounter();
        incidentMounter = new IncidentMounter();
        // Keyed by message type; an event of any other type makes get return null and accept throw
        // NullPointerException, both in init and in mount.
        dispatchers = Map.of(
                "OperationStarted", e -> operationMounter.mount(new OperationStarted(e)),
                "OperationFinished", e -> operationMounter.mount(new OperationFinished(e)),
                "OperationCancelled", e -> operationMounter.mount(new OperationCancelled(e)),
                "OrderStarted", e -> orderMounter.mount(new OrderStarted(e)),
                "OrderFinished", e -> orderMounter.mount(new OrderFinished(e)),
                "OrderCancelled", e -> orderMounter.mount(new OrderCancelled(e)),
                "Incident", e -> incidentMounter.mount(new Incident(e)),
                "IncidentFinished", e -> incidentMounter.mount(new IncidentFinished(e))
        );
    }

    public void init() {
        // Each group of tanks is merged into one stream, and every incident is replayed before any
        // actuation.
        EventStream.merge(incidentTanks()).forEach(e -> dispatchers.get(e.type()).accept(e));
        EventStream.merge(actuationTanks()).forEach(e -> dispatchers.get(e.type()).accept(e));
    }

    public List<Actuation> actuationsOf(String observable) {
        // Returns null for an observable with no recorded actuation.
        return actuations.get(observable);
    }

    public List<String> currentIncidentOf(String observable, String code) {
        // Returns null if the key was never seen and an empty list if every incident under it has
        // finished.
        return incidents.get(observable + SEP + code);
    }

    public Set<String> currentIncidentsOf(Observable observable) {
        // The separator in the prefix keeps "pump1" from matching keys of "pump10";
        // "pump1~~HighTemp" with open ids yields "HighTemp", and codes whose lists are empty are
        // left out.
        return incidents.entrySet().stream().filter(e -> e.getKey().startsWith(observable.id() + SEP) && !e.getValue().isEmpty())
                .map(e -> e.getKey().replace(observable.id() + SEP, "")).collect(Collectors.toSet());
    }

    public void mount(MessageEvent event) {
        // Applies one live event through the same dispatchers as init, so live and replayed events
        // update the maps alike.
        dispatchers.get(event.type()).accept(event);
    }

    private Stream<Stream<MessageEvent>> actuationTanks() {
        return Stream.of(
                datalake.messageStore().tank("actuation.OperationStarted").content(),
                datalake.messageStore().tank("actuation.OperationFinished").content(),
                datalake.messageStore().tank("actuation.OperationCancelled").content(),
                datalake.messageStore().tank("actuation.OrderStarted").content(),
                datalake.messageStore().tank("actuation.OrderFinished").content(),
                datalake.messageStore().tank("actuation.OrderCancelled").content());
    }

    private Stream<Stream<MessageEvent>> incidentTanks() {
        return Stream.of(
                datalake.messageStore().tank("monitoring.Incident").content(),
                datalake.messageStore().tank("monitoring.IncidentFinished").content());
    }


    private class OperationMounter {
        public void mount(OperationStarted o) {
            // Events without an actuation code are ignored.
            if (o.actuation() == null) return;
            // A repeated start of the same code records a retry on the first entry with that code
            // and resets it to Started with no finish time; in either branch a new Operation is
            // still appended, so the list grows by one per start.
            Actuation actuation = actuations.getOrDefault(o.observable(), List.of()).stream().filter(a -> a.code().equals(o.actuation())).findFirst().orElse(null);
            if (actuation != null) actuation.addTry().setState(Actuation.State.Started).setFinished(null);
            else if (!actuations.containsKey(o.observable()))
                actuations.put(o.observable(), new ArrayList<>());
            actuations.get(o.observable()).add(newOperation(o));
        }

        private static Operation newOperation(OperationStarted o) {
            // Collectors.toMap throws if two parameters share a name or a value is null.
            return new Operation(o.id(), o.observable(), o.actuation(), o.incidents(), o.ts(), o.parameterList().stream().collect(Collectors.toMap(OperationStarted.Parameter::name, OperationStarted.Parameter::value)));
        }

        public void mount(OperationFinished o) {
            if (o.actuation() == null) return;
            if (!actuations.containsKey(o.observable()))
                Logger.warn("Operation Finished without Start event");
            else {
                // Looked up by event id, not by code, so only the entry whose id matches the
                // finish event is updated.
                final Actuation actuation = actuations.get(o.observable()).stream().filter(op -> op.id().equals(o.id())).findFirst().orElse(null);
                if (actuation == null) Logger.warn("Operation Finished without Start event");
                else actuation.setFinished(o.ts()).setState(Actuation.State.Finished);
            }
        }

        public void mount(OperationCancelled o) {
            // Same as a finish except the state becomes Cancelled; a cancel with no matching start
            // is only logged.
            if (o.actuation() == null) return;
            if (!actuations.containsKey(o.observable()))
                Logger.warn("Operation Finished without Start event");
            else {
                final Actuation actuation = actuations.get(o.observable()).stream().filter(op -> op.id().equals(o.id())).findFirst().orElse(null);
                if (actuation == null) Logger.warn("Operation Finished without Started");
                else actuation.setFinished(o.ts()).setState(Actuation.State.Cancelled);
            }
        }
    }

    private class OrderMounter {
        public void mount(OrderStarted o) {
            // Mirrors operation starts: a retry on the first entry with the same code, and a new
            // WorkOrder appended every time.
            if (o.actuation() == null) return;
            Actuation actuation = actuations.getOrDefault(o.observable(), List.of()).stream().filter(a -> a.code().equals(o.actuation())).findFirst().orElse(null);
            if (actuation != null) actuation.addTry().setState(Actuation.State.Started).setFinished(null);
            else if (!actuations.containsKey(o.observable()))
                actuations.put(o.observable(), new ArrayList<>());
            actuations.get(o.observable()).add(workOrder(o));
        }

        private static WorkOrder workOrder(OrderStarted o) {
            return new WorkOrder(o.id(), o.observable(), o.actuation(), o.incidents(), o.ts(), o.code(), o.dueDate());
        }

        public void mount(OrderFinished o) {
            if (o.actuation() == null) return;
            if (!actuations.containsKey(o.observable()))
                Logger.warn("WorkOrder Finished without Start event");
            else {
                // Matched by event id; a finish with no matching start is only logged and changes
                // nothing.
                final Actuation actuation = actuations.getOrDefault(o.observable(), List.of()).stream().filter(op -> op.id().equals(o.id())).findFirst().orElse(null);
                if (actuation == null) Logger.warn("WorkOrder Finished without Start event");
                else actuation.setFinished(o.ts()).setState(Actuation.State.Finished);
            }
        }

        public void mount(OrderCancelled o) {
            if (o.actuation() == null) return;
            if (!actuations.containsKey(o.observable()))
                Logger.warn("WorkOrder Finished without Start event");
            else {
                // Same lookup as a finish, but the matching work order ends in the Cancelled
                // state.
                final Actuation actuation = actuations.getOrDefault(o.observable(), List.of()).stream().filter(op -> op.id().equals(o.id())).findFirst().orElse(null);
                if (actuation == null) Logger.warn("WorkOrder Finished without Start event");
                else actuation.setFinished(o.ts()).setState(Actuation.State.Cancelled);
            }
        }
    }

    private class IncidentMounter {
        public void mount(Incident i) {
            // A repeated incident id is appended again, and each finish for it removes one
            // occurrence.
            String key = i.observable() + SEP + i.name();
            if (!incidents.containsKey(key))
                incidents.put(key, new ArrayList<>());
            incidents.get(key).add(i.id());
        }

        public void mount(IncidentFinished i) {
            String key = i.observable() + SEP + i.name();
            // List.remove(Object) drops the first equal id; an unknown key or id changes nothing,
            // and emptied lists stay in the map.
            if (incidents.containsKey(key))
                incidents.get(i.observable() + SEP + i.name()).remove(i.id());
        }
    }
}
