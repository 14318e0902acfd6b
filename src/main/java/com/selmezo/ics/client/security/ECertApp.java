/*
 * Generates a merchant's client certificate from the command line or from another Java program: it
 * parses options, optionally asks the user to confirm, sends a key-generation request and writes
 * the private key, the certificates and a filled-in properties file. Control runs from main to
 * runMain(String[]), then readArgs, then runMain(), which calls readInputFiles,
 * checkOutputWritability, processRequest and writeOutputFiles in that order. Options live in
 * instance fields and in ecertParams, and processRequest leaves the new request and reply in
 * fields for the writing step. The quiet, prompt, version and help flags are static, so every
 * instance in the JVM shares them.
 */
package com.selmezo.ics.client.security;

import com.selmezo.ics.client.ChainableException;
import com.selmezo.ics.client.message.ICSClientRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This class is the main class for the Java client certificate generation command
 * line application.
 * 
 */
public class ECertApp {

	/** quiet suppresses prompts and status output.  Use -quiet to enable. */
	private static boolean quiet  = true;

	/** prompt is enabled by default.  Use -noprompt to disable. */
	private static boolean prompt = true;
	/**
	 * Static like quiet and prompt, so a flag set by one instance's readArgs stays set for any
	 * later instance in the same JVM.
	 */
	private static boolean doVersion = false;
	private static boolean doUsage = false;

	/**
	 * Selects an update of an existing certificate; it also makes readInputFiles load the existing
	 * properties file.
	 */
	private boolean    update = false;
	private boolean    debug = false;
	/**
	 * Relative paths resolve against the process working directory; the default is a keys folder
	 * under it.
	 */
	private String     outputDir = "." + File.separator + "keys";
	private String     propsDir  = "." + File.separator + "properties";
	/**
	 * When null, the properties file name is built from propsDir instead.
	 */
	private String     propsFile = null;
	private String     merchantId = null;
	/**
	 * Stays null unless readPropertiesFile ran; processRequest passes it to the connection
	 * parameters only when non-null.
	 */
	private Properties props = null;
	/**
	 * Replaced in processRequest by a request that holds a freshly generated key pair; the empty
	 * instance only fills the field until then.
	 */
	private ECertRequest request = new ECertRequest();
	private ECertReply reply = null;
	/**
	 * Collects server, proxy and keys-dir settings from the setters below and is handed to
	 * sendCertRequest.
	 */
	private ECertConnectionParameters ecertParams =
			new ECertConnectionParameters();
	

	/**
	 * Read command line arguments
	 */
	private boolean readArgs(String[] args) {
		// Options that take a value read it with args[++i], so the loop skips that value on its
		// next pass.
		for (int i = 0; i < args.length; i++) {
			try {
				// The first argument that matches no option becomes the merchant id; any later
				// unmatched arguments are silently ignored.
				if (args[i].equals("-noprompt"))
					setPrompt(false);
				else if (args[i].equals("-debug"))
					setDebug(true);
				else if (args[i].equals("-logfile"))
					; // accepted but ignored
				else if (args[i].equals("-quiet"))
					setQuiet(true);
				else if (args[i].equals("-update"))
					setUpdate(true);
				else if (args[i].equals("-version"))
					doVersion = true;
				else if (args[i].equals("-help"))
					doUsage = true;
				else if (args[i].equals("-proxyurl"))
					setProxyHost(args[++i]);
				else if (args[i].equals("-proxyhost"))
					setProxyHost(args[++i]);
				else if (args[i].equals("-proxyport"))
					setProxyPort(args[++i]);
				else if (args[i].equals("-proxyusername"))
					setProxyUser(args[++i]);
				else if (args[i].equals("-proxypassword"))
					setProxyPassword(args[++i]);
				else if (args[i].equals("-serverhost"))
					setServerHost(args[++i]);
				else if (args[i].equals("-serverport"))
					setServerPort(args[++i]);
				else if (args[i].equals("-outputdir"))
					setOutputDir(args[++i]);
				else if (args[i].equals("-propsdir"))
					setPropertiesDir(args[++i]);
				else if (args[i].equals("-propsfile"))
					setPropertiesFile(args[++i]);
				else if (args[i].equals("-keydir"))
					setKeysDir(args[++i]);
				else if (getMerchantId() == null)
					setMerchantId(args[i]);
			} catch (ArrayIndexOutOfBoundsException e) {
				// A missing value makes args[++i] throw after i was already incremented, so args[i
				// - 1] is the option that lacked it, for example "-outputdir" as the last
				// argument.
				if (i != 0)
				System.out.println("Option requires an additional argument: " +
						args[i - 1] + ". Try -help.");
				// Stops parsing; runMain(String[]) turns this into exit code 1.
				return false;
			}
		}
		// Reached with an empty args array too; the missing merchant id is then caught later in
		// runMain().
		return true;
	}
	
	/**
	 * Entry point for the command line; the process exit code is 0 on success or after help, 1 on
	 * a missing argument or any ChainableException.
	 */
	public static void main(String[] args) {
		int exitCode;
		ECertApp ecert = new ECertApp();
		try {
    		// runMain(String[]) switches quiet off first, so console runs print status unless
    		// -quiet is given.
    		exitCode = ecert.runMain(args);
		} catch (ChainableException e) {
    		// With -debug the full stack trace is printed; otherwise only the message and the
    		// cause chain.
    		if(ecert.getDebug()) {
    			e.printStackTrace();
    		}
    		else {
    			System.out.println(e.getMessage());
    			// Walks the cause chain, printing one "Caused by" line per level.
    			Throwable cause = e.getCause();
    			while(null != cause) {
    				System.out.println("Caused by: " + cause.getMessage());
    				// Only ChainableException causes are followed further, so at most one
    				// non-chainable cause is printed, and the walk stops there.
    				if(cause instanceof ChainableException) {
    					cause = cause.getCause();
    				}
    				else {
    					cause = null;
    				}
        		}
    		}
    		exitCode = 1;
    	}
		System.exit(exitCode);
	}

	/**
	 * Callable from other Java applications.  Execute main program
	 * with the current settings.
	 * <P>
	 * Throws ECertException if any step of the request fails
	 */
	public int runMain() throws ECertException {
		// Stays 0 on every path that ends in this method; failures leave by an exception or by the
		// early return of 1.
		int exitCode = 0;

		// Checked before any prompt or file access, so an embedding program that never set the id
		// gets 1 and a message rather than an exception.
		if (getMerchantId() == null) {
			System.out.println("required arg: merchant_id.  Try -help for more info.");
			return 1;
		}

		// Status, prompt and confirmations appear only when quiet is false; a quiet run goes
		// straight to the work steps.
		if (! quiet) {
			printStatusBeforeSend();
			// With -noprompt the status is still printed but the run continues without asking.
			if (prompt) {
				if (getUpdate()) printUpdateWarning();

				printPrompt();

				// Any answer but 'y' ends the run with 0 and nothing written.
				if (! waitForInput()) return 0;
			}
		}

		// Loads existing properties before the request so that processRequest can pass them to the
		// connection parameters.
		readInputFiles();
		// Runs before processRequest, so an unwritable output location fails before a key pair is
		// generated or the server is contacted.
		checkOutputWritability();
		processRequest();
		// Uses the fields processRequest just set; calling this without a completed processRequest
		// would have no reply to write.
		writeOutputFiles(request, reply);

		if (! quiet) {
			printSuccess();
			if (getUpdate()) printUpdateConfirmation();
			else printCreationConfirmation();
		}
		return exitCode;
	}

	/**
	 * Callable from other Java applications.  Execute main program
	 * with given command line arguments args.
	 * <P>
	 * Throws ECertException if any step of the request fails
	 */
	public int runMain(String[] args) throws ECertException {
		// Turns on console output for command-line use; the static default is quiet for embedding
		// callers that use runMain() directly.
		setQuiet(false);
		if (! readArgs(args)) return 1;

		/** Print usage */
		if (doUsage) {
			// Help wins over -version and over the request itself when both are given.
			usage();
			return 0;
		}

		/** Print version */
		if (doVersion) {
			version();
			return 0;
		}

		// Normal path: runs the request with the settings readArgs stored.
		return this.runMain();
	}

	/**
	 * Reads nothing for a first-time creation without -propsfile; the template later supplies all
	 * properties.
	 */
	public void readInputFiles() throws ECertException {
		try {
			/**
			 * If updating or a properties filename was given, then 
			 * read the existing properties file to get defaults.
			 */
			if (update || propsFile != null) readPropertiesFile();
		} catch (FileNotFoundException e) {
			throw new ECertException("Properties file not found: " +
					getPropertiesFileName(), e);
		} catch (IOException e) {
			throw new ECertException("Can't read properties file: " +
					getPropertiesFileName(), e);
		}
	}

	/**
	 * Replaces props with a fresh Properties each call, so values never merge across reads.
	 */
	private void readPropertiesFile() throws IOException {
		String filename = getPropertiesFileName();
		props = new Properties();
		try (FileInputStream in = new FileInputStream(filename)) {
			props.load(in);
		}
	}
	
	/**
	 * Sends the certificate generation request to CertServer.  The merchantId
	 * is required to send the request.
	 * @throws ECertException
	 */
	public void processRequest() throws ECertException
	{
		// Guards direct callers; runMain() has already checked the id on its own path.
		if (merchantId == null)
			throw new ECertException("Merchant name is required.");

		ECert ecert = new ECert();

		// Set the properties, if given
		if (props != null)
			ecertParams.setICSClientProperties(props);

		// Generating the 2048-bit RSA key pair and the signed PKCS#10 request happens inside this
		// constructor, so this line can take noticeable time.
		request = new ECertRequest(merchantId);

		// The update flag is passed through so the server request can differ between creating and
		// updating a certificate.
		reply = ecert.sendCertRequest(request, update, ecertParams);

		// A reply without a request id is treated as failure, so writeOutputFiles is never reached
		// with such a reply.
		String reqId = reply.getRequestId();
		if (reqId == null)
			throw new ECertException("Request failed. RequestId was null.");		
	}

	/**
	 * Writes the key and certificate files first, then the properties file that points to them.
	 */
	public void writeOutputFiles(ECertRequest request, ECertReply reply)
			throws ECertException
	{
		// The private key comes from the local request object; both certificates come from the
		// server reply.
		writeIdentityFiles(request.getPrivateKey(), reply.getCertificate(), reply.getServerCertificate());
		writePropertiesFile();
	}

	/**
	 * Checks the .pwd path as well as the three files that writeIdentityFiles produces.
	 */
	public void checkOutputWritability() throws ECertException {
		checkWritable(new File(getPvtFileName()));
		checkWritable(new File(getCrtFileName()));
		checkWritable(new File(getServerCrtFileName()));
		checkWritable(new File(getPwdFileName()));
	}

	/**
	 * An existing file must be a writable non-directory; a missing file needs a writable parent
	 * directory so that it can be created.
	 */
	private void checkWritable(File file) throws ECertException {
		if (file.exists()) {
			if (file.isDirectory()) {
				throw new ECertException(file + " is a directory.");		
			}
			if (! file.canWrite()) {
				throw new ECertException(file + " is not writable.");		
			}
		} else {
			// For a file not yet created, writability is judged by its directory, for example
			// ./keys for ./keys/me123.crt.
			file = file.getParentFile();
			if (! file.canWrite()) {
				throw new ECertException(file + " is not writable.");
			}
		}
	}
	
	/**
	 * The template is always read from propsDir, but the output goes to propsFile when one was
	 * given.
	 */
	public void writePropertiesFile() throws ECertException {
		String output = processTemplateFile();

		String propsfn = getPropertiesFileName();
		File   props = new File(propsfn);
		// An existing properties file is moved aside rather than overwritten, so earlier settings
		// survive.
		if (props.exists()) renameAsBackup(props);

		try {
			this.writeFile(output, props.getPath());

		} catch (IOException e) {
			throw new ECertException("Can't write properties file: " +
					props.getPath(), e);
		}
	}

	/**
	 * Produces the properties text by substituting the merchant id and absolute output paths into
	 * the template.
	 */
	private String processTemplateFile() throws ECertException {
		String template;
		try {
			template = readTemplate();
		} catch (IOException e) {
			throw new ECertException("Can't read properties template file: " +
					getPropertiesTemplateFileName(), e);
		}

		// Falls back to outputDir as given when the canonical path cannot be resolved.
		String templatePath = outputDir;
		try { templatePath = new File(outputDir).getCanonicalPath(); }
		catch (IOException e) { }

		// Runs after canonicalisation, since a canonical Windows path contains backslashes.
		templatePath = fixPath(templatePath);
		return fillTemplate(template, merchantId, templatePath);
	}
	
	/**
	 * Picks the first unused numeric suffix; with ICSClient.props.1 present, the file becomes
	 * ICSClient.props.2. Returns whether the rename succeeded.
	 */
	private boolean renameAsBackup(File props) {
		int i = 0;
		File backup;
		do {
			backup = new File(props.toString() + "." + ++i);
		} while (backup.exists());
		return props.renameTo(backup);
	}

	/**
	 * Copies the stream byte by byte until read returns -1; it does not close the stream, the
	 * caller's try-with-resources does.
	 */
	private static byte[] readFile(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while (-1 != (b = in.read())) out.write(b);
		return out.toByteArray();
	}

	private String readTemplate() throws IOException {
		String templatefn = getPropertiesTemplateFileName();
		File   file = new File(templatefn);
		byte[] buf;
		try (FileInputStream in = new FileInputStream(file)) {
			buf = readFile(in);
		}
		// Decodes with the platform default charset.
		return new String(buf);
	}

	/**
	 * Template placeholders map by index: {0} id, {1} private key path, {2} merchant certificate
	 * path, {3} server certificate path, {4} output directory.
	 */
	private String fillTemplate(String template, String merchantId, String path) {
		// For id me123 and path /opt/keys, {1} becomes /opt/keys/me123.pvt; forward slashes are
		// used here whatever the platform separator.
		Object[] args = { merchantId,
		                  path + "/" + merchantId + ".pvt",
		                  path + "/" + merchantId + ".crt",
		                  path + "/" + "CyberSource_SJC_US.crt",
		                  path };
		// MessageFormat treats single quotes in the template as quoting characters and formats the
		// arguments by their index.
		return MessageFormat.format(template, args);
	}

	/**
	 * Properties files treat backslash as an escape, so C:\keys is written as C:/keys to load back
	 * intact.
	 */
	private String fixPath(String dirname) {
		String osname = System.getProperty("os.name");
		// Any other OS name leaves the path unchanged.
		if (osname.contains("Windows"))
			dirname = dirname.replace('\\', '/');
		return dirname;
	}

	/**
	 * The server certificate file is written only when the reply carries one; a failure opening a
	 * file is reported separately from a failure writing it.
	 */
	public void writeIdentityFiles(byte[] privateKey, byte[] cert, byte[] serverCert) throws ECertException
	{
		try {
			this.writeFile(privateKey, getPvtFileName());
			this.writeFile(cert,       getCrtFileName());
			if(serverCert != null) 
				this.writeFile(serverCert, getServerCrtFileName());

		} catch (FileNotFoundException e) {
			throw new ECertException("Failed to create the output files", e);

		} catch (IOException e) {
			throw new ECertException("Failed to write the output files", e);
		}
	}

	/**
	 * An explicit propsFile overrides propsDir for both reading and writing.
	 */
	private String getPropertiesFileName() {
		return propsFile != null ? propsFile
				: propsDir + File.separator + "ICSClient.props";
	}

	private String getPropertiesTemplateFileName() {
		return propsDir + File.separator + "ICSClient.props.template";
	}

	/**
	 * These file names combine outputDir with merchantId, so they depend on the merchant id being
	 * set first.
	 */
	private String getPvtFileName() {
		return outputDir + File.separator + merchantId + ".pvt";
	}

	private String getCrtFileName() {
		return outputDir + File.separator + merchantId + ".crt";
	}

	/**
	 * The server certificate name is fixed, so every merchant shares the same file in one output
	 * directory.
	 */
	private String getServerCrtFileName() {
		return outputDir + File.separator + "CyberSource_SJC_US.crt";
	}

	private String getPwdFileName() {
		return outputDir + File.separator + merchantId + ".pwd";
	}

	/**
	 * Encodes with the platform default charset before writing.
	 */
	private void writeFile(String data, String filename) throws IOException {
		writeFile(data.getBytes(), filename);
	}

	/**
	 * Truncates an existing file before writing.
	 */
	private void writeFile(byte[] data, String filename) throws IOException {
		try (FileOutputStream out = new FileOutputStream(filename)) {
 			out.write(data);
 		}
	}

	private void usage() {
		print(new String[] {
			"Usage: ecert [ options ] merchant_id",
			"   merchant_id:  The name of a registered merchant",
			"Options:",
			"  -update:  Update an existing merchant certificate",
			"  -outputdir dir:  The directory where the crt and pvt files are to be written.",
			"           Defaults to ./keys",
			"  -propsdir dir:  The directory where ICSClient.props.template will be read from.",
			"           If -propsfile is not specified, the ICSClient.props will be written",
			"           here also.  Defaults to ./properties",
			"  -propsfile file:  The filename of the ICSClient.props file that will be",
			"           passed to ICSClient.  This value overrides the -propsdir path when",
			"           reading and writing ICSClient.props.",
			"           Defaults to ./properties/ICSClient.props",
			"  -proxyhost host:  The host name of the HTTP proxy server.",
			"  -proxyport port:  The port number of the HTTP proxy server.",
			"  -proxy username password: The user name and password to pass to the proxy",
			"           server.  Use in conjunction with -proxyhost.",
			"  -version:  Print version and exit",
			"  -noprompt:  Disable prompts for y/n confirmation",
			"  -quiet:  Suppress all prompts and output messages, except for error messages",
			"  -debug:  Enable debugging output",
			"  -help:  Display usage info",
			"  -serverhost host:  The host name of the ICS2 CertServer host. ",
			"         Defaults to setup.ic3.com.",
			"  -serverport port: The port number of the ICS2 CertServer host.",
			"         Defaults to 80.",
			"Examples:",
			"   ecert MyMerchantId123",
			"   ecert -update MyMerchantId123",
			"   ecert -outputdir /var/keys -proxyhost 10.1.2.3 -proxyport 3128 me123"
		});
	}
	
	/**
	 * Exits the JVM itself, even when reached from runMain called by another program.
	 */
	private void version() {
		print(new String[] { "ECert version "
				+ ICSClientRequest.clientVersion });
		System.exit(0);
	}

	/**
	 * Reports the host and port held in ecertParams, which reflect any -serverhost or -serverport
	 * options.
	 */
	private void printStatusBeforeSend() {
		print(new String[] {
			"We will now send the certificate request to the server.", "",
			"Merchant id: " + merchantId,
			"Server host: " + ecertParams.getHost(),
			"Server port: " + ecertParams.getPort(), "" });
		
		if (update)
			print(new String[] {
					"This process will update your keys in the specified environment.",
					"" });
		else
			print(new String[] {
					"This process will create new keys in the specified environment.",
					"" });
	}

	private void printUpdateWarning() {
		print(new String[] {
				"*** WARNING ***",
				"This process will create new keys in the specified environment.",
				"If you have more than one client installation, you must update",
				"all of them with the files that will be created here.",
				"" });
	}

	private void printCreationConfirmation() {
		print(new String[] {
				"You are now ready to access the CyberSource transactional environment.", 
				"" });
	}

	private void printUpdateConfirmation() {
		print(new String[] {
				"Your certificate has been updated in the environment you specified.",
				"If you have more than one client installation, you must update all of them",
				"with the new files.  Copy the certificate and private key files to the",
				"keys directory in all of your client installations." });
	}

	private void printSuccess() {
		print(new String[] {
			"Certificate generation completed sucessfully",
			"Certificate file: " + outputDir + File.separator + merchantId + ".crt",
			"Private key file: " + outputDir + File.separator + merchantId + ".pvt",
			"" });
	}

	private void printPrompt() {
		System.out.print("Are you sure that you want to continue? [y/n] ");
	}

	private void print(String[] string) {
		print(Arrays.asList(string));
	}

	private void print(List string) {
		Iterator i = string.iterator();
		while (i.hasNext()) System.out.println(i.next());
	}
	
	/**
	 * Reads a single byte from standard input; only a lowercase y continues, so Y, yes typed as Y,
	 * or end of input all cancel.
	 */
	private boolean waitForInput() {
		try {
			// A value of -1 at end of input casts to a char other than 'y' and so counts as no.
			char answ = (char) System.in.read();
			if (answ != 'y') return false;
		} catch (IOException e) {
			return false;
		}
		System.out.println();
		return true;
	}

	
	// ********** set methods **********

	private static void setPrompt(boolean b)   { ECertApp.prompt  = b; }
	/**
	 * Static setters change the shared flags for every instance.
	 */
	private static void setQuiet(boolean b)    { ECertApp.quiet  = b; }
	/**
	 * The update flag drives the read of the existing properties, the server request and the
	 * confirmation text.
	 */
	public  void        setUpdate(boolean b)   { this.update     = b; }
	public  boolean     getUpdate()            { return this.update; }
	public  void        setDebug(boolean b)    { this.debug      = b; }
	public  boolean     getDebug()             { return this.debug; }

	public  void        setOutputDir(String dir)
	                                           { this.outputDir  = dir; }
	public  void        setPropertiesDir(String dir)
	                                           { this.propsDir   = dir; }
	public  void        setPropertiesFile(String filename)
	                                           { this.propsFile  = filename; }
	public  void        setMerchantId(String id)
	                                           { this.merchantId = id; }
	public  String      getMerchantId()        { return merchantId; }
	
	// Request parameters
	public  void        setServerHost(String value)
	                                           { ecertParams.setHost(value); }
	/**
	 * The port is stored as a String here; ecertParams receives it unparsed.
	 */
	public  void        setServerPort(String value)
	                                           { ecertParams.setPort(value); }
	public  void        setProxyUser(String value)
	                                           { ecertParams.setProxyUsername(value); }
	public  void        setProxyPassword(String value)
	                                           { ecertParams.setProxyPassword(value); }
	public  void        setProxyHost(String value)
	                                           { ecertParams.setProxyHost(value); }
	public  void        setProxyPort(String value)
	                                           { ecertParams.setProxyPort(value); }
	/**
	 * Reachable only through the -keydir option, since this setter is private.
	 */
	private void        setKeysDir(String dir) { ecertParams.setKeysDir(dir); }
}
