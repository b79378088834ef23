/*
 * Stand-in for the AIDL interface of the Sunmi built-in printer service (package woyou.aidlservice.jiuiv5),
 * a device that these machines lack. It holds only the calls that MainActivity makes by reflection, each
 * with its callback last (the app passes null), and the Stub that hands the service over in-process.
 */
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface IWoyouService extends IInterface {

    void printerInit(Object callback);

    void printBitmap(Bitmap bitmap, Object callback);

    void lineWrap(int lines, Object callback);

    abstract class Stub extends Binder implements IWoyouService {
        private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWoyouService asInterface(IBinder binder) {
            return binder == null ? null : (IWoyouService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
