/*
 * Exercises InvokeRESTService2, InvokeGarrarenAPIDomainService, InvokeGarrarenDataProService,
 * RESTEngineFactory and URLParamEncoder against one HTTP server started on a free loopback port
 * for the whole class. A test first stores an answer at a path with a PUT through http, then runs
 * a form whose rule reads from or posts to that path. A later GET through http returns what was
 * last stored or posted there, which lets a test see the body a rule sent.
 */
package com.garraren.custom.integration.rules;

import static com.garraren.custom.integration.rules.Forms.run;
import static com.garraren.custom.integration.rules.Forms.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.acquire.intelligentforms.FormContext;
import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.rules.RuleException;
import com.garraren.bnet.custom.integration.utils.URLParamEncoder;
import com.temenosconnect.rule.impl.json.CustomRESTWithJSONEngine;
import com.temenosconnect.rule.impl.xml.CustomRESTWithXMLEngine;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import standin.ServiceServer;

/**
 * Runs the REST rules against the stand-in session and REST server on loopback.
 */
public class RestRulesTest {

    /**
     * Covers each branch of the JSON writer: a member not defined in the dictionary, an empty
     * object, a number, a boolean, a null, a nested object and an array of objects.
     */
    private static final String CUSTOMER_JSON = "{\"Extra\":\"x\",\"Empty\":{},\"Name\":\"Ann\",\"Age\":30,\"Vip\":true,\"Nick\":null,\"Address\":{\"City\":\"Lima\"},\"Accounts\":[{\"Id\":\"1\"},{\"Id\":\"2\"}]}";
    /**
     * The same customer in XML; the repeated Accounts elements become instances 1 and 2.
     */
    private static final String CUSTOMER_XML = "<Entity><Name>Ann</Name><Address><City>Lima</City></Address><Accounts><Id>1</Id></Accounts><Accounts><Id>2</Id></Accounts></Entity>";
    /**
     * Nick is seeded with "Old" so the JSON null can be seen clearing it.
     */
    private static final String[] CUSTOMER_ITEMS = { "item.Customer.Output=", "item.Customer.Entity.Name=",
	    "item.Customer.Entity.Age=", "item.Customer.Entity.Vip=", "item.Customer.Entity.Nick=Old",
	    "item.Customer.Entity.Address.City=", "item.Customer.Entity.Accounts.Id=" };

    private static HttpServer server;
    private static String root;

    @BeforeClass
    public static void startServer() throws Exception {
	server = ServiceServer.start(0);
	root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterClass
    public static void stopServer() {
	server.stop(0);
    }

    /**
     * A null body means GET, which returns what the server holds; otherwise the body is stored
     * with a PUT under the given content type.
     */
    private static String http(String path, String contentType, String body) throws Exception {
	CloseableHttpClient client = HttpClients.createDefault();
	try {
	    if (body == null) {
		return EntityUtils.toString(client.execute(new HttpGet(root + path)).getEntity());
	    }
	    HttpPut put = new HttpPut(root + path);
	    put.setEntity(new StringEntity(body, ContentType.create(contentType)));
	    return EntityUtils.toString(client.execute(put).getEntity());
	} finally {
	    client.close();
	}
    }

    /**
     * Returns a new array with lines first, followed by items.
     */
    private static String[] with(String[] items, String... lines) {
	String[] all = java.util.Arrays.copyOf(lines, lines.length + items.length);
	System.arraycopy(items, 0, all, lines.length, items.length);
	return all;
    }

    private static void assertCustomerFilled(FormSession session) {
	assertEquals("Ann", value(session, "Customer[1].Entity[1].Name"));
	assertEquals("Lima", value(session, "Customer[1].Entity[1].Address[1].City"));
	assertEquals("1", value(session, "Customer[1].Entity[1].Accounts[1].Id"));
	assertEquals("2", value(session, "Customer[1].Entity[1].Accounts[2].Id"));
    }

    @Test
    public void invokeRestServiceGetMapsTheBodyIntoTheEntity() throws Exception {
	http("api/customers/1", "application/json", CUSTOMER_JSON);
	// ${Customer.Id} resolves to the seeded 1, so the rule reads the path stored just before, and
	// Output receives the raw answer body.
	FormSession session = run(with(CUSTOMER_ITEMS, "rule=" + InvokeRESTService2.class.getName(),
		"attribute.HttpMethod=GET", "attribute.ServiceRootUri=" + root + "api",
		"attribute.ResourcePath=customers/${Customer.Id}", "attribute.QueryOption=$top=5",
		"attribute.TargetDataStore=Customer[1]", "attribute.Output=Customer.Output", "item.Customer.Id=1"));
	assertEquals(CUSTOMER_JSON, value(session, "Customer.Output"));
	assertCustomerFilled(session);
	// Numbers and booleans arrive as text, and the null clears the seeded "Old".
	assertEquals("30", value(session, "Customer[1].Entity[1].Age"));
	assertEquals("true", value(session, "Customer[1].Entity[1].Vip"));
	assertNull(value(session, "Customer[1].Entity[1].Nick"));
    }

    @Test
    public void invokeRestServiceGetSendsTheHeadersAndFailsWhenUnreachable() throws Exception {
	final Headers[] received = new Headers[1];
	// A separate server records the request headers, so the test can check what the rule actually
	// sent.
	HttpServer capture = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
	capture.createContext("/", exchange -> {
	    received[0] = exchange.getRequestHeaders();
	    exchange.sendResponseHeaders(200, 2);
	    exchange.getResponseBody().write("{}".getBytes());
	    exchange.close();
	});
	capture.start();
	String[] form = { "rule=" + InvokeRESTService2.class.getName(), "attribute.HttpMethod=GET",
		"attribute.ServiceRootUri=http://127.0.0.1:" + capture.getAddress().getPort() + "/api", "attribute.ResourcePath=customers/1",
		"attribute.SecurityHttpHeaderName=Authorization", "attribute.SecurityHttpHeaderValue=Bearer ${Customer.Id}",
		"attribute.AcceptLanguage=es", "attribute.TargetDataStore=Customer", "attribute.Output=Customer.Output",
		"item.Customer.Output=", "item.Customer.Id=7" };
	try {
	    assertEquals("{}", value(run(form), "Customer.Output"));
	} finally {
	    capture.stop(0);
	}
	assertEquals("Bearer 7", received[0].getFirst("Authorization"));
	assertEquals("es", received[0].getFirst("Accept-Language"));
	// The capture server is stopped by now, so the refused connection must surface as an
	// IOException.
	try {
	    run(form);
	    fail();
	} catch (IOException expected) {
	}
    }

    /**
     * The header name resolves from ${Login.User} to "ann" and the value is the password. The
     * server answers with user and token, or with an error member when the password is empty.
     */
    private static Object login(String password) throws Exception {
	return value(run("rule=" + InvokeRESTService2.class.getName(), "attribute.HttpMethod=POST",
		"attribute.ServiceRootUri=" + root + "security_service", "attribute.ResourcePath=session",
		"attribute.SecurityHttpHeaderName=${Login.User}", "attribute.SecurityHttpHeaderValue=" + password,
		"attribute.TargetDataStore=Login", "attribute.Output=Login.Answer", "item.Login.User=ann",
		"item.Login.Answer="), "Login.Answer");
    }

    @Test
    public void invokeRestServicePostSignsIn() throws Exception {
	JSONObject answer = new JSONObject((String) login("secret"));
	assertEquals("ann", answer.getString("user"));
	assertTrue(answer.getString("token").length() > 0);
	assertTrue(new JSONObject((String) login("")).has("error"));
    }

    @Test
    public void dataProDirectRequestGetsAndSignsIn() throws Exception {
	http("datapro/direct", "application/xml", CUSTOMER_XML);
	FormSession session = new FormSession(new FormContext());
	InvokeGarrarenDataProService rule = new InvokeGarrarenDataProService(session.getFormContext());
	// executeHttpRequest returns the GET body verbatim, and with form fields user and password a
	// POST signs in.
	assertEquals(CUSTOMER_XML, rule.executeHttpRequest(session, root + "datapro/direct", null, null, "GET", null, null));
	ArrayList<NameValuePair> fields = new ArrayList<NameValuePair>();
	fields.add(new BasicNameValuePair("user", "ann"));
	fields.add(new BasicNameValuePair("password", "secret"));
	String answer = rule.executeHttpRequest(session, root + "security_service/session", null, fields, "POST", null, null);
	assertEquals("ann", new JSONObject(answer).getString("user"));
    }

    /**
     * Every call carries the same credentials, language and Customer target; the extra lines go
     * before the customer items.
     */
    private static FormSession invoke(Class<?> rule, String method, String path, String... more) throws Exception {
	return run(with(with(CUSTOMER_ITEMS, more), "rule=" + rule.getName(), "attribute.HttpMethod=" + method,
		"attribute.ServiceRootUri=" + root, "attribute.ResourcePath=" + path, "attribute.TargetDataStore=Customer",
		"attribute.SecurityHttpHeaderName=ann", "attribute.SecurityHttpHeaderValue=secret", "attribute.AcceptLanguage=es"));
    }

    private static final String[] REQUEST = { "attribute.RequestDataStore=Customer.Entity.Request",
	    "item.Customer.Entity.Request.Amount=10", "item.Customer.Entity.Request.Currency=USD" };

    @Test
    public void apiDomainServiceReadsAndSendsJson() throws Exception {
	http("api/customers/2", "application/json", CUSTOMER_JSON);
	assertCustomerFilled(invoke(InvokeGarrarenAPIDomainService.class, "GET", "api/customers/2"));

	FormSession session = invoke(InvokeGarrarenAPIDomainService.class, "POST", "api/transfers", REQUEST);
	// The posted body is the JSON of the Request group alone, with values as text, and the answer
	// is written back into Request[1].
	assertEquals("{\"Request\":{\"Amount\":\"10\",\"Currency\":\"USD\"}}", http("api/transfers", null, null));
	assertEquals("USD", value(session, "Customer[1].Entity[1].Request[1].Currency"));

	// Without RequestDataStore the entity's own items, such as Nick, travel beside its Request
	// group.
	invoke(InvokeGarrarenAPIDomainService.class, "POST", "api/entities", "item.Customer.Entity.Request.Amount=10");
	JSONObject sent = new JSONObject(http("api/entities", null, null));
	assertEquals("Old", sent.getString("Nick"));
	assertEquals("10", sent.getJSONObject("Request").getString("Amount"));
    }

    @Test
    public void apiDomainServiceTurnsAnErrorStatusIntoRuleException() throws Exception {
	try {
	    // A 404 for an unknown path becomes a RuleException naming the status, and a PUT with this
	    // rule becomes a RuleException naming the method.
	    invoke(InvokeGarrarenAPIDomainService.class, "GET", "api/nothing");
	    fail();
	} catch (RuleException e) {
	    assertTrue(e.getMessage(), e.getMessage().contains("404"));
	}
	try {
	    invoke(InvokeGarrarenAPIDomainService.class, "PUT", "api/customers/3");
	    fail();
	} catch (RuleException e) {
	    assertTrue(e.getMessage(), e.getMessage().contains("PUT"));
	}
    }

    @Test
    public void methodsThatSendNothingThrow() throws Exception {
	// Each of these rule, method and path combinations must throw UnsupportedOperationException,
	// whereas the API domain service wraps a PUT in a RuleException.
	String[][] calls = { { "DELETE", "datapro/customers/1" }, { "PUT", "api/customers/1" }, { "POST", "api/customers/1" } };
	for (String[] call : calls) {
	    try {
		invoke(call[0].equals("DELETE") ? InvokeGarrarenDataProService.class : InvokeRESTService2.class, call[0], call[1]);
		fail(call[0]);
	    } catch (UnsupportedOperationException expected) {
	    }
	}
    }

    @Test
    public void dataProServiceReadsAndSendsXml() throws Exception {
	http("datapro/customers/1", "application/xml", CUSTOMER_XML);
	assertCustomerFilled(invoke(InvokeGarrarenDataProService.class, "GET", "datapro/customers/1"));

	FormSession session = invoke(InvokeGarrarenDataProService.class, "POST", "datapro/transfers", REQUEST);
	// Only the end is compared because the serialised XML can start with a declaration.
	assertTrue(http("datapro/transfers", null, null).endsWith("<Entity><Request><Amount>10</Amount><Currency>USD</Currency></Request></Entity>"));
	assertEquals("10", value(session, "Customer[1].Entity[1].Request[1].Amount"));
    }

    @Test
    public void engineFactoryGivesJsonForBlankAndRejectsUnknown() {
	// A blank name gives the JSON engine, "REST with XML" the XML engine, and an unknown name an
	// IllegalArgumentException.
	assertTrue(RESTEngineFactory.getRESTEngine(" ") instanceof CustomRESTWithJSONEngine);
	assertTrue(RESTEngineFactory.getRESTEngine("REST with XML") instanceof CustomRESTWithXMLEngine);
	try {
	    RESTEngineFactory.getRESTEngine("REST with YAML");
	    fail();
	} catch (IllegalArgumentException expected) {
	}
    }

    @Test
    public void urlParamEncoderKeepsTheUriStructure() {
	// "$" and the spaces are percent-encoded while "=", "&" and the quotes stay, so the query
	// keeps its structure.
	assertEquals("%24filter=Name%20eq%20'Ann'&%24top=5", URLParamEncoder.encode("$filter=Name eq 'Ann'&$top=5"));
	// "%" becomes %25 and "ñ" becomes its two UTF-8 bytes %C3%B1, while the path and query
	// separators are left as they are.
	assertEquals("account('1')/a,b:c?x=%25%C3%B1", URLParamEncoder.encode("account('1')/a,b:c?x=%ñ"));
    }
}
