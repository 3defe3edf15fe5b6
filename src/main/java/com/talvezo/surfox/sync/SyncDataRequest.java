/*
 * Performs one authenticated GET and returns the response body as a String; the down sync uses it
 * to fetch one entity's changes.
 */
package com.talvezo.surfox.sync;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import java.util.Collections;

import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Request for the downsync of an entity
 */
public class SyncDataRequest extends SpringAndroidSpiceRequest<String> {

    private final String mURL;
    private AuthorizationInterceptor authorizationInterceptor;

    public SyncDataRequest(AuthorizationInterceptor authorizationInterceptor, String dataURL) {
        super(String.class);
        this.authorizationInterceptor = authorizationInterceptor;
        mURL = dataURL;
    }

    @Override
    public String loadDataFromNetwork() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.setInterceptors(Collections.singletonList(authorizationInterceptor));
        // A fresh RestTemplate with the authorization interceptor is built on each call, and a
        // null URL is passed on as an empty string.
        return restTemplate.getForObject(mURL != null ? mURL : "", String.class);
    }
}
