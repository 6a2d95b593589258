/*
 * Defines Area directly on MasterEntity with a single label attribute that it declares itself,
 * plus a language overload that sends the label text to the datamart's translator.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.Optional;

public class Area extends MasterEntity {
	public static final EntityDefinition definition = new MasterEntity.EntityDefinitionInternal("Area");

	public Area(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	public String label() {
		return attribute("label").value().as();
	}

	public Optional<String> label(String language) {
		return datamart().translator().translate(String.valueOf(label()), language);
	}

	@Override
	protected Collection<MasterEntity.Attribute> initDeclaredAttributes() {
		Collection<MasterEntity.Attribute> attributes = super.initDeclaredAttributes();
		// Appended to the base collection; the name must match the key read by label().
		attributes.add(new Attribute("label", null));
		return attributes;
	}
}
