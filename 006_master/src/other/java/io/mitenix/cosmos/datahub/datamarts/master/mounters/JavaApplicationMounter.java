/*
 * Applies incoming message events to JavaApplication entities in the master datamart. For each
 * event, mount reads the id, finds or creates the entity, applies each message attribute, and then
 * notifies the registered listeners. The kind of change (Create, Update, Remove or Skip) travels
 * through the helpers in a one-element array. A disabled application is removed from the entity
 * store as soon as it is seen. Nested inner factories turn "Operation", "Procedure" and
 * "Parameter" child components into the matching Observable structs, each level with its own
 * attribute parser.
 */
package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterMounter;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.JavaApplication;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.ness.master.Datamart;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static io.mitenix.cosmos.datahub.datamarts.master.MasterMounter.Operation.*;
import static java.util.stream.Collectors.groupingBy;

public class JavaApplicationMounter implements MasterMounter {

	/**
	 * Entity store that is searched, added to and removed from while mounting; it also supplies
	 * the datamart that new entities and structs are bound to.
	 */
	private final MasterDatamart.Entities entities;
	/**
	 * Listeners told about each change that mount does not end as Skip, in list order.
	 */
	private final List<Datamart.EntityListener> listeners;

	public JavaApplicationMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		this.entities = entities;
		this.listeners = listeners;
	}

	/**
	 * The event must be a MessageEvent, or the cast throws ClassCastException; the message must
	 * carry an "id" attribute.
	 */
	@Override
	public void mount(Event event) {
		Message message = ((MessageEvent) event).toMessage();
		String id = message.get("id").asString();
		// Single-element array so findOrCreateEntity and updateAttributes can overwrite the
		// result; it stays Update when the entity already exists and nothing disables it.
		Operation[] operation = new Operation[]{Update};
		MasterEntity entity = findOrCreateEntity(id, operation);
		updateAttributes(message, operation, entity);
		// Skip marks an entity that was created and removed within this one event, so listeners
		// never hear of it.
		if (operation[0] != Skip) notifyListeners(operation[0], entity);
	}

	/**
	 * Attributes are handled in the order the message lists them, and each parsed value is passed
	 * to update under its attribute name. Processing stops at a false "enabled" value, so
	 * attributes before it are applied and attributes and components after it are not.
	 */
	private void updateAttributes(Message message, Operation[] operation, MasterEntity owner) {
		for (String attr : message.attributes()) {
			update(owner, attr, parse(attr, message));
			// Only an explicit false disables the entity; a true "enabled" is stored like any
			// other attribute and processing continues.
			if (attr.equals("enabled") && !message.get("enabled").asBoolean()) {
				// For example, a new id arriving with enabled=false goes Create to Skip, so
				// nothing is notified; a known id goes Update to Remove, so onRemove fires. In
				// both cases the entity is dropped from the store.
				operation[0] = operation[0] == Create ? Skip : Remove;
				entities.remove(owner.id());
				return;
			}
		}
		// Child components are grouped by type and only the "Operation" group is read; other types
		// are ignored. Lists from groupingBy keep the message's order, so operationList follows
		// component order.
		Map<String, List<Message>> components = message.components().stream().collect(groupingBy(Message::type));
		if (components.containsKey("Operation"))
			update(owner, "operationList", new OperationStructFactory().create(components.get("Operation")));
	}

	/**
	 * Looks the id up under JavaApplication.definition; on a miss it registers a new
	 * JavaApplication at once and flags the result as Create.
	 */
	private MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(JavaApplication.definition, id);
		if (entity == null) {
			entity = new JavaApplication(id, entities.datamart());
			entities.add(entity);
			operation[0] = Create;
		}
		return entity;
	}

	/**
	 * Calls one callback per listener according to the operation.
	 */
	private void notifyListeners(Operation operation, MasterEntity entity) {
		for (Datamart.EntityListener listener : listeners) {
			// There is no Skip case here; mount filters Skip out before calling.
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

	/**
	 * Maps an attribute name to its typed parser; names not listed fall through to the plain
	 * string value.
	 */
	private Object parse(String attribute, Message message) {
		// A null value short-circuits to null before any parser runs, so the parsers below can
		// assume a value is present.
		if (message.get(attribute).isNull()) return null;
		switch (attribute) {
	case "tags": return parseTags(message);
	case "responsible": return parseResponsible(message);
	case "observer": return parseObserver(message);
	case "container": return parseContainer(message);
	case "model": return parseModel(message);
	case "team": return parseTeam(message);
	case "place": return parsePlace(message);
	case "label": return parseLabel(message);
	case "state": return parseState(message);
	case "commandLine": return parseCommandLine(message);
	case "pid": return parsePid(message);
	case "startingTime": return parseStartingTime(message);
	case "systemService": return parseSystemService(message);
	case "user": return parseUser(message);
	case "name": return parseName(message);
	case "classpathPrefix": return parseClasspathPrefix(message);
	case "mainArtifact": return parseMainArtifact(message);
	case "debugPort": return parseDebugPort(message);
	case "jmxPort": return parseJmxPort(message);
	case "minMemory": return parseMinMemory(message);
	case "maxMemory": return parseMaxMemory(message);
	case "classpath": return parseClasspath(message);
	case "inputArguments": return parseInputArguments(message);
	case "jvmParameter": return parseJvmParameter(message);
	case "jvmVersion": return parseJvmVersion(message);
		}
		// Fallback for any attribute without its own parser.
		return message.get(attribute).asString();
	}
				/**
				 * An empty value yields an empty list instead of being converted; the same guard
				 * is used for classpath, inputArguments and jvmParameter.
				 */
				private List<String> parseTags(Message m) {
					Message.Value value = m.get("tags");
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
				/**
				 * A text that matches no Application.State constant, or any other failure while
				 * converting, gives null instead of an exception.
				 */
				private Application.State parseState(Message m) {
					try {
						return Application.State.valueOf(m.get("state").asString());
					} catch (Exception ignored) { return null; }
				}
				private String parseCommandLine(Message m) {
					return m.get("commandLine").as(String.class);
				}
				private Integer parsePid(Message m) {
					return m.get("pid").as(Integer.class);
				}
				/**
				 * Day/month/year followed by 24-hour time with seconds, separated by slashes and
				 * colons; shared by every call.
				 */
				private static final DateTimeFormatter StartingTimeFormatter  = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
				/**
				 * Text that does not match the pattern exactly gives null, so the stored
				 * startingTime is cleared rather than the mount failing.
				 */
				private LocalDateTime parseStartingTime(Message m) {
					try {
						return LocalDateTime.parse(m.get("startingTime").asString(), StartingTimeFormatter);
					} catch (Exception ignored) { return null; }
				}
				private String parseSystemService(Message m) {
					return m.get("systemService").as(String.class);
				}
				private String parseUser(Message m) {
					return m.get("user").as(String.class);
				}
				private String parseName(Message m) {
					return m.get("name").as(String.class);
				}
				private String parseClasspathPrefix(Message m) {
					return m.get("classpathPrefix").as(String.class);
				}
				private String parseMainArtifact(Message m) {
					return m.get("mainArtifact").as(String.class);
				}
				private Integer parseDebugPort(Message m) {
					return m.get("debugPort").as(Integer.class);
				}
				private Integer parseJmxPort(Message m) {
					return m.get("jmxPort").as(Integer.class);
				}
				private Integer parseMinMemory(Message m) {
					return m.get("minMemory").as(Integer.class);
				}
				private Integer parseMaxMemory(Message m) {
					return m.get("maxMemory").as(Integer.class);
				}
				private List<String> parseClasspath(Message m) {
					Message.Value value = m.get("classpath");
					return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
				}
				private List<String> parseInputArguments(Message m) {
					Message.Value value = m.get("inputArguments");
					return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
				}
				private List<String> parseJvmParameter(Message m) {
					Message.Value value = m.get("jvmParameter");
					return value.data().isEmpty() ? Collections.emptyList() : value.asList(String.class);
				}
				private String parseJvmVersion(Message m) {
					return m.get("jvmVersion").as(String.class);
				}

				/**
				 * Inner, not static, so it can use the enclosing class's entities and update;
				 * builds one Observable.Operation per "Operation" component.
				 */
				private class OperationStructFactory {
					private List<Observable.Operation> create(List<Message> components) {
						List<Observable.Operation> structs = new ArrayList<>();
						for (Message component : components)
							structs.add(create(component));
						return structs;
					}

					/**
					 * Mirrors the top-level flow one level down: apply the attributes, then
					 * replace procedureList with the "Procedure" children if any exist. There is
					 * no enabled check at this level.
					 */
					private Observable.Operation create(Message component) {
						Observable.Operation owner = new Observable.Operation(entities.datamart());
						for (String attrib : component.attributes())
							update(owner, attrib, parse(attrib, component));
						// Only "Procedure" children are used; other component types under an
						// operation are ignored.
						Map<String, List<Message>> components = component.components().stream().collect(groupingBy(Message::type));
						if (components.containsKey("Procedure"))
							update(owner, "procedureList", new ProcedureStructFactory().create(components.get("Procedure")));
						return owner;
					}

					/**
					 * Shadows the outer parse inside this factory, so only "activity" and "name"
					 * get dedicated parsers and every other attribute becomes a string.
					 */
					private Object parse(String attribute, Message message) {
						if (message.get(attribute).isNull()) return null;
						switch (attribute) {
					case "activity": return parseActivity(message);
					case "name": return parseName(message);
						}
						return message.get(attribute).asString();
					}
								private String parseActivity(Message m) {
									return m.get("activity").as(String.class);
								}
								private String parseName(Message m) {
									return m.get("name").as(String.class);
								}

								/**
								 * Builds Observable.Operation.Procedure structs from "Procedure"
								 * components and fills parameterList from their "Parameter"
								 * children.
								 */
								private class ProcedureStructFactory {
									private List<Observable.Operation.Procedure> create(List<Message> components) {
										List<Observable.Operation.Procedure> structs = new ArrayList<>();
										for (Message component : components)
											structs.add(create(component));
										return structs;
									}

									private Observable.Operation.Procedure create(Message component) {
										Observable.Operation.Procedure owner = new Observable.Operation.Procedure(entities.datamart());
										for (String attrib : component.attributes())
											update(owner, attrib, parse(attrib, component));
										Map<String, List<Message>> components = component.components().stream().collect(groupingBy(Message::type));
										if (components.containsKey("Parameter"))
											update(owner, "parameterList", new ParameterStructFactory().create(components.get("Parameter")));
										return owner;
									}

									/**
									 * Procedure-level parser; "name", "returnType" and
									 * "description" are read as strings, and any other attribute
									 * falls back to its string value.
									 */
									private Object parse(String attribute, Message message) {
										if (message.get(attribute).isNull()) return null;
										switch (attribute) {
									case "name": return parseName(message);
									case "returnType": return parseReturnType(message);
									case "description": return parseDescription(message);
										}
										return message.get(attribute).asString();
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

												/**
												 * Innermost level: each "Parameter" component
												 * becomes a Parameter struct. Its child components
												 * are not read.
												 */
												private class ParameterStructFactory {
													private List<Observable.Operation.Procedure.Parameter> create(List<Message> components) {
														List<Observable.Operation.Procedure.Parameter> structs = new ArrayList<>();
														for (Message component : components)
															structs.add(create(component));
														return structs;
													}

													private Observable.Operation.Procedure.Parameter create(Message component) {
														Observable.Operation.Procedure.Parameter owner = new Observable.Operation.Procedure.Parameter(entities.datamart());
														for (String attrib : component.attributes())
															update(owner, attrib, parse(attrib, component));
														return owner;
													}

													/**
													 * Parameter-level parser; "type" and "name" are read
													 * as strings, a null value gives null, and any other
													 * attribute falls back to its string value.
													 */
													private Object parse(String attribute, Message message) {
														if (message.get(attribute).isNull()) return null;
														switch (attribute) {
													case "type": return parseType(message);
													case "name": return parseName(message);
														}
														return message.get(attribute).asString();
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
