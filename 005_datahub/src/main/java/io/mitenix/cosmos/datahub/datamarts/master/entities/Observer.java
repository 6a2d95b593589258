/*
 * Defines an Observer record, a kind of Software in the master datamart that adds a version and
 * two activity lists to the attributes it inherits. The @Override accessors repeat the inherited
 * attribute reads, so a supertype must declare each of them. The language overloads pass the
 * String.valueOf form of each value to the datamart's translator.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class Observer extends Software {
	/**
	 * Hides the parent's static definition; getDefinition below returns this one for every
	 * Observer instance.
	 */
	public static final EntityDefinition definition = new EntityDefinitionInternal("Observer");

	public Observer(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	@Override
	public List<String> tags() {return attribute("tags").value().as();}

	@Override
	public Person responsible() {return datamart().person(attribute("responsible").value().as(String.class));}

	/**
	 * An observer can itself name another Observer through the observer attribute, which is
	 * resolved by id on each call.
	 */
	@Override
	public Observer observer() {return datamart().observer(attribute("observer").value().as(String.class));}

	@Override
	public Observable container() {return datamart().observable(attribute("container").value().as(String.class));}

	@Override
	public Model model() {return datamart().model(attribute("model").value().as(String.class));}

	@Override
	public String team() {return attribute("team").value().as();}

	@Override
	public Place place() {return datamart().place(attribute("place").value().as(String.class));}

	@Override
	public String label() {return attribute("label").value().as();}

	public String version() {return attribute("version").value().as();}

	/**
	 * installedActivities and enabledActivities are separate lists, and nothing here requires the
	 * enabled ones to appear among the installed ones.
	 */
	public List<String> installedActivities() {return attribute("installedActivities").value().as();}

	public List<String> enabledActivities() {return attribute("enabledActivities").value().as();}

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

	public Optional<String> version(String language) {
		return datamart().translator().translate(String.valueOf(version()), language);
	}

	public Optional<String> installedActivities(String language) {
		// The whole list is translated as one key, so [a, b] becomes the text "[a, b]".
		return datamart().translator().translate(String.valueOf(installedActivities()), language);
	}

	public Optional<String> enabledActivities(String language) {
		return datamart().translator().translate(String.valueOf(enabledActivities()), language);
	}

	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		// Adds the three Observer attributes after everything the parent chain declared; the
		// inherited collection must be mutable because it is appended to in place.
		Collection<Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("version", null));
		attributes.add(new Attribute("installedActivities", null));
		attributes.add(new Attribute("enabledActivities", null));
		return attributes;
	}
}
