package org.melvazo.client;

import java.util.Base64;

/** Public half of the content signature key. */
final class ContentTrust101 {
	static final byte[] PUBLIC = Base64.getDecoder().decode(
			"MCowBQYDK2VwAyEA/IKJaR+ZIfMv3Rwv+83zC0qUvduIXNuAgqRV8PnQ/ug=");
	private ContentTrust101() {
	}
}
