/*
 * Lower-case names make log lines read "include" or "exclude".
 */
package com.valbevan.fusionreactor.j2ee.common.core.semanticlist;

public enum IncludeExcludeType {
	INCLUDE, EXCLUDE;
	public String toString() {
		return name().toLowerCase();
	}
}
