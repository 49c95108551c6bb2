package com.valbevan.fusionreactor.agent;

import java.mixins.fusionreactor.api.httpclient.BasicFuture.FRBasicFuture;

import org.apache.http.concurrent.BasicFuture;

/**
 * A monitored application for the start tests: reports which loader defined the management API and whether
 * the agent wove its mixin into a library class this application loads, then idles while the agent starts the
 * framework.
 */
public class StartProbe {

    public static void main(String[] args) throws Exception {
        Class<?> management = Class.forName("java.management.fusionreactor.Management");
        System.out.println("PROBE management loader: " + (management.getClassLoader() == null ? "bootstrap" : management.getClassLoader()));

        BasicFuture<String> future = new BasicFuture<String>(null);
        System.out.println("PROBE woven: " + (future instanceof FRBasicFuture));
        if (future instanceof FRBasicFuture) {
            ((FRBasicFuture) future).$fr$setCallbackTxnId(42);
            future.completed("done");
            System.out.println("PROBE woven runs: " + ((FRBasicFuture) future).$fr$getCallbackTxnId() + " " + future.get());
        }
        System.out.flush();
        Thread.sleep(Long.parseLong(args[0]));
    }
}
