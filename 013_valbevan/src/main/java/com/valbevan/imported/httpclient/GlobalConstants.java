package com.valbevan.imported.httpclient;

/**
 *
 * This interface is not exported; it is only intended for internal purposes.
 * Every class that needs one or several of these constants can implement this
 * interface and then just refer to them by their simple name.
 *
 */

interface GlobalConstants {
	/** the communication schemes */
	int HTTP = 0;
	int HTTPS = 1;
	int SHTTP = 2;
	int HTTP_NG = 3;

	/** the versions of the HTTP protocol supported */
	int HTTP_1_0 = 0x0001 << 16;
	/**
	 * The major version is in the high 16 bits and the minor in the low 16: 1.0 is 0x10000 and 1.1
	 * is 0x10001, so numeric order follows version order.
	 */
	int HTTP_1_1 = (0x0001 << 16) | 0x0001;

	/** the various ways of determining the content length */
	int CD_NONE = 0;
	int CD_HDRS = 1;
	int CD_0 = 2;
	int CD_CLOSE = 3;
	int CD_CONTLEN = 4;
	int CD_CHUNKED = 5;
	int CD_MP_BR = 6;

}
