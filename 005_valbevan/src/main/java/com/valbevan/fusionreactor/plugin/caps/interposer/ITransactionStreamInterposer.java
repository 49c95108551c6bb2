package com.valbevan.fusionreactor.plugin.caps.interposer;

import com.valbevan.apm.transit.txn.BaseTransaction;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The Interface ITransactionStreamInterposer.
 *
 */
public interface ITransactionStreamInterposer {

    /*
     * The Interface IWrappedIO.
     */
    interface IWrappedIO {
        /**
         * Returns the wrapper around the transaction's input stream.
         */
        public InputStream getWrappedInputStream();

        /**
         * Returns the wrapper around the transaction's output stream.
         */
        public OutputStream getWrappedOutputStream();
    }

    /**
     * Starting, performed in response to TimerFlush event.
     *
     * @param bt    the transaction
     * @param is        the input stream
     * @param headers the header string
     */
    public void starting(BaseTransaction bt, InputStream is, String headers);

    /**
     * Starting, performed in response to TimerFlush event.
     *
     * @param bt     the transaction
     * @param os        the output stream
     * @param headers the header string
     */
    public void starting(BaseTransaction bt, OutputStream os, String headers);

    /**
     * Returns the wrapped IO interface.
     *
     * @param bt the bt
     * @return IWrappedIO interface, or null if s.starting has not yet been called for the supplied bt.
     */
    public IWrappedIO getWrappedIO(BaseTransaction bt);

    /**
     * Finishing, performed in response to TimerFlush or TXN_END events.
     *
     * @param bt
     */
    public void finishing(BaseTransaction bt);

    /**
     * Dispose.
     *
     * @param bt
     */
    public void dispose(BaseTransaction bt);
}
