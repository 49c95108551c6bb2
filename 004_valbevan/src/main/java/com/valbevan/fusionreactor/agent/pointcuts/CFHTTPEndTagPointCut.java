/*
 * On ColdFusion's HttpTag.doEndTag, opens a "CFHTTP" transaction and fills it from the tag through
 * the CFHTTPMixin interface. The target URL is parsed into a URI, which supplies the query string,
 * host and scheme; the tag's method gives the HTTP method. The remaining tag attributes are
 * gathered into a sorted map and attached as transaction extras. If any step throws, the raw URL
 * becomes the transaction's description instead.
 */
package com.valbevan.fusionreactor.agent.pointcuts;

import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.agent.advice.TransactionAdvice;
import com.valbevan.fusionreactor.agent.utils.PointCutUtil;
import com.valbevan.fusionreactor.agent.utils.PropertyUtil;
import com.valbevan.fusionreactor.ext.asm.ClassReader;

import java.mixins.fusionreactor.api.coldfusion.CFHTTPMixin;
import java.net.URI;
import java.util.TreeMap;

/**
 * 
 * Pointcut to track CFHTTP tag calls as transactions
 * 
 *
 */
public class CFHTTPEndTagPointCut extends TransactionPointCut {
	@Override
	public boolean classMatches(String className, ClassReader cr, Class<?> classBeingRedefined, ClassLoader loader) {
		return "coldfusion/tagext/net/HttpTag".equals(className);
	}

	@Override
	public boolean matches(ClassLoader classLoader, ClassReader cr, Class<?> clazzz, String className, int access, String method, String desc,
			String signature, String[] exceptions) {
		return "doEndTag".equals(method);
	}

	@SuppressWarnings("unchecked")
	@Override
	public TransactionAdvice getAdvice(Object[] arguments) {
		return new TransactionAdvice(arguments) {

			@Override
			public void start(final Object[] arguments) {
				try {
					// super.start creates the transaction, and the rest runs only when one exists.
					super.start(arguments);
					BaseTransaction transaction = this.getTransaction();
					if (transaction != null) {
						Object httpTag = PointCutUtil.getTarget(arguments);
						// The cast holds only when the mixin has been applied to the tag class. A
						// ClassCastException falls to the catch below.
						CFHTTPMixin.$fr$ICFHTTPMixin mixin = (CFHTTPMixin.$fr$ICFHTTPMixin) httpTag;
						TreeMap<String, Object> props = new TreeMap<String, Object>();

						String url = (String) mixin.getUrl();
						URI uri;
						if (url.regionMatches(true, 0, "http", 0, 4)) {
							uri = new URI(url);
						} else {
							uri = new URI("http://" + url);
						}
						// A query inside the URL is set on the transaction itself. Otherwise the
						// tag's separate query string goes only into the extras map.
						if (uri.getQuery() != null) {
							transaction.setProperty("QueryString", uri.getQuery());
						} else {
							PropertyUtil.addPropIfNotNull(props, "QueryString", mixin.$fr$getQueryString());
						}

						transaction.setPropertyUnsafe("__txn_data_source", uri.getHost());

						// A null method makes toUpperCase throw, which sends control to the
						// description fallback.
						String method = (String) mixin.getMethod();
						transaction.setSubFlavour(method);
						transaction.setProperty("method", method.toUpperCase());

						HTTPClient4ExecuteMethodPointCut.deconstructURI(uri.getHost(), uri.getScheme(), uri,
								method, transaction);

						// The TreeMap keeps the extras sorted by key.
						PropertyUtil.addPropIfNotNull(props, "method", mixin.getMethod());
						PropertyUtil.addPropIfNotNull(props, "charset", mixin.getCharset());
						PropertyUtil.addPropIfNotNull(props, "compression", mixin.getCompression());
						PropertyUtil.addPropIfNotNull(props, "port", mixin.getPort());
						PropertyUtil.addPropIfNotNull(props, "proxy server", mixin.getProxyserver());
						PropertyUtil.addPropIfNotNull(props, "proxy port", mixin.getProxyport());
						PropertyUtil.addPropIfNotNull(props, "redirect", mixin.getRedirect());
						PropertyUtil.addPropIfNotNull(props, "resolve url", mixin.getResolveurl());
						PropertyUtil.addPropIfNotNull(props, "throw on error", mixin.getThrowonerror());
						PropertyUtil.addPropIfNotNull(props, "timeout", mixin.$fr$getTimeout());
						PropertyUtil.addPropIfNotNull(props, "user agent", mixin.getUseragent());
						PropertyUtil.addPropIfNotNull(props, "username", mixin.getUsername());
						PropertyUtil.addPropIfNotNull(props, "result", mixin.$fr$getResult());
						PropertyUtil.addPropIfNotNull(props, "get as binary", mixin.$fr$getAsBinary());

						PropertyUtil.addTxnExtras(transaction, props);
					}
				} catch (Throwable t) {
					// Any failure above lands here, including a malformed URI. Properties already
					// set stay, and the raw URL becomes the description.
					try {
						BaseTransaction transaction = this.getTransaction();
						if (transaction != null) {
							Object target = PointCutUtil.getTarget(arguments);
							CFHTTPMixin.$fr$ICFHTTPMixin mixin = (CFHTTPMixin.$fr$ICFHTTPMixin) target;
							transaction.setDescription((String) mixin.getUrl());
						}
					} catch (Throwable t1) {
					}
				}
			}

			@Override
			public boolean canBeARecursiveSubTransaction() {
				return false;
			};

			@Override
			public String getFlavor(Object[] arguments) {
				return "CFHTTP";
			}
		};
	}

}
