// Stand-in for the maker's art.library (not available): the parameters of an interop request and
// its optional JSON body.
package art.library.interop;

import art.library.interop.serialization.Serialization;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;

public class InteropParameters {

	public List<InteropParameter> parameters = new ArrayList<>();
	public JsonNode bodycontent = null;

	public void addParameter(InteropParameter parameter) {
		parameters.add(parameter);
	}

	public boolean hasParameter(String name) {
		return getParameterValue(name) != null;
	}

	public Object getParameterValue(String name) {
		for (InteropParameter parameter : parameters) {
			if (parameter.name.equals(name))
				return parameter.value;
		}
		return null;
	}

	/**
	 * Merges the non-null fields of an object into a JSON object body; any other body is replaced.
	 */
	public void addBodycontent(Object object) {
		JsonNode node = Serialization.mapper.valueToTree(object);
		if (bodycontent instanceof ObjectNode && node instanceof ObjectNode)
			((ObjectNode) bodycontent).setAll((ObjectNode) node);
		else
			bodycontent = node;
	}

	public Object getBodyContentValue(Class<?> type) throws Exception {
		return Serialization.mapper.treeToValue(bodycontent, type);
	}
}
