/*
 * Checks universe YAML files against a metamodel and collects problems in an IssueReport instead
 * of failing. execute walks the top-level files and the unit's domain tree. processFile loads each
 * file and picks a definition for each entry, validateProperties recurses into nested maps as
 * components, and leaf values go through validateAttribute and a type-specific parse. The file
 * being read is kept in fileContext so every issue names its source, which ties an instance to one
 * pass at a time.
 */
package io.mitenix.cosmos.bigbang.box;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cosmos.bigbang.box.generators.Formatters;
import io.mitenix.cosmos.bigbang.box.report.Issue;
import io.mitenix.cosmos.bigbang.box.report.IssueReport;
import io.mitenix.cosmos.datahub.BigBangTerminal;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class UniverseValidator {

	private final File universeDir;
	private final String unit;
	private final Map<String, BigBangTerminal.MetaMessage> metamodel;
	private final IssueReport report;
	private final Yaml yaml;
	private File fileContext;

	public static IssueReport validate(File universeDir, String unit, List<BigBangTerminal.MetaMessage> metamodel) {
		return new UniverseValidator(universeDir, unit, metamodel).execute();
	}

	public UniverseValidator(File universeDir, String unit, List<BigBangTerminal.MetaMessage> metamodel) {
		this.universeDir = universeDir;
		this.unit = unit;
		// Definitions are indexed by name; two metamodel entries with the same name make toMap
		// throw IllegalStateException.
		this.metamodel = metamodel.stream().collect(Collectors.toMap(BigBangTerminal.MetaMessage::name, m -> m));
		this.report = new IssueReport();
		this.yaml = new Yaml();
		this.fileContext = null;
	}

	public IssueReport execute() {
		// Top-level files are read without recursion, and those whose names start with units. are
		// skipped. Only the <unit>.domain directory is searched recursively, so unit "core" reads
		// core.domain and its subfolders.
		FileUtils.listFiles(universeDir, new String[]{"yaml"}, false).stream()
				.filter(f -> !f.getName().startsWith("units."))
				.forEach(this::processFile);
		FileUtils.listFiles(new File(universeDir, unit + ".domain"), new String[]{"yaml"}, true).forEach(this::processFile);
		return report;
	}

	private void processFile(File f) {
		try {
			this.fileContext = f;
			Map<String, Object> objects;
			try (FileReader reader = new FileReader(f)) {
				// An empty or comment-only file loads as null: it has no entries to validate.
				objects = yaml.load(reader);
			}
			if (objects == null) return;
			String proposedAssertionClass = Formatters.assertionClassOf(f);
			// Each top-level key is one node whose value must be a map. A scalar or list aborts
			// the rest of the file through the IOException path below.
			for (Map.Entry<String, Object> entry : objects.entrySet()) {
				if (!(entry.getValue() instanceof Map))
					throw new IOException("Invalid entry format: " + entry.getKey());
				Map<String, Object> properties = (Map<String, Object>) entry.getValue();
				// The class attribute, or the class proposed from the file, is reduced to its last
				// part and given the suffix Assertion to form the metamodel key.
				String definedAssertionClass = Formatters.capitalize(Formatters.lastPart(properties.getOrDefault("class", proposedAssertionClass).toString()) + "Assertion");
				// Files inside a profiles folder are checked against the Variable component of
				// ModelAssertion's Profile component instead.
				validateProperties(entry.getKey(), properties, isProfile(f) ? profileDefinition() : metamodel.get(definedAssertionClass));
			}
		} catch (YAMLException e) {
			// Scan and parse failures become a report entry so the rest of the files are still
			// validated.
			report.put(Issue.error("Syntax error", "Syntax Error: " + e.getMessage()).source(f));
		} catch (IOException e) {
			Logger.error(e);
			report.put(Issue.error("Syntax error", "Syntax Error: " + e.getMessage()).source(f));
		}
	}

	private static boolean isProfile(File f) {
		// Only the immediate parent folder's name counts, compared case-insensitively.
		return f.getParentFile().getName().equalsIgnoreCase("profiles");
	}

	private void validateProperties(String nodeName, Map<String, Object> properties, BigBangTerminal.MetaMessage definition) {
		if (definition == null) {
			// Without a definition, the node's contents are not examined further.
			report.put(Issue.error("Missing assertion", nodeName + " does not comply with any Assertion").source(fileContext));
		} else {
			if (!properties.containsKey("class"))
				report.put(Issue.warning("Class attribute not found", "Entry " + nodeName + " without class: " + definition.name()).source(fileContext));
			for (Map.Entry<String, Object> entry : properties.entrySet()) {
				// Nested maps are validated as components matched by their class,
				// case-insensitively; a nested map without class matches none and is reported.
				if (entry.getValue() instanceof Map m) {
					String aClass = m.get("class") == null ? null : Formatters.lastPart(m.get("class").toString());
					BigBangTerminal.MetaMessage componentDef = definition.components().stream().filter(c -> c.name().equalsIgnoreCase(aClass)).findFirst().orElse(null);
					validateProperties(entry.getKey(), m, componentDef);
				} else validateAttribute(entry, definition);
			}
		}
	}

	private BigBangTerminal.MetaMessage profileDefinition() {
		// A missing Profile or Variable component yields null, which validateProperties reports as
		// a missing assertion.
		BigBangTerminal.MetaMessage profile = metamodel.get("ModelAssertion").components().stream().filter(c -> c.name().equalsIgnoreCase("Profile")).findFirst().orElse(null);
		return profile == null ? null : profile.components().stream().filter(p -> p.name().equalsIgnoreCase("Variable")).findFirst().orElse(null);
	}

	private void validateAttribute(Map.Entry<String, Object> entry, BigBangTerminal.MetaMessage definition) {
		// The class key selects the definition and is not treated as an attribute.
		if (entry.getKey().equalsIgnoreCase("class")) return;
		// Keys are converted with toCamel before a case-insensitive match against attribute names.
		BigBangTerminal.MetaAttribute metaAttribute = definition.attributes().stream().filter(a -> a.name().equalsIgnoreCase(Formatters.toCamel(entry.getKey()))).findFirst().orElse(null);
		if (metaAttribute == null)
			report.put(Issue.warning("Invalid attribute", "Attribute " + entry.getKey() + "=" + entry.getValue() + " of " + definition.name() + " not found in definition").source(fileContext));
		else validateValue(entry.getValue(), metaAttribute);
	}

	private void validateValue(Object value, BigBangTerminal.MetaAttribute def) {
		// Any other declared type passes without a check.
		if (def.type().equalsIgnoreCase("Long")) tryParseLong(value, def);
		else if (def.type().equalsIgnoreCase("Boolean")) tryParseBoolean(value, def);
		else if (def.type().equalsIgnoreCase("Double")) tryParseDouble(value, def);
		else if (def.type().equalsIgnoreCase("Integer")) tryParseInt(value, def);
		else if (def.type().equalsIgnoreCase("Instant")) tryParseInstant(value, def);
		else if (def.type().equalsIgnoreCase("Enum")) tryParseWord(value, def);
	}

	private void tryParseLong(Object value, BigBangTerminal.MetaAttribute def) {
		try {
			// A YAML integer small enough for int loads as Integer, not Long, and is accepted
			// through its text, so 5 parses as "5". A null value fails on toString and is
			// reported.
			if (value instanceof Long) return;
			Long.parseLong(value.toString());
		} catch (Exception e) {
			report.put(Issue.error("Invalid value", "Attribute " + def.name() + "=" + value + " cannot be parsed to " + def.type()).source(fileContext));
		}
	}

	private void tryParseBoolean(Object value, BigBangTerminal.MetaAttribute def) {
		try {
			if (value instanceof Boolean) return;
			// Only true or false, in any case, is a Boolean text.
			if (!value.toString().equalsIgnoreCase("true") && !value.toString().equalsIgnoreCase("false")) throw new IllegalArgumentException();
		} catch (Exception e) {
			report.put(Issue.error("Invalid value", "Attribute " + def.name() + "=" + value + " cannot be parsed to " + def.type()).source(fileContext));
		}
	}

	private void tryParseDouble(Object value, BigBangTerminal.MetaAttribute def) {
		try {
			// Integers pass too, since 3 becomes "3", which parseDouble accepts.
			Double.parseDouble(value.toString());
		} catch (Exception e) {
			report.put(Issue.error("Invalid value", "Attribute " + def.name() + "=" + value + " cannot be parsed to " + def.type()).source(fileContext));
		}
	}

	private void tryParseInt(Object value, BigBangTerminal.MetaAttribute def) {
		try {
			// A value outside int range, such as 3000000000, fails here and is reported even
			// though YAML loaded it as a number.
			Integer.parseInt(value.toString());
		} catch (Exception e) {
			report.put(Issue.error("Invalid value", "Attribute " + def.name() + "=" + value + " cannot be parsed to " + def.type()).source(fileContext));
		}
	}

	private void tryParseInstant(Object value, BigBangTerminal.MetaAttribute def) {
		try {
			// An unquoted ISO timestamp is loaded by YAML as a Date.
			if (value instanceof Date) return;
			// Text not in the ISO instant form that Instant.parse accepts is reported.
			Instant.parse(value.toString());
		} catch (Exception e) {
			report.put(Issue.error("Invalid value", "Attribute " + def.name() + "=" + value + " cannot be parsed to " + def.type()).source(fileContext));
		}
	}

	private void tryParseWord(Object value, BigBangTerminal.MetaAttribute def) {
	}
}
