/*
 * Gives typed access to the box's start-up arguments. Each getter returns the raw value for its
 * key, or null when the key is absent. File getters build a File only when a path is present. home
 * is the exception: it falls back to the JVM's user.home property instead of null.
 */
package io.mitenix.cosmos.wizard.box;

import io.mitenix.alexandria.core.BoxConfiguration;

import java.io.File;

public class WizardConfiguration extends BoxConfiguration {

    public WizardConfiguration(String[] args) {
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
        // get is called twice, once to test for null and once to build the File.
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

    public String futuresPath() {
        return get("futures_path");
    }

    public String amidasUrl() {
        return get("amidas_url");
    }

    public String amidasToken() {
        return get("amidas_token");
    }

    @Override
    public File home() {
        // Reads the args map directly, so a missing "home" key yields the user's home directory
        // rather than null.
        return new File(args.getOrDefault("home", System.getProperty("user.home")));
    }
}
