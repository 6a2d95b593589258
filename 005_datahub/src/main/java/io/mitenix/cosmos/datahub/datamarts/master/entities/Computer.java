/*
 * Models a Computer as a Hardware subtype, adding machine facts (architecture, operating system,
 * core count, disk and memory size, process count, open-file limit, JVM and ISP) to the network,
 * serial-number and ownership accessors it overrides. Every getter reads a named attribute held by
 * the MasterEntity base, and reference getters resolve a stored id through the datamart. Each
 * language overload sends the string form of a getter's result to the datamart's translator.
 * initDeclaredAttributes appends the nine machine attribute names to the parent's collection.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class Computer extends Hardware {
	/**
	 * getDefinition returns this field, so a Computer reports its own entity type rather than
	 * Hardware's.
	 */
	public static final EntityDefinition definition = new MasterEntity.EntityDefinitionInternal("Computer");

	public Computer(String id, MasterDatamart datamart) {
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
	public String publicIp() {
		// publicIp and ip are returned as stored strings; no parsing or checking of the address
		// happens in this class.
		return attribute("publicIp").value().as();
	}

	@Override
	public String ip() {
		return attribute("ip").value().as();
	}

	@Override
	public String sn() {
		return attribute("sn").value().as();
	}

	public String architecture() {
		return attribute("architecture").value().as();
	}

	public String os() {
		return attribute("os").value().as();
	}

	/**
	 * cores and processes are declared Integer, while diskSize, memorySize and maxOpenFiles are
	 * Long; unboxing a null result into a primitive throws NullPointerException.
	 */
	public Integer cores() {
		return attribute("cores").value().as();
	}

	/**
	 * Long holds sizes above Integer.MAX_VALUE (2147483647), such as 4294967296.
	 */
	public Long diskSize() {
		return attribute("diskSize").value().as();
	}

	public Long memorySize() {
		return attribute("memorySize").value().as();
	}

	public Integer processes() {
		return attribute("processes").value().as();
	}

	public Long maxOpenFiles() {
		return attribute("maxOpenFiles").value().as();
	}

	public String jvm() {
		return attribute("jvm").value().as();
	}

	public String isp() {
		return attribute("isp").value().as();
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
	public Optional<String> publicIp(String language) {
		return datamart().translator().translate(String.valueOf(publicIp()), language);
	}

	@Override
	public Optional<String> ip(String language) {
		return datamart().translator().translate(String.valueOf(ip()), language);
	}

	@Override
	public Optional<String> sn(String language) {
		return datamart().translator().translate(String.valueOf(sn()), language);
	}

	public Optional<String> architecture(String language) {
		return datamart().translator().translate(String.valueOf(architecture()), language);
	}

	public Optional<String> os(String language) {
		return datamart().translator().translate(String.valueOf(os()), language);
	}

	public Optional<String> cores(String language) {
		return datamart().translator().translate(String.valueOf(cores()), language);
	}

	public Optional<String> diskSize(String language) {
		// The size goes to the translator as plain digits, so 4294967296 becomes "4294967296"; no
		// unit formatting is applied here.
		return datamart().translator().translate(String.valueOf(diskSize()), language);
	}

	public Optional<String> memorySize(String language) {
		return datamart().translator().translate(String.valueOf(memorySize()), language);
	}

	public Optional<String> processes(String language) {
		return datamart().translator().translate(String.valueOf(processes()), language);
	}

	public Optional<String> maxOpenFiles(String language) {
		return datamart().translator().translate(String.valueOf(maxOpenFiles()), language);
	}

	public Optional<String> jvm(String language) {
		return datamart().translator().translate(String.valueOf(jvm()), language);
	}

	public Optional<String> isp(String language) {
		return datamart().translator().translate(String.valueOf(isp()), language);
	}

	@Override
	protected Collection<MasterEntity.Attribute> initDeclaredAttributes() {
		// Hardware's collection is extended in place and must accept add; the nine names appended
		// here must match the keys read by architecture() through isp(), such as "maxOpenFiles"
		// for maxOpenFiles().
		Collection<MasterEntity.Attribute> attributes = super.initDeclaredAttributes();
		attributes.add(new Attribute("architecture", null));
		attributes.add(new Attribute("os", null));
		attributes.add(new Attribute("cores", null));
		attributes.add(new Attribute("diskSize", null));
		attributes.add(new Attribute("memorySize", null));
		attributes.add(new Attribute("processes", null));
		attributes.add(new Attribute("maxOpenFiles", null));
		attributes.add(new Attribute("jvm", null));
		attributes.add(new Attribute("isp", null));
		return attributes;
	}
}
