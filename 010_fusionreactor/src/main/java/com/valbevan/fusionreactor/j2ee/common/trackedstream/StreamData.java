package com.valbevan.fusionreactor.j2ee.common.trackedstream;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A collection of data points pertaining to a particular stream
 * 
 */
public class StreamData {
	
	//package visibility
	long	dtsFirstByte = -1;
	/**
	 * All timestamps are epoch milliseconds, and DATE_UNSET (-1) means the event has not happened
	 * yet.
	 */
	long	dtsLastByte = -1;
	long	dtsCloseTime = -1;
	long	dtsOpenTime = -1;
	
	public static final long DATE_UNSET = -1;
	public static final byte NO_DATA = -1;
	long flushes;
	long nWritten;
	int bufferSize;
	
	
	public long getBytesTransferred() {
		return nWritten;
	}
	
	/**
	 * While the stream is open, the rate runs from the first byte to now. After close it runs from
	 * the first to the last byte. For example, 2048 bytes over 4 ms gives 512.0.
	 */
	public double getBytesPerMillisecond() {
		
		try {
			
			if(dtsCloseTime == StreamData.DATE_UNSET) {
				long now = System.currentTimeMillis();
				// A stream with no first byte yet still holds -1 here, so the span becomes now+1
				// and the rate comes out near zero.
				if(now == dtsFirstByte) {
					// avoid a zero time span
					now += 1;
				}
				return ((double)nWritten / (double) (now - dtsFirstByte));
			} else {
				if(dtsLastByte == dtsFirstByte) {
					// When the first and last byte share the same millisecond, the span is zero
					// and -1 is returned as the rate instead.
					return DATE_UNSET;
				}
				return ((double)nWritten / (double) (dtsLastByte - dtsFirstByte));
			}
		} catch(ArithmeticException ae) {
			// this could be a divide by zero error or equivalent
			// if that happens we return a zero bytes per millisecond
			return 0; // 0 bytes per millisecond
			
		}
		
	}
	
	public long getDtsCloseTime() {
		return dtsCloseTime;
	}
	
	public long getDtsFirstByte() {
		return dtsFirstByte;
	}
	
	public long getDtsLastByte() {
		return dtsLastByte;
	}
	
	public long getDtsOpenTime() {
		return dtsOpenTime;
	}
	
	public long getFlushCount() {
		return  flushes;
	}
	
	public boolean hasStartedOutput() {
		return dtsFirstByte != StreamData.DATE_UNSET;
	}
	
	public double getKBytesPerSecond() {
		double bms = getBytesPerMillisecond();
		
		// Converts B/ms to KB/s. For example, 512 B/ms / 1024 * 1000 = 500 KB/s.
		return (bms / 1024d) * 1000;
	}
	public double getMBytesPerSecond() {
		return getKBytesPerSecond() / 1024d;
	}
	
	private static NumberFormat formatter = new DecimalFormat("###,###,###.##");
	
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		sb.append("Open: " + new Date(dtsOpenTime));
		// Offsets are taken relative to the open time, so unset events show as negative values.
		sb.append(", First Byte: +" + (dtsFirstByte - dtsOpenTime)+ "ms");
		sb.append(", Last Byte: +" + (dtsLastByte - dtsOpenTime) + "ms");
		sb.append(", Closed: +" + (dtsCloseTime - dtsOpenTime) + "ms");
		sb.append(", Bytes: " + formatter.format(nWritten));
		// Integer division truncates the sizes. For example, 1500 bytes shows as 1 KB and 0 MB.
		sb.append(" (" + formatter.format(nWritten / 1024)  + "KB, " + formatter.format(((nWritten / 1024)/ 1024)) + "MB" +")");
		sb.append(", Data rate: " + formatter.format(getBytesPerMillisecond())  + " B/ms"); 
		sb.append(" (" + formatter.format(getKBytesPerSecond()) + "KB/s, ");
		sb.append(formatter.format(getMBytesPerSecond()) + "MB/s)");
		sb.append(" Buffer size: " + bufferSize +", flushed " + flushes + " times.");
		
		return sb.toString();
	}

	public Map<String, Object> toJsonMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();

		map.put("open", dtsOpenTime);
		map.put("ttfb", (dtsFirstByte - dtsOpenTime));
		map.put("ttlb", (dtsLastByte - dtsOpenTime));
		map.put("close", (dtsCloseTime - dtsOpenTime));
		map.put("bytes", nWritten );
		map.put("rate", getBytesPerMillisecond());
		map.put("buf", bufferSize);
		map.put("flush", flushes);
		
		return map;
	}
}
