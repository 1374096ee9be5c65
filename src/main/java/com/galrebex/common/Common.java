/*
 * Static helpers for device identity, external storage, text checks and shrinking pictures.
 * getList and toUTF8 re-decode text that arrived as ISO-8859-1 into UTF-8, and getList then splits
 * it into maps. zipImage and compressImage both decode a picture with a sample size, overwrite the
 * source file with a JPEG and record it through Image.insert. Each returns a map with path, name
 * and createtime keys, or null. zipImage gets the dimensions from getJPEGDimension, which walks
 * the JPEG segment markers, while compressImage reads bounds with BitmapFactory and writes through
 * writeFile.
 */
package com.galrebex.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galrebex.config.Image;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Common {

	private static final String TAG = "Common";
	
	/**
	 * 项目根路径
	 */
	public static final String APP_DIR      = "/data/data/com.galrebex.ctmusic";

	/**
	 * 存放config.db的路径
	 */
	public static final String CONFIG_DIR   = "/data/data/com.galrebex.ctmusic/databases";

	/**
	 * config.db所在的完整路径
	 */
	public static final String CONFIG_DB    = "/data/data/com.galrebex.ctmusic/databases/config";
	
	/**
	 * 配置表名
	 */
	public static final String CONFIG_TABLE_NAME = "config";
	
	public static final String CONFIG_URL = "http://config.example/web_content/aiyuepai/aiyuepai_android_settings.properties";
	
	public static final String CONFIG_URL2 = "http://settings.example/huipai/huipai_android_tele_settings.properties";
	
	/**
	 * 最大拍照上传图片大小（默认20K 单位字节）
	 */
	public static final long MAX_UPLOAD_IMAGE_SIZE = 20 * 1024;
	
	/**
	 * 相机调用失败的错误ID
	 */
	public static final int CAMERA_ERROR    = 100901;
	
	
	/**
	 * 缩放图片的宽度(像素)
	 */
	public static final int IMAGE_MAX_WIDTH = 300;
	
	/**
	 * 缩放图片的高度
	 */
	public static final int IMAGE_MAX_HEIGHT = 400;
	
	/**
	 * 本地历史记录最大保存数量
	 */
	public static final int MAX_HISTORY_RECORD = 50;
	
	/**
	 *  获取手机IMEI
	 * @param context
	 */
	public static String getIMEI(Context context) {
		// Returns the device ID.
		TelephonyManager  tm   = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Goes straight to TelephonyManager, and the result may be null when the device reports no
		// ID.
		return tm.getDeviceId();
	}
	
    public static String getIMSIOrIMEI(Context context) {
    
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The subscriber ID is preferred, and the device ID is used only when it is null or empty,
        // so the result can be either kind of identifier.
        String subscriberId = tm.getSubscriberId();
        if (null == subscriberId || "".equals(subscriberId)) {
            subscriberId = tm.getDeviceId();
        }
        return subscriberId;
    }
	
	/**
	 *  判断 SD卡是否准备好
	 */
	public static boolean isSDCardReady(){
		// Only the read-write mounted state counts, so a card mounted read-only returns false.
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * 获取SD卡根路径
	 */
	public static String getSdDirectory() {
		  return Environment.getExternalStorageDirectory().getPath();
	}
	
	/**
	 * @param info
	 *            返回的字符串参数
	 * @return
	 * 
	 * 处理返回的值
	 */
	public static List<HashMap<String, String>> getList(String info) {

		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

		if (info == null || "".equals(info)) {
			return list;
		}
		
		try {
			// Each char is turned back into one byte and the bytes are decoded as UTF-8, undoing
			// text that was decoded with the wrong charset. Chars above U+00FF become '?' first,
			// and on a charset error the text is kept as it was.
			info = new String(info.getBytes("ISO-8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// The format is records split by "$$", pairs by ",," and key from value by "::". For
		// example, "a::1,,b::2$$a::3" gives [{a=1,b=2},{a=3}]. A repeated key within one record
		// keeps its last value; a pair with no value ("a::" or "a") maps to "".
		String returnInfo[] = info.split("\\$\\$");
		// String.split drops trailing empty pieces, but an empty record in the middle, as in
		// "a::1$$$$b::2", still yields a map {""=""}.
		for (String s : returnInfo) {
			HashMap<String, String> map = new HashMap<String, String>();
			String maps[] = s.split(",,");
			for (String m : maps) {
				String attris[] = m.split("::");
				map.put(attris[0], attris.length > 1 ? attris[1] : "");

			}
			list.add(map);
		}
		return list;
	}
	
	/**
	 * 处理异常
	 * 
	 * @param exc
	 *            Exception 异常
	 * @return String 处理后的异常描述
	 */
	public static String wrap(Exception exc) {
		// Builds text shaped like printStackTrace output, for example "java.io.IOException:
		// x\n\tat A.b(A.java:1)\n", covering only this exception and none of its causes.
		StackTraceElement elem[] = exc.getStackTrace();
		StringBuffer sbBuffer = new StringBuffer();
		sbBuffer.append(exc);
		sbBuffer.append("\n");
		for (int index = 0; index < elem.length; index++) {
			sbBuffer.append("\tat ");
			sbBuffer.append(elem[index]);
			sbBuffer.append("\n");
		}
		return sbBuffer.toString();
	}
	
    /**
     * 校验邮箱格式
     * @param mail
     */
    public static boolean checkEmail( String mail ) {
    	String regex = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
    	Pattern p = Pattern.compile(regex);          
    	Matcher m = p.matcher(mail);         
    	// matches() needs the whole text to be the address.
    	return m.matches();
    }
	
    /**
     * 校验描述字段合法性
     * @param words
     */
    public static boolean isAcceptWords( String words ) {
    	String regex = "^([\\u4e00-\\u9fa5]|[\\w,.?!，。！？]){1,200}$";
    	Pattern p = Pattern.compile(regex);          
    	Matcher m = p.matcher(words);         
    	// The regex is anchored with ^ and $, so find() tests the whole text. That text must be 1
    	// to 200 chars, each a CJK ideograph U+4E00–U+9FA5, a word char or one of the listed ASCII
    	// and full-width punctuation marks, so a space fails.
    	return m.find();
    }
    
    /**
     * 从url中过滤出域名
     * @param url
     */
    public static String getDomainFromHttp( String url) {
    	// The host is the run of letters, digits, underscores and dots after the scheme, and any
    	// other char, such as a port colon, ends it.
    	Pattern p = Pattern.compile("https?\\:\\/\\/[\\w\\.]+");   
    	Matcher m = p.matcher(url);
    	if( m.find() ) {
    		p = Pattern.compile("[\\w\\.]+");
    		m = p.matcher( m.group() );
    		if( m.find() && m.find() ) {
    			return m.group();
    		}
    	} else {
    		p = Pattern.compile("[\\w\\.]+");   
    		m = p.matcher(url);
    		if( m.find() ) {
    			return m.group();
    		}
    	}    	
    	return null;
    }
    
    /**
     * @param s
     * @return 把字符串s中的ISO-8859-1字符集换成UTF-8
     */
    public static String toUTF8( String s ) {
    	// Null goes back unchanged, and any other text gets the same byte re-decoding as in
    	// getList.
    	if (s == null) {
 		   s = null;
 	    } else {
 		   try {
 			   s = new String(s.getBytes("ISO-8859-1"), "UTF-8");
 		   } catch (UnsupportedEncodingException e) {
 			   
 		   }
 	    } 	
    	return s;
    }
    
    /**
     * The file must start with the JPEG SOI bytes 0xFF 0xD8. Otherwise, or on any read error in
     * the body, null is returned.
     */
    public static Dimension getJPEGDimension(File f) throws IOException {
		FileInputStream fis = null;
		Dimension d = null;
		try{
		    fis = new FileInputStream(f);
	  
		    // check for SOI marker
		    if(fis.read() != 255 || fis.read() != 216)
		        return null;
	  
		    // walk the segments until the SOF0 marker
		    while (fis.read() == 255) {
		        // Each segment is 0xFF, a marker byte, then a length. The loop ends at the first
		        // byte that is not 0xFF, including -1 at end of file, and leaves null if SOF0 was
		        // not reached.
		        int marker = fis.read();
		        // The length is big-endian and counts its own two bytes, hence skip(oplen - 2).
		        // For example, the bytes 0x00 0x11 give 17, and 15 bytes are skipped.
		        int oplen = (fis.read() << 8) | fis.read();
	  
		        if (marker == 0xC0) {
		            // Only the baseline SOF0 marker is read. Its precision byte is skipped, and
		            // the height comes before the width.
		            fis.skip(1);
		            
		            int h = (fis.read() << 8) | fis.read();
		           
		            int w = (fis.read() << 8) | fis.read();
	  
		            d = new Dimension(w, h);
		            break;
		        }
		        fis.skip(oplen - 2);
		    }

		}catch (Exception e) {
		} finally {
			 // A failure in close() is not caught and reaches the caller as the declared
			 // IOException.
			 if( fis !=null ) {
				 
				 fis.close();
			 }
		}
		return d;
		
	}
    
    public static HashMap<String, String> zipImage( String path) {

		 BufferedOutputStream out = null;
    	HashMap<String, String> map =null;
    	File f = new File(path);
    	Bitmap bitmap = null;
    	try {
    		 Dimension d = getJPEGDimension(f);
        	 if ( d == null ) {
        		 return null;
        	 }
        	
			 int w = d.getWidth();
			 int h = d.getHeight();
			// 压缩比
			 int r = 1;
			 
			 if( w < h ) {
				  // Integer division picks the larger of the two ratios, with the bounds swapped
				  // for landscape. For 1200x1600 the ratios are 1200/300 = 4 and 1600/400 = 4,
				  // giving 4, and for 1600x1200 the result is 1600/400 = 4.
				  r = ( w/IMAGE_MAX_WIDTH < h/IMAGE_MAX_HEIGHT )?
						 h/IMAGE_MAX_HEIGHT:w/IMAGE_MAX_WIDTH;
				  
			 } else {
				 r = ( w/IMAGE_MAX_HEIGHT < h/IMAGE_MAX_WIDTH )?
						 h/IMAGE_MAX_WIDTH:w/IMAGE_MAX_HEIGHT;
			 }
			
			 BitmapFactory.Options opts = new BitmapFactory.Options();
			 opts.inTempStorage = new byte[16*1024];
			 // A ratio of 0, for a picture below the bounds, is raised to 1, which decodes it at
			 // full size.
			 opts.inSampleSize = r>1?r:1;
		     bitmap = BitmapFactory.decodeFile(path, opts);
			 opts.inTempStorage = null;
			 // An undecodable file is left as it was.
			 if ( bitmap == null ) {
				 return null;
			 }
			 // The source file is truncated and rewritten only after decoding, because the bitmap
			 // now holds the pixels.
			 out = new BufferedOutputStream(new FileOutputStream(f));
			 
			 int quality=40;
			 // Quality is 40, or 20 when either decoded side exceeds 500 pixels.
			 if( bitmap.getWidth() > 500 || bitmap.getHeight() > 500 ) {
				quality = 20;
			 }
			 bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			 out.flush();
			 DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 String name = f.getName();
			 String time = df.format(new Date());
			 // If Image.insert fails, null is returned even though the file has already been
			 // rewritten.
			 if( Image.insert(path, name, time, "") ) {
				 map = new HashMap<String, String>();
			
				 map.put("path", path);
				 map.put("name", name);
				 map.put("createtime", time);
			 } else {
				 map = null;
			 }
    	    			
			return map;
		} catch(Exception e) {
			// On any other failure the history row for this path is removed and null is returned.
			Image.deleteOneHistory(path);
	} finally {
		try {
			// The bitmap is recycled only when the output stream was opened, and System.gc() is
			// requested on every path.
			if( out != null ) {
				 if( bitmap != null ) {
					 bitmap.recycle();
				 }
				 out.close();
			}
		} catch (Exception e) {
		}
		
		System.gc();
	}
	    return null;
    }

	public static HashMap<String, String> compressImage( String fileName, int percent, Context ct) {
		
		String outName =  fileName;
		HashMap<String, String> map = null;
		File file = new File(fileName);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This bounds-only pass fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(fileName, opts);

		// calculate the inSampleSize

		int inSampleSize = 1;

		if (opts.outWidth > IMAGE_MAX_WIDTH || opts.outHeight > IMAGE_MAX_HEIGHT) {
			// The sample is 2^round(log2(longest side / 300)), so only IMAGE_MAX_WIDTH sets the
			// size and the height bound only triggers it. A 1600-pixel side gives 1600/300 ≈ 5.33,
			// log2 ≈ 2.41, rounded to 2, so the sample is 4, while 350x380 gives log2 ≈ 0.34 and a
			// sample of 1.
			inSampleSize = (int) Math.pow(
					2.0,
					(int) Math.round(Math.log(IMAGE_MAX_WIDTH
							/ (double) Math.max(opts.outHeight, opts.outWidth))
							/ Math.log(0.5)));
		}

		opts.inJustDecodeBounds = false;
		opts.inSampleSize = inSampleSize;

		Bitmap bitmap = BitmapFactory.decodeFile(fileName, opts);
		
		// Same name as the input, so the original is overwritten. No row is added when it fails.
		if (!writeFile(outName, bitmap, percent, ct)) {
			return null;
		}
		
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String name = file.getName();
	    
	    String time = df.format(new Date());
	    if (Image.insert(outName, name, time, "")) {
	        map = new HashMap<String, String>();
	        map.put("path", outName);
	        map.put("name", name);
	        map.put("createtime", time);
        }
	    return map;
	}
    
	/**
	 * @param percent 压缩的百分比
	 * @param ct  android上下文
	 */
	private static boolean writeFile(String file, Bitmap bitmap, int percent, Context ct) {
        // Returns false for a null bitmap, a failed compress or an IOException, and returns true
        // only after JPEG data was written at quality percent.
        if (bitmap == null) {
            Log.w(TAG, "Can't write file. Bitmap is null.");
            return false;
        }

        BufferedOutputStream out = null;

        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, percent, out)) {
                return false;
            }
        } catch (IOException e) {
            Log.e(TAG, String.valueOf(e.getMessage()));
            return false;
        } finally {

            if (out != null) {
            	
                try {
                	// The bitmap is recycled whenever the stream was opened, even on failure, so
                	// callers must not use it after writeFile.
                	bitmap.recycle();
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close file.");
                }
            }
        }
        return true;
    }
	
}
