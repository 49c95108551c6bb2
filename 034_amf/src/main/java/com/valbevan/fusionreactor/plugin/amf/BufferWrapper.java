/*
 * Records one captured stream buffer: its bytes, how many were captured, when capture started and
 * finished, whether it was cut short, and the full size when known (-1 when not). toString renders
 * these fields once and caches the text.
 */
package com.valbevan.fusionreactor.plugin.amf;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BufferWrapper {
    
    private byte[] buffer;
    private boolean truncated = false;
    private long tsStart;
    private long tsFinish;
    private long size;
    private long fullSize;
    
    public BufferWrapper(byte[] buffer, boolean truncated, long tsStart, long tsFinish, long size, long fullSize) {
        this.buffer = buffer;
        this.truncated = truncated;
        this.tsStart = tsStart;
        this.tsFinish = tsFinish;
        this.size = size;
        this.fullSize = fullSize;
    }

    public byte[] getBuffer() {return buffer;}
    
    public void zeroBuffer(){
        // Drops the byte array reference only; toString does not read it, so the cached summary is
        // unaffected.
        buffer=null;
    }
    
    public boolean isTruncated() {return truncated;}

    public long getTsStart() {return tsStart;}

    public long getTsFinish() {return tsFinish;}

    public long getSize() {return size;}
    
    public long getFullSize() {return fullSize;}
    
    private String toString = null;
    private static SimpleDateFormat sdf = new SimpleDateFormat("d/MMM/yy HH:mm:ss.SSS");
    
    public synchronized String toString(){
        if(toString==null){
            // Example: a start at 1000 ms, a finish at 1250 ms and a size of 512 give "(250ms)
            // Size: 512B" after the two formatted times.
            toString = "[" + sdf.format(new Date(getTsStart())) + " -> " + sdf.format(new Date(getTsFinish())) + "] (" 
                       + (getTsFinish() - getTsStart()) + "ms) Size: " + getSize() + "B";
            if(isTruncated()){
                // A fullSize of -1 means the total length was not known, so only "(Truncated)" is
                // appended.
                if(getFullSize()>-1){
                    toString += ", (Truncated, full size would have been " + getFullSize() + "B)";
                }else{
                    toString += ", (Truncated)";
                }
            }
        }
        return toString;
    }
    
}
