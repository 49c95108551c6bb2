/*
 * Keeps one AMFStreamProcessor per transaction id in a synchronized map. The first starting call
 * for a transaction, on either its input or output stream, creates the processor, and a later call
 * reuses it to attach the other stream. Wrapped-stream lookups, finishing, decorations and log
 * strings all go through the same map. dispose removes the entry, so a processor lives from its
 * transaction's first starting call until dispose.
 */
package com.valbevan.fusionreactor.plugin.amf;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AMFStreamManager implements ITransactionStreamInterposer{

    /**
     * Synchronized so that concurrent transactions can insert, look up and remove entries.
     */
    Map<Long,AMFStreamProcessor> processors = Collections.synchronizedMap(new HashMap<Long,AMFStreamProcessor>());
    AMFConfiguration configuration;
    
    public AMFStreamManager(AMFConfiguration configuration) {
        this.configuration = configuration;
    }
    
    public AMFDecorationDescriptor getDecorations(BaseTransaction txn){
        AMFStreamProcessor asp = processors.get(new Long(txn.getTransactionId()));
        // With no processor, a fresh empty descriptor is returned, so callers never receive null
        // here.
        return asp!=null?asp.getDecorations():new AMFDecorationDescriptor();
    }
    
    public void starting(BaseTransaction txn, InputStream in, String mimeType) {
        AMFStreamProcessor asp = commonStart(txn);
        asp.setInputStream(in);
        // Only the input side adds the processor's context to the transaction.
        txn.addContext(asp.getContext());
    }

    public void starting(BaseTransaction txn, OutputStream out, String mimeType) {
        AMFStreamProcessor asp = commonStart(txn);
        asp.setOutputStream(out);
    }
    
    /**
     * Synchronized so the get-then-put is atomic; the map's own lock alone would let two
     * concurrent starts each create a processor, with the second replacing the first.
     */
    private synchronized AMFStreamProcessor commonStart(BaseTransaction txn){
        AMFStreamProcessor asp = processors.get(new Long(txn.getTransactionId()));
        if(asp==null){
            asp = new AMFStreamProcessor(configuration);
            processors.put(new Long(txn.getTransactionId()), asp);
        }
        return asp;
    }
    
    private long getListLength(){
        return 60;
    }

    public ITransactionStreamInterposer.IWrappedIO getWrappedIO(BaseTransaction txn) {
        AMFStreamProcessor asp = processors.get(new Long(txn.getTransactionId()));
        // Null when starting was never called for this transaction or it was already disposed.
        return asp!=null?asp.getWrappedIO():null;
    }

    public void finishing(BaseTransaction txn) {
        AMFStreamProcessor asp = processors.get(new Long(txn.getTransactionId()));
        if(asp!=null){
            asp.finishing();
        }
    }

    public void dispose(BaseTransaction txn) {processors.remove(new Long(txn.getTransactionId()));}
    
    public static boolean isAMFRequest(String contentType) {
    	if(contentType!=null) {
    		// Case-insensitive substring test, so "Application/X-AMF; charset=x" matches, while
    		// null returns false.
    		if(contentType.toLowerCase().indexOf("application/x-amf")>-1) {
    			return true;
    		}else {
    			return false;
    		}
    	}else {
    		return false;
    	}
    }

	public String getLogString(BaseTransaction txn) {
		AMFStreamProcessor asp = processors.get(new Long(txn.getTransactionId()));
		if (asp != null) {
			return asp.getDecorations().getLogString();
		}
		return "";
	}
}
