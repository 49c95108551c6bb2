package com.valbevan.fusionreactor.j2ee.common.trackedstream;

/**
 * Indicates that this object can provide a {@link com.valbevan.fusionreactor.j2ee.common.trackedstream.StreamData}
 * @see com.valbevan.fusionreactor.j2ee.common.trackedstream.StreamData
 */
public interface StreamDataProvider {
	/**
	 * returns the {@link StreamData} instance tracking this particular stream
	 * @return the tracked stream data
	 */
	public StreamData getStreamData();
	
	/**
	 * Releases the {@link StreamData} instance tracking this stream
	 */
	public void release();
}
