/*
 * Binds the container's remote operations to a ConsulService. Each handler is registered under
 * "container", then "#", then the operation name, for example "container#info". configure builds
 * every handler from the box's store, activity context and configuration, so the box must be able
 * to supply these when it is called.
 */
package io.mitenix.consul.container.box.service;

import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.ContainerStore;
import io.mitenix.consul.container.box.service.requests.ActivitiesRequest;
import io.mitenix.consul.container.box.service.requests.DisableActivityRequest;
import io.mitenix.consul.container.box.service.requests.EnableActivityRequest;
import io.mitenix.consul.container.box.service.requests.ExploreFileSystemRequest;
import io.mitenix.consul.container.box.service.requests.FactoryResetRequest;
import io.mitenix.consul.container.box.service.requests.GetActivityConfigurationRequest;
import io.mitenix.consul.container.box.service.requests.InfoRequest;
import io.mitenix.consul.container.box.service.requests.InstallActivityRequest;
import io.mitenix.consul.container.box.service.requests.RestartConsulRequest;
import io.mitenix.consul.container.box.service.requests.RunScriptRequest;
import io.mitenix.consul.container.box.service.requests.UninstallActivityRequest;
import io.mitenix.consul.container.box.service.requests.UpdateActivityConfigurationRequest;
import io.mitenix.consul.container.box.service.requests.UpgradeActivityRequest;
import io.mitenix.consul.container.box.service.requests.UpgradeRequest;
import io.mitenix.consul.container.box.service.requests.UploadFileRequest;
import io.mitenix.consul.terminal.ConsulService;

public class ServiceConfigurator {

	private static final String SEP = "#";
	private static final String PREFIX = "container";

	private final ContainerBox box;

	public ServiceConfigurator(ContainerBox box) {
		this.box = box;
	}

	/**
	 * The store is read once and the same instance goes to every handler that takes one; each call
	 * to configure builds new handler objects.
	 */
	public void configure(ConsulService service) {
		ContainerStore store = box.store();
		service.register(PREFIX + SEP + "activities", new ActivitiesRequest(box));
		service.register(PREFIX + SEP + "info", new InfoRequest(box));
		service.register(PREFIX + SEP + "factoryReset", new FactoryResetRequest(box, box.context(), store));
		service.register(PREFIX + SEP + "restart", new RestartConsulRequest());
		service.register(PREFIX + SEP + "installActivity", new InstallActivityRequest(box, box.context(), store));
		// Some keys come from a handler's ID constant rather than a literal, so renaming that
		// constant changes the key; UpgradeRequest.ID, for example, gives "container#upgrade".
		service.register(PREFIX + SEP + UpgradeActivityRequest.ID, new UpgradeActivityRequest(box, box.context(), store));
		service.register(PREFIX + SEP + EnableActivityRequest.ID, new EnableActivityRequest(box, box.context()));
		service.register(PREFIX + SEP + "disableActivity", new DisableActivityRequest(box, box.context(), store));
		service.register(PREFIX + SEP + "uninstallActivity", new UninstallActivityRequest(box, box.context()));
		service.register(PREFIX + SEP + "activityConfiguration", new GetActivityConfigurationRequest(box, box.context(), store));
		service.register(PREFIX + SEP + "updateActivityConfiguration", new UpdateActivityConfigurationRequest(box, box.context(), store));
		service.register(PREFIX + SEP + UpgradeRequest.ID, new UpgradeRequest(box, box.configuration()));
		service.register(PREFIX + SEP + "uploadFile", new UploadFileRequest());
		service.register(PREFIX + SEP + "runScript", new RunScriptRequest(box, box.context(), store));
		service.register(PREFIX + SEP + "exploreFileSystem", new ExploreFileSystemRequest());
	}
}
