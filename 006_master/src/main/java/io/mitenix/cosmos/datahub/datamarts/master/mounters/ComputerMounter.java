/*
 * Turns a message event describing a computer into a Computer entity in the master datamart, then
 * tells the registered listeners about it. mount unwraps the message. findOrCreateEntity looks the
 * id up among enabled and then disabled entities, or creates and adds a new one. updateAttributes
 * writes each top-level attribute through parse and update. Nested Operation, Procedure and
 * Parameter components are built by the inner factory classes, each level filling its own struct
 * and attaching the child list one level down. A one-element operation array carries Create or
 * Update from the lookup to the notification step, and useListeners decides whether listeners run
 * at all.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Computer;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.ness.master.Datamart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ComputerMounter implements MasterMounter {

    /**
     * Shared entity store. Lookups, adds and the enable/disable switch all go through it, and its
     * datamart() is handed to every new entity and struct.
     */
    private final MasterDatamart.Entities entities;
    /**
     * Holds the same list object the caller passed in, so later changes the owner makes to that
     * list are seen here.
     */
    private final List<Datamart.EntityListener> listeners;
    /**
     * Defaults to true. Bulk loads can switch it off so that replaying many events does not call
     * the listeners per event.
     */
    private boolean useListeners = true;

    public ComputerMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
        this.entities = entities;
        this.listeners = listeners;
    }

    @Override
    public ComputerMounter useListeners(boolean useListeners) {
        this.useListeners = useListeners;
        return this;
    }

    @Override
    public void mount(Event event) {
        // Only MessageEvent is handled; any other Event type fails this cast with
        // ClassCastException.
        Message message = ((MessageEvent) event).toMessage();
        String id = message.get("id").asString();
        // A one-element array lets findOrCreateEntity report Create back to this method. It starts
        // as Update, which is the outcome whenever the id already exists.
        MasterMounter.Operation[] operation = new Operation[]{Operation.Update};
        MasterEntity entity = findOrCreateEntity(id, operation);
        updateAttributes(message, operation, entity);
        // Worked case: the first event for id c1 creates the entity and sends onCreate; a later
        // event for c1 finds it and sends onUpdate. With useListeners off the entity is still
        // changed and only the callbacks are dropped.
        if (operation[0] != Operation.Skip && useListeners) notifyListeners(operation[0], entity);
    }

    private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
        // Only attributes present in this message reach update; an attribute the message leaves
        // out is not passed on at all.
        for (String attr : message.attributes()) {
            update(owner, attr, parse(attr, message));
            // enabled has no case in parse, so its value goes to update in string form through the
            // default branch. After that, entities.enable or entities.disable is called with the
            // entity id.
            if (attr.equals("enabled")) {
                if (message.get("enabled").asBoolean()) entities.enable(owner.id());
                else entities.disable(owner.id());
            }
        }
        // Child components are grouped by their type. For example, two Operation children and one
        // child of another type give {Operation=[a, b], other=[c]}. Only the Operation group is
        // read; any other group is ignored.
        Map<String, List<Message>> components = message.components().stream().collect(Collectors.groupingBy(Message::type));
        // With no Operation child, operationList is not passed to update at all, rather than being
        // set to an empty list.
        if (components.containsKey("Operation"))
            update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
    }

    private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
        // Enabled entities are searched first, then disabled ones. An event for a disabled
        // computer therefore updates it in place instead of creating a second entity with the same
        // id.
        MasterEntity entity = entities.get(Computer.definition, id);
        if (entity == null) entity = entities.getDisabled(Computer.definition, id);
        // Only a miss in both lookups creates a new Computer, adds it to the store and switches
        // the operation to Create.
        if (entity == null) {
            entity = new Computer(id, entities.datamart());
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
            // Each listener gets exactly one callback, chosen by the operation.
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
        // A null value returns before any typed conversion, so update receives null for that
        // attribute.
        if (message.get(attribute).isNull()) return null;
        // Attributes listed here get a typed reader. Any other name, for example id or enabled,
        // falls to the default and is stored as its string form.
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
            case "publicIp":
                return parsePublicIp(message);
            case "ip":
                return parseIp(message);
            case "sn":
                return parseSn(message);
            case "architecture":
                return parseArchitecture(message);
            case "os":
                return parseOs(message);
            case "cores":
                return parseCores(message);
            case "diskSize":
                return parseDiskSize(message);
            case "memorySize":
                return parseMemorySize(message);
            case "processes":
                return parseProcesses(message);
            case "maxOpenFiles":
                return parseMaxOpenFiles(message);
            case "jvm":
                return parseJvm(message);
            case "isp":
                return parseIsp(message);
            default:
                return message.get(attribute).asString();
        }
    }

    private java.util.List<String> parseTags(Message m) {
        final Message.Value value = m.get("tags");
        // A tags value whose data is empty yields an immutable empty list instead of going through
        // asList.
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


    private String parsePublicIp(Message m) {
        return m.get("publicIp").as(String.class);
    }


    private String parseIp(Message m) {
        return m.get("ip").as(String.class);
    }


    private String parseSn(Message m) {
        return m.get("sn").as(String.class);
    }


    private String parseArchitecture(Message m) {
        return m.get("architecture").as(String.class);
    }


    private String parseOs(Message m) {
        return m.get("os").as(String.class);
    }


    /**
     * cores and processes come back as Integer; diskSize, memorySize and maxOpenFiles come back as
     * Long. The remaining readers return String.
     */
    private Integer parseCores(Message m) {
        return m.get("cores").as(Integer.class);
    }


    private Long parseDiskSize(Message m) {
        return m.get("diskSize").as(Long.class);
    }


    private Long parseMemorySize(Message m) {
        return m.get("memorySize").as(Long.class);
    }


    private Integer parseProcesses(Message m) {
        return m.get("processes").as(Integer.class);
    }


    private Long parseMaxOpenFiles(Message m) {
        return m.get("maxOpenFiles").as(Long.class);
    }


    private String parseJvm(Message m) {
        return m.get("jvm").as(String.class);
    }


    private String parseIsp(Message m) {
        return m.get("isp").as(String.class);
    }

    /**
     * Builds Observable.Operation structs from Operation components, and the nested factories
     * repeat the pattern for Procedure and Parameter. Inside each factory, a call to parse
     * resolves to that factory's own parse, while update resolves to the mounter's because no
     * factory declares one.
     */
    private class OperationStructFactory {

        private List<Observable.Operation> create(java.util.List<Message> components) {
            List<Observable.Operation> structs = new ArrayList<>();
            // One struct per component, kept in the order the message lists them.
            for (Message component : components) structs.add(create(component));
            return structs;
        }

        private Observable.Operation create(Message component) {
            // Structs get the datamart but are not added to entities here; they live only inside
            // the list handed to their owner.
            Observable.Operation owner = new Observable.Operation(entities.datamart());
            for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
            Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
            // Procedure children, if any, become this operation's procedureList; children of other
            // types are dropped.
            if (components.containsKey("Procedure"))
                update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
            return owner;
        }

        private Object parse(String attribute, Message message) {
            // activity and name have explicit readers, any other attribute is read as a string,
            // and null values stay null.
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
                // Each Procedure is built fresh from its component, so the procedureList reflects
                // only this message.
                Observable.Operation.Procedure owner = new Observable.Operation.Procedure(entities.datamart());
                for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
                Map<String, List<Message>> components = component.components().stream().collect(Collectors.groupingBy(Message::type));
                // Parameter children, if present, become this procedure's parameterList; other
                // child types are ignored.
                if (components.containsKey("Parameter"))
                    update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
                return owner;
            }

            private Object parse(String attribute, Message message) {
                // name, returnType and description have explicit readers; anything else is read as
                // a string.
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
                    // Parameters are the innermost level: only their attributes are read, and any
                    // child components they carry are not looked at.
                    for (String attrib : component.attributes()) update(owner, attrib, parse(attrib, component));
                    return owner;
                }

                private Object parse(String attribute, Message message) {
                    // type and name have explicit readers; anything else falls to asString, and
                    // null stays null.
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
