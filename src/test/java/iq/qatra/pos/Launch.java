package iq.qatra.pos;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import printers.BluetoothPrinter;
import woyou.aidlservice.jiuiv5.PrinterService;

/**
 * The start: Robolectric hosts MainActivity, this class plays the page's script, which the WebView here
 * cannot run. {@code mvn -q test -Dtest=Launch -Dcalls='nativeVersion()'} prints the served page, then for
 * each call (one a line) its answer and every JavaScript that the app evaluates back into the page.
 * The tests start the app and call the bridge through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothPrinter.class, Launch.ScanPermission.class})
public class Launch {
    static final String PRINTER_ADDRESS = "00:11:22:33:44:55";
    static final String PRINTER_NAME = "Receipt Printer";
    static final String SUNMI = "woyou.aidlservice.jiuiv5";

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        String url = shadowOf(web(activity)).getLastLoadedUrl();
        WebResourceResponse page = serve(activity, url);
        String html = new String(page.getData().readAllBytes(), UTF_8);
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
        int status = page.getStatusCode() == 0 ? 200 : page.getStatusCode(); // WebView's 200 where none is set
        System.out.println("GET " + url + " -> " + status + " " + page.getMimeType()
                + ", title: " + (title.find() ? title.group(1) : "(none)"));
        for (String line : System.getProperty("calls", "").split("\n")) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.trim());
            Played played = play(activity, line);
            System.out.println("< " + played.answer);
            for (String js : played.evaluated) System.out.println("js: " + js);
        }
    }

    /** Does the host's part for the printer stand-ins, then starts MainActivity (created, started, resumed). */
    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER_ADDRESS);
        ((ShadowBluetoothDevice) shadowOf(printer)).setName(PRINTER_NAME);
        shadowOf(adapter).setBondedDevices(Set.of(printer));
        PackageInfo sunmi = new PackageInfo();
        sunmi.packageName = SUNMI;
        sunmi.applicationInfo = new ApplicationInfo(); // on a Sunmi device the service comes with the system
        sunmi.applicationInfo.packageName = SUNMI;
        sunmi.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(sunmi);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage(SUNMI).setAction(SUNMI + ".IWoyouService"),
                new ComponentName(SUNMI, PrinterService.class.getName()), new PrinterService());
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** As on Android 12 and later, cancelDiscovery needs BLUETOOTH_SCAN; Robolectric's adapter doesn't ask. */
    @Implements(BluetoothAdapter.class)
    public static class ScanPermission extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean cancelDiscovery() {
            if (RuntimeEnvironment.getApplication().checkSelfPermission("android.permission.BLUETOOTH_SCAN")
                    != PackageManager.PERMISSION_GRANTED) throw new SecurityException("Need BLUETOOTH_SCAN permission");
            return super.cancelDiscovery();
        }
    }

    /** The WebView in MainActivity's root layout. */
    static WebView web(MainActivity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    /** Asks the app's own WebViewClient for a URL, as the WebView does for each request. */
    static WebResourceResponse serve(MainActivity activity, String url) {
        WebView web = web(activity);
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url));
    }

    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static class Played {
        Object answer;
        final List<String> evaluated = new ArrayList<>();
    }

    /**
     * Plays one call of the page's script, written as the page writes it ({@code setNetPrinter("127.0.0.1:9100")}):
     * calls the bridge, allows a permission that the app asks for as a user would, then runs what the app
     * posted to the main thread, waiting for the answer of a print.
     */
    static Played play(MainActivity activity, String line) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String name = line.substring(0, line.indexOf('(')).trim();
        boolean prints = name.equals("printLines")
                || name.equals("testPrint") && !"android".equals(mode(activity));
        Played played = new Played();
        String seen = shadowOf(web(activity)).getLastEvaluatedJavascript();
        played.answer = call(activity, line);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != asked) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            String js = shadowOf(web(activity)).getLastEvaluatedJavascript();
            if (js != seen) played.evaluated.add(seen = js);
            if (!looper.isIdle()) looper.runOneTask();
            else if (!prints || played.evaluated.stream().anyMatch(e -> e.contains("onPrintResult"))
                    || System.currentTimeMillis() > end) return played;
            else Thread.sleep(10);
        }
    }

    static String mode(MainActivity activity) throws Exception {
        return new JSONObject((String) call(activity, "printerConfig()")).getString("mode");
    }

    private static Object call(MainActivity activity, String line) throws Exception {
        String name = line.substring(0, line.indexOf('(')).trim();
        JSONArray args = new JSONArray("[" + line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')) + "]");
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("QatraApp");
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length()
                    || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = m.getParameterTypes()[i] == int.class ? args.getInt(i)
                        : args.isNull(i) ? null : args.getString(i);
            }
            m.setAccessible(true);
            return m.invoke(bridge, values);
        }
        throw new NoSuchMethodException("QatraApp." + line.trim());
    }
}
