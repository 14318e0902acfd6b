/*
 * Runs stored procedures and binary column updates over one JDBC connection, turning every
 * SQLException into SecuritySystemException. The connection comes either directly or from a
 * DBStore. Each operation first switches the connection's current database with useDatabase, and
 * that setting stays on the shared connection for later calls. execute builds a call string with a
 * status placeholder plus one placeholder per input and output. It collects every result-set row
 * into a hashtable keyed by column label, then reads the status and named outputs into another
 * hashtable. writeText selects one row through an updatable statement and streams bytes into one
 * column.
 */
package com.selmezo.security.identity.fetcher.rdbms;

import com.selmezo.security.exception.SecuritySystemException;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

public class DBAccess {

    private static final String IOERRORSTRING = "JZ006";
    private static final String NOERRORSTRING = "JZ00B";
    private static final String DBNULLSTRING = "seed";
    private static final int  DEADLOCK = 1205;
    private static String rq                = null;
    
    /**
     * Shared by every call; no method here closes it.
     */
    protected Connection connection = null;
    /**
     * Set only by the DBStore constructor; it stays null when the object is built from a bare
     * connection.
     */
    protected DBStore store = null;

    /**
     * Constructor.
     *
     * @param connection connection to the database
     */
    public DBAccess(Connection connection) {
        this.connection = connection;
    }


    /**
     * Constructor.
     *
     * @param s store providing the database connection
     * @throws SecuritySystemException if the store has no connection
     */
    public DBAccess(DBStore s) throws SecuritySystemException {
        this.store = s;
        // The store must already be open, otherwise getConnection returns null and construction
        // fails below.
        this.connection = store.getConnection();
            if (connection == null) {
                throw new SecuritySystemException("database connection is null");
            }

    }

    /**
     * Use a different database.
     *
     * @param  db database name
     * @throws SecuritySystemException if the database cannot be selected
     */
    public void useDatabase(String db) throws SecuritySystemException {
        Statement statement = null;
        try {
            statement = connection.createStatement();
            // The switch outlasts this statement, because it is a setting of the connection's
            // session; execute and writeText rely on it.
            statement.executeUpdate("use " + db);
        } catch (SQLException sqle) {
            throw new SecuritySystemException(sqle.getMessage());
        } finally {
            if (statement != null) {
                try {
                    // Close failures are swallowed so they cannot replace the SQLException being
                    // translated.
                    statement.close();
                } catch (Throwable e) {
                    /* ignore */
                }
            }
        }
    }


    /**
     * Execute a Stored Procedure.
     */
    public DBStoredProcResult execute(String dbName, String lpName, DBStoredProcInput[] input, DBStoredProcOutput[] output) throws SecuritySystemException {

        // errorMessage feeds the final throw after a negative status or a deadlock; status stays
        // -1 until the call returns one.
        String errorMessage = null;
        int status = -1;

        try {
          
            // Switches the connection to dbName before preparing the call, so the procedure name
            // resolves in that database.
            useDatabase(dbName);

            // set the Stored Proc name and input placeholders
            StringBuffer s = new StringBuffer("{ ? = call " + lpName + "(");
            // For one input and one output numParams is 2, giving "{ ? = call name(?,?) }"; with
            // neither it gives "{ ? = call name() }".
            int numParams = 0;

            if (input != null) {
                numParams += input.length;
            }
            if (output != null) {
                numParams += output.length;
            }

            for (int i = 0; i < numParams; i++) {
                if (i != 0) {
                    s.append(",");
                }
                s.append("?");
            }
            s.append(") }");

            CallableStatement statement = connection.prepareCall(s.toString());

            try {
                // register the status output parameter
                int argcount = 1;
                // Index 1 is the return status, so inputs take indexes from 2 and outputs follow
                // the last input.
                statement.registerOutParameter(argcount, Types.INTEGER);

                // set input parameters
                if ( input != null ) {
                    for ( int i = 0; i < input.length; i++) {
                        argcount++;
                        // A null value is bound with setNull and the declared type, so the driver
                        // still gets an SQL type for it.
                        if (input[i].getValue() == null) {
                            statement.setNull(argcount,input[i].getType() );
                        } else {
                            statement.setObject(argcount, input[i].getValue());
                        }
                    }
                }

                // register output parameters
                int outputStartsAt = -1;
                // With one input, argcount is 2 here, so outputs start at 3; the same index is
                // used again when reading the values back.
                if ( output != null ) {
                    // output starts at
                    outputStartsAt = argcount+1;
                    for ( int i = 0; i < output.length; i++) {
                        argcount++;
                        // NUMERIC outputs are registered with scale 0, so no fractional digits are
                        // requested.
                        if (output[i].getType() == Types.NUMERIC) {
                            statement.registerOutParameter(argcount, Types.NUMERIC, 0);
                        } else {
                            statement.registerOutParameter(argcount, output[i].getType());
                        }
                    }
                }

                // Execute the Stored Procedure
                Hashtable outParam = null;
                Vector allResults = new Vector();

                if (output != null) {
                    // Holds the status plus one entry per output name, sized through
                    // makeHashtableOfSize.
                    outParam = makeHashtableOfSize(output.length+1);
                } else {
                    outParam = makeHashtableOfSize(1);
                }

                // A call can produce several result sets and update counts. The loop below
                // consumes all of them before the status and output parameters are read.
                statement.execute();

                int cols = 0;
                boolean processResult = true;
                while (processResult) {

                    ResultSet results = statement.getResultSet();

                    if (results != null) {

                        ResultSetMetaData meta = results.getMetaData();
                        cols = meta.getColumnCount();

                        while (results.next()) {

                            Hashtable row = makeHashtableOfSize(cols);

                            for (int i = 1; i <= cols; i++) {
                                String key = meta.getColumnLabel(i);
                                Object value = results.getObject(i);
                                // SQL NULL becomes an empty string because Hashtable rejects null
                                // values, so callers see "" rather than a missing key.
                                if (value == null) {
                                    value = "";
                                }
                                row.put(key, value);
                            }
                            allResults.addElement(row);
                        }

                        results.close();
                    }
                    // The loop ends only when getMoreResults is false and getUpdateCount is -1,
                    // meaning no results of either kind remain.
                    if (statement.getMoreResults() || (statement.getUpdateCount() != -1)) {
                        continue;
                    } else {
                        processResult = false;
                    }
                }

                // retrieve the status output parameter
                status = statement.getInt(1);
                // Stored under the key storedProcStatus, which shares the map with the output
                // names.
                outParam.put("storedProcStatus", new Integer(status));

                // retrieve output parameters
                int j = outputStartsAt;
                // Outputs are read in array order from outputStartsAt and stored under their
                // names, with null turned into "" as for result rows.
                if ( output != null ) {
                    for ( int i = 0; i < output.length; i++) {
                        String key = output[i].getName();
                        Object value = statement.getObject(j);
                        if (value == null) {
                            value = "";
                        }
                        outParam.put(key, value);
                        j++;
                    }
                }
                // With one input and one output, j ends at 4 and outputEndsAt is 3, the last
                // output's index. With no outputs, j stays -1 and outputEndsAt is -2.
                int outputEndsAt = j - 1;

                // A non-negative status counts as success; the result gets the collected rows and
                // the output hashtable.
                if ( status >= 0 ) {
                    DBStoredProcResult done = new DBStoredProcResult(allResults, outParam);
                    statement.close();
                    return done;
                }
                // Without output parameters there is no message to read, only the status.
                errorMessage = outputEndsAt > 0 ? statement.getString(outputEndsAt)
                        : lpName + " failed with status " + status;
                statement.close();
            } catch (SQLException e) {
                // Error 1205 (deadlock) is not rethrown here. Control falls through to the final
                // throw with the deadlock's message.
                statement.close();
                if (e.getErrorCode() != DEADLOCK) {
                    throw e;
                }
                errorMessage = e.getMessage();
            }
        } catch (SQLException e) {
            // Both prefix checks and the fall-through throw SecuritySystemException with the same
            // message; the first two also print the stack trace.
            if (e.getMessage().startsWith(IOERRORSTRING)) {
                e.printStackTrace();
                throw new SecuritySystemException(e.getMessage());
            }
            if (e.getMessage().startsWith(NOERRORSTRING)) {
                e.printStackTrace();
                throw new SecuritySystemException(e.getMessage());
            }
            throw new SecuritySystemException(e.getMessage());
        }
        // Reached only after a negative status or a deadlock, and both of those paths set
        // errorMessage.
        throw new SecuritySystemException(errorMessage);
    }

    /**
     * Writes a text/image field of the row identified by idField = idValue.
     */
    public void writeText(String  db,
                          String  table,
                          String  idField,
                          BigDecimal idValue,
                          String  field,
                          byte[]  value) throws SecuritySystemException {

        Statement stmt = null;
        try {
            // Selects the column of the row where idField equals idValue in db.table and
            // overwrites it through an updatable result set; idValue enters the query through
            // BigDecimal.toString.
            useDatabase(db);

            String getColumnData =
                " select " +  field +
                "   from " + table +
                "  where " + idField + " = " + idValue;

            stmt = connection.createStatement(
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);

            try {
                // limit the text returned by the select
                stmt.executeUpdate("set textsize 1");

                // get column data for updating
                ResultSet rs = stmt.executeQuery(getColumnData);

                // Moves to the first row, which is the one updated, so idField should identify a
                // single row.
                rs.next();

                ByteArrayInputStream in = new ByteArrayInputStream(value);
                // For a fresh ByteArrayInputStream, available() equals value.length, so the whole
                // array is streamed.
                rs.updateBinaryStream(field, in, in.available());
                rs.updateRow();
                rs.close();
            } finally {
                stmt.close();
            }
        } catch (SQLException sqle) { throw new SecuritySystemException(sqle.getMessage()); }
    }

    private Hashtable makeHashtableOfSize(int n) {
        // Gives a capacity a little above 4n/3, so n entries stay under Hashtable's default 0.75
        // load factor: n = 2 gives 11/3 = 3, and n = 0 gives 1.
        return new Hashtable(( 4 * n + 3 ) / 3);
    }
}
