/*
 * A Part is a concrete Observable with no attributes beyond the ones Observable declares. Its
 * accessors and language overloads repeat Observable's bodies: they read the same named attributes
 * and resolve references through the datamart. getDefinition reports the "Part" definition instead
 * of Observable's.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class Part extends Observable {
	/**
	 * Hides Observable.definition; code that reads the definition through getDefinition gets this
	 * one for Part instances.
	 */
	public static final EntityDefinition definition = new EntityDefinitionInternal("Part");

	public Part(String id, MasterDatamart datamart) {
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

	@Override
	public Observer observer() {return datamart().observer(attribute("observer").value().as(String.class));}

	/**
	 * The container is typed as Observable, so the type allows it to be another Part or any other
	 * Observable subtype.
	 */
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

	@Override
	public Optional<String> tags(String language) {
		// As in Observable, the tag list is translated as one text such as "[a, b]", and a null
		// list as "null".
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

	/**
	 * Nothing is added, so a Part has exactly the nine attributes Observable declares plus
	 * whatever MasterEntity contributes.
	 */
	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		return super.initDeclaredAttributes();
	}
}
