/*
 * Robolectric tests of three OSUtils helpers: version strings compared segment by segment as
 * numbers, a merge of one Gson object into another, and conversion of an org.json object into a
 * map.
 */
package com.ixtazo.plugins.oslogger.helpers;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OSUtilsTest {

    @Test
    public void comparesVersionsBySegment() {
        // 12.10 ranks above 12.9 because the segments compare as integers, 10 against 9, not as
        // text.
        assertEquals(1, OSUtils.compareVersions("12.10", "12.9"));
        assertEquals(-1, OSUtils.compareVersions("12.9.0", "12.10"));
        // The test expects a shorter version to equal a longer one whose extra segments are zero.
        assertEquals(0, OSUtils.compareVersions("1.0", "1"));
    }

    @Test
    public void mergeReplacesKeys() {
        JsonObject object = JsonParser.parseString("{\"a\":1,\"b\":2}").getAsJsonObject();
        OSUtils.mergeInto(object, JsonParser.parseString("{\"b\":3,\"c\":4}").getAsJsonObject());
        // The first object is changed in place: "a" stays, "b" takes 3 from the second object and
        // "c" is added.
        assertEquals(JsonParser.parseString("{\"a\":1,\"b\":3,\"c\":4}"), object);
    }

    @Test
    public void toMapSkipsNestedValues() throws JSONException {
        Map<String, Object> map = OSUtils.toMap(new JSONObject("{\"a\":1,\"b\":\"x\",\"c\":{\"d\":1},\"e\":[1]}"));
        // The nested object under "c" and the array under "e" are both absent from the expected
        // map.
        assertEquals(Map.of("a", 1, "b", "x"), map);
    }
}
