/*
 * Describes photo requests and reads the times of a stored photo from the file system. Callers
 * build a PhotoRequestInfo from owner id, owner kind, size and org type. getPhotoInfo maps it to a
 * file path and reads the file's attributes, returning null when the file is missing or cannot be
 * read. The enums also supply the size text used in file names and cache keys.
 */
package com.zoho.accounts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Photos of users, groups and orgs. The photo service keeps the current photo of an owner as
 * {@code <photo.dir>/<type>/<zid>/photo.png} (favicon.png for the FAVICON size); the system
 * property photo.dir defaults to {@code <java.io.tmpdir>/photos}.
 */
public class PhotoUtil {

	private static final Logger LOGGER = Logger.getLogger(PhotoUtil.class.getName());

	/** Who may see a photo. */
	public enum Permission {
		PUBLIC, ORG, CONTACTS, PRIVATE
	}

	/** Owner kinds of photos. */
	public enum Type {
		USER, GROUP, ACCOUNT, APPACCOUNT, SAMLORG, SERVICEORG
	}

	/** Photo sizes; fileSizeType names the size in file names and cache keys. */
	public enum Size {
		/**
		 * Apart from FAVICON, every size maps to the same photo.png file in getPhotoInfo; their
		 * fileSizeType only tells them apart in file names and cache keys.
		 */
		FAVICON("favicon"), NORMAL("normal"), TEMP("temp"), TEMPNORMAL("tempnormal");

		public final String fileSizeType;

		Size(String fileSizeType) {
			this.fileSizeType = fileSizeType;
		}

		/** The file name of a photo of this size of that owner, e.g. user_1001_tempnormal.png. */
		public String getFileName(Type type, String id) {
			// Locale.ROOT keeps the lower-cased type name the same under any default locale; for
			// example GROUP, id 7 and FAVICON give group_7_favicon.png.
			return type.name().toLowerCase(Locale.ROOT) + "_" + id + "_" + fileSizeType + ".png";
		}
	}

	/** Times of a stored photo, in milliseconds. */
	public static class PhotoInfo {
		public long createdTime;
		public long modifiedTime;
	}

	/** Which photo is asked for: owner id and kind, size, and for service orgs the org type (-1 when none). */
	public static class PhotoRequestInfo {
		private final int orgType;
		private final String zid;
		private final Type type;
		private final Size size;

		public PhotoRequestInfo(String zid, Type type) {
			// The short form uses org type -1 and NORMAL size.
			this(-1, zid, type, Size.NORMAL);
		}

		public PhotoRequestInfo(int orgType, String zid, Type type, Size size) {
			this.orgType = orgType;
			this.zid = zid;
			this.type = type;
			this.size = size;
		}

		public int getOrgType() {
			return orgType;
		}

		public Size getSize() {
			return size;
		}

		public Type getType() {
			return type;
		}

		public String getZid() {
			return zid;
		}
	}

	/** Creation and modification times of the owner's current photo; null when there is none. */
	public static PhotoInfo getPhotoInfo(PhotoRequestInfo info) {
		// Example: with photo.dir unset and java.io.tmpdir /tmp, a NORMAL user photo of zid 1001
		// resolves to /tmp/photos/user/1001/photo.png; the zid is used as a path element as given.
		Path file = Paths.get(System.getProperty("photo.dir", System.getProperty("java.io.tmpdir") + "/photos"),
				info.getType().name().toLowerCase(Locale.ROOT), info.getZid(), info.getSize() == Size.FAVICON ? "favicon.png" : "photo.png");
		// A missing file is the ordinary no-photo case and returns null without logging.
		if (!Files.exists(file)) {
			return null;
		}
		try {
			// If the file disappears between the exists check and this read, the IOException
			// branch below logs a warning and also returns null.
			BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
			PhotoInfo photoInfo = new PhotoInfo();
			photoInfo.createdTime = attributes.creationTime().toMillis();
			photoInfo.modifiedTime = attributes.lastModifiedTime().toMillis();
			return photoInfo;
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Photo times of " + info.getZid() + " cannot be read", e);
			return null;
		}
	}
}
