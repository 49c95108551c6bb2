/*
 * Captures copies of a transaction's AMF input and output traffic into bounded lists of
 * BufferWrapper records and builds a decoration descriptor over them. The configuration's mode
 * decides which lists exist: "None" creates neither, "Input Only" and "Output Only" create one,
 * and "Both" creates both. bufferComplete drops records for a list that does not exist. The
 * wrapping streams made by setInputStream and setOutputStream report captured buffers back through
 * bufferComplete, and WrappedIO hands those wrappers to the caller. finishing commits each
 * wrapper's last buffer and then freezes the descriptor.
 */
package com.valbevan.fusionreactor.plugin.amf;

import com.valbevan.apm.transit.api.Context;
import com.valbevan.fusionreactor.plugin.caps.interposer.ITransactionStreamInterposer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class AMFStreamProcessor{

    public static final int OUT = 0;
    public static final int IN = 1;

    InterposerOutputStream out=null;
    InterposerInputStream in = null;
    InputStream request;
    OutputStream response;
    
    int messageLimit = 10;
    int actualMessagesProcessed = 0;
    
    LinkedList inputBuffers;
    LinkedList outputBuffers;
    
    AMFContext context;
    
    AMFConfiguration configuration;
    
    public AMFStreamProcessor(AMFConfiguration configuration) {
    	this.configuration = configuration;
        context = new AMFContext(configuration, this);
        
        // Mode strings are compared exactly; any value other than the four checked leaves both
        // lists null, the same as "None".
        if(configuration.getMode().equals("None"))return;
        
        if(configuration.getMode().equals("Input Only")||configuration.getMode().equals("Both")){
            // With "Store Latest Messages" the list keeps the newest quantity entries; otherwise
            // it keeps the first quantity entries and rejects the rest.
            inputBuffers = new TrimmingLinkedList(configuration.getQuantity(),configuration.getStoreMode().equals("Store Latest Messages"));
        }
        if(configuration.getMode().equals("Output Only")||configuration.getMode().equals("Both")){
        	outputBuffers = new TrimmingLinkedList(configuration.getQuantity(),configuration.getStoreMode().equals("Store Latest Messages"));
        }
    }

    public Context getContext(){return context;}
    
    public void setInputStream(InputStream inStream){
        in = new InterposerInputStream(inStream,this);
    }
    
    public void setOutputStream(OutputStream outStream){
        out = new InterposerOutputStream(outStream,this, false);
    }
    
    private AMFDecorationDescriptor descriptor = null;
    public synchronized AMFDecorationDescriptor getDecorations() {
    	if(descriptor==null){
            // Created once and cached; either list reference passed here may be null, depending on
            // the mode.
            descriptor = new AMFDecorationDescriptor(inputBuffers,outputBuffers,configuration.getOrdering().equals("Oldest First"));
    	}
        return descriptor;
    }
    
    public void finishing(){
        // The try/finally makes sure the output wrapper is finished even if finishing the input
        // wrapper throws.
        try{
            if(this.in!=null){in.finish();}
        }finally{
            if(this.out!=null){out.finish();}
        }
        getDecorations();//force decorations creation
        descriptor.freeze();//freeze decorations
    }
    
    /**
     * Reads in and out at call time, so a getter returns null for a side whose setter has not run.
     */
    ITransactionStreamInterposer.IWrappedIO io = new WrappedIO(); 
    public ITransactionStreamInterposer.IWrappedIO getWrappedIO(){return io;}
    private class WrappedIO implements ITransactionStreamInterposer.IWrappedIO{
        public InputStream getWrappedInputStream() {return in;}
        public OutputStream getWrappedOutputStream() {return out;}
    }

    public void bufferComplete(int dir, BufferWrapper bufferWrapper) {
        switch (dir) {
        case OUT: 
            if(outputBuffers!=null)
                outputBuffers.add(bufferWrapper);
            break;
        case IN:
            if(inputBuffers!=null)
                inputBuffers.add(bufferWrapper);
            break;
        default:
            break;
        }
    }

    public AMFConfiguration getConfiguration() {return configuration;}
    
    private static class TrimmingLinkedList extends LinkedList{

        private long qty;
        private boolean trim = false;

        public TrimmingLinkedList(long qty, boolean trim) {
            this.qty = qty;
            this.trim = trim;
        }
        
        /**
         * Example with qty 2 and adds a, b, c: when trimming, the list ends as [b, c]; otherwise
         * it ends as [a, b] and the add of c returns false. With qty 0, trimming removes each
         * element right after adding it.
         */
        public synchronized boolean add(Object element) {
            if(this.trim){
                boolean add = super.add(element);
                while(size()>qty){
                    removeFirst();
                }
                return add;
            }else{
                if(size()<qty){
                    return super.add(element);
                }else{
                    return false;
                }
            }
        }
        
    }
    
}
