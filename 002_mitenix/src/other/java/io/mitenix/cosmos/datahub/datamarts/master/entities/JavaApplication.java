/*
 * Presents one JVM process from the master datamart as typed accessors over named attributes.
 * Plain getters read an attribute by name and cast its value. Reference getters (responsible,
 * observer, container, model, place) read a string id and resolve it to an entity through the
 * datamart. Each overload taking a language turns the matching getter's result into a string and
 * looks that string up in the datamart dictionary. initDeclaredAttributes appends ten JVM-specific
 * attribute names to those the parent class declares.
 */
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.ness.master.reflection.EntityDefinition;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

@SuppressWarnings("all")
public class JavaApplication extends Application {
	/**
	 * One static definition named "JavaApplication" is shared by every instance, and getDefinition
	 * returns it.
	 */
	public static final EntityDefinition definition = new MasterEntity.EntityDefinitionInternal("JavaApplication");


	/**
	 * The datamart passed here is what datamart() later returns for the reference lookups and the
	 * dictionary translations.
	 */
	public JavaApplication(String id, MasterDatamart datamart) {
		super(id, datamart);
	}

    @Override
    public EntityDefinition getDefinition() {
		return definition;
	}

	@Override
	public List<String> tags() {return (List<String>) attribute("tags").value().as();
	}

	@Override
	public Person responsible() {return datamart().person((String) attribute("responsible").value().as(String.class));
	}

	@Override
	public Observer observer() {return datamart().observer((String) attribute("observer").value().as(String.class));
	}

	@Override
	public Observable container() {return datamart().observable((String) attribute("container").value().as(String.class));
	}

	@Override
	public Model model() {return datamart().model((String) attribute("model").value().as(String.class));
	}

	@Override
	public String team() {return (String) attribute("team").value().as();
	}

	@Override
	public io.mitenix.cosmos.datahub.datamarts.master.entities.Place place() {return datamart().place((String) attribute("place").value().as(String.class));
	}

	@Override
	public String label() {return (String) attribute("label").value().as();
	}

	@Override
	public State state() {return (State) attribute("state").value().as();
	}

	@Override
	public String commandLine() {return (String) attribute("commandLine").value().as();
	}

	/**
	 * Only an Integer survives this cast; a value stored as another numeric type such as Long
	 * would throw here.
	 */
	@Override
	public Integer pid() {return (Integer) attribute("pid").value().as();
	}

	@Override
	public LocalDateTime startingTime() {return (LocalDateTime) attribute("startingTime").value().as();
	}

	@Override
	public String systemService() {return (String) attribute("systemService").value().as();
	}

	@Override
	public String user() {return (String) attribute("user").value().as();
	}

	@Override
	public String name() {return (String) attribute("name").value().as();
	}

	/**
	 * This getter and the nine after it are not overrides; they read the attributes added in
	 * initDeclaredAttributes.
	 */
	public String classpathPrefix() {
		return (String) attribute("classpathPrefix").value().as();
	}

	public String mainArtifact() {
		return (String) attribute("mainArtifact").value().as();
	}

	public Integer debugPort() {
		return (Integer) attribute("debugPort").value().as();
	}

	public Integer jmxPort() {
		return (Integer) attribute("jmxPort").value().as();
	}

	public Integer minMemory() {
		return (Integer) attribute("minMemory").value().as();
	}

	public Integer maxMemory() {
		return (Integer) attribute("maxMemory").value().as();
	}

	public List<String> classpath() {
		return (List<String>) attribute("classpath").value().as();
	}

	public List<String> inputArguments() {
		return (List<String>) attribute("inputArguments").value().as();
	}

	public List<String> jvmParameter() {
		return (List<String>) attribute("jvmParameter").value().as();
	}

	public String jvmVersion() {
		return (String) attribute("jvmVersion").value().as();
	}

	@Override
	public Optional<String> tags(String language) {
		// String.valueOf on a list uses its toString, so tags a and b give the key "[a, b]", and a
		// null list gives the key "null".
		return datamart().dictionary().get(String.valueOf(tags())).in(language);
	}

	@Override
	public Optional<String> responsible(String language) {
		// The key comes from the resolved Person's toString, not from the stored id string.
		return datamart().dictionary().get(String.valueOf(responsible())).in(language);
	}

	@Override
	public Optional<String> observer(String language) {
		return datamart().dictionary().get(String.valueOf(observer())).in(language);
	}

	@Override
	public Optional<String> container(String language) {
		return datamart().dictionary().get(String.valueOf(container())).in(language);
	}

	@Override
	public Optional<String> model(String language) {
		return datamart().dictionary().get(String.valueOf(model())).in(language);
	}

	@Override
	public Optional<String> team(String language) {
		return datamart().dictionary().get(String.valueOf(team())).in(language);
	}

	@Override
	public Optional<String> place(String language) {
		return datamart().dictionary().get(String.valueOf(place())).in(language);
	}

	@Override
	public Optional<String> label(String language) {
		return datamart().dictionary().get(String.valueOf(label())).in(language);
	}

	@Override
	public Optional<String> state(String language) {
		return datamart().dictionary().get(String.valueOf(state())).in(language);
	}

	@Override
	public Optional<String> commandLine(String language) {
		return datamart().dictionary().get(String.valueOf(commandLine())).in(language);
	}

	@Override
	public Optional<String> pid(String language) {
		// The Integer is converted to its decimal text, so pid 4321 is looked up under "4321", and
		// a null pid under "null".
		return datamart().dictionary().get(String.valueOf(pid())).in(language);
	}

	@Override
	public Optional<String> startingTime(String language) {
		// The key is the LocalDateTime's toString, in ISO-8601 form, for example
		// 2021-03-04T10:15:30.
		return datamart().dictionary().get(String.valueOf(startingTime())).in(language);
	}

	@Override
	public Optional<String> systemService(String language) {
		return datamart().dictionary().get(String.valueOf(systemService())).in(language);
	}

	@Override
	public Optional<String> user(String language) {
		return datamart().dictionary().get(String.valueOf(user())).in(language);
	}

	@Override
	public Optional<String> name(String language) {
		return datamart().dictionary().get(String.valueOf(name())).in(language);
	}

	public Optional<String> classpathPrefix(String language) {
		return datamart().dictionary().get(String.valueOf(classpathPrefix())).in(language);
	}

	public Optional<String> mainArtifact(String language) {
		return datamart().dictionary().get(String.valueOf(mainArtifact())).in(language);
	}

	public Optional<String> debugPort(String language) {
		return datamart().dictionary().get(String.valueOf(debugPort())).in(language);
	}

	public Optional<String> jmxPort(String language) {
		return datamart().dictionary().get(String.valueOf(jmxPort())).in(language);
	}

	public Optional<String> minMemory(String language) {
		return datamart().dictionary().get(String.valueOf(minMemory())).in(language);
	}

	public Optional<String> maxMemory(String language) {
		return datamart().dictionary().get(String.valueOf(maxMemory())).in(language);
	}

	public Optional<String> classpath(String language) {
		return datamart().dictionary().get(String.valueOf(classpath())).in(language);
	}

	public Optional<String> inputArguments(String language) {
		return datamart().dictionary().get(String.valueOf(inputArguments())).in(language);
	}

	public Optional<String> jvmParameter(String language) {
		return datamart().dictionary().get(String.valueOf(jvmParameter())).in(language);
	}

	public Optional<String> jvmVersion(String language) {
		return datamart().dictionary().get(String.valueOf(jvmVersion())).in(language);
	}

	@Override
	protected Collection<MasterEntity.Attribute> initDeclaredAttributes() {
		// The parent's collection is extended in place and returned, so its attributes come first
		// and these ten follow, in the order added.
		Collection<MasterEntity.Attribute> list = super.initDeclaredAttributes();
		// Each added attribute gets null as its second constructor argument, as with every other
		// attribute in this list.
		list.add(new MasterEntity.Attribute("classpathPrefix", null));
		list.add(new MasterEntity.Attribute("mainArtifact", null));
		list.add(new MasterEntity.Attribute("debugPort", null));
		list.add(new MasterEntity.Attribute("jmxPort", null));
		list.add(new MasterEntity.Attribute("minMemory", null));
		list.add(new MasterEntity.Attribute("maxMemory", null));
		list.add(new MasterEntity.Attribute("classpath", null));
		list.add(new MasterEntity.Attribute("inputArguments", null));
		list.add(new MasterEntity.Attribute("jvmParameter", null));
		list.add(new MasterEntity.Attribute("jvmVersion", null));
		return list;
	}

}
