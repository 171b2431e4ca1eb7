/*
 * Stand-in for the app's server-side SQL gateway ("LevGatewayPG"), which can't be had. It speaks
 * the Java object-stream protocol of app.data.DatabaseConnection.GatewayConnector (the client):
 *
 *   client: "executeQuery from <status>", sql, callerLog, tag (Integer)
 *   server: for each refcursor the SQL returns ("rs_out", "rs_data"): its name, then (after the
 *           client's "info from ... - received: <name>") CRowMetaData and CDataRowSet;
 *           then "end".  On an SQL error: "exception", then (after the client's "info") the message.
 *   client: "get_getUTCms from <status>"  ->  server: "getUTCms", then (after the "info") a Long,
 *           the server clock in ms since the epoch.
 *   client: "info from ..." at any time (ignored), "close" (ends the session).
 *
 * The SQL ("SELECT * FROM tmm_fn ( 'rs_out', 'rs_data', params )") runs on PostgreSQL through
 * JDBC, one transaction per query, with the functions of stubs/gateway/schema.sql.
 *
 * Settings (system properties, or key=value arguments):
 *   gateway.host (127.0.0.1), gateway.port (55433),
 *   gateway.jdbcUrl (jdbc:postgresql://127.0.0.1:55432/tmm), gateway.dbUser (tmm), gateway.dbPassword (""),
 *   gateway.ssl (false; true listens with the JVM's default SSLServerSocketFactory, whose key store
 *   is given by the usual javax.net.ssl.keyStore / keyStorePassword properties).
 */
package gateway;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.net.ssl.SSLServerSocketFactory;

import net.casper.data.model.CDataCacheContainer;
import net.casper.data.model.CDataRow;
import net.casper.data.model.CDataRowSet;
import net.casper.data.model.CRowMetaData;

public class GatewayServer {

    static Properties settings = new Properties();

    public static void main(String[] args) throws Exception {
        settings.setProperty("gateway.host", "127.0.0.1");
        settings.setProperty("gateway.port", "55433");
        settings.setProperty("gateway.jdbcUrl", "jdbc:postgresql://127.0.0.1:55432/tmm");
        settings.setProperty("gateway.dbUser", "tmm");
        settings.setProperty("gateway.dbPassword", "");
        settings.setProperty("gateway.ssl", "false");
        for (String name : settings.stringPropertyNames()) {
            String value = System.getProperty(name);
            if (value != null)
                settings.setProperty(name, value);
        }
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0)
                settings.setProperty(arg.substring(0, eq), arg.substring(eq + 1));
        }

        String host = settings.getProperty("gateway.host");
        int port = Integer.parseInt(settings.getProperty("gateway.port"));
        ServerSocket server = Boolean.parseBoolean(settings.getProperty("gateway.ssl"))
                ? SSLServerSocketFactory.getDefault().createServerSocket(port, 50, InetAddress.getByName(host))
                : new ServerSocket(port, 50, InetAddress.getByName(host));
        log("listening", host + ":" + port + (Boolean.parseBoolean(settings.getProperty("gateway.ssl")) ? " (SSL)" : "")
                + " -> " + settings.getProperty("gateway.jdbcUrl"));
        while (true) {
            Socket socket = server.accept();
            Thread session = new Thread(new Session(socket), "session " + socket.getRemoteSocketAddress());
            session.setDaemon(true);
            session.start();
        }
    }

    static synchronized void log(String who, String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [" + who + "] " + text);
        System.out.flush();
    }

    /** One client connection: reads commands until "close" or the end of the stream. */
    static class Session implements Runnable {

        final Socket socket;
        final String who;
        ObjectOutputStream out;
        ObjectInputStream in;
        Connection db;

        Session(Socket socket) {
            this.socket = socket;
            this.who = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        }

        @Override
        public void run() {
            try {
                socket.setTcpNoDelay(true);
                // the client waits for this stream header before it sends anything
                out = new ObjectOutputStream(socket.getOutputStream());
                out.flush();
                in = new ObjectInputStream(socket.getInputStream());
                log(who, "connected");
                while (true) {
                    Object command = in.readObject();
                    String text = String.valueOf(command);
                    if (text.startsWith("executeQuery")) {
                        String sql = (String) in.readObject();
                        String callerLog = (String) in.readObject();
                        Integer tag = (Integer) in.readObject();
                        log(who, "executeQuery tag=" + tag + (callerLog != null ? " caller=" + callerLog : "") + " : " + sql);
                        executeQuery(sql);
                    } else if (text.startsWith("get_getUTCms")) {
                        out.writeObject("getUTCms");
                        out.flush();
                        readAck();
                        out.writeObject(Long.valueOf(System.currentTimeMillis()));
                        out.flush();
                    } else if (text.startsWith("info")) {
                        log(who, text);
                    } else if (text.startsWith("close")) {
                        break;
                    } else {
                        log(who, "unknown command: " + text);
                    }
                }
            } catch (EOFException e) {
                // client went away without "close"
            } catch (Exception e) {
                log(who, "session error: " + e);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    // ignore
                }
                if (db != null) {
                    try {
                        db.close();
                    } catch (SQLException e) {
                        // ignore
                    }
                }
                log(who, "closed");
            }
        }

        /** The client acknowledges every reply with "info from ... - received: <reply>". */
        void readAck() throws IOException, ClassNotFoundException {
            Object ack = in.readObject();
            if (String.valueOf(ack).startsWith("close"))
                throw new EOFException("closed by the client");
        }

        void executeQuery(String sql) throws IOException, ClassNotFoundException {
            ArrayList<String> names = new ArrayList<>();
            ArrayList<Object[]> results = new ArrayList<>();
            if (sql != null) {
                try {
                    if (db == null || db.isClosed()) {
                        db = DriverManager.getConnection(settings.getProperty("gateway.jdbcUrl"),
                                settings.getProperty("gateway.dbUser"), settings.getProperty("gateway.dbPassword"));
                        db.setAutoCommit(false);
                    }
                    try (Statement statement = db.createStatement()) {
                        ArrayList<String> cursors = new ArrayList<>();
                        if (statement.execute(sql)) {
                            try (ResultSet rs = statement.getResultSet()) {
                                boolean isCursor = "refcursor".equals(rs.getMetaData().getColumnTypeName(1));
                                while (isCursor && rs.next())
                                    cursors.add(rs.getString(1));
                            }
                        }
                        for (String cursor : cursors) {
                            try (ResultSet rs = statement.executeQuery("FETCH ALL FROM \"" + cursor.replace("\"", "\"\"") + "\"")) {
                                names.add(cursor);
                                results.add(toCasper(rs));
                            }
                        }
                    }
                    db.commit();
                } catch (SQLException e) {
                    try {
                        db.rollback();
                    } catch (Exception e2) {
                        // ignore
                    }
                    log(who, "exception: " + e.getMessage());
                    out.writeObject("exception");
                    out.flush();
                    readAck();
                    out.writeObject(e.getMessage());
                    out.flush();
                    return;
                }
            }
            for (int i = 0; i < names.size(); i++) {
                out.writeObject(names.get(i));
                out.flush();
                readAck();
                out.writeObject(results.get(i)[0]);
                out.writeObject(results.get(i)[1]);
                out.flush();
                out.reset();
                log(who, names.get(i) + ": " + ((CDataRowSet) results.get(i)[1]).getNumberRows() + " rows");
            }
            out.writeObject("end");
            out.flush();
            readAck();
        }

        /** The rows of a cursor as { CRowMetaData, CDataRowSet }. */
        static Object[] toCasper(ResultSet rs) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int columns = md.getColumnCount();
            String[] columnNames = new String[columns];
            for (int c = 0; c < columns; c++)
                columnNames[c] = md.getColumnLabel(c + 1);
            CRowMetaData meta = new CRowMetaData(columnNames);
            ArrayList<CDataRow> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] values = new Object[columns];
                for (int c = 0; c < columns; c++) {
                    Object value = rs.getObject(c + 1);
                    // only plain Java values travel; anything driver-specific goes as its text
                    if (value != null && !(value instanceof String || value instanceof Number
                            || value instanceof Boolean || value instanceof Date))
                        value = rs.getString(c + 1);
                    values[c] = value;
                }
                rows.add(new CDataRow(values));
            }
            CDataCacheContainer cache = new CDataCacheContainer(null, meta);
            cache.addData(rows.toArray(new CDataRow[0]));
            return new Object[] { meta, cache.getAll() };
        }
    }
}
