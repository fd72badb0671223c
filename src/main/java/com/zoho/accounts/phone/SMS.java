/*
 * Creates, resends and checks numeric verification codes for users' mobile numbers and writes each
 * message to a file-based outbox. Codes are stored as records of the user. A resend with a vcid
 * whose record still exists sends the same code again, and validateCode deletes a record once it
 * matches. The send paths get the vcid and code through codeOf and write the message through
 * deliver. Storage and file failures become ResourceException, which only sendVerificationCode
 * turns into null.
 */
package com.zoho.accounts.phone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.iam.IAMException;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.iam2.rest.RestProtoUtil;
import com.zoho.resource.ResourceException;

/**
 * Verification codes sent by SMS or voice call. Codes are kept as the user's
 * UserVerificationCode records, whose id (vcid) the caller keeps. The SMS gateway is this
 * machine's outbox: each message is a text file (To, Type, Use-Case and Language headers, a blank
 * line, the text) in the folder of the system property sms.outbox.dir (default
 * {@code <java.io.tmpdir>/outbox/sms}), named {@code <time>-<n>.sms} or {@code .voice}.
 */
public class SMS {

	private static final Logger LOGGER = Logger.getLogger(SMS.class.getName());
	/**
	 * Added to each file name so that two messages written by this JVM in the same millisecond get
	 * different names.
	 */
	private static final AtomicLong COUNT = new AtomicLong();

	/** Kinds of messages, by the verify_type stored with a mobile number. */
	public enum SMSType {
		/**
		 * sendUserPhoneVerification compares its int type with verification_call's value of 2.
		 */
		sms(0), verification_sms(1), verification_call(2);

		private final int value;

		SMSType(int value) {
			this.value = value;
		}

		public int getIntegerValue() {
			return value;
		}
	}

	/** Stores the code for the user and gives its id (vcid); null when it cannot be stored. */
	public static String addVerificationCode(String zaid, String zuid, String mobile, String code) {
		try {
			// The instance id of the new record is the vcid; a zuid that is not a number gives
			// null, just as a failed POST does.
			return Accounts.getUserVerificationCodeURI(zaid, Long.parseLong(zuid), null)
					.POST(AccountsProto.Account.User.UserVerificationCode.newBuilder().setVerificationCode(code).build()).getResourceInstance();
		} catch (ResourceException | NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Verification code for " + mobile + " of " + zuid + " not stored", e);
			return null;
		}
	}

	/** Sends the code to the mobile: a voice call when type is verification_call's value, else an SMS. */
	public static void sendUserPhoneVerification(String zaid, String zuid, String mobile, String code, int type, String countryCode, String language, Object extra1, Object extra2, AccountsInternalConst.MobileSMSUseCase useCase) throws ResourceException {
		// Any type other than 2 sends an SMS; the code is sent as given and is not stored here.
		deliver(type == SMSType.verification_call.value, countryCode, mobile, "Your verification code is " + code + ".", useCase, language);
	}

	/**
	 * Sends a verification code (that of vcid while it is stored, else a new one) with the
	 * message ({0} in it stands for the code, else the code follows it); gives the code's vcid,
	 * null when nothing was sent.
	 */
	public static String sendVerificationCode(String zaid, String zuid, String mobile, String countryCode, String languageCode, String languageVariant, String message, SMS.SMSType type, String vcid, AccountsInternalConst.MobileSMSUseCase useCase) {
		try {
			String[] vcidAndCode = codeOf(zaid, zuid, mobile, vcid);
			// Example: the message "Use {0} to log in" with code 123456 becomes "Use 123456 to log
			// in", "Your code:" becomes "Your code: 123456", and a null or empty message gives the
			// default sentence.
			String text = message == null || message.isEmpty() ? "Your verification code is " + vcidAndCode[1] + "."
					: message.contains("{0}") ? MessageFormat.format(message, vcidAndCode[1]) : message + " " + vcidAndCode[1];
			// The language is languageCode, with _languageVariant added when a variant is given,
			// as in en_US.
			deliver(type == SMSType.verification_call, countryCode, mobile, text, useCase, languageVariant != null ? languageCode + "_" + languageVariant : languageCode);
			return vcidAndCode[0];
		} catch (ResourceException e) {
			LOGGER.log(Level.WARNING, "Verification code to " + mobile + " not sent", e);
			return null;
		}
	}

	public static String sendVerificationCodeCALL(String zuid, String mobile, String oldVcid, AccountsInternalConst.MobileSMSUseCase useCase) throws ResourceException {
		return sendToUserMobile(zuid, mobile, oldVcid, useCase, true);
	}

	public static String sendVerificationCodeSMS(String zuid, String mobile, String oldVcid, AccountsInternalConst.MobileSMSUseCase useCase) throws ResourceException {
		return sendToUserMobile(zuid, mobile, oldVcid, useCase, false);
	}

	/** Whether the code is the one stored under vcid; a right code is used up. */
	public static boolean validateCode(String zuid, String code, String vcid) throws ResourceException {
		if (code == null || vcid == null) {
			return false;
		}
		// The zaid is looked up from the zuid, so a user with none gets ResourceException Z102
		// rather than false.
		Accounts.UserVerificationCodeURI uri = Accounts.getUserVerificationCodeURI(zaidOf(zuid), Long.parseLong(zuid), vcid);
		AccountsProto.Account.User.UserVerificationCode stored = uri.GET();
		// Spaces around the entered code are ignored; otherwise the match must be exact.
		if (stored == null || !code.trim().equals(stored.getVerificationCode())) {
			return false;
		}
		// The record is deleted only after a match, so wrong tries leave the code usable, while a
		// right code works for one check only.
		uri.DELETE();
		return true;
	}

	/** Sends a code to a mobile number of the user (with the country stored for it); gives the vcid. */
	private static String sendToUserMobile(String zuid, String mobile, String oldVcid, AccountsInternalConst.MobileSMSUseCase useCase, boolean voice) throws ResourceException {
		String zaid = zaidOf(zuid);
		// The country code stored with this number sets the ISD prefix; a number the user does not
		// have is sent with a null country code.
		AccountsProto.Account.User.UserMobile userMobile = Accounts.getUserMobileURI(zaid, Long.parseLong(zuid), mobile).GET();
		String[] vcidAndCode = codeOf(zaid, zuid, mobile, oldVcid);
		// Voice or SMS, the text is the same default sentence, and no language is set.
		deliver(voice, userMobile != null ? userMobile.getCountryCode() : null, mobile, "Your verification code is " + vcidAndCode[1] + ".", useCase, null);
		return vcidAndCode[0];
	}

	/** The vcid and code to send: those of vcid while stored, else a new stored code. */
	private static String[] codeOf(String zaid, String zuid, String mobile, String vcid) throws ResourceException {
		// A null or empty vcid, or one whose record is gone, leads to a new code.
		if (vcid != null && !vcid.isEmpty()) {
			AccountsProto.Account.User.UserVerificationCode stored = Accounts.getUserVerificationCodeURI(zaid, Long.parseLong(zuid), vcid).GET();
			if (stored != null) {
				return new String[] { vcid, stored.getVerificationCode() };
			}
		}
		String code = MailUtil.Generator.VerificationCode.generate();
		String newVcid = addVerificationCode(zaid, zuid, mobile, code);
		// A failed store is raised as Z101, so codeOf never gives out a code that has no record to
		// validate against.
		if (newVcid == null) {
			throw new ResourceException(ResourceException.ResourceErrorCode.Z101, "verification code not stored for " + zuid);
		}
		return new String[] { newVcid, code };
	}

	private static String zaidOf(String zuid) throws ResourceException {
		try {
			String zaid = RestProtoUtil.getZAIDFromZUID(zuid);
			if (zaid == null) {
				throw new ResourceException(ResourceException.ResourceErrorCode.Z102, "no such user: " + zuid);
			}
			return zaid;
		} catch (IAMException e) {
			// A failed lookup becomes Z101, while a user with no account id is Z102.
			throw new ResourceException(ResourceException.ResourceErrorCode.Z101, e);
		}
	}

	/** Writes the message to the outbox. */
	private static void deliver(boolean voice, String countryCode, String mobile, String text, AccountsInternalConst.MobileSMSUseCase useCase, String language) throws ResourceException {
		int isd = SMSUtil.getISDCode(countryCode);
		// Example: ISD 91 and mobile 9876543210 give +91-9876543210; a number that already starts
		// with +, or an ISD code of 0 or less, is used as it is.
		String to = (isd > 0 && !mobile.startsWith("+") ? "+" + isd + "-" : "") + mobile;
		String content = "To: " + to + "\nType: " + (voice ? "voice" : "sms") + "\nUse-Case: " + useCase + "\nLanguage: " + language + "\n\n" + text + "\n";
		try {
			// The folder is created on first use; createDirectories does nothing when it already
			// exists.
			Path dir = Files.createDirectories(Paths.get(System.getProperty("sms.outbox.dir", System.getProperty("java.io.tmpdir") + "/outbox/sms")));
			// Files.write creates the file, or overwrites one of the same name, with the UTF-8
			// bytes; any I/O failure becomes Z101.
			Files.write(dir.resolve(System.currentTimeMillis() + "-" + COUNT.incrementAndGet() + (voice ? ".voice" : ".sms")), content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new ResourceException(ResourceException.ResourceErrorCode.Z101, e);
		}
	}
}
