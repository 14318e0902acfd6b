/*
 * Reads and inserts certificate-type security entries through stored procedures in the cfg
 * database, using a different procedure pair and column set from JDBCIdentityFetcher. getIdentity
 * passes the fixed type "certificate" and the serial. It builds an Identity from the first row's
 * login, certificate and private key, and rejects it when the active flag is not Y. insertIdentity
 * sends thirteen positional inputs, several of them fixed nulls or zeros, and signals failure only
 * by exception.
 */
package com.selmezo.security.identity.fetcher.rdbms;

import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.fetcher.IdentityFetcher;

import java.sql.Connection;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;

public class JDBCSecurityFetcher implements IdentityFetcher {

    public DBAccess access = null;
    public DBStore store = null;
    private String dbUserName = "";

    public JDBCSecurityFetcher(Connection connection, String dbUserName) {
        this.access = new DBAccess(connection);
        this.dbUserName = dbUserName;
    }

    public JDBCSecurityFetcher(
        String user,
        String password,
        String host,
        String port) throws SecuritySystemException {
        this.store = new DBStore();
        this.store.open(user, password, host, port);
        this.dbUserName = user;
        this.access = new DBAccess(this.store);
    }

    @Override
    public Identity getIdentity(String serial) throws IdentityNotFoundException {
        if (serial == null) {
            throw new IdentityNotFoundException("identity not found, serial number is null");
        }

        // The fixed string "certificate" comes ahead of the serial; insertIdentity sends the same
        // literal as its second argument.
        DBStoredProcInput input[] = new DBStoredProcInput[2];
        input[0] = new DBStoredProcInput("certificate", Types.VARCHAR);
        input[1] = new DBStoredProcInput(serial, Types.VARCHAR);

        DBStoredProcOutput[] output = new DBStoredProcOutput[1];
        output[0] = new DBStoredProcOutput("errMsg", Types.VARCHAR);

        try {
            DBStoredProcResult result = access.execute("cfg", "mp_get_security_by_id", input, output);
            Hashtable results[] = result.getResults();
            Hashtable outparams = result.getOutParam();

            // Unlike JDBCIdentityFetcher, this exception carries only a message and no Identity.
            if (results == null || results.length == 0) {
                throw new IdentityNotFoundException("identity not found, " + serial);
            }
            // A NULL login arrives from execute as ""; a value of any non-String type would throw
            // ClassCastException out of this method.
            String name = (String)results[0].get("login");

            byte[] certData = null;
            Object certObj = results[0].get("certificate");
            if (certObj instanceof String) {
                if (((String)certObj).length() != 0) {
                    certData =((String)certObj).getBytes();
                }
            } else {
                certData = (byte[])certObj;
            }

            byte[] privateData = null;
            Object privateObj = results[0].get("private_key");
            if (privateObj instanceof String) {
                if (((String)privateObj).length() != 0) {
                    privateData =((String)privateObj).getBytes();
                }
            } else {
                privateData = (byte[])privateObj;
            }

            // Only name, certificate and private key come from the row; this method sets no
            // serial, expiration or public key.
            Identity id = new Identity(name, certData, privateData, null);
            // An empty active value, which is how NULL arrives, is not null, so it counts as
            // inactive and is rejected; only a missing column skips the check.
            String activeStr = (String)results[0].get("active");
            if (activeStr != null) {
                id.setActive("Y".equalsIgnoreCase(activeStr));
                if (!id.isActive()) {
                    throw new IdentityNotFoundException("identity is not active, " + serial);
                }
            }

            return id;

        } catch (SecuritySystemException dd) {
            // Database failures get the same not-found message as an empty result.
            throw new IdentityNotFoundException("identity not found, " + serial);
        }
    }

    public void insertIdentity(Identity id) throws SecuritySystemException {

        // Inputs in procedure order: name, type, serial, two null timestamps, zero, a null
        // timestamp, zero, certificate bytes, private key bytes, expiration text, active flag and
        // database user.
        DBStoredProcInput input[] = new DBStoredProcInput[13];
        input[0] = new DBStoredProcInput(id.getName(), Types.VARCHAR);
        input[1] = new DBStoredProcInput("certificate", Types.VARCHAR);
        input[2] = new DBStoredProcInput(id.getSerialNumber(), Types.VARCHAR);
        input[3] = new DBStoredProcInput(null, Types.TIMESTAMP);
        input[4] = new DBStoredProcInput(null, Types.TIMESTAMP);
        input[5] = new DBStoredProcInput(new Integer(0), Types.NUMERIC);
        input[6] = new DBStoredProcInput(null, Types.TIMESTAMP);
        input[7] = new DBStoredProcInput(new Integer(0), Types.NUMERIC);
        input[8] = new DBStoredProcInput(id.getCertificate(), Types.VARBINARY);
        input[9] = new DBStoredProcInput(id.getPrivateKey(), Types.VARBINARY);
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy hh:mmaaa", Locale.US);
        // Uses the same US-locale pattern as the key insert; a missing expiration date is sent as
        // NULL.
        String expireDateStr = id.getExpirationDate() == null ? null : formatter.format(id.getExpirationDate());
        input[10] = new DBStoredProcInput(expireDateStr, Types.TIMESTAMP);
        // The flag is written as lowercase y or n, and getIdentity's case-insensitive check on Y
        // reads either case back.
        if (id.isActive()) {
            input[11] = new DBStoredProcInput("y", Types.VARCHAR);
        } else {
            input[11] = new DBStoredProcInput("n", Types.VARCHAR);
        }
        input[12] = new DBStoredProcInput(this.dbUserName, Types.VARCHAR);

        DBStoredProcOutput[] output = new DBStoredProcOutput[1];
        output[0] = new DBStoredProcOutput("errMsg", Types.VARCHAR);

        // A failure surfaces only as SecuritySystemException.
        access.execute("cfg", "mp_inst_security", input, output);
    }
}
