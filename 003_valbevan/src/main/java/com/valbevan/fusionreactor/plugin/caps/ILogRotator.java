/*
 * Declares log rotation: rotate returns a raw List, optionally for a given global log file, and
 * rotationComplete receives a list of disposal items with a success flag. LogDisposal is a
 * Serializable record of a file, its plugin id and a disposal code.
 */
package com.valbevan.fusionreactor.plugin.caps;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public interface ILogRotator {

	List rotate();
	List rotate(File globalLogFile);
	void rotationComplete(List disposalItems, boolean success);
	
	public class LogDisposal implements Serializable {

		static final long serialVersionUID = -1L;
		
		/**
		 * The codes are 0, 2 and 4; the constructor does not check a value against them.
		 */
		public static final short DISPOSAL_NO_ACTION = 0;
		public static final short DISPOSAL_ARCHIVE = 2;
		public static final short DISPOSAL_TRANSMIT = 4;
		
		private short disposal;
		private File file;
		private Serializable payload = null;
		private String pluginId;
		
		public LogDisposal(short disposal, File file, String pluginId) {
			super();
			this.disposal = disposal;
			this.file = file;
			this.pluginId = pluginId;
		}
		public String getPluginId() {
			return pluginId;
		}
		public short getDisposal() {
			return disposal;
		}
		public File getFile() {
			return file;
		}
		public void setPayload(Serializable payload) {
			this.payload = payload;
		}
		/**
		 * The payload starts null and is returned typed as Object, not Serializable.
		 */
		public Object getPayload() {
			return payload;
		}
	}
}
