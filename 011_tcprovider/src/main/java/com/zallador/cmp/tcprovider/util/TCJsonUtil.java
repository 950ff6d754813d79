package com.zallador.cmp.tcprovider.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.cmp.tcprovider.ResourceMessageFormatter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Json utility class.
 */
public class TCJsonUtil {

    private static final Logger log = LogManager.getLogger(TCJsonUtil.class);

    private static final ResourceMessageFormatter messageFormatter =  ResourceMessageFormatter.getInstance();

    /**
     * Traverses the json string and returns the list of values corresponding to the fieldName
     * which can be found in the json string.
     *
     * @param jsonString the input json string
     * @param fieldName the value specifying which field to find in the json string
     * @return the list of values matching the fieldName,
     *         null if the input jsonString and fieldName is invalid (i.e. null or an empty string)
     */
    public static List<String> findLeafFiledValues(String jsonString, String fieldName) {

        // Null is returned only for null or empty arguments. No match or a parse error yields an
        // empty list, and an error midway keeps the values found so far.
        if (jsonString == null
                || jsonString.isEmpty()
                || fieldName == null
                || fieldName.isEmpty()) {

            return null;
        }

        List<String> values = new ArrayList<String>();
        JsonParser parser = null;

        try {
            JsonFactory jfactory = new JsonFactory();
            parser = jfactory.createJsonParser(jsonString);
            JsonToken token = null;
            while ((token = parser.nextToken()) != null) {

                // Structural tokens are skipped, so a field is matched at any nesting depth,
                // including inside arrays.
                if (token == JsonToken.START_ARRAY
                        || token == JsonToken.END_ARRAY
                        || token == JsonToken.START_OBJECT
                        || token == JsonToken.END_OBJECT) {
                    continue;
                }

                if (token == JsonToken.FIELD_NAME) {

                    if (parser.getText().equals(fieldName)) {
                        // next token is the value for the fieldName
                        token = parser.nextToken();
                        // For an object or array value the text is just "{" or "[", so only scalar
                        // values come back whole.
                        values.add(parser.getText());
                    }
                }
            }

        } catch (JsonGenerationException e) {
            log.error(e.getMessage());
        } catch (IOException e) {
            log.error(e.getMessage());
        }

        return values;
    }

    /**
     * Traverses the json string and returns the json node string
     * corresponding to the fieldName and its value which can be found in the json string.
     *
     * @param jsonString the input json string
     * @param fieldName the value specifying which field&value to find in the json string
     * @return the json node corresponding to the fieldName,
     *         null if the input jsonString and fieldName is invalid (i.e. null or an empty string)
     */
    public static String findJsonNodeString(String jsonString , String fieldName) {

        if (jsonString == null
                || jsonString.isEmpty()
                || fieldName == null
                || fieldName.isEmpty()) {

            return null;
        }

        String fieldString = null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(jsonString);
            JsonNode fieldNode = rootNode.path(fieldName);
            fieldString = fieldNode.toString();

            // If the field gives no text at this level, children are searched depth-first in order
            // and the first non-empty result wins. Each child is reserialized and parsed again.
            if (fieldString == null || fieldString.isEmpty()) {
                // deep in the json hierarchy
                if (rootNode.isArray()) {

                    Iterator<JsonNode> iterator = rootNode.iterator();
                    while (iterator.hasNext()) {
                        JsonNode node = iterator.next();
                        fieldString = findJsonNodeString(node.toString(), fieldName);
                        if (fieldString != null && !fieldString.isEmpty()) {
                            break;
                        }
                    }

                } else if (rootNode.isObject()) {

                    Iterator<JsonNode> iter = rootNode.elements();
                    while (iter.hasNext()) {
                        JsonNode node = iter.next();
                        fieldString = findJsonNodeString(node.toString(), fieldName);
                        if (fieldString != null && !fieldString.isEmpty()) {
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A parse failure is logged and null is returned.
            log.error(e.getMessage());
        }

        return fieldString;
    }

    /**
     * Assuming there exists an array of json nodes,
     * traverses the array string and returns the json node string
     * containing the target value which can be found in the array.
     *
     * @param arrayString the input json node array string
     * @param fieldValue the node value to find in the array
     * @return the first json node string containing the value, or null if there is none
     */
    public static String getNodeStringInArray(String arrayString , String fieldValue) {

        if (arrayString == null
                || arrayString.isEmpty()
                || fieldValue == null
                || fieldValue.isEmpty()) {

            return null;
        }

        String nodeString = null;

        try {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(arrayString);

            // find the first node containing the value
            Iterator<JsonNode> iterator = rootNode.iterator();
            // Iterating an object root walks its values. A scalar root has no elements, so the
            // result is null.
            while (iterator.hasNext()) {
                JsonNode node = iterator.next();
                nodeString = node.toString();
                // Matching is by substring of the serialized node, so "ab" also matches a node
                // containing "abc", and field names match as well as values.
                if (nodeString != null && nodeString.contains(fieldValue)) {

                    return nodeString;
                }
            }
        } catch (IOException e) {
            log.error(e.getMessage());
        }
        return null;
    }

    /**
     * Verifies the given response contains a valid result.
     *
     * @param responseString the response from the server
     * @return  true if given response is a valid result and not an empty array,
     *          and has no html code for an error page,
     *          otherwise false
     */
    public static boolean hasResult(String responseString) {
        // Any "<" counts as an HTML error page, even inside a JSON string. Only the exact text
        // "[]" counts as empty, so "[ ]" passes.
        if (responseString == null
                || responseString.isEmpty()
                || (responseString.contains("<")) || responseString.equals("[]")) {
            return false;
        }
        return true;
    }

}
