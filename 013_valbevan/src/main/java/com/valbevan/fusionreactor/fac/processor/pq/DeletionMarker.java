/*
 * Log record written by PersistentQueue.get; on reload, each marker removes the current head of
 * the rebuilt list.
 */
package com.valbevan.fusionreactor.fac.processor.pq;

import java.io.Serializable;

public class DeletionMarker implements Serializable {
	static final long serialVersionUID = 1L;
}
