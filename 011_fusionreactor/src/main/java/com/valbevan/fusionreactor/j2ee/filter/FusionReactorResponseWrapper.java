/*
 * Wraps a servlet response in up to three layers that each wrap the one before: a
 * SoftKillResponseWrapper, then a GzipResponseWrapper when gzip is enabled and the client and
 * content type allow it, then an HttpServletResponseProbeWrapper when the serializer mode is 1 or
 * more. The status and error overrides record a StatusCodeException on the FusionRequest for 5xx
 * codes, and the header overrides send content-length to the gzip layer and copy other headers to
 * the probe. getOutputStream may chain string-filter streams over the inner stream. After the body
 * is written, finish flushes the filters, then the probe, then the gzip layer, in that order.
 */
package com.valbevan.fusionreactor.j2ee.filter;

import com.valbevan.fusionreactor.j2ee.config.BaseConfiguration;
import com.valbevan.fusionreactor.j2ee.core.FusionRequest;
import com.valbevan.fusionreactor.j2ee.core.StringFilter;
import com.valbevan.fusionreactor.j2ee.core.semanticlist.IExclusionRule;
import com.valbevan.fusionreactor.j2ee.filter.exceptions.StatusCodeException;
import com.valbevan.fusionreactor.j2ee.filter.gzip.GzipResponseWrapper;
import com.valbevan.fusionreactor.j2ee.filter.softkill.SoftKillResponseStream;
import com.valbevan.fusionreactor.j2ee.filter.softkill.SoftKillResponseWrapper;
import com.valbevan.fusionreactor.j2ee.filter.surrogate.FusionReactorServletReponseProxy;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FusionReactorResponseWrapper extends FusionReactorServletReponseProxy {
	/**
	 * Compares the whole type string, ignoring case, against three types, so "APPLICATION/PDF"
	 * gives false but "application/pdf; charset=x" gives true. A null type would throw, which is
	 * why the constructor checks for null first.
	 */
	public static boolean isCompressible(String type) {
		return (!type.equalsIgnoreCase("application/pdf")
				&& !type.equalsIgnoreCase("application/x-amf")
				&& !type.equalsIgnoreCase("application/x-shockwave-flash"));
	}

	private ServletOutputStream stream;
	private HttpServletRequest req;
	private GzipResponseWrapper gzipResponseWrapper = null;
	private HttpServletResponseProbeWrapper httpServletResponseProbeWrapper = null;
	private FusionRequest fr;

	public FusionReactorResponseWrapper(HttpServletRequest req, HttpServletResponse resp, FusionRequest fusionRequest) {
		super(resp);
		this.req = req;
		fr = fusionRequest;
		// The incoming response must be a FusionReactorServletReponseProxy or this cast throws
		// ClassCastException. A null content type counts as compressible.
		String ct = ((FusionReactorServletReponseProxy) resp).getContentType();
		boolean isCompressible = true;
		if(ct != null){
		  isCompressible = isCompressible(ct);
		}
		// Each later layer is built from super.getResponse(), so soft-kill is innermost and the
		// probe, when present, is outermost.
		super.setResponse(new SoftKillResponseWrapper(resp, fusionRequest));
		if (fr.getConfiguration().isGzipResponseActive() && Utils.acceptsGzipResponse(req)
				&& isCompressible) {
			gzipResponseWrapper = new GzipResponseWrapper((HttpServletResponse) super.getResponse(),
					fusionRequest, fr.getConfiguration().isGzipContentLengthWorkaroundActive());
			super.setResponse(gzipResponseWrapper);
		}
		// If the probe constructor throws IOException, the field stays null and the header
		// overrides skip recording.
		if (fr.getConfiguration().getSerializerMode() >= 1) {
			try {
				httpServletResponseProbeWrapper = new HttpServletResponseProbeWrapper(req,
						(HttpServletResponse) super.getResponse(), fusionRequest.getRequestId(),
						fr.getConfiguration().getWriteProbePath(), fusionRequest);
				super.setResponse(httpServletResponseProbeWrapper);
			} catch (IOException ioe) {
			}
		}
	}

	@Override
	public void sendError(int status, String error) throws IOException {
		try {
			// Only codes 500 to 599 count, only the first trapped throwable is kept, and nothing
			// is recorded when a status rule excludes the code. The finally block makes sure the
			// status is still sent if the check throws.
			if (status >= 500 && status < 600 && fr.getTrappedThrowable() == null && !isNotExcluded(fr.getConfiguration(), status)) {
				fr.setTrappedThrowable(new StatusCodeException(error
						+ ". NOTE: This exception is NOT caused by FusionReactor."
						+ " FusionReactor is only tracking this issue. "
						+ "No exception has occurred."));
			}
		} finally {
			super.sendError(status, error);
		}
	}

	/**
	 * Returns true as soon as any rule excludes the status. An empty rule set returns false, so
	 * every 5xx code is then recorded.
	 */
	private boolean isNotExcluded(BaseConfiguration configuration, int status) {
		Set<IExclusionRule<Integer>> statusCodeRules = configuration.getStatusCodeRules();
		for (IExclusionRule<Integer> statusCodeRule : statusCodeRules) {
			if(statusCodeRule.isExcluded(status)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void sendError(int status) throws IOException {
		try {
			// With no error text, the message starts directly with ". NOTE".
			if (status >= 500 && status < 600 && fr.getTrappedThrowable() == null && !isNotExcluded(fr.getConfiguration(), status)) {
				fr.setTrappedThrowable(
						new StatusCodeException(". NOTE: This exception is NOT caused by FusionReactor."
								+ " FusionReactor is only tracking this issue. "
								+ "No exception has occurred."));
			}
		} finally {
			super.sendError(status);
		}
	}

	@Override
	public void setStatus(int status) {
		try {
			if (status >= 500 && status < 600 && fr.getTrappedThrowable() == null && !isNotExcluded(fr.getConfiguration(), status)) {
				// For example, setStatus(503) records "The response status was set to 503. NOTE:
				// ...", while setStatus(404) records nothing.
				fr.setTrappedThrowable(new StatusCodeException(
						"The response status was set to " + status
								+ ". NOTE: This exception is NOT caused by FusionReactor."
								+ " FusionReactor is only tracking this issue. "
								+ "No exception has occurred."));
			}
		} finally {
			super.setStatus(status);
		}
	}

	@Override
	public void setStatus(int status, String arg1) {
		try {
			if (status >= 500 && status < 600 && fr.getTrappedThrowable() == null && !isNotExcluded(fr.getConfiguration(), status)) {
				fr.setTrappedThrowable(new StatusCodeException(arg1
						+ ". NOTE: This exception is NOT caused by FusionReactor."
						+ " FusionReactor is only tracking this issue. "
						+ "No exception has occurred."));
			}
		} finally {
			super.setStatus(status, arg1);
		}
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		// The stream is built once and cached, so the filter chain is not rebuilt on later calls.
		if (stream == null) {
			if (fr.getConfiguration().isContentFilterActive()) {
				stream = super.getOutputStream();
				if (fr.getConfiguration().getStringSubstitutionFilterList().passes(req)) {
					// Walks the filters from last to first, each wrapping the previous one, so
					// index 0 ends up outermost. With filters [A, B] the result is A(B(base)), and
					// written bytes pass through A before B.
					for (int i = fr.getConfiguration().getStringFilters().size() - 1; i >= 0; i--) {
						StringFilter sf = (StringFilter) fr.getConfiguration().getStringFilters().get(i);
						if (sf.isRegex()) {
							// Match strategy 0 is passed as true. The encoding is taken from
							// fr.contentfilter.characterencoding if that property is set.
							// Otherwise it is the response's own encoding if
							// fr.contentfilter.usepagecharacterencoding is set, and "UTF-8" if
							// neither is.
							stream = new FusionReactorStringFilterRegexResponseStream(stream, sf.getString(),
									sf.getReplacement(), sf.getMatchStrategy() == 0,
									System.getProperty("fr.contentfilter.characterencoding",
											System.getProperty("fr.contentfilter.usepagecharacterencoding") == null ? "UTF-8"
													: getCharacterEncoding()));
						} else {
							stream = new FusionReactorStringFilterResponseStream(stream, sf.getString(), sf.getReplacement(),
									sf.getMatchStrategy() == 0,
									System.getProperty("fr.contentfilter.characterencoding",
											System.getProperty("fr.contentfilter.usepagecharacterencoding") == null ? "UTF-8"
													: getCharacterEncoding()));
						}
					}

				}
			} else {
				stream = super.getOutputStream();
			}
		}
		return stream;
	}

	/**
	 * When a writer exists it is only flushed, and the soft-kill finish is skipped. The filter
	 * checks test only the outermost stream object.
	 */
	public void finish() throws IOException {
		if (writer != null) {
			writer.flush();
		} else if (stream instanceof SoftKillResponseStream) {
			((SoftKillResponseStream) stream).finish();
		}
		// The plain filter needs filterToStream before its flush. The regex filter is only
		// flushed.
		if (stream instanceof FusionReactorStringFilterResponseStream) {
			((FusionReactorStringFilterResponseStream) stream).filterToStream();
			((FusionReactorStringFilterResponseStream) stream).flush();
		}
		if (stream instanceof FusionReactorStringFilterRegexResponseStream) {
			((FusionReactorStringFilterRegexResponseStream) stream).flush();
		}
		// The probe is the outer layer, so it is finished before the gzip layer beneath it.
		if (httpServletResponseProbeWrapper != null) {
			httpServletResponseProbeWrapper.finish();
		}
		if (gzipResponseWrapper != null) {
			gzipResponseWrapper.finish();
		}
		req = null;
	}

	public void flushBuffer() throws IOException {
		super.flushBuffer();
	}

	/**
	 * Flushes only the writer or stream obtained from this wrapper, without calling flushBuffer on
	 * the wrapped response. It does nothing if neither has been obtained.
	 */
	public void cpFlushBuffer() throws IOException {
		if (writer != null) {
			writer.flush();
		} else if (stream != null) {
			stream.flush();
		}
	}

	@SuppressWarnings("deprecation")
	public void setDateHeader(String name, long date) {
		super.setDateHeader(name, date);
	}

	/**
	 * While gzip is active, a content-length header (any letter case) is not forwarded or
	 * recorded. Its value goes to the gzip layer as the deferred length. Every other header is
	 * forwarded and then copied to the probe.
	 */
	public void setHeader(String name, String value) {
		if (gzipResponseWrapper != null) {
			if (!name.equalsIgnoreCase("content-length")) {
				super.setHeader(name, value);
				if (httpServletResponseProbeWrapper != null) {
					httpServletResponseProbeWrapper.recordHeader(name, value);
				}
			} else {
				gzipResponseWrapper.setDeferredContentLength(value);
			}
		} else {
			super.setHeader(name, value);
			if (httpServletResponseProbeWrapper != null) {
				httpServletResponseProbeWrapper.recordHeader(name, value);
			}
		}
	}

	public void setIntHeader(String name, int value) {
		if (gzipResponseWrapper != null) {
			if (!name.equalsIgnoreCase("content-length")) {
				super.setIntHeader(name, value);
				if (httpServletResponseProbeWrapper != null) {
					httpServletResponseProbeWrapper.recordIntHeader(name, value);
				}
			} else {
				gzipResponseWrapper.setDeferredContentLength(String.valueOf(value));
			}
		} else {
			super.setIntHeader(name, value);
			if (httpServletResponseProbeWrapper != null) {
				httpServletResponseProbeWrapper.recordIntHeader(name, value);
			}
		}
	}

	@SuppressWarnings("deprecation")
	public void addDateHeader(String name, long date) {
		super.addDateHeader(name, date);
	}

	public void addHeader(String name, String value) {
		if (gzipResponseWrapper != null) {
			if (!name.equalsIgnoreCase("content-length")) {
				super.addHeader(name, value);
				if (httpServletResponseProbeWrapper != null) {
					httpServletResponseProbeWrapper.recordAddedHeader(name, value);
				}
			} else {
				gzipResponseWrapper.setDeferredContentLength(value);
			}
		} else {
			super.addHeader(name, value);
			if (httpServletResponseProbeWrapper != null) {
				httpServletResponseProbeWrapper.recordAddedHeader(name, value);
			}
		}
	}

	/**
	 * With gzip active the length is only deferred, for example 1200 becomes "1200". Without gzip
	 * it is forwarded and recorded on the probe.
	 */
	public void setContentLength(int length) {
		if (gzipResponseWrapper != null) {
			gzipResponseWrapper.setDeferredContentLength("" + length);
		} else {
			super.setContentLength(length);
			if (httpServletResponseProbeWrapper != null) {
				httpServletResponseProbeWrapper.recordContentLength(length);
			}
		}
	}

	public void addIntHeader(String name, int value) {
		if (gzipResponseWrapper != null) {
			if (!name.equalsIgnoreCase("content-length")) {
				super.addIntHeader(name, value);
				if (httpServletResponseProbeWrapper != null) {
					httpServletResponseProbeWrapper.recordAddedIntHeader(name, value);
				}
			} else {
				gzipResponseWrapper.setDeferredContentLength(String.valueOf(value));
			}
		} else {
			super.addIntHeader(name, value);
			if (httpServletResponseProbeWrapper != null) {
				httpServletResponseProbeWrapper.recordAddedIntHeader(name, value);
			}
		}
	}

	@SuppressWarnings("unused")
	private ServletResponse _getFusionReactorWrappedResponse() {
		ServletResponse sr = super.getResponse();
		if (sr != null) {
			Method m;
			try {
				m = sr.getClass().getDeclaredMethod("_getFusionReactorWrappedResponse", null);
				m.setAccessible(true);
				sr = (ServletResponse) m.invoke(sr, null);
			} catch (NoSuchMethodException e) {
				return sr;
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return sr;
	}
}
