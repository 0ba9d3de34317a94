/*
 * Stages a PDF file, or the image of one PDF page, in the app cache so it can be shared through a
 * FileProvider content URI. savePdfToCacheDir and saveBitmapToCacheDir each copy their source over
 * a fixed file in the cache's "images" folder. getUriPdfToShare or getUriImageToShare then turns
 * that file into a URI. A page image is read from a JPEG in the given pages folder, and MuPDFCore
 * renders and writes that JPEG there first when it is missing.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.artifex.mupdfdemo.MuPDFCore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BitmapUtil {

    /**
     * Returns null when no PDF has been staged or when the provider lookup throws.
     */
    public static Uri getUriPdfToShare(Context context) {
        File imagePath = new File(context.getCacheDir(), "images");
        File newFile = new File(imagePath, "pdftmp.pdf");
        if (!newFile.exists()) {
            return null;
        }
        Uri contentUri = null;
        try {
            contentUri = FileProvider.getUriForFile(context, "com.zalratec.novavision", newFile);
        }catch (Exception e){
            e.printStackTrace();
        }
        return contentUri;
    }
    public static boolean savePdfToCacheDir(Context context,String pdfPath) {
        File imagePath = context.getCacheDir();
        File imageToShare = new File(imagePath,"images");
        imageToShare.mkdirs();

        File imageFile = new File(imageToShare, "pdftmp.pdf");
        // Deleting before the source check means a failed call leaves nothing staged, so
        // getUriPdfToShare then returns null instead of an older PDF.
        imageFile.delete();

        File pageFile = new File(pdfPath);
        if (!pageFile.exists()) {
            return false;
        }
        try {
            copy(pageFile,imageFile);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public static Uri getUriImageToShare(Context context) {
        File imagePath = new File(context.getCacheDir(), "images");
        File newFile = new File(imagePath, "filetmp.jpg");
        if (!newFile.exists()) {
            return null;
        }
        Uri contentUri = null;
        try {
            contentUri = FileProvider.getUriForFile(context, "com.zalratec.novavision", newFile);
        }catch (Exception e){
            e.printStackTrace();
        }
        return contentUri;
    }

    /**
     * Returns false for a null core or context, a negative position, or a page that cannot be
     * rendered or copied.
     */
    public static boolean saveBitmapToCacheDir(Context context, String pagerDir, MuPDFCore core,int position) {
        if(core == null){
            return false;
        }
        if(context == null){
            return false;
        }
        if(position < 0) {
            return false;
        }
        File imagePath = context.getCacheDir();
        File imageToShare = new File(imagePath,"images");
        imageToShare.mkdirs();

        File imageFile = new File(imageToShare, "filetmp.jpg");
        imageFile.delete();

        // For position 3 this is pagerDir/3PORT.jpg, reused by later calls once written.
        File pageFile = new File(pagerDir+File.separator+position+"PORT.jpg");
        if (!pageFile.exists()) {
            // The render result is not checked here; the exists test below decides.
            createFileSrc(core,position,pageFile);
        }
        if (!pageFile.exists()) {
            return false;
        }
        try {
            copy(pageFile,imageFile);
        } catch (IOException e) {
            return false;
        }
        return true;
    }



    /**
     * Draws the whole page into a fixed 1080x1920 ARGB bitmap and writes it as a JPEG at quality
     * 30, returning false on any exception.
     */
    private static boolean createFileSrc(MuPDFCore core,int number, File image){
        int wPage = 1080;
        int hPage = 1920;
        Bitmap bitmap = Bitmap.createBitmap(wPage, hPage, Bitmap.Config.ARGB_8888);
        MuPDFCore.Cookie cookie = core.new Cookie();
        try {
            core.drawPage(bitmap, number, wPage, hPage,0,0,wPage, hPage, cookie);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, bytes);
            image.createNewFile();
            try (FileOutputStream fo = new FileOutputStream(image)) {
                fo.write(bytes.toByteArray());
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies in 1 KB chunks until read signals end of stream; the finally blocks close the output
     * before the input, even when a read or write throws.
     */
    private static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
