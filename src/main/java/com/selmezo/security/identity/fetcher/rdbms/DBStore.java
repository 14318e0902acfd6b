/*
 * Loads a JDBC driver class by name and opens one connection per instance, which DBAccess then
 * takes through getConnection. The constructor only instantiates the driver. open builds a Tds URL
 * from host and port and connects with user, password and fixed driver properties. The connection
 * lasts until the object is finalized, and getConnection returns null until open has succeeded.
 */
package com.selmezo.security.identity.fetcher.rdbms;

import com.selmezo.security.exception.SecuritySystemException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

public class DBStore {

    private boolean DEBUG = false;
    private static String JDBC_DRIVER   = "com.sybase.jdbc2.jdbc.SybDriver";
    private static Driver driver          = null;

    protected Connection connection = null;
    protected String dbUserName = null;

    /**
     * Loading the driver class by name is what lets it register with DriverManager; each of the
     * three reflection failures becomes SecuritySystemException with its message.
     */
    public DBStore() throws SecuritySystemException {

        // One time setup of the JDBC drivers.
        try {
            // load the driver
            driver = (Driver) Class.forName(JDBC_DRIVER).newInstance();

        } catch (java.lang.ClassNotFoundException ex) {
            throw new SecuritySystemException(ex.getMessage());
        } catch (InstantiationException ex) {
            throw new SecuritySystemException(ex.getMessage());
        } catch (IllegalAccessException ex) {
            throw new SecuritySystemException(ex.getMessage());
        }
    }

    public synchronized void open(
        String user, 
        String password, 
        String host, 
        String port) throws SecuritySystemException {

        // A second open on the same store is ignored, even with different credentials, and the
        // first connection is kept.
        if (connection != null) return;
        this.dbUserName = user;
        
        StringBuffer connectString = new StringBuffer();
        connectString.append("jdbc:sybase:Tds");

        connectString.append(":");
        // For host db1 and port 4100 the URL ends in Tds:db1:4100.
        connectString.append(host);
        connectString.append(":");
        connectString.append(port);

        // Make sure only one thread is creating a Connection
        // to the database at a time.
        synchronized(DBStore.class) {
            Properties props = new Properties();
            props.put("user", user);
            props.put("password", password);
            props.put("DYNAMIC_PREPARE", "true");
            props.put("JCONNECT_VERSION", "6");
            props.put("USE_METADATA", "false");

            try {
                // On failure the stack trace goes to standard output and connection stays null, so
                // a later open can try again.
                connection = DriverManager.getConnection(connectString.toString(), props);
            } catch (SQLException ex) {
                ex.printStackTrace(System.out);
                throw new SecuritySystemException(ex.getMessage());
            }
        }
    }

    public String getDBUserName() {
        return dbUserName;
    }

    public Connection getConnection() { 
        return connection; 
    }

    @Override
    protected void finalize() throws Throwable {
        // The connection is closed only when the store is finalized. No explicit close exists
        // here; a store whose open failed has none.
        if (connection != null) connection.close();
    }
}
