/*
 * Applies a message event describing hardware to a Hardware entity in the master datamart and
 * notifies listeners of the change. mount reads the id, finds the entity among enabled or disabled
 * ones or creates it, writes each attribute via parse and update, and then calls the listeners.
 * Operation components are turned into nested Operation, Procedure and Parameter structs by the
 * inner factories, each attached to its parent as a list. The one-element operation array is the
 * only state passed between steps. useListeners is the one mutable field.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Hardware;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.ness.master.Datamart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class HardwareMounter implements MasterMounter {

    /**
     * Entity store used for lookup, adding new hardware and enabling or disabling by id; its
     * datamart() is passed to every entity and struct built here.
     */
    private final MasterDatamart.Entities entities;
    /**
     * Kept as the caller's list object, not a copy.
     */
    private final List<Datamart.EntityListener> listeners;
    /**
     * Defaults to true. Turning it off stops the listeners from being called per event while
     * events are replayed.
     */
    private boolean useListeners = true;

    public HardwareMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
        this.entities = entities;
        this.listeners = listeners;
    }

    @Override
    public HardwareMounter useListeners(boolean useListeners) {
        this.useListeners = useListeners;
        return this;
    }

    @Override
    public void mount(Event event) {
        // The event must be a MessageEvent, otherwise this cast throws ClassCastException.
        Message message = ((MessageEvent) event).toMessage();
        String id = message.get("id").asString();
        // Starts as Update and becomes Create only when findOrCreateEntity has to make a new
        // entity.
        MasterMounter.Operation[] operation = new Operation[]{Operation.Update};
        MasterEntity entity = findOrCreateEntity(id, operation);
        updateAttributes(message, operation, entity);
        // Listeners run only after all attributes and components are written, so a callback sees
        // the finished entity.
        if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], entity);
    }

    private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
        // Each attribute the message carries is written, including id and enabled; missing
        // attributes are not passed to update.
        for (String attr : message.attributes()) {
            update(owner, attr, parse(attr, message));
            // Besides being stored as a string by parse's default branch, a true value calls
            // entities.enable and a false one calls entities.disable for this id.
            if (attr.equals("enabled")) {
                if (message.get("enabled").asBoolean()) entities.enable(owner.id());
                else entities.disable(owner.id());
            }
        }
        // Groups children by type, for example {Operation=[a, b], other=[c]}; only Operation is
        // read.
        Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
        // No Operation children means operationList is left untouched rather than cleared.
        if (components.containsKey("Operation"))
            update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
    }

    private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
        // The disabled lookup after this one means disabled hardware is reused, not duplicated.
        MasterEntity entity = entities.get(Hardware.definition, id);
        if (entity == null) entity = entities.getDisabled(Hardware.definition, id);
        if (entity == null) {
            // Reached only when both lookups return null; the new entity is added before
            // attributes are written onto it.
            entity = new Hardware(id, entities.datamart());
            entities.add(entity);
            operation[0] = Operation.Create;
        }
        return entity;
    }

    /**
     * Listeners are called in turn on the mounting thread before mount returns, so each sees the
     * entity as this event left it and successive events reach them in order.
     */
    private void notifyListeners(Operation operation, MasterEntity entity) {
        for (Datamart.EntityListener listener : listeners) {
            // Exactly one callback per listener, picked by the operation.
            switch (operation) {
                case Create:
                    listener.onCreate(entity);
                    break;
                case Update:
                    listener.onUpdate(entity);
                    break;
                case Remove:
                    listener.onRemove(entity);
                    break;
            }
        }
    }

    private Object parse(String attribute, Message message) {
        // Null values return null before any type conversion.
        if (message.get(attribute).isNull()) return null;
        // Fewer typed readers than in ComputerMounter: attributes such as os or cores, if sent,
        // fall to the default and are stored as strings.
        switch (attribute) {
            case "tags":
                return parseTags(message);
            case "responsible":
                return parseResponsible(message);
            case "observer":
                return parseObserver(message);
            case "container":
                return parseContainer(message);
            case "model":
                return parseModel(message);
            case "team":
                return parseTeam(message);
            case "place":
                return parsePlace(message);
            case "label":
                return parseLabel(message);
            case "sn":
                return parseSn(message);
            case "ip":
                return parseIp(message);
            case "publicIp":
                return parsePublicIp(message);
            default:
                return message.get(attribute).asString();
        }
    }

    private java.util.List<String> parseTags(Message m) {
        final Message.Value value = m.get("tags");
        // Empty data gives an immutable empty list; otherwise the values are read as strings.
        return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
    }


    private String parseResponsible(Message m) {
        return m.get("responsible").asString();
    }


    private String parseObserver(Message m) {
        return m.get("observer").asString();
    }


    private String parseContainer(Message m) {
        return m.get("container").asString();
    }


    private String parseModel(Message m) {
        return m.get("model").asString();
    }


    private String parseTeam(Message m) {
        return m.get("team").as(String.class);
    }


    private String parsePlace(Message m) {
        return m.get("place").asString();
    }


    private String parseLabel(Message m) {
        return m.get("label").as(String.class);
    }


    private String parseSn(Message m) {
        return m.get("sn").as(String.class);
    }


    private String parseIp(Message m) {
        return m.get("ip").as(String.class);
    }


    private String parsePublicIp(Message m) {
        return m.get("publicIp").as(String.class);
    }

    /**
     * Builds one Operation struct per Operation component; each nested factory's parse shadows the
     * enclosing one, while update comes from the mounter.
     */
    private class OperationStructFactory {

        private List<Observable.Operation> create(java.util.List<Message> components) {
            List<Observable.Operation> structs = new ArrayList<>();
            for (Message component : components) structs.add(create(component));
            return structs;
        }

        private Observable.Operation create(Message component) {
            // The struct gets the datamart only and is not added to entities.
            Observable.Operation owner = new Observable.Operation(entities.datamart());
            for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
            Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
            // Procedure children become procedureList; other child types are skipped.
            if (components.containsKey("Procedure"))
                update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
            return owner;
        }

        private Object parse(String attribute, Message message) {
            if (message.get(attribute).isNull()) return null;
            switch (attribute) {
                case "activity":
                    return parseActivity(message);
                case "name":
                    return parseName(message);
                default:
                    return message.get(attribute).asString();
            }
        }

        private String parseActivity(Message m) {
            return m.get("activity").as(String.class);
        }


        private String parseName(Message m) {
            return m.get("name").as(String.class);
        }

        private class ProcedureStructFactory {

            private List<Observable.Operation.Procedure> create(java.util.List<Message> components) {
                List<Observable.Operation.Procedure> structs = new ArrayList<>();
                for (Message component : components) structs.add(create(component));
                return structs;
            }

            private Observable.Operation.Procedure create(Message component) {
                Observable.Operation.Procedure owner = new Observable.Operation.Procedure(entities.datamart());
                // Attributes are read through this factory's parse, which knows name, returnType
                // and description.
                for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
                Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
                // Parameter children become parameterList; other types are ignored.
                if (components.containsKey("Parameter"))
                    update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
                return owner;
            }

            private Object parse(String attribute, Message message) {
                if (message.get(attribute).isNull()) return null;
                switch (attribute) {
                    case "name":
                        return parseName(message);
                    case "returnType":
                        return parseReturnType(message);
                    case "description":
                        return parseDescription(message);
                    default:
                        return message.get(attribute).asString();
                }
            }

            private String parseName(Message m) {
                return m.get("name").as(String.class);
            }


            private String parseReturnType(Message m) {
                return m.get("returnType").as(String.class);
            }


            private String parseDescription(Message m) {
                return m.get("description").as(String.class);
            }

            private class ParameterStructFactory {

                private List<Observable.Operation.Procedure.Parameter> create(java.util.List<Message> components) {
                    List<Observable.Operation.Procedure.Parameter> structs = new ArrayList<>();
                    for (Message component : components) structs.add(create(component));
                    return structs;
                }

                private Observable.Operation.Procedure.Parameter create(Message component) {
                    Observable.Operation.Procedure.Parameter owner = new Observable.Operation.Procedure.Parameter(entities.datamart());
                    // Innermost level: only attributes are read and child components are not
                    // looked at.
                    for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
                    return owner;
                }

                private Object parse(String attribute, Message message) {
                    if (message.get(attribute).isNull()) return null;
                    switch (attribute) {
                        case "type":
                            return parseType(message);
                        case "name":
                            return parseName(message);
                        default:
                            return message.get(attribute).asString();
                    }
                }

                private String parseType(Message m) {
                    return m.get("type").as(String.class);
                }


                private String parseName(Message m) {
                    return m.get("name").as(String.class);
                }
            }
        }
    }
}
