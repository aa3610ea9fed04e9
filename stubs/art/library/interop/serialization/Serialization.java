// Stand-in for the maker's art.library (not available): JSON through Jackson and the HTTP interop
// client.
package art.library.interop.serialization;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class Serialization {

	/**
	 * Reads and writes public fields only, and leaves null fields out.
	 */
	public static final ObjectMapper mapper = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.PUBLIC_ONLY)
			.setSerializationInclusion(JsonInclude.Include.NON_NULL)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public static Object clone(Object object) throws Exception {
		return mapper.readValue(mapper.writeValueAsBytes(object), object.getClass());
	}

	public static String toPrettyString(Object object) throws Exception {
		return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
	}

	/**
	 * Sends http://address:port/method?operation=…, leaving out parameters without a value, with the
	 * body as JSON when there is one, and waits at most timeout ms for the InteropResponse.
	 */
	public static Object invoke(String method, InteropParameters parameters, String address, int port, int timeout)
			throws Exception {
		StringBuilder query = new StringBuilder();
		for (InteropParameter parameter : parameters.parameters) {
			if (parameter.value == null)
				continue;
			query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(parameter.name, StandardCharsets.UTF_8))
					.append("=").append(URLEncoder.encode(parameter.value, StandardCharsets.UTF_8));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + ":" + port + "/" + method + query)
				.openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		if (parameters.bodycontent != null) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(mapper.writeValueAsBytes(parameters.bodycontent));
		}
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new SerializationException(new String(connection.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
		return mapper.readValue(connection.getInputStream(), InteropResponse.class);
	}
}
