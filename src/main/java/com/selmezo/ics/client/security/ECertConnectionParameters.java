package com.selmezo.ics.client.security;

import java.io.File;
import java.util.Properties;

/**
 * Where and how ECert sends its request: the certificate server, the keys directory that holds the
 * sender's certificate and key and the server certificate, and an optional HTTP proxy.
 */
public class ECertConnectionParameters {
	private String host = "setup.ic3.com";
	private String port = "80";
	private String keysDir = null;
	private String proxyHost = null;
	private String proxyPort = null;
	private String proxyUsername = null;
	private String proxyPassword = null;
	private Properties icsClientProperties = new Properties();

	/**
	 * An existing ICSClient.props gives the defaults for what is not set: the keys directory is
	 * its ics.keysPath.
	 */
	public void setICSClientProperties(Properties props) { this.icsClientProperties = props; }

	public String getKeysDir() {
		if (keysDir != null) return keysDir;
		return icsClientProperties.getProperty("ics.keysPath", "." + File.separator + "keys");
	}

	public void   setKeysDir(String dir)         { this.keysDir = dir; }
	public String getHost()                      { return host; }
	public void   setHost(String host)           { this.host = host; }
	public String getPort()                      { return port; }
	public void   setPort(String port)           { this.port = port; }
	public String getProxyHost()                 { return proxyHost; }
	public void   setProxyHost(String value)     { this.proxyHost = value; }
	public String getProxyPort()                 { return proxyPort; }
	public void   setProxyPort(String value)     { this.proxyPort = value; }
	public String getProxyUsername()             { return proxyUsername; }
	public void   setProxyUsername(String value) { this.proxyUsername = value; }
	public String getProxyPassword()             { return proxyPassword; }
	public void   setProxyPassword(String value) { this.proxyPassword = value; }
}
