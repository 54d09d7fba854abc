/*
 * Holds a user's id, name, resource count, identities and avatar; every field starts null.
 */
package com.raltador.security.types;

import java.util.List;

public class spigotuser {
	public String id = null;
	public String username = null;
	public String resource_count = null;
	public List<String> identities = null;
	public List<String> avatar = null;
}
