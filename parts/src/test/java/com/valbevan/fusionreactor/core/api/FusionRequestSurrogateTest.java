package com.valbevan.fusionreactor.core.api;

import static org.junit.Assert.assertFalse;

import com.valbevan.apm.transit.txn.BaseTransaction;

import org.junit.Test;

public class FusionRequestSurrogateTest {

    @Test
    public void requestWithoutImmunityIsNotImmortal() throws Exception {
        FusionRequestSurrogate surrogate = new FusionRequestSurrogate(new BaseTransaction("WebRequest", false, true), null);
        assertFalse(surrogate.isImmortal());
    }
}
