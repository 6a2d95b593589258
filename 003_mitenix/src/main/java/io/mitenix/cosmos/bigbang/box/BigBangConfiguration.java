/*
 * Typed accessors over the box's argument map. Each reads one key through get, returns null when
 * the key is absent, and wraps path keys in File. AbstractBox's constructor reads the same datahub
 * and store keys by name rather than through these methods.
 */
package io.mitenix.cosmos.bigbang.box;

import io.mitenix.alexandria.core.BoxConfiguration;

import java.io.File;

public class BigBangConfiguration extends BoxConfiguration {
    public BigBangConfiguration(String[] args) {
        super(args);
    }

    public String datahubUrl() {
        return get("datahub_url");
    }

    public String datahubUser() {
        return get("datahub_user");
    }

    public String datahubPassword() {
        return get("datahub_password");
    }

    public String datahubClientId() {
        return get("datahub_clientId");
    }

    public File keystoreFile() {
        // The null check keeps an absent key from reaching the File constructor, which rejects
        // null. The same guard applies to every File accessor here.
        return get("keystore_file") == null ? null : new File(get("keystore_file"));
    }

    public File truststoreFile() {
        return get("truststore_file") == null ? null : new File(get("truststore_file"));
    }

    public String keystorePassword() {
        return get("keystore_password");
    }

    public String truststorePassword() {
        return get("truststore_password");
    }

    public File datahubOutboxDirectory() {
        return get("datahub_outbox_directory") == null ? null : new File(get("datahub_outbox_directory"));
    }

    public File universeDirectory() {
        return get("universe_directory") == null ? null : new File(get("universe_directory"));
    }

    public String gitRemote() {
        return get("git_remote");
    }

    public String gitBranch() {
        return get("git_branch");
    }

    public String autoUpdate() {
        return get("auto_update");
    }

    public File datalakeDirectory() {
        return get("datalake_directory") == null ? null : new File(get("datalake_directory"));
    }

    public String unit() {
        return get("unit");
    }

    @Override
    public File home() {
        // Falls back to the user.home system property when no home argument is given, so the
        // archetype, sentinels and logs share one root.
        return new File(args.getOrDefault("home", System.getProperty("user.home")));
    }
}
