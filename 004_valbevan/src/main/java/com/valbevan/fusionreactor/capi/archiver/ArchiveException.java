package com.valbevan.fusionreactor.capi.archiver;

/**
 * Raised by the archiver API when an archive cannot be stored, found, read, updated or purged.
 */
public class ArchiveException extends Exception {

    private static final long serialVersionUID = 1L;

    public ArchiveException(String message) {
        super(message);
    }

    public ArchiveException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArchiveException(Throwable cause) {
        super(cause);
    }
}
