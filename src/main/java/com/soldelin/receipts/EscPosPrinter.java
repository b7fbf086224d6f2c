/*
 * Sends a prepared byte payload to a Bluetooth printer using the serial port profile over RFCOMM.
 * print first tries an authenticated socket and, on any IOException, retries with an
 * unauthenticated one; if both fail, the second error is thrown with the first attached as
 * suppressed. A failure after some bytes went out still triggers the retry, which sends the whole
 * payload again.
 */
package com.soldelin.receipts;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

final class EscPosPrinter {
    /**
     * The well-known Bluetooth serial port profile UUID.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private EscPosPrinter() {}

    static void print(BluetoothDevice device, byte[] payload) throws IOException {
        IOException secureError;
        try {
            writeToSocket(device.createRfcommSocketToServiceRecord(SPP_UUID), payload);
            return;
        } catch (IOException error) {
            secureError = error;
        }
        // Some printers only accept an unauthenticated RFCOMM connection.
        try {
            writeToSocket(device.createInsecureRfcommSocketToServiceRecord(SPP_UUID), payload);
        } catch (IOException error) {
            error.addSuppressed(secureError);
            throw error;
        }
    }

    private static void writeToSocket(BluetoothSocket socket, byte[] payload) throws IOException {
        // Try-with-resources closes the socket after the write or on any error. The 350 ms pause
        // after flushing happens before close, giving the link time to pass the bytes on. An
        // interrupt ends the pause early and restores the interrupt flag.
        try (BluetoothSocket rfcommSocket = socket) {
            rfcommSocket.connect();
            OutputStream output = rfcommSocket.getOutputStream();
            output.write(payload);
            output.flush();
            try {
                Thread.sleep(350L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
