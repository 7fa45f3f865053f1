package com.valnovio.voicefun.filters;

import org.json.JSONObject;

/**
 * Callback handed the JSON reply of a RequestTask, or {"status": true/false} when a
 * FileUtils.DownloadTask ends. Callers do not read the returned value.
 */
public interface JsonFilter {
    public boolean matches(JSONObject original);
}
