/*
 * Unchecked Error subclass that SoftKillRequestStream and SoftKillResponseStream throw to stop a
 * soft-killed request; extending Error means ordinary catch (Exception) blocks let it pass.
 */
package com.valbevan.fusionreactor.j2ee.filter.softkill;

public class FusionReactorSoftKillError extends Error {

    public FusionReactorSoftKillError() {

    }

    public FusionReactorSoftKillError(String message) {
        super(message);
    }

    public FusionReactorSoftKillError(String message, Throwable cause) {
        super(message, cause);
    }

    public FusionReactorSoftKillError(Throwable cause) {
        super(cause);
    }

}
