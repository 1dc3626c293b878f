/*
 * Sends a single form-encoded session-creation POST with user and password set to "test" and
 * echoes the outcome to standard output. main delegates to executeHttpRequest. That method reads
 * the endpoint from the session.service.uri system property, falling back to a fixed default, and
 * adds the platform, channel and content-type headers. It then prints the status line, the entity
 * description and the body, and closes the response and the client in a finally block.
 */
package com.garraren.bnet.custom.integration.test;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TestSessionCreate {
	
	public static void main(String[] args) throws Exception {
		executeHttpRequest();		
	}
	
	/**
	 * The request carries the literal "test" values.
	 */
	public static void executeHttpRequest() throws UnsupportedEncodingException, IOException,
	ClientProtocolException {
		// Passing -Dsession.service.uri overrides the default endpoint without changing code.
		String uri = System.getProperty("session.service.uri", "http://session-service.example/security_service/session");
		CloseableHttpClient httpclient = HttpClients.createDefault();
		HttpPost httpPost = new HttpPost(uri);
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("user", "test"));
		nvps.add(new BasicNameValuePair("password", "test"));

		httpPost.setHeader("platform", "postman");
		httpPost.setHeader("channel", "YOUR_CHANNEL_ID");
		httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		// The body holds the URL-encoded pairs in insertion order: user first, then password.
		httpPost.setEntity(new UrlEncodedFormEntity(nvps));
		
		CloseableHttpResponse response = httpclient.execute(httpPost);		
		try {
			System.out.println(response.getStatusLine());
			HttpEntity entity = response.getEntity();
			// The full body is captured as text before consume releases the entity's stream.
			String jsonString = EntityUtils.toString(entity);
			EntityUtils.consume(entity);
			// This line prints the entity's object description; the body content itself is printed
			// on the next line from jsonString.
			System.out.println(entity.toString());
			System.out.println(jsonString);
		} finally {
			// The finally block releases the response and then the client, whether or not printing
			// failed.
			response.close();
			httpclient.close();
		}
	}
}
