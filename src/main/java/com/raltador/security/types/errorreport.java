/*
 * Holds one error report as public string fields, each null until set, from stack trace to server
 * id.
 */
package com.raltador.security.types;

public class errorreport {
	public String plugin = null;
	public String version = null;
	public String errorline = null;
	public String errortype = null;
	public String errorfile = null;
	public String stacktrace = null;
	public String logfile = null;
	public String pluginlist = null;
	public String serverid = null;
}
