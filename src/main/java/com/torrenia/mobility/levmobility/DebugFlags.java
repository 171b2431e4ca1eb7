package com.torrenia.mobility.levmobility;

/**
 * Switches of the server calls. enabled sends them through the gateway
 * (DatabaseConnection.GatewayConnector); when it is off no call reaches the server and each one
 * ends with the result -5 "Invalid result". The setting "UseGateway" of AppLogger sets it.
 */
public final class DebugFlags {
    public static boolean enabled = true;
}
