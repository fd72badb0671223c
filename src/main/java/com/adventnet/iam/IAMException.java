/*
 * Carries an error code both as text and as an enum constant. When no message is given, the
 * exception message falls back to the code's name. Callers read getErrorCode for the text,
 * getErrorCodeObj for the constant and getErrorDescription for the message.
 */
package com.adventnet.iam;

/**
 * Error raised by the internal APIs: an error code and an optional description.
 */
public class IAMException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum IAMErrorCode {
		AA103, AA111, ACL01, API109, API119, DHE101,
		G101, G102, G103, G104, G106, G107, G113, G115, G118, G119, G120, G121, G122, G123, G124, G130, G131,
		HIP01, IP101, IP102, O101, O102, O103, O104, O111, O112, O113, O116, O123,
		OA100, OA101, OA102, OA103, OA104, ODM01, PH107, PP101, PP104, PP106, PP107, PP108, PP109,
		S101, SORG113, SORG114, T101, T102, TFA100, TFA101, TFA103, TFA104, TFA106,
		U101, U102, U103, U104, U105, U106, U110, U112, U114, U115, U116, U118, U119, U120, U121, U122,
		U124, U125, U126, U127, U129, U140, U141, U146, Z101, Z102, Z112, ZP101;

		/**
		 * The code text is exactly the constant's name, e.g. U101.
		 */
		public String getErrorCode() {
			return name();
		}
	}

	private final String errorCode;
	private final IAMErrorCode errorCodeObj;

	public IAMException(IAMErrorCode code) {
		this(code, (String) null);
	}

	/** A message without a code is a general (Z101) error carrying that message. */
	public IAMException(String message) {
		this(IAMErrorCode.Z101, message);
	}

	public IAMException(IAMErrorCode code, String message) {
		// With a null message the code's name becomes the message, so getErrorDescription never
		// returns null for an exception built here.
		super(message != null ? message : code.getErrorCode());
		this.errorCodeObj = code;
		this.errorCode = code.getErrorCode();
	}

	public IAMException(IAMErrorCode code, Throwable cause) {
		// The cause's message is reused when it has one, otherwise the code name is used. Wrapping
		// an exception that has no message therefore still gives a readable description.
		super(cause != null && cause.getMessage() != null ? cause.getMessage() : code.getErrorCode(), cause);
		this.errorCodeObj = code;
		this.errorCode = code.getErrorCode();
	}

	/** errorCode is the text of an error code; one that names no known code leaves getErrorCodeObj() null. */
	public IAMException(String errorCode, String message) {
		super(message != null ? message : errorCode);
		this.errorCode = errorCode;
		IAMErrorCode obj = null;
		// Matching is exact and case-sensitive: "U101" finds U101, but "u101" keeps the text in
		// errorCode and leaves the constant null.
		for (IAMErrorCode c : IAMErrorCode.values()) {
			if (c.name().equals(errorCode)) {
				obj = c;
			}
		}
		this.errorCodeObj = obj;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public IAMErrorCode getErrorCodeObj() {
		return errorCodeObj;
	}

	public String getErrorDescription() {
		return getMessage();
	}
}
