package com.garraren.custom.integration.rules;

import com.acquire.intelligentforms.ContextObject;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.entities.PropertyGroup;
import com.acquire.intelligentforms.rules.ICustomRule;
import com.acquire.intelligentforms.rules.IErrorHandlingRule;
import com.acquire.intelligentforms.rules.IRule;
import com.acquire.intelligentforms.rules.Rule;
import com.acquire.intelligentforms.rules.RuleException;
import com.acquire.util.StringUtils;
import com.garraren.bnet.custom.integration.utils.CustomUtility;
import com.garraren.bnet.custom.integration.utils.URLParamEncoder;

import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Rule to invoke the REST service to push or read the application data. The
 * actual call is delegated to a REST engine.
 * 
 */
public class InvokeGarrarenAPIDomainService extends Rule implements IRule, IErrorHandlingRule, ICustomRule {

	private static final Logger LOGGER = LoggerFactory.getLogger(InvokeGarrarenAPIDomainService.class);

	private static final long serialVersionUID = 1L;

	/** Rule's Class identifier. */
	public static final String CLASSNAME = "Invoke Garraren APi-Domain REST Service";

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

	/** Descriptor attribute for the session token. */
	private static final String ATTR_SECURITY_SESSION_TOKEN = "SecuritySessionToken";

	/**
	 * Rule constructor.
	 * 
	 * @param p_context
	 */
	public InvokeGarrarenAPIDomainService(ContextObject p_context) {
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
		// lv_count must equal the number of fields filled in below. An extra field overflows the
		// arrays; a missing one leaves null entries that are still registered.
		int lv_count = 11;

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
		String[] lv_required_tabs = new String[] { "Details" };

		int lv_index = 0;

		// Field 'REST Engine'
		lv_required_attr_names[lv_index] = ATTR_REST_ENGINE;
		lv_required_attr_labels[lv_index] = "REST Engine";
		lv_required_attr_help_text[lv_index] = "REST Client Implementation";
		lv_required_attr_component_type[lv_index] = "javax.swing.JLabel";
		lv_required_attr_component_value[lv_index] = "REST with JSON";
		lv_required_attr_mandatory[lv_index] = true; // mandatory
		lv_required_attr_defaults[lv_index] = "REST with JSON";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0];
		lv_index++;

		// Field 'Http Method'
		lv_required_attr_names[lv_index] = ATTR_HTTP_METHOD;
		lv_required_attr_labels[lv_index] = "Http Method";
		lv_required_attr_help_text[lv_index] = "The HTTP method : 'GET,POST";
		lv_required_attr_component_type[lv_index] = "javax.swing.JComboBox";
		// The pipe-separated list fills the combo choices, and the value picked is later compared
		// with equalsIgnoreCase.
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
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0];
		lv_index++;

		// Field 'Security Http Header Value'
		lv_required_attr_names[lv_index] = ATTR_SECURITY_HTTP_HEADER_VALUE;
		lv_required_attr_labels[lv_index] = "Security HTTP Header Value";
		lv_required_attr_help_text[lv_index] = "The datastore property containing the HTTP security value";
		lv_required_attr_component_type[lv_index] = "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES";
		lv_required_attr_component_value[lv_index] = "ALL_CHARS";
		lv_required_attr_mandatory[lv_index] = false; // optional
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0];
		lv_index++;

		// Field 'Session Token'
		lv_required_attr_names[lv_index] = ATTR_SECURITY_SESSION_TOKEN;
		lv_required_attr_labels[lv_index] = "Session Token";
		lv_required_attr_help_text[lv_index] = "Active Session Token to retrieve the data";
		lv_required_attr_component_type[lv_index] = "com.acquire.intelligentforms.ide.dialogs.RichTextField|MULTI_RICH_VALUES";
		lv_required_attr_component_value[lv_index] = "ALL_CHARS";
		lv_required_attr_mandatory[lv_index] = false; // optional
		lv_required_attr_defaults[lv_index] = "";
		lv_required_attr_tabs[lv_index] = lv_required_tabs[0];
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
		// Both group choosers use the same chooser settings and are tied to PropertyGroup through
		// the entity dependence entry.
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

		// All the parallel arrays are registered under CLASSNAME and are matched by index, so each
		// field must hold the same position in every array.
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
		if (!serviceRootURI.endsWith("/")) {
			serviceRootURI = serviceRootURI + "/";
		}

		// We get the resource path
		String resourcePath = (String) getAttribute(ATTR_RESOURCE_PATH);
		resourcePath = checkForSubstitution(resourcePath, p_formSession, false);
		// Line breaks left in the rich text field are dropped and outer spaces trimmed before
		// encoding, so they never reach the URL as encoded characters.
		resourcePath = resourcePath.replaceAll("\n", "").trim();

		// We encode the URL
		resourcePath = URLParamEncoder.encode(resourcePath);

		// We get the query options
		String queryOptions = (String) getAttribute(ATTR_QUERY_OPTIONS);
		// Query options are optional: when null or blank they skip substitution and encoding and
		// are handed on to buildURI unchanged.
		if (queryOptions != null && queryOptions.trim().length() > 0) {
			queryOptions = checkForSubstitution(queryOptions, p_formSession, false);
			// Any "%24" left after substitution is turned back into a literal "$" before the whole
			// string is encoded, so "%24filter=x" becomes "$filter=x" first and is then encoded
			// only once.
			queryOptions = queryOptions.replace("%24", "$");

			// We need to encode URL
			queryOptions = URLParamEncoder.encode(queryOptions);
		}

		// We get the Security Http Header Name
		String httpHeaderName = (String) getAttribute(ATTR_SECURITY_HTTP_HEADER_NAME);
		httpHeaderName = checkForSubstitution(httpHeaderName, p_formSession, false);

		String httpHeaderValue = (String) getAttribute(ATTR_SECURITY_HTTP_HEADER_VALUE);
		httpHeaderValue = checkForSubstitution(httpHeaderValue, p_formSession, false);

		String sessionToken = (String) getAttribute(ATTR_SECURITY_SESSION_TOKEN);
		sessionToken = checkForSubstitution(sessionToken, p_formSession, false);

		// Getting the HTTP method
		String httpMethod = (String) getAttribute(ATTR_HTTP_METHOD);
		// The method is trimmed before substitution, so spaces produced by a substituted value are
		// kept. It must be non-null; a null here throws before the service is called.
		httpMethod = httpMethod.trim(); // remove white spaces
		httpMethod = checkForSubstitution(httpMethod, p_formSession, false);

		// Building http request headers
		Properties httpHeaders = new Properties();
		// The security pair goes into the engine's properties as "user" and "password", not as a
		// header literally named after the configured header name. It is added only when both
		// parts are non-null; an empty string still counts as present.
		if ((httpHeaderName != null) && (httpHeaderValue != null)) {
			httpHeaders.setProperty("user", httpHeaderName);
			httpHeaders.setProperty("password", httpHeaderValue);
		}

		// The token is added whenever substitution returns non-null, even when that value is an
		// empty string.
		if (sessionToken != null) {
			httpHeaders.setProperty("token", sessionToken);
		}
		String acceptLanguage = (String) getAttribute(ATTR_ACCEPT_LANGUAGE);
		acceptLanguage = checkForSubstitution(acceptLanguage, p_formSession, false);
		// Accept-Language is added only when it is non-blank, under the key ACCEPT_LANGUAGE_HEADER
		// rather than the HTTP header name itself.
		if ((acceptLanguage != null) && (acceptLanguage.trim().length() > 0)) {
			httpHeaders.setProperty(ACCEPT_LANGUAGE_HEADER, acceptLanguage);
		}

		// We get the target datastore
		String targetGroupName = (String) getAttribute(ATTR_TARGET_DATASTORE_GROUP);
		// A chooser value ending in an index such as "Customer[2]" is cut back to "Customer" by
		// removing everything from the last "[". A value that ends in "]" but holds no "[" would
		// make substring throw.
		if (targetGroupName.endsWith("]")) {
			targetGroupName = targetGroupName.substring(0, targetGroupName.lastIndexOf("["));
		}
		// We get the Request data group names
		final List<?> requestDataGroupList = StringUtils
				.splitList((String) getAttribute(ATTR_REQUEST_DATASTORE_GROUP), ",", true);
		// An empty request group list is passed to the engine as null, so the engine sees only
		// null or a non-empty list. A null list from splitList stays null.
		final List<?> requestDataGroups = requestDataGroupList != null && requestDataGroupList.size() == 0
				? null
				: requestDataGroupList;

		// Create the accessors to read data from form session and write data
		// into form session
		// The input accessor always reads the first instance of the target group and of its
		// current entity group, for example "Customer[1].<CURRENT_ENTITY_GROUP>[1]". The output
		// accessor gets the bare group name.
		DictionaryAccessor input = new ConnectDictionaryAccessor(p_formSession, targetGroupName + "[1]."
				+ InteractiveEntityDictionaryAccessor.CURRENT_ENTITY_GROUP
				+ "[1]");
		DictionaryAccessor output = new InteractiveEntityDictionaryAccessor(p_formSession, targetGroupName);

		// We build the URL
		String serviceURI = CustomUtility.buildURI(serviceRootURI, resourcePath, queryOptions);

		// We get the REST Engine implementation
		String engineType = (String) getAttribute(ATTR_REST_ENGINE);
		// The engine is looked up by the value stored in the REST Engine attribute, which is the
		// fixed label text set in the static block.
		RESTEngine engine = RESTEngineFactory.getRESTEngine(engineType);

		try {
			// Only GET and POST are dispatched. PUT or DELETE, though offered in the combo, make no
			// call and throw.
			if (httpMethod.equalsIgnoreCase("GET")) {
				// We read the service
				engine.read(p_formSession, this, httpHeaders, serviceURI, output);
			} else if (httpMethod.equalsIgnoreCase("POST")) {
				// We write to the service
				engine.create(p_formSession, this, httpHeaders, serviceURI, requestDataGroups, input, output);
			} else {
				throw new UnsupportedOperationException("HTTP method not supported: " + httpMethod);
			}

		} catch (Exception exception) {
			// Engine failures are logged and rethrown as a RuleException carrying this rule, so
			// the form's error handling sees the original message.
			LOGGER.error(exception.getMessage(), exception);
			throw new RuleException(this, exception, exception.getMessage());

		} finally {
			// The duration is logged whether the call succeeds or fails, and it also covers the
			// time spent building the request.
			LOGGER.debug("Total duration (service + processing): " + (System.currentTimeMillis() - evaluationStartTime));
		}
		return 1;

	}
}
