/*
 * Stand-in for the EJB server behind CertGenServlet (stubs/): the JNDI factory class that the
 * servlet names. Its context answers the servlet's two lookups with in-process homes:
 * ejb/config/1.5/ConfigManager keeps SecurityConfig records in memory, seeded from the gateway
 * stand-in's keys directory (each name.crt with its name.pvt becomes an active record of merchant
 * "name"), and ejb/security/1.5/Authenticate checks logins against logins.properties
 * (login=password) in that directory. The provider URL is "file:" and the directory's path.
 */
package org.jnp.interfaces;

import com.selmezo.ejb.config.MerchantConfigException;
import com.selmezo.ejb.config.SecurityConfig;
import com.selmezo.ejb.config.interfaces.ConfigManager;
import com.selmezo.ejb.config.interfaces.ConfigManagerHome;
import com.selmezo.ejb.security.interfaces.Authenticate;
import com.selmezo.ejb.security.interfaces.AuthenticateHome;
import com.selmezo.security.identity.Identity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class NamingContextFactory implements InitialContextFactory {
	/** One store per directory, kept for the life of the process. */
	private static final Map<String, Store> STORES = new HashMap<String, Store>();

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		String url = String.valueOf(environment.get(Context.PROVIDER_URL));
		if (!url.startsWith("file:")) throw new NamingException("Provider URL must be file:<keys directory>: " + url);
		Store store;
		synchronized (STORES) {
			store = STORES.get(url);
			if (store == null) {
				try {
					store = new Store(new File(url.substring("file:".length())));
				} catch (IOException e) {
					throw (NamingException) new NamingException("Cannot read " + url + ": " + e.getMessage()).initCause(e);
				}
				STORES.put(url, store);
			}
		}
		final Store found = store;
		return (Context) proxy(Context.class, (method, args) -> {
			if (method.getName().equals("lookup") && "ejb/config/1.5/ConfigManager".equals(String.valueOf(args[0])))
				return proxy(ConfigManagerHome.class, (m, a) -> m.getName().equals("create") ? proxy(ConfigManager.class, found::configManager) : unsupported(m));
			if (method.getName().equals("lookup") && "ejb/security/1.5/Authenticate".equals(String.valueOf(args[0])))
				return proxy(AuthenticateHome.class, (m, a) -> m.getName().equals("create") ? proxy(Authenticate.class, found::authenticate) : unsupported(m));
			if (method.getName().equals("lookup")) throw new NameNotFoundException(String.valueOf(args[0]));
			if (method.getName().equals("close")) return null;
			throw new OperationNotSupportedException(method.getName());
		});
	}

	interface Handler {
		Object call(Method method, Object[] args) throws Exception;
	}

	private static Object proxy(Class<?> type, Handler handler) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				try {
					return method.invoke(handler, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			return handler.call(method, args);
		});
	}

	private static Object unsupported(Method method) {
		throw new UnsupportedOperationException(method.getName() + " is not offered by the stand-in");
	}

	private static final class Store {
		private final Map<String, List<SecurityConfig>> records = new HashMap<String, List<SecurityConfig>>();
		private final Properties logins = new Properties();

		Store(File dir) throws IOException {
			File[] certs = dir.listFiles((d, n) -> n.endsWith(".crt"));
			for (int i = 0; certs != null && i < certs.length; i++) {
				String name = certs[i].getName().substring(0, certs[i].getName().length() - 4);
				File key = new File(dir, name + ".pvt");
				if (!key.exists()) continue;
				Identity id = new Identity(name, Files.readAllBytes(certs[i].toPath()), Files.readAllBytes(key.toPath()), null);
				SecurityConfig config = new SecurityConfig();
				config.setSecurityID(id.getSerialNumber());
				config.setCertificate(id.getCertificate());
				config.setPrivateKey(id.getPrivateKey());
				config.setExpirationDate(new java.sql.Date(id.getExpirationDate().getTime()));
				add(name, config);
			}
			File loginFile = new File(dir, "logins.properties");
			if (loginFile.exists()) {
				try (InputStream in = new FileInputStream(loginFile)) {
					logins.load(in);
				}
			}
		}

		private void add(String merchantId, SecurityConfig config) {
			List<SecurityConfig> list = records.get(merchantId);
			if (list == null) records.put(merchantId, list = new ArrayList<SecurityConfig>());
			list.add(config);
		}

		synchronized Object configManager(Method method, Object[] args) throws Exception {
			String name = method.getName();
			if (name.equals("remove")) return null;
			List<SecurityConfig> list = args == null ? null : records.get((String) args[0]);
			if (name.equals("getSecurityConfig") && args.length == 1)
				return list == null ? null : list.toArray(new SecurityConfig[list.size()]);
			if (name.equals("getSecurityConfig") || name.equals("deactivateCertificate")) {
				for (int i = 0; list != null && i < list.size(); i++) {
					if (list.get(i).getSecurityID().equals(args[1])) {
						if (name.equals("getSecurityConfig")) return list.get(i);
						list.get(i).setActiveFlag("n");
						return null;
					}
				}
				if (name.equals("getSecurityConfig")) return null;
				throw new MerchantConfigException("No certificate " + args[1] + " for merchant " + args[0]);
			}
			if (name.equals("createSecurityConfig")) {
				add((String) args[0], (SecurityConfig) args[1]);
				return null;
			}
			return unsupported(method);
		}

		synchronized Object authenticate(Method method, Object[] args) {
			if (method.getName().equals("remove")) return null;
			if (method.getName().equals("authenticate")) return args[1] != null && args[1].equals(logins.getProperty((String) args[0]));
			return unsupported(method);
		}
	}
}
