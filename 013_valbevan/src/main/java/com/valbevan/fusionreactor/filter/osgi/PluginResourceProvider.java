package com.valbevan.fusionreactor.filter.osgi;

import com.valbevan.fusionreactor.osgi.IHTMLProvider;
import com.valbevan.fusionreactor.toolkit.HTTPConstants;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.osgi.framework.Bundle;
import org.osgi.service.component.ComponentContext;

/**
 * this class finds the resource in the OSGi container, and passes it back to the system for serving
 */
public class PluginResourceProvider {
	/**
	 * The {@link ComponentContext} so we can introspect the OSGi runtime.
	 */
	private final ComponentContext componentContext;

	/**
	 * The symbolic name of the {@link Bundle} to find the resource in.
	 */
	private final String bundleName;

	/**
	 * The URI of the request resource.
	 */
	private final String resourceUri;

	/**
	 * The {@link IHTMLProvider} we try to get the static resource from.
	 */
	private final IHTMLProvider htmlProvider;

	/**
	 * The mime type of the resource we have found
	 */
	private String mime;

	/**
	 * The {@link InputStream} of the found resource.
	 */
	private InputStream stream;

	/**
	 * Create a new {@link PluginResourceProvider} for the given uri and set the internal state.
	 *
	 * @param htmlProvider
	 * @param requestURI
	 * @param componentContext
	 */
	public PluginResourceProvider(final IHTMLProvider htmlProvider, final String requestURI, final ComponentContext componentContext) {
		this.componentContext = componentContext;
		this.htmlProvider = htmlProvider;
		// The text before the first "/" names the bundle and the rest, including the "/", is the
		// resource path. A URI without "/" throws StringIndexOutOfBoundsException.
		bundleName = requestURI.substring(0, requestURI.indexOf("/"));
		resourceUri = requestURI.substring(requestURI.indexOf("/"));
	}

	/**
	 * Get the resolved mime type
	 *
	 * @return
	 */
	public String getMime() {
		return mime;
	}

	/**
	 * Get the {@link InputStream} for the found resource.
	 *
	 * @return
	 */
	public InputStream getStream() {
		return stream;
	}

	/**
	 * get the resource using {@link #htmlProvider} or {@link #bundleName} and {@link #resourceUri}.
	 *
	 * @throws ResourceNotFoundException
	 * 
	 */
	public void getResource() throws ResourceNotFoundException {
		// Any ".." segment, split on either slash, is refused before any lookup. This keeps the
		// request from leaving the provider's or bundle's root.
		if (hasParentSegment(bundleName + resourceUri)) {
			throw new ResourceNotFoundException("Unable to located resource: " + resourceUri);
		}
		try {
			stream = htmlProvider.getFileStream(bundleName + resourceUri).getInputStream();
		} catch (final Exception e) {
			// fall back to looking the resource up in the bundle
		}

		// If the HTML provider has no stream, the resource is looked up in the bundle whose
		// symbolic name matches exactly; the first match wins.
		if (stream == null) {
			final Bundle[] bundles = componentContext.getBundleContext().getBundles();
			if (bundles == null || bundles.length == 0) {
				throw new ResourceNotFoundException("Could not retrieve bundle list.");
			}
			Bundle wanted = null;

			for (final Bundle bundle : bundles) {
				if (bundle.getSymbolicName().equals(bundleName)) {
					wanted = bundle;
					break;
				}
			}

			if (wanted == null) {
				throw new ResourceNotFoundException("Unable to located bundle: " + bundleName);
			}

			final URL resource = wanted.getResource(resourceUri);
			if (resource == null) {
				throw new ResourceNotFoundException("Unable to located resource: " + resourceUri);
			}
			try {
				stream = resource.openStream();
			} catch (final IOException e) {
				throw new ResourceNotFoundException("Unable to read resource: " + resourceUri + "\nCaused by: " + e.toString());
			}
		}

		String extension = resourceUri.substring(resourceUri.lastIndexOf(".") + 1);

		// Compressed files take their MIME type from the inner extension. For example, "app.js.gz"
		// is typed from "js".
		if (extension.equalsIgnoreCase("gzip") || extension.equalsIgnoreCase("gz")) {
			final String uriSub = resourceUri.substring(0, resourceUri.lastIndexOf('.'));
			extension = uriSub.substring(uriSub.lastIndexOf(".") + 1);
		}
		mime = HTTPConstants.getMimiType(extension);
	}

	/**
	 * Check whether the given path contains a parent directory segment.
	 *
	 * @param path
	 * @return true if any segment of the path is ".."
	 */
	private static boolean hasParentSegment(final String path) {
		for (final String segment : path.split("[/\\\\]")) {
			if (segment.trim().equals("..")) {
				return true;
			}
		}
		return false;
	}
}
