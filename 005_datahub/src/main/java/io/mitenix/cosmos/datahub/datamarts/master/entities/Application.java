/*
 * Models an Application entity as a Software subtype, adding process details (name, user, system
 * service, start time, pid, command line and a State) to the inherited tag, ownership and location
 * accessors. Every getter reads a named attribute from the MasterEntity base, and reference
 * getters resolve a stored id through the datamart. Each language overload converts a getter's
 * result to text and asks the datamart's translator for it. initDeclaredAttributes appends the
 * process attribute names to the parent's collection, and these names are the keys the getters
 * read.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class Application extends Software {
	public static final EntityDefinition definition = new MasterEntity.EntityDefinitionInternal("Application");

	/**
	 * The values the state attribute can be read as; state() casts the stored value to this type.
	 */
	public static enum State {
		NEW,
		RUNNING,
		SLEEPING,
		WAITING,
		ZOMBIE,
		STOPPED,
		OTHER,
		INVALID,
		SUSPENDED;
	}

	public Application(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	@Override
	public List<String> tags() {
		return attribute("tags").value().as();
	}

	@Override
	public io.mitenix.cosmos.datahub.datamarts.master.entities.Person responsible() {
		return datamart().person(attribute("responsible").value().as(String.class));
	}

	@Override
	public Observer observer() {
		return datamart().observer(attribute("observer").value().as(String.class));
	}

	@Override
	public Observable container() {
		return datamart().observable(attribute("container").value().as(String.class));
	}

	@Override
	public Model model() {
		return datamart().model(attribute("model").value().as(String.class));
	}

	@Override
	public String team() {
		return attribute("team").value().as();
	}

	@Override
	public Place place() {
		return datamart().place(attribute("place").value().as(String.class));
	}

	@Override
	public String label() {
		return attribute("label").value().as();
	}

	public String name() {
		return attribute("name").value().as();
	}

	public String user() {
		return attribute("user").value().as();
	}

	public String systemService() {
		return attribute("systemService").value().as();
	}

	public LocalDateTime startingTime() {
		return attribute("startingTime").value().as();
	}

	public Integer pid() {
		return attribute("pid").value().as();
	}

	public String commandLine() {
		return attribute("commandLine").value().as();
	}

	/**
	 * The explicit cast throws ClassCastException if the stored value is anything other than a
	 * State, for example its name held as a String; a null value passes the cast and is returned
	 * as null.
	 */
	public Application.State state() { return (Application.State) attribute("state").value().as(); }

	@Override
	public Optional<String> tags(String language) {
		return datamart().translator().translate(String.valueOf(tags()), language);
	}

	@Override
	public Optional<String> responsible(String language) {
		return datamart().translator().translate(String.valueOf(responsible()), language);
	}

	@Override
	public Optional<String> observer(String language) {
		return datamart().translator().translate(String.valueOf(observer()), language);
	}

	@Override
	public Optional<String> container(String language) {
		return datamart().translator().translate(String.valueOf(container()), language);
	}

	@Override
	public Optional<String> model(String language) {
		return datamart().translator().translate(String.valueOf(model()), language);
	}

	@Override
	public Optional<String> team(String language) {
		return datamart().translator().translate(String.valueOf(team()), language);
	}

	@Override
	public Optional<String> place(String language) {
		return datamart().translator().translate(String.valueOf(place()), language);
	}

	@Override
	public Optional<String> label(String language) {
		return datamart().translator().translate(String.valueOf(label()), language);
	}

	public Optional<String> name(String language) {
		return datamart().translator().translate(String.valueOf(name()), language);
	}

	public Optional<String> user(String language) {
		return datamart().translator().translate(String.valueOf(user()), language);
	}

	public Optional<String> systemService(String language) {
		return datamart().translator().translate(String.valueOf(systemService()), language);
	}

	public Optional<String> startingTime(String language) {
		// The translator receives LocalDateTime's ISO-8601 toString text, or "null" when the value
		// is null.
		return datamart().translator().translate(String.valueOf(startingTime()), language);
	}

	public Optional<String> pid(String language) {
		// A pid of 4321 reaches the translator as "4321", and a null Integer becomes "null".
		return datamart().translator().translate(String.valueOf(pid()), language);
	}

	public Optional<String> commandLine(String language) {
		return datamart().translator().translate(String.valueOf(commandLine()), language);
	}

	public Optional<String> state(String language) {
		// State does not override toString, so the constant's name, such as "RUNNING", is the text
		// that gets translated.
		return datamart().translator().translate(String.valueOf(state()), language);
	}

	@Override
	protected Collection<MasterEntity.Attribute> initDeclaredAttributes() {
		// The parent's collection is extended in place, so it must accept add; each of the seven
		// names added must stay identical to the key its getter reads, such as "startingTime" for
		// startingTime().
		Collection<MasterEntity.Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("name", null));
		attributes.add(new Attribute("user", null));
		attributes.add(new Attribute("systemService", null));
		attributes.add(new Attribute("startingTime", null));
		attributes.add(new Attribute("pid", null));
		attributes.add(new Attribute("commandLine", null));
		attributes.add(new Attribute("state", null));
		return attributes;
	}
}
