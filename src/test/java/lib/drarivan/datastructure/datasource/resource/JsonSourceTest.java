/*
 * Checks the static JsonSource helpers. parseJsonArray and parseJsonObject follow a
 * slash-separated key path through response text. resolvePath walks such a path on a JSONObject,
 * with a flag under which a missing middle step gives null instead of throwing. stripCallback
 * unwraps JSONP text. Wrong shapes fail with FileNotFoundException for an object where an array is
 * due, and with JSONException for text that is not JSON or for a missing step.
 */
package lib.drarivan.datastructure.datasource.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import lib.drarivan.datastructure.datasource.resource.HttpSource.JsonSource;

/** The slash paths and JSONP unwrapping that the generic JSON resources (JSON:JSON-ARRAY) read responses with. */
public class JsonSourceTest {

    @Test
    public void pathsStepIntoTheFirstElementOfArrays() throws Exception {
        String json = "{\"chart\":{\"result\":[{\"timestamp\":[1,2]},{\"timestamp\":[3]}]}}";
        // result is an array, so the path continues into its first element and finds [1,2]; the
        // second element's [3] is never read.
        assertEquals(2, JsonSource.parseJsonArray(json, "chart/result/timestamp").length());
        // A blank path takes the whole text as the array; a missing last key gives null.
        assertEquals(3, JsonSource.parseJsonArray("[1,2,3]", " ").length());
        assertNull(JsonSource.resolvePath(new JSONObject(json), "chart/missing", false));
        assertNull(JsonSource.resolvePath(new JSONObject(json), "nothing/here", true));
        // The callback wrapper must be removed before the RAW/BTC path can be followed in the
        // remaining object.
        String jsonp = JsonSource.stripCallback("cb({\"RAW\":{\"BTC\":{\"PRICE\":42}}});");
        assertEquals(42, JsonSource.parseJsonObject(jsonp, "RAW/BTC").getInt("PRICE"));
    }

    @Test
    public void responsesOfTheWrongShapeAreRejected() throws Exception {
        try {
            // The path resolves but ends at an object, which raises FileNotFoundException rather
            // than JSONException.
            JsonSource.parseJsonArray("{\"quoteResponse\":{\"result\":{\"a\":1}}}", "quoteResponse/result");
            fail("an object where an array is expected");
        } catch (FileNotFoundException expected) {
        }
        try {
            JsonSource.parseJsonArray("<html>rate limited</html>", "Data");
            fail("not JSON");
        } catch (JSONException expected) {
        }
        try {
            JsonSource.resolvePath(new JSONObject("{\"a\":1}"), "missing/b", false);
            fail("a missing step");
        } catch (JSONException expected) {
        }
    }
}
