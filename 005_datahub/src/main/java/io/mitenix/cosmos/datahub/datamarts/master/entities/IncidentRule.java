/*
 * Wraps an incident-rule entity whose data lives in named attributes. Nine accessors read them as
 * strings, a string list or the Level enum. Each accessor has a language variant that stringifies
 * the value and passes it, with a language code, to the datamart's translator. Unlike Hardware,
 * model here is returned as the raw string and is not resolved to a Model entity.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class IncidentRule extends MasterEntity {

	/**
	 * A shared definition that getDefinition returns for every IncidentRule instance.
	 */
	public static final EntityDefinition definition = new EntityDefinitionInternal("IncidentRule");

	public IncidentRule(final String id, final MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	public String target() {
		return attribute("target").value().as();
	}

	public String model() {
		return attribute("model").value().as();
	}

	public String condition() {
		return attribute("condition").value().as();
	}

	public String precondition() {
		return attribute("precondition").value().as();
	}

	/**
	 * The stored value is returned as a Level, so level(language) sends the constant's name, such
	 * as "High", to the translator, or "null" when the value is null.
	 */
	public Level level() {
		return attribute("level").value().as();
	}

	public String tracking() {
		return attribute("tracking").value().as();
	}

	public String dismissCondition() {
		return attribute("dismissCondition").value().as();
	}

	public String description() {
		return attribute("description").value().as();
	}

	/**
	 * Triggers are a list of strings held as one attribute value.
	 */
	public List<String> triggers() {
		return attribute("triggers").value().as();
	}

	public Optional<String> target(final String language) {
		return datamart().translator().translate(String.valueOf(this.target()), language);
	}

	public Optional<String> model(final String language) {
		return datamart().translator().translate(String.valueOf(this.model()), language);
	}

	public Optional<String> condition(final String language) {
		return datamart().translator().translate(String.valueOf(this.condition()), language);
	}

	public Optional<String> precondition(final String language) {
		return datamart().translator().translate(String.valueOf(this.precondition()), language);
	}

	public Optional<String> level(final String language) {
		return datamart().translator().translate(String.valueOf(this.level()), language);
	}

	public Optional<String> tracking(final String language) {
		return datamart().translator().translate(String.valueOf(this.tracking()), language);
	}

	public Optional<String> dismissCondition(final String language) {
		return datamart().translator().translate(String.valueOf(this.dismissCondition()), language);
	}

	public Optional<String> description(final String language) {
		return datamart().translator().translate(String.valueOf(this.description()), language);
	}

	/**
	 * The translator receives the list's text, for example "[t1, t2]" for a standard list holding
	 * two entries.
	 */
	public Optional<String> triggers(final String language) {
		return datamart().translator().translate(String.valueOf(this.triggers()), language);
	}

	/**
	 * Registers the nine names the accessors read, after the superclass attributes; each string
	 * must match its accessor's lookup key.
	 */
	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		final Collection<Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("target", null));
		attributes.add(new Attribute("model", null));
		attributes.add(new Attribute("condition", null));
		attributes.add(new Attribute("precondition", null));
		attributes.add(new Attribute("level", null));
		attributes.add(new Attribute("tracking", null));
		attributes.add(new Attribute("dismissCondition", null));
		attributes.add(new Attribute("description", null));
		attributes.add(new Attribute("triggers", null));
		return attributes;
	}

	/**
	 * The three constants are declared in this order, so ordinal() gives Low 0, Medium 1 and High
	 * 2, and compareTo ranks them the same way.
	 */
	public enum Level {
		Low, Medium, High
	}
}
