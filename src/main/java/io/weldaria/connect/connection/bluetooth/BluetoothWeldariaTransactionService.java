/*
 * Holds three fixed UUID constants on a singleton whose private constructor stops other instances.
 */
package io.weldaria.connect.connection.bluetooth;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;

public final class BluetoothWeldariaTransactionService {

    /**
     * Created once when the class loads.
     */
    @NotNull
    public static final BluetoothWeldariaTransactionService INSTANCE = new BluetoothWeldariaTransactionService();

    /**
     * Each is parsed from a constant string during class initialisation, so its value never
     * changes.
     */
    public static final UUID serviceUuid = UUID.fromString("1ae4487b-c719-4c96-820c-3e5523acd340");

    public static final UUID writeCharacteristicUuid = UUID.fromString("a121aa62-d286-4031-9574-3f9355d4130a");

    public static final UUID readCharacteristicUuid = UUID.fromString("3b6acfbc-20c0-4c0c-b1a5-54739781369f");

    private  BluetoothWeldariaTransactionService() {
         // Prevent instantiation
    }
}
