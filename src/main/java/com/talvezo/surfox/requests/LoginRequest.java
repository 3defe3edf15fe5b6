package com.talvezo.surfox.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import java.io.IOException;
import java.util.Collections;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

/**
 * Checks the credentials carried by the interceptor. The portal answers "OK" when they are good.
 */
public class LoginRequest extends SpringAndroidSpiceRequest<String> {

	private AuthorizationInterceptor authorizationInterceptor;

	public LoginRequest(AuthorizationInterceptor authorizationInterceptor) {
		super(String.class);
		this.authorizationInterceptor = authorizationInterceptor;
	}

	@Override
	public String loadDataFromNetwork() throws Exception {

		String url = MainActivity.baseURL + "/rest/login";

		// A fresh template, so the error handler below affects only this request.
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		restTemplate.setInterceptors(Collections.singletonList(authorizationInterceptor));
		// RestTemplate wraps these IOExceptions in a ResourceAccessException, which is how
		// LoginActivity tells a refused user (401) from an outdated API version (426).
		restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
			@Override
			public void handleError(ClientHttpResponse response) throws IOException {
				switch (response.getStatusCode()) {
					case UNAUTHORIZED:
						throw new CredentialsException();
					case UPGRADE_REQUIRED:
						throw new VersionException();
					default:
						super.handleError(response);
				}
			}
		});

		return restTemplate.getForObject(url, String.class);
	}
}
