package com.valbevan.apm.guard.api;

import com.valbevan.apm.guard.api.ex.GuardSegmentCastException;
import com.valbevan.apm.guard.api.ex.GuardSegmentConfigurationException;
import com.valbevan.apm.guard.api.segments.IGuardRuleSegment;
import com.valbevan.apm.transit.txn.BaseTransaction;

import java.util.List;

/**
 * Strategy for monitoring of running transactions.
 */
public interface IGuard {
	/**
	 * Add this rule to the list of rules that will be processed by this Guard instance.
	 * 
	 * @param rule the rule to add
	 */
	public void addRule(GuardRule rule);
	
	/**
	 * Get the list of {@code GuardRule}s that will be executed for this
	 * Guard instance.
	 * 
	 * @return the list of {@code GuardRule}s
	 */
	public List<GuardRule> getRules();
	
	/**
	 * This removes this rule from the rule set.
	 * 
	 * @param rule The rule to be removed.
	 * @return {@code true} if the rule set was mutated.
	 */
	public boolean removeRule(GuardRule rule);
	
	/**
	 * Get the specified segment from the list of configured {@code IGuardRuleSegmentFactory} implementors, 
	 * assigning the specified {@code GuardRule} instance as an owner.
	 * The {@code Object... configuration} param list can be used to pass in additional information that
	 * is specific to the configuration of the requested type.
	 * 
	 * @param owner the owner of this resulting segment, not null.
	 * @param identifier the unique identifying key for this segment type, not null.
	 * @param creationReturnType The return type for this segment, not null.
	 * @param configuration per-segment type configuration information.
	 * @return the configured instance of the desired segment type, or {@code null} if the
	 * segment could not be created.
	 * @throws GuardSegmentCastException if the segment returned by the factory was not the same type
	 * as the requested.
	 * @throws GuardSegmentConfigurationException if the segment returned was unable to be configured correctly.
	 */
	public <T extends IGuardRuleSegment> T getRuleSegment(GuardRule owner, String identifier, Class<T> creationReturnType, Object... configuration) throws GuardSegmentCastException, GuardSegmentConfigurationException;
	
	/**
	 * This is called from every GuardRule constructor, so implementations see the rule before its
	 * segments are added.
	 */
	public RuleExecutionContext generateRuleExecutionContext(GuardRule rule);
	
	/**
	 * The timeout unit is not stated here. Callers must use the unit the implementation expects.
	 */
	public void setTimeFilterTimeout(BaseTransaction txn, long timeout);
	
	/**
	 * Return the preferred Guard status for given transaction for
	 * its current Guard state.
	 * 
	 * @param txn The transaction to be queried.
	 * @return The preferred status.
	 */
	public ETransactionGuardStatus getGuardStatus(BaseTransaction txn);
	
	/**
	 * Run the provided rule instance to acquire details about which transactions would be affected if 
	 * this rule were active.
	 * Commit this rule to have its actions set
	 * @param rule The rule to run to identify at risk transactions.
	 */
	public void runNow(GuardRule rule);
}
