package io.mitenix.cosmos.datahub.datamarts.master.mounters;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Service;
import io.mitenix.ness.master.Datamart;

import java.util.List;

/**
 * Applies a Service message to the master datamart as SoftwareMounter does for a Software: the
 * same attributes (the url among them, kept as text) and Operation components, on a Service.
 */
public class ServiceMounter extends SoftwareMounter {

	public ServiceMounter(MasterDatamart.Entities entities, List<Datamart.EntityListener> listeners) {
		super(entities, listeners);
	}

	/**
	 * Only the lookup differs from SoftwareMounter: the id is looked up, reused and created under
	 * Service.definition, and the entity built is a Service.
	 */
	@Override
	protected MasterEntity findOrCreateEntity(String id, Operation[] operation) {
		MasterEntity entity = entities.get(Service.definition, id);
		// A disabled Service with the same id is reused rather than recreated.
		if (entity == null) entity = entities.getDisabled(Service.definition, id);
		if (entity == null) {
			entity = new Service(id, entities.datamart());
			entities.add(entity);
			// An existing or re-enabled Service leaves the operation at Update.
			operation[0] = Operation.Create;
		}
		return entity;
	}
}
