/*
 * Uploads a photo to a project as a multipart form and returns the server's ProjectImage for it.
 * loadDataFromNetwork scales and rotates the photo through BitmapHelper, JPEG-encodes it in memory
 * and frees the bitmap, then posts the bytes with a fixed file name and MIME type to the project's
 * add-image endpoint, with the authorization interceptor attached.
 */
package com.talvezo.surfox.requests;

import android.graphics.Bitmap;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.database.model.ProjectImage;
import com.talvezo.surfox.helpers.BitmapHelper;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class UploadImageRequest extends  SpringAndroidSpiceRequest<ProjectImage> {

	private BitmapHelper.PhotoMedia media;

	private String projectId;
	private AuthorizationInterceptor authorizationInterceptor;
	
	public UploadImageRequest( AuthorizationInterceptor authorizationInterceptor,BitmapHelper.PhotoMedia media,String projectId) {
		super(ProjectImage.class);	
		
		this.media=media;
		this.projectId=projectId;
		this.authorizationInterceptor=authorizationInterceptor;
	}

	@Override
	public ProjectImage loadDataFromNetwork() throws Exception {
		
		// Asking for a collection before a new bitmap is built may give the scaled image more free
		// heap; the VM treats it only as a hint.
		System.gc();
		// upload at half the original resolution
		Bitmap bitmap=BitmapHelper.scaleAndRotate(media.getWidth()/2, media.getHeight()/2, media); 
		// projectId is appended raw as the last path segment, so id 42 gives baseURL plus
		// /rest/projects/addimage/42.
		String url=MainActivity.baseURL+"/rest/projects/addimage/"+projectId;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] data = bos.toByteArray();
		// Recycling before the upload frees the pixel memory; only the byte array is sent.
		bitmap.recycle();
		
		MultiValueMap<String, Object> formData=new LinkedMultiValueMap<String, Object>();
		// Each add makes one form part: the image bytes go out as a binary part and the two
		// strings as text parts.
		formData.add("imageUpload",data);
		formData.add("fileName","image.jpeg");
		formData.add("mimeType","image/jpeg");
		
		HttpHeaders requestHeaders = new HttpHeaders();
		// The Expect header lets the server accept or refuse the headers before the image body is
		// sent.
		requestHeaders.set("Expect","100-continue");
		requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
		
		HttpEntity<MultiValueMap<String, Object>> requestEntity =
			    new HttpEntity<MultiValueMap<String, Object>>(formData, requestHeaders);
		
		RestTemplate restTemplate=getRestTemplate();
		restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
		restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
		restTemplate.getMessageConverters().add(new ResourceHttpMessageConverter());
		restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
		restTemplate.setInterceptors(Collections.singletonList(authorizationInterceptor));
		
		// None of the converters added here builds a ProjectImage, so the response is read by one
		// the template from getRestTemplate already holds.
		return restTemplate.postForObject(url,requestEntity,ProjectImage.class);
		
	}
}
