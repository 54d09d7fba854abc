/*
 * Wraps a single string payload in data, null until assigned.
 */
package com.raltador.security.types;

public class reportpack {
	public String data = null;
}
