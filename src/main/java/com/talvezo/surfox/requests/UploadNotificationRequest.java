/*
 * Posts a test id, a delay and a user id as one JSON object to the tests notify endpoint and
 * returns the response body as a String. The constructor fills the fields once, and
 * loadDataFromNetwork only reads them, after attaching the authorization interceptor to the
 * template.
 */
package com.talvezo.surfox.requests;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import java.util.Collections;
import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public class UploadNotificationRequest extends SpringAndroidSpiceRequest<String>{

	String testId;
	int delay;
	Long userId;
	AuthorizationInterceptor authorizationInterceptor;
	
	
	
	public UploadNotificationRequest(AuthorizationInterceptor authorizationInterceptor,String testId,int delay,Long userId) {
		super(String.class);
		this.authorizationInterceptor=authorizationInterceptor;
		this.testId=testId;
		this.delay=delay;
		this.userId=userId;
	}

	@Override
	public String loadDataFromNetwork() throws Exception {
		
		
		final String url=MainActivity.baseURL+"/rest/tests/notify";
	
	
		// The map is written as a JSON object with these three keys; testId "t1", delay 30 and
		// userId 7 give {"testId":"t1","delay":30,"userId":7}, in any key order.
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		  
		parameters.put("testId",testId);
		parameters.put("delay",delay);
		parameters.put("userId",userId);
		
		HttpHeaders headers=new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<HashMap<String, Object>> request=new HttpEntity<HashMap<String, Object>>(parameters, headers);		
		RestTemplate restTemplate=getRestTemplate();
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		// The Jackson converter writes the map as JSON to match the content type, and the reply is
		// read as plain text without parsing.
		restTemplate.getMessageConverters().add(new MappingJacksonHttpMessageConverter());
		restTemplate.setInterceptors(Collections.singletonList(authorizationInterceptor));
		
		
		return restTemplate.postForObject(url, request, String.class);
	}

}
