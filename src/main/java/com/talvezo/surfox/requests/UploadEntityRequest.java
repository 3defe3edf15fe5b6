/*
 * Posts one multipart form that bundles JPEG re-encoded images with a JSON payload of entity
 * updates, and reports success as a Boolean. The constructor only stores the interceptor, target
 * URL, image map and entity array; loadDataFromNetwork reads each image file from disk, decodes
 * and re-encodes it, adds it under its field name, then wraps the entities as an update object in
 * an entities field. The result is true only when the server answers with status 200.
 */
package com.talvezo.surfox.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.HashMap;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

public class UploadEntityRequest extends SpringAndroidSpiceRequest<Boolean>{

	private JsonArray mEntities;
	private final String mURL;
	private HashMap<String, String> mImages;
	private AuthorizationInterceptor mAuthorizationInterceptor;

	public UploadEntityRequest(AuthorizationInterceptor authorizationInterceptor, String dataURL, HashMap<String, String> images, JsonArray entities) {
		super(Boolean.class);
		mAuthorizationInterceptor = authorizationInterceptor;
		mURL = dataURL;
		mImages = images;
		mEntities = entities;
	}

	@Override
	public Boolean loadDataFromNetwork() throws Exception {

		final MultiValueMap<String, Object> formData = new LinkedMultiValueMap<String, Object>();
		// Stays false when the URL is empty or the image map or entity array is null, and then no
		// request is sent.
		Boolean result = false;

		if(!TextUtils.isEmpty(mURL) && mImages != null && mEntities != null) {
			// keys are image file paths, values the form field names
			for (String key : mImages.keySet()) {
				// A missing or unreadable path throws here and aborts the whole upload before
				// anything is posted.
				FileInputStream is = new FileInputStream(key);
				Bitmap bitmap = BitmapFactory.decodeStream(is);
				is.close();

				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
				byte[] data = bos.toByteArray();
				// Recycling frees the decoded pixels at once, since only the compressed bytes are
				// kept.
				bitmap.recycle();

				// Several paths mapped to the same field name add several parts under that name,
				// because the multi-value map keeps every value.
				formData.add(mImages.get(key), data);
			}
			JsonObject update = new JsonObject();
			update.add("update", mEntities);
			// For example, entities [{"id":1}] are sent as the text {"update":[{"id":1}]}.
			formData.add("entities", update.toString());

			HttpHeaders requestHeaders = new HttpHeaders();
			// Expect: 100-continue asks the server to accept the headers before the large
			// multipart body is streamed.
			requestHeaders.set("Expect","100-continue");
			requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);

			HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(formData, requestHeaders);

			// A new RestTemplate is built here instead of calling getRestTemplate, so its setup
			// does not depend on the one the spice service provides.
			RestTemplate restTemplate = new RestTemplate();
			restTemplate. getMessageConverters().add(new StringHttpMessageConverter());
			restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
			restTemplate.getMessageConverters().add(new ResourceHttpMessageConverter());
			// FormHttpMessageConverter is the one that can write the MultiValueMap as
			// multipart/form-data.
			restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
			restTemplate.setInterceptors(Collections.singletonList(mAuthorizationInterceptor));

			ResponseEntity<String> response;
			// Only 4xx errors become false; 5xx and I/O errors propagate as exceptions.
			try {
				response = restTemplate.postForEntity(mURL, requestEntity, String.class);
			} catch (HttpClientErrorException e) {
				e.printStackTrace();
				return false;
			}

			// Any other success status, such as 201, still yields false.
			result = response.getStatusCode().value() == HttpStatus.OK.value();
		}
		return result;
	}
}
