/*
 * Builds a Google API JSON client for the Apps Script API and exposes one request: running a
 * script function. A caller creates a Builder, calls build, then scripts().run(scriptId, request).
 * run passes the new Run through the client's initialize hook and returns it unsent, so more
 * parameters can be set before it executes. Run POSTs the ExecutionRequest body to the v1 run
 * path, fills {scriptId} from its Key field, and parses the reply into an Operation.
 */
package com.google.api.services.script;

import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.googleapis.services.json.AbstractGoogleJsonClient;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.Key;
import com.google.api.client.util.Preconditions;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;

import java.io.IOException;

public class Script extends AbstractGoogleJsonClient
{
    static
    {
        // Runs once at class load. A failed check surfaces as a class initialization error, so no
        // client can exist with a google-api-client major version other than 1 or a minor version
        // below 15.
        Preconditions.checkState(GoogleUtils.MAJOR_VERSION == 1 && GoogleUtils.MINOR_VERSION >= 15, "You are currently running with version %s of google-api-client. You need at least version 1.15 of google-api-client to run version 1.25.0 of the Apps Script API library.", GoogleUtils.VERSION);
    }

    Script(Script.Builder builder)
    {
        super(builder);
    }
    protected void initialize(AbstractGoogleClientRequest<?> httpClientRequest) throws IOException
    {
        super.initialize(httpClientRequest);
    }
    public Scripts scripts()
    {
        return new Scripts();
    }
    public class Scripts
    {
        public Run run(String scriptId, ExecutionRequest content) throws IOException
        {
            Run run = new Run(scriptId, content);
            // Initializing before the request is returned lets any client-wide request initializer
            // apply to each Run the caller gets.
            Script.this.initialize(run);
            return run;
        }
        public class Run extends ScriptRequest<Operation>
        {
            protected Run(String scriptId, ExecutionRequest content)
            {
                super(Script.this, "POST", "v1/scripts/{scriptId}:run", content, Operation.class);
                // A null scriptId fails here with a NullPointerException. The Key field is what
                // fills the {scriptId} slot of the URI template.
                this.scriptId = Preconditions.checkNotNull(scriptId, "Required parameter scriptId must be specified.");
            }
            public Run set(String parameterName, Object value)
            {
                return (Run)super.set(parameterName, value);
            }

            @Key
            private String scriptId;
        }
    }
    public static final class Builder extends AbstractGoogleJsonClient.Builder
    {
        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer httpRequestInitializer)
        {
            // The root URL is the public service and the service path is empty, so request paths
            // resolve straight against the root. The last argument turns legacy data wrapping off.
            super(transport, jsonFactory, "https://script.googleapis.com/", "", httpRequestInitializer, false);
            setBatchPath("batch");
        }
        public Script build()
        {
            return new Script(this);
        }
        public Builder setRootUrl(String rootUrl)
        {
            return (Builder)super.setRootUrl(rootUrl);
        }
        public Builder setServicePath(String servicePath)
        {
            return (Builder)super.setServicePath(servicePath);
        }
        public Builder setBatchPath(String batchPath)
        {
            return (Builder)super.setBatchPath(batchPath);
        }
        public Builder setApplicationName(String applicationName)
        {
            return (Builder)super.setApplicationName(applicationName);
        }
    }
}
