package uart;

import com.torrenia.mobility.ble.UartService;

import java.io.UnsupportedEncodingException;

/**
 * Sends a text command (such as "*logall" or "*logall250") to a sensor over its UART link.
 */
public final class UartSender {

    private UartSender() {
    }

    /**
     * The command goes as its UTF-8 bytes in one write to the RX characteristic, with no line end.
     * A write that can't be made reaches the service's listener (onUartLost).
     */
    public static void send(UartService uartService, String command) throws UnsupportedEncodingException {
        byte[] value = command.getBytes("UTF-8");
        uartService.writeRXCharacteristic(value);
    }
}
