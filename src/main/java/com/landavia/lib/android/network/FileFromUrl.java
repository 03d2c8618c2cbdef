/*
 * Downloads a URL to a file in a per-type cache folder and returns its local path, or returns an
 * existing cached copy without making a request. downloadFile chooses a name, which is either the
 * URL's last segment or, with moreEncrypt, a name that urlToFileName builds from the server's
 * last-modified time and length. getFileMD5Cachepath then joins getdirectoryCachePath's folder
 * with MD5Utility.encrypt of that name. Where that folder lives depends on isHasSD: external
 * storage when it is mounted with more than 3 MB free, otherwise the app cache directory.
 * downloadFile returns a path, null on failure, or the literal "insufficient_memory" when free
 * space is too low.
 */
package com.landavia.lib.android.network;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.landavia.lib.android.utils.MD5Utility;
import com.landavia.lib.android.utils.MemorySpaceCheck;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileFromUrl {

	//返回path目录路径,内存不足时，返回insufficient_memory
	public static String downloadFile(Context context, int fileType, String url, boolean moreEncrypt) {
	    // The client and request are built before the null check; once the download try is
	    // entered, its finally aborts the request and shuts the client down, whether a path was
	    // returned or an error was logged.
	    final HttpClient client = new DefaultHttpClient();
	    final HttpGet getRequest = new HttpGet(url);
	    String cacheFileName_PATH = null;
	    
	    if(url==null){
	    	return null;
	    }else{
	    	if(moreEncrypt){
	    		cacheFileName_PATH = urlToFileName(url);
	    	}
	    	else{
	    		int i = url.lastIndexOf("/");
	        	cacheFileName_PATH = url.substring(i + 1);
	    	}
	    }
        if(url != null){
        	
    		//cache 
            File cacheDir=new File(getdirectoryCachePath(context, fileType));
            if(cacheDir.exists()==false){
            	cacheDir.mkdirs();
            }
    		// The cache check comes before the space check and the request, so a cached file is
    		// returned even when storage is nearly full.
    		File cacheFile = new File(getFileMD5Cachepath(context, cacheFileName_PATH, fileType));//name
    		if(cacheFile.exists()==true || cacheFile.isDirectory()){
    			return cacheFile.getPath();//已存在
    		}
    		
    		//内存不足时，返回
    		if(isHasSD()){
    			if(MemorySpaceCheck.getSDAvailableSize() < 3*1024*1024){
    		    	return "insufficient_memory";
    			}
    		}
    		else{
    			if(MemorySpaceCheck.getSystemAvailableSize() < 3*1024*1024){
    		    	return "insufficient_memory";
    			}
    		}
    		
    		try {
                HttpResponse getResponse = client.execute(getRequest);  
                final int statusCode = getResponse.getStatusLine().getStatusCode();
                
                // Any status other than 200, including redirects and 206, is logged and yields
                // null without creating a file.
                if (statusCode != HttpStatus.SC_OK) { 
                    Log.w("FileFromUrl", "Error " + statusCode + 
                            " while retrieving file from " + url); 
                    return null;
                }
                
                final HttpEntity getResponseEntity = getResponse.getEntity();
                
                if (getResponseEntity != null) {
                    InputStream inputStream = null;
                    try {
                    	inputStream = getResponseEntity.getContent();
                    	
                    	// Computed from the same name and type as cacheFile above, so it is the
                    	// same path the cache check looked at.
                    	final String path = getFileMD5Cachepath(context, cacheFileName_PATH, fileType);
            			// Written beside the final path and renamed only when complete, so a broken
            			// download never counts as cached.
            			FileOutputStream fileOut = new FileOutputStream(new File(path + ".tmp"));
            			byte b[] = new byte[1024];
            			int count;

            			while ((count = inputStream.read(b)) > 0) {
            				fileOut.write(b, 0, count);
            			}
            			fileOut.close();

            			// Returns the path only if the rename succeeds; otherwise null, and the
            			// .tmp file stays in place.
            			return new File(path + ".tmp").renameTo(new File(path)) ? path : null;
                        
                    } finally {
                        if (inputStream != null) {
                            inputStream.close();
                        }                
                        // Runs after the return value is computed, releasing the response body
                        // before the outer finally shuts the client down.
                        getResponseEntity.consumeContent();
                    }
                }
            } catch (IOException e) {
                Log.w("FileFromUrl", "I/O error while retrieving file from " + url, e);
            } catch (IllegalStateException e) {
                Log.w("FileFromUrl", "Incorrect URL: " + url);
            } catch (Exception e) {
                Log.w("FileFromUrl", "Error while retrieving file from " + url, e);
            } finally {
                if (getRequest != null) {
                    getRequest.abort();
                }
                client.getConnectionManager().shutdown();
            }
        }
        
        return null;
	}
	
	/**
	 * The base is external storage when isHasSD holds, else the app cache dir. Type 0 adds
	 * /landavia/cache/audio, 1 adds /landavia/cache/image, 2 adds /landavia/cache, and any other
	 * value leaves the base unchanged. The folder is created if missing, so callers can write
	 * straight into it.
	 */
	public static String getdirectoryCachePath(Context context, int fileType){
		String directoryPath;
		if(isHasSD()){
			directoryPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        else{
        	directoryPath = context.getCacheDir().getAbsolutePath();
        }
		
		//分配缓存路径
		switch(fileType){
		case 0:
			directoryPath = directoryPath + "/landavia/cache/audio";
			break;
		case 1:
			directoryPath = directoryPath + "/landavia/cache/image";
			break;
		case 2:
			directoryPath = directoryPath + "/landavia/cache";
		}
		
		File directory=new File(directoryPath);//设置目录  
		if(!directory.exists()){
			directory.mkdirs();
		}
		
		return directoryPath;
	}
	
	/**
	 * The file is named by MD5Utility.encrypt of the given name, so downloadFile's lookup and
	 * write agree only when both pass the same name and type.
	 */
	public static final String getFileMD5Cachepath(Context context, String fileName_PATH, int fileType){
		String cacheFileName = MD5Utility.encrypt(fileName_PATH);
		String filePath = getdirectoryCachePath(context, fileType)+"/"+cacheFileName;
		return filePath;
	}
	
	/**
	 * Same folder as getFileMD5Cachepath, but the name is kept as given.
	 */
	public static final String getFileCachepath(Context context, String fileName_PATH, int fileType){
		String filePath = getdirectoryCachePath(context, fileType)+"/"+fileName_PATH;
		return filePath;
	}
	
	/**
	 * True only when external storage is mounted and has more than 3 MB free, so a nearly full
	 * card sends downloads to the app cache dir.
	 */
	public static final boolean isHasSD(){
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				&& (MemorySpaceCheck.getSDAvailableSize() > 3*1024*1024)){
			return true;
    	}
    	else{
    		return false;
    	}
	}
	
	/*文件最后一次修改时间+文件大小+文件名
	 */
	private static String urlToFileName(String url){
		HttpURLConnection httpUrlConnection = null;
		String cacheFileName = null;
		try {  
            URL newurl = new URL(url); 
            URLConnection rulConnection = newurl.openConnection();
            httpUrlConnection = (HttpURLConnection)rulConnection;
            // HttpURLConnection reports 0 when there is no Last-Modified header and -1 for an
            // unknown length, and these values still enter the name. E.g. 1000 and 2048 for
            // ".../b.mp3" give "10002048b.mp3".
            Long fileLastModified = httpUrlConnection.getLastModified();  //文件最后一次修改时间
            int urlFileLength = httpUrlConnection.getContentLength();  //文件大小
            int i = url.lastIndexOf("/");
            String fileName = url.substring(i + 1);
            cacheFileName = String.valueOf(fileLastModified) + String.valueOf(urlFileLength) + fileName;
        } 
        catch (Exception e){  
            // On any failure cacheFileName stays null and is returned as such.
            e.printStackTrace();
        }
		finally{
            if(httpUrlConnection!=null)
            	httpUrlConnection.disconnect();
        }
		return cacheFileName;
	}
}
