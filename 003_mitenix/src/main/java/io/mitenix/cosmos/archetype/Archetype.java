/*
 * Maps a fixed directory layout under one base folder to typed Java accessors, so callers ask for
 * a named location instead of building paths by hand. The tree is mirrored twice: the absolute
 * side returns java.io.File objects, and the Relative side returns slash-separated strings
 * relative to the base. On both sides each accessor builds a fresh node object from its parent's
 * File, and each node's constructor creates its own directory with mkdirs. So simply walking a
 * chain such as datamarts().trooper().graph() leaves those folders on disk. Leaf methods fill
 * {placeholder} templates with the caller's arguments using String.replace.
 */
package io.mitenix.cosmos.archetype;

import io.mitenix.alexandria.Timetag;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Root of the absolute tree: the base directory it is built with becomes the top of every File it
 * hands out, and each accessor below starts a chain of static nested nodes from that base.
 */
public class Archetype {

	/**
	 * Base directory shared by the top-level accessors; every child node resolves its own folder
	 * name against it.
	 */
	private final File root;

	/**
	 * The base directory is created here, with any missing ancestors, so child nodes can rely on
	 * it existing. The File reference is stored as given; there is no normalisation or copy.
	 */
	public Archetype(File root) {
		this.root = root;
		root.mkdirs();
	}

	public File root() {
		return root;
	}

	/**
	 * Returns the string-producing mirror of this tree, rooted at the same base folder; its
	 * top-level name is the empty string, so its paths come out relative to the base.
	 */
	public Relative relative() {
		return new Relative(root);
	}
	/**
	 * Creates every missing ancestor of the file but never the file itself, so a caller can open a
	 * FileOutputStream on the result at once. Example: for root/a/b/c.tsv it creates root/a/b and
	 * returns the same File unchanged. When the target is meant to be a directory, only its parent
	 * exists afterwards, and the caller must create the directory itself.
	 */
	private static File createParent(File file) {
		file.getParentFile().mkdirs();
		return file;
	}

		/**
		 * Each top-level accessor builds a new node on every call instead of caching one, so each
		 * call runs that node's mkdirs again; this is harmless once the folder exists.
		 */
		public Archetype.Datavault datavault() {
			return new Archetype.Datavault(root);
		}
		public Archetype.Datalake datalake() {
			return new Archetype.Datalake(root);
		}
		public Archetype.Repository repository() {
			return new Archetype.Repository(root);
		}
		public Archetype.Datamarts datamarts() {
			return new Archetype.Datamarts(root);
		}
		public Archetype.Definitions definitions() {
			return new Archetype.Definitions(root);
		}
		public Archetype.Configuration configuration() {
			return new Archetype.Configuration(root);
		}
		public Archetype.Tmp tmp() {
			return new Archetype.Tmp(root);
		}
		public Archetype.Logs logs() {
			return new Archetype.Logs(root);
		}
	/**
	 * Node for the "datavault" folder directly under the base.
	 */
	public static class Datavault {
		private final File root;

		public Datavault(File parent) {
			this.root = new File(parent, "datavault");
			root.mkdirs();
		}

		public File root() {
			return root;
		}

			public Archetype.Datavault.Logs logs() {
				return new Archetype.Datavault.Logs(root);
			}
		/**
		 * Node for datavault/logs; its single leaf groups log files by server and then by
		 * application.
		 */
		public static class Logs {
			private final File root;

			public Logs(File parent) {
				this.root = new File(parent, "logs");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * Example: of("s1", "app", "out.log") gives base/datavault/logs/s1/app/out.log, and
			 * createParent makes s1 and app first. Arguments containing "/" add further nesting
			 * levels, and those folders are created too.
			 */
			public File of(String server, String app, String name) {
				return createParent(new File(root, "{server}/{app}/{name}".replace("{server}",server).replace("{app}",app).replace("{name}",name)));
			}


		}
	}
	/**
	 * Node for the "datalake" folder; it exposes only its own root and no leaf files.
	 */
	public static class Datalake {
		private final File root;

		public Datalake(File parent) {
			this.root = new File(parent, "datalake");
			root.mkdirs();
		}

		public File root() {
			return root;
		}


	}
	/**
	 * The repository node maps to a folder named "documents", not "repository", so code that
	 * browses the disk must look for that name.
	 */
	public static class Repository {
		private final File root;

		public Repository(File parent) {
			this.root = new File(parent, "documents");
			root.mkdirs();
		}

		public File root() {
			return root;
		}

			public Archetype.Repository.Employees employees() {
				return new Archetype.Repository.Employees(root);
			}
			public Archetype.Repository.Workorders workorders() {
				return new Archetype.Repository.Workorders(root);
			}
			public Archetype.Repository.Workreports workreports() {
				return new Archetype.Repository.Workreports(root);
			}
			public Archetype.Repository.Uploads uploads() {
				return new Archetype.Repository.Uploads(root);
			}
		/**
		 * Per-employee storage under documents/employees, keyed by the employee string the caller
		 * passes in.
		 */
		public static class Employees {
			private final File root;

			public Employees(File parent) {
				this.root = new File(parent, "employees");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * Resolves to a file named exactly after the employee, with no extension, directly in
			 * the employees folder; createParent therefore only re-ensures the employees folder.
			 */
			public File getPhoto(String employee) {
				return createParent(new File(root, "{employee}".replace("{employee}",employee)));
			}

			/**
			 * Signatures live in a shared "signatures" subfolder as <employee>.png, apart from the
			 * per-employee subtree used by the schedule methods.
			 */
			public File getSignature(String employee) {
				return createParent(new File(root, "signatures/{employee}.png".replace("{employee}",employee)));
			}

			/**
			 * Example: schedulePdf("e1", "d1") gives employees/e1/schedules/pdf/d1.pdf. The date
			 * string is used verbatim, so the caller fixes its format, and createParent builds
			 * e1/schedules/pdf.
			 */
			public File schedulePdf(String employee, String date) {
				return createParent(new File(root, "{employee}/schedules/pdf/{date}.pdf".replace("{employee}",employee).replace("{date}",date)));
			}

			/**
			 * Same layout as schedulePdf but under a json branch with a .json suffix, so the PDF
			 * and JSON for one employee and date sit in sibling folders.
			 */
			public File scheduleJson(String employee, String date) {
				return createParent(new File(root, "{employee}/schedules/json/{date}.json".replace("{employee}",employee).replace("{date}",date)));
			}


		}
		/**
		 * Node for documents/workorders; each work order is addressed by the id string passed in.
		 */
		public static class Workorders {
			private final File root;

			public Workorders(File parent) {
				this.root = new File(parent, "workorders");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * The returned File names a per-id folder, but createParent only creates its parent
			 * (workorders), so the id folder itself must be created by the caller before files go
			 * into it.
			 */
			public File getStoreDirectory(String id) {
				return createParent(new File(root, "{id}".replace("{id}",id)));
			}


		}
		/**
		 * Work reports are grouped into one folder per Timetag, whose text comes from
		 * Timetag.toString().
		 */
		public static class Workreports {
			private final File root;

			public Workreports(File parent) {
				this.root = new File(parent, "workreports");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * Lists the report PDFs for one date; workReport below produces the names that this
			 * method then finds.
			 */
			public List<File> workReports(Timetag date) {
				// The date folder is created first so that listFiles has a directory to scan, and
				// a date with no reports yields an empty list. The filter uses contains, not
				// endsWith, so any name with ".pdf" anywhere in it is included.
				new File(root, "{date}".replace("{date}",date.toString())).mkdirs();
				return Arrays.stream(new File(root, "{date}".replace("{date}",date.toString())).listFiles()).filter(f -> f.getName().contains(".pdf")).collect(Collectors.toList());
			}

			/**
			 * Example: for employee "e1" and instant "i1" the result is <date>/e1.i1.pdf, with
			 * <date> taken from Timetag.toString(). The date folder is created, so the file can be
			 * written straight away and later appears in workReports.
			 */
			public File workReport(Timetag date, String employee, String instant) {
				return createParent(new File(root, "{date}/{employee}.{instant}.pdf".replace("{date}",date.toString()).replace("{employee}",employee).replace("{instant}",instant)));
			}


		}
		/**
		 * Node for documents/uploads, holding one zip archive per upload id.
		 */
		public static class Uploads {
			private final File root;

			public Uploads(File parent) {
				this.root = new File(parent, "uploads");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * Yields uploads/<id>.zip. Since uploads is the direct parent, createParent here only
			 * re-ensures that folder.
			 */
			public File getUploadZipFile(String id) {
				return createParent(new File(root, "{id}.zip".replace("{id}",id)));
			}


		}
	}
	/**
	 * Node for "datamarts", parent of the indicator, ledger, dashboard, calendar, wizard and
	 * trooper stores, and home of the identities file.
	 */
	public static class Datamarts {
		private final File root;

		public Datamarts(File parent) {
			this.root = new File(parent, "datamarts");
			root.mkdirs();
		}

		public File root() {
			return root;
		}

			/**
			 * Fixed file datamarts/identities.zif; its parent is the datamarts folder, which
			 * already exists, so createParent has nothing new to create.
			 */
			public File identities() {
					return createParent(new File(root, "identities.zif"));
			}
			public Archetype.Datamarts.Indicators indicators() {
				return new Archetype.Datamarts.Indicators(root);
			}
			public Archetype.Datamarts.Ledgers ledgers() {
				return new Archetype.Datamarts.Ledgers(root);
			}
			public Archetype.Datamarts.Dashboards dashboards() {
				return new Archetype.Datamarts.Dashboards(root);
			}
			/**
			 * Scans the same folder the Dashboards node creates, so the files
			 * Dashboards.getDefinition names show up here, matched by ".dashboard" anywhere in the
			 * name.
			 */
			public List<File> getDashboardDefinitions() {
				// java.io.File resolves a child with a leading slash against the parent, so
				// "/dashboards" still lands in datamarts/dashboards, the same folder the
				// Dashboards node uses. The mkdirs call lets listFiles scan an existing directory
				// even before any dashboard has been written.
				new File(root, "/dashboards").mkdirs();
				return Arrays.stream(new File(root, "/dashboards").listFiles()).filter(f -> f.getName().contains(".dashboard")).collect(Collectors.toList());
			}
			public Archetype.Datamarts.Sumus sumus() {
				return new Archetype.Datamarts.Sumus(root);
			}
			public Archetype.Datamarts.Wizard wizard() {
				return new Archetype.Datamarts.Wizard(root);
			}
			public Archetype.Datamarts.Trooper trooper() {
				return new Archetype.Datamarts.Trooper(root);
			}
		/**
		 * Indicator files under datamarts/indicators are keyed by a source name, optionally by
		 * drill and group, and by an hours-aggregation label.
		 */
		public static class Indicators {
			private final File root;

			public Indicators(File parent) {
				this.root = new File(parent, "indicators");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * Example: indicator("src", "24") gives indicators/src/24.indicator and creates the
			 * src folder.
			 */
			public File indicator(String source, String hoursAggregation) {
				return createParent(new File(root, "{source}/{hoursAggregation}.indicator".replace("{source}",source).replace("{hoursAggregation}",hoursAggregation)));
			}

			/**
			 * This single-argument overload returns a .tl file beside the source folder
			 * (indicators/src.tl), not inside it.
			 */
			public File indicator(String source) {
				return createParent(new File(root, "{source}.tl".replace("{source}",source)));
			}

			/**
			 * Adds drill and group levels between source and aggregation: ("src", "d", "g", "24")
			 * gives src/d/g/24.indicator, with src/d/g created first.
			 */
			public File indicatorDrill(String source, String drill, String group, String hoursAggregation) {
				return createParent(new File(root, "{source}/{drill}/{group}/{hoursAggregation}.indicator".replace("{source}",source).replace("{drill}",drill).replace("{group}",group).replace("{hoursAggregation}",hoursAggregation)));
			}

			/**
			 * Returns the drill folder src/drill that indicatorDrill writes under. Only src is
			 * created here; the drill folder appears once a file below it is requested through
			 * indicatorDrill.
			 */
			public File indicators(String source, String drill) {
				return createParent(new File(root, "{source}/{drill}".replace("{source}",source).replace("{drill}",drill)));
			}


		}
		/**
		 * Ledgers pair a <type>.ledger definition file with a <type> folder of per-period TSV
		 * files.
		 */
		public static class Ledgers {
			private final File root;

			public Ledgers(File parent) {
				this.root = new File(parent, "ledgers");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * The definition sits directly in the ledgers folder, next to the per-type TSV folder
			 * and not inside it.
			 */
			public File getDefinition(String type) {
				return createParent(new File(root, "{type}.ledger".replace("{type}",type)));
			}

			/**
			 * Creates the type folder so that a type with no periods gives an empty list rather
			 * than a scan of a missing folder. Names are matched with contains(".tsv").
			 */
			public List<File> getTsvs(String type) {
				new File(root, "{type}".replace("{type}",type)).mkdirs();
				return Arrays.stream(new File(root, "{type}".replace("{type}",type)).listFiles()).filter(f -> f.getName().contains(".tsv")).collect(Collectors.toList());
			}

			/**
			 * Names the period file that getTsvs later finds: <type>/<Timetag text>.tsv, with the
			 * type folder created first.
			 */
			public File getTsv(String type, Timetag period) {
				return createParent(new File(root, "{type}/{period}.tsv".replace("{type}",type).replace("{period}",period.toString())));
			}


		}
		/**
		 * Node for datamarts/dashboards, the folder that Datamarts.getDashboardDefinitions scans.
		 */
		public static class Dashboards {
			private final File root;

			public Dashboards(File parent) {
				this.root = new File(parent, "dashboards");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * Writes <type>.dashboard, a name that matches the ".dashboard" filter in
			 * Datamarts.getDashboardDefinitions.
			 */
			public File getDefinition(String type) {
				return createParent(new File(root, "{type}.dashboard".replace("{type}",type)));
			}


		}
		/**
		 * Holds a single calendar TSV under datamarts/sumus.
		 */
		public static class Sumus {
			private final File root;

			public Sumus(File parent) {
				this.root = new File(parent, "sumus");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			public File calendar() {
					return createParent(new File(root, "calendar.tsv"));
			}


		}
		/**
		 * Holds the connections and incidents TSV files under datamarts/wizard.
		 */
		public static class Wizard {
			private final File root;

			public Wizard(File parent) {
				this.root = new File(parent, "wizard");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			public File connections() {
					return createParent(new File(root, "connections.tsv"));
			}

			public File incidents() {
					return createParent(new File(root, "incidents.tsv"));
			}


		}
		/**
		 * Node for datamarts/trooper, holding login, notification and observables-status files
		 * plus the graph and rollouts subtrees.
		 */
		public static class Trooper {
			private final File root;

			public Trooper(File parent) {
				this.root = new File(parent, "trooper");
				root.mkdirs();
			}

			public File root() {
				return root;
			}

				/**
				 * Two different rollouts folders exist under this node: trooper/rollouts, from
				 * rollouts() here, and trooper/graph/rollouts, from graph().rollouts().
				 */
				public Archetype.Datamarts.Trooper.Graph graph() {
					return new Archetype.Datamarts.Trooper.Graph(root);
				}
				public Archetype.Datamarts.Trooper.Rollouts rollouts() {
					return new Archetype.Datamarts.Trooper.Rollouts(root);
				}
			public File getLoggedInUsers() {
					return createParent(new File(root, "login.tsv"));
			}

			/**
			 * One JSON file per user, notifications/<userEmail>.json. The e-mail text is inserted
			 * verbatim as the file name, and the notifications folder is created on demand.
			 */
			public File getNotifications(String userEmail) {
				return createParent(new File(root, "notifications/{userEmail}.json".replace("{userEmail}",userEmail)));
			}

			public File getObservablesStatus() {
					return createParent(new File(root, "observables-status.db"));
			}
			/**
			 * Node for trooper/graph: per-period actuation stashes plus a rollouts folder of its
			 * own.
			 */
			public static class Graph {
				private final File root;

				public Graph(File parent) {
					this.root = new File(parent, "graph");
					root.mkdirs();
				}

				public File root() {
					return root;
				}



				/**
				 * Lists the .stash files in graph/actuations, creating that folder first so an
				 * empty store gives an empty list; the second overload below produces these files.
				 */
				public List<File> getActuations() {
					new File(root, "actuations").mkdirs();
					return Arrays.stream(new File(root, "actuations").listFiles()).filter(f -> f.getName().contains(".stash")).collect(Collectors.toList());
				}

				/**
				 * Per-period stash actuations/<Timetag text>.stash; the actuations folder is
				 * created so the file can be written directly.
				 */
				public File getActuations(Timetag period) {
					return createParent(new File(root, "actuations/{period}.stash".replace("{period}",period.toString())));
				}

				public Archetype.Datamarts.Trooper.Graph.Rollouts rollouts() {
					return new Archetype.Datamarts.Trooper.Graph.Rollouts(root);
				}
				/**
				 * Node for trooper/graph/rollouts, which is separate from the Trooper.Rollouts
				 * node.
				 */
				public static class Rollouts {
					private final File root;

					public Rollouts(File parent) {
						this.root = new File(parent, "rollouts");
						root.mkdirs();
					}

					public File root() {
						return root;
					}



					/**
					 * One stash per rollout name, placed directly in graph/rollouts.
					 */
					public File getRollout(String name) {
						return createParent(new File(root, "{name}.stash".replace("{name}",name)));
					}


				}
			}
			/**
			 * Node for trooper/rollouts, split into a catalog of results and a sets subtree.
			 */
			public static class Rollouts {
				private final File root;

				public Rollouts(File parent) {
					this.root = new File(parent, "rollouts");
					root.mkdirs();
				}

				public File root() {
					return root;
				}

					public Archetype.Datamarts.Trooper.Rollouts.Catalog catalog() {
						return new Archetype.Datamarts.Trooper.Rollouts.Catalog(root);
					}
					public Archetype.Datamarts.Trooper.Rollouts.Sets sets() {
						return new Archetype.Datamarts.Trooper.Rollouts.Sets(root);
					}
				/**
				 * Holds one results TSV per rollout under rollouts/catalog.
				 */
				public static class Catalog {
					private final File root;

					public Catalog(File parent) {
						this.root = new File(parent, "catalog");
						root.mkdirs();
					}

					public File root() {
						return root;
					}



					public File getResults(String rollout) {
						return createParent(new File(root, "{rollout}.tsv".replace("{rollout}",rollout)));
					}


				}
				/**
				 * Sets are grouped by target and then set type, with one .txt file per value.
				 */
				public static class Sets {
					private final File root;

					public Sets(File parent) {
						this.root = new File(parent, "sets");
						root.mkdirs();
					}

					public File root() {
						return root;
					}



					/**
					 * Returns the target folder; createParent only ensures sets exists, so the
					 * target folder appears once getSetFile is called for it.
					 */
					public File getSets(String target) {
							return createParent(new File(root, "{target}".replace("{target}",target)));
					}

					/**
					 * Example: ("t", "k", "v") gives sets/t/k/v.txt, with t/k created first.
					 * getSetOptions("t", "k") then lists it.
					 */
					public File getSetFile(String target, String setType, String value) {
						return createParent(new File(root, "{target}/{setType}/{value}.txt".replace("{target}",target).replace("{setType}",setType).replace("{value}",value)));
					}

					/**
					 * Creating target/setType first means an unknown pair gives an empty list. The
					 * ".txt" match uses contains, so it includes any name holding that text.
					 */
					public List<File> getSetOptions(String target, String setType) {
						new File(root, "{target}/{setType}".replace("{target}",target).replace("{setType}",setType)).mkdirs();
						return Arrays.stream(new File(root, "{target}/{setType}".replace("{target}",target).replace("{setType}",setType)).listFiles()).filter(f -> f.getName().contains(".txt")).collect(Collectors.toList());
					}


				}
			}
		}
	}
	/**
	 * Node for "definitions": order-type templates, agenda templates and a triples file.
	 */
	public static class Definitions {
		private final File root;

		public Definitions(File parent) {
			this.root = new File(parent, "definitions");
			root.mkdirs();
		}

		public File root() {
			return root;
		}

			/**
			 * The order-types.triples file sits beside the order-types folder that orderTypes()
			 * creates, not inside it.
			 */
			public File getOrderTypes() {
					return createParent(new File(root, "order-types.triples"));
			}
			public Archetype.Definitions.OrderTypes orderTypes() {
				return new Archetype.Definitions.OrderTypes(root);
			}
			public Archetype.Definitions.Agenda agenda() {
				return new Archetype.Definitions.Agenda(root);
			}
		/**
		 * Work-report templates are looked up by category, in a language-specific, an
		 * area-specific or a default templates folder.
		 */
		public static class OrderTypes {
			private final File root;

			public OrderTypes(File parent) {
				this.root = new File(parent, "order-types");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * Language and area variants share one naming scheme, templates.<suffix>, so a
			 * language code equal to an area code resolves to the same folder.
			 */
			public File languageWorkReport(String category, String language) {
				return createParent(new File(root, "templates.{language}/{category}.docx".replace("{category}",category).replace("{language}",language)));
			}

			/**
			 * Example: ("c", "north") gives order-types/templates.north/c.docx, with
			 * templates.north created.
			 */
			public File areaWorkReport(String category, String area) {
				return createParent(new File(root, "templates.{area}/{category}.docx".replace("{category}",category).replace("{area}",area)));
			}

			/**
			 * The plain templates folder with no suffix is the default variant; the calculation
			 * workbook below shares it, with .xlsx instead of .docx.
			 */
			public File defaultWorkReport(String category) {
				return createParent(new File(root, "templates/{category}.docx".replace("{category}",category)));
			}

			public File workReportCalculation(String category) {
				return createParent(new File(root, "templates/{category}.xlsx".replace("{category}",category)));
			}

			/**
			 * Returns order-types/attachments as a folder path, but createParent only ensures
			 * order-types, so the attachments folder itself is not created here. The thesaurus
			 * method below works the same way.
			 */
			public File attachmentsDirectory() {
					return createParent(new File(root, "attachments"));
			}

			public File thesaurusDirectory() {
					return createParent(new File(root, "thesaurus"));
			}


		}
		/**
		 * Node for definitions/agenda, holding one weekly-schedule document per language.
		 */
		public static class Agenda {
			private final File root;

			public Agenda(File parent) {
				this.root = new File(parent, "agenda");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * The language code is inserted in the middle of the file name, as
			 * weekly-schedule.<language>.docx, not as a subfolder.
			 */
			public File weeklySchedule(String language) {
				return createParent(new File(root, "weekly-schedule.{language}.docx".replace("{language}",language)));
			}


		}
	}
	/**
	 * Node for "configuration": shared TSV tables, a templates folder and a trooper subtree.
	 */
	public static class Configuration {
		private final File root;

		public Configuration(File parent) {
			this.root = new File(parent, "configuration");
			root.mkdirs();
		}

		public File root() {
			return root;
		}



			public File tags() {
					return createParent(new File(root, "tags.tsv"));
			}

			public File magnitudeDefinitions() {
					return createParent(new File(root, "magnitude-definitions.tsv"));
			}

			/**
			 * Resolves inside configuration/templates. The name may contain "/" to reach nested
			 * files, and their folders are created.
			 */
			public File getTemplate(String name) {
				return createParent(new File(root, "templates/{name}".replace("{name}",name)));
			}
			public Archetype.Configuration.Trooper trooper() {
				return new Archetype.Configuration.Trooper(root);
			}
		/**
		 * Node for configuration/trooper, holding sequencer, translation, rollout and inventory
		 * files plus templates and pages folders.
		 */
		public static class Trooper {
			private final File root;

			public Trooper(File parent) {
				this.root = new File(parent, "trooper");
				root.mkdirs();
			}

			public File root() {
				return root;
			}

				public Archetype.Configuration.Trooper.Templates templates() {
					return new Archetype.Configuration.Trooper.Templates(root);
				}
				public Archetype.Configuration.Trooper.Pages pages() {
					return new Archetype.Configuration.Trooper.Pages(root);
				}
			/**
			 * Resolves into configuration/trooper/templates, the same folder the Templates node
			 * below creates, so both routes reach the same files.
			 */
			public File getTemplate(String name) {
				return createParent(new File(root, "templates/{name}".replace("{name}",name)));
			}

			public File episodeSequencer() {
					return createParent(new File(root, "episodes.seq"));
			}

			public File entityEditableAttributes() {
					return createParent(new File(root, "entity-editable-attributes.tsv"));
			}

			public File translations() {
					return createParent(new File(root, "translations.triplets"));
			}

			public File rolloutSequence() {
					return createParent(new File(root, "rollout.seq"));
			}

			public File inventoryDefinition() {
					return createParent(new File(root, "inventory.json"));
			}

			/**
			 * Inventory images go in an inventory folder that sits beside inventory.json.
			 */
			public File inventoryDefinitionImage(String name) {
				return createParent(new File(root, "inventory/{name}".replace("{name}",name)));
			}

			/**
			 * Only exposes configuration/trooper/templates; files in it are named through
			 * Trooper.getTemplate.
			 */
			public static class Templates {
				private final File root;

				public Templates(File parent) {
					this.root = new File(parent, "templates");
					root.mkdirs();
				}

				public File root() {
					return root;
				}


			}
			/**
			 * Holds the three fixed HTML pages under configuration/trooper/pages.
			 */
			public static class Pages {
				private final File root;

				public Pages(File parent) {
					this.root = new File(parent, "pages");
					root.mkdirs();
				}

				public File root() {
					return root;
				}



				public File index() {
						return createParent(new File(root, "index.html"));
				}

				public File privacy() {
						return createParent(new File(root, "privacy.html"));
				}

				public File tos() {
						return createParent(new File(root, "tos.html"));
				}


			}
		}
	}
	/**
	 * Node for "tmp", which exposes only its folder.
	 */
	public static class Tmp {
		private final File root;

		public Tmp(File parent) {
			this.root = new File(parent, "tmp");
			root.mkdirs();
		}

		public File root() {
			return root;
		}


	}
	/**
	 * Top-level "logs" folder, separate from datavault/logs.
	 */
	public static class Logs {
		private final File root;

		public Logs(File parent) {
			this.root = new File(parent, "logs");
			root.mkdirs();
		}

		public File root() {
			return root;
		}

			public Archetype.Logs.Trooper trooper() {
				return new Archetype.Logs.Trooper(root);
			}
		/**
		 * Node for logs/trooper, holding one errors text file.
		 */
		public static class Trooper {
			private final File root;

			public Trooper(File parent) {
				this.root = new File(parent, "trooper");
				root.mkdirs();
			}

			public File root() {
				return root;
			}



			/**
			 * The parent is the trooper folder, which already exists, so createParent only
			 * re-checks it.
			 */
			public File errors() {
					return createParent(new File(root, "errors.txt"));
			}


		}
	}

	/**
	 * String mirror of the absolute tree. Each node still takes the real parent File and creates
	 * its folder on disk, but its public methods return text. root() gives the node's path from
	 * the base, while leaf methods give paths relative to that node's own folder.
	 */
	public static class Relative {
		/**
		 * Always the empty string at this level, so the first child's name has no leading slash.
		 */
		private final String name;
		private final File root;

		/**
		 * Calls mkdirs again on the base folder, so a Relative built directly, without an
		 * Archetype, still creates it.
		 */
		public Relative(File root) {
			this.name = "";
			this.root = root;
			this.root.mkdirs();
		}

		/**
		 * Returns the empty string: the base itself has no relative name.
		 */
		public String root() {
			return name;
		}

			/**
			 * Every child gets the real base File, for mkdirs and listings, and the empty prefix,
			 * for building names.
			 */
			public Archetype.Relative.Datavault datavault() {
				return new Archetype.Relative.Datavault(root,name);
			}
			public Archetype.Relative.Datalake datalake() {
				return new Archetype.Relative.Datalake(root,name);
			}
			public Archetype.Relative.Repository repository() {
				return new Archetype.Relative.Repository(root,name);
			}
			public Archetype.Relative.Datamarts datamarts() {
				return new Archetype.Relative.Datamarts(root,name);
			}
			public Archetype.Relative.Definitions definitions() {
				return new Archetype.Relative.Definitions(root,name);
			}
			public Archetype.Relative.Configuration configuration() {
				return new Archetype.Relative.Configuration(root,name);
			}
			public Archetype.Relative.Tmp tmp() {
				return new Archetype.Relative.Tmp(root,name);
			}
			public Archetype.Relative.Logs logs() {
				return new Archetype.Relative.Logs(root,name);
			}
		/**
		 * Relative node for "datavault"; its root() is "datavault".
		 */
		public static class Datavault {
			private final File root;
			private final String name;

			public Datavault(File parentRoot, String parent) {
				this.root = new File(parentRoot, "datavault");
				root.mkdirs();
				// The slash is added only when the parent name is non-empty: "" gives "datavault",
				// and "datavault" gives "datavault/logs" one level down. Every Relative node uses
				// this same rule.
				this.name = parent + (!parent.isEmpty() ? "/" : "") + "datavault";
			}

			public String root() {
				return name;
			}

				public Archetype.Relative.Datavault.Logs logs() {
					return new Archetype.Relative.Datavault.Logs(root, name);
				}
			public static class Logs {
				private final File root;
				private final String name;

				public Logs(File parentRoot, String parent) {
					this.root = new File(parentRoot, "logs");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "logs";
				}

				public String root() {
					return name;
				}



				/**
				 * Returns only the part below this node: ("s1", "app", "out.log") gives
				 * "s1/app/out.log". Joining root() ("datavault/logs"), "/" and this result gives
				 * the same path the absolute side builds. No folders are created for the leaf.
				 */
				public String of(String server, String app, String name) {
					return "{server}/{app}/{name}".replace("{server}",server).replace("{app}",app).replace("{name}",name);
				}


			}
		}
		/**
		 * Relative node for "datalake", which exposes only its name.
		 */
		public static class Datalake {
			private final File root;
			private final String name;

			public Datalake(File parentRoot, String parent) {
				this.root = new File(parentRoot, "datalake");
				root.mkdirs();
				this.name = parent + (!parent.isEmpty() ? "/" : "") + "datalake";
			}

			public String root() {
				return name;
			}


		}
		public static class Repository {
			private final File root;
			private final String name;

			/**
			 * The name segment is "documents", matching the folder the absolute Repository uses.
			 */
			public Repository(File parentRoot, String parent) {
				this.root = new File(parentRoot, "documents");
				root.mkdirs();
				this.name = parent + (!parent.isEmpty() ? "/" : "") + "documents";
			}

			public String root() {
				return name;
			}

				public Archetype.Relative.Repository.Employees employees() {
					return new Archetype.Relative.Repository.Employees(root, name);
				}
				public Archetype.Relative.Repository.Workorders workorders() {
					return new Archetype.Relative.Repository.Workorders(root, name);
				}
				public Archetype.Relative.Repository.Workreports workreports() {
					return new Archetype.Relative.Repository.Workreports(root, name);
				}
				public Archetype.Relative.Repository.Uploads uploads() {
					return new Archetype.Relative.Repository.Uploads(root, name);
				}
			/**
			 * Relative form of documents/employees; its leaf methods return templates filled in,
			 * with no folders created, unlike the File versions.
			 */
			public static class Employees {
				private final File root;
				private final String name;

				public Employees(File parentRoot, String parent) {
					this.root = new File(parentRoot, "employees");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "employees";
				}

				public String root() {
					return name;
				}



				/**
				 * Returns the employee string unchanged, since the template holds nothing but the
				 * placeholder.
				 */
				public String getPhoto(String employee) {
					return "{employee}".replace("{employee}",employee);
				}

				public String getSignature(String employee) {
					return "signatures/{employee}.png".replace("{employee}",employee);
				}

				/**
				 * Example: ("e1", "d1") gives "e1/schedules/pdf/d1.pdf", which is relative to
				 * root() "documents/employees".
				 */
				public String schedulePdf(String employee, String date) {
					return "{employee}/schedules/pdf/{date}.pdf".replace("{employee}",employee).replace("{date}",date);
				}

				public String scheduleJson(String employee, String date) {
					return "{employee}/schedules/json/{date}.json".replace("{employee}",employee).replace("{date}",date);
				}


			}
			public static class Workorders {
				private final File root;
				private final String name;

				public Workorders(File parentRoot, String parent) {
					this.root = new File(parentRoot, "workorders");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "workorders";
				}

				public String root() {
					return name;
				}



				/**
				 * Returns the id unchanged; the folder is neither checked nor created.
				 */
				public String getStoreDirectory(String id) {
					return "{id}".replace("{id}",id);
				}


			}
			/**
			 * Relative form of documents/workreports. Its listing reads the disk but never creates
			 * the date folder.
			 */
			public static class Workreports {
				private final File root;
				private final String name;

				public Workreports(File parentRoot, String parent) {
					this.root = new File(parentRoot, "workreports");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "workreports";
				}

				public String root() {
					return name;
				}



				/**
				 * Returns bare file names, not paths, so callers prefix them with root() and the
				 * date text themselves.
				 */
				public List<String> workReports(Timetag date) {
					// Unlike the absolute version, a missing date folder is reported as an empty
					// list without creating it, so listing has no side effect on disk.
					if (!new File(root, "{date}".replace("{date}",date.toString())).exists()) return Collections.emptyList();
					// Only getName() is kept, so two matches in the same folder can never collide,
					// while matching still uses contains(".pdf").
					return Arrays.stream(new File(root, "{date}".replace("{date}",date.toString())).listFiles()).filter(f -> f.getName().contains(".pdf")).map(f -> f.getName()).collect(Collectors.toList());
				}

				/**
				 * Same template as the absolute workReport, returned as text:
				 * <date>/<employee>.<instant>.pdf.
				 */
				public String workReport(Timetag date, String employee, String instant) {
					return "{date}/{employee}.{instant}.pdf".replace("{date}",date.toString()).replace("{employee}",employee).replace("{instant}",instant);
				}


			}
			public static class Uploads {
				private final File root;
				private final String name;

				public Uploads(File parentRoot, String parent) {
					this.root = new File(parentRoot, "uploads");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "uploads";
				}

				public String root() {
					return name;
				}



				/**
				 * Example: id "u1" gives "u1.zip", relative to "documents/uploads".
				 */
				public String getUploadZipFile(String id) {
					return "{id}.zip".replace("{id}",id);
				}


			}
		}
		/**
		 * Relative node for "datamarts", with the same children as the absolute Datamarts.
		 */
		public static class Datamarts {
			private final File root;
			private final String name;

			public Datamarts(File parentRoot, String parent) {
				this.root = new File(parentRoot, "datamarts");
				root.mkdirs();
				this.name = parent + (!parent.isEmpty() ? "/" : "") + "datamarts";
			}

			public String root() {
				return name;
			}

				/**
				 * A constant file name relative to "datamarts"; the folder is not touched.
				 */
				public String identities() {
						return "identities.zif";
				}
				public Archetype.Relative.Datamarts.Indicators indicators() {
					return new Archetype.Relative.Datamarts.Indicators(root, name);
				}
				public Archetype.Relative.Datamarts.Ledgers ledgers() {
					return new Archetype.Relative.Datamarts.Ledgers(root, name);
				}
				public Archetype.Relative.Datamarts.Dashboards dashboards() {
					return new Archetype.Relative.Datamarts.Dashboards(root, name);
				}
				/**
				 * Lists the names in datamarts/dashboards that contain ".dashboard", giving an
				 * empty list if that folder has not been created yet.
				 */
				public List<String> getDashboardDefinitions() {
					// The leading slash in "/dashboards" still resolves to datamarts/dashboards,
					// as on the absolute side. The existence check replaces that side's mkdirs.
					if (!new File(root, "/dashboards").exists()) return Collections.emptyList();
					return Arrays.stream(new File(root, "/dashboards").listFiles()).filter(f -> f.getName().contains(".dashboard")).map(f -> f.getName()).collect(Collectors.toList());
				}
				public Archetype.Relative.Datamarts.Sumus sumus() {
					return new Archetype.Relative.Datamarts.Sumus(root, name);
				}
				public Archetype.Relative.Datamarts.Wizard wizard() {
					return new Archetype.Relative.Datamarts.Wizard(root, name);
				}
				public Archetype.Relative.Datamarts.Trooper trooper() {
					return new Archetype.Relative.Datamarts.Trooper(root, name);
				}
			/**
			 * Relative node for datamarts/indicators, using the same templates as the absolute
			 * Indicators.
			 */
			public static class Indicators {
				private final File root;
				private final String name;

				public Indicators(File parentRoot, String parent) {
					this.root = new File(parentRoot, "indicators");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "indicators";
				}

				public String root() {
					return name;
				}



				/**
				 * Example: ("src", "24") gives "src/24.indicator", relative to
				 * "datamarts/indicators".
				 */
				public String indicator(String source, String hoursAggregation) {
					return "{source}/{hoursAggregation}.indicator".replace("{source}",source).replace("{hoursAggregation}",hoursAggregation);
				}

				public String indicator(String source) {
					return "{source}.tl".replace("{source}",source);
				}

				public String indicatorDrill(String source, String drill, String group, String hoursAggregation) {
					// Placeholders are replaced in the order source, drill, group,
					// hoursAggregation, giving "src/d/g/24.indicator" for ("src", "d", "g", "24").
					return "{source}/{drill}/{group}/{hoursAggregation}.indicator".replace("{source}",source).replace("{drill}",drill).replace("{group}",group).replace("{hoursAggregation}",hoursAggregation);
				}

				public String indicators(String source, String drill) {
					return "{source}/{drill}".replace("{source}",source).replace("{drill}",drill);
				}


			}
			/**
			 * Relative node for datamarts/ledgers: a definition name plus per-period TSV names.
			 */
			public static class Ledgers {
				private final File root;
				private final String name;

				public Ledgers(File parentRoot, String parent) {
					this.root = new File(parentRoot, "ledgers");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "ledgers";
				}

				public String root() {
					return name;
				}



				public String getDefinition(String type) {
					return "{type}.ledger".replace("{type}",type);
				}

				/**
				 * Gives an empty list when the type folder is missing, without creating it.
				 * Otherwise it returns the bare names containing ".tsv".
				 */
				public List<String> getTsvs(String type) {
					if (!new File(root, "{type}".replace("{type}",type)).exists()) return Collections.emptyList();
					return Arrays.stream(new File(root, "{type}".replace("{type}",type)).listFiles()).filter(f -> f.getName().contains(".tsv")).map(f -> f.getName()).collect(Collectors.toList());
				}

				/**
				 * Gives "<type>/<Timetag text>.tsv". Matching an entry from getTsvs needs the type
				 * prefix added, since that list holds bare names.
				 */
				public String getTsv(String type, Timetag period) {
					return "{type}/{period}.tsv".replace("{type}",type).replace("{period}",period.toString());
				}


			}
			/**
			 * Relative node for datamarts/dashboards; the definition name matches what
			 * getDashboardDefinitions lists.
			 */
			public static class Dashboards {
				private final File root;
				private final String name;

				public Dashboards(File parentRoot, String parent) {
					this.root = new File(parentRoot, "dashboards");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "dashboards";
				}

				public String root() {
					return name;
				}



				public String getDefinition(String type) {
					return "{type}.dashboard".replace("{type}",type);
				}


			}
			/**
			 * Relative node for datamarts/sumus, holding only the calendar file name.
			 */
			public static class Sumus {
				private final File root;
				private final String name;

				public Sumus(File parentRoot, String parent) {
					this.root = new File(parentRoot, "sumus");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "sumus";
				}

				public String root() {
					return name;
				}



				public String calendar() {
						return "calendar.tsv";
				}


			}
			/**
			 * Relative node for datamarts/wizard; both leaves are constant file names.
			 */
			public static class Wizard {
				private final File root;
				private final String name;

				public Wizard(File parentRoot, String parent) {
					this.root = new File(parentRoot, "wizard");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "wizard";
				}

				public String root() {
					return name;
				}



				public String connections() {
						return "connections.tsv";
				}

				public String incidents() {
						return "incidents.tsv";
				}


			}
			/**
			 * Relative node for datamarts/trooper. Its root() is "datamarts/trooper" when reached
			 * from Relative.
			 */
			public static class Trooper {
				private final File root;
				private final String name;

				public Trooper(File parentRoot, String parent) {
					this.root = new File(parentRoot, "trooper");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "trooper";
				}

				public String root() {
					return name;
				}

					public Archetype.Relative.Datamarts.Trooper.Graph graph() {
						return new Archetype.Relative.Datamarts.Trooper.Graph(root, name);
					}
					public Archetype.Relative.Datamarts.Trooper.Rollouts rollouts() {
						return new Archetype.Relative.Datamarts.Trooper.Rollouts(root, name);
					}
				public String getLoggedInUsers() {
						return "login.tsv";
				}

				/**
				 * The e-mail text goes into the path as given, so "notifications/<email>.json" is
				 * relative to this node.
				 */
				public String getNotifications(String userEmail) {
					return "notifications/{userEmail}.json".replace("{userEmail}",userEmail);
				}

				public String getObservablesStatus() {
						return "observables-status.db";
				}
				/**
				 * Relative node for trooper/graph; its listing checks that actuations exists
				 * instead of creating it.
				 */
				public static class Graph {
					private final File root;
					private final String name;

					public Graph(File parentRoot, String parent) {
						this.root = new File(parentRoot, "graph");
						root.mkdirs();
						this.name = parent + (!parent.isEmpty() ? "/" : "") + "graph";
					}

					public String root() {
						return name;
					}



					/**
					 * Returns the bare .stash names from graph/actuations, or an empty list when
					 * that folder is absent.
					 */
					public List<String> getActuations() {
						if (!new File(root, "actuations").exists()) return Collections.emptyList();
						return Arrays.stream(new File(root, "actuations").listFiles()).filter(f -> f.getName().contains(".stash")).map(f -> f.getName()).collect(Collectors.toList());
					}

					public String getActuations(Timetag period) {
						return "actuations/{period}.stash".replace("{period}",period.toString());
					}

						public Archetype.Relative.Datamarts.Trooper.Graph.Rollouts rollouts() {
							return new Archetype.Relative.Datamarts.Trooper.Graph.Rollouts(root, name);
						}
					/**
					 * Relative node for trooper/graph/rollouts, a different folder from
					 * Trooper.Rollouts.
					 */
					public static class Rollouts {
						private final File root;
						private final String name;

						public Rollouts(File parentRoot, String parent) {
							this.root = new File(parentRoot, "rollouts");
							root.mkdirs();
							this.name = parent + (!parent.isEmpty() ? "/" : "") + "rollouts";
						}

						public String root() {
							return name;
						}



						/**
						 * The parameter hides the field of the same name, so the result is only
						 * "<rollout>.stash" and never includes the node's path prefix.
						 */
						public String getRollout(String name) {
							return "{name}.stash".replace("{name}",name);
						}


					}
				}
				/**
				 * Relative node for trooper/rollouts, with catalog and sets below it.
				 */
				public static class Rollouts {
					private final File root;
					private final String name;

					public Rollouts(File parentRoot, String parent) {
						this.root = new File(parentRoot, "rollouts");
						root.mkdirs();
						this.name = parent + (!parent.isEmpty() ? "/" : "") + "rollouts";
					}

					public String root() {
						return name;
					}

						public Archetype.Relative.Datamarts.Trooper.Rollouts.Catalog catalog() {
							return new Archetype.Relative.Datamarts.Trooper.Rollouts.Catalog(root, name);
						}
						public Archetype.Relative.Datamarts.Trooper.Rollouts.Sets sets() {
							return new Archetype.Relative.Datamarts.Trooper.Rollouts.Sets(root, name);
						}
					/**
					 * Relative node for rollouts/catalog: one "<rollout>.tsv" results name per
					 * rollout.
					 */
					public static class Catalog {
						private final File root;
						private final String name;

						public Catalog(File parentRoot, String parent) {
							this.root = new File(parentRoot, "catalog");
							root.mkdirs();
							this.name = parent + (!parent.isEmpty() ? "/" : "") + "catalog";
						}

						public String root() {
							return name;
						}



						public String getResults(String rollout) {
							return "{rollout}.tsv".replace("{rollout}",rollout);
						}


					}
					/**
					 * Relative node for rollouts/sets, using the same target/setType/value layout
					 * as the absolute Sets.
					 */
					public static class Sets {
						private final File root;
						private final String name;

						public Sets(File parentRoot, String parent) {
							this.root = new File(parentRoot, "sets");
							root.mkdirs();
							this.name = parent + (!parent.isEmpty() ? "/" : "") + "sets";
						}

						public String root() {
							return name;
						}



						public String getSets(String target) {
							return "{target}".replace("{target}",target);
						}

						/**
						 * Example: ("t", "k", "v") gives "t/k/v.txt"; getSetOptions("t", "k")
						 * would list "v.txt" as a bare name.
						 */
						public String getSetFile(String target, String setType, String value) {
							return "{target}/{setType}/{value}.txt".replace("{target}",target).replace("{setType}",setType).replace("{value}",value);
						}

						/**
						 * A missing target/setType folder gives an empty list rather than being
						 * created, so a query has no effect on disk.
						 */
						public List<String> getSetOptions(String target, String setType) {
							if (!new File(root, "{target}/{setType}".replace("{target}",target).replace("{setType}",setType)).exists()) return Collections.emptyList();
							return Arrays.stream(new File(root, "{target}/{setType}".replace("{target}",target).replace("{setType}",setType)).listFiles()).filter(f -> f.getName().contains(".txt")).map(f -> f.getName()).collect(Collectors.toList());
						}


					}
				}
			}
		}
		/**
		 * Relative node for "definitions"; getOrderTypes names the triples file beside the
		 * order-types folder.
		 */
		public static class Definitions {
			private final File root;
			private final String name;

			public Definitions(File parentRoot, String parent) {
				this.root = new File(parentRoot, "definitions");
				root.mkdirs();
				this.name = parent + (!parent.isEmpty() ? "/" : "") + "definitions";
			}

			public String root() {
				return name;
			}

				public String getOrderTypes() {
						return "order-types.triples";
				}
				public Archetype.Relative.Definitions.OrderTypes orderTypes() {
					return new Archetype.Relative.Definitions.OrderTypes(root, name);
				}
				public Archetype.Relative.Definitions.Agenda agenda() {
					return new Archetype.Relative.Definitions.Agenda(root, name);
				}
			/**
			 * Relative node for definitions/order-types, with the same template variants as the
			 * absolute side.
			 */
			public static class OrderTypes {
				private final File root;
				private final String name;

				public OrderTypes(File parentRoot, String parent) {
					this.root = new File(parentRoot, "order-types");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "order-types";
				}

				public String root() {
					return name;
				}



				/**
				 * Example: ("c", "es") gives "templates.es/c.docx". The category is substituted
				 * before the language.
				 */
				public String languageWorkReport(String category, String language) {
					return "templates.{language}/{category}.docx".replace("{category}",category).replace("{language}",language);
				}

				public String areaWorkReport(String category, String area) {
					return "templates.{area}/{category}.docx".replace("{category}",category).replace("{area}",area);
				}

				public String defaultWorkReport(String category) {
					return "templates/{category}.docx".replace("{category}",category);
				}

				public String workReportCalculation(String category) {
					return "templates/{category}.xlsx".replace("{category}",category);
				}

				public String attachmentsDirectory() {
						return "attachments";
				}

				public String thesaurusDirectory() {
						return "thesaurus";
				}


			}
			/**
			 * Relative node for definitions/agenda, holding one weekly-schedule name per language.
			 */
			public static class Agenda {
				private final File root;
				private final String name;

				public Agenda(File parentRoot, String parent) {
					this.root = new File(parentRoot, "agenda");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "agenda";
				}

				public String root() {
					return name;
				}



				public String weeklySchedule(String language) {
					return "weekly-schedule.{language}.docx".replace("{language}",language);
				}


			}
		}
		/**
		 * Relative node for "configuration".
		 */
		public static class Configuration {
			private final File root;
			private final String name;

			public Configuration(File parentRoot, String parent) {
				this.root = new File(parentRoot, "configuration");
				root.mkdirs();
				this.name = parent + (!parent.isEmpty() ? "/" : "") + "configuration";
			}

			public String root() {
				return name;
			}

				public String tags() {
						return "tags.tsv";
				}

				public String magnitudeDefinitions() {
						return "magnitude-definitions.tsv";
				}

				/**
				 * The parameter hides the name field, so this gives "templates/<name>" relative to
				 * "configuration", not a path that includes the prefix.
				 */
				public String getTemplate(String name) {
					return "templates/{name}".replace("{name}",name);
				}
				public Archetype.Relative.Configuration.Trooper trooper() {
					return new Archetype.Relative.Configuration.Trooper(root, name);
				}
			/**
			 * Relative node for configuration/trooper.
			 */
			public static class Trooper {
				private final File root;
				private final String name;

				public Trooper(File parentRoot, String parent) {
					this.root = new File(parentRoot, "trooper");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "trooper";
				}

				public String root() {
					return name;
				}

					public Archetype.Relative.Configuration.Trooper.Templates templates() {
						return new Archetype.Relative.Configuration.Trooper.Templates(root, name);
					}
					public Archetype.Relative.Configuration.Trooper.Pages pages() {
						return new Archetype.Relative.Configuration.Trooper.Pages(root, name);
					}
				/**
				 * Gives "templates/<name>", which is the same folder that Templates.root() below
				 * names as "configuration/trooper/templates".
				 */
				public String getTemplate(String name) {
					return "templates/{name}".replace("{name}",name);
				}

				public String episodeSequencer() {
						return "episodes.seq";
				}

				public String entityEditableAttributes() {
						return "entity-editable-attributes.tsv";
				}

				public String translations() {
						return "translations.triplets";
				}

				public String rolloutSequence() {
						return "rollout.seq";
				}

				public String inventoryDefinition() {
						return "inventory.json";
				}

				/**
				 * Gives "inventory/<name>", beside "inventory.json" in this node's folder.
				 */
				public String inventoryDefinitionImage(String name) {
					return "inventory/{name}".replace("{name}",name);
				}

				/**
				 * Relative node for trooper/templates; it exposes only its name.
				 */
				public static class Templates {
					private final File root;
					private final String name;

					public Templates(File parentRoot, String parent) {
						this.root = new File(parentRoot, "templates");
						root.mkdirs();
						this.name = parent + (!parent.isEmpty() ? "/" : "") + "templates";
					}

					public String root() {
						return name;
					}


				}
				/**
				 * Relative node for trooper/pages, holding the three fixed HTML page names.
				 */
				public static class Pages {
					private final File root;
					private final String name;

					public Pages(File parentRoot, String parent) {
						this.root = new File(parentRoot, "pages");
						root.mkdirs();
						this.name = parent + (!parent.isEmpty() ? "/" : "") + "pages";
					}

					public String root() {
						return name;
					}



					public String index() {
							return "index.html";
					}

					public String privacy() {
							return "privacy.html";
					}

					public String tos() {
							return "tos.html";
					}


				}
			}
		}
		/**
		 * Relative node for "tmp".
		 */
		public static class Tmp {
			private final File root;
			private final String name;

			public Tmp(File parentRoot, String parent) {
				this.root = new File(parentRoot, "tmp");
				root.mkdirs();
				this.name = parent + (!parent.isEmpty() ? "/" : "") + "tmp";
			}

			public String root() {
				return name;
			}


		}
		/**
		 * Relative node for the top-level "logs" folder, which is separate from "datavault/logs".
		 */
		public static class Logs {
			private final File root;
			private final String name;

			public Logs(File parentRoot, String parent) {
				this.root = new File(parentRoot, "logs");
				root.mkdirs();
				this.name = parent + (!parent.isEmpty() ? "/" : "") + "logs";
			}

			public String root() {
				return name;
			}

				public Archetype.Relative.Logs.Trooper trooper() {
					return new Archetype.Relative.Logs.Trooper(root, name);
				}
			/**
			 * Relative node for logs/trooper; its root() is "logs/trooper".
			 */
			public static class Trooper {
				private final File root;
				private final String name;

				public Trooper(File parentRoot, String parent) {
					this.root = new File(parentRoot, "trooper");
					root.mkdirs();
					this.name = parent + (!parent.isEmpty() ? "/" : "") + "trooper";
				}

				public String root() {
					return name;
				}



				/**
				 * A constant name relative to "logs/trooper"; the file is not created.
				 */
				public String errors() {
						return "errors.txt";
				}


			}
		}
	}
}
