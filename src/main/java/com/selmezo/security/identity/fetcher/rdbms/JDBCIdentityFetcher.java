/*
 * Reads and writes key identities through stored procedures in the cfg database, each run by
 * DBAccess.execute. getIdentity calls a lookup procedure with the serial and builds an Identity
 * from the first returned row. insertIdentity calls an insert procedure, takes the new row key
 * from its objKey output, then stores certificate, public and private key bytes with writeText.
 * getAllIdentities lists all rows and reloads each version 2 entry through getIdentity by its
 * serial. Both constructors end with a ready DBAccess, over either a given connection or a freshly
 * opened DBStore.
 */
package com.selmezo.security.identity.fetcher.rdbms;

import com.selmezo.security.exception.IdentityNotFoundException;
import com.selmezo.security.exception.SecuritySystemException;
import com.selmezo.security.identity.Identity;
import com.selmezo.security.identity.fetcher.IdentityFetcher;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class JDBCIdentityFetcher implements IdentityFetcher {

    public DBAccess access = null;
    public DBStore store = null;
    /**
     * Sent as the last argument of the insert procedure; the four-argument constructor sets it to
     * the login user.
     */
    private String dbUserName = "";

    public JDBCIdentityFetcher(Connection connection, String dbUserName) {
        this.access = new DBAccess(connection);
        this.dbUserName = dbUserName;
    }

    public JDBCIdentityFetcher(
        String user,
        String password,
        String host,
        String port) throws SecuritySystemException {
        this.store = new DBStore();
        // open must run before the DBAccess constructor, which throws if the store has no
        // connection yet.
        this.store.open(user, password, host, port);
        this.dbUserName = user;
        this.access = new DBAccess(this.store);
    }

    @Override
    public Identity getIdentity(String serial) throws IdentityNotFoundException {
        if (serial == null) {
            throw new IdentityNotFoundException("identity not found, serial number is null");
        }

        DBStoredProcInput input[] = new DBStoredProcInput[1];
        // The serial is the only input. errMsg is the last output, so execute reads it as the
        // failure message when the status is negative.
        input[0] = new DBStoredProcInput(serial, Types.VARCHAR);

        DBStoredProcOutput[] output = new DBStoredProcOutput[1];
        output[0] = new DBStoredProcOutput("errMsg", Types.VARCHAR);

        try {
            DBStoredProcResult result = access.execute("cfg", "lp_get_current_keys2", input, output);
            Hashtable results[] = result.getResults();
            Hashtable outparams = result.getOutParam();

            byte[] issuerData = null;
            byte[] certData = null;
            byte[] publicData = null;
            byte[] privateData = null;
            Date expire = null;
            String name = null;
            // These defaults apply when a column is missing or has another type: no name, no
            // expiration and version 2.
            int version = 2;

            // No rows means no identity, reported with a new Identity carrying only the serial;
            // after this point only the first row is used.
            if (results == null || results.length == 0) {
                Identity id = new Identity();
                id.setSerialNumber(serial);
                throw new IdentityNotFoundException(id);
            }
            Object nameObj = results[0].get("login");
            // A NULL login arrives from execute as "", so it becomes an empty name, not null.
            if (nameObj instanceof String) {
                name = (String)nameObj ;
            }

            Object versionObj = results[0].get("version");
            // Only an Integer is accepted; any other numeric type the driver returns leaves
            // version at 2.
            if (versionObj instanceof Integer) {
                version = ((Integer)versionObj).intValue();
            }

            Object expireObj = results[0].get("expiration_date");
            // A NULL arrives as "" and matches neither check, leaving expire null; a Timestamp
            // becomes a java.sql.Date with the same milliseconds.
            if (expireObj != null) {
                if (expireObj instanceof Date) {
                    expire = (Date)expireObj;
                }
                if (expireObj instanceof Timestamp) {
                    expire = new Date(((Timestamp)expireObj).getTime());
                }
            }

            Object issuerObj = results[0].get("issuer_name");
            if (issuerObj instanceof String) {
                if (((String)issuerObj).length() != 0) {
                    issuerData =((String)issuerObj).getBytes();
                }
            } else {
                issuerData = (byte[])issuerObj;
            }

            // Each binary column arrives either as bytes or as a String. An empty String, which is
            // how execute reports NULL, yields null, and a non-empty one is converted with the
            // platform default charset.
            Object certObj = results[0].get("cert");
            if (certObj instanceof String) {
                if (((String)certObj).length() != 0) {
                    certData =((String)certObj).getBytes();
                }
            } else {
                certData = (byte[])certObj;
            }

            Object publicObj = results[0].get("public_key");
            if (publicObj instanceof String) {
                if (((String)publicObj).length() != 0) {
                    publicData =((String)publicObj).getBytes();
                }
            } else {
                publicData = (byte[])publicObj;
            }

            Object privateObj = results[0].get("private_key");
            if (privateObj instanceof String) {
                if (((String)privateObj).length() != 0) {
                    privateData =((String)privateObj).getBytes();
                }
            } else {
                privateData = (byte[])privateObj;
            }

            Identity newId = new Identity(name, certData, privateData, null);
            newId.setExpirationDate(expire);
            newId.setPublicKey(publicData);
            // The serial is taken from the request, not from the row.
            newId.setSerialNumber(serial);
            newId.setVersion(version);

            return newId;

        } catch (SecuritySystemException dd) {

            // Any database failure, including a negative status, becomes
            // IdentityNotFoundException, so to callers a failed call looks the same as a missing
            // identity.
            Identity id = new Identity();
            id.setSerialNumber(serial);
            throw new IdentityNotFoundException(id);
        }
    }

    public void insertIdentity(Identity id) throws SecuritySystemException {

        // Six inputs in procedure order: name, version fixed at 2, expiration text, serial, issuer
        // name and database user.
        DBStoredProcInput input[] = new DBStoredProcInput[6];
        input[0] = new DBStoredProcInput(id.getName(), Types.VARCHAR);
        input[1] = new DBStoredProcInput(new Integer(2), Types.NUMERIC); // version
        // The pattern gives an abbreviated month, day, year, 12-hour time and an AM/PM marker,
        // in English whatever the default locale; no expiration date is sent as NULL.
        SimpleDateFormat formatter = new SimpleDateFormat("MMM dd yyyy hh:mmaaa", Locale.US);
        String expireDateStr = id.getExpirationDate() == null ? null : formatter.format(id.getExpirationDate());
        input[2] = new DBStoredProcInput(expireDateStr, Types.TIMESTAMP);
        input[3] = new DBStoredProcInput(id.getSerialNumber(), Types.VARBINARY);
        input[4] = new DBStoredProcInput(id.getIssuerName(), Types.VARBINARY);
        input[5] = new DBStoredProcInput(this.dbUserName, Types.VARCHAR);

        DBStoredProcOutput[] output = new DBStoredProcOutput[2];
        output[0] = new DBStoredProcOutput("objKey", Types.NUMERIC);
        output[1] = new DBStoredProcOutput("errMsg", Types.VARCHAR);

        // A negative status throws SecuritySystemException here, before any key bytes are written.
        DBStoredProcResult result = access.execute("cfg", "lp_inst_keys3", input, output);
        Hashtable results[] = result.getResults();
        Hashtable outparams = result.getOutParam();

        // toString accepts whatever numeric type the driver returns for objKey; a NULL key arrives
        // as "" and makes the BigDecimal constructor throw NumberFormatException.
        BigDecimal keys_id = new BigDecimal(outparams.get("objKey").toString());
        // The three binary columns are written in separate calls after the row exists, each only
        // when present, so an absent one keeps whatever the procedure stored.
        if (id.getCertificate() != null) {
            this.access.writeText("cfg", "keys", "keys_id", keys_id, "cert", id.getCertificate());
        }

        if (id.getPublicKey() != null) {
            this.access.writeText("cfg", "keys", "keys_id", keys_id, "public_key", id.getPublicKey());
        }

        if (id.getPrivateKey() != null) {
            this.access.writeText("cfg", "keys", "keys_id", keys_id, "private_key", id.getPrivateKey());
        }
    }

	/**
	 * Lists every row with a procedure that takes no inputs and keeps only version 2 rows; each
	 * kept row costs one more procedure call through getIdentity.
	 */
	public Identity[] getAllIdentities() throws SecuritySystemException {

        DBStoredProcOutput[] output = new DBStoredProcOutput[1];
        output[0] = new DBStoredProcOutput("errMsg", Types.VARCHAR);

		// Starts with room for 32 entries and grows by 32.
		Vector ids = new Vector(32,32);

        DBStoredProcResult result = access.execute("cfg", "lp_get_all_keys1", null, output);
        Hashtable results[] = result.getResults();
        Hashtable outparams = result.getOutParam();

		// execute always builds its result from a non-null vector, so an empty listing gives a
		// zero-length array and the loop is skipped.
		for (int inc = 0; inc < results.length; inc++) {
			byte[] issuerData = null;
			byte[] certData = null;
			byte[] publicData = null;
			byte[] privateData = null;
			String name = null;
			int version = 2;
			String serial = null;

            Object nameObj = results[inc].get("login");
            if (nameObj instanceof String) {
                name = (String)nameObj ;
            }

            Object versionObj = results[inc].get("version");
            if (versionObj instanceof Integer) {
                version = ((Integer)versionObj).intValue();
            }

            // A non-String serial leaves serial null, and getIdentity then throws
            // IdentityNotFoundException, which the loop skips.
            Object serialObj = results[inc].get("serial");
            if (serialObj instanceof String) {
                serial = (String)serialObj ;
            }

			// A row without an Integer version keeps the default 2 and is still loaded.
			if (version == 2) {

              try {
				Identity	i = getIdentity(serial);

				if (i != null) {
					ids.add(i);
				}
              } catch (IdentityNotFoundException infe) {
                // Ignore this exception
              }
			}
		}

		// Identities keep the order of the listed rows, minus those that failed to load.
		return (Identity[]) ids.toArray(new Identity[ids.size()]);
	}

}
