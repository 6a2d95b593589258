/*
 * Declares the read side of the master datamart: for each entity kind it looks entities up by id
 * and streams them, kept apart as enabled and disabled, and default methods build lists and
 * predicate searches from those streams. Time-series data is reached through TimelineNode,
 * ReelNode and IndicatorNode handles; each has an empty() form whose exists() is false and whose
 * data methods throw the matching not-available exception. Entities is an id-keyed store with one
 * enabled and one disabled map per concrete entity definition, and disable and enable move
 * entities between them. The static definition delegates to an inner DatamartDefinition and throws
 * IllegalStateException until that inner definition is set, while Indicator carries its own binary
 * load and serialize format.
 */
package io.mitenix.cosmos.datahub.datamarts.master;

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
import io.mitenix.ness.master.Datamart;
import io.mitenix.ness.master.model.Entity;
import io.mitenix.ness.master.reflection.DatamartDefinition;
import io.mitenix.ness.master.reflection.EntityDefinition;
import io.mitenix.ness.master.reflection.StructDefinition;
import io.mitenix.sumus.chronos.Group;
import io.mitenix.sumus.chronos.Period;
import io.mitenix.sumus.chronos.Reel;
import io.mitenix.sumus.chronos.State;
import io.mitenix.sumus.chronos.Timeline;
import io.mitenix.sumus.chronos.TimelineStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public interface MasterDatamart extends Datamart {

	/**
	 * Interface fields are implicitly public static final, so this one instance is shared by every
	 * implementation; each of its methods throws IllegalStateException while its inner definition
	 * is still null.
	 */
	DatamartDefinition definition = new DatamartDefinitionInternal();

	List<String> listSnapshots();

	MasterDatamart snapshot(String name);

	int sizeDisabled();

	Place place(String id);

	Place placeDisabled(String id);

	Stream<Place> places();

	Stream<Place> placesDisabled();

	/**
	 * Collects places() into a new list at call time, so the list's membership does not follow
	 * later changes to the datamart; every other ...List() default below works the same way on its
	 * own stream.
	 */
	default List<Place> placeList() {
		return places().collect(Collectors.toList());
	}

	default List<Place> placeDisabledList() {
		return placesDisabled().collect(Collectors.toList());
	}

	/**
	 * Returns the first match in the order places() yields, or an empty Optional when nothing
	 * matches; with several matches, which one comes back depends on the implementation's stream
	 * order. The predicate overloads for the other entity kinds behave the same.
	 */
	default Optional<Place> place(Predicate<Place> select) {
		return places().filter(select).findFirst();
	}

	/**
	 * Searches only the disabled places, so an enabled place that matches is never returned here.
	 */
	default Optional<Place> placeDisabled(Predicate<Place> select) {
		return placesDisabled().filter(select).findFirst();
	}

	Area area(String id);

	Area areaDisabled(String id);

	Stream<Area> areas();

	Stream<Area> areasDisabled();

	default List<Area> areaList() {
		return areas().collect(Collectors.toList());
	}

	default List<Area> areaDisabledList() {
		return areasDisabled().collect(Collectors.toList());
	}

	default Optional<Area> area(Predicate<Area> select) {
		return areas().filter(select).findFirst();
	}

	default Optional<Area> areaDisabled(Predicate<Area> select) {
		return areasDisabled().filter(select).findFirst();
	}

	Tag tag(String id);

	Tag tagDisabled(String id);

	Stream<Tag> tags();

	Stream<Tag> tagsDisabled();

	default List<Tag> tagList() {
		return tags().collect(Collectors.toList());
	}

	default List<Tag> tagDisabledList() {
		return tagsDisabled().collect(Collectors.toList());
	}

	default Optional<Tag> tag(Predicate<Tag> select) {
		return tags().filter(select).findFirst();
	}

	default Optional<Tag> tagDisabled(Predicate<Tag> select) {
		return tagsDisabled().filter(select).findFirst();
	}

	IncidentRule incidentRule(String id);

	IncidentRule incidentRuleDisabled(String id);

	Stream<IncidentRule> incidentRules();

	Stream<IncidentRule> incidentRulesDisabled();

	default List<IncidentRule> incidentRuleList() {
		return incidentRules().collect(Collectors.toList());
	}

	default List<IncidentRule> incidentRuleDisabledList() {
		return incidentRulesDisabled().collect(Collectors.toList());
	}

	default Optional<IncidentRule> incidentRule(Predicate<IncidentRule> select) {
		return incidentRules().filter(select).findFirst();
	}

	default Optional<IncidentRule> incidentRuleDisabled(Predicate<IncidentRule> select) {
		return incidentRulesDisabled().filter(select).findFirst();
	}

	Countermeasure countermeasure(String id);

	Countermeasure countermeasureDisabled(String id);

	Stream<Countermeasure> countermeasures();

	Stream<Countermeasure> countermeasuresDisabled();

	default List<Countermeasure> countermeasureList() {
		return countermeasures().collect(Collectors.toList());
	}

	default List<Countermeasure> countermeasureDisabledList() {
		return countermeasuresDisabled().collect(Collectors.toList());
	}

	default Optional<Countermeasure> countermeasure(Predicate<Countermeasure> select) {
		return countermeasures().filter(select).findFirst();
	}

	default Optional<Countermeasure> countermeasureDisabled(Predicate<Countermeasure> select) {
		return countermeasuresDisabled().filter(select).findFirst();
	}

	Model model(String id);

	Model modelDisabled(String id);

	Stream<Model> models();

	Stream<Model> modelsDisabled();

	default List<Model> modelList() {
		return models().collect(Collectors.toList());
	}

	default List<Model> modelDisabledList() {
		return modelsDisabled().collect(Collectors.toList());
	}

	default Optional<Model> model(Predicate<Model> select) {
		return models().filter(select).findFirst();
	}

	default Optional<Model> modelDisabled(Predicate<Model> select) {
		return modelsDisabled().filter(select).findFirst();
	}

	OrderType orderType(String id);

	OrderType orderTypeDisabled(String id);

	Stream<OrderType> orderTypes();

	Stream<OrderType> orderTypesDisabled();

	default List<OrderType> orderTypeList() {
		return orderTypes().collect(Collectors.toList());
	}

	default List<OrderType> orderTypeDisabledList() {
		return orderTypesDisabled().collect(Collectors.toList());
	}

	default Optional<OrderType> orderType(Predicate<OrderType> select) {
		return orderTypes().filter(select).findFirst();
	}

	default Optional<OrderType> orderTypeDisabled(Predicate<OrderType> select) {
		return orderTypesDisabled().filter(select).findFirst();
	}

	Observable observable(String id);

	Observable observableDisabled(String id);

	Stream<Observable> observables();

	Stream<Observable> observablesDisabled();

	default List<Observable> observableList() {
		return observables().collect(Collectors.toList());
	}

	default List<Observable> observableDisabledList() {
		return observablesDisabled().collect(Collectors.toList());
	}

	default Optional<Observable> observable(Predicate<Observable> select) {
		return observables().filter(select).findFirst();
	}

	default Optional<Observable> observableDisabled(Predicate<Observable> select) {
		return observablesDisabled().filter(select).findFirst();
	}

	Person person(String id);

	Person personDisabled(String id);

	Stream<Person> persons();

	Stream<Person> personsDisabled();

	default List<Person> personList() {
		return persons().collect(Collectors.toList());
	}

	default List<Person> personDisabledList() {
		return personsDisabled().collect(Collectors.toList());
	}

	default Optional<Person> person(Predicate<Person> select) {
		return persons().filter(select).findFirst();
	}

	default Optional<Person> personDisabled(Predicate<Person> select) {
		return personsDisabled().filter(select).findFirst();
	}

	/**
	 * Written with the full package name because the unqualified name Process, with no import,
	 * resolves to java.lang.Process.
	 */
	io.mitenix.cosmos.datahub.datamarts.master.entities.Process process(String id);

	io.mitenix.cosmos.datahub.datamarts.master.entities.Process processDisabled(String id);

	/**
	 * Uses the same fully qualified entity type as process(String), so these streams hold the
	 * datamart's Process entities and not operating system processes.
	 */
	Stream<io.mitenix.cosmos.datahub.datamarts.master.entities.Process> processes();

	Stream<io.mitenix.cosmos.datahub.datamarts.master.entities.Process> processesDisabled();

	default List<io.mitenix.cosmos.datahub.datamarts.master.entities.Process> processList() {
		return processes().collect(Collectors.toList());
	}

	default List<io.mitenix.cosmos.datahub.datamarts.master.entities.Process> processDisabledList() {
		return processesDisabled().collect(Collectors.toList());
	}

	default Optional<io.mitenix.cosmos.datahub.datamarts.master.entities.Process> process(Predicate<io.mitenix.cosmos.datahub.datamarts.master.entities.Process> select) {
		return processes().filter(select).findFirst();
	}

	default Optional<io.mitenix.cosmos.datahub.datamarts.master.entities.Process> processDisabled(Predicate<io.mitenix.cosmos.datahub.datamarts.master.entities.Process> select) {
		return processesDisabled().filter(select).findFirst();
	}

	Asset asset(String id);

	Asset assetDisabled(String id);

	Stream<Asset> assets();

	Stream<Asset> assetsDisabled();

	default List<Asset> assetList() {
		return assets().collect(Collectors.toList());
	}

	default List<Asset> assetDisabledList() {
		return assetsDisabled().collect(Collectors.toList());
	}

	default Optional<Asset> asset(Predicate<Asset> select) {
		return assets().filter(select).findFirst();
	}

	default Optional<Asset> assetDisabled(Predicate<Asset> select) {
		return assetsDisabled().filter(select).findFirst();
	}

	Part part(String id);

	Part partDisabled(String id);

	Stream<Part> parts();

	Stream<Part> partsDisabled();

	default List<Part> partList() {
		return parts().collect(Collectors.toList());
	}

	default List<Part> partDisabledList() {
		return partsDisabled().collect(Collectors.toList());
	}

	default Optional<Part> part(Predicate<Part> select) {
		return parts().filter(select).findFirst();
	}

	default Optional<Part> partDisabled(Predicate<Part> select) {
		return partsDisabled().filter(select).findFirst();
	}

	Hardware hardware(String id);

	Hardware hardwareDisabled(String id);

	Stream<Hardware> hardwares();

	Stream<Hardware> hardwaresDisabled();

	default List<Hardware> hardwareList() {
		return hardwares().collect(Collectors.toList());
	}

	default List<Hardware> hardwareDisabledList() {
		return hardwaresDisabled().collect(Collectors.toList());
	}

	default Optional<Hardware> hardware(Predicate<Hardware> select) {
		return hardwares().filter(select).findFirst();
	}

	default Optional<Hardware> hardwareDisabled(Predicate<Hardware> select) {
		return hardwaresDisabled().filter(select).findFirst();
	}

	Appliance appliance(String id);

	Appliance applianceDisabled(String id);

	Stream<Appliance> appliances();

	Stream<Appliance> appliancesDisabled();

	default List<Appliance> applianceList() {
		return appliances().collect(Collectors.toList());
	}

	default List<Appliance> applianceDisabledList() {
		return appliancesDisabled().collect(Collectors.toList());
	}

	default Optional<Appliance> appliance(Predicate<Appliance> select) {
		return appliances().filter(select).findFirst();
	}

	default Optional<Appliance> applianceDisabled(Predicate<Appliance> select) {
		return appliancesDisabled().filter(select).findFirst();
	}

	Computer computer(String id);

	Computer computerDisabled(String id);

	Stream<Computer> computers();

	Stream<Computer> computersDisabled();

	default List<Computer> computerList() {
		return computers().collect(Collectors.toList());
	}

	default List<Computer> computerDisabledList() {
		return computersDisabled().collect(Collectors.toList());
	}

	default Optional<Computer> computer(Predicate<Computer> select) {
		return computers().filter(select).findFirst();
	}

	default Optional<Computer> computerDisabled(Predicate<Computer> select) {
		return computersDisabled().filter(select).findFirst();
	}

	Software software(String id);

	Software softwareDisabled(String id);

	Stream<Software> softwares();

	Stream<Software> softwaresDisabled();

	default List<Software> softwareList() {
		return softwares().collect(Collectors.toList());
	}

	default List<Software> softwareDisabledList() {
		return softwaresDisabled().collect(Collectors.toList());
	}

	default Optional<Software> software(Predicate<Software> select) {
		return softwares().filter(select).findFirst();
	}

	default Optional<Software> softwareDisabled(Predicate<Software> select) {
		return softwaresDisabled().filter(select).findFirst();
	}

	Observer observer(String id);

	Observer observerDisabled(String id);

	Stream<Observer> observers();

	Stream<Observer> observersDisabled();

	default List<Observer> observerList() {
		return observers().collect(Collectors.toList());
	}

	default List<Observer> observerDisabledList() {
		return observersDisabled().collect(Collectors.toList());
	}

	default Optional<Observer> observer(Predicate<Observer> select) {
		return observers().filter(select).findFirst();
	}

	default Optional<Observer> observerDisabled(Predicate<Observer> select) {
		return observersDisabled().filter(select).findFirst();
	}

	Service service(String id);

	Service serviceDisabled(String id);

	Stream<Service> services();

	Stream<Service> servicesDisabled();

	default List<Service> serviceList() {
		return services().collect(Collectors.toList());
	}

	default List<Service> serviceDisabledList() {
		return servicesDisabled().collect(Collectors.toList());
	}

	default Optional<Service> service(Predicate<Service> select) {
		return services().filter(select).findFirst();
	}

	default Optional<Service> serviceDisabled(Predicate<Service> select) {
		return servicesDisabled().filter(select).findFirst();
	}

	/**
	 * The entity type Query is written with its full package name at each use here, just as
	 * Process is.
	 */
	io.mitenix.cosmos.datahub.datamarts.master.entities.Query query(String id);

	io.mitenix.cosmos.datahub.datamarts.master.entities.Query queryDisabled(String id);

	Stream<io.mitenix.cosmos.datahub.datamarts.master.entities.Query> queries();

	Stream<io.mitenix.cosmos.datahub.datamarts.master.entities.Query> queriesDisabled();

	default List<io.mitenix.cosmos.datahub.datamarts.master.entities.Query> queryList() {
		return queries().collect(Collectors.toList());
	}

	default List<io.mitenix.cosmos.datahub.datamarts.master.entities.Query> queryDisabledList() {
		return queriesDisabled().collect(Collectors.toList());
	}

	default Optional<io.mitenix.cosmos.datahub.datamarts.master.entities.Query> query(Predicate<io.mitenix.cosmos.datahub.datamarts.master.entities.Query> select) {
		return queries().filter(select).findFirst();
	}

	default Optional<io.mitenix.cosmos.datahub.datamarts.master.entities.Query> queryDisabled(Predicate<io.mitenix.cosmos.datahub.datamarts.master.entities.Query> select) {
		return queriesDisabled().filter(select).findFirst();
	}

	Application application(String id);

	Application applicationDisabled(String id);

	Stream<Application> applications();

	Stream<Application> applicationsDisabled();

	default List<Application> applicationList() {
		return applications().collect(Collectors.toList());
	}

	default List<Application> applicationDisabledList() {
		return applicationsDisabled().collect(Collectors.toList());
	}

	default Optional<Application> application(Predicate<Application> select) {
		return applications().filter(select).findFirst();
	}

	default Optional<Application> applicationDisabled(Predicate<Application> select) {
		return applicationsDisabled().filter(select).findFirst();
	}

	ApplicationJava applicationJava(String id);

	ApplicationJava applicationJavaDisabled(String id);

	Stream<ApplicationJava> applicationJavas();

	Stream<ApplicationJava> applicationJavasDisabled();

	default List<ApplicationJava> applicationJavaList() {
		return applicationJavas().collect(Collectors.toList());
	}

	default List<ApplicationJava> applicationJavaDisabledList() {
		return applicationJavasDisabled().collect(Collectors.toList());
	}

	default Optional<ApplicationJava> applicationJava(Predicate<ApplicationJava> select) {
		return applicationJavas().filter(select).findFirst();
	}

	default Optional<ApplicationJava> applicationJavaDisabled(Predicate<ApplicationJava> select) {
		return applicationJavasDisabled().filter(select).findFirst();
	}

	Stream<TimelineNode> timelines(String group);

	/**
	 * Each entity-taking timeline and reel overload only forwards entity.id() to its String
	 * version, so a null entity throws NullPointerException before the implementation is reached.
	 */
	default TimelineNode analysisTimeline(Observable entity) {
		return analysisTimeline(entity.id());
	}

	TimelineNode analysisTimeline(String id);

	default TimelineNode computerTimeline(Computer entity) {
		return computerTimeline(entity.id());
	}

	TimelineNode computerTimeline(String id);

	/**
	 * Four timeline kinds take an Appliance: switch, cellular gateway, wireless and camera. The
	 * default only passes the id on, so the caller picks the kind by the method it calls.
	 */
	default TimelineNode switchTimeline(Appliance entity) {
		return switchTimeline(entity.id());
	}

	TimelineNode switchTimeline(String id);

	default TimelineNode cellularGatewayTimeline(Appliance entity) {
		return cellularGatewayTimeline(entity.id());
	}

	TimelineNode cellularGatewayTimeline(String id);

	default TimelineNode wirelessTimeline(Appliance entity) {
		return wirelessTimeline(entity.id());
	}

	TimelineNode wirelessTimeline(String id);

	default TimelineNode cameraTimeline(Appliance entity) {
		return cameraTimeline(entity.id());
	}

	TimelineNode cameraTimeline(String id);

	/**
	 * Takes the fully qualified Query entity and, like the others, forwards only its id.
	 */
	default TimelineNode rdbmsStatementTimeline(io.mitenix.cosmos.datahub.datamarts.master.entities.Query entity) {
		return rdbmsStatementTimeline(entity.id());
	}

	TimelineNode rdbmsStatementTimeline(String id);

	default TimelineNode applicationTimeline(Application entity) {
		return applicationTimeline(entity.id());
	}

	TimelineNode applicationTimeline(String id);

	default TimelineNode incidentsTimeline(Observable entity) {
		return incidentsTimeline(entity.id());
	}

	TimelineNode incidentsTimeline(String id);

	Stream<ReelNode> reels(String group);

	/**
	 * Like the timeline overloads, this unwraps the id; statusReels() below streams reels of this
	 * kind without needing an id.
	 */
	default ReelNode statusReel(Observable entity) {
		return statusReel(entity.id());
	}

	ReelNode statusReel(String id);

	Stream<ReelNode> statusReels();

	/**
	 * Each indicator getter from here to applicationsUnknownIndicator is also reachable by name
	 * through indicator(String), using the names returned by indicators().
	 */
	IndicatorNode pendingIncidentsIndicator();

	IndicatorNode incidentFinishedTimeIndicator();

	IndicatorNode availabilityIndicator();

	IndicatorNode healthIndicator();

	IndicatorNode riskIndicator();

	IndicatorNode usageRAMIndicator();

	IndicatorNode usageHDDIndicator();

	IndicatorNode usageCPUIndicator();

	IndicatorNode usageSystemIndicator();

	IndicatorNode usageThreadsIndicator();

	IndicatorNode usageFilesIndicator();

	IndicatorNode temperatureKernelIndicator();

	IndicatorNode temperatureExternalIndicator();

	IndicatorNode dataReceivedIndicator();

	IndicatorNode dataSentIndicator();

	IndicatorNode applicationsSystemIndicator();

	IndicatorNode applicationsKnownIndicator();

	IndicatorNode applicationsUnknownIndicator();

	/**
	 * Returns an unmodifiable List.of with 18 names, each of the form group.indicator, such as
	 * "Computer.usageRAM"; adding to it throws UnsupportedOperationException. It must stay in step
	 * with the cases in indicator(String), or a listed name will resolve to null.
	 */
	default List<String> indicators() {
		return List.of(
			"incidents.pendingIncidents",
			"incidents.incidentFinishedTime",

			"Analysis.availability",
			"Analysis.health",
			"Analysis.risk",

			"Computer.usageRAM",
			"Computer.usageHDD",
			"Computer.usageCPU",
			"Computer.usageSystem",
			"Computer.usageThreads",
			"Computer.usageFiles",
			"Computer.temperatureKernel",
			"Computer.temperatureExternal",
			"Computer.dataReceived",
			"Computer.dataSent",
			"Computer.applicationsSystem",
			"Computer.applicationsKnown",
			"Computer.applicationsUnknown"
		);
	}

	/**
	 * Matches the name by exact, case-sensitive String equality: "Analysis.risk" calls
	 * riskIndicator(), while "Analysis.Risk" or any unlisted name matches no case and returns
	 * null, not IndicatorNode.empty(). A null name throws NullPointerException, because a switch
	 * on a null String does.
	 */
	default IndicatorNode indicator(String name) {
		IndicatorNode indicatorNode = null;
		switch (name) {
			case "incidents.pendingIncidents": indicatorNode = pendingIncidentsIndicator(); break;
			case "incidents.incidentFinishedTime": indicatorNode = incidentFinishedTimeIndicator(); break;

			case "Analysis.availability": indicatorNode = availabilityIndicator(); break;
			case "Analysis.health": indicatorNode = healthIndicator(); break;
			case "Analysis.risk": indicatorNode = riskIndicator(); break;

			case "Computer.usageRAM": indicatorNode = usageRAMIndicator(); break;
			case "Computer.usageHDD": indicatorNode = usageHDDIndicator(); break;
			case "Computer.usageCPU": indicatorNode = usageCPUIndicator(); break;
			case "Computer.usageSystem": indicatorNode = usageSystemIndicator(); break;
			case "Computer.usageThreads": indicatorNode = usageThreadsIndicator(); break;
			case "Computer.usageFiles": indicatorNode = usageFilesIndicator(); break;
			case "Computer.temperatureKernel": indicatorNode = temperatureKernelIndicator(); break;
			case "Computer.temperatureExternal": indicatorNode = temperatureExternalIndicator(); break;
			case "Computer.dataReceived": indicatorNode = dataReceivedIndicator(); break;
			case "Computer.dataSent": indicatorNode = dataSentIndicator(); break;
			case "Computer.applicationsSystem": indicatorNode = applicationsSystemIndicator(); break;
			case "Computer.applicationsKnown": indicatorNode = applicationsKnownIndicator(); break;
			case "Computer.applicationsUnknown": indicatorNode = applicationsUnknownIndicator(); break;
		}
		return indicatorNode;
	}

	MasterDatamart.Translator translator();

	void translator(Translator translator);

	/**
	 * Keeps entities in memory by definition and id, with a separate set of maps for disabled
	 * entities, and supports lookup, moves between the two states, and streaming over
	 * ConcurrentHashMaps so several threads can work on it.
	 */
	class Entities {

		private final MasterDatamart datamart;
		/**
		 * Outer key is a concrete entity definition; inner map goes from entity id to entity.
		 * Lookups by id alone have to scan every inner map.
		 */
		private final Map<EntityDefinition, Map<String, MasterEntity>> entitiesByType;
		/**
		 * Mirrors entitiesByType for disabled entities, with exactly the same outer keys.
		 */
		private final Map<EntityDefinition, Map<String, MasterEntity>> entitiesByTypeDisabled;

		public Entities(MasterDatamart datamart) {
			this.datamart = datamart;
			this.entitiesByType = new ConcurrentHashMap<>();
			this.entitiesByTypeDisabled = new ConcurrentHashMap<>();
			// Only non-abstract definitions get inner maps, and no method of Entities adds outer
			// keys later. So add() for an entity whose definition is abstract or absent from the
			// datamart throws NullPointerException, while get(type, id) for such a type returns
			// null.
			datamart.getDefinition().entities().stream().filter(e -> !e.isAbstract()).forEach(entity -> this.entitiesByType.put(entity, new ConcurrentHashMap<>()));
			datamart.getDefinition().entities().stream().filter(e -> !e.isAbstract()).forEach(entity -> this.entitiesByTypeDisabled.put(entity, new ConcurrentHashMap<>()));
		}

		public MasterDatamart datamart() {
			return datamart;
		}

		/**
		 * Sums the inner map sizes, for example 3 places plus 2 areas gives 5; disabled entities
		 * are not counted. Under concurrent changes a ConcurrentHashMap size is only an estimate.
		 */
		public int size() {
			return entitiesByType.values().stream().mapToInt(Map::size).sum();
		}

		public int sizeDisabled() {
			return entitiesByTypeDisabled.values().stream().mapToInt(Map::size).sum();
		}

		/**
		 * True if the id is present in either state; contains and containsDisabled check one state
		 * each.
		 */
		public boolean exists(String id) {
			return contains(id) || containsDisabled(id);
		}

		public boolean contains(String id) {
			return get(id) != null;
		}

		public boolean containsDisabled(String id) {
			return getDisabled(id) != null;
		}

		public boolean exists(EntityDefinition definition, String id) {
			return contains(definition, id) || containsDisabled(definition, id);
		}

		public boolean contains(EntityDefinition definition, String id) {
			return get(definition, id) != null;
		}

		public boolean containsDisabled(EntityDefinition definition, String id) {
			return getDisabled(definition, id) != null;
		}

		/**
		 * Finds the first enabled inner map holding the id and reads from it. If the entry is
		 * removed between the two steps, Optional.map turns the null into an empty Optional, so
		 * the method returns null rather than failing. When the same id sits under two
		 * definitions, which entity comes back depends on map iteration order.
		 */
		public MasterEntity get(String id) {
			return mapOf(id).map(m -> m.get(id)).orElse(null);
		}

		public MasterEntity getDisabled(String id) {
			return mapOfDisabled(id).map(m -> m.get(id)).orElse(null);
		}

		/**
		 * Tries the exact definition first, then each non-abstract descendant in the order
		 * descendants() gives, and returns the first entity found, or null. The cast to T is
		 * unchecked, so a wrong T only fails with ClassCastException where the caller uses the
		 * result.
		 */
		public <T extends MasterEntity> T getDescendant(EntityDefinition definition, String id) {
			final T entity = get(definition, id);
			return entity != null ? entity : definition.descendants().stream().filter(e -> !e.isAbstract()).map(e -> this.<T>get(e, id)).filter(Objects::nonNull).findFirst().orElse(null);
		}

		public <T extends MasterEntity> T getDescendantDisabled(EntityDefinition definition, String id) {
			final T entity = getDisabled(definition, id);
			return entity != null ? entity : definition.descendants().stream().filter(e -> !e.isAbstract()).map(e -> this.<T>getDisabled(e, id)).filter(Objects::nonNull).findFirst().orElse(null);
		}

		/**
		 * The containsKey guard makes abstract or foreign definitions return null instead of
		 * throwing. The cast to T is unchecked.
		 */
		public <T extends MasterEntity> T get(EntityDefinition type, String id) {
			return entitiesByType.containsKey(type) ? (T) entitiesByType.get(type).get(id) : null;
		}

		public <T extends MasterEntity> T getDisabled(EntityDefinition type, String id) {
			return entitiesByTypeDisabled.containsKey(type) ? (T) entitiesByTypeDisabled.get(type).get(id) : null;
		}

		/**
		 * The entity's own definition picks the inner map, and an entry with the same id there is
		 * replaced. It does not touch the disabled maps, so an id added here while also disabled
		 * will exist in both states.
		 */
		public void add(MasterEntity entity) {
			entitiesByType.get(entity.getDefinition()).put(entity.id(), entity);
		}

		public void addDisabled(MasterEntity entity) {
			entitiesByTypeDisabled.get(entity.getDefinition()).put(entity.id(), entity);
		}

		/**
		 * Removes the entity from whichever enabled map holds it and re-files it under its own
		 * definition in the disabled maps. An unknown id does nothing, and if a concurrent removal
		 * makes remove return null, Optional.map yields empty and nothing is added.
		 */
		public void disable(String id) {
			mapOf(id).map(m -> m.remove(id)).ifPresent(this::addDisabled);
		}

		/**
		 * Inverse of disable: moves an entity from the disabled maps back to the enabled ones, and
		 * does nothing when the id is not disabled.
		 */
		public void enable(String id) {
			mapOfDisabled(id).map(m -> m.remove(id)).ifPresent(this::add);
		}

		/**
		 * Removes the id from the first enabled map and the first disabled map that hold it, so an
		 * entity present in both states is removed from both; an unknown id has no effect.
		 */
		public void delete(String id) {
			mapOf(id).ifPresent(m -> m.remove(id));
			mapOfDisabled(id).ifPresent(m -> m.remove(id));
		}

		/**
		 * Streams the live ConcurrentHashMap values, which are weakly consistent: entities added
		 * or removed during the stream may or may not appear, but no
		 * ConcurrentModificationException is thrown.
		 */
		public Stream<MasterEntity> stream() {
			return entitiesByType.values().stream().flatMap(m -> m.values().stream());
		}

		public Stream<MasterEntity> streamDisabled() {
			return entitiesByTypeDisabled.values().stream().flatMap(m -> m.values().stream());
		}

		/**
		 * Returns an empty stream for a definition with no inner map. The cast to Stream<T> is
		 * unchecked, so T must match the entity class stored under that definition.
		 */
		public <T extends MasterEntity> Stream<T> stream(EntityDefinition type) {
			return entitiesByType.containsKey(type) ? (Stream<T>) entitiesByType.get(type).values().stream() : Stream.empty();
		}

		public <T extends MasterEntity> Stream<T> streamDisabled(EntityDefinition type) {
			return entitiesByTypeDisabled.containsKey(type) ? (Stream<T>) entitiesByTypeDisabled.get(type).values().stream() : Stream.empty();
		}

		/**
		 * Yields the same entities as stream(), typed as Entity for code that works with the
		 * generic model.
		 */
		public Stream<Entity> streamGeneric() {
			return entitiesByType.values().stream().flatMap(m -> m.values().stream());
		}

		public Stream<Entity> streamGenericDisabled() {
			return entitiesByTypeDisabled.values().stream().flatMap(m -> m.values().stream());
		}

		/**
		 * Scans the inner maps in iteration order, so the cost of an id-only lookup grows with the
		 * number of entity definitions.
		 */
		private Optional<Map<String, MasterEntity>> mapOf(String id) {
			return entitiesByType.values().stream().filter(m -> m.containsKey(id)).findFirst();
		}

		private Optional<Map<String, MasterEntity>> mapOfDisabled(String id) {
			return entitiesByTypeDisabled.values().stream().filter(m -> m.containsKey(id)).findFirst();
		}

	}

	interface ChronosNode {
		String id();
		String type();
		void dispose();
	}

	interface TimelineNode extends ChronosNode {

		/**
		 * One process-wide flag, false until some caller sets it. The final field only fixes the
		 * AtomicBoolean object; any thread can change its value.
		 */
		AtomicBoolean AlwaysDownloadFromDatahub = new AtomicBoolean();

		boolean exists();

		TimelineStore.TimeModel timeModel() throws TimelineNotAvailableException;

		TimelineStore.SensorModel sensorModel() throws TimelineNotAvailableException;

		Instant first() throws TimelineNotAvailableException;

		Instant last() throws TimelineNotAvailableException;

		Timeline get() throws TimelineNotAvailableException;

		void setChangeListener(ChangeListener changeListener);

		interface ChangeListener {
			void notifyChange(TimelineNode node);
		}

		/**
		 * Builds a new placeholder on each call: id and type are empty strings, exists() is false,
		 * every data method throws TimelineNotAvailableException, and a registered change listener
		 * is dropped, so it is never notified. Callers can check exists() before calling get().
		 */
		static TimelineNode empty() {
			return new TimelineNode() {

				@Override public String id() { return ""; }
				@Override public String type() { return ""; }
				@Override public void dispose() { }
				@Override public boolean exists() { return false; }
				@Override public TimelineStore.TimeModel timeModel() throws TimelineNotAvailableException { throw new TimelineNotAvailableException(); }
				@Override public TimelineStore.SensorModel sensorModel() throws TimelineNotAvailableException { throw new TimelineNotAvailableException(); }
				@Override public Instant first() throws TimelineNotAvailableException { throw new TimelineNotAvailableException(); }
				@Override public Instant last() throws TimelineNotAvailableException { throw new TimelineNotAvailableException(); }
				@Override public Timeline get() throws TimelineNotAvailableException { throw new TimelineNotAvailableException(); }
				@Override public void setChangeListener(ChangeListener changeListener) { }

			};
		}

	}

	interface ReelNode extends ChronosNode {

		boolean exists();

		Instant start() throws ReelNotAvailableException;

		State stateOf(String signal) throws ReelNotAvailableException;

		Set<String> signals() throws ReelNotAvailableException;

		/**
		 * An empty list returns an immutable empty list at once, without calling the stream
		 * overload. So even ReelNode.empty() answers stateOf(List.of()) with an empty list instead
		 * of throwing.
		 */
		default List<State> stateOf(List<String> signals) throws ReelNotAvailableException {
			return signals.isEmpty() ? Collections.emptyList() : stateOf(signals.stream());
		}

		List<State> stateOf(Stream<String> signals) throws ReelNotAvailableException;

		io.mitenix.sumus.chronos.Shot lastShotOf(String signal) throws ReelNotAvailableException;

		List<io.mitenix.sumus.chronos.Shot> lastShots() throws ReelNotAvailableException;

		List<io.mitenix.sumus.chronos.Shot> lastShots(String group) throws ReelNotAvailableException;

		List<io.mitenix.sumus.chronos.Shot> lastShots(Group group) throws ReelNotAvailableException;

		Reel get(Period period) throws ReelNotAvailableException;

		Reel get(Instant from, Instant to, Period period) throws ReelNotAvailableException;

		void setChangeListener(ChangeListener changeListener);

		interface ChangeListener {
			void notifyChange(ReelNode node);
		}

		/**
		 * Same placeholder pattern as TimelineNode.empty(): exists() is false, data methods throw
		 * ReelNotAvailableException, and listeners are ignored.
		 */
		static ReelNode empty() {
			return new ReelNode() {

				@Override public String id() { return ""; }
				@Override public String type() { return ""; }
				@Override public void dispose() { }
				@Override public boolean exists() { return false; }
				@Override public Instant start() throws ReelNotAvailableException { throw new ReelNotAvailableException(); }
				@Override public State stateOf(String signal) throws ReelNotAvailableException { throw new ReelNotAvailableException(); }
				@Override public Set<String> signals() throws ReelNotAvailableException { throw new ReelNotAvailableException(); }
				@Override public List<State> stateOf(Stream<String> signals) throws ReelNotAvailableException { throw new ReelNotAvailableException(); }
				@Override public io.mitenix.sumus.chronos.Shot lastShotOf(String signal) throws ReelNotAvailableException { throw new ReelNotAvailableException(); }
				@Override public List<io.mitenix.sumus.chronos.Shot> lastShots() throws ReelNotAvailableException { throw new ReelNotAvailableException(); }
				@Override public List<io.mitenix.sumus.chronos.Shot> lastShots(String group) throws ReelNotAvailableException { throw new ReelNotAvailableException(); }
				@Override public List<io.mitenix.sumus.chronos.Shot> lastShots(Group group) throws ReelNotAvailableException { throw new ReelNotAvailableException(); }
				@Override public Reel get(Period period) throws ReelNotAvailableException { throw new ReelNotAvailableException(); }
				@Override public Reel get(Instant from, Instant to, Period period) throws ReelNotAvailableException { throw new ReelNotAvailableException(); }
				@Override public void setChangeListener(ChangeListener changeListener) { }

			};
		}

	}

	interface IndicatorNode {

		boolean exists();

		Indicator get() throws IndicatorNotAvailableException;

		/**
		 * Placeholder whose get() always throws IndicatorNotAvailableException, so exists() must
		 * be checked first.
		 */
		static IndicatorNode empty() {
			return new IndicatorNode() {

				@Override public boolean exists() { return false; }
				@Override public Indicator get() throws IndicatorNotAvailableException { throw new IndicatorNotAvailableException(); }

			};
		}

	}

	/**
	 * Holds one Shot (timestamp and value) per sensor name. get returns null for a sensor that is
	 * not in the map.
	 */
	record Indicator(Map<String, Indicator.Shot> shots) {

		public Shot get(String sensor) {
			return shots.get(sensor);
		}

		public record Shot(Instant ts, double value) {
		}

		/**
		 * Reads the layout written by serialize: an int count, then per entry a UTF key, epoch
		 * milliseconds as a long, and a double value. An input that reports no available bytes
		 * gives an empty indicator without reading an ObjectInputStream header.
		 */
		public static Indicator load(InputStream is) throws IOException {
			if (is.available() == 0) return new Indicator(new HashMap<>());
			final Map<String, Shot> shots;
			// Closing the ObjectInputStream in try-with-resources also closes the caller's
			// InputStream.
			try (ObjectInputStream stream = new ObjectInputStream(new BufferedInputStream(is))) {
				final int size = stream.readInt();
				shots = new HashMap<>(size);
				// With a count of 2 this loop does readUTF, readLong, readDouble twice. A stream
				// that ends early throws EOFException, and a key that repeats keeps only its last
				// shot.
				for (int i = 0; i < size; i++) shots.put(stream.readUTF(), new Indicator.Shot(Instant.ofEpochMilli(stream.readLong()), stream.readDouble()));
			}
			return new Indicator(shots);
		}


		/**
		 * Writes the count and then each entry in HashMap iteration order, which load does not
		 * rely on because it refills a map. Timestamps are stored as epoch milliseconds, so
		 * sub-millisecond precision is lost. Closing the stream flushes the buffer and also closes
		 * the caller's OutputStream.
		 */
		public static void serialize(Indicator indicator, OutputStream os) throws IOException {
			try (ObjectOutputStream stream = new ObjectOutputStream(new BufferedOutputStream(os))) {
				stream.writeInt(indicator.shots().size());
				for (Map.Entry<String, Indicator.Shot> entry : indicator.shots().entrySet()) {
					// writeUTF fails with UTFDataFormatException for a key whose modified UTF-8
					// form exceeds 65535 bytes.
					stream.writeUTF(entry.getKey());
					stream.writeLong(entry.getValue().ts.toEpochMilli());
					stream.writeDouble(entry.getValue().value);
				}
			}
		}

	}

	/**
	 * Every override forwards to the inner definition through definition(), so none can be used
	 * before that inner definition is assigned.
	 */
	final class DatamartDefinitionInternal implements DatamartDefinition {

		private DatamartDefinition definition;

		private DatamartDefinitionInternal() {
		}

		@Override
		public String name() {
			return definition().name();
		}

		@Override
		public Scale scale() {
			return definition().scale();
		}

		@Override
		public Query<EntityDefinition> entities() {
			return definition().entities();
		}

		@Override
		public Query<StructDefinition> structs() {
			return definition().structs();
		}

		@Override
		public Optional<EntityDefinition> entity(String conceptName) {
			return definition().entity(conceptName);
		}

		@Override
		public Optional<StructDefinition> struct(String conceptName) {
			return definition().struct(conceptName);
		}

		/**
		 * Central check for all the delegating methods: a null inner definition throws
		 * IllegalStateException instead of a NullPointerException deeper down.
		 */
		private DatamartDefinition definition() {
			if (definition == null)
				throw new IllegalStateException("MasterDatamart is not initialized");
			return definition;
		}

	}

	/**
	 * Checked exception, so callers of the TimelineNode data methods must catch or declare it. It
	 * has message, cause and no-argument forms.
	 */
	class TimelineNotAvailableException extends Exception {

		public TimelineNotAvailableException() {
			super();
		}

		public TimelineNotAvailableException(String message) {
			super(message);
		}

		public TimelineNotAvailableException(Throwable e) {
			super(e);
		}

	}

	/**
	 * Checked exception thrown by IndicatorNode.get(), including always by the empty node.
	 */
	class IndicatorNotAvailableException extends Exception {

		public IndicatorNotAvailableException() {
			super();
		}

		public IndicatorNotAvailableException(String message) {
			super(message);
		}

		public IndicatorNotAvailableException(Throwable e) {
			super(e);
		}

	}

	/**
	 * Checked exception for ReelNode data methods, always thrown by ReelNode.empty() except for
	 * stateOf with an empty list.
	 */
	class ReelNotAvailableException extends Exception {

		public ReelNotAvailableException() {
			super();
		}

		public ReelNotAvailableException(String message) {
			super(message);
		}

		public ReelNotAvailableException(Throwable e) {
			super(e);
		}

	}

	/**
	 * Unlike the exceptions above, its cause constructor also takes a message, so a wrapped
	 * failure keeps its own description.
	 */
	class DatahubRequestException extends Exception {

		public DatahubRequestException() {
			super();
		}

		public DatahubRequestException(String message) {
			super(message);
		}

		public DatahubRequestException(String message, Throwable cause) {
			super(message, cause);
		}

	}

}
