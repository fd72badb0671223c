// Stand-in for the photo service's store: photos as files under the folder of the system property
// photo.dir (default <java.io.tmpdir>/photos), one folder per photo owner: <type>/<zid>/ holding
// photo.png (the current photo), favicon.png (an upload of size FAVICON), photo-<time>.png (an
// upload that is not made current) and permission (the view permission's name). Like the photo service, it
// keeps the store's record of a group's logo (GroupLogo) beside the group's current photo, and a user's
// UserPhoto record (is_photo_exists, view_permission) beside the user's.
package com.zoho.photo.servlet;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.PhotoUtil;
import com.zoho.resource.ResourceException;

public class SavePhoto {

    /** The folder of the photos of info's owner. */
    static Path folder(PhotoUtil.PhotoRequestInfo info) {
        String root = System.getProperty("photo.dir", System.getProperty("java.io.tmpdir") + "/photos");
        return Paths.get(root, info.getType().name().toLowerCase(Locale.ROOT), info.getZid());
    }

    /** The file of the current photo of that size. */
    static Path file(PhotoUtil.PhotoRequestInfo info) {
        return folder(info).resolve(info.getSize() == PhotoUtil.Size.FAVICON ? "favicon.png" : "photo.png");
    }

    /** The store's logo record of the group whose photo info names, or null for another photo or an unknown group. */
    static Accounts.GroupLogoURI groupLogo(PhotoUtil.PhotoRequestInfo info) throws ResourceException {
        AccountsProto.Account.Group group = info.getType() != PhotoUtil.Type.GROUP ? null : Accounts.getGroupURI("_@DOUBLE_SLASH@", info.getZid()).GET();
        return group == null ? null : Accounts.getGroupLogoURI(group.getZaid(), Long.parseLong(group.getZgid()));
    }

    /** The store's photo record of the user whose photo info names, or null for another photo or an unknown user. */
    static Accounts.UserPhotoURI userPhoto(PhotoUtil.PhotoRequestInfo info) throws ResourceException {
        AccountsProto.Account.User user = info.getType() != PhotoUtil.Type.USER ? null : Accounts.getUserURI("_@DOUBLE_SLASH@", info.getZid()).GET();
        return user == null ? null : Accounts.getUserPhotoURI(user.getZaid(), Long.parseLong(user.getZuid()));
    }

    public static boolean deleteFile(PhotoUtil.PhotoRequestInfo info) throws ResourceException {
        Accounts.GroupLogoURI logo = groupLogo(info);
        if (logo != null) {
            logo.DELETE();
        }
        Accounts.UserPhotoURI photo = userPhoto(info);
        if (photo != null && photo.GET() != null) {
            photo.PUT(AccountsProto.Account.User.UserPhoto.newBuilder().setIsPhotoExists(false).build());
        }
        Path folder = folder(info);
        if (!Files.isDirectory(folder)) {
            return false;
        }
        try (Stream<Path> files = Files.walk(folder)) {
            for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
            return true;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot delete " + folder, e);
        }
    }

    public static boolean upload(PhotoUtil.PhotoRequestInfo info, PhotoUtil.Permission permission, byte[] data, boolean isCurrent) throws Exception {
        Path folder = Files.createDirectories(folder(info));
        Path target = isCurrent ? file(info) : folder.resolve("photo-" + System.currentTimeMillis() + ".png");
        Files.write(target, data);
        Accounts.GroupLogoURI logo = isCurrent ? groupLogo(info) : null;
        if (logo != null) {
            logo.POSTONPUT(AccountsProto.Account.Group.GroupLogo.getDefaultInstance());
        }
        Accounts.UserPhotoURI photo = isCurrent ? userPhoto(info) : null;
        if (photo != null) {
            AccountsProto.Account.User.UserPhoto.Builder b = AccountsProto.Account.User.UserPhoto.newBuilder().setIsPhotoExists(true);
            photo.POSTONPUT((permission != null ? b.setViewPermission(permission.name()) : b).build());
        }
        if (permission != null) {
            Files.write(folder.resolve("permission"), permission.name().getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }
}
