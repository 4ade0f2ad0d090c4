package com.dorvarex.escore.config;

/**
 * 配置管理类：是否经 WAP 代理访问，以及代理地址
 */
public class ConfigManager {
	private static final ConfigManager instance = new ConfigManager();

	public static ConfigManager getInstance()
	{
		return instance;
	}

	/**
	 * Whether requests go through the WAP proxy: the system property "escore.online", read at each
	 * call, on only when it is "true".
	 */
	public boolean isOnline()
	{
		return Boolean.parseBoolean(System.getProperty("escore.online"));
	}

	/**
	 * The proxy address (host or host:port): the system property "escore.proxy", 10.0.0.172 when
	 * unset.
	 */
	public String getProxy()
	{
		return System.getProperty("escore.proxy", "10.0.0.172");
	}
}
