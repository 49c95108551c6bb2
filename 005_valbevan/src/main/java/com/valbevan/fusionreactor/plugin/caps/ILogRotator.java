package com.valbevan.fusionreactor.plugin.caps;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * The Interface ILogRotator.
 * <p/>
 */
public interface ILogRotator {

    /**
     * Request that the Plugin try to force rotation of its
     * logs at a convenient interval.
     *
     * @return list of log disposal objects
     */
    public List rotate();

    /**
     * Rotate the specified plugin log file.
     *
     * @param file the file
     * @return list of log disposal objects
     */
    public List rotate(File file);

    /**
     * Rotation complete. Allows the Plugin to perform action/cleanup if necessary once the Plugin has been able to successfully (or unsuccessfully) rotate logs.
     * <p/>
     * For example upon completion the Plugin may wish to apply a timestamp to the directory of rotated logs.
     *
     * @param disposals the log disposals
     * @param status    the status
     */
    public void rotationComplete(List disposals, boolean status);

    /**
     * Class LogDisposal.
     *
     */
    static public class LogDisposal implements Serializable {
        /**
         * LogDisposal is conveyed with archived or transmitted logs, so it is Serializable.
         */
        static final long serialVersionUID = -1;

        /**
         * Values are 0, 2 and 4, which leaves room to OR ARCHIVE and TRANSMIT into one flag. No
         * bit use appears here.
         */
        public static final short DISPOSAL_NO_ACTION = 0;
        public static final short DISPOSAL_ARCHIVE   = 2;
        public static final short DISPOSAL_TRANSMIT  = 4;

        private short  disposal;
        private File   file;
        private String pluginId;

        /**
         * Starts as null, so getPayload returns null unless setPayload was called.
         */
        private Serializable payload = null;

        /**
         * Construct a LogDisposal instance.
         *
         * @param disposal short indicating disposal flag of DISPOSAL_XXX
         * @param file     file reference
         * @param pluginId essential plugin indentifier. Can be null if the Disposal requested no action or is not related to the Event Trigger Processing subsystem
         */
        public LogDisposal(short disposal, File file, String pluginId) {
            this.disposal = disposal;
            this.file = file;
            this.pluginId = pluginId;
        }

        /**
         * Gets the plugin id.
         *
         * @return the plugin id
         */
        public String getPluginId() {
            return pluginId;
        }

        /**
         * Get the disposal flag short.
         *
         * @return short indicting disposal action requested
         */
        public short getDisposal() {
            return disposal;
        }

        /**
         * Get the File object.
         *
         * @return File object associated with LogDisposal object
         */
        public File getFile() {
            return file;
        }

        /**
         * Set a serialized object (payload) that can be conveyed through log archival/transmission to
         * allow Plugin awareness when files are processed.
         *
         * @param payload serialized object
         */
        public void setPayload(Serializable payload) {
            this.payload = payload;
        }

        /**
         * Get the payload object.
         *
         * @return object payload
         */
        public Object getPayload() {
            return payload;
        }
    }
}
