// Stand-in for the outside resource server's column handlers: the values it gives a new resource that the caller
// leaves out (a generated numeric id, the creation time, a captcha's text, a new base-domain token), the hash it
// keeps in place of an app password, and the sign-up mail of an account made without a password.
package com.zoho.resource;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.HexFormat;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;

final class ResourceDefaults
{
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";

    /** the next value of the store's id sequence */
    interface Ids
    {
        long next() throws SQLException;
    }

    private ResourceDefaults()
    {
    }

    /**
     * The message of a POST with what the server fills when it is missing: the numeric id field named after the table
     * (APP: app_id), created_time (now), a group's created_by (the current user's ZUID, when one is signed in; an account's names its contact), a captcha's text (difficulty_level characters, 6 when unset), a base-domain
     * token, whose raw value the POSTed URI then holds as attribute "_bdt" while its digest (SHA-512 of the session's
     * ADT and the raw value) is stored.
     */
    @SuppressWarnings("unchecked")
    static <M extends Message> M fill(URI<?, M> uri, String table, M message, Ids ids) throws SQLException
    {
        Message.Builder b = message.toBuilder();
        FieldDescriptor id = b.getDescriptorForType().findFieldByName(table.toLowerCase() + "_id");
        if (id != null && !message.hasField(id) && (id.getJavaType() == FieldDescriptor.JavaType.INT || id.getJavaType() == FieldDescriptor.JavaType.LONG)
                && !uri.path[uri.path.length - 2].equalsIgnoreCase(id.getName()))
        {
            long next = ids.next();
            b.setField(id, id.getJavaType() == FieldDescriptor.JavaType.INT ? (Object) (int) next : (Object) next);
        }
        FieldDescriptor created = b.getDescriptorForType().findFieldByName("created_time");
        if (created != null && created.getJavaType() == FieldDescriptor.JavaType.LONG && !message.hasField(created))
        {
            b.setField(created, System.currentTimeMillis());
        }
        FieldDescriptor creator = b.getDescriptorForType().findFieldByName("created_by");
        com.adventnet.iam.User current = com.adventnet.iam.IAMUtil.getCurrentUser();
        if ("GROUP".equals(table) && !message.hasField(creator) && current != null)
        {
            b.setField(creator, String.valueOf(current.getZUID()));
        }
        if ("CAPTCHA".equals(table) && !has(b, "captcha_text"))
        {
            Object level = b.getField(b.getDescriptorForType().findFieldByName("difficulty_level"));
            StringBuilder text = new StringBuilder();
            for (int i = 0, n = ((Number) level).intValue() > 0 ? ((Number) level).intValue() : 6; i < n; i++)
            {
                text.append(CAPTCHA_CHARS.charAt(RANDOM.nextInt(CAPTCHA_CHARS.length())));
            }
            b.setField(b.getDescriptorForType().findFieldByName("captcha_text"), text.toString());
        }
        if ("USERBASEDOMAINTOKEN".equals(table) && !has(b, "base_domain_token") && uri.path.length >= 6)
        {
            byte[] raw = new byte[32];
            RANDOM.nextBytes(raw);
            String bdt = HexFormat.of().formatHex(raw);
            try
            {
                b.setField(b.getDescriptorForType().findFieldByName("base_domain_token"), CodecUtil.sha512Hex(new String[] { uri.path[uri.path.length - 4], bdt }));
            }
            catch (Exception e)
            {
                throw new SQLException(e);
            }
            uri.addAttribute("_bdt", bdt);
        }
        if ("USER".equals(table) && !has(b, "user_status"))
        {
            // a new user is active unless the caller says otherwise
            b.setField(b.getDescriptorForType().findFieldByName("user_status"), 1);
        }
        if ("DIGEST".equals(table) && !has(b, "digest") && newKey(uri))
        {
            // a new digest "<zid>-<random>" is kept (and named by the POSTed URI) encrypted with key "iamsecret"
            byte[] raw = new byte[20];
            RANDOM.nextBytes(raw);
            FieldDescriptor zid = b.getDescriptorForType().findFieldByName("zid");
            try
            {
                b.setField(b.getDescriptorForType().findFieldByName("digest"), com.adventnet.iam.CryptoUtil.encrypt("iamsecret", (b.hasField(zid) ? b.getField(zid) : "0") + "-" + HexFormat.of().formatHex(raw)));
            }
            catch (Exception e)
            {
                throw new SQLException(e);
            }
        }
        fillUserData(uri, table, b, ids);
        return (M) b.build();
    }

    /**
     * What the server makes for a user's records: an auth token's random token and its token_id, an authorized IP's
     * ipid, a recovery code (random, stored encrypted with key "recovery_secret"), an app password's crypt hash, and
     * for an email or mobile POSTed with attribute SEND.VERIFICATION.CODE "true" a verification code of the user, whose
     * id the URI then holds as attribute GET.VCID (with send.mail "true" the code is mailed to the email).
     */
    private static void fillUserData(URI<?, ?> uri, String table, Message.Builder b, Ids ids) throws SQLException
    {
        try
        {
            if ("AUTHTOKEN".equals(table) && !has(b, "token") && newKey(uri))
            {
                byte[] raw = new byte[24];
                RANDOM.nextBytes(raw);
                b.setField(b.getDescriptorForType().findFieldByName("token"), HexFormat.of().formatHex(raw));
            }
            FieldDescriptor id = b.getDescriptorForType().findFieldByName("AUTHTOKEN".equals(table) ? "token_id" : "USERAUTHORIZEDIP".equals(table) ? "ipid" : "-");
            if (id != null && !b.hasField(id))
            {
                b.setField(id, ids.next());
            }
            if ("RECOVERYCODE".equals(table) && !has(b, "recovery_code") && newKey(uri))
            {
                b.setField(b.getDescriptorForType().findFieldByName("recovery_code"), com.adventnet.iam.CryptoUtil.encrypt("recovery_secret",
                        com.zoho.accounts.mail.MailUtil.Generator.RandomCode.generate().substring(0, 12).toLowerCase()));
            }
            FieldDescriptor password = "APPPASSWORD".equals(table) ? b.getDescriptorForType().findFieldByName("password") : null;
            if (password != null && b.hasField(password) && !((String) b.getField(password)).startsWith("$6$"))
            {
                b.setField(password, org.apache.commons.codec.digest.Crypt.crypt(((String) b.getField(password)).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
            }
            if (("USEREMAIL".equals(table) || "USERMOBILE".equals(table)) && "true".equals(String.valueOf(uri.getAttribute("SEND.VERIFICATION.CODE"))))
            {
                String to = String.valueOf(b.getField(b.getDescriptorForType().findFieldByName("USEREMAIL".equals(table) ? "email_id" : "mobile")));
                String code = com.zoho.accounts.mail.MailUtil.Generator.VerificationCode.generate();
                String vcid = com.zoho.accounts.phone.SMS.addVerificationCode(uri.path[2], uri.path[5], to, code);
                if (vcid == null)
                {
                    throw new SQLException("verification code of " + to + " not stored");
                }
                uri.addAttribute("GET.VCID", vcid);
                if ("USEREMAIL".equals(table) && "true".equals(String.valueOf(uri.getAttribute("send.mail"))))
                {
                    com.adventnet.zoho.SendMail.DO(com.zoho.accounts.AccountsConfiguration.ADMIN_EMAIL_ID.toStringValue(), to, "Verification code",
                            "Your verification code is " + code + ".", "UTF-8");
                }
            }
        }
        catch (SQLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new SQLException(e);
        }
    }

    /**
     * What the server sends once an account POSTed with attribute send.mail "true" (one made without a password) is
     * stored: each of its users gets the sign-up confirmation of the primary email, with a link to set a password.
     */
    static void afterPost(URI<?, ?> uri, String table, Message message)
    {
        if (!"ACCOUNT".equals(table) || !"true".equals(String.valueOf(uri.getAttribute("send.mail"))))
        {
            return;
        }
        for (com.zoho.accounts.AccountsProto.Account.User user : ((com.zoho.accounts.AccountsProto.Account) message).getUserList())
        {
            for (com.zoho.accounts.AccountsProto.Account.User.UserEmail email : user.getUserEmailList())
            {
                try
                {
                    if (email.getIsPrimary())
                    {
                        com.adventnet.iam.servlet.Confirmation.SEND(email.getEmailId(), com.adventnet.iam.internal.Util.USERAPI.getUser(email.getEmailId()), null, null,
                                com.adventnet.iam.internal.Util.getIAMServiceName(), com.adventnet.iam.internal.Util.getIAMURL(), true);
                    }
                }
                catch (com.adventnet.iam.IAMException e)
                {
                    java.util.logging.Logger.getLogger(ResourceDefaults.class.getName()).log(java.util.logging.Level.WARNING, "No sign-up mail to " + email.getEmailId(), e);
                }
            }
        }
    }

    /** whether the URI leaves its own key to the store */
    private static boolean newKey(URI<?, ?> uri)
    {
        String key = uri.path[uri.path.length - 1];
        return key == null || key.isEmpty() || Store.ANY.equals(key);
    }

    private static boolean has(Message.Builder b, String field)
    {
        FieldDescriptor f = b.getDescriptorForType().findFieldByName(field);
        return f == null || b.hasField(f);
    }
}
