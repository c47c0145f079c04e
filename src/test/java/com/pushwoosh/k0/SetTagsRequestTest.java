/*
 * Checks that SetTagsRequest turns string tags starting with "#pwinc#" into objects whose
 * operation is "increment" and whose value is the parsed number, sign included. Other string and
 * number tags are sent unchanged under "tags", and the request's method is "setTags".
 */
package com.pushwoosh.k0;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetTagsRequestTest {

    @Test
    public void incrementTagsBecomeIncrementsAndOthersStay() throws Exception {
        // "visits" should give 5 and "drops" should give -2, showing that the minus sign after the
        // prefix is kept.
        JSONObject tags = new JSONObject("{\"visits\": \"#pwinc#5\", \"drops\": \"#pwinc#-2\", \"name\": \"Ann\", \"age\": 41}");
        SetTagsRequest request = new SetTagsRequest(tags);
        JSONObject sent = request.getParams().getJSONObject("tags");

        assertEquals("setTags", request.getMethod());
        assertEquals("increment", sent.getJSONObject("visits").getString("operation"));
        assertEquals(5, sent.getJSONObject("visits").getInt("value"));
        assertEquals(-2, sent.getJSONObject("drops").getInt("value"));
        assertEquals("Ann", sent.getString("name"));
        assertEquals(41, sent.getInt("age"));
    }
}
