package com.valbevan.fusionreactor.filter.gzip;

import com.valbevan.fusionreactor.core.FusionReactor;
import com.valbevan.fusionreactor.core.FusionRequest;
import com.valbevan.fusionreactor.filter.FusionReactorResponseWrapper;

import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet stream that decides once, on the first write or flush, whether to gzip the body, then
 * either passes bytes through or wraps them in a GZIPOutputStream created lazily.
 */
public class GzipResponseStream extends ServletOutputStream {
	boolean skipCompressor = false;
	ServletOutputStream uncompressedOutput;
	HttpServletResponse resp;
	private GZIPOutputStream out = null;
	FusionRequest fusionRequest;
	String mimeType = null;
	GzipResponseWrapper wrapper;

	public GzipResponseStream(ServletOutputStream output, HttpServletResponse resp, FusionRequest fr,
			GzipResponseWrapper wrapper) throws IOException {
		this.uncompressedOutput = output;
		this.resp = resp;
		this.fusionRequest = fr;
		this.wrapper = wrapper;
	}

	public void close() throws IOException {
		finish();
		if (skipCompressor) {
			uncompressedOutput.close();
		} else if (out != null) {
			out.close();
		}
	}

	public void finish() throws IOException {
		if (skipCompressor) {
			uncompressedOutput.close();
		} else {
			// Finishing writes the gzip trailer; it is skipped for aborted requests so no further
			// bytes go out.
			if (!fusionRequest.isAborted() && out != null) {
				out.finish();
			}
			if (out != null) {
				out.close();
			}
		}
	}

	private boolean dclFlushed = false;
	private String dcl;

	public void flush() throws IOException {
		if (fusionRequest.isAborted()) {
			return;
		}
		if (!checkComplete) {
			commonCheck();
		}
		if (skipCompressor) {
			// A deferred Content-Length is sent only on the uncompressed path, since the
			// compressed length differs from the original.
			writeDeferredContentLength();
			uncompressedOutput.flush();
		} else {
			if (out == null) {
				out = new GZIPOutputStream(uncompressedOutput);
				// Content-Encoding is added only when the gzip stream is first created, so it has
				// to precede any compressed byte reaching the client.
				resp.addHeader("Content-Encoding", "gzip");
			}
			uncompressedOutput.flush();
			out.flush();
		}

	}

	private final void writeDeferredContentLength() {

		// Writes the deferred content length header once, only for uncompressed output
		if (dclFlushed) {
			return;
		}

		try {
			if ((dcl = wrapper.getDeferredContentLength()) != null) {
				resp.addHeader("Content-Length", dcl);
			}
		} catch (Exception e) {
			// A failure is still marked as flushed so the header is never attempted twice.
			dclFlushed = true;
			return;
		}

		dclFlushed = true;

	}

	private boolean checkComplete = false;

	/**
	 * Runs at most once per stream; every path, including any Throwable, leaves checkComplete true
	 * and a decision recorded.
	 */
	private void commonCheck() {
		try {

			if (checkComplete) {
				return;
			}
			checkComplete = true;

			if (mimeType == null) {
				mimeType = fusionRequest.getContentType();
			}

			if (mimeType != null) {
				// Only the part before ';' is matched, e.g. "text/html; charset=UTF-8" becomes
				// "text/html".
				mimeType = mimeType.split(";")[0]; // cut off charset/locale info prior to lookup
			}

			// No point matching on a filter if we 'know' we shouldn't compress this mime-type
			if (mimeType == null || FusionReactorResponseWrapper.isCompressible(mimeType) == false) {
				setCompressionOptions(false);
				return;
			}

			// Prepare to match
			GzipFilterBlock gfb;

			/*
			 * First start by checking url-filters - determine if we should NOT compress
			 */
			try {
				Iterator<GzipFilterBlock> gzipBlocks = FusionReactor.gzipURLFilters.iterator();
				while (gzipBlocks.hasNext()) {
					gfb = gzipBlocks.next();
					// Any URL filter match disables compression regardless of the list meaning.
					if (gfb.matchesUrlFilter(fusionRequest.getServletRequest().getRequestURI().toString(),
							fusionRequest.getQueryString(), fusionRequest.getServletRequest().getHeader("Host"))) {
						setCompressionOptions(false);
						return;
					}
				}

				// If we get here then we have NO url-filter matches

				if (FusionReactor.gzipMeaningOfList == 0) {
					// We have had no positive match in the list and the list consists of things which we DO want to
					// compress, so leave the stream alone
					setCompressionOptions(false);
				} else {
					// Our list is of items NOT to compress and we have no match
					// so we default to attempting to compress
					setCompressionOptions(true);
				}

				/*
				 * Now to match the MIME type against the user filters. Basically, we just want to see if we should take
				 * the opposite action of the 'default-action' according to the list.
				 */
				gzipBlocks = FusionReactor.gzipMimeTypeFilters.iterator();
				while (gzipBlocks.hasNext()) {
					gfb = gzipBlocks.next();
					if (gfb.matchesMimeFilter(mimeType)) {
						if (FusionReactor.gzipMeaningOfList == 0) {
							// We're looking at 'inclusive' filters and since we have one matching filter that indicates
							// that we SHOULD compress
							setCompressionOptions(true);
						} else {
							// We're looking at 'exclusive' filters and since we have one matching filter that indicates
							// that we SHOULD NOT compress
							setCompressionOptions(false);
						}
						return;
					}
				}
			} catch (ConcurrentModificationException cme) {
				/*
				 * The filter config was changed at runtime while matching; rather than synchronising the collection
				 * we simply don't compress in that case
				 */
				setCompressionOptions(false); // if it fails then to be on the safe side we will just not compress
			}

		} catch (Throwable t) {
			setCompressionOptions(false);
			checkComplete = true;
		}
	}

	/*
	 * Records whether this response is compressed, locally and on the fusion request
	 */
	private void setCompressionOptions(boolean compress) {

		// Apply to local store
		skipCompressor = !compress;
		// Inform the request
		fusionRequest.setWasCompressed(compress);
	}

	private boolean arrayContains(String[] array, String string) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(string)) {
				return true;
			}
		}
		return false;
	}

	public void write(byte[] b, int off, int len) throws IOException {

		// The decision must be made before the first byte so the header and stream choice stay
		// consistent for the whole body.
		if (!checkComplete) {
			commonCheck();
		}

		if (skipCompressor) {
			// Compression is disabled for this response
			writeDeferredContentLength();
			uncompressedOutput.write(b, off, len);

		} else {
			if (out == null) {
				out = new GZIPOutputStream(uncompressedOutput);
				resp.addHeader("Content-Encoding", "gzip");
			}
			out.write(b, off, len);
		}

	}

	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	public void write(int b) throws IOException {

		if (!checkComplete) {
			commonCheck();
		}

		// Unlike the array write, this single-byte write drops output once the request is aborted.
		if (fusionRequest.isAborted()) {
			return;
		}

		if (skipCompressor) {
			writeDeferredContentLength();
			uncompressedOutput.write(b);
		} else {
			if (out == null) {
				out = new GZIPOutputStream(uncompressedOutput);
				resp.addHeader("Content-Encoding", "gzip");
			}
			out.write(b);
		}

	}

	/**
	 * Non-blocking output is not supported: as in the later versions of this stream, isReady
	 * reports false and a write listener is never called.
	 */
	public boolean isReady() {
		return false;
	}

	public void setWriteListener(WriteListener writeListener) {
	}
}
