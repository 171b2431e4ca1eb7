package com.torrenia.mobility.levmobility;


import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

/**
 * Test code only: points the app at the server stand-in (stubs/gateway, started by .ci/run or by
 * hand with the same TMM_GATEWAY_PORT / TMM_PG_PORT settings) and sets on the server the state
 * that only tests may set: a device's licence and a group's validity.
 */
public final class TestServer {

    static {
        // each Robolectric sandbox (one per graphics mode) loads its own copy of the driver, and
        // DriverManager hands out only a copy that the caller's sandbox has registered
        try {
            Class.forName("org.postgresql.Driver");
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestServer() {}

    static String gatewayPort() {
        return System.getenv().getOrDefault("TMM_GATEWAY_PORT", "55433");
    }

    static String jdbcUrl() {
        return "jdbc:postgresql://127.0.0.1:" + System.getenv().getOrDefault("TMM_PG_PORT", "55432") + "/tmm";
    }

    /** Points the app's gateway settings at the stand-in on this machine. */
    public static void pointAppAtGateway(Lev_ThisApplication app) {
        app.prefs.edit().putString("GatewayHosts", "localhost").putString("GatewayPorts", gatewayPort()).commit();
        app.loadConnectionSettings();
    }

    /** Grants the device a licence on the server: what only test code may do. */
    public static void licenseDevice(long tmmId) throws Exception {
        update("UPDATE tmm_device SET license_expires = now() + interval '365 days', license_type = 'TEST' WHERE tmm_id = ?", tmmId);
    }

    /** Makes a group valid for 30 days on the server: what only test code may do. */
    public static void validateGroup(long regGroupId) throws Exception {
        update("UPDATE l2_group SET groupexpires_ms = (extract(epoch FROM now() + interval '30 days') * 1000)::bigint WHERE reggroupid = ?", regGroupId);
    }

    private static void update(String sql, long id) throws Exception {
        try (Connection c = DriverManager.getConnection(jdbcUrl(), "tmm", "");
             PreparedStatement s = c.prepareStatement(sql)) {
            s.setLong(1, id);
            s.executeUpdate();
        }
    }
}
