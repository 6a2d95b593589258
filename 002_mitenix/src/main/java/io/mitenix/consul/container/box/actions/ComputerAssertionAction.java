package io.mitenix.consul.container.box.actions;

import io.mitenix.consul.container.box.ContainerBox;
import io.mitenix.consul.container.box.os.local.LocalSystem;
import io.mitenix.cosmos.datahub.messages.universe.ComputerAssertion;

import java.time.Instant;
import java.util.List;

/**
 * Publishes this computer, whose id is the consul id, as the local system sees it (sizes in MB).
 */
public class ComputerAssertionAction {
	public ContainerBox box;

	public void execute() {
		String consulId = box.configuration().datahubClientId();
		LocalSystem system = box.system();
		LocalSystem.Network network = system.network();
		ComputerAssertion assertion = new ComputerAssertion(consulId, consulId).ts(Instant.now())
				.architecture(System.getProperty("os.arch"))
				.os(system.operatingSystem().fullName())
				.cores(system.cpu().logicalProcessors())
				.diskSize(system.hdd().totalMb())
				.memorySize(system.ram().totalMb())
				.maxOpenFiles(system.hdd().openFileLimit())
				.jvm(System.getProperty("java.vm.name") + " " + System.getProperty("java.version"))
				.isp(network.isp());
		assertion.ip(List.of(network.localIp())).publicIp(network.publicIp()).observer(ObserverAssertionAction.observerId(consulId));
		box.terminal().publish(assertion);
	}
}
