// Stand-in for the alexandria framework's ConnectionConfig: the broker settings a connector connects with (any may be null).
package io.mitenix.alexandria.jms;

import java.io.File;

public class ConnectionConfig {
	private final String url;
	private final String user;
	private final String password;
	private final String clientId;
	private final File keyStore;
	private final File trustStore;
	private final String keyStorePassword;
	private final String trustStorePassword;

	public ConnectionConfig(String url, String user, String password, String clientId, File keyStore, File trustStore, String keyStorePassword, String trustStorePassword) {
		this.url = url;
		this.user = user;
		this.password = password;
		this.clientId = clientId;
		this.keyStore = keyStore;
		this.trustStore = trustStore;
		this.keyStorePassword = keyStorePassword;
		this.trustStorePassword = trustStorePassword;
	}

	public String url() {
		return url;
	}

	public String user() {
		return user;
	}

	public String password() {
		return password;
	}

	public String clientId() {
		return clientId;
	}

	public File keyStore() {
		return keyStore;
	}

	public File trustStore() {
		return trustStore;
	}

	public String keyStorePassword() {
		return keyStorePassword;
	}

	public String trustStorePassword() {
		return trustStorePassword;
	}
}
