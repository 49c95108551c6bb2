package com.valbevan.fusionreactor.ext.org.json.simple;

import java.io.IOException;
import java.io.Writer;

/**
 * Beans that support customized output of JSON text to a writer shall implement this interface.
 */
public interface JSONStreamAware {
	/**
	 * write JSON string to Writer stream.
	 * 
	 * @param out a Writer stream
	 * @throws IOException if writing to the stream fails
	 */
	void writeJSONString(Writer out) throws IOException;

}
