package COM.claymoresystems.ptls;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the PureTLS library's SSLContext: it hands on to the JDK's TLS (JSSE). The root
 * certificates loaded are the only ones trusted; the key file is PEM text holding a password
 * encrypted private key (PKCS#8) followed by its certificate chain.
 */
public class SSLContext {
	static final Pattern PEM = Pattern.compile(
		"-----BEGIN ([A-Z ]+)-----([^-]*)-----END \\1-----");
	KeyStore trust, keys;
	String password;

	public void loadRootCertificates(InputStream in) throws Exception {
		trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		for (Certificate c : CertificateFactory.getInstance("X.509")
				.generateCertificates(in)) {
			trust.setCertificateEntry("root" + trust.size(), c);
		}
		in.close();
	}

	public void loadEAYKeyFile(InputStream in, String password) throws Exception {
		Matcher m = PEM.matcher(new String(in.readAllBytes(), "US-ASCII"));
		in.close();
		PrivateKey key = null;
		List chain = new ArrayList();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		while (m.find()) {
			byte[] der = Base64.getMimeDecoder().decode(m.group(2));
			if (m.group(1).equals("CERTIFICATE")) {
				chain.add(cf.generateCertificate(new ByteArrayInputStream(der)));
			} else if (m.group(1).equals("ENCRYPTED PRIVATE KEY")) {
				// PBES2 parameters name their scheme, e.g. PBEWithHmacSHA256AndAES_256
				EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
				String alg = info.getAlgParameters().toString();
				Cipher c = Cipher.getInstance(alg);
				c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(alg)
					.generateSecret(new PBEKeySpec(password.toCharArray())),
					info.getAlgParameters());
				key = KeyFactory.getInstance("RSA").generatePrivate(info.getKeySpec(c));
			}
		}
		keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("client", key, password.toCharArray(),
			(Certificate[]) chain.toArray(new Certificate[0]));
		this.password = password;
	}

	SSLSocketFactory getSocketFactory() throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
		kmf.init(keys, password.toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		javax.net.ssl.SSLContext c = javax.net.ssl.SSLContext.getInstance("TLS");
		c.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return c.getSocketFactory();
	}
}
