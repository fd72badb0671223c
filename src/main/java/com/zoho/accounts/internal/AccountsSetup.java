/*
 * Boots the server and serves three shared facilities from one instance. start runs once per JVM
 * and must come before any store access, because it fixes server.home and the database URL that
 * AccountsService reads; it then either installs a fresh database or loads the settings. The
 * instance caches the temp-file folder, the EAR master key and the per-label keys derived from
 * that master key. clearCache drops all three, and each is rebuilt on next use. encrypt and
 * decrypt share one format: base64url of the 12-byte IV followed by the ciphertext and its tag.
 */
package com.zoho.accounts.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.adventnet.iam.AuditAPI;
import com.adventnet.zoho.BeanProxy;
import com.adventnet.zoho.BeanUtil;
import com.google.protobuf.ByteString;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AppResource;
import com.zoho.iam2.rest.AppAccountAPIRestProtoImpl;
import com.zoho.iam2.rest.AuthAPIRestProtoImpl;
import com.zoho.iam2.rest.AuthDomainAPIRestProtoImpl;
import com.zoho.iam2.rest.GroupAPIRestProtoImpl;
import com.zoho.iam2.rest.OrgAPIRestProtoImpl;
import com.zoho.iam2.rest.ServiceAPIRestProtoImpl;
import com.zoho.iam2.rest.ServiceOrgAPIRestProtoImpl;
import com.zoho.iam2.rest.UserAPIRestProtoImpl;
import com.zoho.resource.RESTProperties;
import com.zoho.resource.cluster.RedisNode;
import com.zoho.resource.internal.CacheStorageTransferer;
import com.zoho.resource.redis.JedisPoolUtil;

/**
 * Start and set-up of this server: the web app's start (the listener of web.xml, calling start once
 * per JVM), application properties (server.home), the temporary file store of
 * uploaded photos (setting dfs.temp.dir, default the folder iam-dfs in java.io.tmpdir) and field
 * encryption at rest (EAR). EAR keys are derived per label from the master key "ear" of the
 * account "system" (AES-256, made on first use); text is encrypted with AES-GCM, and a searchable
 * field gets an IV derived from its text, so that equal texts encrypt equally.
 */
public class AccountsSetup implements ServletContextListener {

	private static final Logger LOGGER = Logger.getLogger(AccountsSetup.class.getName());

	/**
	 * The one set-up used by the static start and by getInstance; the container's own instance
	 * serves only as the listener.
	 */
	private static final AccountsSetup INSTANCE = new AccountsSetup();

	private static final String EAR_KEY_LABEL = "ear";

	/**
	 * Raw 32-byte master key; null until masterKey loads it.
	 */
	private volatile byte[] earMasterKey;

	/**
	 * Maps each label to its derived key; guarded by the map's own monitor, not by this.
	 */
	private final Map<String, byte[]> earKeys = new HashMap<>();

	/**
	 * Temp-file folder, created on first use; null after clearCache, so a changed dfs.temp.dir is
	 * picked up.
	 */
	private volatile Path dfsDir;

	/**
	 * Read and written only inside the synchronized start.
	 */
	private static boolean started;

	/** Made by the servlet container as the web app's listener; the set-up itself is the one instance of getInstance(). */
	public AccountsSetup() {
	}

	/** Starts the server when the web app starts, in the server home of appResourcesSetProperty("server.home"). */
	@Override
	public void contextInitialized(ServletContextEvent event) {
		start(INSTANCE.appResourcesSetProperty("server.home"));
	}

	/**
	 * Starts this server, once per JVM: sets server.home, points the store at a file database under the
	 * server home unless accounts.db.url is set, sets the internal API handles (the audit API is the bean
	 * "auditapi", as IAMProxy.auditAPI), installs a fresh database (one without the app AaaServer) or else
	 * loads the settings, then fills the caches.
	 */
	public static synchronized void start(String serverHome) {
		// Once a start has succeeded, later calls do nothing, whatever serverHome they pass.
		if (started) {
			return;
		}
		File home = new File(serverHome).getAbsoluteFile();
		System.setProperty("server.home", home.getPath());
		// Set before the first store call below, so the store opens this file database, which
		// AccountsService.Space.getJdbcUrl falls back to; an explicit accounts.db.url is left
		// alone.
		if (System.getProperty("accounts.db.url") == null) {
			System.setProperty("accounts.db.url", "jdbc:h2:file:" + new File(home, "db/accounts").getPath());
		}
		com.adventnet.iam.internal.Util.USERAPI = new UserAPIRestProtoImpl();
		com.adventnet.iam.internal.Util.GROUPAPI = new GroupAPIRestProtoImpl();
		com.adventnet.iam.internal.Util.SERVICEAPI = new ServiceAPIRestProtoImpl();
		com.adventnet.iam.internal.Util.AUTHAPI = new AuthAPIRestProtoImpl();
		com.adventnet.iam.internal.Util.ORGAPI = new OrgAPIRestProtoImpl();
		com.adventnet.iam.internal.Util.serviceOrgAPI = new ServiceOrgAPIRestProtoImpl();
		com.adventnet.iam.internal.Util.appAccountAPI = new AppAccountAPIRestProtoImpl();
		com.adventnet.iam.internal.Util.authDomainAPI = new AuthDomainAPIRestProtoImpl();
		com.adventnet.iam.internal.Util.auditAPI = (AuditAPI) BeanUtil.lookup("auditapi");
		try {
			// A store without the IAM service's app counts as not installed.
			if (AppResource.getAppURI(com.zoho.accounts.internal.util.Util.getIAMServiceName()).GET() == null) {
				com.zoho.accounts.internal.util.Util.install(false);
				com.zoho.accounts.internal.util.Util.addIAM3Data();
				// the install made this DC's key pair: keep it under the DC's location
				com.zoho.accounts.dcl.DCLUtil.reinitConfigurations();
			} else {
				com.zoho.accounts.internal.util.Util.setInstalled(true);
				// An installed database has its settings cleared here and reloaded by
				// initialConfigurations below.
				com.zoho.accounts.internal.util.Util.clearConfigurations();
			}
		} catch (Exception e) {
			// started stays false on failure, so a later call can try again.
			throw new IllegalStateException("The server cannot start in " + home, e);
		}
		com.zoho.accounts.internal.util.Util.initialConfigurations();
		// Set last, so only a complete start blocks later calls.
		started = true;
		LOGGER.log(Level.INFO, "Server started in {0}", home);
	}

	public static AccountsSetup getInstance() {
		return INSTANCE;
	}

	/**
	 * Resolves an application property, sets it as a system property and returns it: the system
	 * property itself, else the environment variable of the name upper-cased with '.' as '_', else
	 * for server.home the folder "server" under the working directory.
	 */
	public String appResourcesSetProperty(String name) {
		String value = System.getProperty(name);
		if (value == null) {
			// For example, server.home is looked up as SERVER_HOME.
			value = System.getenv(name.toUpperCase().replace('.', '_'));
		}
		if (value == null && "server.home".equals(name)) {
			// Only server.home has a default; any other unset name returns null and sets no
			// property.
			value = new File(System.getProperty("user.dir"), "server").getAbsolutePath();
		}
		if (value != null) {
			System.setProperty(name, value);
		}
		return value;
	}

	public void clearCache() {
		synchronized (earKeys) {
			earKeys.clear();
		}
		earMasterKey = null;
		dfsDir = null;
	}

	public boolean addTempDFile(String name, InputStream in) {
		try {
			// An existing file of that name is replaced; the stream is read to its end but not
			// closed.
			Files.copy(in, dfsFile(name), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to store temp file " + name, e);
			return false;
		}
	}

	public boolean isDFileExist(String name) {
		try {
			return Files.isRegularFile(dfsFile(name));
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Temp file store unavailable", e);
			return false;
		}
	}

	public boolean deleteTempDFile(String name) {
		try {
			// True only when a file was actually deleted; a missing file gives false.
			return Files.deleteIfExists(dfsFile(name));
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unable to delete temp file " + name, e);
			return false;
		}
	}

	private Path dfsFile(String name) throws IOException {
		Path dir = dfsDir;
		if (dir == null) {
			// Read once per cache lifetime; createDirectories does nothing when the folder already
			// exists.
			dir = Path.of(AccountsConfiguration.getConfiguration("dfs.temp.dir", new File(System.getProperty("java.io.tmpdir"), "iam-dfs").getPath()));
			Files.createDirectories(dir);
			dfsDir = dir;
		}
		// normalize folds ".." away, so "../x" lands outside the folder and fails the startsWith
		// test; an absolute name resolves to itself and fails too, and the callers then return
		// false.
		Path file = dir.resolve(name).normalize();
		if (!file.startsWith(dir)) {
			throw new IOException("Invalid file name " + name);
		}
		return file;
	}

	/**
	 * Tells the other servers that the user's language changed: when the cache is on, the
	 * language is kept in Redis under "&lt;zuid&gt;_lang" (removed when empty, so that readers reload it).
	 */
	public void notifyLanguageChange(String zuid, String language) throws Exception {
		if (!BeanProxy.isCacheEnabled()) {
			return;
		}
		// For example, zuid 123 uses the key 123_lang.
		String key = zuid + "_lang";
		// The node is chosen from the key in the ephemeral pool, so every reader of that key
		// reaches the same node.
		RedisNode node = (RedisNode) JedisPoolUtil.getCorrectNode(JedisPoolUtil.Pools.EPHEMERAL_POOL, key);
		// A null or empty language deletes the key instead of storing an empty value.
		if (language == null || language.isEmpty()) {
			node.del(key);
		} else {
			node.set(key, language);
		}
	}

	/** Makes the cache storage transferer, with Redis on, the primary store of resources. */
	public void setRedisPrimaryCacheStorage() throws Exception {
		RESTProperties rp = RESTProperties.getInstance("Accounts");
		// Redis caching is switched on before the transferer is installed.
		rp.setRedisCacheEnabled(true);
		rp.setLocalTransferer(CacheStorageTransferer.getNewInstance());
	}

	/** Loads the EAR master key, making it when the store has none. */
	public void initializeEAR() {
		try {
			masterKey();
		} catch (Exception e) {
			// Failures are only logged; encrypt and decrypt call masterKey again and then throw.
			LOGGER.log(Level.SEVERE, "Unable to initialize EAR keys", e);
		}
	}

	public String encrypt(String keyLabel, String text, boolean searchable) throws Exception {
		if (text == null) {
			return null;
		}
		// The per-label key is 32 bytes of HMAC-SHA256 output, so the cipher is AES-256.
		byte[] key = labelKey(keyLabel);
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		byte[] iv = new byte[12];
		if (searchable) {
			// The IV is the first 12 bytes of HMAC(key, text), so the same text under the same
			// label always yields the same output and an encrypted value can be searched by
			// equality; otherwise a random IV makes every output differ.
			System.arraycopy(hmac(key, plain), 0, iv, 0, iv.length);
		} else {
			new SecureRandom().nextBytes(iv);
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		// GCM appends a 16-byte (128-bit) tag to the ciphertext.
		byte[] sealed = cipher.doFinal(plain);
		byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		// For example, a 5-byte text gives 12 + 5 + 16 = 33 bytes, which encode to 44 characters.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(out);
	}

	public String decrypt(String keyLabel, String text, boolean searchable) throws Exception {
		if (text == null) {
			return null;
		}
		// The first 12 bytes are the IV; a text that is shorter or has been altered fails in init
		// or doFinal instead of decoding to wrong text.
		byte[] in = Base64.getUrlDecoder().decode(text);
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(labelKey(keyLabel), "AES"), new GCMParameterSpec(128, in, 0, 12));
		return new String(cipher.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
	}

	private byte[] labelKey(String keyLabel) throws Exception {
		synchronized (earKeys) {
			byte[] key = earKeys.get(keyLabel);
			if (key == null) {
				// The derived key is HMAC-SHA256 of the label under the master key, so each label
				// gets its own key and all of them depend on the master.
				key = hmac(masterKey(), keyLabel.getBytes(StandardCharsets.UTF_8));
				earKeys.put(keyLabel, key);
			}
			return key;
		}
	}

	/**
	 * Synchronized on this, so only one thread can make and store a new master key.
	 */
	private synchronized byte[] masterKey() throws Exception {
		if (earMasterKey == null) {
			AccountsProto.Account.SecretKey stored = Accounts.getSecretKeyURI("system", EAR_KEY_LABEL).GET();
			// A stored value of any length other than 32 bytes is treated as missing and replaced.
			if (stored == null || stored.getSecretKey().size() != 32) {
				byte[] key = new byte[32];
				new SecureRandom().nextBytes(key);
				stored = AccountsProto.Account.SecretKey.newBuilder().setKeyLabel(EAR_KEY_LABEL).setKeyAlgorithm("AES").setKeyLength(256)
						.setValidityPeriod(-1).setSecretKey(ByteString.copyFrom(key)).build();
				// The new key is written to the store before it is cached.
				Accounts.getSecretKeyURI("system", EAR_KEY_LABEL).POSTONPUT(stored);
			}
			earMasterKey = stored.getSecretKey().toByteArray();
		}
		return earMasterKey;
	}

	private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		// Always 32 bytes, enough for both the 12-byte IV and an AES-256 key.
		return mac.doFinal(data);
	}
}
