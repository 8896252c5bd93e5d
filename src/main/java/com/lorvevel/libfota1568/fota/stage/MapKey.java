/*
 * A key made of an address string and a role string; two keys are equal when both fields match.
 * Both fields must be non-null before hashing or comparing.
 */
package com.lorvevel.libfota1568.fota.stage;

public class MapKey {
	public String Addr;
	public String Role;

	@Override
	public int hashCode() {
		return Addr.hashCode() + Role.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		MapKey compareMk = (MapKey)obj;
		return Addr.equals(compareMk.Addr) && Role.equals(compareMk.Role);
	}
}
