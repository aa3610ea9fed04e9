/*
 * HTTP handler that builds InteropParameters for each /get or /set request from the URL-decoded
 * query pairs and an optional JSON body. It then calls, by reflection, the ListenerImplementation
 * method named by the operation parameter. The constructor binds and starts the server at once, so
 * setListenerImplementation must be called before requests arrive; until then every request ends
 * with status 500. Both contexts share this one handler, so get and set behave alike.
 */
package art.servers.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.serialization.Serialization;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

/**
 * Interop over HTTP: /get or /set?operation=OP&name=value…, with an optional JSON body. The answer
 * is the JSON of the InteropResponse, or status 500 with the error's message. With a keystore it
 * listens over https.
 */
public class ControllerListener implements HttpHandler {

	private ListenerImplementation listenerImplementation = null;

	public ControllerListener(int port, String keystore, String password) throws Exception {
		HttpServer server;
		// No keystore means plain HTTP; the password is then not read and may be null.
		if (keystore == null) {
			server = HttpServer.create(new InetSocketAddress(port), 0);
		} else {
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keystore)) {
				store.load(in, password.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(store, password.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			// Null trust managers and a null random source select the platform defaults; the key
			// managers supply the server's own certificate.
			context.init(keyManagers.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context));
			server = https;
		}
		server.createContext("/get", this);
		server.createContext("/set", this);
		server.start();
	}

	public void setListenerImplementation(ListenerImplementation listenerImplementation) {
		this.listenerImplementation = listenerImplementation;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		byte[] answer;
		try {
			InteropParameters parameters = new InteropParameters();
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				// Splits at the first '=' only, so a value may itself contain '='. A pair with no
				// '=' gets an empty value: "x" gives x = "".
				String[] nameValue = pair.split("=", 2);
				parameters.addParameter(new InteropParameter(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : ""));
			}
			// An empty body adds no content. A non-empty body that is not valid JSON fails the
			// whole request with status 500.
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0)
				parameters.addBodycontent(Serialization.mapper.readTree(body));
			String operation = (String) parameters.getParameterValue("operation");
			Object response = listenerImplementation.getClass().getMethod(operation, InteropParameters.class)
					.invoke(listenerImplementation, parameters);
			answer = Serialization.mapper.writeValueAsBytes(response);
		} catch (Exception exception) {
			// Reflection wraps the operation's own exception in InvocationTargetException, so it
			// is unwrapped to answer with the operation's message. An unknown method name arrives
			// here directly as NoSuchMethodException.
			Throwable cause = exception instanceof InvocationTargetException ? exception.getCause() : exception;
			status = 500;
			answer = String.valueOf(cause.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
