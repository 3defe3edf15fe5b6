/*
 * Adds HTTP Basic credentials and a Surfox-API version tag to every outgoing request, then passes
 * the request on down the execution chain. The username and password are static, so each
 * constructor call replaces the pair that every instance sends.
 */
package com.talvezo.surfox.interceptors;

import android.text.TextUtils;

import java.io.IOException;

import org.springframework.http.HttpAuthentication;
import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class AuthorizationInterceptor implements ClientHttpRequestInterceptor {

	private static String username;
	private static String password;
	private static int SURFOX_API_VERSION = 2;

	public AuthorizationInterceptor(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
		HttpAuthentication httpAuthentication = new HttpBasicAuthentication(this.username, this.password);
		HttpHeaders requestHeaders = request.getHeaders();
		requestHeaders.setAuthorization(httpAuthentication);
		String userAgent = request.getHeaders().getUserAgent();
		// A present User-Agent keeps its value and gets the tag appended after a space, so
		// "okhttp" becomes "okhttp Surfox-API/2". A null or empty one becomes just "Surfox-API/2".
		if(!TextUtils.isEmpty(userAgent)){
			userAgent += " Surfox-API/" + SURFOX_API_VERSION;
		} else {
			userAgent = "Surfox-API/" + SURFOX_API_VERSION;
		}
		request.getHeaders().setUserAgent(userAgent);

		// The caller receives the downstream response unchanged.
		return execution.execute(request, body);
	}
}
