package com.landavia.lib.android.network;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Downloads an audio file over HTTP into a local cache directory and returns its path, or null
 * when the request or write fails.
 */
public class AudioFromUrl {
	
	/**
	 * AudioName's path (one fixed name without external storage) of the most recent download; every
	 * call shares it and overwrites it. The audio itself is written to and returned from the cache
	 * path that its URL names.
	 */
	public static String CACHE_PATH = "";
	/** 
	 * 从Url得到音频资源
	 * @param context
	 * @param url
	 * @return path
	 */
	@SuppressWarnings("resource")
	public static String downloadAudio(Context context, String url, String AudioName) {
	    final HttpClient client = new DefaultHttpClient();
	    final HttpGet getRequest = new HttpGet(url);
	    
	    String FILE_CACHE_PATH = "/landavia/cache/audio";
	    
	    if(url==null){
	    	return null;
	    }
	    
	    String directoryPath = "";
	    
	    String cacheFileName = "";
        boolean isHasSDcard = false;
		
        // External storage is used when mounted; otherwise the app's private cache directory holds
        // the file.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	isHasSDcard = true;
        	directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	}else{
    		isHasSDcard = false;
    		directoryPath = context.getCacheDir().getAbsolutePath();
    	}
        
	    // get audio filename from server file uri
        if(url != null && url.length() != 0){
            // A URL ending in /voice/12.amr yields "12.amr"; with no "/" lastIndexOf gives -1, so
            // the whole URL is kept.
            int i = url.lastIndexOf("/");
        	cacheFileName = url.substring(i + 1);
        }
        
        //cache 
        File cacheFile = new File(directoryPath + FILE_CACHE_PATH, cacheFileName);//name
		// Anything already at this path counts as cached, and no request is made. A download is
		// written to this same path.
		if(cacheFile.exists()==true || cacheFile.isDirectory()){
			return cacheFile.getPath();//已存在
		}
	    
	    try {
	        HttpResponse getResponse = client.execute(getRequest);  
	        final int statusCode = getResponse.getStatusLine().getStatusCode();
	        
	        if (statusCode != HttpStatus.SC_OK) { 
	            Log.w("AudioFromUrl", "Error " + statusCode + 
	                    " while retrieving audio from " + url); 
	            return null;
	        }
	        
	        final HttpEntity getResponseEntity = getResponse.getEntity();
	        
	        if (getResponseEntity != null) {
	            InputStream inputStream = null;
	            try {
	            	inputStream = getResponseEntity.getContent();
	                
	        		File fileDir = new File(directoryPath, FILE_CACHE_PATH);
	    			if (!fileDir.exists()) {
	    				fileDir.mkdirs();//make dirs
	    			}

	    			if (isHasSDcard) {
	    				CACHE_PATH = directoryPath.toString() + FILE_CACHE_PATH + "/" + AudioName;
	    			} else {
	    				// Without external storage the shared path names one fixed file name.
	    				CACHE_PATH = directoryPath.toString() + FILE_CACHE_PATH + "/" + "landaviaCacheAudio.amr";
	    			}

	    			// Written beside the cache path and renamed only when complete, so a broken
	    			// download never counts as cached.
	    			FileOutputStream fileOut = new FileOutputStream(new File(cacheFile.getPath() + ".tmp"));
	    			byte b[] = new byte[1024];
	    			int count;

	    			// read returns -1 at end of stream; a return of 0 would also end the loop.
	    			while ((count = inputStream.read(b)) > 0) {
	    				fileOut.write(b, 0, count);
	    			}
	    			fileOut.close();
	    			
	    			return new File(cacheFile.getPath() + ".tmp").renameTo(cacheFile) ? cacheFile.getPath() : null;
	    			
	            } finally {
	                if (inputStream != null) {
	                    inputStream.close();
	                }                
	                // Releases the entity so the connection can be freed before the client shuts
	                // down.
	                getResponseEntity.consumeContent();
	            }
	        }
	    } catch (IOException e) {
	        Log.w("AudioFromUrl", "I/O error while retrieving audio from " + url, e);
	    } catch (IllegalStateException e) {
	        Log.w("AudioFromUrl", "Incorrect URL: " + url);
	    } catch (Exception e) {
	        Log.w("AudioFromUrl", "Error while retrieving audio from " + url, e);
	    } finally {
	        // Runs on every exit, including the early returns, because each call owns its own
	        // client.
	        if (getRequest != null) {
	            getRequest.abort();
	        }
	        client.getConnectionManager().shutdown();
	    }
	 
        return null;
	}
}
