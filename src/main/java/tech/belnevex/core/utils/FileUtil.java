/*
 * Static file helpers. copyFile streams one file path to another, and copyAssetFile copies a
 * packaged asset into the app's data directory. getMimeType maps a dotted extension to a MIME
 * type, which CusWebViewApiUtil uses as the content type of intercepted WebView responses. The
 * copy helpers loop over fixed-size buffers until read signals end of stream and close their
 * streams on every path. copyFile reports failure by its result, while copyAssetFile passes
 * IOException to the caller.
 */
package tech.belnevex.core.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * A missing source file does nothing. Any exception is printed and swallowed; the result is
     * true only when the whole file was copied.
     */
    public static boolean copyFile(String oldPath, String newPath) {
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { // 文件存在时
                InputStream inStream = new FileInputStream(oldPath); // 读入原文件
                FileOutputStream fs = null;
                try {
                    fs = new FileOutputStream(newPath);
                    // The running total is printed after every chunk; for example, a 3000-byte file
                    // prints 1444, 2888 and 3000.
                    byte[] buffer = new byte[1444];
                    while ((byteread = inStream.read(buffer)) != -1) {
                        bytesum += byteread; // 字节数 文件大小
                        System.out.println(bytesum);
                        fs.write(buffer, 0, byteread);
                    }
                } finally {
                    inStream.close();
                    if (fs != null) fs.close();
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * The destination is the package's data directory plus fileName; IOException from open or
     * write reaches the caller.
     */
    public static void copyAssetFile(Context context, String fileName) throws IOException {
        String outFileName = "/data/data/" + context.getPackageName() + File.separator;
        File file = new File(outFileName + fileName);
        // Returns early when the asset was already copied.
        if (file.exists() && file.isFile()) return;
        InputStream inputStream = context.getAssets().open(fileName);
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(outFileName + fileName);
            byte[] buffer = new byte[1024];
            int len;
            // Copies until read returns a non-positive count.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
        } finally {
            if (outputStream != null) outputStream.close();
            inputStream.close();
        }
    }

    /**
     * Expects the extension with its leading dot and matches exactly, so case matters: ".css"
     * gives text/css but ".CSS" gives text/html. Null, empty and unknown extensions all return
     * text/html.
     */
    public static String getMimeType(String filePath) {
        String type = "text/html";
        if (TextUtils.isEmpty(filePath)) return type;
        if (filePath.equals(".html")) {
            type = "text/html";
        } else if (filePath.equals(".js")) {
            type = "application/x-javascript";
        } else if (filePath.equals(".css")) {
            type = "text/css";
        } else if (filePath.equals(".ttf")) {
            type = "application/octet-stream";
        } else if (filePath.equals(".json")) {
            type = "text/json";
        } else if (filePath.equals(".zip")) {
            type = "application/zip";
        } else if (filePath.equals(".jar")) {
            type = "application/java-archive";
        } else if (filePath.equals(".exe")) {
            type = "application/octet-stream";
        } else if (filePath.equals(".ico")) {
            type = "application/octet-stream";
        } else if (filePath.equals(".xml")) {
            type = "text/xml";
        } else if (filePath.equals(".png")) {
            type = "image/png";
        } else if (filePath.equals(".jpg")) {
            type = "image/jpg";
        } else if (filePath.equals(".jif")) {
            type = "image/jpeg";
        } else if (filePath.equals(".pdf")) {
            type = "application/pdf";
        } else if (filePath.equals(".jpeg")) {
            type = "image/jpeg";
        } else if (filePath.equals(".mp3")) {
            type = "audio/mpeg";
        } else if (filePath.equals(".wav")) {
            type = "audio/x-wav";
        } else if (filePath.equals(".rpm")) {
            type = "audio/x-pn-realaudio-plugin";
        } else if (filePath.equals(".ram")) {
            type = "audio/x-pn-realaudio";
        } else if (filePath.equals(".avi")) {
            type = "video/x-msvideo";
        } else if (filePath.equals(".mov")) {
            type = "video/quicktime";
        } else if (filePath.equals(".asf")) {
            type = "video/x-ms-asf";
        } else if (filePath.equals(".movie")) {
            type = "video/x-sgi-movie";
        } else if (filePath.equals(".mpg")) {
            type = "video/mpeg";
        } else if (filePath.equals(".mpeg")) {
            type = "video/mpeg";
        } else if (filePath.equals(".mp4")) {
            type = "video/mp4";
        }
        return type;
    }
}
