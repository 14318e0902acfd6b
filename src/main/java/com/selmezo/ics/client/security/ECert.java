/*
 * Sends a certificate request to a server and wraps the reply as an ECertReply. The public
 * sendCertRequest picks the sender identity, and the private overload builds an ICSClient from
 * fixed properties. createICSClientRequest fills in the request fields: proxy settings, key and
 * certificate file paths built from the keys directory and sender, server host and port, and the
 * Base64 request. ICS send failures and null replies both surface as ECertException.
 */
package com.selmezo.ics.client.security;

import com.selmezo.ics.base.exception.ICSException;
import com.selmezo.ics.base.message.ICSReply;
import com.selmezo.ics.client.ICSClient;
import com.selmezo.ics.client.ICSConfigException;
import com.selmezo.ics.client.message.ICSClientRequest;
import com.selmezo.security.exception.Base64EncodingException;
import com.selmezo.security.exception.Base64InstantiationException;
import com.selmezo.security.util.Base64;

import java.io.File;
import java.util.Properties;

public class ECert {

	public ECertReply sendCertRequest(ECertRequest request, boolean update,
			ECertConnectionParameters params) throws ECertException {
		// An update is sent as the merchant's own id; a new request uses a fixed sender name. The
		// sender also names the certificate and key files and the merchant_id field.
		String sender = update ? request.getMerchantId()
				: "CyberSourceCertRequest";
		return sendCertRequest(request.getRequestDER(), update, sender, params);
	}

	private ECertReply sendCertRequest(byte request[], boolean update,
			String sender, ECertConnectionParameters params)
			throws ECertException {
		ICSClient client;
		try {
			// The client gets only serverName here; every per-request setting travels as a field
			// on the ICSClientRequest.
			Properties props = new Properties();
			props.setProperty("serverName", "CyberSource_SJC_US");
			client = new ICSClient(props);
		} catch (ICSConfigException e) {
			throw new ECertException(
					"Bug: ECert code created an invalid ICSClient config", e);
		}

		ICSClientRequest icsRequest = createICSClientRequest(request, update,
				sender, params);
		ICSReply icsReply;
		try {
			icsReply = client.send(icsRequest);
		} catch (ICSException e) {
			throw new ECertException("ICSClient request failed", e);
		}
		// A null reply becomes an ECertException, so callers receive either an ECertReply or an
		// exception.
		if (icsReply == null) {
			throw new ECertException(
					"Reply from client was null. Request failed.");
		}
		return new ECertReply(icsReply);
	}

	private String base64Encode(byte[] bytes) throws ECertException {
		try {
			return new String(Base64.base64EncodeNoNewline(bytes));
		} catch (Base64EncodingException e) {
			// Both encoder exceptions are wrapped in ECertException, so callers handle a single
			// type.
			throw new ECertException("Failed to base64 encode data", e);
		} catch (Base64InstantiationException e) {
			throw new ECertException("Base64 encoder is broken", e);
		}
	}

	private ICSClientRequest createICSClientRequest(byte request[],
			boolean update, String sender, ECertConnectionParameters params)
			throws ECertException {
		ICSClientRequest icsRequest;
		try {
			icsRequest = new ICSClientRequest();
		} catch (ICSException e) {
			throw new ECertException(
					"Failed to create ICSClientRequest.  Inconceivable!", e);
		}

		// The proxy port is copied only alongside a proxy host.
		if (params.getProxyHost() != null) {
			icsRequest.setField("http_proxy_host", params.getProxyHost());
			icsRequest.setField("http_proxy_port", params.getProxyPort());
		}

		icsRequest.setField("ics_applications",
				"ics_certgen");
		icsRequest.setField("merchant_ref_number",
				"0000");
		if (params.getProxyUsername() != null) {
			icsRequest.setField("http_proxy_username",
					params.getProxyUsername());
		}
		if (params.getProxyPassword() != null) {
			icsRequest.setField("http_proxy_password",
					params.getProxyPassword());
		}
		// Paths are keysDir + separator + name; for example, keysDir "/keys" and sender "m1" give
		// "/keys/m1.crt" and "/keys/m1.pvt".
		icsRequest.setField("server_cert_file", params.getKeysDir()
				+ File.separator + "CyberSource_SJC_US.crt");
		icsRequest.setField("merchant_cert_file", params.getKeysDir()
				+ File.separator + sender + ".crt");
		icsRequest.setField("merchant_private_key_file", params.getKeysDir()
				+ File.separator + sender + ".pvt");
		icsRequest.setField("server_host", params.getHost());
		icsRequest.setField("server_port", params.getPort());
		icsRequest.setField("merchant_id", sender);
		String reqStr = base64Encode(request);
		icsRequest.setField("cert_request", reqStr);
		// The length is that of the encoded string, not of the DER bytes; for example, 300 bytes
		// give 400 Base64 characters.
		icsRequest.setField("cert_request_length", String.valueOf(reqStr
				.length()));
		icsRequest.setField("signature_algorithm",
				"SHA256");
		// cert_update is left absent rather than set to false for new requests.
		if(update) {
			icsRequest.setField("cert_update", "true");			
		}
		return icsRequest;
	}

}
