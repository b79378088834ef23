package iq.qatra.pos;

import static iq.qatra.pos.Launch.play;
import static iq.qatra.pos.Launch.serve;
import static iq.qatra.pos.Launch.start;
import static iq.qatra.pos.Launch.web;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import printers.BluetoothPrinter;
import woyou.aidlservice.jiuiv5.PrinterService;

/**
 * SystemPrint is added on top of Launch's two shadows, so print() and the android mode reach a
 * recorder instead of Robolectric's PrintManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothPrinter.class, Launch.ScanPermission.class, MainActivityTest.SystemPrint.class})
public class MainActivityTest {
    // The JSON array is quoted as a JavaScript string literal, so Launch.call parses it back into
    // a single String argument holding the raw JSON text of two lines.
    static final String LINES = "printLines(" + JSONObject.quote(
            "[{\"t\":\"فاتورة رقم 7\",\"a\":\"c\",\"s\":\"l\",\"b\":1},{\"t\":\"المجموع 15,000\"}]") + ")";

    /** Records what the app hands to the system print service, which Robolectric lacks. */
    @Implements(PrintManager.class)
    public static class SystemPrint {
        /**
         * Static so that a test can read what the app's own PrintManager instance received; a test
         * that checks it resets name to null first.
         */
        static String name;
        static PrintAttributes attributes;

        /**
         * Returns null instead of a job, so nothing is printed; only the name and attributes are
         * recorded.
         */
        @Implementation
        protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            name = jobName;
            attributes = attrs;
            return null;
        }
    }

    // Drops the evaluated scripts and keeps only the value that the bridge method returned.
    private static Object answer(MainActivity a, String call) throws Exception {
        return play(a, call).answer;
    }

    /** Plays the calls and gives the last JavaScript that the app evaluated in the page. */
    private static String outcome(MainActivity a, String... calls) throws Exception {
        // Only the last call's scripts are read; earlier calls just set state, such as the printer
        // mode, for it.
        Launch.Played p = null;
        for (String call : calls) p = play(a, call);
        // Throws when no call is given, or when the last call evaluated no script at all.
        return p.evaluated.get(p.evaluated.size() - 1);
    }

    // Builds the script expected for a failed print: the fixed Arabic prefix plus the message,
    // quoted with JSONObject.quote, then false.
    private static String failure(String message) {
        return "window.onPrintResult && window.onPrintResult(" + JSONObject.quote("تعذّرت الطباعة: " + message) + ",false)";
    }

    // The expected success script, the same for every printer mode that the tests drive through
    // play.
    private static final String PRINTED = "window.onPrintResult && window.onPrintResult(\"تمت الطباعة\",true)";

    /** Reads ESC/POS raster (GS v 0) blocks: {bytes a line, dark dots, dark dots in the last 40 rows}. */
    private static int[] raster(byte[] data) {
        // The stream must open with ESC @ before any raster block.
        assertArrayEquals(new byte[]{0x1B, 0x40}, new byte[]{data[0], data[1]});
        int i = 2, width = 0;
        // One dark-dot count per raster row, gathered across every block in order.
        java.util.List<Integer> darkRows = new java.util.ArrayList<>();
        while (data[i] == 0x1D && data[i + 1] == 0x76) {
            // Width and row count are little-endian 16-bit values; for example, 0x48, 0x00 gives
            // 72 bytes a line, that is 576 dots.
            width = (data[i + 4] & 0xFF) | (data[i + 5] & 0xFF) << 8;
            int rows = (data[i + 6] & 0xFF) | (data[i + 7] & 0xFF) << 8;
            i += 8;
            for (int row = 0; row < rows; row++) {
                int dark = 0;
                // The inner loop advances i across one row, so after all rows i points at the next
                // block's header or at the feed.
                for (int end = i + width; i < end; i++) dark += Integer.bitCount(data[i] & 0xFF);
                darkRows.add(dark);
            }
        }
        // After the last block the stream must feed with ESC d 4.
        assertArrayEquals(new byte[]{0x1B, 0x64, 4}, new byte[]{data[i], data[i + 1], data[i + 2]});
        int n = darkRows.size();
        // The width returned is the last block's; fewer than 40 rows in total makes subList throw.
        return new int[]{width, darkRows.stream().mapToInt(Integer::intValue).sum(),
                darkRows.subList(n - 40, n).stream().mapToInt(Integer::intValue).sum()};
    }

    @Test
    public void opensTheApp() {
        MainActivity a = start();
        // The activity keeps the screen on, paints the WebView's parent in an opaque dark colour,
        // loads the page from the app's own host and registers the QatraApp bridge.
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(0xFF06182F, ((ColorDrawable) ((View) web(a).getParent()).getBackground()).getColor());
        assertEquals("http://pos-ui.example/index.html", shadowOf(web(a)).getLastLoadedUrl());
        assertNotNull(shadowOf(web(a)).getJavascriptInterface("QatraApp"));
    }

    @Test
    public void servesTheUiFromAssets() throws Exception {
        // The root path is served as the HTML page from assets, with no-store so the WebView does
        // not cache it.
        WebResourceResponse r = serve(start(), "http://pos-ui.example/");
        assertEquals("text/html", r.getMimeType());
        assertEquals("no-store", r.getResponseHeaders().get("Cache-Control"));
        assertTrue(new String(r.getData().readAllBytes(), UTF_8).contains("window.QatraApp"));
    }

    @Test
    public void servingRules() throws Exception {
        MainActivity a = start();
        WebResourceResponse missing = serve(a, "http://pos-ui.example/app.js");
        // A missing asset answers 404 with an empty body rather than null, so the WebView does not
        // fetch it from the network.
        assertEquals(404, missing.getStatusCode());
        assertEquals(-1, missing.getData().read());
        // Another host gets null, which leaves the request to the WebView itself.
        assertNull(serve(a, "http://127.0.0.1:8080/index.html"));

        File updated = new File(a.getFilesDir(), "webui/index.html");
        updated.getParentFile().mkdirs();
        // 20022 characters in all, written straight into the files directory, bypassing saveUi and
        // its size check.
        Files.writeString(updated.toPath(), "<title>updated</title>" + " ".repeat(20000));
        String page = new String(serve(a, "http://pos-ui.example/index.html").getData().readAllBytes(), UTF_8);
        assertTrue(page.startsWith("<title>updated</title>"));
        // Serving a page from the files directory sets the uiverify preference, marking it as not
        // yet confirmed.
        assertTrue(a.getSharedPreferences("qatra", Context.MODE_PRIVATE).getBoolean("uiverify", false));
    }

    @Test
    public void externalLinksOpenInTheBrowser() throws Exception {
        MainActivity a = start();
        WebView web = web(a);
        // Links on the app's own host stay in the WebView and start no activity.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Launch.request("http://pos-ui.example/x")));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Launch.request("https://example.com/a")));
        answer(a, "openUrl(\"https://example.com/b\")");
        // getNextStartedActivity returns the newest first, so openUrl's intent is read before the
        // one from the overridden link.
        for (String url : new String[]{"https://example.com/b", "https://example.com/a"}) {   // newest first
            Intent opened = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(url, opened.getDataString());
        }
    }

    @Test
    public void alertAndConfirmAreArabicDialogs() {
        MainActivity a = start();
        boolean[] confirmed = new boolean[1];
        // The JsResult's receiver records whether the dialog confirmed; the alert shows the page's
        // message with an Arabic OK button.
        shadowOf(web(a)).getWebChromeClient().onJsAlert(web(a), "", "تم", new JsResult(r -> confirmed[0] = r.getResult()));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("تم", shadowOf(alert).getMessage().toString());
        assertEquals("موافق", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        JsResult answer = new JsResult(r -> { });
        shadowOf(web(a)).getWebChromeClient().onJsConfirm(web(a), "", "حذف؟", answer);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("إلغاء", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The negative button of a confirm cancels the JsResult.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(answer).wasCancelled());
    }

    @Test
    public void backGoesBackInThePageThenLeaves() {
        MainActivity a = start();
        // Back goes back in the page while it can, and finishes the activity only when it cannot.
        shadowOf(web(a)).setCanGoBack(true);
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void serverAddressIsStoredTrimmedAndReloads() throws Exception {
        MainActivity a = start();
        // The spaces around the address are trimmed before it is stored, and storing it reloads
        // the WebView once.
        answer(a, "setServer(\" http://127.0.0.1:8080 \")");
        assertEquals("http://127.0.0.1:8080", answer(a, "server()"));
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
    }

    @Test
    public void printerSettings() throws Exception {
        MainActivity a = start();
        // With the system Sunmi package installed by start the mode defaults to sunmi; without it,
        // to none.
        assertEquals("sunmi", Launch.mode(a));
        shadowOf(a.getPackageManager()).removePackage(Launch.SUNMI);
        assertEquals("none", Launch.mode(a));

        answer(a, "setPrinter(\"bluetooth\",\"00:11:22:33:44:55\",\"Receipt Printer\",80)");
        // The network address is trimmed as the server address is.
        answer(a, "setNetPrinter(\" 127.0.0.1:9100 \")");
        assertEquals("{\"mode\":\"bluetooth\",\"width\":80,\"btAddr\":\"00:11:22:33:44:55\",\"btName\":\"Receipt Printer\","
                + "\"netAddr\":\"127.0.0.1:9100\"}", answer(a, "printerConfig()"));
        answer(a, "setPrinter(\"network\",\"\",\"\",72)");
        // A width of 72 comes back as 58.
        assertEquals(58, new JSONObject((String) answer(a, "printerConfig()")).getInt("width"));
    }

    @Test
    public void listsPairedBluetoothPrintersOnceAllowed() throws Exception {
        MainActivity a = start();
        // Without BLUETOOTH_CONNECT the first call answers no devices and tells the page through
        // onBtPermission; play then grants the request, so the second call lists the device paired
        // in start.
        Launch.Played asked = play(a, "listBluetooth()");
        assertEquals("{\"perm\":false,\"devices\":[]}", asked.answer);
        assertEquals("window.onBtPermission && window.onBtPermission()", asked.evaluated.get(0));
        assertEquals("{\"perm\":true,\"devices\":[{\"name\":\"Receipt Printer\",\"addr\":\"00:11:22:33:44:55\"}]}",
                answer(a, "listBluetooth()"));
    }

    @Test
    public void printsAReceiptToTheBluetoothPrinter() throws Exception {
        MainActivity a = start();
        // Granted beforehand, so printing does not stop to ask for the permission.
        shadowOf(a.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        assertEquals(PRINTED, outcome(a, "setPrinter(\"bluetooth\",\"00:11:22:33:44:55\",\"Receipt Printer\",58)", LINES));
        int[] r = raster(Files.readAllBytes(BluetoothPrinter.last.toPath()));
        // A 58 mm roll is 384 dots, 48 bytes a raster line.
        assertEquals(384 / 8, r[0]);
        assertTrue(r[1] > 0);
    }

    @Test
    public void networkPrinterReceivesAnEightyMillimetreRaster() throws Exception {
        MainActivity a = start();
        // Port 0 picks a free loopback port; the future accepts one connection and reads to end of
        // stream, so it completes only once the app closes its socket.
        try (ServerSocket printer = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    return in.readAllBytes();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertEquals(PRINTED, outcome(a, "setPrinter(\"network\",\"\",\"\",80)",
                    "setNetPrinter(\"127.0.0.1:" + printer.getLocalPort() + "\")", LINES));
            int[] r = raster(received.get());
            // An 80 mm roll is 576 dots, 72 bytes a raster line.
            assertEquals(576 / 8, r[0]);
            assertTrue("text leaves dark dots", r[1] > 0);
            // The last 40 rows must carry no dots, so nothing is printed across the cut.
            assertEquals("the cut margin stays white", 0, r[2]);
        }
    }

    @Test
    public void printFailuresAreReported() throws Exception {
        MainActivity a = start();
        // Unparsable receipt JSON gets its own message, without the failure prefix.
        assertEquals("window.onPrintResult && window.onPrintResult(\"بيانات الفاتورة غير صالحة\",false)",
                outcome(a, "printLines(\"[{\")"));
        assertEquals(failure("اختر طابعة البلوتوث من الإعدادات"), outcome(a, "setPrinter(\"bluetooth\",\"\",\"\",58)", LINES));
        assertEquals(failure("صلاحية البلوتوث غير ممنوحة"),
                outcome(a, "setPrinter(\"bluetooth\",\"00:11:22:33:44:55\",\"\",58)", LINES));
        shadowOf(a.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the permission granted but the adapter off, the stored printer from the previous
        // call is kept, so LINES alone is enough.
        assertEquals(failure("البلوتوث مغلق"), outcome(a, LINES));

        assertEquals(failure("اكتب عنوان الطابعة (IP) من الإعدادات"), outcome(a, "setPrinter(\"network\",\"\",\"\",58)", LINES));
        int closed;
        // The socket is closed at once, so connecting to its port is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(failure("تعذّر الاتصال بالطابعة 127.0.0.1:" + closed + ". تأكد من العنوان وأنها على نفس الشبكة"),
                outcome(a, "setNetPrinter(\"127.0.0.1:" + closed + "\")", LINES));

        // Without FLAG_SYSTEM the package counts as absent, giving the same message as when it is
        // removed.
        PackageInfo foreign = new PackageInfo(); // an app that a user installed under the service's name
        foreign.packageName = Launch.SUNMI;
        shadowOf(a.getPackageManager()).installPackage(foreign);
        assertEquals(failure("خدمة طابعة Sunmi غير موجودة على هذا الجهاز. جرّب طباعة الشبكة أو البلوتوث من الإعدادات"),
                outcome(a, "setPrinter(\"sunmi\",\"\",\"\",58)", LINES));
        shadowOf(a.getPackageManager()).removePackage(Launch.SUNMI);
        assertEquals(failure("خدمة طابعة Sunmi غير موجودة على هذا الجهاز. جرّب طباعة الشبكة أو البلوتوث من الإعدادات"),
                outcome(a, "setPrinter(\"sunmi\",\"\",\"\",58)", LINES));
    }

    @Test
    public void testPrintFollowsTheMode() throws Exception {
        MainActivity a = start();
        // With mode none, testPrint fails with its own message.
        assertEquals("window.onPrintResult && window.onPrintResult(\"لم تُحدَّد طابعة بعد\",false)",
                outcome(a, "setPrinter(\"none\",\"\",\"\",58)", "testPrint()"));
        assertEquals(PRINTED, outcome(a, "setPrinter(\"sunmi\",\"\",\"\",80)", "testPrint()"));
        // A test print at 80 mm reaches the Sunmi service as a 576-pixel-wide bitmap.
        assertEquals(576, BitmapFactory.decodeFile(PrinterService.last.getPath()).getWidth());
        SystemPrint.name = null;
        answer(a, "setPrinter(\"android\",\"\",\"\",80)");
        // In android mode play does not wait for onPrintResult, so only the recorded job name is
        // checked.
        answer(a, "testPrint()");
        assertEquals("Qatra Receipt", SystemPrint.name);
    }

    @Test
    public void systemPrintUsesAnEightyMillimetreRoll() throws Exception {
        answer(start(), "print()");
        assertEquals("Qatra Receipt", SystemPrint.name);
        // The roll is 3150 mils wide, about 80 mm, with no margins.
        assertEquals("ROLL80", SystemPrint.attributes.getMediaSize().getId());
        assertEquals(3150, SystemPrint.attributes.getMediaSize().getWidthMils());
        assertEquals(PrintAttributes.Margins.NO_MARGINS, SystemPrint.attributes.getMinMargins());
    }

    @Test
    public void updatedUiIsKeptOnceConfirmed() throws Exception {
        MainActivity a = start();
        String html = "<title>updated</title>" + " ".repeat(20000);
        // saveUi returns true for a page over the size limit and stores its hash.
        assertEquals(true, answer(a, "saveUi(" + JSONObject.quote(html) + ",\"h1\")"));
        assertEquals("h1", answer(a, "uiHash()"));
        answer(a, "reloadUi()");
        assertEquals(1, shadowOf(web(a)).getReloadInvocations());
        // Serving the saved page first and then calling uiOk confirms it, so a fresh activity
        // keeps it.
        serve(a, "http://pos-ui.example/index.html");
        answer(a, "uiOk()");
        MainActivity again = start();
        assertEquals(html, new String(serve(again, "http://pos-ui.example/").getData().readAllBytes(), UTF_8));
        assertEquals("h1", answer(again, "uiHash()"));
    }

    @Test
    public void updateRules() throws Exception {
        MainActivity a = start();
        File page = new File(a.getFilesDir(), "webui/index.html");
        // 19999 characters are rejected and nothing is written.
        assertEquals(false, answer(a, "saveUi(" + JSONObject.quote(" ".repeat(19999)) + ",\"h0\")"));
        assertFalse(page.exists());
        answer(a, "saveUi(" + JSONObject.quote(" ".repeat(20001)) + ",\"h1\")");
        // 20001 characters are saved and served, but without uiOk the next start removes the page
        // and clears the hash.
        serve(a, "http://pos-ui.example/index.html");
        MainActivity unconfirmed = start();
        assertFalse(page.exists());
        assertEquals("", answer(unconfirmed, "uiHash()"));
    }

    @Test
    public void backupsAreSavedListedReadAndExported() throws Exception {
        MainActivity a = start();
        // The backup's name is the stamp with colons and dots dropped, so T10:00:00.000Z becomes
        // T100000000Z.
        assertEquals("تم حفظ نسخة: qatra-2026-12-18T100000000Z.json",
                answer(a, "saveBackup(\"{\\\"k\\\":\\\"v\\\"}\",\"2026-12-18T10:00:00.000Z\")"));
        JSONObject listed = new JSONArray((String) answer(a, "listBackups()")).getJSONObject(0);
        String name = listed.getString("name");
        // Nine bytes, the length of the saved JSON text.
        assertEquals(9, listed.getLong("size"));
        assertTrue(listed.getLong("time") > 0);
        assertEquals("{\"k\":\"v\"}", answer(a, "readBackup(\"" + name + "\")"));
        // Export copies the file into MediaStore Downloads under the same display name, found and
        // read back below.
        assertEquals("تم النسخ إلى مجلد التنزيلات/QatraPOS", answer(a, "exportBackup(\"" + name + "\")"));
        try (Cursor c = a.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                null, MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{name}, null)) {
            assertTrue(c.moveToFirst());
            android.net.Uri row = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    c.getLong(c.getColumnIndexOrThrow(MediaStore.Downloads._ID)));
            try (InputStream in = a.getContentResolver().openInputStream(row)) {
                assertEquals("{\"k\":\"v\"}", new String(in.readAllBytes(), UTF_8));
            }
        }
    }

    @Test
    public void backupRules() throws Exception {
        MainActivity a = start();
        // Twenty-one saves with stamps ending 10 to 30; the list holds twenty, newest first, and
        // the one ending 10 is not among them.
        for (int i = 10; i <= 30; i++) answer(a, "saveBackup(\"{}\",\"20261218" + i + "\")");
        JSONArray list = new JSONArray((String) answer(a, "listBackups()"));
        assertEquals(20, list.length());
        assertEquals("qatra-2026121830.json", list.getJSONObject(0).getString("name"));
        assertEquals("qatra-2026121811.json", list.getJSONObject(19).getString("name"));
        // Names with a slash, a backslash or two dots read as empty even though the file exists;
        // the name is the assertion message.
        for (String bad : new String[]{"sub/x.json", "a\\b.json", "a..b.json"}) {   // each file exists
            File f = new File(a.getFilesDir(), "backups/" + bad);
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), "{}");
            assertEquals(bad, "", answer(a, "readBackup(" + JSONObject.quote(bad) + ")"));
        }
    }

    @Test
    public void nativeVersion() throws Exception {
        // The bridge reports version 6 to the page.
        assertEquals(6, answer(start(), "nativeVersion()"));
    }
}
