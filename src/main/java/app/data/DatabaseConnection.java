/*
 * Runs SQL Server work in one of two ways, picked by settings.userPreferences.useGateway: a JDBC
 * connection opened with DriverManager, or a socket to a gateway server that exchanges serialized
 * Java objects. Callers open a connection, either directly or through the test methods, which
 * reuse an open one or open a new one. They build statements or gateway calls, using the
 * formatSqlValue family to turn Java values into SQL literals, and finish with finishStatement or
 * closeConnection. Both test paths can measure the database clock against local time and push the
 * offset into the shared clock. The inner connector reads the settings, clock, log and callbacks
 * of its enclosing instance, and appendLog keeps a timestamped trace of its steps.
 */
package app.data;

import android.os.SystemClock;

import app.database.AppLogger;
import app.database.AppLogger.ConnectionFlags;
import app.database.DateUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import net.casper.data.model.CDataRowSet;
import net.casper.data.model.CRowMetaData;

/**
 * Database connection handler with support for JTDS and gateway modes.
 * <p>
 * Manages SQL Server connections through either direct JTDS driver or a remote gateway,
 * providing timeout configuration and transaction handling. Supports
 * both synchronous connection opening and test connections with time synchronization.
 * <p>
 */
public class DatabaseConnection {

    private static final String CLASS_ABBR = "DatabaseCommon";
    private static final String FMT_DATE_TIME_MS = "HH:mm:ss.SSS";
    private static final String FMT_SQL_TIME = "yyyy-MM-dd HH:mm:ss";
    private static final String NULL_STR = "null";
    private static final String EXCEPTION = "exception";
    /**
     * DATA and DATA_OUT are both the cursor names that execute passes to the server function and
     * the reply prefixes executeQuery matches; neither is a prefix of the other, so the order of
     * their startsWith checks does not matter.
     */
    private static final String DATA = "rs_data";
    private static final String DATA_OUT = "rs_out";

    public String serverName;
    public String databaseName;
    public String userName;
    public String password;
    public String jdbcUrl;
    public Class<?> driverClass;

    /**
     * Seconds, applied to every statement by createStatement through Statement.setQueryTimeout;
     * the constructor sets 45 and nothing here changes it.
     */
    public int queryTimeout;

    public ConnectionFlags options;
    public Connection connection;
    public AppLogger settings;
    /**
     * Set to this in the constructor; testDbConnection's finally block reaches finishStatement
     * through it.
     */
    public DatabaseConnection self;

    public GatewayConnector gateway;
    /**
     * Newline-separated lines, each prefixed with the time of day by appendLog; the connector
     * constructor and each connect attempt reset it, so it holds the latest connect attempt and
     * what followed it.
     */
    public String log;

    /**
     * Callbacks run after connecting to the gateway and after sending a query to it.
     */
    public Runnable onConnect;
    /**
     * closeConnection clears both in gateway mode; onExecute runs after the query objects are
     * flushed and before the first reply is read, and onConnect runs before the connector is
     * marked connected.
     */
    public Runnable onExecute;
    /**
     * Taken from settings; supplies the current time and formatting, and receives the database
     * time offset measured by the test methods.
     */
    public DateUtils clock;
    /**
     * Static, so shared by every instance: raised after each successful open and lowered by
     * closeConnection only when the connection was still open at that point.
     */
    public static int openGatewayConnections;
    public static int openConnections;
    /**
     * Seconds, passed to DriverManager.setLoginTimeout before each JDBC open.
     */
    public int loginTimeout;

    /**
     * Initializes database connection with configured settings and transaction options.
     */
    public DatabaseConnection(ConnectionFlags options, AppLogger settings) {

        // These defaults are assigned before the try block, so if Class.forName throws, the
        // options' database name, credentials and URL are never applied and the URL stays the one
        // built from the server name and "MyDatabase".
        serverName = options.serverName;
        databaseName = "MyDatabase";
        queryTimeout = 45;
        loginTimeout = 10;
        jdbcUrl = String.format("jdbc:jtds:sqlserver://%s;DatabaseName=%s", serverName, databaseName);
        userName = null;
        password = null;
        driverClass = null;
        log = "";
        onConnect = null;
        onExecute = null;

        String LI = CLASS_ABBR + " NEW: ";
        try {
            this.settings = settings;
            clock = settings.clock;
            this.options = options;
            // the JDBC driver is only needed without the gateway
            if (!settings.userPreferences.useGateway) {
                // Loading the class runs its static initializer, which is where a JDBC driver
                // registers with DriverManager; the Class object is also kept as the monitor that
                // finalize notifies.
                driverClass = Class.forName(options.driverName);
            }

            self = this;

            // Overwrites the defaults above, including jdbcUrl, so the formatted URL only survives
            // when loading the driver failed.
            serverName = options.serverName;
            databaseName = options.databaseName;
            userName = options.userName;
            password = options.password;
            jdbcUrl = options.jdbcUrl;
        } catch (Exception e) {
            settings.error(LI, e, null);
        }
    }

    /**
     * Appends a formatted message to the internal log with timestamp prefix.
     */
    public static void appendLog(DatabaseConnection c, String message) {

        // Example: with an empty log and message "Connect_TRY" at 10:15:30.250 the log becomes
        // "10:15:30.250 Connect_TRY"; a later message is appended after a newline.
        String currentLine = String.format(c.settings.locale, "%s %s", c.clock.formatWithPattern(c.clock.nowMillis(), FMT_DATE_TIME_MS), message);
        c.log = c.log != null && c.log.length() > 0
                ? String.format("%s\n%s", c.log, currentLine)
                : currentLine;
    }

    /**
     * Closes database or gateway connection based on connection mode.
     */
    public void closeConnection(String LI) {

        LI = CLASS_ABBR + ".CloseDBConnection (" + LI + "): ";
        if (settings.userPreferences.useGateway) {
            LI = CLASS_ABBR + ".CloseGatewayConnection (" + LI + "): ";
            // The callbacks are dropped before closing, so a later reconnect on this instance does
            // not run the ones set for the previous session.
            onConnect = null;
            onExecute = null;

            if (gateway != null)
                try {
                    // The counter drops before close is called, so it drops even if close throws;
                    // close marks the connector disconnected, so a second call does not lower it
                    // again.
                    if (!gateway.disconnected) {
                        openGatewayConnections--;
                        gateway.close();
                    }
                } catch (Exception e) {
                    // ignore
                }
        } else {
            if (connection != null) {
                try {
                    // Same rule as for the gateway: the counter drops only for a connection that
                    // was still open.
                    if (!connection.isClosed()) {
                        openConnections--;
                        connection.close();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Opens connection to remote gateway with SSL/non-SSL socket support.
     */
    public boolean openGateway(String LI, boolean printLogging) {
        LI = CLASS_ABBR + ".NewGatewayConnector (" + LI + "): ";

        boolean success = false;
        try {
            // An existing connector is reused; its connect returns false when it is already
            // connected, so this method then returns false and leaves the counter as it was.
            if (gateway == null)
                gateway = new GatewayConnector();
            if (gateway.connect()) {
                openGatewayConnections++;
                success = true;
            }
        } catch (Exception e) {
            // Any exception from creating or connecting the connector ends here; an open socket is
            // closed and false is returned.
            if (gateway != null)
                try {
                    if (!gateway.disconnected) {
                        gateway.close();
                    }
                } catch (Exception e2) { }
        }

        return success;
    }

    /**
     * Finalizes connection by closing resources and notifying driver.
     */
    @Override
    public void finalize()  {
        String LI = CLASS_ABBR + ".finalize: ";

        // ensure the connection is closed
        if (connection != null)
            try {
                // Closes the JDBC connection when the object is collected; the counters are not
                // touched here.
                if (!connection.isClosed())
                    connection.close();
            } catch (SQLException se) {
                settings.error(LI, se, null);
            }

        if (driverClass != null)
            try {
                // notifyAll requires holding the monitor, hence the synchronized block; it wakes
                // any thread waiting on the driver class object.
                synchronized (driverClass) {
                    driverClass.notifyAll();
                }
            } catch (Exception e) {
            }
    }

    // =============================================================================================================
    // CONVERSION GLOBAL functions

    public String formatSqlValue(Object value) {
        // A null maxTxtLen means no truncation.
        return formatSqlValueTruncated(value, null);
    }

    /** formatSqlValue under the name the service calls use. */
    public String formatValue(Object value) {
        return formatSqlValue(value);
    }

    /** formatSqlValue under the name the service calls use. */
    public String sqlValue(Object value) {
        return formatSqlValue(value);
    }

    /** formatSqlValueTruncated under the name the service calls use. */
    public String formatKey(Object value, Integer maxTxtLen) {
        return formatSqlValueTruncated(value, maxTxtLen);
    }

    /** formatSqlValueTruncated under the name the service calls use. */
    public String sqlString(Object value, Integer maxTxtLen) {
        return formatSqlValueTruncated(value, maxTxtLen);
    }

    /*
        iff maxTxtLen == null then do NO TRUNCATION
        else truncate if larger than maxTxtLen.
    */
    public String formatSqlValueTruncated(Object value, Integer maxTxtLen) {
        // Returns a SQL literal: the text null for a null value, a quoted string, a quoted
        // timestamp, a plain number or TRUE/FALSE; a value of any other type yields a Java null.
        String formattedValue = null;
        if (value == null)
            formattedValue = NULL_STR;
        else
        if (value instanceof String) {
            String strValue = (String)value;
            // Truncation happens before quotes are doubled, so the result can exceed maxTxtLen:
            // "O'Brien" with 3 becomes "O'B", then "O''B", then "'O''B'".
            if (maxTxtLen != null) {
                if (strValue.length() > maxTxtLen) {
                    strValue = strValue.substring(0, maxTxtLen);
                }
            }
            // Doubling each single quote keeps a quote inside the text from ending the SQL literal
            // early.
            strValue = strValue.replaceAll("'", "''");
            strValue = strValue.replaceAll("\"", "\\\"");
            formattedValue = String.format("'%s'", strValue);
        } else
        if (value instanceof java.sql.Timestamp) {
            Timestamp timestampValue = (Timestamp)value;
            // The pattern has no fractional seconds, so milliseconds of the timestamp are dropped.
            formattedValue = String.format("'%s'", clock.formatDate2(timestampValue, FMT_SQL_TIME, null, null));
        } else
        if (value instanceof java.lang.Long) {
            Long longValue = (Long)(value);
            formattedValue = String.format(settings.locale, "%d", longValue);
        } else
        if (value instanceof java.lang.Double) {
            Double doubleValue = (Double)(value);
            // Double.toString ignores the locale, always uses a dot, and switches to exponent form
            // from 1.0E7 upward, e.g. 12345678.0 becomes "1.2345678E7".
            formattedValue = Double.toString(doubleValue);
        } else
        if (value instanceof java.lang.Integer) {
            Integer intValue = (Integer)(value);
            formattedValue = String.format(settings.locale, "%d", intValue);
        } else
        if (value instanceof java.lang.Boolean) {
            Boolean boolValue = (Boolean)(value);
            String boolStr = boolValue ? "TRUE" : "FALSE";
            formattedValue = String.format("%s", boolStr);
        }
        return formattedValue;
    }

    /**
     * Tests direct database connection by opening connection and creating statement.
     */
    public boolean testDbConnection(String LI) {
        // LI2 keeps the caller's tag, which is passed on to openDbConnection; LI gets this
        // method's prefix for its own log lines.
        String LI2 = LI;
        LI = CLASS_ABBR + ".testDBConnection (" + LI2 + "): ";
        boolean success = false;
        long msStart = SystemClock.uptimeMillis();
        Statement statement = null;
        try {
            try {
                boolean connected = false;
                // An open connection is reused; a missing or closed one is replaced by a fresh
                // openDbConnection.
                if (connection != null) {
                    connected = !connection.isClosed();
                    if (!connected) {
                        if (connection != null && !connection.isClosed()) {
                            connection.close();
                        }
                        connected = openDbConnection(LI2, false);
                    }
                } else {
                    connected = openDbConnection(LI2, false);
                }
                // createStatement returns null when it fails, which makes the non-transactional
                // path below return false.
                if (connected)
                    statement = createStatement();
                else
                    return false;

                // Time sync runs only in transactional mode; otherwise success just means a
                // statement could be created.
                String timeSyncCmd = options.transactional ? " SELECT tmm_getepochms() " : "";
                if (timeSyncCmd.length() == 0)
                    return statement != null;

                // Example: query sent at local ms 1,000,000, database answers 1,000,450, round
                // trip 120 ms; dbDateDiffms is 450 and is applied because 120 lies inside the
                // window.
                Calendar calendar  = Calendar.getInstance();
                long msQueryStart = calendar.getTimeInMillis();
                ResultSet rs = statement.executeQuery(timeSyncCmd);
                calendar  = Calendar.getInstance();
                long queryDiff = calendar.getTimeInMillis() - msQueryStart;
                rs.next();
                long epochUtcMsFromDatabase = rs.getLong(1);
                // The offset is measured from the moment the query was sent, not from the middle
                // of the round trip.
                long dbDateDiffms = Long.valueOf(epochUtcMsFromDatabase) - msQueryStart;

                // Round trips of 0 ms or of 5000 ms and more are not applied to the clock, only
                // logged.
                if ((queryDiff > 0L) && (queryDiff < 5000L))
                    clock.updateDbDateDiff(dbDateDiffms);
                else
                    settings.info(LI, String.format(settings.locale,"queryDiff=%d Too long to set_dbDateDiffms(%d)", queryDiff, dbDateDiffms), null,  null);

                success = true;

            } catch (SQLException serr) {
                // SQL failures are reported as no connection, without logging
                return false;
            }
        } catch (Exception e) {
            settings.error(LI, e, null);

        } finally {
            // Runs on every exit, including the early returns above: commits in transactional mode
            // and closes the statement if one was created.
            self.finishStatement(statement);
        }
        return success;
    }

    /**
     * Tests gateway connection and syncs server time if needed.
     */
    public boolean testGatewayConnection(String LI) {
        // LI2 keeps the caller's tag for openGateway; LI gets this method's prefix.
        String LI2 = LI;
        LI = CLASS_ABBR + ".testGatewayConnection (" + LI2 + "): ";
        boolean success = false;
        try {
            long msStart = SystemClock.uptimeMillis();
            boolean connected = false;
            // A connected gateway is reused; a missing or disconnected one is (re)opened through
            // openGateway.
            if (gateway != null) {
                connected = !gateway.disconnected;
                if (!connected) {
                    if (gateway != null && gateway.disconnected == false) {
                        gateway.close();
                    }
                    connected = openGateway(LI2, false);
                }
            } else {
                connected = openGateway(LI2, false);
            }
            // Success also needs options.gatewayEnabled and a passing testConnection; when either
            // fails the socket is left open and false is returned.
            if (connected && options.gatewayEnabled) {
                if (gateway.testConnection())
                    success = true;
            }
        } catch (Exception e) {
            settings.error(LI, e, null);
        }

        return success;
    }

    // =============================================================================================================

    /**
     * Opens JDBC connection to SQL Server database with configured credentials.
     */
    public boolean openDbConnection(String LI, boolean printLogging) {
        LI = CLASS_ABBR + ".NewDBConnection (" + LI + "): ";

        // Starts true and is cleared only by the catch block, so any exception from the driver
        // means failure.
        boolean success = true;
        try {
            // DriverManager's login timeout is process-wide, so this value applies to every
            // DriverManager login made afterwards.
            DriverManager.setLoginTimeout(loginTimeout);
            connection = DriverManager.getConnection(jdbcUrl, userName, password);
            openConnections++;
        }
        catch (Exception e) {
            // If getConnection throws, the field still holds the previous connection, which is
            // closed here.
            if (connection != null)
                try {
                    if (!connection.isClosed()) {
                        connection.close();
                    }
                } catch (Exception e2) { }
            success = false;
        }
        return success;
    }

    /**
     * Completes statement execution with commit and resource cleanup.
     */
    public void finishStatement(Statement statement) {
        // Commits only in transactional mode, where createStatement turned auto-commit off; a
        // failing commit is printed and the statement is still closed.
        if (options.transactional) {
            try {
                if (connection != null && connection.isClosed() == false)
                    connection.commit();
            } catch (SQLException ignored) {
                ignored.printStackTrace();
            }
        }

        if (statement != null) {
            try {
                statement.close();
            } catch (Exception ignored) {
            }
        }
    }

    // =============================================================================================================
    // SQL functions

    /**
     * Creates JDBC statement with forward-only and read-only cursor.
     */
    public Statement createStatement() {
        Statement statement = null;
        try {
            // Forward-only, read-only cursors are all this code needs, since results are read once
            // with next().
            statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setQueryTimeout(queryTimeout);
            // Turning auto-commit off makes each transaction last until finishStatement commits
            // it.
            if (options.transactional)
                connection.setAutoCommit(false);
        } catch (Exception e) {
            // Any failure, including a null connection, is logged and makes the method return
            // null.
            settings.error(CLASS_ABBR + ".createStatement: ", e, null);
        }
        return statement;
    }

    /**
     * Remote gateway connector.
     * <p>
     * Manages socket connections to gateway server with SSL support, query execution,
     * and connection testing with time synchronization.
     */
    public class GatewayConnector implements Runnable {

        /**
         * "local address : local port" once connected; it is the sender label in every message
         * written to the server.
         */
        public String status;
        /**
         * Index into settings.hosts and settings.ports used for the current socket; it is reported
         * to settings.fail when connecting fails.
         */
        public int serverIndex;

        public DataTable dataResult;
        public DataTable outResult;
        /**
         * Time of the last successful testConnection; connect resets it to 0 so the next test goes
         * to the server.
         */
        public long lastActiveMs;

        public OutputStream outputStream;
        public ObjectOutputStream objectOut;
        public Socket socket;

        public InputStream inputStream;
        public ObjectInputStream objectIn;
        /**
         * True until connect completes and again after close; executeQuery and testConnection
         * refuse to run while it is true.
         */
        public boolean disconnected;

        /**
         * Sent with each query as the fourth object.
         */
        public Integer tag;

        // Socket factory
        public final SSLSocketFactory sslSocketFactory;
        public final SocketFactory socketFactory;

        // timeout variables
        public final int connectTimeout;
        public final int readTimeout;

        /**
         * Initializes gateway connector with socket factories from settings.
         */
        public GatewayConnector() {
            super();
            status = "NotConnected";
            serverIndex = 0;
            dataResult = null;
            outResult = null;
            lastActiveMs = 0L;
            socket = null;

            outputStream = null;
            objectOut = null;
            inputStream = null;
            objectIn = null;
            disconnected = true;

            // Factories, timeouts and tag are copied once when the connector is created; the host
            // index is read again at each connect.
            tag = settings.gatewayOptions.tag;

            sslSocketFactory = settings.sslFactory;
            socketFactory = settings.socketFactory;
            connectTimeout = settings.connectTimeout;
            readTimeout = settings.readTimeout;

            // Clears the enclosing instance's log, so creating a connector starts a new trace.
            log = "";
        }

        /**
         * Connects to gateway server with socket timeout configuration.
         */
        public boolean connect() {
            String LI = CLASS_ABBR + ".LevGatewayPG_Connector.connect: ";
            try {
                // An already connected connector reports false here rather than true.
                if (disconnected == false) {
                    return false;
                }
                // The factory matching the current SSL setting must exist, or no socket can be
                // made.
                if ((settings.useSsl && sslSocketFactory == null) || (!settings.useSsl && socketFactory == null)) {
                    return false;
                }

                log = "";
                appendLog(DatabaseConnection.this, "Connect_TRY");

                // use the currently selected host/port
                serverIndex = settings.serverIndex;
                String host = settings.hosts[serverIndex];
                int port = settings.ports[serverIndex];

                if (settings.useSsl) {
                    socket = (SSLSocket) sslSocketFactory.createSocket();
                } else {
                    socket = socketFactory.createSocket();
                }
                // Both timeouts are in milliseconds: the first limits the connect, the second
                // makes any later blocking read throw SocketTimeoutException.
                socket.connect(new InetSocketAddress(host, port), connectTimeout);
                socket.setSoTimeout(readTimeout);

                status = String.format(settings.locale, "%s : %d", socket.getLocalAddress().getHostAddress(), socket.getLocalPort());

                outputStream = socket.getOutputStream();
                // The output stream is created before the input stream because the
                // ObjectInputStream constructor blocks until it reads the stream header the peer
                // writes; if both sides opened input first, each would wait for the other.
                objectOut = new ObjectOutputStream(outputStream);

                inputStream = socket.getInputStream();
                objectIn = new ObjectInputStream(inputStream);
                lastActiveMs = 0L;
                long utcMsTime = clock.nowMillis();

                appendLog(DatabaseConnection.this, "Connect_OK");
                // The callback runs while disconnected is still true, so calls to executeQuery
                // from inside it return false.
                if (onConnect != null)
                    onConnect.run();

                // it worked..
                disconnected = false;
                return true;

            } catch (SocketTimeoutException ste) {
                // Timeouts and refused connections are reported against the server index; control
                // then falls through to close and false.
                appendLog(DatabaseConnection.this, "Connect_FAIL_ste");
                settings.fail(serverIndex, "SocketTimeoutException");

            } catch (ConnectException ce) {
                appendLog(DatabaseConnection.this, "Connect_FAIL_ce");
                settings.fail(serverIndex, "ConnectException");

            } catch (Exception e) {
                // Other failures are closed and return false without being reported to
                // settings.fail.
                e.printStackTrace();
                appendLog(DatabaseConnection.this, "Connect_FAIL_e");
                close();
                return false;
            }
            close();
            return false;
        }

        /**
         * Calls the server function functionName with its parameter list (values already
         * formatted and separated by ", "). The function opens the cursors rs_out (status row)
         * and rs_data (data set); they come back in outResult and dataResult.
         */
        public boolean execute(String functionName, String params) throws Exception {
            // Example: execute("get_items", "'abc', 5") sends SELECT * FROM get_items ( 'rs_out',
            // 'rs_data', 'abc', 5 ).
            String sql = String.format("SELECT * FROM %s ( 'rs_out', 'rs_data', %s )", functionName, params);
            return executeQuery(sql, functionName);
        }

        /**
         * Executes SQL query via gateway and returns results.
         */
        public boolean executeQuery(String sql, String callerLog) throws Exception {
            String successCommand = "end";
            String failureCommand = "close";
            String LI = CLASS_ABBR + ".LevGatewayPG_Connector.execute: ";
            try {
                boolean success = false;
                // Results are cleared first, so a call that receives no data leaves both tables
                // null instead of keeping the previous call's results.
                dataResult = null;
                outResult = null;
                if (disconnected) {
                    return false;
                }
                appendLog(DatabaseConnection.this, "Execute..");
                long msStart = SystemClock.uptimeMillis();
                Calendar calendar  = Calendar.getInstance();
                long msQueryStart = calendar.getTimeInMillis();

                String request = "executeQuery from " + status;

                // Send an Object to server
                objectOut.writeObject(request);
                // send query command as ONE line
                objectOut.writeObject(sql);
                objectOut.writeObject(callerLog);
                objectOut.writeObject(tag);
                objectOut.flush();

                if (onExecute != null) {
                    onExecute.run();
                }

                boolean loop = true;
                while (loop) {
                    // Set on every pass, so any normal loop exit returns true; failures reach the
                    // caller as exceptions.
                    success = true;

                    // read server reply
                    String reply = (String) objectIn.readObject();
                    // send reply back for flow control
                    String replyOK = "info from " + status + " - received: " + reply;
                    // Each reply is acknowledged before it is acted on, so the server waits for
                    // this message before sending more.
                    objectOut.writeObject(replyOK);
                    objectOut.flush();

                    // An exception reply is followed by its message object; the connection is
                    // closed and the message comes back out through the generic catch below.
                    if (reply.startsWith(EXCEPTION)) {
                        String errorMessage = (String)objectIn.readObject();
                        appendLog(DatabaseConnection.this, "Execute_GatewayException");
                        close();
                        throw new Exception(errorMessage);

                    } else
                    if (reply.startsWith(failureCommand)) {
                        appendLog(DatabaseConnection.this, "Execute_GatewayClose");
                        close();
                        loop = false;
                    } else
                    if (reply.startsWith(successCommand)) {
                        appendLog(DatabaseConnection.this, "Execute_GatewayEnd");
                        loop = false;
                    } else
                    if (reply.startsWith(DATA)) {
                        appendLog(DatabaseConnection.this, "Execute_GatewayData");
                        CRowMetaData rsmd = (CRowMetaData) objectIn.readObject();
                        CDataRowSet crs = (CDataRowSet) objectIn.readObject();
                        if (crs != null && rsmd != null) {
                            dataResult = new DataTable(crs, rsmd);
                        }

                    } else
                    if (reply.startsWith(DATA_OUT)) {
                        appendLog(DatabaseConnection.this, "Execute_GatewayOut");
                        CRowMetaData rsmd = (CRowMetaData) objectIn.readObject();
                        CDataRowSet crs = (CDataRowSet) objectIn.readObject();
                        if (crs != null && rsmd != null) {
                            outResult = new DataTable(crs, rsmd);
                        }

                    }
                    else {
                        appendLog(DatabaseConnection.this, "Execute_Gateway?" + reply);
                    }
                }

                return success;

            } catch (SocketTimeoutException ste) {
                // The info message is only buffered; close, called next, flushes it together with
                // its own close message.
                writeInfo(String.format("info from %s - SocketTimeoutException", status));

                appendLog(DatabaseConnection.this, "Execute_FAIL_ste");
                close();
                // Callers receive only the message text; the original exception is not attached.
                throw new Exception(ste.getMessage());

            } catch (IOException e) {
                e.printStackTrace();
                writeInfo(String.format("info from %s - IOException", status));

                appendLog(DatabaseConnection.this, "Execute_FAIL_ioex");
                close();
                throw new Exception(e.getMessage());

            } catch (Exception e) {
                e.printStackTrace();
                writeInfo(String.format("info from %s - Exception", status));

                appendLog(DatabaseConnection.this, "Execute_FAIL_e");
                close();
                throw new Exception(e.getMessage());
            }
        }

        /**
         * Best effort: does nothing once close has set objectOut to null, and swallows write
         * errors.
         */
        private void writeInfo(String message) {
            try {
                if (objectOut != null)
                    objectOut.writeObject(message);
            } catch (Exception e) {
                // ignore
            }
        }

        /**
         * Tests gateway connection and syncs server time if stale.
         */
        public boolean testConnection() {
            String LI = CLASS_ABBR + ".LevGatewayPG_Connector.testConnection: ";
            String getUTCmsCmd = "get_getUTCms";

            // tested recently enough
            if (lastActiveMs + 2000L > clock.nowMillis()) {
                return true;
            }
            try {
                if (disconnected) {
                    return false;
                }
                appendLog(DatabaseConnection.this, "Test..");
                long msStart = SystemClock.uptimeMillis();
                long msQueryStart = Calendar.getInstance().getTimeInMillis();

                String request = getUTCmsCmd + " from " + status;

                // Send an Object to server
                objectOut.writeObject(request);
                objectOut.flush();

                // read server reply
                String reply = (String) objectIn.readObject();
                // send reply back for flow control
                String replyOK = "info from " + status + " - received: " + reply;
                objectOut.writeObject(replyOK);
                objectOut.flush();

                // Only a reply starting with getUTCms carries a time; any other reply still counts
                // as a passed test.
                if (reply.startsWith("getUTCms")) {
                    long epochUtcMsFromDatabase = (Long)objectIn.readObject();
                    long queryDiff = Calendar.getInstance().getTimeInMillis() - msQueryStart;
                    long msRequest = queryDiff / 2L;
                    // Example: sent at local ms 5,000, server time 5,300, answer back at 5,200;
                    // queryDiff is 200 and dbDateDiffms 300, applied because 200 lies inside the 0
                    // to 5000 ms window.
                    long dbDateDiffms = epochUtcMsFromDatabase - msQueryStart;

                    String info = String.format(settings.locale, "dbDateDiffms = %dms (%s)", dbDateDiffms, clock.formatDurationFull(dbDateDiffms));
                    // Both measurements are written back to the server as info messages and
                    // flushed together.
                    objectOut.writeObject(String.format("info from %s - %s", status, info));
                    info = String.format(settings.locale, "queryDiff = %dms (%s)", queryDiff, clock.formatDurationFull(queryDiff));
                    objectOut.writeObject(String.format("info from %s - %s", status, info));
                    objectOut.flush();

                    if ((queryDiff > 0L) && (queryDiff < 5000L))
                        clock.updateDbDateDiff(dbDateDiffms);
                }

                appendLog(DatabaseConnection.this, "Test_OK");
                // Recorded only after a passed test, which opens the 2-second skip window above.
                lastActiveMs = clock.nowMillis();

                return true;

            } catch (IOException e) {
                e.printStackTrace();
                appendLog(DatabaseConnection.this, "Test_FAIL_ioex");
                close();
                return false;

            } catch (Exception e) {
                e.printStackTrace();
                appendLog(DatabaseConnection.this, "Test_FAIL_e");
                close();
                return false;
            }
        }

        /**
         * Closes gateway socket connection and streams.
         * @return true unless resetting the state failed
         */
        public boolean close() {
            String LI = CLASS_ABBR + ".LevGatewayPG_Connector.close: ";

            /* close streams */
            try {
                // The close message lets the server end its side before the socket goes away.
                if (objectOut != null) {
                    objectOut.writeObject("close");
                    objectOut.flush();
                    objectOut.close();
                }
            } catch (Exception e) {
                // ignore
            }
            // Each step has its own try, so a failure in one does not skip closing the rest.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception e) {
                // ignore
            }
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (Exception e) {
                // ignore
            }
            boolean success = true;
            try {
                objectOut = null;
                outputStream = null;
                socket = null;
                // This flag is what executeQuery, testConnection and the outer test methods check
                // to see the connector is closed.
                disconnected = true;

            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
            return success;
        }


        /*
         * Run thread method: executes without a query, ignoring failures.
         */
        @Override
        public void run() {
            String LI = CLASS_ABBR + ".LevGatewayPG_Connector.run: ";
            try {
                // Returns at once when disconnected; otherwise a null query is sent, and any
                // result or exception is dropped.
                executeQuery(null, null);
            } catch (Exception e) {
            }
        }
    }

}
