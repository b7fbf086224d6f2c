package com.soldelin.receipts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
    private static final String PRINTER = "00:11:22:33:44:55";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Pairs two printers with an enabled adapter; the app still has to be given permission. */
    private static BluetoothDevice pairPrinters() {
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication()
                .getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance(PRINTER);
        shadowOf(printer).setName("Counter Printer");
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(other).setName("Kitchen Printer");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(other, printer)));
        return printer;
    }

    private static void grant() {
        Screen.grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Reads what the app writes to the printer's socket, on its own thread as the pipe needs. */
    private void capture(BluetoothDevice printer) throws Exception {
        InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                for (int read; (read = sink.read(buffer)) > 0; ) {
                    synchronized (printed) {
                        printed.write(buffer, 0, read);
                    }
                }
            } catch (Exception ignored) {
                // The pipe closes with the socket.
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    private String printedText() {
        synchronized (printed) {
            return new String(printed.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Pairs the printers, allows access, chooses the printer on its settings screen and reads what it gets. */
    private void connectPrinter(Screen screen) throws Exception {
        BluetoothDevice printer = pairPrinters();
        grant();
        screen.clickAction("Thermal printer");
        Spinner spinner = Screen.all(screen.root(), Spinner.class).get(0);
        spinner.setSelection(1);
        Screen.idle();
        screen.click("Back").click("Done");
        capture(printer);
    }

    @Test
    public void printerSettingsAskForAccessThenListAndSaveTheChosenPrinter() throws Exception {
        BluetoothDevice printer = pairPrinters();
        Screen screen = Screen.onboard("Cafe", "Lotus Cafe", "Masala Tea", "25").clickAction("Thermal printer");
        screen.click("Allow nearby devices");
        ShadowActivity.PermissionsRequest request = shadowOf(screen.activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                request.requestedPermissions);
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        Screen.idle();
        assertTrue(screen.shows("Allow nearby devices to connect a printer."));

        grant();
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Screen.idle();
        Spinner spinner = Screen.all(screen.root(), Spinner.class).get(0);
        assertEquals(2, spinner.getCount());
        assertEquals("Kitchen Printer  66:77:88:99:AA:BB", spinner.getItemAtPosition(0));
        assertEquals("Counter Printer  " + PRINTER, spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        Screen.idle();
        assertEquals(PRINTER, new AppStore(screen.activity).selectedPrinterAddress());

        capture(printer);
        screen.click("Print test");
        Screen.waitFor(() -> "Sent to printer.".equals(ShadowToast.getTextOfLatestToast()));
        Screen.waitFor(() -> printedText().contains("SoldeLin printer test"));
    }

    @Test
    public void printAndCompleteSendsTheBillThenSavesIt() throws Exception {
        Screen screen = Screen.cafe();
        screen.clickDescribed("Settings").click("Receipt QR codes")
                .type("upi://pay?pa=yourname@bank…", "upi://pay?pa=lotus@bank")
                .click(screen.activity.getString(R.string.enable_payment_qr)).click("Save QR codes").click("Done");
        connectPrinter(screen);
        screen.click("New bill  →").click("Continue  →").click("UPI").click("Continue  →").click("Skip / continue  →")
                .click("Tea").click("Tea").click("Coffee").click("Continue  →").click("Print & complete  →");
        AppStore store = new AppStore(screen.activity);
        assertTrue(store.loadCompletedOrders().isEmpty());
        Screen.waitFor(() -> !store.loadCompletedOrders().isEmpty());
        assertEquals(80, store.loadCompletedOrders().get(0).total);

        Screen.waitFor(() -> printedText().contains("Complete payment before leaving"));
        byte[] bytes;
        synchronized (printed) {
            bytes = printed.toByteArray();
        }
        assertArrayEquals(new byte[] {0x1B, '@'}, Arrays.copyOf(bytes, 2));
        String text = printedText();
        assertTrue(text.contains("2 x Tea"));
        assertTrue(text.contains("1 x Coffee"));
        assertTrue(text.contains("TOTAL                                      Rs 80"));
        String payload = "upi://pay?pa=lotus@bank";
        assertTrue(text.contains("\u001D(k" + (char) (payload.length() + 3) + "\u00001P0" + payload));
    }

    @Test
    public void reprintFromHistorySendsTheSavedBill() throws Exception {
        Screen screen = Screen.cafe().completeBill("Sandwich", "Coffee");
        connectPrinter(screen);
        screen.clickAction("Previous bills").click("BM0001").click("Reprint now");
        Screen.waitFor(() -> printedText().contains("1 x Sandwich"));
        assertTrue(printedText().contains("BM0001"));
        assertEquals(1, new AppStore(screen.activity).loadCompletedOrders().size());
    }

    @Test
    public void todaysSummaryPrintsWithAPrinter() throws Exception {
        Screen screen = Screen.cafe().completeBill("Tea", "Cake Slice");
        connectPrinter(screen);
        screen.clickAction("Today’s summary");
        assertFalse(screen.shows("Payments, discounts and menu items"));
        Screen.waitFor(() -> printedText().contains("NET SALES"));
        assertTrue(printedText().contains("DAILY SUMMARY"));
        assertTrue(printedText().contains("Cash - 1 bill"));
    }
}
