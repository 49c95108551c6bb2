package com.valbevan.fusionreactor.commands.fhtml;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.ui.Layout;

/**
 * Provide the command to display the FusionReactor content
 */
public abstract class FHtmlMain {
	/**
	 * Writes a two-frame page: the table of contents in a 202-pixel left column, and the content
	 * in the rest. The content URL comes from the contentURL parameter if it is non-empty and
	 * passes isLocalURL, else from the user's non-empty preferred homepage, else from the initial
	 * about page.
	 */
	public static void main( FHtml fh ) {
		String contentURL = null;
		
		/* If this page comes with a supplied URL to load in the content frame, then get this from parameters */
		if ( ((contentURL=(String)fh.getParameters().get("contentURL")) == null) || (contentURL.equals("")) || !isLocalURL(contentURL)) {
			/* If not supplied, attempt to load the users preferred home page */
			if ((fh.getUser().getPreferredHomepage() != null ) && (!fh.getUser().getPreferredHomepage().equals(""))) {
				contentURL = fh.getUser().getPreferredHomepage();
			} else {
				/* If the user has no prefered homepage then bring up the about page by default */
				contentURL = Layout.frHtml("initialabout");
			}
		}
		fh.write("<html><head><title>FusionReactor - "
				+ FusionReactor.configuration.getStringValue("name","")
				+ "</title>"
				+ "<link rel=StyleSheet href=\""
				+ Layout.frLink("fcss") + "?version=2\" type=\"text/css\">"
				+ "</head>"
				+ "<frameset cols=\"202,*\">"
				+ "<frame src=\"" + Layout.frHtml("toc") + "\" name=\"toc\">"
				+ "<frame src=\"" + escapeAttribute(contentURL) + "\" name=\"content\">"
				+ "</frameset>"
				+ "</html>");
	}

	/* Escape a value for use inside a double quoted HTML attribute */
	private static String escapeAttribute( String value ) {
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again; a quote becomes &quot;, not &amp;quot;.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/* True if the value is a relative URL with no scheme and no other host */
	private static boolean isLocalURL( String value ) {
		// Trimmed so leading whitespace cannot slip a host or scheme past the checks below.
		String url = value.trim();
		// Any leading form of two slashes or a backslash is refused, because a browser may read
		// these as a path to another host.
		if (url.startsWith("//") || url.startsWith("/\\") || url.startsWith("\\")) {
			return false;
		}
		// A colon only counts as a scheme separator if it comes before the first '/', '\', '?' or
		// '#'. For "page?x=a:b", end is 4 and the colon is at 8, so the URL is local. For
		// "javascript:x", end is 12 and the colon is at 10, so it is not.
		int end = url.length();
		for (char c : new char[] { '/', '\\', '?', '#' }) {
			int i = url.indexOf(c);
			if (i >= 0 && i < end) {
				end = i;
			}
		}
		int colon = url.indexOf(':');
		return colon < 0 || colon >= end;
	}
}
