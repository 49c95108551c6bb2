/*
 * Accessors for a group's name, numeric id and member server ids.
 */
package com.valbevan.fusionreactor.pages.enterprise.helper;

import java.util.List;

public interface IGroup {
	String getName();
	int getId();
	List<Integer> getMembers();
}
