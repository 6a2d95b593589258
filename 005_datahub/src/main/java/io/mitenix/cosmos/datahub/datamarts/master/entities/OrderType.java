/*
 * Represents an OrderType master record that carries only the identity and attributes of
 * MasterEntity and adds no fields of its own.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;

public class OrderType extends MasterEntity {
	public static final EntityDefinition definition = new EntityDefinitionInternal("OrderType");

	public OrderType(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

	@Override
	public EntityDefinition getDefinition() {
		return definition;
	}

	/**
	 * Returns the parent's attributes unchanged, so an OrderType declares nothing beyond them.
	 */
	@Override
	protected Collection<Attribute> initDeclaredAttributes() {
		return super.initDeclaredAttributes();
	}
}
