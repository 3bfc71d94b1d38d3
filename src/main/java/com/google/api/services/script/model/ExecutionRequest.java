/*
 * Holds the JSON body of a script run: the function name, its parameter list, a dev-mode flag and
 * a session state, each mapped to a JSON key by @Key. Setters return this for chaining.
 * sessionState has no setter, but set("sessionState", value) reaches it by its field name.
 */
package com.google.api.services.script.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.List;

public final class ExecutionRequest extends GenericJson
{
    public ExecutionRequest setDevMode(Boolean devMode)
    {
        this.devMode = devMode;
        return this;
    }
    public ExecutionRequest setFunction(String function)
    {
        this.function = function;
        return this;
    }
    public ExecutionRequest setParameters(List<Object> parameters)
    {
        this.parameters = parameters;
        return this;
    }
    public ExecutionRequest set(String fieldName, Object value)
    {
        return (ExecutionRequest)super.set(fieldName, value);
    }
    public ExecutionRequest clone()
    {
        return (ExecutionRequest)super.clone();
    }
    @Key
    private Boolean devMode;
    @Key
    private String function;
    @Key
    private List<Object> parameters;
    @Key
    private String sessionState;
}
