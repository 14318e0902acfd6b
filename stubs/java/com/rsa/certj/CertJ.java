/* Stand-in for the crypto toolkit (stubs/): only the members this project calls, done with JCE and BouncyCastle. */
package com.rsa.certj;

import com.rsa.certj.cert.Certificate;
import com.rsa.certj.provider.path.X509V1CertPath;
import com.rsa.certj.spi.db.DatabaseInterface;
import com.rsa.certj.spi.path.CertPathCtx;
import com.rsa.certj.spi.path.CertPathException;

import java.util.ArrayList;
import java.util.List;

/** Holds the providers, each instantiated once when added, and gives access to their services. */
public class CertJ {
	/** Service type of the certificate and key database. */
	public static final int SPT_DATABASE = 1;

	private final List<ProviderImplementation> implementations = new ArrayList<ProviderImplementation>();

	public CertJ(Provider[] providers) throws CertJException {
		for (int i = 0; i < providers.length; i++) addProvider(providers[i]);
	}

	public void addProvider(Provider provider) throws ProviderManagementException, InvalidParameterException {
		if (provider == null) throw new InvalidParameterException("Provider is null.");
		implementations.add(provider.instantiate(this));
	}

	public String getDevice() {
		return "Java";
	}

	/** Only the database service (type 1) is served: one DatabaseService over every database provider. */
	public Object bindServices(int serviceType) throws InvalidParameterException, ProviderManagementException {
		if (serviceType != SPT_DATABASE) throw new InvalidParameterException("Service type not supported: " + serviceType);
		List<DatabaseInterface> databases = new ArrayList<DatabaseInterface>();
		for (ProviderImplementation implementation : implementations) {
			if (implementation instanceof DatabaseInterface) databases.add((DatabaseInterface) implementation);
		}
		return new DatabaseService(databases);
	}

	/** Checks the certificate's chain to the context's trusted certificates with the path provider. */
	public boolean verifyCertPath(CertPathCtx ctx, Certificate cert)
			throws CertPathException, NoServiceException, InvalidParameterException {
		if (ctx == null || cert == null) throw new InvalidParameterException("Path context and certificate are required.");
		for (ProviderImplementation implementation : implementations) {
			if (implementation instanceof X509V1CertPath.Implementation) {
				return ((X509V1CertPath.Implementation) implementation).verify(ctx, cert);
			}
		}
		throw new NoServiceException("No certificate path provider.");
	}
}
