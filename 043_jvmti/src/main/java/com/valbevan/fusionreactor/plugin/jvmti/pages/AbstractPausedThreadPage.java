package com.valbevan.fusionreactor.plugin.jvmti.pages;

import com.valbevan.fusionreactor.plugin.jvmti.IInteractiveHandler;
import com.valbevan.fusionreactor.plugin.jvmti.impl.ParkedThreadContext;
import com.valbevan.fusionreactor.plugin.ui.extendables.PageContributorImpl;

import org.osgi.framework.InvalidSyntaxException;

public abstract class AbstractPausedThreadPage extends PageContributorImpl {

    /**
     * A reference to the interactive debugger service.
     * We use this to provide us with context information for an interaction.
     */
    protected IInteractiveHandler interactiveHandler;

    /**
     * Bind the provided {@link IInteractiveHandler} to the handler passed.
     *
     * @param interactiveHandler the handler used to obtain the informaton
     */
    protected void bindInteractiveHandler(IInteractiveHandler interactiveHandler) {
        this.interactiveHandler = interactiveHandler;
    }

    /**
     * Unbind the {@link IInteractiveHandler} removing access to it.
     *
     * @param interactiveHandler the handler to unbind
     */
    protected void unbindInteractiveHandler(IInteractiveHandler interactiveHandler) {
        // The argument is ignored; unbinding always clears the field, whichever handler is passed.
        this.interactiveHandler = null;
    }

    /**
     * Fetch the {@link ParkedThreadContext} for a given thread.
     *
     * @param threadID the id of the thread to fetch
     *
     * @return the context, may be <code>null</code>
     *
     * @throws InvalidSyntaxException
     */
    protected ParkedThreadContext getHitForOperation(long threadID) throws InvalidSyntaxException {
        // Passing -1 accepts whatever hit is parked on the thread rather than a particular one.
        return getHitForOperation(threadID, -1);
    }

    /**
     * Fetch the {@link ParkedThreadContext} for a given thread.
     *
     * @param threadID the id of the thread to fetch
     * @param hitID    the id to ensure we drop if no match
     *
     * @return the context, may be <code>null</code>
     *
     * @throws InvalidSyntaxException
     */
    protected ParkedThreadContext getHitForOperation(long threadID, long hitID) throws InvalidSyntaxException {
        return AbstractPausedThreadPage.getHitForOperation(threadID, hitID, interactiveHandler);
    }

    /**
     * Fetch the {@link ParkedThreadContext} for a given thread.
     *
     * @param threadID the thread to fetch
     * @param hitID the hid to match
     * @param interactiveHandler the {@link IInteractiveHandler} to get the context from
     *
     * @return the context, may be <code>null</code>
     *
     * @throws InvalidSyntaxException
     */
    static ParkedThreadContext getHitForOperation(long threadID, long hitID,
                                                  IInteractiveHandler interactiveHandler)
            throws InvalidSyntaxException {
        // Polls for at most about one second from now; with the 100 ms sleep that is roughly ten
        // lookups before giving up with null.
        long end = System.currentTimeMillis() + 1000;
        // The loop exits at once with null when no handler is bound, and the field is read only
        // once, so unbinding during the wait does not stop it.
        while (interactiveHandler != null) {
            // check this thread for a hit
            final ParkedThreadContext hit = interactiveHandler.getHitForThread(threadID);
            // if the hit matches we are good
            if (hit != null && hitID == hit.getId()) {
                return hit;
            }
            // if we have not asked for a hit needin to match, then just drop.
            if (hitID == -1 && hit != null) {
                return hit;
            }

            // check if we have shot our timer one
            if (System.currentTimeMillis() > end) {
                return null;
            }

            // sleep and try again
            try {
                // An interrupt is swallowed here, so the wait still runs to the deadline and the
                // thread's interrupt status is not restored.
                Thread.sleep(100);
            } catch (InterruptedException e) {

            }
        }
        return null;
    }

    @Override
    protected String getRequiredUserLevel() {
        // Only users at the "manager" level may reach pages built on this class.
        return "manager";
    }

}
