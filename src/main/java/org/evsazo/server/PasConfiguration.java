/*
 * Holds three configuration maps (send, receive and per-system) that callers install through the
 * setters and then read one key at a time. The constructor leaves all three null, so a value
 * getter called before its setter throws IllegalStateException. The receive and systems maps are
 * always replaced together. Each successful lookup logs the key and the value's toString at INFO.
 */
package org.evsazo.server;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Store PAS configuration parameters and make them accessible in other classes.
 */
public class PasConfiguration {

	public static final String CONFIG_PARAM = "config";

	private static Logger log = LoggerFactory.getLogger(PasConfiguration.class);

	/**
	 * Stays null until setSendConfiguration runs. getSendConfigurationValue refuses to read while
	 * it is null.
	 */
	protected Map<String, Object> sendConfig;
	protected Map<String, Object> receiveConfig;
	/**
	 * Keyed by system name. Each entry is that system's own key-to-value map, and it is installed
	 * in the same call as receiveConfig.
	 */
	protected Map<String, Map<String, Object>> systemsConfig;

	public PasConfiguration() {
		super();
		sendConfig = null;
		receiveConfig = null;
		systemsConfig = null;
	}

	/**
	 * The value getters read through these protected accessors rather than the fields, so a
	 * subclass can override where the maps come from.
	 */
	protected Map<String, Object> getSendConfiguration() {
		return sendConfig;
	}

	protected Map<String, Object> getReceiveConfiguration() {
		return receiveConfig;
	}

	protected Map<String, Map<String, Object>> getSystemsConfiguration() {
		return systemsConfig;
	}

	@SuppressWarnings("unchecked")
	public void setSendConfiguration(Map<String, Object> config) {
		sendConfig = config;
	}

	@SuppressWarnings("unchecked")
	public void setReceiveConfiguration(Map<String, Object> config, Map<String, Map<String, Object>> systems) {
		receiveConfig = config;
		systemsConfig = systems;
	}

	/**
	 * Returns null both when the key is absent and when it maps to null. Only a missing map
	 * throws.
	 */
	public Object getSendConfigurationValue(String key) {
		if (null == getSendConfiguration())
			throw new IllegalStateException("Send Configuration is not available");

		Object ret = getSendConfiguration().get(key);

		LogWrapper.log(log, Level.INFO,
				"Send configuration value [" + key + "]: " + (null != ret ? ret.toString() : "null"));

		return ret;
	}

	public Object getReceiveConfigurationValue(String key) {
		if (null == getReceiveConfiguration())
			throw new IllegalStateException("Receive Configuration is not available");

		Object ret = getReceiveConfiguration().get(key);

		LogWrapper.log(log, Level.INFO,
				"Receive configuration value [" + key + "]: " + (null != ret ? ret.toString() : "null"));

		return ret;
	}

	/**
	 * Does a two-level lookup: ("A", "k") reads systemsConfig.get("A").get("k"). An unknown system
	 * throws, while an unknown key just returns null.
	 */
	public Object getSystemConfigurationValue(String system, String key) {
		if (null == getSystemsConfiguration())
			throw new IllegalStateException("System Configuration is not available");

		Map<String, Object> sysconf = getSystemsConfiguration().get(system);

		if (null == sysconf)
			throw new IllegalStateException("Cannot determine receive configuration for system: " + system);

		Object ret = sysconf.get(key);

		LogWrapper.log(log, Level.INFO, "System [" + system + "] configuration value [" + key + "]: "
				+ (null != ret ? ret.toString() : "null"));

		return ret;
	}

}
