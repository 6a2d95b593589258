/*
 * Reports facts about the machine this process runs on: host name, disk, memory, CPU and network
 * data, read through the JDK and an oshi SystemInfo built once in the constructor. Network
 * addresses come from the local interfaces. The public IP and ISP come from one HTTP lookup whose
 * JSON reply is cached per calendar day and shared by publicIp and isp.
 */
package io.mitenix.consul.container.box.os.local;

import com.google.gson.JsonObject;

import io.mitenix.alexandria.Json;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.framework.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.LocalDate;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import oshi.SystemInfo;

public class LocalSystem implements Activity.System {
	public static final String LOOP_BACK_ADDRESS = "127.0.0.1";
	private final SystemInfo si;
	private final String ispProviderToken;
	private final String ipInfoUrl;
	private Map.Entry<LocalDate, JsonObject> ipInfo;

	public LocalSystem(String ispProviderToken, String ipInfoUrl) {
		this.ispProviderToken = ispProviderToken;
		this.ipInfoUrl = ipInfoUrl;
		si = new SystemInfo();
		// Lowers every log4j logger that exists at construction time to ERROR; loggers created
		// later keep their own level.
		LogManager.getCurrentLoggers().asIterator().forEachRemaining(c -> ((Logger) c).setLevel(Level.ERROR));
	}

	@Override
	public String name() {
		return Utils.calculateHostName();
	}

	@Override
	public OperatingSystem operatingSystem() {
		return new LocalOperatingSystem();
	}

	@Override
	public HDD hdd() {
		File file = new File(".");
		// Measures the partition holding the working directory; used space is total minus free,
		// both in whole megabytes.
		return new HDD(inMb(file.getTotalSpace()), inMb(file.getTotalSpace() - file.getFreeSpace()), si.getOperatingSystem().getCurrentProcess().getHardOpenFileLimit());
	}

	@Override
	public RAM ram() {
		return new RAM(inMb(si.getHardware().getMemory().getTotal()), 0);
	}

	@Override
	public CPU cpu() {
		return new CPU(si.getHardware().getProcessor().getLogicalProcessorCount(), 0, si.getHardware().getSensors().getCpuTemperature());
	}

	@Override
	public Network network() {
		return new Network(localIp(), publicIp(), isp());
	}

	/**
	 * Integer division truncates: 5,368,709,120 bytes gives 5120, and anything under 1,048,576
	 * bytes gives 0.
	 */
	private static long inMb(long value) {
		return value / (1024 * 1024);
	}

	private String localIp() {
		try {
			final String hostAddress = Inet4Address.getLocalHost().getHostAddress();
			return hostAddress.equals(LOOP_BACK_ADDRESS) ? findInNetworkInterfaces() : hostAddress;
		} catch (UnknownHostException e) {
			return "0.0.0.0";
		}
	}

	private String publicIp() {
		// The cached reply counts only on the day it was fetched. A failed refresh leaves the
		// older entry in place, so null comes back only if no lookup has ever succeeded. Because
		// network() calls publicIp before isp, a day change triggers one request and isp then
		// reads the fresh entry.
		if (ipInfo != null && (LocalDate.now().equals(ipInfo.getKey()))) return ipInfo.getValue().get("ip").getAsString();
		updateIpInfo();
		return ipInfo == null ? null : ipInfo.getValue().get("ip").getAsString();
	}

	private String isp() {
		if (ipInfo != null && (LocalDate.now().equals(ipInfo.getKey()))) return ipInfo.getValue().get("org").getAsString();
		updateIpInfo();
		return ipInfo == null ? null : ipInfo.getValue().get("org").getAsString();
	}

	private void updateIpInfo() {
		final JsonObject jsonObject = ipInfoRequest();
		// Only a parsed reply replaces the cache, stamped with today's date.
		if (jsonObject != null) ipInfo = new AbstractMap.SimpleEntry<>(LocalDate.now(), jsonObject);
	}


	private JsonObject ipInfoRequest() {
		try {
			final URL url = new URL(ipInfoUrl);
			final HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// The token header is sent only when a token was given.
			if (ispProviderToken != null) con.setRequestProperty("token", ispProviderToken);
			con.setRequestProperty("Content-Type", "application/json");
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setRequestMethod("GET");
			// Any status above 210 counts as failure and returns null without reading the body;
			// connection and read errors also return null.
			if (con.getResponseCode() > 210) return null;
			try (InputStream stream = con.getInputStream()) {
				return Json.fromJson(new String(stream.readAllBytes()).trim(), JsonObject.class);
			}
		} catch (IOException e) {
			return null;
		}
	}

	private String findInNetworkInterfaces() {
		try {
			// Every interface is searched, in enumeration order, for its first non-loopback IPv4
			// address.
			for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
				for (final InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
					if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress() && !LOOP_BACK_ADDRESS.equals(inetAddress.getHostAddress()))
						return inetAddress.getHostAddress();
				}
			return "0.0.0.0";
		} catch (SocketException e) {
			io.mitenix.alexandria.logger.Logger.error(e.getMessage());
			return "0.0.0.0";
		}
	}
}
