package io.mitenix.cosmos.datahub.datamarts.master;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.message.MessageEvent;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.terminal.Connector;
import io.mitenix.alexandria.terminal.StubConnector;
import io.mitenix.alexandria.zim.ZimStream;
import io.mitenix.cosmos.datahub.MonetTerminal;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Appliance;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.ApplicationJava;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Area;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Asset;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Computer;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Countermeasure;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Hardware;
import io.mitenix.cosmos.datahub.datamarts.master.entities.IncidentRule;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Model;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observer;
import io.mitenix.cosmos.datahub.datamarts.master.entities.OrderType;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Part;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Person;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Place;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Service;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Software;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Tag;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.ApplianceMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.ApplicationJavaMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.ApplicationMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.AreaMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.AssetMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.ComputerMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.CountermeasureMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.HardwareMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.IncidentRuleMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.ModelMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.ObserverMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.OrderTypeMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.PartMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.PersonMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.PlaceMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.ProcessMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.QueryMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.ServiceMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.SoftwareMounter;
import io.mitenix.cosmos.datahub.datamarts.master.mounters.TagMounter;
import io.mitenix.ness.master.Datamart;
import io.mitenix.ness.master.model.Entity;
import io.mitenix.ness.master.reflection.AttributeDefinition;
import io.mitenix.ness.master.reflection.ConceptDefinition;
import io.mitenix.ness.master.reflection.DatamartDefinition;
import io.mitenix.ness.master.reflection.EntityDefinition;
import io.mitenix.ness.master.reflection.StructDefinition;
import io.mitenix.sumus.chronos.Group;
import io.mitenix.sumus.chronos.Period;
import io.mitenix.sumus.chronos.Reel;
import io.mitenix.sumus.chronos.ReelFile;
import io.mitenix.sumus.chronos.Shot;
import io.mitenix.sumus.chronos.State;
import io.mitenix.sumus.chronos.Timeline;
import io.mitenix.sumus.chronos.TimelineStore;

import jakarta.jms.BytesMessage;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.activemq.command.ActiveMQTextMessage;

@SuppressWarnings("unchecked")
public class MasterDatamartImpl implements MasterDatamart {

	private static final String DATAHUB_MESSAGE_TOPIC = "service.ness.datamarts";

	private static final MasterDatamartDefinition definition = new MasterDatamartDefinition();

	private static final Set<String> TIMELINE_EVENTS = Set.of("Analysis", "ComputerAssertion", "Computer", "Switch", "ApplianceAssertion", "CellularGateway",
			"Wireless", "Camera", "QueryAssertion", "RdbmsStatement", "ApplicationAssertion", "Application", "IncidentFinished", "Incident", "incidents");

	private static final Set<String> REEL_EVENTS = Set.of("Status");

	static {
		// Writes this class's definition into the field named "definition" on the object held in
		// MasterDatamart.definition, so code that reaches the definition through the interface
		// sees this instance. The field is made accessible only for the write. Any reflective
		// failure aborts class initialisation.
		try {
			Object ref = MasterDatamart.class.getDeclaredField("definition").get(null);
			Field field = ref.getClass().getDeclaredField("definition");
			field.setAccessible(true);
			field.set(ref, definition);
			field.setAccessible(false);
		} catch (Exception e) {
			throw new ExceptionInInitializerError("Could not set MasterDatamart.definition field");
		}
	}

	private final Connector connector;
	private final MonetTerminal.DatamartsRetryConfig retryConfig;
	private final List<EntityListener> entityListeners = new CopyOnWriteArrayList<>();
	private final Map<String, List<MasterMounter>> mounters = new HashMap<>();
	private final MasterDatamart.Entities entities;
	private Instant ts;

	private boolean hasLocalAccessToTimelines;
	private final Map<String, TimelineNodeImpl> timelines = new ConcurrentHashMap<>();
	private boolean hasLocalAccessToIndicators;
	private final Map<String, IndicatorNodeImpl> indicators = new ConcurrentHashMap<>();
	private boolean hasLocalAccessToReels;
	private final Map<String, ReelNodeImpl> reels = new ConcurrentHashMap<>();

	/**
	 * Volatile so that a translator set from one thread is seen by readers on others without
	 * locking.
	 */
	private volatile Translator translator = new Translator.Identity();
	private volatile boolean initializing = false;

	public MasterDatamartImpl(Connector connector, MonetTerminal.DatamartsRetryConfig retryConfig) {
		this.connector = Objects.requireNonNull(connector);
		this.retryConfig = Objects.requireNonNull(retryConfig);
		this.entities = new MasterDatamart.Entities(this);
		initMounters();
	}

	@Override
	public synchronized MasterDatamartImpl init(String datamartSourceSelector) {
		try {
			// Set before the download so that mounters skip listeners. It is cleared in finally,
			// so live events fire listeners even if init failed.
			initializing = true;
			downloadDatamartFromDatahub(datamartSourceSelector);
			Logger.info("MasterDatamart (" + (snapshotTimetag().isEmpty() ? "" : "snapshot " + snapshotTimetag() + ", ") + connector.clientId() + ") initialized successfully.");
		} catch (Exception e) {
			// Any failure is rethrown as an Error, so a datamart that cannot load does not start
			// half-filled.
			throw new ExceptionInInitializerError("MasterDatamart failed to start because a " + e.getClass().getName() + " occurred: " + e.getMessage());
		} finally {
			this.initializing = false;
		}
		return this;
	}

	@Override
	public boolean requiresDatahubNotifications() {
		return true;
	}

	@Override
	public int size() {
		return entities.size();
	}

	@Override
	public int sizeDisabled() {
		return entities.sizeDisabled();
	}

	@Override
	public <T extends Entity> T get(String id) {
		return (T) entities.get(id);
	}

	@Override
	public Stream<Entity> entities() {
		return entities.streamGeneric();
	}

	@Override
	public void addEntityListener(EntityListener listener) {
		// Null listeners are rejected here because mounters iterate the shared list without
		// checks.
		if (listener == null) throw new NullPointerException("EntityListener cannot be null");
		entityListeners.add(listener);
	}

	@Override
	public DatamartDefinition getDefinition() {
		return definition;
	}

	@Override
	public List<String> listSnapshots() {
		try {
			Message message = requestResponseFromDatahub("listSnapshots", this.listSnapshotsRequest());
			// A reply with success=false carries the error text as its body.
			if (!message.getBooleanProperty("success")) throw new Exception(((TextMessage) message).getText());
			return handleListSnapshotsResponse(message);
		} catch (Exception e) {
			Logger.error("Could not download list of available snapshots: " + e.getMessage(), e);
		}
		return Collections.emptyList();
	}

	private Message listSnapshotsRequest() throws Exception {
		final ActiveMQTextMessage message = new ActiveMQTextMessage();
		message.setText("datamart=" + name() + ";operation=snapshots");
		return message;
	}

	/**
	 * An empty reply yields a list holding one empty string, not an empty list.
	 */
	private List<String> handleListSnapshotsResponse(Message message) throws Exception {
		return Arrays.stream(((TextMessage) message).getText().split(",")).collect(Collectors.toList());
	}

	@Override
	public synchronized MasterDatamart snapshot(String timetag) {
		// A null timetag means the live datamart itself. Otherwise a new instance is built whose
		// overridden snapshotTimetag adds ";timetag=..." to the download request. Such an instance
		// refuses further snapshot calls.
		if (timetag == null) return this;
		return new MasterDatamartImpl(connector, retryConfig) {
			@Override
			protected String snapshotTimetag() {
				return timetag;
			}

			@Override
			public synchronized MasterDatamart snapshot(String timetag) {
				throw new UnsupportedOperationException("Cannot request snapshots to snapshot instances of a datamart");
			}
		}.init(null);
	}

	@Override
	public Instant ts() {
		return ts;
	}

	@Override
	public Place place(String id) {
		return id == null ? null : entities.get(definition.placeEntityDefinition, id);
	}

	@Override
	public Place placeDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.placeEntityDefinition, id);
	}

	@Override
	public Stream<Place> places() {
		return entities.stream(definition.placeEntityDefinition);
	}

	@Override
	public Stream<Place> placesDisabled() {
		return entities.streamDisabled(definition.placeEntityDefinition);
	}

	@Override
	public Area area(String id) {
		return id == null ? null : entities.get(definition.areaEntityDefinition, id);
	}

	@Override
	public Area areaDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.areaEntityDefinition, id);
	}

	@Override
	public Stream<Area> areas() {
		return entities.stream(definition.areaEntityDefinition);
	}

	@Override
	public Stream<Area> areasDisabled() {
		return entities.streamDisabled(definition.areaEntityDefinition);
	}

	@Override
	public Tag tag(String id) {
		return id == null ? null : entities.get(definition.tagEntityDefinition, id);
	}

	@Override
	public Tag tagDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.tagEntityDefinition, id);
	}

	@Override
	public Stream<Tag> tags() {
		return entities.stream(definition.tagEntityDefinition);
	}

	@Override
	public Stream<Tag> tagsDisabled() {
		return entities.streamDisabled(definition.tagEntityDefinition);
	}

	@Override
	public IncidentRule incidentRule(String id) {
		return id == null ? null : entities.get(definition.incidentRuleEntityDefinition, id);
	}

	@Override
	public IncidentRule incidentRuleDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.incidentRuleEntityDefinition, id);
	}

	@Override
	public Stream<IncidentRule> incidentRules() {
		return entities.stream(definition.incidentRuleEntityDefinition);
	}

	@Override
	public Stream<IncidentRule> incidentRulesDisabled() {
		return entities.streamDisabled(definition.incidentRuleEntityDefinition);
	}

	@Override
	public Countermeasure countermeasure(String id) {
		return id == null ? null : entities.get(definition.countermeasureEntityDefinition, id);
	}

	@Override
	public Countermeasure countermeasureDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.countermeasureEntityDefinition, id);
	}

	@Override
	public Stream<Countermeasure> countermeasures() {
		return entities.stream(definition.countermeasureEntityDefinition);
	}

	@Override
	public Stream<Countermeasure> countermeasuresDisabled() {
		return entities.streamDisabled(definition.countermeasureEntityDefinition);
	}

	@Override
	public Model model(String id) {
		return id == null ? null : entities.get(definition.modelEntityDefinition, id);
	}

	@Override
	public Model modelDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.modelEntityDefinition, id);
	}

	@Override
	public Stream<Model> models() {
		return entities.stream(definition.modelEntityDefinition);
	}

	@Override
	public Stream<Model> modelsDisabled() {
		return entities.streamDisabled(definition.modelEntityDefinition);
	}

	@Override
	public OrderType orderType(String id) {
		return id == null ? null : entities.get(definition.orderTypeEntityDefinition, id);
	}

	@Override
	public OrderType orderTypeDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.orderTypeEntityDefinition, id);
	}

	@Override
	public Stream<OrderType> orderTypes() {
		return entities.stream(definition.orderTypeEntityDefinition);
	}

	@Override
	public Stream<OrderType> orderTypesDisabled() {
		return entities.streamDisabled(definition.orderTypeEntityDefinition);
	}

	/**
	 * getDescendant is used for types with descendants, so an id of a subtype entity is also
	 * found.
	 */
	@Override
	public Observable observable(String id) {
		return id == null ? null : entities.getDescendant(definition.observableEntityDefinition, id);
	}

	@Override
	public Observable observableDisabled(String id) {
		return id == null ? null : entities.getDescendantDisabled(definition.observableEntityDefinition, id);
	}

	@Override
	public Stream<Observable> observables() {
		// Observable is abstract and has no stream of its own, so this concatenates the streams of
		// its direct concrete kinds. Hardware and software include their own descendants.
		return Stream.of(persons(), processes(), assets(), parts(), hardwares(), softwares(), queries()).flatMap(Function.identity());
	}

	@Override
	public Stream<Observable> observablesDisabled() {
		return Stream.of(personsDisabled(), processesDisabled(), assetsDisabled(), partsDisabled(), hardwaresDisabled(), softwaresDisabled(), queriesDisabled()).flatMap(Function.identity());
	}

	@Override
	public Person person(String id) {
		return id == null ? null : entities.get(definition.personEntityDefinition, id);
	}

	@Override
	public Person personDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.personEntityDefinition, id);
	}

	@Override
	public Stream<Person> persons() {
		return entities.stream(definition.personEntityDefinition);
	}

	@Override
	public Stream<Person> personsDisabled() {
		return entities.streamDisabled(definition.personEntityDefinition);
	}

	@Override
	public io.mitenix.cosmos.datahub.datamarts.master.entities.Process process(String id) {
		return id == null ? null : entities.get(definition.processEntityDefinition, id);
	}

	@Override
	public io.mitenix.cosmos.datahub.datamarts.master.entities.Process processDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.processEntityDefinition, id);
	}

	@Override
	public Stream<io.mitenix.cosmos.datahub.datamarts.master.entities.Process> processes() {
		return entities.stream(definition.processEntityDefinition);
	}

	@Override
	public Stream<io.mitenix.cosmos.datahub.datamarts.master.entities.Process> processesDisabled() {
		return entities.streamDisabled(definition.processEntityDefinition);
	}

	@Override
	public Asset asset(String id) {
		return id == null ? null : entities.get(definition.assetEntityDefinition, id);
	}

	@Override
	public Asset assetDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.assetEntityDefinition, id);
	}

	@Override
	public Stream<Asset> assets() {
		return entities.stream(definition.assetEntityDefinition);
	}

	@Override
	public Stream<Asset> assetsDisabled() {
		return entities.streamDisabled(definition.assetEntityDefinition);
	}

	@Override
	public Part part(String id) {
		return id == null ? null : entities.get(definition.partEntityDefinition, id);
	}

	@Override
	public Part partDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.partEntityDefinition, id);
	}

	@Override
	public Stream<Part> parts() {
		return entities.stream(definition.partEntityDefinition);
	}

	@Override
	public Stream<Part> partsDisabled() {
		return entities.streamDisabled(definition.partEntityDefinition);
	}

	@Override
	public Hardware hardware(String id) {
		return id == null ? null : entities.getDescendant(definition.hardwareEntityDefinition, id);
	}

	@Override
	public Hardware hardwareDisabled(String id) {
		return id == null ? null : entities.getDescendantDisabled(definition.hardwareEntityDefinition, id);
	}

	/**
	 * Includes plain Hardware entities plus both subtypes, because entities.stream appears to
	 * return only the exact type.
	 */
	@Override
	public Stream<Hardware> hardwares() {
		return Stream.of(entities.<Hardware>stream(definition.hardwareEntityDefinition), appliances(), computers()).flatMap(Function.identity());
	}

	@Override
	public Stream<Hardware> hardwaresDisabled() {
		return Stream.of(entities.<Hardware>streamDisabled(definition.hardwareEntityDefinition), appliancesDisabled(), computersDisabled()).flatMap(Function.identity());
	}

	@Override
	public Appliance appliance(String id) {
		return id == null ? null : entities.get(definition.applianceEntityDefinition, id);
	}

	@Override
	public Appliance applianceDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.applianceEntityDefinition, id);
	}

	@Override
	public Stream<Appliance> appliances() {
		return entities.stream(definition.applianceEntityDefinition);
	}

	@Override
	public Stream<Appliance> appliancesDisabled() {
		return entities.streamDisabled(definition.applianceEntityDefinition);
	}

	@Override
	public Computer computer(String id) {
		return id == null ? null : entities.get(definition.computerEntityDefinition, id);
	}

	@Override
	public Computer computerDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.computerEntityDefinition, id);
	}

	@Override
	public Stream<Computer> computers() {
		return entities.stream(definition.computerEntityDefinition);
	}

	@Override
	public Stream<Computer> computersDisabled() {
		return entities.streamDisabled(definition.computerEntityDefinition);
	}

	@Override
	public Software software(String id) {
		return id == null ? null : entities.getDescendant(definition.softwareEntityDefinition, id);
	}

	@Override
	public Software softwareDisabled(String id) {
		return id == null ? null : entities.getDescendantDisabled(definition.softwareEntityDefinition, id);
	}

	@Override
	public Stream<Software> softwares() {
		return Stream.of(entities.<Software>stream(definition.softwareEntityDefinition), observers(), services(), applications()).flatMap(Function.identity());
	}

	@Override
	public Stream<Software> softwaresDisabled() {
		return Stream.of(entities.<Software>streamDisabled(definition.softwareEntityDefinition), observersDisabled(), servicesDisabled(), applicationsDisabled()).flatMap(Function.identity());
	}

	@Override
	public Observer observer(String id) {
		return id == null ? null : entities.get(definition.observerEntityDefinition, id);
	}

	@Override
	public Observer observerDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.observerEntityDefinition, id);
	}

	@Override
	public Stream<Observer> observers() {
		return entities.stream(definition.observerEntityDefinition);
	}

	@Override
	public Stream<Observer> observersDisabled() {
		return entities.streamDisabled(definition.observerEntityDefinition);
	}

	@Override
	public Service service(String id) {
		return id == null ? null : entities.get(definition.serviceEntityDefinition, id);
	}

	@Override
	public Service serviceDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.serviceEntityDefinition, id);
	}

	@Override
	public Stream<Service> services() {
		return entities.stream(definition.serviceEntityDefinition);
	}

	@Override
	public Stream<Service> servicesDisabled() {
		return entities.streamDisabled(definition.serviceEntityDefinition);
	}

	@Override
	public io.mitenix.cosmos.datahub.datamarts.master.entities.Query query(String id) {
		return id == null ? null : entities.get(definition.queryEntityDefinition, id);
	}

	@Override
	public io.mitenix.cosmos.datahub.datamarts.master.entities.Query queryDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.queryEntityDefinition, id);
	}

	@Override
	public Stream<io.mitenix.cosmos.datahub.datamarts.master.entities.Query> queries() {
		return entities.stream(definition.queryEntityDefinition);
	}

	@Override
	public Stream<io.mitenix.cosmos.datahub.datamarts.master.entities.Query> queriesDisabled() {
		return entities.streamDisabled(definition.queryEntityDefinition);
	}

	@Override
	public Application application(String id) {
		return id == null ? null : entities.getDescendant(definition.applicationEntityDefinition, id);
	}

	@Override
	public Application applicationDisabled(String id) {
		return id == null ? null : entities.getDescendantDisabled(definition.applicationEntityDefinition, id);
	}

	@Override
	public Stream<Application> applications() {
		return Stream.of(entities.<Application>stream(definition.applicationEntityDefinition), applicationJavas()).flatMap(Function.identity());
	}

	@Override
	public Stream<Application> applicationsDisabled() {
		return Stream.of(entities.<Application>streamDisabled(definition.applicationEntityDefinition), applicationJavasDisabled()).flatMap(Function.identity());
	}

	@Override
	public ApplicationJava applicationJava(String id) {
		return id == null ? null : entities.get(definition.applicationJavaEntityDefinition, id);
	}

	@Override
	public ApplicationJava applicationJavaDisabled(String id) {
		return id == null ? null : entities.getDisabled(definition.applicationJavaEntityDefinition, id);
	}

	@Override
	public Stream<ApplicationJava> applicationJavas() {
		return entities.stream(definition.applicationJavaEntityDefinition);
	}

	@Override
	public Stream<ApplicationJava> applicationJavasDisabled() {
		return entities.streamDisabled(definition.applicationJavaEntityDefinition);
	}

	/**
	 * Matches the node's id field against the id, both with ':' replaced by '-'. The result is
	 * materialised with toList() first so that later changes to the map cannot affect the returned
	 * stream.
	 */
	@Override
	public Stream<TimelineNode> timelines(String id) {
		final String key = id.replace(":", "-");
		return timelines.values().stream().
				filter(t -> t.id.replace(":", "-").equals(key)).
				collect(Collectors.<TimelineNode>toList()).stream();
	}

	/**
	 * An existing node is returned as is. Without local file access, a lazy node is created and
	 * cached so that repeated calls share one node and its listener. With local access, every file
	 * was listed at init, so an unknown id yields an empty node.
	 */
	@Override
	public TimelineNode analysisTimeline(String id) {
		final String key = normalizedId(id, "Analysis");
		if (timelines.containsKey(key)) return timelines.get(key);
		if (!hasLocalAccessToTimelines)
			return timelines.computeIfAbsent(key, theId -> new TimelineNodeImpl(id, "Analysis"));
		return TimelineNode.empty();
	}

	@Override
	public TimelineNode computerTimeline(String id) {
		final String key = normalizedId(id, "Computer");
		if (timelines.containsKey(key)) return timelines.get(key);
		if (!hasLocalAccessToTimelines)
			return timelines.computeIfAbsent(key, theId -> new TimelineNodeImpl(id, "Computer"));
		return TimelineNode.empty();
	}

	@Override
	public TimelineNode switchTimeline(String id) {
		final String key = normalizedId(id, "Switch");
		if (timelines.containsKey(key)) return timelines.get(key);
		if (!hasLocalAccessToTimelines)
			return timelines.computeIfAbsent(key, theId -> new TimelineNodeImpl(id, "Switch"));
		return TimelineNode.empty();
	}

	@Override
	public TimelineNode cellularGatewayTimeline(String id) {
		final String key = normalizedId(id, "CellularGateway");
		if (timelines.containsKey(key)) return timelines.get(key);
		if (!hasLocalAccessToTimelines)
			return timelines.computeIfAbsent(key, theId -> new TimelineNodeImpl(id, "CellularGateway"));
		return TimelineNode.empty();
	}

	@Override
	public TimelineNode wirelessTimeline(String id) {
		final String key = normalizedId(id, "Wireless");
		if (timelines.containsKey(key)) return timelines.get(key);
		if (!hasLocalAccessToTimelines)
			return timelines.computeIfAbsent(key, theId -> new TimelineNodeImpl(id, "Wireless"));
		return TimelineNode.empty();
	}

	@Override
	public TimelineNode cameraTimeline(String id) {
		final String key = normalizedId(id, "Camera");
		if (timelines.containsKey(key)) return timelines.get(key);
		if (!hasLocalAccessToTimelines)
			return timelines.computeIfAbsent(key, theId -> new TimelineNodeImpl(id, "Camera"));
		return TimelineNode.empty();
	}

	@Override
	public TimelineNode rdbmsStatementTimeline(String id) {
		final String key = normalizedId(id, "RdbmsStatement");
		if (timelines.containsKey(key)) return timelines.get(key);
		if (!hasLocalAccessToTimelines)
			return timelines.computeIfAbsent(key, theId -> new TimelineNodeImpl(id, "RdbmsStatement"));
		return TimelineNode.empty();
	}

	@Override
	public TimelineNode applicationTimeline(String id) {
		final String key = normalizedId(id, "Application");
		if (timelines.containsKey(key)) return timelines.get(key);
		if (!hasLocalAccessToTimelines)
			return timelines.computeIfAbsent(key, theId -> new TimelineNodeImpl(id, "Application"));
		return TimelineNode.empty();
	}

	@Override
	public TimelineNode incidentsTimeline(String id) {
		final String key = normalizedId(id, "incidents");
		if (timelines.containsKey(key)) return timelines.get(key);
		if (!hasLocalAccessToTimelines)
			return timelines.computeIfAbsent(key, theId -> new TimelineNodeImpl(id, "incidents"));
		return TimelineNode.empty();
	}

	@Override
	public Stream<ReelNode> reels(String id) {
		final String key = id.replace(":", "-");
		return reels.values().stream().
				filter(r -> r.id.replace(":", "-").equals(key)).
				collect(Collectors.<ReelNode>toList()).stream();
	}

	@Override
	public ReelNode statusReel(String id) {
		final String key = normalizedId(id, "Status");
		if (reels.containsKey(key)) return reels.get(key);
		if (!hasLocalAccessToReels)
			return reels.computeIfAbsent(key, theId -> new ReelNodeImpl(id, "Status"));
		return ReelNode.empty();
	}

	@Override
	public Stream<ReelNode> statusReels() {
		return reels.values().stream().
				filter(r -> r.type.equals("Status")).
				collect(Collectors.<ReelNode>toList()).stream();
	}

	/**
	 * Same caching rule as the timeline accessors, keyed by a fixed "type.indicator" name. With
	 * local access only indicators listed at init exist; otherwise a node is created on first use.
	 */
	@Override
	public IndicatorNode pendingIncidentsIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("incidents.pendingIncidents") ? indicators.get("incidents.pendingIncidents") : IndicatorNode.empty();
		return indicators.computeIfAbsent("incidents.pendingIncidents", theId -> new IndicatorNodeImpl("incidents.pendingIncidents", null));
	}

	@Override
	public IndicatorNode incidentFinishedTimeIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("incidents.incidentFinishedTime") ? indicators.get("incidents.incidentFinishedTime") : IndicatorNode.empty();
		return indicators.computeIfAbsent("incidents.incidentFinishedTime", theId -> new IndicatorNodeImpl("incidents.incidentFinishedTime", null));
	}

	@Override
	public IndicatorNode availabilityIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Analysis.availability") ? indicators.get("Analysis.availability") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Analysis.availability", theId -> new IndicatorNodeImpl("Analysis.availability", null));
	}

	@Override
	public IndicatorNode healthIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Analysis.health") ? indicators.get("Analysis.health") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Analysis.health", theId -> new IndicatorNodeImpl("Analysis.health", null));
	}

	@Override
	public IndicatorNode riskIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Analysis.risk") ? indicators.get("Analysis.risk") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Analysis.risk", theId -> new IndicatorNodeImpl("Analysis.risk", null));
	}

	@Override
	public IndicatorNode usageRAMIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.usageRAM") ? indicators.get("Computer.usageRAM") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.usageRAM", theId -> new IndicatorNodeImpl("Computer.usageRAM", null));
	}

	@Override
	public IndicatorNode usageHDDIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.usageHDD") ? indicators.get("Computer.usageHDD") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.usageHDD", theId -> new IndicatorNodeImpl("Computer.usageHDD", null));
	}

	@Override
	public IndicatorNode usageCPUIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.usageCPU") ? indicators.get("Computer.usageCPU") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.usageCPU", theId -> new IndicatorNodeImpl("Computer.usageCPU", null));
	}

	@Override
	public IndicatorNode usageSystemIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.usageSystem") ? indicators.get("Computer.usageSystem") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.usageSystem", theId -> new IndicatorNodeImpl("Computer.usageSystem", null));
	}

	@Override
	public IndicatorNode usageThreadsIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.usageThreads") ? indicators.get("Computer.usageThreads") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.usageThreads", theId -> new IndicatorNodeImpl("Computer.usageThreads", null));
	}

	@Override
	public IndicatorNode usageFilesIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.usageFiles") ? indicators.get("Computer.usageFiles") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.usageFiles", theId -> new IndicatorNodeImpl("Computer.usageFiles", null));
	}

	@Override
	public IndicatorNode temperatureKernelIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.temperatureKernel") ? indicators.get("Computer.temperatureKernel") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.temperatureKernel", theId -> new IndicatorNodeImpl("Computer.temperatureKernel", null));
	}

	@Override
	public IndicatorNode temperatureExternalIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.temperatureExternal") ? indicators.get("Computer.temperatureExternal") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.temperatureExternal", theId -> new IndicatorNodeImpl("Computer.temperatureExternal", null));
	}

	@Override
	public IndicatorNode dataReceivedIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.dataReceived") ? indicators.get("Computer.dataReceived") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.dataReceived", theId -> new IndicatorNodeImpl("Computer.dataReceived", null));
	}

	@Override
	public IndicatorNode dataSentIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.dataSent") ? indicators.get("Computer.dataSent") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.dataSent", theId -> new IndicatorNodeImpl("Computer.dataSent", null));
	}

	@Override
	public IndicatorNode applicationsSystemIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.applicationsSystem") ? indicators.get("Computer.applicationsSystem") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.applicationsSystem", theId -> new IndicatorNodeImpl("Computer.applicationsSystem", null));
	}

	@Override
	public IndicatorNode applicationsKnownIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.applicationsKnown") ? indicators.get("Computer.applicationsKnown") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.applicationsKnown", theId -> new IndicatorNodeImpl("Computer.applicationsKnown", null));
	}

	@Override
	public IndicatorNode applicationsUnknownIndicator() {
		if (hasLocalAccessToIndicators)
			return indicators.containsKey("Computer.applicationsUnknown") ? indicators.get("Computer.applicationsUnknown") : IndicatorNode.empty();
		return indicators.computeIfAbsent("Computer.applicationsUnknown", theId -> new IndicatorNodeImpl("Computer.applicationsUnknown", null));
	}

	@Override
	public Translator translator() {
		return translator;
	}

	@Override
	public void translator(Translator translator) {
		this.translator = translator;
	}

	private void downloadDatamartFromDatahub(String datamartSourceSelector) throws DatahubRequestException {
		// A StubConnector has no datahub behind it, so the datamart stays empty and no timelines,
		// indicators or reels are listed.
		if (connector instanceof StubConnector) return;
		Logger.debug("Downloading datamart from datahub...");
		long start = System.currentTimeMillis();
		Logger.debug("Downloading entities...");
		int[] eventCount = new int[1];
		loadEntitiesFromEvents(downloadEntities(eventCount, datamartSourceSelector), eventCount);
		loadTimelinesFromDatahub();
		loadIndicatorsFromDatahub();
		loadReelsFromDatahub();
		long time = System.currentTimeMillis() - start;
		Logger.debug("Datamart downloaded from datahub after " + time + " ms");
	}

	/**
	 * Each listed path must be an absolute-ish path whose parent directory names the type. For
	 * example, ".../Computer/srv1.timeline" becomes id "srv1" and type "Computer". A failure on
	 * one entry is logged and skipped, so the remaining entries still load.
	 */
	private void loadTimelinesFromDatahub() {
		Logger.debug("Downloading timelines...");
		// This is a Boolean rather than a boolean so that "no files seen" stays null. Local access
		// is then the AND of file.exists() over all listed files, and it ends up false when
		// nothing was listed.
		Boolean hasLocalAccessToTimelines = null;
		for (String filename : listTimelineFiles()) {
			// Splitting an empty reply on "," yields one empty string, which is skipped here.
			if (filename == null || filename.isBlank()) continue;
			try {
				File file = new File(filename);
				String id = file.getName().replace(".timeline", "");
				String type = file.getParentFile().getName();
				TimelineNodeImpl node = new TimelineNodeImpl(id, type, file.exists() ? file : null);
				timelines.put(normalizedId(id, type), node);
				if (hasLocalAccessToTimelines == null) hasLocalAccessToTimelines = file.exists();
				else hasLocalAccessToTimelines = hasLocalAccessToTimelines & file.exists();
			} catch (Exception e) {
				Logger.debug("Could not load timeline " + filename + " -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
		this.hasLocalAccessToTimelines = hasLocalAccessToTimelines != null && hasLocalAccessToTimelines;
		Logger.debug("Loaded " + timelines.size() + " timelines (hasLocalAccessToTimelines=" + this.hasLocalAccessToTimelines + ")");
	}

	private String[] listTimelineFiles() {
		try {
			final ActiveMQTextMessage request = new ActiveMQTextMessage();
			request.setText("datamart=" + name() + ";operation=list-timelines;");
			Message message = requestResponseFromDatahub("list-timelines", request);
			if (!message.getBooleanProperty("success")) throw new Exception(((TextMessage) message).getText());
			return ((TextMessage) message).getText().split(",");
		} catch (Exception e) {
			Logger.error(e);
		}
		return new String[0];
	}

	private void loadIndicatorsFromDatahub() {
		Logger.debug("Downloading indicators...");
		Boolean hasLocalAccessToIndicators = null;
		for (String filename : listIndicatorFiles()) {
			if (filename == null || filename.isBlank()) continue;
			try {
				File file = new File(filename);
				String id = file.getName().replace(".indicator", "");
				IndicatorNodeImpl node = new IndicatorNodeImpl(id, file.exists() ? file : null);
				indicators.put(id, node);
				if (hasLocalAccessToIndicators == null) hasLocalAccessToIndicators = file.exists();
				else hasLocalAccessToIndicators = hasLocalAccessToIndicators & file.exists();
			} catch (Exception e) {
				Logger.debug("Could not load indicator " + filename + " -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
		this.hasLocalAccessToIndicators = hasLocalAccessToIndicators != null && hasLocalAccessToIndicators;
		Logger.debug("Loaded " + indicators.size() + " indicators (hasLocalAccessToIndicators=" + this.hasLocalAccessToIndicators + ")");
	}

	private String[] listIndicatorFiles() {
		try {
			final ActiveMQTextMessage request = new ActiveMQTextMessage();
			request.setText("datamart=" + name() + ";operation=list-indicators;");
			Message message = requestResponseFromDatahub("list-indicators", request);
			if (!message.getBooleanProperty("success")) throw new Exception(((TextMessage) message).getText());
			return ((TextMessage) message).getText().split(",");
		} catch (Exception e) {
			Logger.error(e);
		}
		return new String[0];
	}

	private void loadReelsFromDatahub() {
		Logger.debug("Downloading reels...");
		Boolean hasLocalAccessToReels = null;
		for (String filename : listReelFiles()) {
			if (filename == null || filename.isBlank()) continue;
			try {
				File file = new File(filename);
				String id = file.getName().replace(".reel", "");
				String type = file.getParentFile().getName();
				ReelNodeImpl node = new ReelNodeImpl(id, type, file.exists() ? file : null);
				this.reels.put(normalizedId(id, type), node);
				if (hasLocalAccessToReels == null) hasLocalAccessToReels = file.exists();
				else hasLocalAccessToReels = hasLocalAccessToReels & file.exists();
			} catch (Exception e) {
				Logger.debug("Could not load reel " + filename + " -> " + e.getClass().getSimpleName() + ": " + e.getMessage());
			}
		}
		this.hasLocalAccessToReels = hasLocalAccessToReels != null && hasLocalAccessToReels;
		Logger.debug("Loaded " + reels.size() + " reels");
	}

	private String[] listReelFiles() {
		try {
			final ActiveMQTextMessage request = new ActiveMQTextMessage();
			request.setText("datamart=" + name() + ";operation=list-reels;");
			Message message = requestResponseFromDatahub("list-reels", request);
			if (!message.getBooleanProperty("success")) throw new Exception(((TextMessage) message).getText());
			return ((TextMessage) message).getText().split(",");
		} catch (Exception e) {
			Logger.error(e);
		}
		return new String[0];
	}

	/**
	 * A missing reply surfaces as a NullPointerException and is reported as "no response".
	 * DatahubRequestException is rethrown unchanged so that its message is not wrapped twice.
	 */
	private Stream<Event> downloadEntities(int[] eventCount, String datamartSourceSelector) throws DatahubRequestException {
		try {
			Message message = requestResponseFromDatahub("downloadEvents", downloadEntitiesRequest(datamartSourceSelector));
			if (!message.getBooleanProperty("success")) throw new Exception(((TextMessage) message).getText());
			return handleDownloadResponse(message, eventCount);
		} catch (NullPointerException e) {
			throw new DatahubRequestException("Could not download datamart: no response from datahub.");
		} catch (DatahubRequestException e) {
			throw e;
		} catch (Exception e) {
			throw new DatahubRequestException("Could not download datamart: " + e.getMessage());
		}
	}

	/**
	 * Produces text such as "datamart=<name>;operation=entities;timetag=<t>;sourceSelector=<s>".
	 * The last two parts appear only when a snapshot timetag is set and when a selector is given.
	 */
	private Message downloadEntitiesRequest(String datamartSourceSelector) throws Exception {
		final ActiveMQTextMessage message = new ActiveMQTextMessage();
		message.setText("datamart=" + name() + ";" +
				"operation=entities" +
				(snapshotTimetag().isEmpty() ? "" : ";timetag=" + snapshotTimetag()) +
				(datamartSourceSelector == null ? "" : ";sourceSelector=" + datamartSourceSelector));
		return message;
	}

	protected String snapshotTimetag() {
		return "";
	}

	/**
	 * The "size" property gives the payload length. The body is read fully into memory and then
	 * decoded lazily as a ZIM stream of message events.
	 */
	private Stream<Event> handleDownloadResponse(Message message, int[] eventCount) throws Exception {
		BytesMessage m = (BytesMessage) message;
		eventCount[0] = m.getIntProperty("size");
		int size = m.getIntProperty("size");
		byte[] bytes = new byte[size];
		m.readBytes(bytes, size);
		return ZimStream.of(new ByteArrayInputStream(bytes)).map(MessageEvent::new);
	}

	private void loadEntitiesFromEvents(Stream<Event> events, int[] eventCount) {
		events.forEach(this::mount);
	}

	/**
	 * ts advances to each event's timestamp before mounting, so after the download it holds the
	 * last event's time. Any Throwable is logged so that one bad event does not stop the rest of
	 * the stream.
	 */
	public synchronized void mount(Event event) {
		try {
			if (event == null) return;
			ts = event.ts();
			mountEntities(event);
		} catch (Throwable e) {
			Logger.error("Error while mounting event ss=" + event.ss() + ", ts=" + event.ts() + " -> " + e.getMessage(), e);
		}
	}

	/**
	 * Notifications have the form "type\0id". Both handlers always run, and each one ignores types
	 * outside its own set. A notification without the separator throws an index exception, which
	 * is caught and logged below.
	 */
	public synchronized void handleDatahubNotification(String notification) {
		try {
			if (notification == null || notification.isBlank()) return;
			final String[] typeAndSs = notification.split("\0");
			handleTimelineNotification(typeAndSs[0], typeAndSs[1]);
			handleReelNotification(typeAndSs[0], typeAndSs[1]);
		} catch (Throwable e) {
			Logger.error("Error while processing datahub notification " + notification + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Creates the node if it is unknown, so a change listener can later attach to a reel first
	 * announced by a notification.
	 */
	private void handleReelNotification(String type, String id) {
		if (!REEL_EVENTS.contains(type)) return;
		final String key = normalizedId(id, type);
		final ReelNodeImpl reel = reels.computeIfAbsent(key, k -> new ReelNodeImpl(id, type, null));
		reel.notifyChange();
	}

	/**
	 * Only types in TIMELINE_EVENTS are handled. The notified type is a timeline type or an event
	 * type that feeds timelines (sourcesOfTimeline), e.g. "ComputerAssertion" notifies the
	 * "Computer" timeline. A node is created on first notification if none exists, unless the
	 * event type feeds several timeline types (ApplianceAssertion): then only their existing nodes
	 * are notified.
	 */
	private void handleTimelineNotification(String type, String id) {
		if (!TIMELINE_EVENTS.contains(type)) return;
		final List<String> timelineTypes = TIMELINE_EVENTS.stream().filter(t -> !sourcesOfTimeline(t).isEmpty() && (t.equals(type) || sourcesOfTimeline(t).contains(type))).toList();
		for (String timelineType : timelineTypes) {
			final String key = normalizedId(id, timelineType);
			final TimelineNodeImpl timeline = timelineTypes.size() == 1 ? timelines.computeIfAbsent(key, k -> new TimelineNodeImpl(id, timelineType, null)) : timelines.get(key);
			if (timeline != null) timeline.notifyChange();
		}
	}

	/**
	 * Colons in the id become dashes so that the last ':' always separates id from type. For
	 * example, id "a:b" with type "Computer" gives the key "a-b:Computer".
	 */
	private String normalizedId(String id, String type) {
		return id.replace(":", "-") + ":" + type;
	}

	/**
	 * Only event types registered in initMounters are mounted; other types are dropped silently.
	 * Listeners are off while initializing, so the bulk download does not fire a change per
	 * entity.
	 */
	private void mountEntities(Event event) {
		try {
			List<MasterMounter> mounters = this.mounters.get(event.type());
			if (mounters == null) return;
			mounters.forEach(m -> m.useListeners(!initializing).mount(event));
		} catch (Exception e) {
			Logger.error("Failed to mount event of type " + event.type() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Maps an event type to its mounters. The lists start with capacity 1 but allow more than one
	 * mounter per type. Every mounter shares the same listener list, so listeners added later
	 * still apply.
	 */
	private void initMounters() {
		mounters.computeIfAbsent("PlaceAssertion", type -> new ArrayList<>(1)).add(new PlaceMounter(entities, entityListeners));
		mounters.computeIfAbsent("AreaAssertion", type -> new ArrayList<>(1)).add(new AreaMounter(entities, entityListeners));
		mounters.computeIfAbsent("TagAssertion", type -> new ArrayList<>(1)).add(new TagMounter(entities, entityListeners));
		mounters.computeIfAbsent("IncidentRuleAssertion", type -> new ArrayList<>(1)).add(new IncidentRuleMounter(entities, entityListeners));
		mounters.computeIfAbsent("CountermeasureAssertion", type -> new ArrayList<>(1)).add(new CountermeasureMounter(entities, entityListeners));
		mounters.computeIfAbsent("ModelAssertion", type -> new ArrayList<>(1)).add(new ModelMounter(entities, entityListeners));
		mounters.computeIfAbsent("OrderTypeAssertion", type -> new ArrayList<>(1)).add(new OrderTypeMounter(entities, entityListeners));
		mounters.computeIfAbsent("PersonAssertion", type -> new ArrayList<>(1)).add(new PersonMounter(entities, entityListeners));
		mounters.computeIfAbsent("ProcessAssertion", type -> new ArrayList<>(1)).add(new ProcessMounter(entities, entityListeners));
		mounters.computeIfAbsent("AssetAssertion", type -> new ArrayList<>(1)).add(new AssetMounter(entities, entityListeners));
		mounters.computeIfAbsent("PartAssertion", type -> new ArrayList<>(1)).add(new PartMounter(entities, entityListeners));
		mounters.computeIfAbsent("HardwareAssertion", type -> new ArrayList<>(1)).add(new HardwareMounter(entities, entityListeners));
		mounters.computeIfAbsent("ApplianceAssertion", type -> new ArrayList<>(1)).add(new ApplianceMounter(entities, entityListeners));
		mounters.computeIfAbsent("ComputerAssertion", type -> new ArrayList<>(1)).add(new ComputerMounter(entities, entityListeners));
		mounters.computeIfAbsent("SoftwareAssertion", type -> new ArrayList<>(1)).add(new SoftwareMounter(entities, entityListeners));
		mounters.computeIfAbsent("ObserverAssertion", type -> new ArrayList<>(1)).add(new ObserverMounter(entities, entityListeners));
		mounters.computeIfAbsent("ServiceAssertion", type -> new ArrayList<>(1)).add(new ServiceMounter(entities, entityListeners));
		mounters.computeIfAbsent("QueryAssertion", type -> new ArrayList<>(1)).add(new QueryMounter(entities, entityListeners));
		mounters.computeIfAbsent("ApplicationAssertion", type -> new ArrayList<>(1)).add(new ApplicationMounter(entities, entityListeners));
		mounters.computeIfAbsent("ApplicationJavaAssertion", type -> new ArrayList<>(1)).add(new ApplicationJavaMounter(entities, entityListeners));
	}

	private static int availableThreads() {
		return Runtime.getRuntime().availableProcessors();
	}

	/**
	 * Sends the request up to maxAttempts times and multiplies the timeout after each unanswered
	 * try. For example, an initial timeout of 10 with multiplier 2 and 3 attempts waits 10, then
	 * 20, then 40 units. The first non-null reply is returned even if its success flag is false,
	 * so callers must check that flag themselves.
	 */
	private Message requestResponseFromDatahub(final String requestName, final Message request) throws MasterDatamart.DatahubRequestException {
		long timeout = retryConfig.initialTimeoutAmount;
		for (int i = 0; i < retryConfig.maxAttempts; i++) {
			Message message = connector.requestResponse(DATAHUB_MESSAGE_TOPIC, request, timeout, retryConfig.timeoutUnit);
			if (message != null) return message;
			// No "trying again" warning is logged after the final attempt, because none follows.
			if (i < retryConfig.maxAttempts - 1) {
				Logger.warn("(" + (i + 1) + ") Datahub did not respond after " + timeout + " " + retryConfig.timeoutUnit + " to the request '" + requestName + "'. Trying again...");
			}
			timeout *= retryConfig.timeoutMultiplier;
		}
		// Reached only when every attempt returned null.
		throw new DatahubRequestException("Datahub did not respond to the request '" + requestName + "' after " + retryConfig.maxAttempts);
	}

	private class IndicatorNodeImpl implements IndicatorNode {

		private final String id;
		private volatile File file;

		private IndicatorNodeImpl(String id, File file) {
			this.id = Objects.requireNonNull(id);
			this.file = file;
		}

		@Override
		public boolean exists() {
			try {
				return get() != null;
			} catch (IndicatorNotAvailableException e) {
				return false;
			}
		}

		@Override
		public Indicator get() throws IndicatorNotAvailableException {
			synchronized (this) {
				try {
					if (hasLocalAccessToIndicators)
						return loadFile();
					else
						return downloadFromDatahub();
				} catch (Exception e) {
					throw new IndicatorNotAvailableException(e);
				}
			}
		}

		/**
		 * Mode "path" is requested while local access is believed. A text reply carries a file
		 * path: if that path exists here it is loaded directly. Otherwise the shared local-access
		 * flag is turned off and the bytes are requested with mode "download". The flag belongs to
		 * the outer datamart, so switching it affects every indicator node.
		 */
		private Indicator downloadFromDatahub() throws Exception {
			Message response = requestResponseFromDatahub("get-indicator=" + id, request(hasLocalAccessToIndicators ? "path" : "download"));
			if (!response.getBooleanProperty("success"))
				throw new IndicatorNotAvailableException("Could not get indicator " + id + " because datahub returned success=false in the response");
			if (response instanceof TextMessage) {
				this.file = getFile((TextMessage) response);
				hasLocalAccessToIndicators = true;
				if (file != null && file.exists()) return loadFile();
				file = null;
				hasLocalAccessToIndicators = false;
				response = requestResponseFromDatahub("get-indicator=" + id, request("download"));
			}
			if (!response.getBooleanProperty("success"))
				throw new IndicatorNotAvailableException("Could not get indicator " + id + " because datahub returned success=false in the response");
			return readFromBytes((BytesMessage) response);
		}

		private Indicator readFromBytes(BytesMessage m) throws Exception {
			int messageSize = m.getIntProperty("size");
			byte[] bytes = new byte[messageSize];
			m.readBytes(bytes, messageSize);
			return Indicator.load(new ByteArrayInputStream(bytes));
		}

		private Message request(String mode) throws Exception {
			final ActiveMQTextMessage message = new ActiveMQTextMessage();
			message.setText("datamart=" + name() + ";" +
					"operation=get-indicator;" +
					"id=" + id + ";" +
					"mode=" + mode);
			return message;
		}

		private File getFile(TextMessage m) {
			try {
				return new File(m.getText());
			} catch (Exception e) {
				return null;
			}
		}

		private Indicator loadFile() throws Exception {
			try (FileInputStream stream = new FileInputStream(file)) {
				return Indicator.load(stream);
			}
		}
	}

	private class ReelNodeImpl implements ReelNode {

		private final String id;
		private final String type;
		private volatile File file;
		private volatile ReelFile reelFile;
		private volatile File download;
		private volatile ChangeListener listener;
		private volatile boolean disposed;

		private ReelNodeImpl(String id, String type) {
			this(id, type, null);
		}

		private ReelNodeImpl(String id, String type, File file) {
			this.id = Objects.requireNonNull(id);
			this.type = Objects.requireNonNull(type);
			this.file = file;
		}

		@Override
		public String id() {
			return id;
		}

		@Override
		public String type() {
			return type;
		}

		/**
		 * Removes the node from the datamart's map under its normalized "id:type" key. Later
		 * accessor calls create a fresh node, while this instance throws on reads.
		 */
		@Override
		public void dispose() {
			synchronized (this) {
				if (disposed) return;
				clearCache();
				this.listener = null;
				reels.remove(normalizedId(id, type));
				this.disposed = true;
			}
		}

		@Override
		public Instant start() throws ReelNotAvailableException {
			ReelFile reelFile = reelFile();
			if (reelFile == null) return null;
			return reelFile.start();
		}

		@Override
		public State stateOf(String signal) throws ReelNotAvailableException {
			return reelFile().lastStateOf(signal);
		}

		@Override
		public Set<String> signals() throws ReelNotAvailableException {
			return reelFile().signals();
		}

		@Override
		public List<State> stateOf(Stream<String> signals) throws ReelNotAvailableException {
			ReelFile reelFile = reelFile();
			return signals.map(reelFile::lastStateOf).toList();
		}

		@Override
		public Shot lastShotOf(String signal) throws ReelNotAvailableException {
			return reelFile().lastShotOf(signal);
		}

		@Override
		public List<Shot> lastShots() throws ReelNotAvailableException {
			return reelFile().lastShots();
		}

		@Override
		public List<Shot> lastShots(String group) throws ReelNotAvailableException {
			return reelFile().lastShots(group);
		}

		@Override
		public List<Shot> lastShots(Group group) throws ReelNotAvailableException {
			return reelFile().lastShots(group);
		}

		@Override
		public Reel get(Period period) throws ReelNotAvailableException {
			reelFile();
			return reelFile().reel().by(period);
		}

		@Override
		public Reel get(Instant from, Instant to, Period period) throws ReelNotAvailableException {
			return reelFile().reel(from, to).by(period);
		}

		@Override
		public boolean exists() {
			try {
				return reelFile() != null;
			} catch (ReelNotAvailableException e) {
				return false;
			}
		}

		/**
		 * A local file is reopened on every call and never cached. A downloaded copy is cached
		 * until notifyChange or dispose clears it. A disposed node always throws.
		 */
		private ReelFile reelFile() throws ReelNotAvailableException {
			synchronized (this) {
				if (disposed) throw new ReelNotAvailableException("This " + getClass().getSimpleName() + " is disposed.");
				try {
					if (hasLocalAccessToReels && file != null && this.file.exists()) return loadFile();
					if (reelFile != null) return reelFile;
					reelFile = downloadFromDatahub();
					return this.reelFile;
				} catch (Exception e) {
					throw new ReelNotAvailableException(e);
				}
			}
		}

		@Override
		public void setChangeListener(ChangeListener listener) {
			this.listener = listener;
		}

		/**
		 * The listener runs on a new thread, so its callback does not execute while this node's
		 * lock is held.
		 */
		private void notifyChange() {
			synchronized (this) {
				if (disposed) return;
				try {
					clearCache();
					// Errors from starting the thread are swallowed so that a notification never
					// breaks the caller.
					if (listener != null) new Thread(() -> listener.notifyChange(this), "Master-ReelNodeImpl-" + System.currentTimeMillis()).start();
				} catch (Throwable ignored) {
				}
			}
		}

		/**
		 * With local access the path stays valid across changes, so it is kept. Otherwise the
		 * temporary download is forgotten and fetched again on the next read. The temporary file of
		 * the last download is deleted either way.
		 */
		private void clearCache() {
			reelFile = null;
			if (download != null) download.delete();
			if (!hasLocalAccessToReels) file = null;
		}

		private ReelFile loadFile() throws Exception {
			return ReelFile.open(this.file);
		}

		/**
		 * Same path-then-download fallback as for indicators. A text reply whose path does not
		 * exist locally switches the shared reel flag off for all reels.
		 */
		private ReelFile downloadFromDatahub() throws Exception {
			Message response = requestResponseFromDatahub("get-reel=" + id, request(hasLocalAccessToReels ? "path" : "download"));
			if (!response.getBooleanProperty("success"))
				throw new ReelNotAvailableException("Could not get reel " + id + " because datahub returned success=false in the response");
			if (response instanceof TextMessage) {
				this.file = getFile((TextMessage) response);
				hasLocalAccessToReels = true;
				if (file != null && file.exists()) return loadFile();
				file = null;
				hasLocalAccessToReels = false;
				response = requestResponseFromDatahub("get-reel=" + id, request("download"));
			}
			if (!response.getBooleanProperty("success"))
				throw new ReelNotAvailableException("Could not get reel " + id + " because datahub returned success=false in the response");
			return readFromBytes((BytesMessage) response);
		}

		/**
		 * The bytes are written to a temporary file, deleted when the cache is cleared or at JVM
		 * exit, because ReelFile opens from a file. The flag is set to false, so the temporary
		 * file counts as a download and not as datahub-local access.
		 */
		private ReelFile readFromBytes(BytesMessage m) throws Exception {
			int size = m.getIntProperty("size");
			byte[] bytes = new byte[size];
			m.readBytes(bytes, size);
			this.file = download = File.createTempFile(id(), ".reel");
			Files.write(this.file.toPath(), bytes, StandardOpenOption.CREATE);
			this.file.deleteOnExit();
			hasLocalAccessToReels = false;
			return loadFile();
		}

		private File getFile(TextMessage m) {
			try {
				return new File(m.getText());
			} catch (Exception e) {
				return null;
			}
		}

		private Message request(String mode) throws Exception {
			final ActiveMQTextMessage message = new ActiveMQTextMessage();
			message.setText("datamart=" + name() + ";" +
					"operation=get-reel;" +
					"id=" + id() + ";" +
					"mode=" + mode + ";" +
					"type=" + type);
			return message;
		}
	}

	private class TimelineNodeImpl implements TimelineNode {

		private final String id;
		private final String type;
		private volatile File file;
		private volatile TimelineStore timelineFile;
		private volatile File download;
		private volatile ChangeListener listener;
		private volatile boolean disposed;

		private TimelineNodeImpl(String id, String type) {
			this(id, type, null);
		}

		private TimelineNodeImpl(String id, String type, File file) {
			this.id = Objects.requireNonNull(id);
			this.type = Objects.requireNonNull(type);
			this.file = file;
		}

		@Override
		public String id() {
			return id;
		}

		@Override
		public String type() {
			return type;
		}

		@Override
		public boolean exists() {
			try {
				return timelineFile() != null;
			} catch (TimelineNotAvailableException e) {
				return false;
			}
		}

		@Override
		public void dispose() {
			synchronized (this) {
				if (disposed) return;
				clearCache();
				this.listener = null;
				timelines.remove(normalizedId(id, type));
				this.disposed = true;
			}
		}

		@Override
		public TimelineStore.TimeModel timeModel() throws TimelineNotAvailableException {
			return timelineFile().timeModel();
		}

		@Override
		public TimelineStore.SensorModel sensorModel() throws TimelineNotAvailableException {
			return timelineFile().sensorModel();
		}

		@Override
		public Instant first() throws TimelineNotAvailableException {
			return timelineFile().first();
		}

		@Override
		public Instant last() throws TimelineNotAvailableException {
			return timelineFile().last();
		}

		@Override
		public Timeline get() throws TimelineNotAvailableException {
			synchronized (this) {
				if (disposed)
					throw new MasterDatamart.TimelineNotAvailableException("This " + getClass().getSimpleName() + " is disposed.");
				try {
					return timelineFile().timeline();
				} catch (Exception e) {
					throw new MasterDatamart.TimelineNotAvailableException(e);
				}
			}
		}

		/**
		 * Same caching rules as ReelNodeImpl.reelFile: local files are reopened each call, and
		 * downloads are cached until a change notification arrives.
		 */
		private TimelineStore timelineFile() throws TimelineNotAvailableException {
			synchronized (this) {
				if (disposed)
					throw new MasterDatamart.TimelineNotAvailableException("This " + getClass().getSimpleName() + " is disposed.");
				try {
					if (hasLocalAccessToTimelines && file != null && this.file.exists()) return loadFile();
					if (timelineFile != null) return timelineFile;
					timelineFile = downloadFromDatahub();
					return this.timelineFile;
				} catch (Exception e) {
					throw new TimelineNotAvailableException(e);
				}
			}
		}

		@Override
		public void setChangeListener(ChangeListener listener) {
			this.listener = listener;
		}

		private void notifyChange() {
			synchronized (this) {
				if (disposed) return;
				try {
					clearCache();
					if (listener != null) new Thread(() -> listener.notifyChange(this), "Master-TimelineNodeImpl-" + System.currentTimeMillis()).start();
				} catch (Throwable ignored) {
				}
			}
		}

		private void clearCache() {
			this.timelineFile = null;
			if (download != null) download.delete();
			if (!hasLocalAccessToTimelines) this.file = null;
		}

		private TimelineStore loadFile() throws Exception {
			return TimelineStore.of(this.file);
		}

		private TimelineStore downloadFromDatahub() throws Exception {
			Message response = requestResponseFromDatahub("get-timeline=" + id, request(hasLocalAccessToTimelines ? "path" : "download"));
			if (!response.getBooleanProperty("success"))
				throw new TimelineNotAvailableException("Could not get timeline " + id + " because datahub returned success=false in the response");
			if (response instanceof TextMessage) {
				this.file = getFile((TextMessage) response);
				hasLocalAccessToTimelines = true;
				if (file != null && file.exists()) return loadFile();
				file = null;
				hasLocalAccessToTimelines = false;
				response = requestResponseFromDatahub("get-timeline=" + id, request("download"));
			}
			if (!response.getBooleanProperty("success"))
				throw new TimelineNotAvailableException("Could not get timeline " + id + " because datahub returned success=false in the response");
			return readFromBytes((BytesMessage) response);
		}

		/**
		 * Written to a temporary file deleted when the cache is cleared or at exit, because
		 * TimelineStore reads from a file.
		 */
		private TimelineStore readFromBytes(BytesMessage m) throws Exception {
			int size = m.getIntProperty("size");
			byte[] bytes = new byte[size];
			m.readBytes(bytes, size);
			this.file = download = File.createTempFile(id(), ".timeline");
			Files.write(this.file.toPath(), bytes, StandardOpenOption.CREATE);
			this.file.deleteOnExit();
			hasLocalAccessToTimelines = false;
			return loadFile();
		}

		private File getFile(TextMessage m) {
			try {
				return new File(m.getText());
			} catch (Exception e) {
				return null;
			}
		}

		private Message request(String mode) throws Exception {
			final ActiveMQTextMessage message = new ActiveMQTextMessage();
			message.setText("datamart=" + name() + ";" +
					"operation=get-timeline;" +
					"id=" + id() + ";" +
					"mode=" + mode + ";" +
					"type=" + type);
			return message;
		}
	}

	/**
	 * Maps a timeline type to the event types that feed it; unknown types give an empty set.
	 */
	private static Set<String> sourcesOfTimeline(String type) {
		return switch (type) {
			case "Analysis" -> Set.of("Analysis");
			case "Computer" -> Set.of("Computer", "ComputerAssertion");
			case "Switch" -> Set.of("Switch", "ApplianceAssertion");
			case "CellularGateway" -> Set.of("CellularGateway", "ApplianceAssertion");
			case "Wireless" -> Set.of("Wireless", "ApplianceAssertion");
			case "Camera" -> Set.of("Camera", "ApplianceAssertion");
			case "RdbmsStatement" -> Set.of("RdbmsStatement", "QueryAssertion");
			case "Application" -> Set.of("Application", "ApplicationAssertion");
			case "incidents" -> Set.of("IncidentFinished", "Incident");
			default -> Collections.emptySet();
		};
	}

	/**
	 * The only reel type, "Status", is fed by a single datalake source.
	 */
	private static Set<String> sourcesOfReel(String type) {
		return switch (type) {
			case "Status" -> Set.of("Datalake#dl$status");
			default -> Collections.emptySet();
		};
	}

	public static final class MasterDatamartDefinition implements DatamartDefinition {

		@Override
		public String name() {
			return "master";
		}

		@Override
		public Datamart.Scale scale() {
			return Datamart.Scale.Day;
		}

		@Override
		public DatamartDefinition.Query<EntityDefinition> entities() {
			return new Query<>(List.of(placeEntityDefinition, areaEntityDefinition, tagEntityDefinition, incidentRuleEntityDefinition, countermeasureEntityDefinition, modelEntityDefinition, orderTypeEntityDefinition, observableEntityDefinition, personEntityDefinition, processEntityDefinition, assetEntityDefinition, partEntityDefinition, hardwareEntityDefinition, applianceEntityDefinition, computerEntityDefinition, softwareEntityDefinition, observerEntityDefinition, serviceEntityDefinition, queryEntityDefinition, applicationEntityDefinition, applicationJavaEntityDefinition));
		}

		@Override
		public DatamartDefinition.Query<StructDefinition> structs() {
			return new Query<>(List.of(countermeasure$ActuationStructDefinition, model$ProfileStructDefinition, model$Profile$VariableStructDefinition, observable$OperationStructDefinition, observable$Operation$ProcedureStructDefinition, observable$Operation$Procedure$ParameterStructDefinition));
		}

		@Override
		public Optional<EntityDefinition> entity(String name) {
			return switch(name) {
				case "Place" -> Optional.of(placeEntityDefinition);
				case "Area" -> Optional.of(areaEntityDefinition);
				case "Tag" -> Optional.of(tagEntityDefinition);
				case "IncidentRule" -> Optional.of(incidentRuleEntityDefinition);
				case "Countermeasure" -> Optional.of(countermeasureEntityDefinition);
				case "Model" -> Optional.of(modelEntityDefinition);
				case "OrderType" -> Optional.of(orderTypeEntityDefinition);
				case "Observable" -> Optional.of(observableEntityDefinition);
				case "Person" -> Optional.of(personEntityDefinition);
				case "Process" -> Optional.of(processEntityDefinition);
				case "Asset" -> Optional.of(assetEntityDefinition);
				case "Part" -> Optional.of(partEntityDefinition);
				case "Hardware" -> Optional.of(hardwareEntityDefinition);
				case "Appliance" -> Optional.of(applianceEntityDefinition);
				case "Computer" -> Optional.of(computerEntityDefinition);
				case "Software" -> Optional.of(softwareEntityDefinition);
				case "Observer" -> Optional.of(observerEntityDefinition);
				case "Service" -> Optional.of(serviceEntityDefinition);
				case "Query" -> Optional.of(queryEntityDefinition);
				case "Application" -> Optional.of(applicationEntityDefinition);
				case "ApplicationJava" -> Optional.of(applicationJavaEntityDefinition);
				default -> Optional.empty();
			};
		}

		@Override
		public Optional<StructDefinition> struct(String name) {
			return switch(name) {
				case "Countermeasure$Actuation" -> Optional.of(countermeasure$ActuationStructDefinition);
				case "Model$Profile" -> Optional.of(model$ProfileStructDefinition);
				case "Model$Profile$Variable" -> Optional.of(model$Profile$VariableStructDefinition);
				case "Observable$Operation" -> Optional.of(observable$OperationStructDefinition);
				case "Observable$Operation$Procedure" -> Optional.of(observable$Operation$ProcedureStructDefinition);
				case "Observable$Operation$Procedure$Parameter" -> Optional.of(observable$Operation$Procedure$ParameterStructDefinition);
				default -> Optional.empty();
			};
		}

		private MasterDatamartDefinition datamart() {
			return this;
		}

		public final EntityDefinition placeEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Place";
			}

			@Override
			public String name() {
				return "Place";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Place.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "id";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "enabled";
					}

					@Override
					public Class<?> type() {
						return Boolean.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "label";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "coordinates";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "timeOffset";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "region";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "city";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "area";
					}

					@Override
					public Class<?> type() {
						return Area.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "address";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "postalCode";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				// Wrapped so that concurrent readers of declaredAttributes see a synchronized
				// view.
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition areaEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Area";
			}

			@Override
			public String name() {
				return "Area";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Area.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "id";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "enabled";
					}

					@Override
					public Class<?> type() {
						return Boolean.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "label";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition tagEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Tag";
			}

			@Override
			public String name() {
				return "Tag";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Tag.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "id";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "enabled";
					}

					@Override
					public Class<?> type() {
						return Boolean.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition incidentRuleEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "IncidentRule";
			}

			@Override
			public String name() {
				return "IncidentRule";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return IncidentRule.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "id";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "enabled";
					}

					@Override
					public Class<?> type() {
						return Boolean.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "target";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "model";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "condition";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "precondition";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "level";
					}

					@Override
					public Class<?> type() {
						return IncidentRule.Level.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "tracking";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "dismissCondition";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "description";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "triggers";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.empty();
							}

							@Override
							public Class<?> javaClass() {
								return String.class;
							}
						});
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition countermeasureEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Countermeasure";
			}

			@Override
			public String name() {
				return "Countermeasure";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Countermeasure.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "id";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "enabled";
					}

					@Override
					public Class<?> type() {
						return Boolean.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "condition";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "priority";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "actuationList";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.of(datamart().countermeasure$ActuationStructDefinition);
							}

							@Override
							public Class<?> javaClass() {
								return Countermeasure.Actuation.class;
							}
						});
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition modelEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Model";
			}

			@Override
			public String name() {
				return "Model";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Model.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "id";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "enabled";
					}

					@Override
					public Class<?> type() {
						return Boolean.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "type";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "target";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "profile";
					}

					@Override
					public Class<?> type() {
						return Model.Profile.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition orderTypeEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "OrderType";
			}

			@Override
			public String name() {
				return "OrderType";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return OrderType.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "id";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "enabled";
					}

					@Override
					public Class<?> type() {
						return Boolean.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition observableEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable";
			}

			@Override
			public String name() {
				return "Observable";
			}

			@Override
			public boolean isAbstract() {
				return true;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of();
			}

			// Lists direct and indirect descendants alike, for example Appliance through Hardware.
			@Override
			public List<EntityDefinition> descendants() {
				return List.of(personEntityDefinition, processEntityDefinition, assetEntityDefinition, partEntityDefinition, hardwareEntityDefinition, applianceEntityDefinition, computerEntityDefinition, softwareEntityDefinition, observerEntityDefinition, serviceEntityDefinition, queryEntityDefinition, applicationEntityDefinition, applicationJavaEntityDefinition);
			}

			@Override
			public Class<?> javaClass() {
				return Observable.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "id";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "enabled";
					}

					@Override
					public Class<?> type() {
						return Boolean.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "label";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "place";
					}

					@Override
					public Class<?> type() {
						return Place.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "team";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "model";
					}

					@Override
					public Class<?> type() {
						return Model.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "container";
					}

					@Override
					public Class<?> type() {
						return Observable.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "observer";
					}

					@Override
					public Class<?> type() {
						return Observer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "responsible";
					}

					@Override
					public Class<?> type() {
						return Person.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "tags";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.empty();
							}

							@Override
							public Class<?> javaClass() {
								return String.class;
							}
						});
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "operationList";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.of(datamart().observable$OperationStructDefinition);
							}

							@Override
							public Class<?> javaClass() {
								return Observable.Operation.class;
							}
						});
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition personEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Person";
			}

			@Override
			public String name() {
				return "Person";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Person.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "area";
					}

					@Override
					public Class<?> type() {
						return Area.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "role";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "supervisor";
					}

					@Override
					public Class<?> type() {
						return Person.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "email";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "phone";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition processEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Process";
			}

			@Override
			public String name() {
				return "Process";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return io.mitenix.cosmos.datahub.datamarts.master.entities.Process.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition assetEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Asset";
			}

			@Override
			public String name() {
				return "Asset";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Asset.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition partEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Part";
			}

			@Override
			public String name() {
				return "Part";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Part.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition hardwareEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Hardware";
			}

			@Override
			public String name() {
				return "Hardware";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of(applianceEntityDefinition, computerEntityDefinition);
			}

			@Override
			public Class<?> javaClass() {
				return Hardware.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "sn";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "ip";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "publicIp";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition applianceEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Hardware.Appliance";
			}

			@Override
			public String name() {
				return "Appliance";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(hardwareEntityDefinition);
			}

			// Ancestors are ordered nearest first, ending at Observable.
			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(hardwareEntityDefinition, observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Appliance.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition computerEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Hardware.Computer";
			}

			@Override
			public String name() {
				return "Computer";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(hardwareEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(hardwareEntityDefinition, observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Computer.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "architecture";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "os";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "cores";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "diskSize";
					}

					@Override
					public Class<?> type() {
						return Long.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "memorySize";
					}

					@Override
					public Class<?> type() {
						return Long.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "processes";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "maxOpenFiles";
					}

					@Override
					public Class<?> type() {
						return Long.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "jvm";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "isp";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition softwareEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Software";
			}

			@Override
			public String name() {
				return "Software";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of(observerEntityDefinition, serviceEntityDefinition, applicationEntityDefinition, applicationJavaEntityDefinition);
			}

			@Override
			public Class<?> javaClass() {
				return Software.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition observerEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Software.Observer";
			}

			@Override
			public String name() {
				return "Observer";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(softwareEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(softwareEntityDefinition, observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Observer.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "version";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "installedActivities";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.empty();
							}

							@Override
							public Class<?> javaClass() {
								return String.class;
							}
						});
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "enabledActivities";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.empty();
							}

							@Override
							public Class<?> javaClass() {
								return String.class;
							}
						});
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition serviceEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Software.Service";
			}

			@Override
			public String name() {
				return "Service";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(softwareEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(softwareEntityDefinition, observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Service.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "url";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition queryEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Query";
			}

			@Override
			public String name() {
				return "Query";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return io.mitenix.cosmos.datahub.datamarts.master.entities.Query.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "query";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "hash";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition applicationEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Software.Application";
			}

			@Override
			public String name() {
				return "Application";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(softwareEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(softwareEntityDefinition, observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of(applicationJavaEntityDefinition);
			}

			@Override
			public Class<?> javaClass() {
				return Application.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "name";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "user";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "systemService";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "startingTime";
					}

					@Override
					public Class<?> type() {
						return LocalDateTime.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "pid";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "commandLine";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "state";
					}

					@Override
					public Class<?> type() {
						return Application.State.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final EntityDefinition applicationJavaEntityDefinition = new EntityDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable.Software.Application.ApplicationJava";
			}

			@Override
			public String name() {
				return "ApplicationJava";
			}

			@Override
			public boolean isAbstract() {
				return false;
			}

			@Override
			public Optional<EntityDefinition> parent() {
				return Optional.of(applicationEntityDefinition);
			}

			@Override
			public List<EntityDefinition> ancestors() {
				return List.of(applicationEntityDefinition, softwareEntityDefinition, observableEntityDefinition);
			}

			@Override
			public List<EntityDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return ApplicationJava.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "classpathPrefix";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "mainArtifact";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "debugPort";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "jmxPort";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "minMemory";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "maxMemory";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "classpath";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.empty();
							}

							@Override
							public Class<?> javaClass() {
								return String.class;
							}
						});
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "inputArguments";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.empty();
							}

							@Override
							public Class<?> javaClass() {
								return String.class;
							}
						});
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "jvmParameter";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.empty();
							}

							@Override
							public Class<?> javaClass() {
								return String.class;
							}
						});
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "jvmVersion";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final StructDefinition countermeasure$ActuationStructDefinition = new StructDefinitionImpl() {

			@Override
			public String fullName() {
				return "Countermeasure$Actuation";
			}

			@Override
			public String name() {
				return "Actuation";
			}

			@Override
			public Optional<StructDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<StructDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<StructDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Countermeasure.Actuation.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "id";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "name";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "label";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "target";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "tries";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "tryInterval";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "extraCondition";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "notification";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "dismissNotification";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "channels";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.empty();
							}

							@Override
							public Class<?> javaClass() {
								return String.class;
							}
						});
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final StructDefinition model$ProfileStructDefinition = new StructDefinitionImpl() {

			@Override
			public String fullName() {
				return "Model$Profile";
			}

			@Override
			public String name() {
				return "Profile";
			}

			@Override
			public Optional<StructDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<StructDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<StructDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Model.Profile.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "variableList";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.of(datamart().model$Profile$VariableStructDefinition);
							}

							@Override
							public Class<?> javaClass() {
								return Model.Profile.Variable.class;
							}
						});
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final StructDefinition model$Profile$VariableStructDefinition = new StructDefinitionImpl() {

			@Override
			public String fullName() {
				return "Model$Profile$Variable";
			}

			@Override
			public String name() {
				return "Variable";
			}

			@Override
			public Optional<StructDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<StructDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<StructDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Model.Profile.Variable.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "name";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "className";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "label";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "type";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "operator";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "unit";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "symbol";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "values";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.empty();
							}

							@Override
							public Class<?> javaClass() {
								return String.class;
							}
						});
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "priority";
					}

					@Override
					public Class<?> type() {
						return Integer.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "min";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "max";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "description";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "format";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final StructDefinition observable$OperationStructDefinition = new StructDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable$Operation";
			}

			@Override
			public String name() {
				return "Operation";
			}

			@Override
			public Optional<StructDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<StructDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<StructDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Observable.Operation.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "activity";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "name";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "procedureList";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.of(datamart().observable$Operation$ProcedureStructDefinition);
							}

							@Override
							public Class<?> javaClass() {
								return Observable.Operation.Procedure.class;
							}
						});
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final StructDefinition observable$Operation$ProcedureStructDefinition = new StructDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable$Operation$Procedure";
			}

			@Override
			public String name() {
				return "Procedure";
			}

			@Override
			public Optional<StructDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<StructDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<StructDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Observable.Operation.Procedure.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "name";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "returnType";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "description";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "parameterList";
					}

					@Override
					public Class<?> type() {
						return List.class;
					}

					@Override
					public List<ParameterDefinition> parameters() {
						return List.of(new ParameterDefinitionImpl() {
							@Override
							public Optional<ConceptDefinition<?>> asConceptDefinition() {
								return Optional.of(datamart().observable$Operation$Procedure$ParameterStructDefinition);
							}

							@Override
							public Class<?> javaClass() {
								return Observable.Operation.Procedure.Parameter.class;
							}
						});
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		public final StructDefinition observable$Operation$Procedure$ParameterStructDefinition = new StructDefinitionImpl() {

			@Override
			public String fullName() {
				return "Observable$Operation$Procedure$Parameter";
			}

			@Override
			public String name() {
				return "Parameter";
			}

			@Override
			public Optional<StructDefinition> parent() {
				return Optional.empty();
			}

			@Override
			public List<StructDefinition> ancestors() {
				return List.of();
			}

			@Override
			public List<StructDefinition> descendants() {
				return List.of();
			}

			@Override
			public Class<?> javaClass() {
				return Observable.Operation.Procedure.Parameter.class;
			}

			@Override
			protected List<AttributeDefinition> initAttributeDefinitions() {
				final List<AttributeDefinition> list = new ArrayList<>();
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "type";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				list.add(new AttributeDefinitionImpl() {
					@Override
					public String name() {
						return "name";
					}

					@Override
					public Class<?> type() {
						return String.class;
					}
				});
				return Collections.synchronizedList(list);
			}
		};

		// Shared base for the entity definitions: caches declared attributes and compares by full name
		private abstract static class EntityDefinitionImpl implements EntityDefinition {
			/**
			 * Filled by the subclass's initAttributeDefinitions during construction. The anonymous
			 * subclasses use no instance fields there, so the call is valid before their own
			 * initialisation.
			 */
			private final List<AttributeDefinition> declaredAttributes = initAttributeDefinitions();

			@Override
			public List<AttributeDefinition> declaredAttributes() {
				return declaredAttributes;
			}

			protected abstract List<AttributeDefinition> initAttributeDefinitions();

			/**
			 * Two definitions are equal only if they have the same runtime class and the same full
			 * name. Each anonymous definition is its own class, so in practice equality is
			 * identity.
			 */
			@Override
			public boolean equals(Object other) {
				if (other != null && other.getClass() == getClass())
					return fullName().equals(((EntityDefinition) other).fullName());
				return false;
			}

			@Override
			public int hashCode() {
				return fullName().hashCode();
			}

			@Override
			public String toString() {
				return fullName();
			}
		}

		// Shared base for the struct definitions: caches declared attributes and compares by full name
		private abstract static class StructDefinitionImpl implements StructDefinition {
			private final List<AttributeDefinition> declaredAttributes = initAttributeDefinitions();

			@Override
			public List<AttributeDefinition> declaredAttributes() {
				return declaredAttributes;
			}

			protected abstract List<AttributeDefinition> initAttributeDefinitions();

			@Override
			public boolean equals(Object other) {
				if (other != null && other.getClass() == getClass())
					return fullName().equals(((StructDefinition) other).fullName());
				return false;
			}

			@Override
			public int hashCode() {
				return fullName().hashCode();
			}

			@Override
			public String toString() {
				return fullName();
			}
		}

		private abstract static class AttributeDefinitionImpl implements AttributeDefinition {
			@Override
			public String toString() {
				return name();
			}
		}

		private abstract static class ParameterDefinitionImpl implements AttributeDefinition.ParameterDefinition {
			@Override
			public String toString() {
				return javaClass().getSimpleName();
			}
		}
	}

}
