/*
 * Supplies a transaction configuration in which every CPU byte, CPU time and memory flag answers
 * false, so no category is disabled and none is set to track all transactions.
 */
package com.valbevan.apm.transit.api;

public class DefaultTxnConfigurationImpl implements ITxnConfiguration
{
    @Override
    public boolean isCPUByteTrackingAll()
    {
        return false;
    }

    @Override
    public boolean isCPUByteDisabled()
    {
        return false;
    }

    @Override
    public boolean isCPUTimeTrackingAll()
    {
        return false;
    }

    @Override
    public boolean isCPUTimeDisabled()
    {
        return false;
    }

    @Override
    public boolean isMemoryTrackingAll()
    {
        return false;
    }

    @Override
    public boolean isMemoryDisabled()
    {
        return false;
    }
}
