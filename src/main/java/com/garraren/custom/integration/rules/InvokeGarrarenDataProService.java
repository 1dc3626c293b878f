package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.util.StringUtils;
import com.garraren.bnet.custom.integration.utils.CustomUtility;
import com.garraren.bnet.custom.integration.utils.URLParamEncoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Rule to invoke the REST service to push or read the application data. The
 * actual call is delegated to a REST engine.
 * 
 */
public class InvokeGarrarenDataProService extends Rule implements IRule, IErrorHandlingRule, ICustomRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(InvokeGarrarenDataProService.class);

	private static final long serialVersionUID = 1L;

	/** Rule's Class identifier. */
	public static final String CLASSNAME = "Invoke Data Pro REST Service";

	/** Descriptor attribute for the service root URI. */
	private static final String ATTR_SERVICE_ROOT_URI = "ServiceRootUri";

	/**
	 * Descriptor attribute for the relative path inside the service root URI.
	 */
	private static final String ATTR_RESOURCE_PATH = "ResourcePath";

	/** Descriptor attribute for query options. */
	private static final String ATTR_QUERY_OPTIONS = "QueryOption";

	/** Descriptor attribute for the Security http header name. */
	private static final String ATTR_SECURITY_HTTP_HEADER_NAME = "SecurityHttpHeaderName";

	/** Descriptor attribute for the Security http header value. */
	private static final String ATTR_SECURITY_HTTP_HEADER_VALUE = "SecurityHttpHeaderValue";

	/** Descriptor attribute for the accept language value. */
	private static final String ATTR_ACCEPT_LANGUAGE = "AcceptLanguage";

	/** Descriptor attribute for the Target Datastore name. */
	private static final String ATTR_TARGET_DATASTORE_GROUP = "TargetDataStore";

	/** Descriptor attribute for the Request Datastore name. */
	private static final String ATTR_REQUEST_DATASTORE_GROUP = "RequestDataStore";

	/** Descriptor attribute for the string result. */
	public static final String ATTR_STRING_RESULT = "Output";

	/** accept language header key **/
	private static final String ACCEPT_LANGUAGE_HEADER = "AcceptLanguageHeader";

	/**
	 * Descriptor attribute for the HTTP method.<br>
	 * The method can be:<br>
	 * <ul>
	 * <li>GET</li>
	 * <li>POST</li>
	 * <li>PUT</li>
	 * <li>DELETE</li>
	 * </ul>
	 */
	private static final String ATTR_HTTP_METHOD = "HttpMethod";

	/**
	 * Descriptor attribute for the REST Engine implementation
	 */
	private static final String ATTR_REST_ENGINE = "RESTEngine";

	/** Types of REST methods **/
	public static final String HTTP_METHODS = "GET|POST|PUT|DELETE";

	/**
	 * Rule constructor.
	 * 
	 * @param p_context
	 */
	public InvokeGarrarenDataProService(ContextObject p_context) {
		super(p_context);
	}

	/**
	 * Get class identifier.
	 * 
	 * @return Class identifier.
	 */
	public static String getClassIdentifier() {
		return CLASSNAME;
	}

	static {
		String lv_classname = CLASSNAME;
		// There are ten fields here, with no session token field, so lv_count must stay at 10
		// unless a field is added or removed.
		int lv_count = 10;

		String[] lv_required_attr_names = new String[lv_count];
		String[] lv_required_attr_labels = new String[lv_count];
		String[] lv_required_attr_help_text = new String[lv_count];
		String[] lv_required_attr_component_type = new String[lv_count];
		Object[] lv_required_attr_component_value = new Object[lv_count];
		boolean[] lv_required_attr_mandatory = new boolean[lv_count];
		@SuppressWarnings("rawtypes")
		Class[] lv_required_attr_entity_dependence = new Class[lv_count];
		boolean[] lv_required_attr_is_listener = new boolean[lv_count];
		String[] lv_required_attr_defaults = new String[lv_count];
		String[] lv_required_attr_tabs = new String[lv_count];
		// There is a second tab, "Security", and only the security header name and value fields
		// are placed on it.
		String[] lv_required_tabs = new String[] { "Details", "Security" };

		int lv_index = 0;

		// Field 'REST Engine'
		lv_required_attr_names[lv_index] = ATTR_REST_ENGINE;
		lv_required_attr_labels[lv_index] = "REST Engine";
		lv_required_attr_help_text[lv_index] = "REST Client Implementation";
		lv_required_attr_component_type[lv_index] = "javax.swing.JLabel";
		// This rule's engine label is "REST with XML", so evaluate asks the factory for a
		// different engine than the API-domain rule does.
		lv_required_attr_component_value[lv_index] = "REST with XML";
		lv_required_attr_mandatory[lv_index] = true; // mandatory
		lv_required_attr_defaults[lv_index] = "REST with XML";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0];
		lv_index++;

		// Field 'Http Method'
		lv_required_attr_names[lv_index] = ATTR_HTTP_METHOD;
		lv_required_attr_labels[lv_index] = "Http Method";
		lv_required_attr_help_text[lv_index] = "The HTTP method : 'GET,POST";
		lv_required_attr_component_type[lv_index] = "javax.swing.JComboBox";
		lv_required_attr_component_value[lv_index] = HTTP_METHODS; // needed to
																	// populate
																	// the
																	// combo
		lv_required_attr_mandatory[lv_index] = true; // mandatory
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0];
		lv_index++;

		// Field 'Service Root Uri'
		lv_required_attr_names[lv_index] = ATTR_SERVICE_ROOT_URI;
		lv_required_attr_labels[lv_index] = "Service Root URI";
		lv_required_attr_help_text[lv_index] = "The Service Root URI, example: 'http://host:port/ResourceRoot";
		lv_required_attr_component_type[lv_index] = "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES";
		lv_required_attr_component_value[lv_index] = "ALL_CHARS";
		lv_required_attr_mandatory[lv_index] = true; // mandatory
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0];
		lv_index++;

		// Field 'Resource Path'
		lv_required_attr_names[lv_index] = ATTR_RESOURCE_PATH;
		lv_required_attr_labels[lv_index] = "Resource Path";
		lv_required_attr_help_text[lv_index] = "The Resource path, example: 'account('1')/currency'";
		lv_required_attr_component_type[lv_index] = "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES";
		lv_required_attr_component_value[lv_index] = "ALL_CHARS";
		lv_required_attr_mandatory[lv_index] = true; // mandatory
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0];
		lv_index++;

		// Field 'Query options'
		lv_required_attr_names[lv_index] = ATTR_QUERY_OPTIONS;
		lv_required_attr_labels[lv_index] = "Query options";
		lv_required_attr_help_text[lv_index] = "The Query options, if provided";
		lv_required_attr_component_type[lv_index] = "com.acquire.intelligentforms.ide.dialogs.RichTextField";
		lv_required_attr_component_value[lv_index] = "ALL_CHARS";
		lv_required_attr_mandatory[lv_index] = false; // optional
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0];
		lv_index++;

		// Field 'Security Http Header Name'
		lv_required_attr_names[lv_index] = ATTR_SECURITY_HTTP_HEADER_NAME;
		lv_required_attr_labels[lv_index] = "Security HTTP Header Name";
		lv_required_attr_help_text[lv_index] = "The HTTP Header to use, usually: 'Authorization'";
		lv_required_attr_component_type[lv_index] = "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES";
		lv_required_attr_component_value[lv_index] = "ALL_CHARS";
		lv_required_attr_mandatory[lv_index] = false; // optional
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[1]; // "Security";
		lv_index++;

		// Field 'Security Http Header Value'
		lv_required_attr_names[lv_index] = ATTR_SECURITY_HTTP_HEADER_VALUE;
		lv_required_attr_labels[lv_index] = "Security HTTP Header Value";
		lv_required_attr_help_text[lv_index] = "The datastore property containing the HTTP security value";
		lv_required_attr_component_type[lv_index] = "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES";
		lv_required_attr_component_value[lv_index] = "ALL_CHARS";
		lv_required_attr_mandatory[lv_index] = false; // optional
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[1]; // "Security";
		lv_index++;

		// Field 'Accept Language Header Value'
		lv_required_attr_names[lv_index] = ATTR_ACCEPT_LANGUAGE;
		lv_required_attr_labels[lv_index] = "Accept-Language HTTP Header Value";
		lv_required_attr_help_text[lv_index] = "Comma separated list of accepted languages";
		lv_required_attr_component_type[lv_index] = "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES";
		lv_required_attr_component_value[lv_index] = "ALL_CHARS";
		lv_required_attr_mandatory[lv_index] = false; // optional
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0];
		lv_index++;

		// Field 'Request Data Store Group'
		lv_required_attr_names[lv_index] = ATTR_REQUEST_DATASTORE_GROUP;
		lv_required_attr_labels[lv_index] = "Request Data Group";
		lv_required_attr_help_text[lv_index] = "The DataStrore group for the Request Entity";
		// This component is used to show a selection of intelligent forms properties
		lv_required_attr_component_type[lv_index] = "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser";
		lv_required_attr_component_value[lv_index] = "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.PropertyGroup";
		lv_required_attr_mandatory[lv_index] = false; // optional
		lv_required_attr_entity_dependence[lv_index] = PropertyGroup.class;
		lv_required_attr_is_listener[lv_index] = false;
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0]; // "Details"
		lv_index++;

		// Field 'Target Data Store Group'
		lv_required_attr_names[lv_index] = ATTR_TARGET_DATASTORE_GROUP;
		lv_required_attr_labels[lv_index] = "Target Data Group";
		lv_required_attr_help_text[lv_index] = "The DataStore group that will receive data";
		// This component is used to show a selection of intelligent forms properties
		lv_required_attr_component_type[lv_index] = "com.acquire.intelligentforms.ide.dictionaryeditor.PropertyChooser";
		lv_required_attr_component_value[lv_index] = "Data Item Chooser|-1|true|false|com.acquire.intelligentforms.entities.PropertyGroup";
		lv_required_attr_mandatory[lv_index] = true; // mandatory
		lv_required_attr_entity_dependence[lv_index] = PropertyGroup.class;
		lv_required_attr_is_listener[lv_index] = false;
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0]; // "Details"
		lv_index++;

		setRequiredAttributesNames(lv_classname, lv_required_attr_names);
		setRequiredAttributesLabel(lv_classname, lv_required_attr_labels);
		setRequiredAttributesHelpText(lv_classname, lv_required_attr_help_text);
		setRequiredAttributesComponentType(lv_classname, lv_required_attr_component_type);
		setRequiredAttributesComponentValue(lv_classname, lv_required_attr_component_value);
		setRequiredAttributesManadatory(lv_classname, lv_required_attr_mandatory);
		setRequiredAttributesEntityDependence(lv_classname, lv_required_attr_entity_dependence);
		setRequiredAttributesListener(lv_classname, lv_required_attr_is_listener);
		setRequiredAttributesDefaultValues(lv_classname, lv_required_attr_defaults);
		setRequiredAttributesTab(lv_classname, lv_required_attr_tabs);
		setRequiredTabNames(lv_classname, lv_required_tabs);

		String helpFile = "unknown.htm";
		// Setting the help file
		setHelpFile(CLASSNAME, helpFile);
	}// static ends

	/**
	 * Invokes the configured REST service through the selected REST engine.
	 */
	@Override
	public int evaluate(FormSession p_formSession) throws Exception {
		long evaluationStartTime = System.currentTimeMillis();

		// We get Service Root Uri
		String serviceRootURI = (String) getAttribute(ATTR_SERVICE_ROOT_URI);
		serviceRootURI = checkForSubstitution(serviceRootURI, p_formSession, false);
		// A missing trailing slash is added so that the root and the resource path always join
		// with exactly one separator.
		if (!serviceRootURI.endsWith("/")) {
			serviceRootURI = serviceRootURI + "/";
		}

		// We get the resource path
		String resourcePath = (String) getAttribute(ATTR_RESOURCE_PATH);
		resourcePath = checkForSubstitution(resourcePath, p_formSession, false);
		resourcePath = resourcePath.replaceAll("\n", "").trim();

		// We encode the URL
		resourcePath = URLParamEncoder.encode(resourcePath);

		// We get the query options
		String queryOptions = (String) getAttribute(ATTR_QUERY_OPTIONS);
		if (queryOptions != null && queryOptions.trim().length() > 0) {
			queryOptions = checkForSubstitution(queryOptions, p_formSession, false);
			// A literal "%24" is turned back into "$" before encoding, so a query option such as
			// "$top=5" is encoded once and not twice.
			queryOptions = queryOptions.replace("%24", "$");

			// We need to encode URL
			queryOptions = URLParamEncoder.encode(queryOptions);
		}

		// We get the Security Http Header Name
		String httpHeaderName = (String) getAttribute(ATTR_SECURITY_HTTP_HEADER_NAME);
		httpHeaderName = checkForSubstitution(httpHeaderName, p_formSession, false);

		String httpHeaderValue = (String) getAttribute(ATTR_SECURITY_HTTP_HEADER_VALUE);
		httpHeaderValue = checkForSubstitution(httpHeaderValue, p_formSession, false);

		// Getting the HTTP method
		String httpMethod = (String) getAttribute(ATTR_HTTP_METHOD);
		httpMethod = httpMethod.trim(); // remove white spaces
		httpMethod = checkForSubstitution(httpMethod, p_formSession, false);

		// Building http request headers
		Properties httpHeaders = new Properties();
		// Credentials are passed to the engine as the "user" and "password" properties, and only
		// when both values are non-null. No session token is sent by this rule.
		if ((httpHeaderName != null) && (httpHeaderValue != null)) {
			httpHeaders.setProperty("user", httpHeaderName);
			httpHeaders.setProperty("password", httpHeaderValue);
		}
		String acceptLanguage = (String) getAttribute(ATTR_ACCEPT_LANGUAGE);
		acceptLanguage = checkForSubstitution(acceptLanguage, p_formSession, false);
		if ((acceptLanguage != null) && (acceptLanguage.trim().length() > 0)) {
			httpHeaders.setProperty(ACCEPT_LANGUAGE_HEADER, acceptLanguage);
		}

		// We get the target datastore
		String targetGroupName = (String) getAttribute(ATTR_TARGET_DATASTORE_GROUP);
		// A trailing index is removed, so "Account[3]" becomes "Account". This assumes a "[" is
		// present whenever the value ends in "]".
		if (targetGroupName.endsWith("]")) {
			targetGroupName = targetGroupName.substring(0, targetGroupName.lastIndexOf("["));
		}
		// We get the Request data group names
		final List<?> requestDataGroupList = StringUtils
				.splitList((String) getAttribute(ATTR_REQUEST_DATASTORE_GROUP), ",", true);
		// An empty request group list is turned into null before it reaches engine.create.
		final List<?> requestDataGroups = requestDataGroupList != null && requestDataGroupList.size() == 0
				? null
				: requestDataGroupList;

		// Create the accessors to read data from form session and write data
		// into form session
		DictionaryAccessor input = new ConnectDictionaryAccessor(p_formSession, targetGroupName + "[1]."
				+ InteractiveEntityDictionaryAccessor.CURRENT_ENTITY_GROUP
				+ "[1]");
		DictionaryAccessor output = new InteractiveEntityDictionaryAccessor(p_formSession, targetGroupName);

		// We build the URL
		String serviceURI = CustomUtility.buildURI(serviceRootURI, resourcePath, queryOptions);

		// We get the REST Engine implementation
		String engineType = (String) getAttribute(ATTR_REST_ENGINE);
		RESTEngine engine = RESTEngineFactory.getRESTEngine(engineType);

		try {
			// Methods other than GET or POST make no call and throw. There is no catch
			// here, so engine exceptions propagate unchanged and are not wrapped in a
			// RuleException.
			if (httpMethod.equalsIgnoreCase("GET")) {
				// We read the service
				engine.read(p_formSession, this, httpHeaders, serviceURI, output);
			} else if (httpMethod.equalsIgnoreCase("POST")) {
				// We write to the service
				engine.create(p_formSession, this, httpHeaders, serviceURI, requestDataGroups, input, output);
			} else {
				throw new UnsupportedOperationException("HTTP method not supported: " + httpMethod);
			}

		} finally {
			// The elapsed time is logged on both the success path and the failure path.
			LOGGER.debug(
					"Total duration (service + processing): " + (System.currentTimeMillis() - evaluationStartTime));
		}
		return 1;

	}

	/**
	 * Sends the request directly with a fresh default client and returns the response body.
	 * Failures are logged and yield null or the last body read, rather than being thrown.
	 * queryOptions, input and output are not read here.
	 */
	public String executeHttpRequest(FormSession p_formSession, String requestUri, String queryOptions,
			ArrayList<NameValuePair> nvps, String httpMethod, DictionaryAccessor input, DictionaryAccessor output)
			throws UnsupportedEncodingException, IOException, ClientProtocolException {

		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpResponse response = null;

		String jsonString = null;

		// Create a http GET request
		if (httpMethod.equalsIgnoreCase("GET")) {
			// nvps are ignored on this path.
			HttpGet httpGetRequest = new HttpGet(requestUri);

			httpGetRequest.addHeader("Accept", "application/xml");
			// The GET always sends a fixed token header of "0", whatever token the session holds.
			httpGetRequest.setHeader("token", "0");

			try {

				// Execute the request and store the response to the HttpResponse
				// object returned
				response = httpclient.execute(httpGetRequest);
				// convert response to string

				HttpEntity responseEntity = response.getEntity();

				// The body is read before the null check on the entity. That check therefore
				// guards only the JSON parsing step.
				jsonString = EntityUtils.toString(responseEntity);
				p_formSession.outputDebugMessage(jsonString, 4);

				// now validate the response body
				if (responseEntity != null) {
					try {
						// The body is returned only if it parses as a JSON object, even though the
						// request asks for XML. When parsing fails, the error is logged and the
						// unparsed body is still returned at the end.
						JSONTokener tokener = new JSONTokener(jsonString);

						// Parsing it to check that it is valid JSON
						@SuppressWarnings("unused")
						JSONObject jsonObject = new JSONObject(tokener);

						return jsonString; // return output.
					} catch (Exception e) {
						LOGGER.error(e.getMessage(), e);
					} finally {
						// Close the connection and release all resources
						// including connection to the connection pool
						httpclient.close();
					}
				}
			} catch (Exception exp) {
				LOGGER.error(exp.getMessage(), exp);
			}
			// This is reached when the entity is null or parsing failed; the result may be null.
			httpclient.close();
			return jsonString;
		} else if (httpMethod.equalsIgnoreCase("POST")) {

			HttpPost httpPost = new HttpPost(requestUri);// service Uri

			httpPost.addHeader("Accept", "application/xml");

			// Added headers for /session/ Api.
			if (requestUri.contains("session")) {
				httpPost.setHeader("platform", "postman");
				httpPost.setHeader("channel", "<channel-id>");
				httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			}

			// Form parameters of the request
			httpPost.setEntity(new UrlEncodedFormEntity(nvps));

			try {

				// Execute the request and store the response to the
				// HttpResponse object returned
				response = httpclient.execute(httpPost);

				HttpEntity responseEntity = response.getEntity();

				try {
					// For POST the body is returned without any JSON check. A failure to read it
					// leaves the result null.
					jsonString = EntityUtils.toString(responseEntity);
					p_formSession.outputDebugMessage(jsonString, 4);

				} catch (Exception e) {
					LOGGER.error("Unable to parse the response");

				}

			}

			catch (Exception exp) {
				LOGGER.error(exp.getMessage(), exp);
			}

		}
		httpclient.close();
		return jsonString;

	}
}
