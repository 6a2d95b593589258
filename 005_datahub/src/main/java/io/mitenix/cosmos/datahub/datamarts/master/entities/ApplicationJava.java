/*
 * Represents a Java application entity: it extends Application and adds JVM-specific attributes
 * such as classpath details, main artifact, debug and JMX ports, memory bounds, input arguments,
 * JVM parameters and JVM version. Inherited accessors are overridden with the same attribute reads
 * the parent uses, while the new getters read their own named attributes. Every language overload
 * sends the string form of a getter's result to the datamart's translator. initDeclaredAttributes
 * takes Application's collection, which already holds the process attributes, and appends the ten
 * JVM names.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class ApplicationJava extends Application {
	/**
	 * getDefinition returns this field, so an ApplicationJava reports its own entity type instead
	 * of Application's while inheriting everything else.
	 */
	public static final EntityDefinition definition = new MasterEntity.EntityDefinitionInternal("ApplicationJava");

	public ApplicationJava(String id, MasterDatamart datamart) {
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

	@Override
	public Application.State state() {
		// Same cast as in Application: a stored value that is not a State throws
		// ClassCastException, and null is returned unchanged.
		return (Application.State) attribute("state").value().as();
	}

	@Override
	public String commandLine() {
		return attribute("commandLine").value().as();
	}

	@Override
	public Integer pid() {
		return attribute("pid").value().as();
	}

	@Override
	public LocalDateTime startingTime() {
		return attribute("startingTime").value().as();
	}

	@Override
	public String systemService() {
		return attribute("systemService").value().as();
	}

	@Override
	public String user() {
		return attribute("user").value().as();
	}

	@Override
	public String name() {
		return attribute("name").value().as();
	}

	public String classpathPrefix() {
		return attribute("classpathPrefix").value().as();
	}

	public String mainArtifact() {
		return attribute("mainArtifact").value().as();
	}

	/**
	 * Ports and memory bounds are boxed Integers, so auto-unboxing a null result into an int at
	 * the call site throws NullPointerException.
	 */
	public Integer debugPort() {
		return attribute("debugPort").value().as();
	}

	public Integer jmxPort() {
		return attribute("jmxPort").value().as();
	}

	public Integer minMemory() {
		return attribute("minMemory").value().as();
	}

	public Integer maxMemory() {
		return attribute("maxMemory").value().as();
	}

	/**
	 * Like tags, the stored value is returned under the declared List<String> type.
	 */
	public List<String> classpath() {
		return attribute("classpath").value().as();
	}

	public List<String> inputArguments() {
		return attribute("inputArguments").value().as();
	}

	public List<String> jvmParameter() {
		return attribute("jvmParameter").value().as();
	}

	public String jvmVersion() {
		return attribute("jvmVersion").value().as();
	}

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

	@Override
	public Optional<String> state(String language) {
		return datamart().translator().translate(String.valueOf(state()), language);
	}

	@Override
	public Optional<String> commandLine(String language) {
		return datamart().translator().translate(String.valueOf(commandLine()), language);
	}

	@Override
	public Optional<String> pid(String language) {
		return datamart().translator().translate(String.valueOf(pid()), language);
	}

	@Override
	public Optional<String> startingTime(String language) {
		return datamart().translator().translate(String.valueOf(startingTime()), language);
	}

	@Override
	public Optional<String> systemService(String language) {
		return datamart().translator().translate(String.valueOf(systemService()), language);
	}

	@Override
	public Optional<String> user(String language) {
		return datamart().translator().translate(String.valueOf(user()), language);
	}

	@Override
	public Optional<String> name(String language) {
		return datamart().translator().translate(String.valueOf(name()), language);
	}

	public Optional<String> classpathPrefix(String language) {
		return datamart().translator().translate(String.valueOf(classpathPrefix()), language);
	}

	public Optional<String> mainArtifact(String language) {
		return datamart().translator().translate(String.valueOf(mainArtifact()), language);
	}

	public Optional<String> debugPort(String language) {
		// A debug port of 8000 is sent to the translator as "8000", and a null port as "null".
		return datamart().translator().translate(String.valueOf(debugPort()), language);
	}

	public Optional<String> jmxPort(String language) {
		return datamart().translator().translate(String.valueOf(jmxPort()), language);
	}

	public Optional<String> minMemory(String language) {
		return datamart().translator().translate(String.valueOf(minMemory()), language);
	}

	public Optional<String> maxMemory(String language) {
		return datamart().translator().translate(String.valueOf(maxMemory()), language);
	}

	public Optional<String> classpath(String language) {
		// The whole list is translated as one string in its toString form, such as [a.jar, b.jar],
		// not element by element; inputArguments and jvmParameter work the same way.
		return datamart().translator().translate(String.valueOf(classpath()), language);
	}

	public Optional<String> inputArguments(String language) {
		return datamart().translator().translate(String.valueOf(inputArguments()), language);
	}

	public Optional<String> jvmParameter(String language) {
		return datamart().translator().translate(String.valueOf(jvmParameter()), language);
	}

	public Optional<String> jvmVersion(String language) {
		return datamart().translator().translate(String.valueOf(jvmVersion()), language);
	}

	@Override
	protected Collection<MasterEntity.Attribute> initDeclaredAttributes() {
		// Application's version runs first, so the collection already carries the inherited and
		// process attributes before these ten are appended; each name must stay identical to the
		// key read by its getter above, such as "jmxPort" for jmxPort().
		Collection<MasterEntity.Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("classpathPrefix", null));
		attributes.add(new Attribute("mainArtifact", null));
		attributes.add(new Attribute("debugPort", null));
		attributes.add(new Attribute("jmxPort", null));
		attributes.add(new Attribute("minMemory", null));
		attributes.add(new Attribute("maxMemory", null));
		attributes.add(new Attribute("classpath", null));
		attributes.add(new Attribute("inputArguments", null));
		attributes.add(new Attribute("jvmParameter", null));
		attributes.add(new Attribute("jvmVersion", null));
		return attributes;
	}
}
