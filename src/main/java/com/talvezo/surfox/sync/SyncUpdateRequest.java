/*
 * Fetches a SyncUpdate from a given URL as a RoboSpice request. The constructor only stores the
 * authorization interceptor and URL. Each loadDataFromNetwork call builds a fresh RestTemplate
 * that adds a Gson converter, sends the GET through the interceptor and decodes the JSON reply.
 */
package com.talvezo.surfox.sync;

import android.support.annotation.NonNull;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import java.util.Collections;

import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class SyncUpdateRequest extends SpringAndroidSpiceRequest<SyncUpdate> {

    private AuthorizationInterceptor authorizationInterceptor;


    private final String mURL;


    public SyncUpdateRequest(AuthorizationInterceptor authorizationInterceptor,
                             String updateURL) {
        super(SyncUpdate.class);
        this.authorizationInterceptor = authorizationInterceptor;

        mURL =updateURL;


    }

    @Override
    @NonNull
    public SyncUpdate loadDataFromNetwork() {


        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());

        // setInterceptors replaces the template's interceptor list, so the authorization
        // interceptor is the only one applied.
        restTemplate.setInterceptors(Collections.<ClientHttpRequestInterceptor>singletonList(authorizationInterceptor));

        // A null URL is passed on as an empty string rather than null.
        return restTemplate.getForObject(mURL !=null ?mURL:"", SyncUpdate.class);
    }
}
