/*
 * Hosts a full-screen WebView point-of-sale page and links it to device features through a
 * JavaScript bridge named QatraApp. Requests to APP_HOST are served from bundled assets, except
 * that a downloaded index.html overrides the bundled one; that override is dropped on the next
 * launch unless the page confirms it. Receipt lines arrive as JSON and are drawn into a bitmap.
 * The bitmap is then sent on a worker thread to a Bluetooth printer, a TCP printer or a built-in
 * printer service reached through reflection. Outcomes go back to the page through window
 * callbacks run on the UI thread. Settings, UI version data and local backups live in one
 * SharedPreferences file and the app's files directory.
 */
package iq.qatra.pos;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextPaint;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Single activity whose content is one WebView inside a FrameLayout; the view is rebuilt whenever
 * openWeb runs.
 */
public class MainActivity extends Activity {

    // إصدار الكود المحلي، يقرأه الجسر عبر nativeVersion
    private static final int NATIVE_VERSION = 6;
    /**
     * Host name that exists only inside the app: requests to it are answered by
     * shouldInterceptRequest and never leave the device, and navigation to any other host is
     * handed to an external app.
     */
    private static final String APP_HOST = "pos-ui.example";
    /**
     * Opaque ARGB colour used behind both the root layout and the WebView, so no white flash shows
     * before the page paints.
     */
    private static final int NAVY = 0xFF06182F;
    /**
     * Request code that ties the Bluetooth permission prompt in listBluetooth to the callback in
     * onRequestPermissionsResult.
     */
    private static final int REQ_BT = 71;
    /**
     * Name of the private preferences file holding the server URL, printer settings, UI hash and
     * verification flag.
     */
    private static final String PREFS = "qatra";

    /**
     * Current WebView; the background printing thread and bridge calls reach it only through
     * runOnUiThread and check it for null first.
     */
    private WebView web;
    private FrameLayout root;
    /**
     * Shared by the activity and Bridge; keys used include server, pmode, pwidth, btaddr, btname,
     * netaddr, uihash and uiverify.
     */
    private SharedPreferences prefs;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Keeps the display on while the activity is visible, so the POS screen does not sleep
        // between sales.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        root = new FrameLayout(this);
        root.setBackgroundColor(NAVY);
        setContentView(root);
        // تحقق تحديث الواجهة — إن لم تُؤكَّد آخر نسخة محمّلة، احذف النسخة الحديثة
        if (prefs.getBoolean("uiverify", false)) {
            new File(new File(getFilesDir(), "webui"), "index.html").delete();
            // commit writes synchronously, so the cleared flag and hash are on disk before the
            // WebView is created.
            prefs.edit().remove("uihash").putBoolean("uiverify", false).commit();
        }
        // Runs after the rollback check so that a rejected downloaded page is already gone when
        // index.html is first requested.
        openWeb();
    }

    @SuppressWarnings("deprecation")
    private void openWeb() {
        // Removes any earlier WebView before adding the new one, so the root holds exactly one
        // child.
        root.removeAllViews();
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setTextZoom(100);
        // Turning off the cache together with the no-store headers below means a replaced
        // index.html is fetched again on every load.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setBackgroundColor(NAVY);
        // Exposes Bridge to page scripts as window.QatraApp; its annotated methods are called on a
        // WebView background thread, not the UI thread.
        web.addJavascriptInterface(new Bridge(), "QatraApp");

        // نوافذ alert/confirm تُعرض كديالوج عربي
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsConfirm(WebView view, String url, String msg, final JsResult result) {
                // Returning true tells the WebView the dialog is handled here. Because the dialog
                // cannot be cancelled, the JsResult is always resolved by one of the buttons, and
                // the page's confirm() returns true or false accordingly.
                new android.app.AlertDialog.Builder(MainActivity.this)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton("موافق", (d, w) -> result.confirm())
                        .setNegativeButton("إلغاء", (d, w) -> result.cancel())
                        .show();
                return true;
            }
            @Override
            public boolean onJsAlert(WebView view, String url, String msg, final JsResult result) {
                // Same pattern as confirm, but with one button, so alert() in the page resumes
                // only after the user taps it.
                new android.app.AlertDialog.Builder(MainActivity.this)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton("موافق", (d, w) -> result.confirm())
                        .show();
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Any navigation to another host, such as a link to the server, is passed to
                // whatever app handles ACTION_VIEW and cancelled in the WebView. If no app can
                // handle it, the exception is swallowed and nothing opens.
                if (!APP_HOST.equals(u.getHost())) {   // روابط خارجية تفتح بالمتصفح
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                    return true;
                }
                // Returning false lets the WebView load same-host URLs itself, which then go
                // through shouldInterceptRequest.
                return false;
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // Returning null lets the WebView fetch from the network as usual, so calls to the
                // configured server are not touched.
                if (!APP_HOST.equals(u.getHost())) return null;   // الطلبات الأخرى تمشي عادي
                String path = u.getPath();
                // Maps the site root to index.html; for example "/" and "" both become
                // "/index.html".
                if (path == null || path.equals("/") || path.isEmpty()) path = "/index.html";
                // Drops the leading slash to form the asset name, so "/app.js" becomes "app.js"
                // and is served as text/javascript. Any extension not listed, such as .css, falls
                // through to text/html.
                String asset = path.substring(1);
                String type = asset.endsWith(".png") ? "image/png"
                            : asset.endsWith(".webmanifest") ? "application/manifest+json"
                            : asset.endsWith(".js") ? "text/javascript" : "text/html";
                try {
                    // الواجهة المُحدّثة (مُخزّنة محلياً) لها أولوية على المرافقة للبناء
                    if (asset.equals("index.html")) {
                        File upd = new File(new File(getFilesDir(), "webui"), "index.html");
                        // Files of 20000 bytes or less are ignored here, which matches the size
                        // check in saveUi; a truncated download therefore falls back to the
                        // bundled page.
                        if (upd.exists() && upd.length() > 20000) {
                            // Set before the page is served. If the new page breaks before calling
                            // uiOk, the flag survives and onCreate deletes the file on the next
                            // launch.
                            prefs.edit().putBoolean("uiverify", true).commit(); // قيد التحقق حتى تؤكدها الواجهة عبر uiOk
                            WebResourceResponse r = new WebResourceResponse(type, "UTF-8",
                                    new java.io.FileInputStream(upd));
                            java.util.Map<String,String> h = new java.util.HashMap<>();
                            h.put("Cache-Control", "no-store");
                            r.setResponseHeaders(h);
                            return r;
                        }
                    }
                    // Throws if the asset does not exist, which the catch below turns into an
                    // empty 404.
                    InputStream in = getAssets().open(asset);
                    WebResourceResponse r = new WebResourceResponse(type, "UTF-8", in);
                    java.util.Map<String,String> h = new java.util.HashMap<>();
                    h.put("Cache-Control", "no-store");
                    r.setResponseHeaders(h);
                    return r;
                } catch (Exception e) {
                    // لنطاق التطبيق: 404 فارغ بدل null
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                            new java.util.HashMap<>(), new java.io.ByteArrayInputStream(new byte[0]));
                }
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Plain http is used because the host is virtual; every request to it is answered locally
        // by shouldInterceptRequest.
        web.loadUrl("http://" + APP_HOST + "/index.html");
    }

    @Override
    public void onBackPressed() {
        // Steps back through the page history first, so Back leaves the activity only when there
        // is no earlier page.
        if (web != null && web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int rc, String[] p, int[] gr) {
        super.onRequestPermissionsResult(rc, p, gr);
        // Called whether or not the permission was granted; the page is expected to call
        // listBluetooth again and read the perm field.
        if (rc == REQ_BT) js("window.onBtPermission && window.onBtPermission()");
    }

    private void js(final String code) {
        // evaluateJavascript must run on the UI thread, and callers include the print thread and
        // bridge threads. The null check covers a WebView that has not been created yet.
        runOnUiThread(() -> { if (web != null) web.evaluateJavascript(code, null); });
    }

    private void result(String msg, boolean ok) {
        // JSONObject.quote turns the message into an escaped, double-quoted string literal, so
        // quotes or newlines in an error text cannot break the script. The call does nothing if
        // the page has not defined onPrintResult.
        js("window.onPrintResult && window.onPrintResult(" + JSONObject.quote(msg) + "," + ok + ")");
    }

    // ==================== طباعة ====================

    private boolean hasBtPermission() {
        // Only Android 12 and later need the runtime BLUETOOTH_CONNECT grant; older versions
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /** المصفوفة [{t:"سطر", a:"c/n", s:"s/n/l", b:true/false}] → صورة عرضها عرض الكاغذ */
    private Bitmap renderLines(org.json.JSONArray lines, int paperWidth) throws Exception {
        // First pass builds one StaticLayout per JSON entry to measure the total height. Second
        // pass draws them onto a white bitmap exactly paperWidth pixels wide.
        java.util.List<android.text.StaticLayout> layouts = new java.util.ArrayList<>();
        int padding = 4, totalH = 16;
        for (int i = 0; i < lines.length(); i++) {
            JSONObject ln = lines.getJSONObject(i);
            String text = ln.optString("t", "");
            String align = ln.optString("a", "n");
            String size = ln.optString("s", "n");
            // Accepts either a JSON boolean or the number 1 for bold, as used by testPrint.
            boolean bold = ln.optBoolean("b", false) || ln.optInt("b", 0) == 1;
            TextPaint p = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            p.setColor(Color.BLACK);
            // Size codes: "l" gives 34px, "s" gives 20px, and anything else, including a missing
            // value, gives 25px.
            p.setTextSize("l".equals(size) ? 34f : "s".equals(size) ? 20f : 25f);
            p.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            android.text.Layout.Alignment al =
                    "c".equals(align) ? android.text.Layout.Alignment.ALIGN_CENTER
                                      : android.text.Layout.Alignment.ALIGN_NORMAL;
            // The wrap width is the paper width minus 4px of padding on each side, so a 384px roll
            // wraps text at 376px and long lines become several lines within one layout.
            android.text.StaticLayout sl = android.text.StaticLayout.Builder
                    .obtain(text, 0, text.length(), p, paperWidth - 2 * padding)
                    .setAlignment(al).setLineSpacing(0f, 1.1f).build();
            layouts.add(sl);
            // Height starts at 16 (8 above the first line and 8 spare), then adds each layout plus
            // a 4px gap. Two lines of 30px and 60px give 16+34+64+40 = 154px once the tail space
            // is added.
            totalH += sl.getHeight() + 4;
        }
        totalH += 40; // مسافة قطع بعد الإيصال
        // An empty array still gives a 384 or 576 by 56 white bitmap, not a zero-height one.
        Bitmap bmp = Bitmap.createBitmap(paperWidth, totalH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        // Starts 8px down, matching the 8 reserved at the top of totalH; each step repeats the 4px
        // gap used in measuring.
        int y = 8;
        for (android.text.StaticLayout sl : layouts) {
            c.save();
            c.translate(padding, y);
            sl.draw(c);
            c.restore();
            y += sl.getHeight() + 4;
        }
        return bmp;
    }

    /** صورة → بايتات ESC/POS raster (GS v 0) */
    private byte[] escposRaster(Bitmap bmp) {
        // One bit per dot, rounded up to whole bytes: a 384px width gives 48 bytes per row and
        // 576px gives 72.
        int w = bmp.getWidth(), h = bmp.getHeight();
        int bytesPerLine = (w + 7) / 8;
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        // The ESC @ reset is sent once at the start, before any image data.
        o.write(0x1B); o.write(0x40); // init
        int[] row = new int[w];
        // The image goes out in bands of at most 128 rows, each with its own GS v 0 header. A
        // 300-row bitmap becomes bands of 128, 128 and 44 rows.
        for (int y0 = 0; y0 < h; y0 += 128) {
            int rows = Math.min(128, h - y0);
            o.write(0x1D); o.write(0x76); o.write(0x30); o.write(0x00); // raster bitmap
            // Width in bytes and height in rows are written low byte first, then high byte, as the
            // command's xL xH yL yH fields.
            o.write(bytesPerLine & 0xFF); o.write((bytesPerLine >> 8) & 0xFF);
            o.write(rows & 0xFF); o.write((rows >> 8) & 0xFF);
            for (int y = 0; y < rows; y++) {
                bmp.getPixels(row, 0, w, 0, y0 + y, w, 1);
                for (int xb = 0; xb < bytesPerLine; xb++) {
                    int byteVal = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xb * 8 + bit;
                        int dot = 0;
                        if (x < w) {
                            int px = row[x];
                            // Integer luma weights 0.299, 0.587 and 0.114. A grey of 100,100,100
                            // gives 100 and prints black; 200,200,200 gives 200 and stays white.
                            int luma = (Color.red(px) * 299 + Color.green(px) * 587
                                    + Color.blue(px) * 114) / 1000;
                            dot = luma < 140 ? 1 : 0; // النقطة سوداء إن كانت الإضاءة أقل من 140
                        }
                        // Shifts left so the leftmost pixel of each group ends up in the most
                        // significant bit. Bits past the image width stay 0, meaning blank.
                        byteVal = (byteVal << 1) | dot;
                    }
                    o.write(byteVal);
                }
            }
        }
        // ESC d 4 feeds four lines after the image, so the receipt clears the cutter.
        o.write(0x1B); o.write(0x64); o.write(4); // feed 4 lines
        return o.toByteArray();
    }

    /** إرسال RAW بـ RFCOMM (Serial Port Profile) للطابعة الحرارية */
    private void sendBluetooth(String address, byte[] data) throws Exception {
        // Checks run in order: empty address, missing permission, then missing or disabled
        // adapter. Each failure throws an Arabic message that doPrint passes to the page
        // unchanged.
        if (address == null || address.isEmpty()) throw new Exception("اختر طابعة البلوتوث من الإعدادات");
        if (!hasBtPermission()) throw new Exception("صلاحية البلوتوث غير ممنوحة");
        BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
        if (ad == null || !ad.isEnabled()) throw new Exception("البلوتوث مغلق");
        BluetoothDevice dev = ad.getRemoteDevice(address);
        // Creates a socket for the serial-port service record, which common Bluetooth thermal
        // printers accept as raw bytes.
        BluetoothSocket sock = dev.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        try {
            // Discovery is stopped before connecting because a running scan slows or disrupts
            // RFCOMM connects. A SecurityException from missing scan permission is ignored so
            // printing can continue.
            try { ad.cancelDiscovery(); } catch (SecurityException ignored) { } // يحتاج BLUETOOTH_SCAN منذ Android 12
            sock.connect();
            OutputStream os = sock.getOutputStream();
            int chunk = 1024;
            // Writes in 1024-byte slices with a 30ms pause after each. A 10000-byte job takes 10
            // writes, about 300ms of pauses, then 600ms more before close so the printer can take
            // in the tail.
            for (int i = 0; i < data.length; i += chunk) {
                os.write(data, i, Math.min(chunk, data.length - i));
                os.flush();
                Thread.sleep(30);   // مهلة بين الدفعات
            }
            Thread.sleep(600);          // مهلة قبل إغلاق الاتصال
        } finally {
            // The socket is closed on every path, including a failed connect or an interrupted
            // sleep.
            try { sock.close(); } catch (Exception ignored) {}
        }
    }

    // ---- طباعة Sunmi المدمجة (عبر خدمة Woyou بـ AIDL reflection) ----
    private static final String[] SUNMI_PACKAGES = {
        "woyou.aidlservice.jiuiv5", "woyou.aidlservice.jsapi"
    };

    private String sunmiPackage() {
        // Returns the first candidate package that is installed as a system app. A missing package
        // throws NameNotFoundException, which is caught so the next name is tried.
        for (String p : SUNMI_PACKAGES) {
            try {
                if ((getPackageManager().getApplicationInfo(p, 0).flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0)
                    return p;
            } catch (Exception ignored) { }
        }
        return null;
    }

    /**
     * True when either candidate service package is installed as a system app.
     */
    private boolean isSunmi() { return sunmiPackage() != null; }

    /** الوضع الحالي: يحترم اختيار المستخدم (pmode)، والتلقائي يعتمد وجود خدمة Sunmi */
    private String printerMode() {
        // An empty pmode means the user never chose a mode: the result is the built-in printer
        // mode when its service exists, else "none". Any stored string, including "android" or
        // "network", is returned as is.
        String m = prefs.getString("pmode", "");
        if (m.isEmpty()) return isSunmi() ? "sunmi" : "none";
        return m;
    }

    /** طباعة TCP RAW (المنفذ الافتراضي 9100) على طابعة شبكية بعنوان IP */
    private void sendNetwork(String addr, byte[] data) throws Exception {
        // An address in host or host:port form. "host:9101" gives port 9101 and host "host";
        // "host" alone keeps port 9100. A non-numeric port makes parseInt throw, which surfaces as
        // the print error.
        if (addr == null || addr.trim().isEmpty())
            throw new Exception("اكتب عنوان الطابعة (IP) من الإعدادات");
        addr = addr.trim();
        int port = 9100;
        int i = addr.lastIndexOf(':');
        if (i > 0) { port = Integer.parseInt(addr.substring(i + 1)); addr = addr.substring(0, i); }
        java.net.Socket s = new java.net.Socket();
        try {
            // Waits at most 4000ms for the TCP connect; a refused connection is rethrown below
            // with a message naming the address and port.
            s.connect(new java.net.InetSocketAddress(addr, port), 4000);
            OutputStream os = s.getOutputStream();
            int chunk = 1024;
            for (int off = 0; off < data.length; off += chunk) {
                os.write(data, off, Math.min(chunk, data.length - off));
                os.flush();
                // Slices and pauses as in sendBluetooth but shorter: 20ms between 1024-byte writes
                // and 500ms before closing.
                Thread.sleep(20);
            }
            Thread.sleep(500);
        } catch (java.net.ConnectException e) {
            throw new Exception("تعذّر الاتصال بالطابعة " + addr + ":" + port
                    + ". تأكد من العنوان وأنها على نفس الشبكة");
        } finally { try { s.close(); } catch (Exception ig) { } }
    }

    /**
     * Calls the first public method with this name and argument count, ignoring parameter types.
     * This works because each service method used below has a single overload of the given arity.
     */
    private Object callRemote(Object target, Class<?> cls, String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : cls.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                return m.invoke(target, args);
        }
        throw new NoSuchMethodException(name);
    }

    /** طباعة صورة عبر خدمة Sunmi المدمجة (AIDL) — بلا تطبيق طرف ثالث */
    private void printSunmi(final Bitmap bmp) throws Exception {
        // Flow: find the service package, load its interface and Stub classes from that package's
        // code, bind, wait for the binder, turn it into the interface with Stub.asInterface, call
        // three methods, then unbind.
        String pkg = sunmiPackage();
        if (pkg == null) throw new Exception("خدمة طابعة Sunmi غير موجودة على هذا الجهاز. جرّب طباعة الشبكة أو البلوتوث من الإعدادات");
        // CONTEXT_INCLUDE_CODE gives a class loader for the service package's own classes, so its
        // AIDL interface can be used without compiling against it.
        Context fc = createPackageContext(pkg, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        ClassLoader cl = fc.getClassLoader();
        final Class<?> cSvc  = cl.loadClass(pkg + ".IWoyouService");
        final Class<?> cStub = cl.loadClass(pkg + ".IWoyouService$Stub");
        final java.lang.reflect.Method asInterface = cStub.getMethod("asInterface", android.os.IBinder.class);

        // A one-element array lets the connection callback hand the interface object back to this
        // thread; the latch signals that the callback has run.
        final Object[] holder = new Object[1];
        final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        Intent it = new Intent(); it.setPackage(pkg); it.setAction(pkg + ".IWoyouService");
        ServiceConnection sc = new ServiceConnection() {
            public void onServiceConnected(ComponentName n, android.os.IBinder service) {
                // onServiceConnected arrives on the main thread, so this method must run on a
                // worker thread. doPrint is its only caller and runs it on one, otherwise the
                // await below would block the callback until timeout.
                try { holder[0] = asInterface.invoke(null, service); } catch (Exception e) { }
                latch.countDown();
            }
            public void onServiceDisconnected(ComponentName n) { }
        };
        if (!bindService(it, sc, Context.BIND_AUTO_CREATE))
            throw new Exception("خدمة طابعة Sunmi غير موجودة على هذا الجهاز");
        try {
            // Fails if the service does not connect within 5 seconds or asInterface threw and left
            // holder empty.
            if (!latch.await(5, java.util.concurrent.TimeUnit.SECONDS) || holder[0] == null)
                throw new Exception("تعذّر الاتصال بخدمة طابعة Sunmi");
            Object s = holder[0];
            // آخر معامل في كل استدعاء هو الـcallback (null)
            callRemote(s, cSvc, "printerInit", new Object[]{null});
            callRemote(s, cSvc, "printBitmap", bmp, null);
            // Feeds four lines after the bitmap, matching the feed at the end of escposRaster.
            callRemote(s, cSvc, "lineWrap", 4, null);
        } finally { try { unbindService(sc); } catch (Exception ig) { } }
    }

    private void doPrint(final org.json.JSONArray lines) {
        final String mode = printerMode();
        // Only a stored width of exactly 80 selects 576 dots; every other value prints at 384.
        final int width = prefs.getInt("pwidth", 58) == 80 ? 576 : 384;
        // Mode, width and Bluetooth address are read before the thread starts, but the network
        // address is read inside it.
        final String addr = prefs.getString("btaddr", "");
        new Thread(new Runnable() {
            public void run() {
                try {
                    Bitmap bmp = renderLines(lines, width);
                    // "sunmi" and "network" have their own branches; every other mode, including
                    // "none", goes to Bluetooth. With an empty address that path fails with the
                    // choose-printer message.
                    if ("sunmi".equals(mode)) {
                        printSunmi(bmp);                     // طباعة Sunmi المدمجة
                    } else if ("network".equals(mode)) {
                        sendNetwork(prefs.getString("netaddr", ""), escposRaster(bmp)); // شبكة
                    } else {
                        sendBluetooth(addr, escposRaster(bmp)); // بلوتوث
                    }
                    result("تمت الطباعة", true);
                } catch (Throwable e) {   // Throwable يلتقط الأخطاء (Error) أيضاً
                    String msg = e.getMessage();
                    result("تعذّرت الطباعة: " + (msg == null ? e.getClass().getSimpleName() : msg), false);
                }
            }
        }).start();
    }

    // ==================== الجسر ====================
    private class Bridge {

        // عنوان السيرفر
        @JavascriptInterface public String server() {
            // Returns an empty string when no server has been set.
            return prefs.getString("server", "");
        }
        @JavascriptInterface public void setServer(String url) {
            // Null is stored as empty and other values are trimmed. The reload runs on the UI
            // thread because bridge calls arrive on a background thread.
            prefs.edit().putString("server", url == null ? "" : url.trim()).apply();
            runOnUiThread(new Runnable() { public void run() { if (web != null) web.reload(); } });
        }

        // إعدادات الطابعة
        @JavascriptInterface public String printerConfig() {
            // Reports the effective mode from printerMode, not the raw stored value, so an unset
            // mode shows as auto-detected. The catch returns a fixed minimal JSON object.
            try {
                JSONObject o = new JSONObject();
                o.put("mode", printerMode());
                o.put("width", prefs.getInt("pwidth", 58));
                o.put("btAddr", prefs.getString("btaddr", ""));
                o.put("btName", prefs.getString("btname", ""));
                o.put("netAddr", prefs.getString("netaddr", ""));
                return o.toString();
            } catch (Exception e) { return "{\"mode\":\"none\",\"width\":58}"; }
        }
        @JavascriptInterface public void setPrinter(String mode, String addr, String name, int width) {
            // Width is normalised: 80 stays 80, and anything else, such as 72, is stored as 58.
            // Mode is stored exactly as given, including null.
            prefs.edit().putString("pmode", mode).putString("btaddr", addr == null ? "" : addr)
                    .putString("btname", name == null ? "" : name)
                    .putInt("pwidth", width == 80 ? 80 : 58).apply();
        }
        @JavascriptInterface public void setNetPrinter(String addr) {
            prefs.edit().putString("netaddr", addr == null ? "" : addr.trim()).apply();
        }
        // أجهزة البلوتوث المقترنة (تطلب إذن BLUETOOTH_CONNECT أولاً)
        @JavascriptInterface public String listBluetooth() {
            // Without permission it starts the system prompt and returns perm false with an empty
            // list; onRequestPermissionsResult later calls back into the page. With permission it
            // lists bonded devices, using the MAC address as the name when the device has none.
            try {
                JSONObject o = new JSONObject();
                org.json.JSONArray arr = new org.json.JSONArray();
                if (!hasBtPermission()) {
                    requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, REQ_BT);
                    o.put("perm", false);
                } else {
                    BluetoothAdapter ad = BluetoothAdapter.getDefaultAdapter();
                    if (ad != null) {
                        for (BluetoothDevice d : ad.getBondedDevices()) {
                            JSONObject entry = new JSONObject();
                            entry.put("name", d.getName() == null ? d.getAddress() : d.getName());
                            entry.put("addr", d.getAddress());
                            arr.put(entry);
                        }
                    }
                    o.put("perm", true);
                }
                o.put("devices", arr);
                return o.toString();
            } catch (Exception e) { return "{\"perm\":false,\"devices\":[]}"; }
        }

        @JavascriptInterface public void print() {
            // Sends the currently loaded page to the Android print framework.
            runOnUiThread(new Runnable() { public void run() {
                if (web == null) return;
                PrintManager pm = (PrintManager) getSystemService(Context.PRINT_SERVICE);
                // Media size is given in thousandths of an inch: 3150 is about 80mm wide and 11000
                // about 279mm long, with no margins.
                pm.print("Qatra Receipt", web.createPrintDocumentAdapter("Qatra-Receipt"),
                        new PrintAttributes.Builder()
                            .setMediaSize(new PrintAttributes.MediaSize("ROLL80", "Roll 80mm", 3150, 11000))
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build());
            }});
        }

        /** يستقبل JSON [{t,a,s,b}] → بلوتوث/Sunmi/شبكة حسب الإعداد */
        @JavascriptInterface public void printLines(String json) {
            try {
                // Malformed JSON is reported through onPrintResult; valid input goes to doPrint,
                // which returns at once and reports later from its thread.
                doPrint(new org.json.JSONArray(json));
            } catch (Exception e) {
                result("بيانات الفاتورة غير صالحة", false);
            }
        }

        // ---- تحديث الواجهة المخزّنة محلياً ----
        @JavascriptInterface public String uiHash() {
            // Returns the hash stored by saveUi, or empty after a rollback or before any download.
            return prefs.getString("uihash", "");
        }
        /** حفظ الواجهة الجديدة وبصمتها */
        @JavascriptInterface public boolean saveUi(String html, String hash) {
            // Writes to index.new first and replaces index.html only after the size check passes.
            // A write that fails or is too short therefore leaves the current downloaded page in
            // place.
            try {
                File dir = new File(getFilesDir(), "webui");
                if (!dir.exists()) dir.mkdirs();
                File tmp = new File(dir, "index.new");
                File dst = new File(dir, "index.html");
                FileOutputStream o = new FileOutputStream(tmp);
                o.write(html.getBytes("UTF-8"));
                o.close();
                // Content under 20000 bytes is rejected, the same limit shouldInterceptRequest
                // applies before serving the file.
                if (tmp.length() < 20000) { tmp.delete(); return false; } // فحص سلامة
                if (dst.exists()) dst.delete();
                if (!tmp.renameTo(dst)) return false;
                // The hash is stored only after the rename succeeds, so it always describes the
                // file actually on disk.
                prefs.edit().putString("uihash", hash == null ? "" : hash).commit();
                return true;
            } catch (Exception e) { return false; }
        }
        @JavascriptInterface public void reloadUi() {
            // The page calls this after saveUi to load the new file. The load goes through
            // shouldInterceptRequest, which sets uiverify again.
            runOnUiThread(new Runnable() { public void run() {
                if (web != null) web.reload();
            }});
        }

        /** الواجهة الجديدة أكّدت الإقلاع → أَلغِ وضع التحقق واحتفظ بها */
        @JavascriptInterface public void uiOk() {
            // Clears the flag that onCreate would otherwise act on by deleting the downloaded page
            // on the next launch.
            prefs.edit().putBoolean("uiverify", false).commit();
        }
        /** فتح رابط خارجي بمتصفح الجهاز */
        @JavascriptInterface public void openUrl(String url) {
            // Any failure, such as a null or unparseable URL or no app to handle it, is ignored
            // silently.
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignored) {}
        }

        // ---- نسخ احتياطي محلي للبيانات ----
        private File backupDir() {
            // Created on first use inside internal storage.
            File d = new File(getFilesDir(), "backups");
            if (!d.exists()) d.mkdirs();
            return d;
        }
        /** يحفظ snapshot باسم qatra-<ts>.json ويحتفظ بآخر 20 */
        @JavascriptInterface public String saveBackup(String json, String ts) {
            // Strips every character except letters, digits, underscore and hyphen, so "a b/c"
            // becomes "abc" and no path can be formed; a null timestamp becomes "x". A repeated
            // timestamp overwrites the earlier file.
            try {
                String safeTs = ts == null ? "x" : ts.replaceAll("[^0-9A-Za-z_-]", "");
                File f = new File(backupDir(), "qatra-" + safeTs + ".json");
                FileOutputStream o = new FileOutputStream(f);
                o.write(json.getBytes("UTF-8"));
                o.close();
                // تدوير: نحذف الأقدم عن آخر 20
                File[] all = backupDir().listFiles();
                // Names are sorted in ascending order and the lowest-sorting ones are deleted
                // until 20 remain; 22 files means the first two go. This keeps the newest only
                // when timestamps sort in time order.
                if (all != null && all.length > 20) {
                    java.util.Arrays.sort(all, new java.util.Comparator<File>() {
                        public int compare(File a, File b) { return a.getName().compareTo(b.getName()); }
                    });
                    for (int i = 0; i < all.length - 20; i++) all[i].delete();
                }
                return "تم حفظ نسخة: " + f.getName();
            } catch (Exception e) {
                return "تعذّر حفظ النسخة: " + e.getMessage();
            }
        }
        /** قائمة بأسماء النسخ المحلية (الأحدث أولاً) = JSON array */
        @JavascriptInterface public String listBackups() {
            // Sorted in descending name order. Each entry carries the name, the size in bytes and
            // the last-modified time in epoch milliseconds.
            try {
                org.json.JSONArray arr = new org.json.JSONArray();
                File[] all = backupDir().listFiles();
                if (all != null) {
                    java.util.Arrays.sort(all, new java.util.Comparator<File>() {
                        public int compare(File a, File b) { return b.getName().compareTo(a.getName()); }
                    });
                    for (File f : all) {
                        arr.put(new JSONObject().put("name", f.getName())
                            .put("size", f.length())
                            .put("time", f.lastModified()));
                    }
                }
                return arr.toString();
            } catch (Exception e) { return "[]"; }
        }
        /** يقرأ نسخة محلية كنص JSON (ليعاد استيرادها عبر الواجهة) */
        @JavascriptInterface public String readBackup(String name) {
            // Names holding a slash, a backslash or ".." are refused with an empty string, so
            // reads stay inside the backups folder. A missing file also yields empty.
            try {
                if (name == null || name.contains("/") || name.contains("\\") || name.contains(".."))
                    return "";
                File f = new File(backupDir(), name);
                java.io.FileInputStream in = new java.io.FileInputStream(f);
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                in.close();
                return bo.toString("UTF-8");
            } catch (Exception e) { return ""; }
        }
        /** يصدّر نسخة إلى مجلد التنزيلات */
        @JavascriptInterface public String exportBackup(String name) {
            // Reuses readBackup, so the same name rules apply and an empty or missing backup is
            // reported as not found.
            try {
                String content = readBackup(name);
                if (content.isEmpty()) return "النسخة غير موجودة";
                byte[] data = content.getBytes("UTF-8");
                // On Android 10 and later the file is inserted into the shared Downloads
                // collection under a QatraPOS subfolder. Older versions write to the app's
                // external files folder and return its absolute path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, name);
                    cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, "application/json");
                    cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, "Download/QatraPOS");
                    Uri u = getContentResolver().insert(
                        android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    if (u == null) return "تعذّر التصدير";
                    OutputStream out = getContentResolver().openOutputStream(u);
                    out.write(data);
                    out.close();
                    return "تم النسخ إلى مجلد التنزيلات/QatraPOS";
                } else {
                    File dir = getExternalFilesDir(null);
                    File f = new File(dir, name);
                    FileOutputStream out = new FileOutputStream(f);
                    out.write(data); out.close();
                    return "تم النسخ إلى " + f.getAbsolutePath();
                }
            } catch (Exception e) { return "تعذّر التصدير: " + e.getMessage(); }
        }

        @JavascriptInterface public void testPrint() {
            // "android" sends the current page to the system print dialog, and "none" reports that
            // no printer is set. Every other mode prints four sample lines through doPrint, using
            // the same path as real receipts.
            String mode = printerMode();
            if ("android".equals(mode)) { print(); return; }   // لو الطابعة طباعة النظام
            if ("none".equals(mode)) {
                result("لم تُحدَّد طابعة بعد", false);
                return;
            }
            try {
                org.json.JSONArray t = new org.json.JSONArray();
                // The first sample line is centred, large and bold, with bold given as the number
                // 1, which renderLines also accepts.
                t.put(new JSONObject().put("t", "قطرة - طباعة تجريبية").put("a", "c").put("s", "l").put("b", 1));
                t.put(new JSONObject().put("t", "إن ظهر هذا النص واضحًا فالطابعة جاهزة").put("a", "c"));
                t.put(new JSONObject().put("t", "1,500 × 10 = 15,000"));
                t.put(new JSONObject().put("t", "قطرة… مو أي مي، هذا قطرة").put("a", "c"));
                doPrint(t);
            } catch (Exception e) { result("تعذّر تجهيز الطباعة التجريبية", false); }
        }

        // إصدار الكود المحلي
        @JavascriptInterface public int nativeVersion() { return NATIVE_VERSION; }
    }
}
