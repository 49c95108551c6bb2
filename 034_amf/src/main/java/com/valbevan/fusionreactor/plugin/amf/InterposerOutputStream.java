package com.valbevan.fusionreactor.plugin.amf;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class InterposerOutputStream extends OutputStream{

    private final OutputStream os;
    private AMFStreamProcessor amfsp;
    private boolean chunked;

    public InterposerOutputStream(OutputStream outputStream, AMFStreamProcessor amfsp, boolean chunked) {
        this.os = outputStream;
        this.amfsp = amfsp;
        this.chunked = chunked;
        this.buffer = new byte[amfsp.getConfiguration().getBufferSize()];
        this.start = System.currentTimeMillis();
    }

    public void write(int b) throws IOException {
        os.write(b);
        if(chunked){
            smAdvance((byte)b);
        }else{
            if(ptr == buffer.length && ptr!=-1) {
                this.commit(false,true);
                ptr = -1;
            }
            if(ptr>-1) {
                buffer[ptr++] = (byte)b;
            }
        }
    }

    private void commit(boolean reset, boolean truncated) {
        BufferWrapper bp;
        if(ptr>0){//only bother to call complete if we actually wrote some bytes
            if(chunked){
                bp = new BufferWrapper(buffer, truncated, start, System.currentTimeMillis(), ptr, currentChunkLength);
            }else{
                bp = new BufferWrapper(buffer, truncated, start, System.currentTimeMillis(), ptr, -1);
            }
            this.amfsp.bufferComplete(AMFStreamProcessor.OUT, bp);
        }
        if(reset) this.rset();
    }
    
    public void finish() {
        commit(true,false);
        buffer = null; 
    }
    
    public void close() throws IOException {os.close();}

    private void rset() {smReset();}

    public void flush() throws IOException {os.flush();}

    public int hashCode() {return os.hashCode();}

    public String toString() {return os.toString();}
    
    private final short HEADER = 0;
    private final short CR = 1;
    private final short INCHUNK = 3;
    private final short TRAILER_CR = 4;
    private final short TRAILER_LF = 5;
    
    private short state = HEADER;
    private StringBuffer currentChunkLengthString = new StringBuffer();
    private int currentChunkLength;

    private boolean currentBufferCommitted = false;
    
    private byte[] buffer;
    private int ptr = 0;
    private int chunkPtr = 0;
    private long start;
    
    private void smAdvance(byte b){
        switch(state){
        case HEADER:
            if(b == '\r'){
                state = CR;
            }else{
            	if(b == '\u0000' && currentChunkLengthString.length() == 0){
                    smReset();
                    break;
            	}
                try{
                    currentChunkLengthString.append(new String(new byte[]{b},"UTF-8"));
                }catch (UnsupportedEncodingException e){
                    //UTF-8 is always supported
                }
            }
            break;       
        case CR:
            currentChunkLength = Integer.parseInt(currentChunkLengthString.toString() , 16);
            state = currentChunkLength == 0 ? TRAILER_CR : INCHUNK;
            break;
        case INCHUNK:
            this.chunkPtr++;
            if(ptr<buffer.length)
                buffer[ptr++] = b;
            if((ptr==buffer.length || chunkPtr == this.currentChunkLength) && !currentBufferCommitted) {
                boolean truncated = ptr==buffer.length;
                this.commit(false, truncated);
                currentBufferCommitted = true;
            }
            if(chunkPtr == this.currentChunkLength){
                state = TRAILER_CR;
            }
            break;
        case TRAILER_CR:
            state = TRAILER_LF;
            break;
        case TRAILER_LF:
            smReset();
            break;
        }
    }

    private void smReset() {
        this.currentChunkLength = 0;
        this.currentChunkLengthString = new StringBuffer();
        state = HEADER;
        buffer = new byte[amfsp.getConfiguration().getBufferSize()];
        start = System.currentTimeMillis();
        ptr = 0;
        chunkPtr = 0;
        currentBufferCommitted = false;
    }
    
}
