/*
 * Downloads an item's image through the authorized REST client and attaches it to the item as a
 * decoded Bitmap. loadDataFromNetwork joins MainActivity.baseURL with the item's image path,
 * fetches the body as a Spring Resource, decodes its stream and stores the bitmap on the same Item
 * it was built with, which it then returns.
 */
package com.talvezo.surfox.requests;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.talvezo.surfox.activities.MainActivity;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;
import com.talvezo.surfox.objects.Item;

import java.util.Collections;

import org.springframework.core.io.Resource;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

public class ItemImageRequest extends SpringAndroidSpiceRequest<Item> {

	private Item item;
	private AuthorizationInterceptor authorizationInterceptor;
	public ItemImageRequest( AuthorizationInterceptor authorizationInterceptor,Item item) {
		super(Item.class);
		this.item=item;
		this.authorizationInterceptor=authorizationInterceptor;
	}

	@Override
	public Item loadDataFromNetwork() throws Exception {
		 
		String url=MainActivity.baseURL+item.getImageRequestURL();
		
		 
		RestTemplate restTemplate=getRestTemplate();
		// ResourceHttpMessageConverter is what lets getForObject hand back the raw body as a
		// Resource; these converters are appended after those the template already holds.
		restTemplate. getMessageConverters().add(new StringHttpMessageConverter());
		restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
		restTemplate.getMessageConverters().add(new ResourceHttpMessageConverter());
		restTemplate.setInterceptors(Collections.singletonList(authorizationInterceptor));
		
	   // Only HttpServerErrorException is caught; client errors, I/O failures and the null-body
	   // exception below propagate out of this method.
	   try
	   {
		Resource resource= restTemplate.getForObject(url, Resource.class);
		
		// A null body becomes an exception naming the image path, before decoding is attempted.
		if(resource==null)
		throw new NullPointerException("Resource is null for image:"+item.getImageRequestURL());
		 
		// decodeStream returns null when the bytes are not a decodable image, and that null is
		// stored on the item as it is.
		Bitmap bitmap=BitmapFactory.decodeStream(resource.getInputStream());
		 
		item.setBitmap(bitmap);
	   }
	   catch(HttpServerErrorException e)
	   {
		// server errors leave the item without a bitmap
		Log.e("ItemImageRequest",e.toString());   
	   }
	   
		return item; 
		
	}

}
