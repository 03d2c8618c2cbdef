/*
 * Fetches a bitmap from a URL, optionally through a file cache on external storage. The
 * two-argument downloadBitmap looks for a cached file under /landavia/<appName_flag>, named by
 * MD5Utility.encrypt of the whole URL, and decodes it if present. Otherwise, with external storage
 * it streams the response into that file and decodes the file; without it, it hands over to the
 * one-argument downloadBitmap, which decodes straight from the response through
 * FlushedInputStream. CACHE_PATH is static and shared by every call, and failures are logged and
 * give null.
 */
package com.landavia.lib.android.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.landavia.lib.android.utils.MD5Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class ImageFromUrl {
	
	/**
	 * Path of the file the caching download is about to write; each such call overwrites the
	 * previous value.
	 */
	public static String CACHE_PATH = "";

    /** 
     * 从Url得到图片资源
     * @param url
     * @return bitmap
     */
    public static Bitmap downloadBitmap(String url, String appName_flag) {
    	final HttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        
        // appName_flag becomes one folder level, e.g. "news" gives /landavia/news.
        String FILE_CACHE_PATH = "/landavia/" + appName_flag ;
        
        String directoryPath = "";
        
        String cacheFileName = "";
        boolean isHasSDcard = false;
		
        // Without mounted external storage, directoryPath stays empty, so the lookup below checks
        // /landavia/<flag> at the filesystem root.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
        	isHasSDcard = true;
        	directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	}
        
        // the whole server file uri names the cache file, so two files of the same name differ
        if(url != null && url.length() != 0){
        	cacheFileName = url;
        }
        
        //cache 
        File cacheFile = new File(directoryPath + FILE_CACHE_PATH, MD5Utility.encrypt(cacheFileName));//name
		// A hit is decoded from disk without any request; BitmapFactory.decodeFile gives null if
		// the file is not a decodable image.
		if(cacheFile.exists()==true || cacheFile.isDirectory()){
			return BitmapFactory.decodeFile(cacheFile.toString());
		}
        
        // The no-storage handover sits inside this try, so the finally still aborts this method's
        // own request and shuts its client down.
        try {
            // Without external storage there is no cache folder, so the bitmap is decoded
            // straight from the response.
            if (!isHasSDcard) {
                return downloadBitmap(url);
            }
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Non-200 statuses are logged and give null, and no file is written.
            if (statusCode != HttpStatus.SC_OK) { 
                Log.w("ImageFromUrl", "Error " + statusCode + 
                        " while retrieving bitmap from " + url); 
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                FileOutputStream fileOut = null;
                try {
                    inputStream = entity.getContent(); 
                    
                    File fileDir = new File(directoryPath, FILE_CACHE_PATH);
        			if (!fileDir.exists()) {
        				fileDir.mkdirs();//make dirs
        			}
                    
        			// This branch always runs here, because the no-storage case returned above.
        			if (isHasSDcard) {
        				CACHE_PATH = directoryPath.toString() + FILE_CACHE_PATH + "/" + MD5Utility.encrypt(cacheFileName);
        			} 
        			
        			// This call's own file, written beside it and renamed only when complete, so
        			// neither another download nor a broken one leaves the wrong bytes there.
        			fileOut = new FileOutputStream(new File(cacheFile.getPath() + ".tmp"));
        			byte b[] = new byte[1024];
        			int count;

        			while ((count = inputStream.read(b)) > 0) {
        				fileOut.write(b, 0, count);
        			}
        			// decodeFile then reads cacheFile's path, so the result depends on the rename
        			// having put the bytes there.
        			new File(cacheFile.getPath() + ".tmp").renameTo(cacheFile);
        			
        			Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getPath());

        			return bitmap;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    } 
                    
                    if(fileOut != null){
                    	fileOut.close();
                    } 
                    
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            Log.w("ImageFromUrl", "I/O error while retrieving bitmap from " + url, e);
        } catch (IllegalStateException e) {
            Log.w("ImageFromUrl", "Incorrect URL: " + url);
        } catch (Exception e) {
            Log.w("ImageFromUrl", "Error while retrieving bitmap from " + url, e);
        } finally {
            if (getRequest != null) {
                getRequest.abort();
            }
            client.getConnectionManager().shutdown();
        }
        
        return null;
    }
    
    /** 
     * 从Url得到图片资源
     * @param url
     * @return bitmap
     */
    public static Bitmap downloadBitmap(String url) {
        // There is no cache here: the response is decoded as it arrives, so each call makes its
        // own request.
        final HttpClient client = new DefaultHttpClient();
        final HttpGet getRequest = new HttpGet(url);
        
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) { 
                Log.w("ImageFromUrl", "Error " + statusCode + 
                        " while retrieving bitmap from " + url); 
                return null;
            }
            
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                FlushedInputStream fi = null; 
                try {
                    inputStream = entity.getContent();                    
                    // Wrapped so that skips requested by the decoder are completed one byte at a
                    // time when the network stream skips nothing.
                    fi = new FlushedInputStream(inputStream);
                    final Bitmap bitmap = BitmapFactory.decodeStream(fi);
                    return bitmap;                    
                } finally {
                    // Both the raw stream and its wrapper are closed, then the entity is consumed,
                    // before the outer finally aborts the request.
                    if (inputStream != null) {
                        inputStream.close();
                    } 
                    if (fi != null) {
                        fi.close();
                    } 
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            Log.w("ImageFromUrl", "I/O error while retrieving bitmap from " + url, e);
        } catch (IllegalStateException e) {
            Log.w("ImageFromUrl", "Incorrect URL: " + url);
        } catch (Exception e) {
            Log.w("ImageFromUrl", "Error while retrieving bitmap from " + url, e);
        } finally {
            if (getRequest != null) {
                getRequest.abort();
            }
            client.getConnectionManager().shutdown();
        }
        return null;
    }

    /**
     * Overrides only skip; reads pass straight to the wrapped stream.
     */
    private static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            // Loops until n bytes are skipped. When the wrapped skip returns 0, one byte is read
            // and counted instead, and end of stream (-1) stops the loop. E.g. n=5 with wrapped
            // skips of 3 then 0 and one byte read gives 4, then the loop asks for 1 more.
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                      int by = read();
                      if (by < 0) {
                          break;
                      } else {
                        bytesSkipped = 1;
                      }
                }
                totalBytesSkipped += bytesSkipped;
            }
            // The total is less than n only when the stream ended first.
            return totalBytesSkipped;
        }
    }
}
