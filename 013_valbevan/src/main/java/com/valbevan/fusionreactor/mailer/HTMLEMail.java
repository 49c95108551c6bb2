package com.valbevan.fusionreactor.mailer;

import com.valbevan.fusionreactor.osgi.IHTMLProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An email with an HTML body, its plain text alternative and inline attachments. Built with a null
 * HTML body it is sent as plain text.
 */
public class HTMLEMail implements IEmail {

    private static final String PNG_MIME = "image/png";

    private final String subject;
    private final Collection<String> recipients;
    private final String from;
    private final String server;
    private final String plainText;
    private final String html;
    private final List<EmailAttachment> attachments;
    private final IMailCallback callback;

    /**
     * @param attachments the inline files, keyed by content id (see {@link #getFileResources})
     */
    public HTMLEMail(String subject, Collection<String> recipients, String from, String server, String plainText, String html,
            Map<String, byte[]> attachments, IMailCallback callback) {
        this(subject, recipients, from, server, plainText, html, toAttachments(attachments), callback);
    }

    public HTMLEMail(String subject, Collection<String> recipients, String from, String server, String plainText, String html,
            List<EmailAttachment> attachments, IMailCallback callback) {
        this.subject = subject;
        this.recipients = recipients == null ? Collections.<String>emptyList() : recipients;
        this.from = from;
        this.server = server;
        this.plainText = plainText;
        this.html = html;
        this.attachments = attachments == null ? new ArrayList<EmailAttachment>() : attachments;
        this.callback = callback;
    }

    public String getSubject() {
        return subject;
    }

    public Collection<String> getRecipients() {
        return recipients;
    }

    public String getFrom() {
        return from;
    }

    public String getServer() {
        return server;
    }

    public String getPlainText() {
        return plainText;
    }

    public String getHtml() {
        return html;
    }

    public List<EmailAttachment> getAttachments() {
        return attachments;
    }

    public IMailCallback getCallback() {
        return callback;
    }

    /**
     * @return the date in the form used in email texts, e.g. "Tue, 3 Mar 2015 14:05:00 +0000"
     */
    public static String formatDate(Date date) {
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US).format(date);
    }

    /**
     * @return the MIME type of PNG images
     */
    public static String getPngMime() {
        return PNG_MIME;
    }

    /**
     * Splits a list of addresses separated by commas or semicolons.
     *
     * @return the trimmed, non-empty addresses
     */
    public static List<String> splitEmailAddresses(String addresses) {
        List<String> result = new ArrayList<String>();
        if (addresses == null) {
            return result;
        }
        for (String address : addresses.split("[,;]")) {
            address = address.trim();
            if (address.length() > 0) {
                result.add(address);
            }
        }
        return result;
    }

    /**
     * Loads files from a provider.
     *
     * @param provider where the files are read from
     * @param resources the file paths, keyed by the content id they are to have
     * @return the file contents, keyed by content id
     * @throws IOException if a file cannot be read
     */
    public static Map<String, byte[]> getFileResources(IHTMLProvider provider, Map<String, String> resources) throws IOException {
        Map<String, byte[]> result = new LinkedHashMap<String, byte[]>();
        for (Map.Entry<String, String> resource : resources.entrySet()) {
            result.put(resource.getKey(), provider.getFile(resource.getValue()));
        }
        return result;
    }

    /**
     * Loads files from a provider as attachments.
     *
     * @param provider where the files are read from
     * @param resources the file paths, keyed by the content id they are to have
     * @param mimeType the type given to every file
     * @throws IOException if a file cannot be read
     */
    public static List<EmailAttachment> getFilesAsEmailAttachments(IHTMLProvider provider, Map<String, String> resources, String mimeType)
            throws IOException {
        List<EmailAttachment> result = new ArrayList<EmailAttachment>();
        for (Map.Entry<String, String> resource : resources.entrySet()) {
            String path = resource.getValue();
            String fileName = path.substring(path.lastIndexOf('/') + 1);
            result.add(new EmailAttachment(fileName, resource.getKey(), provider.getFile(path), mimeType));
        }
        return result;
    }

    private static List<EmailAttachment> toAttachments(Map<String, byte[]> files) {
        List<EmailAttachment> result = new ArrayList<EmailAttachment>();
        if (files != null) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                result.add(new EmailAttachment(file.getKey(), file.getKey(), file.getValue(), guessMimeType(file.getValue())));
            }
        }
        return result;
    }

    /**
     * Recognises PNG, GIF and JPEG images by their first bytes.
     */
    private static String guessMimeType(byte[] data) {
        if (data != null && data.length >= 4) {
            if ((data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
                return PNG_MIME;
            }
            if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
                return "image/gif";
            }
            if ((data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) {
                return "image/jpeg";
            }
        }
        return "application/octet-stream";
    }
}
