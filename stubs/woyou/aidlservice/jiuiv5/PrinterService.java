/*
 * Stand-in for the Sunmi built-in printer service behind IWoyouService, a device that these machines lack.
 * Each receipt that the app prints is kept as a PNG file, target/printers/sunmi-<n>.png, where a person
 * can look at it.
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.atomic.AtomicInteger;

public class PrinterService extends IWoyouService.Stub {
    private static final AtomicInteger receipts = new AtomicInteger();
    /** The file of the newest receipt. */
    public static volatile File last;

    @Override
    public void printerInit(Object callback) {
        // the paper is ready: nothing to reset in a file
    }

    @Override
    public void printBitmap(Bitmap bitmap, Object callback) {
        File file = new File("target/printers", "sunmi-" + receipts.incrementAndGet() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        last = file;
        System.out.println("[Sunmi printer] " + bitmap.getWidth() + "x" + bitmap.getHeight() + " receipt in " + file);
    }

    @Override
    public void lineWrap(int lines, Object callback) {
        // feeding paper leaves no mark in the file
    }
}
