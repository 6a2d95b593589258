// Stand-in for the datahub's Konos management interface: the operation the BigBang calls after it wrote the universe into the datalake.
package io.mitenix.standin.datahub;

public interface KonosMBean {

	String recreateDatamart(String type);
}
