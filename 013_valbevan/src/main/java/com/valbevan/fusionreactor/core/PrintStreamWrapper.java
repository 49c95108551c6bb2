/*
 * Tees console output: each overridden print, println and write sends its value to the wrapped
 * stream and appends the same text to an in-memory buffer, which getBuffer returns as one string.
 * Nothing here clears the buffer, so it holds everything captured since construction. Primitive
 * and object values go in as their string forms, byte writes are decoded one byte per char, and
 * println appends a newline through writeln after the value.
 */
package com.valbevan.fusionreactor.core;

import com.valbevan.fusionreactor.service.FusionReactorService;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;

/**
 * This class wraps the sysout capture PrintStream implementations
 *
 */

public class PrintStreamWrapper extends PrintStream {
    PrintStream stdout;
    StringWriter captureBuffer;
    private Formatter formatter;

    public PrintStreamWrapper(PrintStream out) {
        // super(out) also makes the wrapped stream the PrintStream target, but the overrides below
        // write to stdout directly.
        super(out);
        this.stdout = out;
        this.captureBuffer = new StringWriter();
    }

    public String getBuffer() {
        // Returns a snapshot; later output does not change the returned string.
        return this.captureBuffer.toString();
    }

    public void print(boolean b) {
        this.stdout.print(b);
        captureBuffer.write(Boolean.toString(b));
    }

    public void print(char c) {
        this.stdout.print(c);
        captureBuffer.write(c);
    }

    public void print(char[] s) {
        this.stdout.print(s);
        try {
            // Writer.write(char[]) declares IOException, hence the catch; on failure it is logged,
            // and the console copy has already been written.
            captureBuffer.write(s);
        } catch (IOException e) {
            FusionReactorService.log(e);
        }
    }

    public void print(double d) {
        this.stdout.print(d);
        captureBuffer.write(Double.toString(d));
    }

    public void print(float f) {
        this.stdout.print(f);
        captureBuffer.write(Float.toString(f));
    }

    public void print(int i) {
        this.stdout.print(i);
        captureBuffer.write(Integer.toString(i));
    }

    public void print(long l) {
        this.stdout.print(l);
        captureBuffer.write(Long.toString(l));
    }

    /**
     * String.valueOf(obj) is used, so a null argument is captured as "null", matching stdout.
     */
    public void print(Object obj) {
        this.stdout.print(obj);
        captureBuffer.write(String.valueOf(obj));
    }

    public void print(String s) {
        this.stdout.print(s);
        captureBuffer.write(s);
    }

    public void println() {
        this.stdout.println();
        this.writeln();
    }

    public void println(boolean x) {
        this.stdout.println(x);
        captureBuffer.write(Boolean.toString(x));
        this.writeln();

    }

    public void println(char x) {
        this.stdout.println(x);
        captureBuffer.write(x);
        this.writeln();
    }

    public void println(char[] x) {
        this.stdout.println(x);
        try {
            // Here a failure also skips the captured newline, and nothing is logged.
            captureBuffer.write(x);
            this.writeln();
        } catch (IOException e) {
        }
    }

    public void println(double x) {
        this.stdout.println(x);
        captureBuffer.write(Double.toString(x));
        this.writeln();
    }

    public void println(float x) {
        this.stdout.println(x);
        captureBuffer.write(Float.toString(x));
        this.writeln();
    }

    public void println(int x) {
        this.stdout.println(x);
        captureBuffer.write(Integer.toString(x));
        this.writeln();
    }

    public void println(long x) {
        this.stdout.println(x);
        captureBuffer.write(Long.toString(x));
        this.writeln();
    }

    public void println(Object x) {
        this.stdout.println(x);
        captureBuffer.write(String.valueOf(x));
        this.writeln();
    }

    public void println(String s) {
        this.stdout.println(s);
        captureBuffer.write(s);
        this.writeln();
    }

    /**
     * Bytes are decoded as ISO-8859-1 so each byte becomes exactly one char.
     */
    public void write(byte[] buf, int off, int len) {
        this.stdout.write(buf, off, len);
        try {
            // Only the len bytes from off are decoded, so the buffer matches what reached stdout;
            // multi-byte encoded text arrives as one char per byte.
            captureBuffer.write(new String(buf, off, len, "ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            FusionReactorService.log(e);
        }
    }

    public void write(byte[] b) throws IOException {
        this.stdout.write(b);
        captureBuffer.write(new String(b, "ISO-8859-1"));
    }

    public void write(int b) {
        this.stdout.write(b);
        // StringWriter.write(int) stores the value as one char, so byte values 0 to 255 match the
        // ISO-8859-1 decoding used by the array writes.
        captureBuffer.write(b);
    }

    private void writeln() {
        // The buffer always gets a bare \n, whatever line separator stdout's println emits.
        captureBuffer.write("\n");
    }

}
