/*
 * Fetches the account list from the server's accounts endpoint as a RoboSpice request, with the
 * authorization interceptor attached. The spice service runs loadDataFromNetwork, which builds the
 * URL from MainActivity.baseURL, installs the interceptor and converts the response body into an
 * AccountList.
 */
package com.talvezo.surfox.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;
import com.talvezo.surfox.objects.AccountList;

import java.util.Collections;

import org.springframework.web.client.RestTemplate;

public class AccountListRequest extends SpringAndroidSpiceRequest<AccountList> {
	
	AuthorizationInterceptor authorizationInterceptor;

	public AccountListRequest(AuthorizationInterceptor authorizationInterceptor) {
		super(AccountList.class);	
		this.authorizationInterceptor=authorizationInterceptor;
	}
	
	@Override
	public AccountList loadDataFromNetwork() throws Exception {
		
		String url=MainActivity.baseURL+"/rest/accounts/list/";
			
		RestTemplate restTemplate=getRestTemplate(); 
		
		// setInterceptors replaces any interceptors already on the template, so only this one
		// applies to the call.
		restTemplate.setInterceptors(Collections.singletonList(authorizationInterceptor));
		
		return restTemplate.getForObject(url,AccountList.class);
	}
}
