/*
 * Converts the password part of URL user info between plain and encoded forms through Des, reads
 * the username and password out of the authority, and rebuilds URLs with, without or with partly
 * hidden credentials. Every conversion and rebuild works on the URL's string form. The rebuilds
 * keep protocol, host, a port other than 80, path and query, but drop any fragment. Where a
 * rebuilt string cannot be parsed, most methods print the stack trace and return null;
 * createUrlWithAuthority throws instead.
 */
package com.valbevan.fusionreactor;

import com.valbevan.fusionreactor.fac.processor.Processor;
import com.valbevan.fusionreactor.toolkit.encrypt.Des;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generic methods to handle URLs with FR Encoding inside
 * 
 * 
 */
public abstract class URLUtils {

	public static URL getDecodedUrl(URL url) {
		Pattern p = java.util.regex.Pattern.compile(":.*:(.*)@");
		String str = url.toString();
		Matcher m = p.matcher(str);
		// With no password in the string, or an empty one below, the URL is returned unchanged.
		if (!m.find()) {
			return url;
		}

		String encodedPassword = m.group(1);
		if (encodedPassword.equals("")) {
			return url;
		}

		// The decoded password replaces the encoded text at its first occurrence in the string,
		// and the text before and after it is kept.
		int start = str.indexOf(encodedPassword);
		String decodedPassword = Des.dec(encodedPassword);

		StringBuffer sb = new StringBuffer(str.substring(0, start));
		sb.append(decodedPassword);
		sb.append(str.substring(start + encodedPassword.length()));

		try {
			return new URL(sb.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}


	public static URL getEncodedUrl(URL url) {

		Pattern p = java.util.regex.Pattern.compile(":.*:(.*)@");
		String str = url.toString();
		Matcher m = p.matcher(str);
		if (!m.find()) {
			return url;
		}

		String plainPassword = m.group(1);
		// Here the splice point comes from the match position, and an empty password is still
		// passed to Des.enc.
		int start = m.start(1);
		String encodedPassword = Des.enc(plainPassword);

		StringBuffer sb = new StringBuffer(str.substring(0, start));
		sb.append(encodedPassword);
		sb.append(str.substring(start + plainPassword.length()));

		try {
			return new URL(sb.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns null when the authority has no '@' and an empty string when no password is present;
	 * otherwise it returns the Des.dec result of the stored text.
	 */
	public static String getDecodedPassword(URL url) {
		if (url.getAuthority().indexOf("@") == -1) {
			return null;
		}
		String pass = getPassword(url);
		if (pass == null || pass.equals("")) {
			return "";
		}
		return Des.dec(pass);
	}

	public static String getPassword(URL url) {
		if (url.getAuthority().indexOf("@") == -1) {
			return "";
		}

		// Only the part before the first '@' is split, so for the authority "bob:secret@host:8080"
		// the parts are "bob" and "secret", and the host port is never read as a password.
		String authority = url.getAuthority().substring(0, url.getAuthority().indexOf('@'));
		String components[] = authority.split(":");
		// A user part without a colon, such as "bob", gives one part and so an empty password.
		if (components.length < 2) {
			return "";
		}
		return authority.split(":")[1];
	}

	public static String getUsername(URL url) {
		if (url.getAuthority().indexOf("@") == -1) {
			return null;
		}
		// Without '@' the result is null; otherwise the username is the text before the first
		// colon of the user part.
		String authority = url.getAuthority().substring(0, url.getAuthority().indexOf('@'));
		
		String components[] = authority.split(":");
		if(components.length==0){
			return null;
		}
		return authority.split(":")[0];
	}

	public static URL createUrlWithAuthority(String url, String username, String password) throws MalformedURLException {
		return createUrlWithAuthority(new URL(url), username, password);
	}
	
	/**
	 * A password is added only together with a username, and a query is added only when it is
	 * non-empty.
	 */
	public static URL createUrlWithAuthority(URL url, String username, String password) throws MalformedURLException{
		StringBuffer fram = new StringBuffer();
		fram.append(url.getProtocol());
		fram.append("://");
		if (username != null) {
			fram.append(username);
			if (password != null) {
				fram.append(":").append(password);
			}
			fram.append("@");
		}
		fram.append(url.getHost());
		if (url.getPort() != -1 && url.getPort() != 80) {
			fram.append(":").append(url.getPort());
		}
		fram.append(url.getPath());
		if (url.getQuery() != null && !url.getQuery().equals("")) {
			fram.append("?").append(url.getQuery());
		}
		return new URL(fram.toString());
	}
	
	/**
	 * Builds the same string as createUrlWithAuthority with no user info, but returns null instead
	 * of throwing.
	 */
	public static URL getURLWithoutAuthority(URL url) {
		StringBuffer fram = new StringBuffer();
		fram.append(url.getProtocol());
		fram.append("://");
		
		fram.append(url.getHost());
		if (url.getPort() != -1 && url.getPort() != 80) {
			fram.append(":").append(url.getPort());
		}
		fram.append(url.getPath());
		
		if (url.getQuery() != null && !url.getQuery().equals("")) {
			fram.append("?").append(url.getQuery());
		}
			
		try {
			return new URL(fram.toString());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Hash code of the URL's string form.
	 * @param url The URL
	 * @return The hash code
	 */
	public static long getCompositeHashcode(URL url) {
		// The int hash of the whole string, credentials included, is widened to long.
		return url.toString().hashCode();
	}
	
	public static boolean equal(URL a, URL b) {
		// Compares only the two 32-bit hashes of the string forms, not the strings themselves.
		return getCompositeHashcode(a) == getCompositeHashcode(b);
	}
	
	/**
	 * Shows the username unless the effective link mode is "hidden", and adds the Des.enc form of
	 * the password only in "full" mode.
	 */
	public static URL getUrlForDisplay(URL url){
		String ptUser = getUsername(url);
		String ptPassword = getPassword(url);
		String encodedPassword = null;
		if (ptPassword != null) {
			encodedPassword = Des.enc(ptPassword);
		}
		StringBuffer sb = new StringBuffer(url.getProtocol()).append("://");
		
		if (!Processor.getEffectiveLinkmode().equals("hidden") && ptUser != null) {
			sb.append(ptUser);
			if(ptPassword!=null && Processor.getEffectiveLinkmode().equals("full")) {
				sb.append(":").append(encodedPassword);
			} 
			sb.append("@");
		}
		sb.append(url.getHost());
		if (url.getPort() != 80 && url.getPort() != -1) {
			sb.append(":").append(url.getPort());
		}
		sb.append(url.getPath());
		// Unlike the other rebuilds, a query that is present but empty still adds a trailing '?'.
		if (url.getQuery() != null) {
			sb.append("?").append(url.getQuery());
		}
		try{
			return new URL(sb.toString());
		}catch(MalformedURLException e){
			e.printStackTrace();
			return null;
		}
	}

}
