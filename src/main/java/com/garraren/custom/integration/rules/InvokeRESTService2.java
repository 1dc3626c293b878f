/*
 * Runs as a configurable form rule that calls an HTTP service and copies its JSON reply into the
 * session's data dictionary. A static block registers ten designer attributes with the Rule base
 * as index-aligned arrays. evaluate reads those attributes, applies substitution, builds the URI,
 * headers and login fields, and passes them to executeHttpRequest. For a GET, the body is parsed
 * as a JSON object and the processData overloads walk it recursively, turning each leaf into a
 * dictionary path under the target group. The raw body string comes back to evaluate, which stores
 * it in the result data item.
 */
package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.data.SessionDictionary;
import com.acquire.intelligentforms.entities.Property;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.garraren.bnet.custom.integration.utils.URLParamEncoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NameNotFoundException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All attribute metadata is keyed by CLASSNAME rather than by this class's own name, so the
 * designer and getClassIdentifier both see "InvokeRESTService".
 */
public class InvokeRESTService2 extends Rule
        implements IRule, IErrorHandlingRule, ICustomRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(InvokeRESTService2.class);
    private static final long serialVersionUID = 1L;
    public static final String CLASSNAME = "InvokeRESTService";
    private static final String ATTR_SERVICE_ROOT_URI = "ServiceRootUri";
    private static final String ATTR_RESOURCE_PATH = "ResourcePath";
    private static final String ATTR_QUERY_OPTIONS = "QueryOption";
    private static final String ATTR_SECURITY_HTTP_HEADER_NAME = "SecurityHttpHeaderName";
    private static final String ATTR_SECURITY_HTTP_HEADER_VALUE = "SecurityHttpHeaderValue";
    private static final String ATTR_ACCEPT_LANGUAGE = "AcceptLanguage";
    private static final String ATTR_TARGET_DATASTORE_GROUP = "TargetDataStore";
    public static final String ATTR_STRING_RESULT = "Output";
    private static final String ACCEPT_LANGUAGE_HEADER = "Accept-Language";
    private static final String ATTR_HTTP_METHOD = "HttpMethod";
    private static final String ATTR_REST_ENGINE = "RESTEngine";
    /**
     * Pipe-separated choices that the static block passes as component values for the two combo
     * boxes. executeHttpRequest compares the chosen method case-insensitively.
     */
    public static final String REST_ENGINE_TYPES = "REST with JSON|REST with XML";
    public static final String HTTP_METHODS = "GET|POST|PUT|DELETE";

    static {
        // Every set* call below takes one array whose positions line up with this names array, so
        // index 9 always describes ATTR_STRING_RESULT. Adding or removing an attribute means
        // changing every array at the same index.
        setRequiredAttributesNames(CLASSNAME,
                            new String[] { ATTR_REST_ENGINE, ATTR_HTTP_METHOD,
                                        ATTR_SERVICE_ROOT_URI, ATTR_RESOURCE_PATH,
                                        ATTR_QUERY_OPTIONS, ATTR_SECURITY_HTTP_HEADER_NAME,
                                        ATTR_SECURITY_HTTP_HEADER_VALUE, ATTR_ACCEPT_LANGUAGE,
                                        ATTR_TARGET_DATASTORE_GROUP, ATTR_STRING_RESULT});

        setRequiredAttributesLabel(CLASSNAME,
                            new String[] { "REST Engine", "Http Method",
                                        "Service Root URI", "Resource Path",
                                        "Query options", "Security HTTP Header Name",
                                        "Security HTTP Header Value", "Accept-Language HTTP Header Value",
                                        "Target Data Group", "Result Data Item"});

        setRequiredAttributesHelpText(CLASSNAME,
                            new String[] { "REST Client Implementation",
                                        "The HTTP method : 'GET,POST",
                                        "The Service Root URI, example: 'http://host:port/ResourceRoot",
                                        "The Resource path, example: 'account('1')/currency'",
                                        "The Query options, if provided",
                                        "The HTTP Header to use, usually: 'Authorization'",
                                        "The datastore property containing the HTTP security value",
                                        "Comma separated list of accepted languages",
                                        "The DataStore group that will receive data",
                                        "Temporary field for the result value"});

        setRequiredAttributesComponentType(CLASSNAME,
                            new String[] { "javax.swing.JComboBox", "javax.swing.JComboBox",
                                        "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
                                        "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
                                        "com.acquire.intelligentforms.ide.dialogs.RichTextField",
                                        "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
                                        "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
                                        "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES",
                                        "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser",
                                        "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser"});

        setRequiredAttributesComponentValue(CLASSNAME,
                            new Object[] { REST_ENGINE_TYPES,
                                        HTTP_METHODS, "ALL_CHARS", "ALL_CHARS",
                                        "ALL_CHARS", "ALL_CHARS",
                                        "ALL_CHARS", "ALL_CHARS",
                                        "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.PropertyGroup",
                                        "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.Property" });

        // Only the query options (index 4) and the Accept-Language value (index 7) may be left
        // empty.
        setRequiredAttributesManadatory(CLASSNAME,
                            new boolean[] { true, true,
                                        true, true,
                                        false, true,
                                        true, false,
                                        true, true });

        // Only the last two attributes are bound to dictionary entities: a property group that
        // receives the parsed data and a property that receives the raw body.
        setRequiredAttributesEntityDependence(CLASSNAME,
                            new Class[] { null, null,
                                        null, null,
                                        null, null,
                                        null, null,
                                        PropertyGroup.class, Property.class});

        setRequiredAttributesListener(CLASSNAME,
                            new boolean[] { false, false,
                                        false, false,
                                        false, false,
                                        false, false,
                                        false, false });

        setRequiredAttributesDefaultValues(CLASSNAME,
                            new String[] { "", "",
                                        "", "",
                                        "", "",
                                        "", "",
                                        "",  "" });

        setRequiredAttributesTab(CLASSNAME,
                            new String[] { "Details", "Details",
                                        "Details", "Details",
                                        "Details", "Details",
                                        "Details", "Details",
                                        "Details", "Details"});

        setRequiredTabNames(CLASSNAME, new String[] { "Details" });

        setHelpFile(CLASSNAME, "unknown.htm");
    }

    public InvokeRESTService2(ContextObject p_context) {
        super(p_context);
    }

    public static String getClassIdentifier() {
        return CLASSNAME;
    }

    /**
     * Returns 1 once a request has completed. Any exception from executeHttpRequest propagates to
     * the caller after the duration has been logged.
     */
    public int evaluate(FormSession p_formSession)
            throws Exception {

        long evaluationStartTime = System.currentTimeMillis();
        SessionDictionary oSecDic = p_formSession.getSessionDictionary();
        String serviceRootUri = (String) getAttribute(ATTR_SERVICE_ROOT_URI);

        // check if this is a dynamic value
        serviceRootUri = checkForSubstitution(serviceRootUri, p_formSession, false);
        if (!serviceRootUri.endsWith("/")) {
            serviceRootUri = serviceRootUri + "/";
        }
        String resourcePath = (String) getAttribute(ATTR_RESOURCE_PATH);
        resourcePath = checkForSubstitution(resourcePath, p_formSession, false);
        // Line breaks typed into the multi-line field are removed before encoding, so they never
        // reach the URI.
        resourcePath = resourcePath.replaceAll("\n", "").trim();
        resourcePath = URLParamEncoder.encode(resourcePath);
        String queryOptions = (String) getAttribute(ATTR_QUERY_OPTIONS);
        // When the options are blank they skip substitution and encoding, and buildURI then
        // appends no "?".
        if ((queryOptions != null) && (queryOptions.trim().length() > 0)) {
            queryOptions = checkForSubstitution(queryOptions, p_formSession, false);
            // "%24" is the percent-encoded "$". Decoding it first means "%24filter" and "$filter"
            // reach the encoder in the same form.
            queryOptions = queryOptions.replace("%24", "$");
            queryOptions = URLParamEncoder.encode(queryOptions);
        }
        String httpHeaderName = (String) getAttribute(ATTR_SECURITY_HTTP_HEADER_NAME);
        httpHeaderName = checkForSubstitution(httpHeaderName, p_formSession, false);
        String httpHeaderValue = (String) getAttribute(ATTR_SECURITY_HTTP_HEADER_VALUE);
        httpHeaderValue = checkForSubstitution(httpHeaderValue, p_formSession, false);
        String httpMethod = (String) getAttribute(ATTR_HTTP_METHOD);
        // Trimming happens before substitution, so the attribute must be non-null, and spaces
        // introduced by substitution are kept.
        httpMethod = httpMethod.trim();
        httpMethod = checkForSubstitution(httpMethod, p_formSession, false);
        String engineType = (String) getAttribute(ATTR_REST_ENGINE);
        Properties httpHeaders = new Properties();
        // These headers are sent with a GET. A session POST sends the name and value as login form
        // fields instead.
        if ((httpHeaderName != null) && (httpHeaderName.trim().length() > 0) && (httpHeaderValue != null)){
            httpHeaders.setProperty(httpHeaderName, httpHeaderValue);
        }
        String acceptLanguage = (String) getAttribute(ATTR_ACCEPT_LANGUAGE);
        acceptLanguage = checkForSubstitution(acceptLanguage, p_formSession, false);
        if ((acceptLanguage != null) && (acceptLanguage.trim().length() > 0)){
            httpHeaders.setProperty(ACCEPT_LANGUAGE_HEADER, acceptLanguage);
        }

        String targetGroupName = (String) getAttribute(ATTR_TARGET_DATASTORE_GROUP);
        // Drops a trailing index, so "Accounts[3]" and "Accounts" both become "Accounts[1]".
        // Parsed results always land in the first instance of the group.
        if (targetGroupName.endsWith("]")) {
          targetGroupName = targetGroupName.substring(0, targetGroupName.lastIndexOf("["));
        }
        targetGroupName = targetGroupName + "[1]";
        // The input accessor addresses the current entity group inside that first instance. The
        // output accessor addresses the instance itself, which is where processData writes.
        DictionaryAccessor input = new ConnectDictionaryAccessor(p_formSession, targetGroupName + "." + InteractiveEntityDictionaryAccessor.CURRENT_ENTITY_GROUP + "[1]");
        DictionaryAccessor output = new InteractiveEntityDictionaryAccessor(p_formSession, targetGroupName);
        String uri = buildURI(serviceRootUri, resourcePath, queryOptions);
        // Login form parameters, sent only for session requests
        final ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
        	// This is a substring test on the whole URI, query included. On a match the security
        	// header name and value are reused as the user and password fields.
        	if(uri.contains("session")) {
	        nvps.add(new BasicNameValuePair("user", httpHeaderName));
	        nvps.add(new BasicNameValuePair("password", httpHeaderValue));
        }
        try {
            String result = executeHttpRequest(p_formSession, uri, queryOptions, nvps, httpHeaders, httpMethod, input,
                    output);
            // The raw response body is written to the result data item.
            oSecDic.setPropertyValue((String) getAttribute(
                    ATTR_STRING_RESULT), result);
            // Debug level 4, the same level executeHttpRequest uses for the raw body.
            p_formSession.outputDebugMessage("Output from service: " + result, 4);
        } finally {
            // Sits in finally so the duration is logged even when the request throws.
            LOGGER.debug("Total duration (service + processing): " + (System.currentTimeMillis() - evaluationStartTime));
        }
        return 1;
    }




    protected String buildURI(String serviceRootUri, String resourcePath, String queryOptions) {
        StringBuffer result = new StringBuffer();
        result.append(serviceRootUri);
        result.append(resourcePath);
        if ((queryOptions != null) && (queryOptions.trim().length() > 0))
            result.append("?" + queryOptions);
        String uri = result.toString();
        uri = uri.replaceAll("\n", "").trim();
        return uri;
    }

   
    /**
     * Creates a new client on each call and closes it in the finally of whichever branch runs. For
     * a GET, a JSON parse failure is logged and swallowed, so the body string is still returned.
     * For a session POST, the body is returned without being parsed.
     */
    public static String executeHttpRequest(FormSession p_formSession, String requestUri, String queryOptions,
            ArrayList<NameValuePair> nvps, Properties httpHeaders, String httpMethod, DictionaryAccessor input, DictionaryAccessor output)
            throws UnsupportedEncodingException, IOException, ClientProtocolException {
        CloseableHttpClient httpclient = HttpClients.createDefault();
        HttpResponse response = null;
        String jsonString = null;
        boolean useCache = false;
        if (httpMethod.equalsIgnoreCase("GET")) {
            HttpGet httpGetRequest = new HttpGet(requestUri);
            httpGetRequest.addHeader("Accept", "application/json");
            // This default is set before the configured headers. Because the loop uses setHeader,
            // a configured header named "token" or "Accept" replaces the default instead of being
            // sent alongside it.
            httpGetRequest.setHeader("token", "0");
            for (String name : httpHeaders.stringPropertyNames()) {
                httpGetRequest.setHeader(name, httpHeaders.getProperty(name));
            }
            try {
                // Execute HTTP Request
                response = httpclient.execute(httpGetRequest);

                HttpEntity responseEntity = response.getEntity();
                jsonString = EntityUtils.toString(responseEntity);
                p_formSession.outputDebugMessage(jsonString, 4);

                if (responseEntity != null) {

                    InputStream inputStream = responseEntity.getContent();
                    try {
                        JSONTokener tokener = new JSONTokener(jsonString);
                        // The body must be a JSON object at the top level. An array or malformed
                        // text raises a JSONException, which the inner catch logs, so the
                        // dictionary is left untouched while the string is still returned.
                        JSONObject jsonObject = new JSONObject(tokener);
                        processData(jsonObject, output, useCache);

                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    } finally {
                        inputStream.close();
                    }

                }
            } catch (Exception e) {
                // A network failure, or a response without a body, is logged and thrown, so evaluate
                // stores no result.
                LOGGER.error(e.getMessage(), e);
                throw e;
            } finally {
                httpclient.close();
            }
            // A GET returns from inside its own branch. Only the POST path reaches the final
            // return.
            return jsonString;
        } else if (httpMethod.equalsIgnoreCase("POST")) {
            HttpPost httpPost = new HttpPost(requestUri);
            httpPost.addHeader("Accept", "application/json");
            // A POST sends a request only when the URI contains "session"; any other POST, and any
            // PUT or DELETE, throws without contacting the server.
            if (requestUri.contains("session")) {
            	
            	// These fixed headers go out with every session POST, regardless of the configured
            	// headers, which this branch does not read.
            	httpPost.setHeader("platform", "postman");
            	httpPost.setHeader("channel", "YOUR_CHANNEL_ID");
            	httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            	// The user and password pairs built by evaluate become the form body, for example
            	// "user=a&password=b".
            	httpPost.setEntity(new UrlEncodedFormEntity(nvps));
            	
                try {
                    response = httpclient.execute(httpPost);

                    HttpEntity responseEntity = response.getEntity();
                    try {
                        // Only the read is wrapped here, so a failure while reading the body is
                        // logged with a specific message before the outer catch logs it again and
                        // rethrows it.
                        jsonString = EntityUtils.toString(responseEntity);
                        p_formSession.outputDebugMessage(jsonString, 4);
                    } catch (Exception e) {
                        LOGGER.error("Unable to parse the response");
                        throw e;
                    }

                } catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                    throw e;
                } finally {
                    httpclient.close();
                }
            } else {
                throw new UnsupportedOperationException("POST is sent only to a session URI: " + requestUri);
            }

        } else {
            throw new UnsupportedOperationException("HTTP method not supported: " + httpMethod);
        }

        return jsonString;
    }

    /**
     * A JSONException from any depth of the walk stops here and is logged. Values already written
     * before the failure stay in the dictionary.
     */
    protected static void processData(JSONObject jsonObject, DictionaryAccessor dictionary, boolean useCache) {
        try {
            // The top level members are written as ".Name", in the entity of the group that the
            // output accessor points to.
            processData(jsonObject, dictionary, ".", useCache);
        } catch (JSONException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    /**
     * getJSONObject throws JSONException for an element that is not an object, such as a number or
     * string in the array. That aborts the whole walk back to the entry overload, not just this
     * array.
     */
    protected static void processData(JSONArray jsonArray, DictionaryAccessor dictionary, String prefix, boolean useCache)
            throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each array element gets a 1-based index, matching the dictionary's "[1]" convention.
            // For example, prefix ".items" with three elements yields ".items[1].", ".items[2]."
            // and ".items[3]." as element prefixes.
            String path = prefix + "[" + (i + 1) + "].";
            processData(jsonArray.getJSONObject(i), dictionary, path, useCache);
        }
    }

    /**
     * For example, with prefix "." the object {"id":7,"tags":[{"n":"a"}]} writes ".id" as "7" and
     * ".tags[1].n" as "a". Names come in the order getNames returns them, so write order follows
     * the JSON library rather than the reply text.
     */
    protected static void processData(JSONObject jsonObject, DictionaryAccessor dictionary, String prefix, boolean useCache)
            throws JSONException {
        // getNames returns null for an object with no keys; an empty JSON object writes nothing.
        String[] names = JSONObject.getNames(jsonObject);
        if (names == null) {
            return;
        }
        for (String name : names){
            Object obj = jsonObject.get(name);
            if (obj instanceof JSONObject){
                // Nested objects and arrays keep their parent's path, so a value two levels down is
                // written under ".Address[1].City".
                processData((JSONObject) obj, dictionary,prefix + name + "[1].",useCache);
            }
            else if (obj instanceof JSONArray){
                // No index is added here because the array overload appends "[i]." for each
                // element itself.
                processData((JSONArray) obj, dictionary,prefix + name,useCache);
            }
            else {
                String key = prefix + name;
                // A number or boolean is written as its text, a JSON null as no value.
                Object value = obj == JSONObject.NULL ? null : obj.toString();
                try {
                    // A key with no matching dictionary item raises NameNotFoundException. It is
                    // logged at debug level and skipped, so a reply may carry fields the data
                    // model lacks without stopping the walk.
                    dictionary.setValue(key, value, useCache);
                } catch (NameNotFoundException e) {
                    LOGGER.debug(e.getMessage());
                }
            }
        }
    }

    
}
