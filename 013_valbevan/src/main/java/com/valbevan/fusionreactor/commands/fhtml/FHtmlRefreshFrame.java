package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.nanohttpd.Response;

import java.io.ByteArrayInputStream;

/**
 * Redirect the response to the given URL, with a meta refresh tag as the body
 * 
 */
public abstract class FHtmlRefreshFrame {
	
	public static void refreshFrame(FHtml fh, String contentUrl, Response response) {
		// CR and LF are removed so the URL cannot end the header line early; the body carries the
		// same URL, HTML-escaped.
		response.addHeader("Location", contentUrl.replace("\r", "").replace("\n", ""));
		response.addHeader("Connection", "close");
		response.status = "301 Moved Permanently";
		
		String tag = "<meta http-equiv=\"refresh\" content=\"0;url=" + escapeAttribute(contentUrl) + "\">";
		// getBytes() uses the platform default charset.
		response.data = new ByteArrayInputStream( tag.getBytes());
		response.isSetUpAlready = true;
	}

	/* Escape a value for use inside a double quoted HTML attribute */
	private static String escapeAttribute( String value ) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
}
