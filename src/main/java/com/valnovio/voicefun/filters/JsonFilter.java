package com.valnovio.voicefun.filters;

import org.json.JSONObject;

/**
 * Test applied to a single JSON object; returning true means the object matches.
 */
public interface JsonFilter {
    public boolean matches(JSONObject original);
}
