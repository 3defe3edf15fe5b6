/*
 * Performs one authenticated GET for an image and copies the body into a file at the given path,
 * returning that File. A missing body or a failure while writing returns null instead of throwing,
 * and the image transaction logs that as a failed download. Errors raised by the request itself
 * still propagate.
 */
package com.talvezo.surfox.sync;

import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;
import com.talvezo.surfox.interceptors.AuthorizationInterceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.springframework.core.io.Resource;
import org.springframework.http.converter.ByteArrayHttpMessageConverter;
import org.springframework.http.converter.ResourceHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Request for the downsync of an image
 */
public class SyncImageRequest extends SpringAndroidSpiceRequest<File> {

    private final String mURL;
    private final String mResultPath;
    private AuthorizationInterceptor authorizationInterceptor;

    public SyncImageRequest(AuthorizationInterceptor authorizationInterceptor, String dataURL, String outputPath) {
        super(File.class);
        this.authorizationInterceptor = authorizationInterceptor;
        mURL = dataURL;
        mResultPath = outputPath;
    }

    @Override
    public File loadDataFromNetwork() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        restTemplate.getMessageConverters().add(new ByteArrayHttpMessageConverter());
        restTemplate.getMessageConverters().add(new ResourceHttpMessageConverter());
        restTemplate.setInterceptors(Collections.singletonList(authorizationInterceptor));

        Resource resource = restTemplate.getForObject(mURL, Resource.class);
        // A null body yields no file.
        if (resource == null) return null;

        InputStream is;
        File targetFile;

        try {
            is = resource.getInputStream();
            targetFile = new File(mResultPath);
            OutputStream outStream = new FileOutputStream(targetFile);

            // Copies in 8 KB chunks until read returns -1 at the end of the stream, writing only
            // the bytes read each time.
            byte bytesToRead[] = new byte[8192];
            int size;
            while ((size = is.read(bytesToRead)) != -1) {
                outStream.write(bytesToRead, 0, size);
            }

            is.close();
            outStream.close();

            return targetFile;

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
