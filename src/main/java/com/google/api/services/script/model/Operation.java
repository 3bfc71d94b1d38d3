/*
 * Holds the parsed reply of a script run: a done flag, an error Status when the run failed, and a
 * response map. No getters are declared, so values are read by key through GenericJson.
 */
package com.google.api.services.script.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.Map;

public final class Operation extends GenericJson
{
    public Operation set(String fieldName, Object value)
    {
        return (Operation)super.set(fieldName, value);
    }
    public Operation clone()
    {
        return (Operation)super.clone();
    }
    @Key
    private Boolean done;
    @Key
    private Status error;
    @Key
    private Map<String, Object> response;
}
