package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * Stands in for the licence server (R.string.licenses_prod): it always refuses. /api/get (the
 * licences of an account) and /api/purchase (a store purchase to be turned into a licence) both
 * answer 403, so no licence is ever issued and no purchase accepted.
 */
public class LicenseServer {
	static void register() {
		LocalServer.handle("/api/get", LicenseServer::refuse);
		LocalServer.handle("/api/purchase", LicenseServer::refuse);
	}

	private static void refuse(HttpExchange exchange) throws IOException {
		LocalServer.readBody(exchange);
		LocalServer.reply(exchange, 403, "text/plain", "Refused");
	}
}
