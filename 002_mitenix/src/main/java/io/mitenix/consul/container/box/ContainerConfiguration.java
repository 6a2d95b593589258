package io.mitenix.consul.container.box;

import io.mitenix.alexandria.core.BoxConfiguration;

import java.io.File;

/**
 * Typed accessors over the key=value arguments; each returns null when its key is absent. The
 * consul id is the datahub client id.
 */
public class ContainerConfiguration extends BoxConfiguration {
	public ContainerConfiguration(String[] args) {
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

	public File keyStoreFile() {
		return get("keystore_file") == null ? null : new File(get("keystore_file"));
	}

	public File trustStoreFile() {
		return get("truststore_file") == null ? null : new File(get("truststore_file"));
	}

	public String keystorePassword() {
		return get("keystore_password");
	}

	public String truststorePassword() {
		return get("truststore_password");
	}

	public String ispProviderToken() {
		return get("isp_provider_token");
	}

	/**
	 * Where the public address and ISP of this machine are asked for.
	 */
	public String ipInfoUrl() {
		return args.getOrDefault("ip_info_url", "http://ipinfo.io");
	}

	@Override
	public File home() {
		return new File(args.getOrDefault("home", System.getProperty("user.home") + File.separator + ".consul"));
	}
}
