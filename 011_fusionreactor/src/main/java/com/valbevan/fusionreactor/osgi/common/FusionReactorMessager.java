package com.valbevan.fusionreactor.osgi.common;

import java.lang.reflect.Method;

/**
 * Messanger method to send message to various services. Instead of using a number
 * of specific singletons we will use only one to start with. This simplifies finding the receiver.
 */
public abstract class FusionReactorMessager {

    /**
     * Set by setMessagerRecipient; until then message() returns null instead of dispatching.
     */
    private static Class messageReceiver;
    /**
     * Looked up once on first send and reused, so a later change of recipient class still invokes
     * the method found on the first one.
     */
    private static Method messageMethod = null;

    /**
     * Allow access to the messager class.
     */
    public static Class getMessagerRecipient() {
        return messageReceiver;
    }

    /**
     * We pass on the class to ensure other classloaders don't have access
     * to the implementing obj.
     */
    public static void setMessagerRecipient(Class receiver) {
        messageReceiver = receiver;
    }

    /**
     * Send a message.
     */
    public static Object[] message(String routing, String name, Object[] args) {

        if (messageReceiver == null) {
            return null;
        }

        try {
            if (messageMethod == null) {
                messageMethod = messageReceiver.getMethod(
                        "message", String.class, String.class, Object[].class
                );
            }
            // Invoked with the Class object as target, so the receiver's message method must be
            // static; any failure, including a missing method, yields null.
            return (Object[]) messageMethod.invoke(messageReceiver, routing, name, args);
        } catch (Throwable t) {
            return null;
        }

    }

    private static final void debug(Object[] values) {
        System.err.println("Messager Return: ");

        if (values != null) {
            for (Object o : values) {
                System.err.println("  " + o.toString() + "(" + o.getClass().getName() + ")");
            }
        }
    }
}
