package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.ex.GuardSegmentUnknownException;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;

import java.util.List;

/**
 * This service can be used to provide new instances of the guard rule segment types required.
 */
public interface IGuardRuleSegmentFactory {
	/**
	 * Request the {@code List<String>} of unique identifiers for the 
	 * segment types that can be supplied by this service.
	 * @return The {@code List<String>} of segment identifiers.
	 */
	public List<String> suppliedIdentifiers();
	
	/**
	 * Provide the {@code IGuardRuleSegment} implementer corresponding to the specified id.
	 * @param id the unique identifier corresponding to the required {@code IGuardRuleSegment}.
	 * @return the corresponding {@code IGuardRuleSegment}.
	 * @throws GuardSegmentUnknownException if the identified segment is not supported.
	 */
	public IGuardRuleSegment supply(String id) throws GuardSegmentUnknownException;
}
