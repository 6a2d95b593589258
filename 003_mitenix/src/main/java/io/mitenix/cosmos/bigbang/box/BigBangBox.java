/*
 * Concrete box with empty lifecycle hooks that adds access to an archetype rooted at the
 * configured home, the universe directory, the file datalake root and a logs directory. The static
 * constants give a fixed author name, a starting timetag and that timetag's instant.
 */
package io.mitenix.cosmos.bigbang.box;

import io.mitenix.alexandria.Timetag;
import io.mitenix.alexandria.core.Box;
import io.mitenix.alexandria.datalake.file.FileDatalake;
import io.mitenix.cosmos.archetype.Archetype;

import java.io.File;
import java.time.Instant;

public class BigBangBox extends AbstractBox {

    public static final String BIG_BANG_SS_AUTHOR = "big-bang";
    public static final Timetag BIG_BANG_TIMETAG = new Timetag("00000101");
    public static final Instant BIG_BANG_TS = BIG_BANG_TIMETAG.instant();
    private final Archetype archetype;

    public BigBangBox(String[] args) {
        this(new BigBangConfiguration(args));
    }

    public BigBangBox(BigBangConfiguration configuration) {
        super(configuration);
        archetype = new Archetype(configuration.home());
    }

    @Override
    public Box put(Object o) {
        super.put(o);
        return this;
    }

    public Archetype archetype() {
        return archetype;
    }

    public File universeDir() {
        return configuration.universeDirectory();
    }

    public File datalakeRoot() {
        // Assumes the terminal's datalake is a FileDatalake; any other kind throws
        // ClassCastException.
        return ((FileDatalake) terminal().datalake()).root();
    }

    @Override
    public void beforeStart() {
    }

    @Override
    public void afterStart() {
    }

    @Override
    public void beforeStop() {
    }

    @Override
    public void afterStop() {
    }

    @Override
    protected String datamartsSourceSelector() {
        // This null selector is what initTerminal hands to initDatamarts.
        return null;
    }

    public File logsDirectory() {
        // For example, home /srv yields /srv/logs/big-bang.
        return new File(configuration.home(), "logs/big-bang");
    }
}
