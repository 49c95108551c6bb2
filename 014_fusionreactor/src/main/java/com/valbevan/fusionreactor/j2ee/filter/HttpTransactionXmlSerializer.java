package com.valbevan.fusionreactor.j2ee.filter;

import com.valbevan.fusionreactor.j2ee.core.FusionRequest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Records HTTP transactions for the request/response capture ("serializer.active": 1 records the
 * request, 2 the request and the response). Each transaction goes to files in the capture folder
 * ("serializer.path"), named by its request id:
 * <ul>
 * <li>ID-request.xml: the request line, the client and the headers;</li>
 * <li>ID-request-body.bin: the request body, as far as the application read it;</li>
 * <li>ID-response.xml: the status, the content type and length, the headers and cookies;</li>
 * <li>ID-response-body.bin: the response body.</li>
 * </ul>
 */
public class HttpTransactionXmlSerializer {

	private HttpTransactionXmlSerializer() {
	}

	/**
	 * Escapes text for XML, attribute values included: &amp;, &lt;, &gt;, &quot; and '.
	 *
	 * @param text the text; null gives ""
	 * @return the escaped text
	 */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					// characters XML 1.0 does not allow are dropped
					if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * Writes ID-request.xml.
	 *
	 * @param request the request being captured
	 * @param id the request id
	 * @param path the capture folder
	 * @param fusionRequest the tracked request
	 * @throws IOException when the file cannot be written
	 */
	public static void requestToXml(HttpServletRequest request, String id, String path, FusionRequest fusionRequest)
			throws IOException {
		Writer w = new OutputStreamWriter(open(path, id, "request.xml"), "UTF-8");
		try {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			w.write("<request id=\"" + encode(id) + "\" time=\"" + System.currentTimeMillis() + "\">\n");
			element(w, "method", request.getMethod());
			element(w, "uri", request.getRequestURI());
			element(w, "query", request.getQueryString());
			element(w, "protocol", request.getProtocol());
			element(w, "scheme", request.getScheme());
			element(w, "server", request.getServerName() + ":" + request.getServerPort());
			element(w, "client", request.getRemoteAddr());
			element(w, "characterEncoding", request.getCharacterEncoding());
			element(w, "contentType", request.getContentType());
			element(w, "contentLength", String.valueOf(request.getContentLength()));
			w.write("  <headers>\n");
			for (Enumeration names = request.getHeaderNames(); names != null && names.hasMoreElements(); ) {
				String name = (String) names.nextElement();
				for (Enumeration values = request.getHeaders(name); values != null && values.hasMoreElements(); ) {
					w.write("    <header name=\"" + encode(name) + "\">" + encode((String) values.nextElement()) + "</header>\n");
				}
			}
			w.write("  </headers>\n");
			w.write("</request>\n");
		} finally {
			w.close();
		}
	}

	/**
	 * Writes ID-response.xml from what the probe wrapper recorded of the response.
	 *
	 * @param request the request answered
	 * @param response the probe wrapper of the response
	 * @param id the request id
	 * @param path the capture folder
	 * @param fusionRequest the tracked request
	 * @throws IOException when the file cannot be written
	 */
	public static void responseToXml(HttpServletRequest request, HttpServletResponseProbeWrapper response, String id,
			String path, FusionRequest fusionRequest) throws IOException {
		Writer w = new OutputStreamWriter(open(path, id, "response.xml"), "UTF-8");
		try {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			w.write("<response id=\"" + encode(id) + "\" time=\"" + System.currentTimeMillis() + "\">\n");
			element(w, "uri", request.getRequestURI());
			element(w, "status", String.valueOf(response.getStatus()));
			element(w, "statusMessage", response.getStatusMsg());
			if (response.getError() != -1) {
				element(w, "error", String.valueOf(response.getError()));
				element(w, "errorMessage", response.getErrorMsg());
			}
			element(w, "redirect", response.getRedirect());
			element(w, "contentType", response.getContentType());
			element(w, "contentLength", String.valueOf(response.getContentLength()));
			w.write("  <headers>\n");
			Collection<String> names = response.getHeaderNames();
			if (names != null) {
				for (String name : names) {
					Collection values = response.getHeaders(name);
					if (values == null) {
						continue;
					}
					for (Iterator i = values.iterator(); i.hasNext(); ) {
						w.write("    <header name=\"" + encode(name) + "\">" + encode(String.valueOf(i.next())) + "</header>\n");
					}
				}
			}
			w.write("  </headers>\n");
			w.write("  <cookies>\n");
			for (Iterator i = response.getCookies(); i != null && i.hasNext(); ) {
				Cookie cookie = (Cookie) i.next();
				w.write("    <cookie name=\"" + encode(cookie.getName()) + "\" path=\"" + encode(cookie.getPath())
						+ "\" domain=\"" + encode(cookie.getDomain()) + "\" maxAge=\"" + cookie.getMaxAge()
						+ "\" secure=\"" + cookie.getSecure() + "\">" + encode(cookie.getValue()) + "</cookie>\n");
			}
			w.write("  </cookies>\n");
			w.write("</response>\n");
		} finally {
			w.close();
		}
	}

	/**
	 * Opens ID-request-body.bin, for the request body as it is read.
	 *
	 * @return the stream; the caller closes it
	 * @throws IOException when the file cannot be created
	 */
	public static OutputStream getRequestBodyOutputStream(HttpServletRequest request, String id, String path,
			FusionRequest fusionRequest) throws IOException {
		return open(path, id, "request-body.bin");
	}

	/**
	 * Opens ID-response-body.bin, for the response body as it is written.
	 *
	 * @return the stream; the caller closes it
	 * @throws IOException when the file cannot be created
	 */
	public static OutputStream getResponseBodyOutputStream(HttpServletRequest request, String id, String path,
			FusionRequest fusionRequest) throws IOException {
		return open(path, id, "response-body.bin");
	}

	private static OutputStream open(String path, String id, String suffix) throws IOException {
		if (path == null || path.length() == 0) {
			throw new IOException("No capture folder (serializer.path) is configured.");
		}
		File folder = new File(path);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("The capture folder " + folder + " cannot be created.");
		}
		// the id comes from the agent, but keep it to a plain file name anyway
		String name = String.valueOf(id).replaceAll("[^A-Za-z0-9._-]", "_");
		return new BufferedOutputStream(new FileOutputStream(new File(folder, name + "-" + suffix)));
	}

	private static void element(Writer w, String name, String value) throws IOException {
		if (value != null) {
			w.write("  <" + name + ">" + encode(value) + "</" + name + ">\n");
		}
	}
}
