package com.soldelin.receipts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class MainActivity extends Activity {
    private static final int BLUETOOTH_PERMISSION_REQUEST = 3001;

    private final List<MenuItem> menuItems = new ArrayList<>();
    private AppStore store;
    private final List<ReceiptLine> customLines = new ArrayList<>();
    private final List<BluetoothDevice> pairedPrinters = new ArrayList<>();
    private final List<String> pairedPrinterLabels = new ArrayList<>();

    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> printerAdapter;
    private Spinner printerSpinner;
    private Button testButton;
    private Button printerPermissionButton;
    private Button printButton;
    private Button printerRefreshButton;
    private EditText discountEdit;
    private TextView discountErrorView;
    private String draftDiscount = "";
    private int currentOrderNumber;
    private boolean isPrinting;
    private TextView statusView;
    private TextView printerChipView;
    private CompletedOrder editingOrder;

    private interface SegmentSelection {
        void onSelected(String value);
    }

    /**
     * Counts units, not distinct lines. Two of one item plus three of a custom line gives 5.
     */
    private int itemCount() {
        int count = 0;
        for (MenuItem item : menuItems) {
            count += quantityFor(item);
        }
        for (ReceiptLine line : customLines) {
            count += line.quantity;
        }
        return count;
    }

    /**
     * Integer rupees: quantity times unit price for each menu item, plus each custom line's total.
     */
    private int currentSubtotal() {
        int subtotal = 0;
        for (MenuItem item : menuItems) {
            subtotal += quantityFor(item) * item.price;
        }
        for (ReceiptLine line : customLines) {
            subtotal += line.total();
        }
        return subtotal;
    }

    /**
     * Checks the discount text as typed against the live subtotal, for enabling the print button.
     * validateDiscount checks a built ReceiptData instead.
     */
    private boolean isDiscountValid() {
        return parseAmount(draftDiscount) <= currentSubtotal();
    }

    /**
     * A discount equal to the subtotal is allowed, which gives a zero total. The error text and
     * accessibility description both give the maximum.
     */
    private boolean validateDiscount(ReceiptData data, boolean focusIfInvalid) {
        boolean valid = data.discount <= data.subtotal();
        if (discountErrorView != null) {
            if (valid) {
                discountErrorView.setText("");
                discountErrorView.setVisibility(View.GONE);
            } else {
                discountErrorView.setText("Maximum discount is " + ReceiptFormatter.money(data.subtotal()) + ".");
                discountErrorView.setVisibility(View.VISIBLE);
            }
        }
        if (discountEdit != null) {
            discountEdit.setContentDescription(valid ? "Discount in rupees"
                    : "Discount in rupees. Maximum " + data.subtotal());
            if (!valid && focusIfInvalid) {
                discountEdit.requestFocus();
                // Moves the cursor to the end, so the user can correct the number straight away.
                discountEdit.setSelection(discountEdit.getText().length());
            }
        }
        return valid;
    }

    /**
     * Checks run in this order: an empty bill, then the discount, then the printer choice. Only
     * the first failing condition is reported.
     */
    private void printReceipt() {
        BusinessFlow flow = currentBusinessFlow();
        ReceiptData data = buildReceiptData();
        if (data.lines().isEmpty()) {
            Toast.makeText(this, "Add at least one " + flow.itemSingular + ".", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!validateDiscount(data, true)) {
            return;
        }
        BluetoothDevice printer = selectedPrinter();
        if (printer == null) {
            setStatus("Choose a printer to continue.");
            Toast.makeText(this, "Select a printer first.", Toast.LENGTH_SHORT).show();
            return;
        }
        print(data, printer, true);
    }

    private void confirmCompleteWithoutPrinting() {
        BusinessFlow flow = currentBusinessFlow();
        ReceiptData data = buildReceiptData();
        if (data.lines().isEmpty()) {
            Toast.makeText(this, "Add at least one " + flow.itemSingular + ".", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!validateDiscount(data, true)) {
            return;
        }
        // The snapshot in data and this flag are taken before the dialog opens. Confirming saves
        // the bill as it was when Complete was tapped.
        boolean correction = editingOrder != null;
        new AlertDialog.Builder(this)
                .setTitle(correction ? "Save this correction?" : "Save without printing?")
                .setMessage(correction
                        ? "The existing " + flow.documentNoun + " will be updated without sending another print."
                        : "The " + flow.documentNoun + " will appear in previous " + flow.documentNoun + "s and today\u2019s summary.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton(correction ? "Save correction" : "Complete", (dialog, which) -> {
                    completeOrder(data);
                    Toast.makeText(this, correction ? "Correction saved." : capitalize(flow.documentNoun) + " saved.", Toast.LENGTH_SHORT).show();
                })
                .show();
    }

    /**
     * Saves the bill as a completed order. A correction replaces the existing record. A new order
     * uses up the current order number.
     */
    private void completeOrder(ReceiptData data) {
        // Keeps the stored discount within the subtotal. The callers already reject a larger
        // discount, so this only guards other callers.
        if (data.discount > data.subtotal()) {
            data.discount = data.subtotal();
        }
        CompletedOrder completed = new CompletedOrder();
        completed.orderNumber = data.orderNumber;
        boolean correction = editingOrder != null;
        // A correction keeps the original completion time and label, so it stays in its original
        // place in history and the daily summary.
        completed.completedAt = correction ? editingOrder.completedAt : System.currentTimeMillis();
        completed.completedAtLabel = correction
                ? editingOrder.completedAtLabel
                : new SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(new Date(completed.completedAt));
        completed.total = data.total();
        int units = 0;
        for (ReceiptLine line : data.lines()) {
            units += line.quantity;
        }
        completed.itemCount = units;
        completed.paymentMethod = data.paymentMethod;
        completed.orderType = data.orderType;
        completed.customerName = data.customerName;
        completed.customerPhone = data.customerPhone;
        completed.note = data.note;
        completed.discount = data.discount;
        completed.lines.addAll(data.lines());
        completed.receiptText = ReceiptFormatter.buildPlainText(data);
        if (correction) {
            store.updateCompletedOrder(completed);
        } else {
            store.saveCompletedOrder(completed);
            // Only new orders use up a number; corrections reuse the edited order's number. The
            // next number is saved so it survives a restart.
            currentOrderNumber += 1;
            store.saveNextOrderNumber(currentOrderNumber);
        }
        // The editing state is cleared before the bill is reset, so the next order is not treated
        // as a correction.
        editingOrder = null;
        clearCurrentBill();
        showHomeScreen();
    }

    private void printTest() {
        BluetoothDevice printer = selectedPrinter();
        if (printer == null) {
            setStatus("Choose a printer to print a test receipt.");
            Toast.makeText(this, "Select a printer first.", Toast.LENGTH_SHORT).show();
            return;
        }
        print(buildTestReceiptData(), printer, false);
    }

    /**
     * Runs the Bluetooth write off the UI thread. The order is only saved after the print
     * succeeds, so a failed print leaves the bill open for another attempt.
     */
    private void print(ReceiptData data, BluetoothDevice printer, boolean completeAfterPrint) {
        if (!ensureBluetoothReady()) {
            return;
        }
        setPrinting(true);
        setStatus("Printing...");
        new Thread(() -> {
            try {
                byte[] payload = ReceiptFormatter.buildEscPosBytes(data);
                EscPosPrinter.print(printer, payload);
                // editingOrder is read here, when the print finishes, not when it started.
                runOnUiThread(() -> {
                    if (completeAfterPrint) {
                        boolean correction = editingOrder != null;
                        completeOrder(data);
                        Toast.makeText(this, correction
                                ? "Corrected " + currentBusinessFlow().documentNoun + " reprinted and updated."
                                : capitalize(currentBusinessFlow().documentNoun) + " printed and saved.", Toast.LENGTH_SHORT).show();
                    } else {
                        setStatus("Printer verified.");
                        Toast.makeText(this, "Sent to printer.", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (SecurityException error) {
                // BLUETOOTH_CONNECT can be revoked while the app is running, so the connect call
                // can still throw SecurityException after the earlier check passed.
                runOnUiThread(() -> setStatus("Allow nearby devices to connect your printer."));
            } catch (IOException error) {
                runOnUiThread(() -> {
                    setStatus("Couldn\u2019t connect to the printer.");
                    Toast.makeText(this, "Check printer power and pairing.", Toast.LENGTH_LONG).show();
                });
            } finally {
                // Posted from finally, so the button lock is released on success and on failure.
                // It is queued after the success runnable, so isPrinting stays true until
                // completeOrder has run.
                runOnUiThread(() -> setPrinting(false));
            }
        }, "receipt-printer").start();
    }

    /**
     * Without the printer list UI, only the compact status chip and the buttons are refreshed.
     */
    private void refreshPairedPrinters() {
        if (printerAdapter == null) {
            updateCompactPrinterStatus();
            updatePrinterActionStates();
            return;
        }
        // Each unavailable state clears the device list. A stale selection then can't be printed
        // to.
        if (!hasBluetoothPermission()) {
            pairedPrinters.clear();
            pairedPrinterLabels.clear();
            pairedPrinterLabels.add("Allow nearby devices to see printers");
            printerAdapter.notifyDataSetChanged();
            setStatus("Allow nearby devices to connect a printer.");
            setPrinterChip("Access needed", color("#FFF3D9"), color("#7B4B00"));
            updatePrinterActionStates();
            return;
        }
        if (bluetoothAdapter == null) {
            pairedPrinters.clear();
            pairedPrinterLabels.clear();
            pairedPrinterLabels.add("Bluetooth printing isn\u2019t available");
            printerAdapter.notifyDataSetChanged();
            setStatus("Bluetooth printing isn\u2019t available on this device.");
            setPrinterChip("Unavailable", color("#FBE7E4"), color("#A33B2F"));
            updatePrinterActionStates();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            pairedPrinters.clear();
            pairedPrinterLabels.clear();
            pairedPrinterLabels.add("Bluetooth is off");
            printerAdapter.notifyDataSetChanged();
            setStatus("Bluetooth off.");
            setPrinterChip("Bluetooth off", color("#FFF3D9"), color("#7B4B00"));
            updatePrinterActionStates();
            return;
        }

        String savedAddress = store.selectedPrinterAddress();
        pairedPrinters.clear();
        pairedPrinterLabels.clear();
        // Defaults to the first entry when the saved address is empty or no longer paired.
        int savedPosition = 0;
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices != null) {
            for (BluetoothDevice device : devices) {
                pairedPrinters.add(device);
                String address = device.getAddress();
                String name = device.getName();
                // Some bonded devices report no name. The address is still shown so entries can be
                // told apart.
                if (name == null || name.trim().isEmpty()) {
                    name = "Bluetooth printer";
                }
                pairedPrinterLabels.add(name + "  " + address);
                if (address.equals(savedAddress)) {
                    savedPosition = pairedPrinters.size() - 1;
                }
            }
        }
        // The placeholder label keeps the spinner from being empty. It has no matching entry in
        // pairedPrinters, so the position check in the listener ignores it.
        if (pairedPrinters.isEmpty()) {
            pairedPrinterLabels.add("No paired printer found");
            setStatus("Pair a printer in Android settings, then refresh this list.");
            setPrinterChip("Not paired", color("#FFF3D9"), color("#7B4B00"));
        } else {
            setStatus("Choose a printer, then print a test receipt.");
            setPrinterChip("Ready", color("#E1F3EA"), color("#0F6B57"));
        }
        printerAdapter.notifyDataSetChanged();
        // labels.size() - 1 is never negative here, because the list holds either real devices or
        // one placeholder.
        printerSpinner.setSelection(Math.min(savedPosition, pairedPrinterLabels.size() - 1));
        // Replaces any earlier listener on each refresh, so only one listener persists the
        // selection.
        printerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position < 0 || position >= pairedPrinters.size()) {
                    return;
                }
                try {
                    store.saveSelectedPrinterAddress(pairedPrinters.get(position).getAddress());
                    updatePrinterActionStates();
                } catch (SecurityException error) {
                    setStatus("Allow nearby devices to connect a printer.");
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        updatePrinterActionStates();
    }

    private void updateCompactPrinterStatus() {
        if (printerChipView == null || statusView == null) {
            return;
        }
        if (!hasBluetoothPermission()) {
            setStatus("Allow nearby devices to connect a printer.");
            setPrinterChip("Access needed", color("#FFF3D9"), color("#7B4B00"));
        } else if (bluetoothAdapter == null) {
            setStatus("Bluetooth printing isn\u2019t available on this device.");
            setPrinterChip("Unavailable", color("#FBE7E4"), color("#A33B2F"));
        } else if (!bluetoothAdapter.isEnabled()) {
            setStatus("Bluetooth off.");
            setPrinterChip("Bluetooth off", color("#FFF3D9"), color("#7B4B00"));
        } else if (store.selectedPrinterAddress().isEmpty()) {
            setStatus("Choose a paired printer to start printing.");
            setPrinterChip("Not connected", color("#FFF3D9"), color("#7B4B00"));
        } else {
            setStatus("Connected and ready to print.");
            setPrinterChip("Ready", color("#E1F3EA"), color("#0F6B57"));
        }
    }

    /**
     * Prefers the spinner's current choice. It falls back to the saved address among bonded
     * devices when the list hasn't been built. Returns null, after asking for permission, when
     * access is missing.
     */
    private BluetoothDevice selectedPrinter() {
        if (!hasBluetoothPermission()) {
            requestBluetoothPermissionIfNeeded();
            return null;
        }
        if (printerSpinner != null) {
            int position = printerSpinner.getSelectedItemPosition();
            if (position >= 0 && position < pairedPrinters.size()) {
                return pairedPrinters.get(position);
            }
        }
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return null;
        }
        String selectedAddress = store.selectedPrinterAddress();
        if (selectedAddress.isEmpty()) {
            return null;
        }
        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
        if (devices == null) {
            return null;
        }
        for (BluetoothDevice device : devices) {
            if (selectedAddress.equals(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    private boolean ensureBluetoothReady() {
        if (!hasBluetoothPermission()) {
            requestBluetoothPermissionIfNeeded();
            return false;
        }
        if (bluetoothAdapter == null) {
            setStatus("Bluetooth printing isn\u2019t available on this device.");
            return false;
        }
        // Opens the Bluetooth settings screen so the user can turn it on. The print is not retried
        // automatically.
        if (!bluetoothAdapter.isEnabled()) {
            setStatus("Bluetooth off.");
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
            return false;
        }
        return true;
    }

    private boolean hasBluetoothPermission() {
        // Before API 31 (Android 12) Bluetooth access is granted at install, so no runtime check
        // is needed. From 31 on, both CONNECT and SCAN must be granted.
        return Build.VERSION.SDK_INT < 31
                || (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED);
    }

    private void requestBluetoothPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT < 31 || hasBluetoothPermission()) {
            return;
        }
        if (isBluetoothPermissionPermanentlyDenied()) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            return;
        }
        // Recorded before the request is shown, so a denial that blocks further prompts is
        // recognised next time.
        store.markBluetoothPermissionRequested();
        requestPermissions(new String[]{
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
        }, BLUETOOTH_PERMISSION_REQUEST);
    }

    /**
     * shouldShowRequestPermissionRationale is false both before the first request and after the
     * user has blocked further prompts. The stored "requested" flag separates these two cases.
     * Only then is the user sent to app settings.
     */
    private boolean isBluetoothPermissionPermanentlyDenied() {
        return Build.VERSION.SDK_INT >= 31
                && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                && store.wasBluetoothPermissionRequested()
                && !shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT);
    }

    private String permissionActionLabel() {
        return isBluetoothPermissionPermanentlyDenied() ? "Open app settings" : "Allow nearby devices";
    }

    /**
     * True only when access is granted, Bluetooth is on, and the saved printer address is still
     * among the bonded devices.
     */
    private boolean canPrintNow() {
        if (!hasBluetoothPermission() || bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }
        String selectedAddress = store.selectedPrinterAddress();
        if (selectedAddress.isEmpty()) {
            return false;
        }
        // getBondedDevices can throw SecurityException if access was withdrawn. This state check
        // then treats the printer as unavailable instead of crashing.
        try {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            if (devices == null) {
                return false;
            }
            for (BluetoothDevice device : devices) {
                if (selectedAddress.equals(device.getAddress())) {
                    return true;
                }
            }
        } catch (SecurityException error) {
            return false;
        }
        return false;
    }

    private BluetoothAdapter resolveBluetoothAdapter() {
        BluetoothManager manager = getSystemService(BluetoothManager.class);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Printing locks both the printer actions and checkout, so a second print can't start before
     * the first finishes.
     */
    private void setPrinting(boolean printing) {
        isPrinting = printing;
        updatePrinterActionStates();
        updateCheckoutButtonState();
    }

    private void updatePrinterActionStates() {
        boolean permissionReady = hasBluetoothPermission();
        if (printerPermissionButton != null) {
            printerPermissionButton.setText(permissionActionLabel());
            printerPermissionButton.setVisibility(permissionReady ? View.GONE : View.VISIBLE);
        }
        if (printerSpinner != null) {
            printerSpinner.setEnabled(permissionReady);
            printerSpinner.setAlpha(permissionReady ? 1f : 0.55f);
        }
        if (printerRefreshButton != null) {
            printerRefreshButton.setEnabled(permissionReady && !isPrinting);
            // Disabled controls are dimmed to 0.55 alpha, because setEnabled alone doesn't change
            // how these custom-styled buttons look.
            printerRefreshButton.setAlpha(printerRefreshButton.isEnabled() ? 1f : 0.55f);
        }
        if (testButton != null) {
            testButton.setEnabled(!isPrinting && canPrintNow());
            testButton.setAlpha(testButton.isEnabled() ? 1f : 0.55f);
        }
    }

    private void updateCheckoutButtonState() {
        if (printButton != null) {
            // Checkout needs at least one unit and a discount no larger than the subtotal.
            printButton.setEnabled(!isPrinting && itemCount() > 0 && isDiscountValid());
            printButton.setAlpha(printButton.isEnabled() ? 1f : 0.55f);
        }
    }

    private void setStatus(String text) {
        if (statusView != null) statusView.setText(text);
    }

    private void setPrinterChip(String text, int background, int textColor) {
        if (printerChipView == null) return;
        printerChipView.setText(text);
        printerChipView.setTextColor(textColor);
        printerChipView.setBackground(rounded(background, dp(8), 0, 0));
    }

    private int parseAmount(EditText field) {
        if (field == null) {
            return 0;
        }
        return parseAmount(field.getText().toString().trim());
    }

    /**
     * Amounts are whole rupees. Blank, non-numeric or overflowing input gives 0, and negatives are
     * clamped to 0. For example, " 120 " gives 120, "-50" gives 0, "12.5" gives 0, and
     * "99999999999" gives 0.
     */
    private int parseAmount(String value) {
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private void bindReceiptUpdates(EditText field) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { updateOrderViews(); }
        });
    }

    /**
     * Only hides the error, never shows it. Showing it is left to the submit path. Quantity fields
     * need a value above 0; other fields need any non-blank text.
     */
    private void clearValidationErrorWhenValid(EditText field, TextView error, boolean quantity) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                boolean clear = quantity ? parseAmount(s.toString()) > 0 : !s.toString().trim().isEmpty();
                if (clear) error.setVisibility(View.GONE);
            }
        });
    }

    private View segmentedControl(String label, String[] values, String selectedValue, Map<String, Button> registry, SegmentSelection callback) {
        LinearLayout container = vertical();
        container.addView(label(label), matchWrap());
        LinearLayout group = horizontal();
        group.setGravity(Gravity.CENTER_VERTICAL);
        // The registry is refilled on each build, so styling only ever targets the current
        // buttons.
        registry.clear();
        for (String value : values) {
            Button button = segmentButton(value);
            button.setOnClickListener(v -> callback.onSelected(value));
            registry.put(value, button);
            // The first button gets no left margin, detected by the registry holding one entry.
            // Duplicate values share one registry entry, so the later buttons would keep a zero
            // margin and the registry would hold only the last one.
            group.addView(button, leftMargin(weightWrap(1), registry.size() == 1 ? 0 : dp(6)));
        }
        container.addView(group, topMargin(matchWrap(), dp(6)));
        updateSegmentStyles(registry, selectedValue);
        return container;
    }

}
