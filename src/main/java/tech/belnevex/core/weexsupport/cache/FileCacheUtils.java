/*
 * Resolves the app's cache and files directories, preferring external storage and falling back to
 * internal storage, and provides file helpers around them: recursive deletion, JPEG saving of a
 * bitmap, channel-based copying and chunked logging of long strings. clearCache joins a name onto
 * getCachePath and passes the result to deleteRecursively; the other methods stand alone and share
 * no state.
 */
package tech.belnevex.core.weexsupport.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import tech.belnevex.core.utils.MADPLogger;

public class FileCacheUtils {
	public static void clearCache(Context activity, String cachefileName) {
		String fileName;
		try{
			// Any exception while resolving the path or deleting is printed and swallowed, so
			// callers get no signal of failure.
			fileName = getCachePath(activity)+ File.separator+cachefileName;
		    File file = new File(fileName);
		    deleteRecursively(file);
		}catch(Exception e){
	         e.printStackTrace();
	    }
	}
	
	public static String getCachePath(Context activity){
		String cachePath;
        // External storage counts as usable when it is mounted or built in and not removable; even
        // then getExternalCacheDir may return null, and the check below turns that into the
        // internal cache directory.
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable();  
        if (externalStorageAvailable) {
        	File externalCacheDir = activity.getExternalCacheDir();
        	cachePath = externalCacheDir != null ? externalCacheDir.getPath() : null;  
        } else {  
        	cachePath = null;  
        }
        if(cachePath==null){
        	cachePath = activity.getCacheDir().getPath();
        }
        return cachePath;
	}
	
	public static void deleteRecursively(File file){
		// A path that is neither a file nor a directory, such as one that does not exist, falls
		// through and nothing happens.
		if(file.isFile()){
			file.delete();
		}else if(file.isDirectory()){
			File files[] = file.listFiles();
			if(files==null || files.length==0){
				file.delete();
				return;
			}else{
				// Children are deleted depth-first before the directory itself, because
				// File.delete fails on a directory that still has entries.
				for(File f:files){
					deleteRecursively(f);
				}
				file.delete();
				return;
			}
		}
	}

	public static void saveBitmap(Bitmap bitmap,String filePath,int qulity){
		File f = new File(filePath);
		// The stream is closed on every way out, also when compression fails or throws.
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Quality goes straight to JPEG compression, whose range is 0 to 100; the target file
			// was created or truncated when the stream above opened.
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, qulity, out)) {
				out.flush();
				out.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 将临时文件拷贝到缓存文件
	 */
	public static boolean copyFile(File sf, File df) {
		FileChannel srcChannel = null;
		FileChannel dstChannel = null;
		FileInputStream iStream = null;
		FileOutputStream oStream = null;
		try {
			MADPLogger.d(FileCacheUtils.class.getSimpleName(),"复制临时文件到缓存文件-----准备...");
			MADPLogger.d(FileCacheUtils.class.getSimpleName(),"复制临时文件到缓存文件-----临时文件地址："+sf.getAbsolutePath());
			MADPLogger.d(FileCacheUtils.class.getSimpleName(),"复制临时文件到缓存文件-----缓存文件地址："+df.getAbsolutePath());
			iStream = new FileInputStream(sf);
			oStream = new FileOutputStream(df);
			srcChannel = iStream.getChannel();
			dstChannel = oStream.getChannel();
			// Copies the whole source from offset 0 in one channel transfer; the destination was
			// truncated when its stream opened, so an earlier cache file is replaced.
			srcChannel.transferTo(0, srcChannel.size(), dstChannel);
		} catch (IOException e) {
			MADPLogger.d(FileCacheUtils.class.getSimpleName(),"复制临时文件到缓存文件----复制出现异常");
			MADPLogger.d(FileCacheUtils.class.getSimpleName(),e.getMessage());
			return false;
		}finally{
			// Close failures are only logged, and the method still returns true once the transfer
			// has succeeded.
			try {
				if(iStream!=null){
					iStream.close();
				}
				if(srcChannel!=null){
					srcChannel.close();
				}
				if(oStream!=null){
					oStream.close();
				}
				if(dstChannel!=null){
					dstChannel.close();
				}
			} catch (IOException e) {
				MADPLogger.d(FileCacheUtils.class.getSimpleName(),"复制临时文件到缓存文件----关闭文件流失败");
				MADPLogger.d(FileCacheUtils.class.getSimpleName(),e.getMessage());
			}
		}
		return true;
	}

	public static void logLongString(String logTag, String s)
	{
		int strLength = s.length();
		int start = 0;
		int end = 2000;
		// Splits the text into 2000-character pieces tagged with their index, at most 100 of them:
		// 4500 characters log [0] 0–2000 and [1] 2000–4000 as warnings and [2] 4000–4500 as debug,
		// since only the last piece uses Log.d.
		for (int i = 0; i < 100; i++)
		{
			//剩下的文本还是大于规定长度则继续重复截取并输出
			if (strLength > end)
			{
				Log.w(logTag + "[" + i + "]", s.substring(start, end));
				start = end;
				end = end + 2000;
			}
			else
			{
				Log.d(logTag + "[" + i + "]", s.substring(start, strLength));
				break;
			}
		}
	}


	/**
	 * 获取files目录路径，优先外部存储，其次应用内部的files目录
	 */
	public static String getFilesDirPath(Context context, String type){
		String path = "";
		// With storage mounted, the first entry of getExternalFilesDirs (the primary external
		// volume) is used; otherwise getExternalFilesDir is tried; both fall back to the internal
		// files directory when null.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File[] files = context.getExternalFilesDirs(type);
			if (files.length>0&&files[0]!=null){
				path = files[0].getAbsolutePath();
			}else {
				path = context.getFilesDir().getAbsolutePath();
			}
		}else {
			File file = context.getExternalFilesDir(type);
			if (file !=null && !TextUtils.isEmpty(file.getAbsolutePath())) {
				path = file.getAbsolutePath();
			}else {
				path = context.getFilesDir().getAbsolutePath();
			}
		}
		return path;
	}


}
