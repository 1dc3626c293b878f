package com.temenosconnect.rule.impl;

import com.acquire.intelligentforms.FormSession;
import com.acquire.intelligentforms.rules.Rule;
import com.garraren.custom.integration.rules.DictionaryAccessor;
import com.garraren.custom.integration.rules.RESTEngine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.naming.NameNotFoundException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP calls, headers and request data shared by the REST engines; a subclass gives the media
 * type and turns the data into a body and an answer into data items.
 */
public abstract class CustomRESTEngine implements RESTEngine {

	protected abstract String getMediaType();

	/**
	 * Builds the request body from the data read from the input, data item values and child groups
	 * by name.
	 */
	protected abstract String toBody(Map<String, Object> data) throws Exception;

	/**
	 * Writes the answer's body through the output, in paths such as ".Name" or ".Address[1].City".
	 */
	protected abstract void fromBody(String body, DictionaryAccessor output) throws Exception;

	public void create(FormSession p_formSession, Rule p_rule, Properties httpHeaders, String requestUri, List requestDataGroups, DictionaryAccessor input, DictionaryAccessor output) throws Exception {
		Map<String, Object> data;
		if (requestDataGroups == null) {
			data = readGroup(input, "");
		} else {
			data = new LinkedHashMap<String, Object>();
			for (Object group : requestDataGroups) {
				String name = group.toString().substring(group.toString().lastIndexOf('.') + 1).replaceAll("\\[\\d*\\]$", "");
				data.put(name, readGroup(input, "." + name + "[1]"));
			}
		}
		HttpPost post = new HttpPost(requestUri);
		String body = toBody(data);
		p_formSession.outputDebugMessage(body, 4);
		post.setEntity(new StringEntity(body, ContentType.create(getMediaType(), StandardCharsets.UTF_8)));
		fromBody(execute(p_formSession, post, httpHeaders), output);
	}

	public void read(FormSession p_formSession, Rule p_rule, Properties httpHeaders, String requestUri, DictionaryAccessor output) throws Exception {
		fromBody(execute(p_formSession, new HttpGet(requestUri), httpHeaders), output);
	}

	/**
	 * The data items and the first instances of the child groups under a group, by name.
	 */
	protected Map<String, Object> readGroup(DictionaryAccessor input, String path) throws NameNotFoundException {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		for (String name : new TreeSet<String>(input.getPropertyNames(path))) {
			data.put(name, input.getValue(path + "." + name, false));
		}
		for (String name : new TreeSet<String>(input.getChildGroupNames(path))) {
			data.put(name, readGroup(input, path + "." + name + "[1]"));
		}
		return data;
	}

	protected void setValue(DictionaryAccessor output, String path, Object value) throws NameNotFoundException {
		output.setValue(path, value, true);
	}

	/**
	 * Sends the request and gives the answer's body; a status of 400 or more throws with the status
	 * line and the body.
	 */
	protected String execute(FormSession p_formSession, HttpRequestBase request, Properties httpHeaders) throws IOException {
		request.setHeader("Accept", getMediaType());
		String user = httpHeaders.getProperty("user");
		String password = httpHeaders.getProperty("password");
		if (user != null && password != null) {
			String credentials = user + ":" + password;
			request.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		if (httpHeaders.getProperty("token") != null) {
			request.setHeader("token", httpHeaders.getProperty("token"));
		}
		if (httpHeaders.getProperty("AcceptLanguageHeader") != null) {
			request.setHeader("Accept-Language", httpHeaders.getProperty("AcceptLanguageHeader"));
		}
		CloseableHttpClient httpclient = HttpClients.createDefault();
		try {
			CloseableHttpResponse response = httpclient.execute(request);
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			p_formSession.outputDebugMessage(response.getStatusLine() + " " + body, 4);
			if (response.getStatusLine().getStatusCode() >= 400) {
				throw new IOException(request.getMethod() + " " + request.getURI() + ": " + response.getStatusLine() + ": " + body);
			}
			return body;
		} finally {
			httpclient.close();
		}
	}
}
