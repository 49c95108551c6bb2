package com.valbevan.fusionreactor.fac.archiver;

/**
 * Raised when an archive cannot be stored, read, updated or purged.
 */
public class ArchiveException extends com.valbevan.fusionreactor.capi.archiver.ArchiveException {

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
