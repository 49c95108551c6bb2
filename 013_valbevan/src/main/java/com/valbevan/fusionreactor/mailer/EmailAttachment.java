package com.valbevan.fusionreactor.mailer;

/**
 * A file carried by an email. HTML parts refer to it as "cid:" followed by its content id, e.g.
 * {@code <img src="cid:_metric_graph">}.
 */
public class EmailAttachment {

    private final String fileName;
    private final String contentId;
    private final byte[] data;
    private final String mimeType;

    /**
     * @param fileName the file name shown to the reader
     * @param contentId the id HTML parts refer to it by
     * @param data the content
     * @param mimeType the content type, e.g. "image/png"
     */
    public EmailAttachment(String fileName, String contentId, byte[] data, String mimeType) {
        this.fileName = fileName;
        this.contentId = contentId;
        this.data = data;
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentId() {
        return contentId;
    }

    public byte[] getData() {
        return data;
    }

    public String getMimeType() {
        return mimeType;
    }
}
