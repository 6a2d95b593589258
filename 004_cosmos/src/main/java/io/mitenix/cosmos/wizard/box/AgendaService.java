/*
 * Keeps countermeasures on disk as JSON files under futures_path/countermeasure and fires each one
 * either through an HTTP POST or when its timeout minute arrives. setup rebuilds the two static
 * maps from the files, then starts a Quartz job that checks timeouts each minute and the POST
 * route; both paths end in executeCountermeasure. The sources map ties each run id and timeout id
 * to its file, and timeouts maps "Countermeasure#" plus the timeout id to its minute. Create
 * writes and registers a countermeasure, Remove deletes it with its map entries, and execute runs
 * or times out one and then cleans it up.
 */
package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.http.AlexandriaSpark;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.cosmos.wizard.box.agenda.CountermeasureSchema;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

public class AgendaService {
	public static final String BaseUri = "triggers/";
	/**
	 * Static so the Quartz job, which reaches this class only through the box in its data map,
	 * sees the same registry; the run id and the timeout id of a countermeasure both point to the
	 * same file.
	 */
	private static final Map<String, File> sources = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Keys are "Countermeasure#" plus a timeout id; values are truncated to the minute so the
	 * trigger can match them with equals.
	 */
	private static final Map<String, Instant> timeouts = Collections.synchronizedMap(new HashMap<>());
	private final WizardBox box;
	private final File root;

	public AgendaService(WizardBox box) {
		this.box = box;
		this.root = new File(box.configuration().get("futures_path"));
	}

	public CountermeasureFutures countermeasure() {
		return new CountermeasureFutures();
	}

	public class CountermeasureFutures {
		public List<io.mitenix.cosmos.wizard.box.agenda.Countermeasure> all(Predicate<String> observable, Predicate<String> id, Predicate<String> actuation, Predicate<Integer> tries, Predicate<String> arguments) {
			// Each file name is split on "##" into five fields. Field 4 has its ".json" suffix
			// removed before the arguments predicate sees it. A name whose tries field is not numeric
			// makes Integer.parseInt throw and ends the whole listing.
			return countermeasureFiles().stream()
					.filter(f -> observable.test(f.getName().split("##")[0]))
					.filter(f -> id.test((f.getName().split("##")[1])))
					.filter(f -> actuation.test(f.getName().split("##")[2]))
					.filter(f -> tries.test(Integer.parseInt(f.getName().split("##")[3])))
					.filter(f -> arguments.test(f.getName().split("##")[4].replaceFirst("\\.json$", "")))
					.map(AgendaService.this::loadCountermeasure)
					.collect(Collectors.toList());
		}

		public io.mitenix.cosmos.wizard.box.agenda.Countermeasure countermeasure(String observable, String id, String actuation, Integer tries, String arguments) {
			return loadCountermeasure(countermeasureFile(observable, id, actuation, tries, arguments));
		}

		public void run(io.mitenix.cosmos.wizard.box.agenda.Countermeasure countermeasure) {
			execute(countermeasure, "run");
		}
	}

	/**
	 * Shared entry point of the POST route and the minute trigger; an id with no file in sources,
	 * such as one already removed by clean, is ignored. Which branch execute takes depends on what
	 * future.uri().option(id) returns for that id.
	 */
	private void executeCountermeasure(String id) {
		File file = sources.get(id);
		if (file == null) return;
		io.mitenix.cosmos.wizard.box.agenda.Countermeasure future = loadCountermeasure(file);
		String option = future.uri().option(id);
		execute(future, option);
	}

	/**
	 * Any option other than "run", compared without case, is treated as a timeout; in both
	 * branches clean then drops the ids from sources and deletes the file.
	 */
	private void execute(io.mitenix.cosmos.wizard.box.agenda.Countermeasure future, String option, String... params) {
		if ("run".equalsIgnoreCase(option)) {
			future.schema().run(new CountermeasureSchema.Run());
			future.run();
		} else future.timeout();
		clean(future);
	}

	public AlexandriaSpark<?> setup(AlexandriaSpark<?> server, AlexandriaScheduler scheduler) {
		// Order matters: the maps are refilled from disk before the timer and the route can look
		// ids up in them.
		loadFutures();
		startTimers(scheduler);
		startService(server);
		return server;
	}

	public Create create() {
		return new Create();
	}

	public Remove remove() {
		return new Remove();
	}

	private void startTimers(AlexandriaScheduler scheduler) {
		try {
			final JobDetail job = JobBuilder.newJob(AgendaServiceTrigger.class).withIdentity("AgendaServiceTrigger").build();
			job.getJobDataMap().put("box", box);
			// The cron expression fires at second 0 of every minute, which matches the
			// minute-truncated timeouts.
			scheduler.scheduleJob(job, Set.of(TriggerBuilder.newTrigger().withIdentity("AgendaServiceTrigger").withSchedule(CronScheduleBuilder.cronSchedule("0 0/1 * 1/1 * ? *")).build()), true);
		} catch (SchedulerException e) {
			Logger.error(e);
		}
	}

	private void startService(AlexandriaSpark<?> server) {
		server.route("triggers/countermeasure/:id").post(manager -> executeCountermeasure(manager.fromPath("id")));
	}

	/**
	 * The file name comes from the five identifying fields, so saving a countermeasure with the
	 * same fields overwrites the earlier file; register reads the ids of the schema's run and
	 * timeout entries.
	 */
	private void registerCountermeasure(CountermeasureSchema schema) {
		File file = countermeasureFile(schema.observable(), schema.id(), schema.actuation(), schema.tries(), schema.arguments());
		register(schema, file);
		write(schema, file);
	}

	private static void register(CountermeasureSchema schema, File file) {
		sources.put(schema.run().id, file);
		sources.put(schema.timeout().id, file);
		timeouts.put("Countermeasure#" + schema.timeout().id, schema.timeout().on());
	}

	/**
	 * Rebuilds sources and timeouts after a restart by parsing every JSON file under the
	 * countermeasure directory.
	 */
	private void loadFutures() {
		countermeasureFiles().forEach(file -> register(Json.fromString(read(file), CountermeasureSchema.class), file));
	}

	/**
	 * Removes each id from future.uri().ids() and then the schema's timeout id from sources,
	 * deleting the file each one points to if it still exists; the timeouts entry is left in
	 * place.
	 */
	private void clean(io.mitenix.cosmos.wizard.box.agenda.Countermeasure future) {
		future.uri().ids().forEach(i -> {
			File removed = sources.remove(i);
			if (removed != null && removed.exists()) removed.delete();
		});
		String id = future.schema().timeout().id;
		File file = sources.remove(id);
		if (file != null && file.exists())
			file.delete();
	}

	private Collection<File> countermeasureFiles() {
		File directory = new File(root, "countermeasure/");
		directory.mkdirs();
		// Searches subdirectories too and keeps only files ending in "json".
		return FileUtils.listFiles(directory, new String[]{"json"}, true);
	}

	// The file name holds the countermeasure fields joined by "##"
	private File countermeasureFile(String observable, String id, String actuation, Integer tries, String arguments) {
		File directory = new File(root, "countermeasure/");
		directory.mkdirs();
		// For observable "o1", id "c7", actuation "restart", tries 3 and arguments "x" the file is
		// "o1##c7##restart##3##x.json", which all() splits back into the same five fields.
		return new File(directory, observable + "##" + id + "##" + actuation + "##" + tries + "##" + arguments + ".json");
	}

	private io.mitenix.cosmos.wizard.box.agenda.Countermeasure loadCountermeasure(File file) {
		// Returns null when the file is gone; Remove checks for this before touching timeouts.
		if (!file.exists()) return null;
		io.mitenix.cosmos.wizard.box.agenda.Countermeasure future = new io.mitenix.cosmos.wizard.box.agenda.Countermeasure(box);
		future.schema(Json.fromString(read(file), CountermeasureSchema.class));
		return future;
	}

	/**
	 * Logs and returns an empty string on a read failure, so the caller's JSON parse receives
	 * empty input.
	 */
	private static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (IOException e) {
			Logger.error(e);
		}
		return "";
	}

	private void write(Object schema, File file) {
		try {
			Files.writeString(file.toPath(), Json.toString(schema));
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	public class Create {
		public Countermeasure countermeasure(String observable, String id, String actuation, Integer tries, String arguments) {
			return new Countermeasure(observable, id, actuation, tries, arguments);
		}

		public class Countermeasure {
			private final CountermeasureSchema schema;

			public Countermeasure(String observable, String id, String actuation, Integer tries, String arguments) {
				schema = new CountermeasureSchema()
						.observable(observable)
						.id(id)
						.actuation(actuation)
						.tries(tries)
						.arguments(arguments);
			}

			public Countermeasure run() {
				schema.run(new CountermeasureSchema.Run());
				return this;
			}

			public Countermeasure timeout(Instant timeout) {
				// Truncated because the trigger matches timeouts by equality with the current
				// minute: 10:15:42 becomes 10:15:00 and fires in the job run at 10:15.
				schema.timeout(new CountermeasureSchema.Timeout(timeout.truncatedTo(ChronoUnit.MINUTES)));
				return this;
			}

			public void save() {
				// Writes the file and registers its ids; nothing can fire until save is called.
				registerCountermeasure(schema);
			}
		}
	}

	public class Remove {
		/**
		 * Returns true only if the file existed and was deleted. The keys are copied first so
		 * entries pointing to the file can be removed while looping.
		 */
		public boolean countermeasure(String observable, String id, String actuation, Integer tries, String arguments) {
			File file = countermeasureFile(observable, id, actuation, tries, arguments);
			io.mitenix.cosmos.wizard.box.agenda.Countermeasure countermeasure = loadCountermeasure(file);
			if (countermeasure != null) timeouts.remove("Countermeasure#" + countermeasure.schema().timeout().id);
			for (String key : new ArrayList<>(sources.keySet()))
				if (sources.get(key).equals(file)) sources.remove(key);
			if (file.exists()) return file.delete();
			return false;
		}
	}

	public static class Option {
		/**
		 * Each instance gets a fresh random UUID.
		 */
		public String id = UUID.randomUUID().toString();
	}

	public static class AgendaServiceTrigger implements Job {

		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			WizardBox box = (WizardBox) context.getMergedJobDataMap().get("box");
			Instant instant = Instant.now().truncatedTo(ChronoUnit.MINUTES);
			AgendaService.timeouts.forEach((k, v) -> {
				if (instant.equals(v) && k.startsWith("Countermeasure#")) box.agenda().executeCountermeasure(k.split("#")[1]);
			});
		}
	}
}
