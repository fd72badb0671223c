package com.zoho.iam2.rest;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.internal.Util;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.DatatypeConverter;
import org.json.JSONObject;

public class CSPersistenceAPIImpl
{
    private static final Logger LOGGER    = Logger.getLogger(CSPersistenceAPIImpl.class.getName());
    
    public static boolean closeTFASession(String ticket, long zuid) throws IAMException
    {
        boolean result = false;

        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);

        if (zaid != null)
        {
            result = RestProtoUtil.DELETE(Accounts.getAuthTokenURI(zaid, zuidstr, ticket));
        }

        return result;
    }
    
    public static boolean generateRecoveryCodes(long zuid) throws IAMException
    {
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        boolean result = false;

        if(zaid != null)
        {
            // The org policy is checked before the old codes are deleted, so a blocked user keeps
            // whatever codes already exist.
            if ("true".equals(Util.getHighPriorityAuthPolicy(zuidstr, "BLOCK_BACKUP_RECOVERY_CODES")))
            {
                LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
                return false;
            }
            
            int limit = Util.getRecoveryCodeLimit();
            // Existing codes are deleted before the new set is posted, so only the latest set
            // remains. If the POST then fails, the user is left with no codes.
            RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid));
            AccountsProto.Account.User.RecoveryCode[] recoveryCodes = new AccountsProto.Account.User.RecoveryCode[limit];
            
            // Each entry is built empty and no code value is set here. The array length alone
            // decides how many codes the POST asks for.
            for(int i=0;i<limit;i++)
            {
                recoveryCodes[i] = AccountsProto.Account.User.RecoveryCode.newBuilder().build();
            }

            RestProtoUtil.POST(Accounts.getRecoveryCodeURI(zaid, zuid), recoveryCodes);
            
            // Failures while updating these properties are only logged. The method still returns
            // true, because the new codes have already been stored.
            try
            {
                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).POSTONPUT(AccountsProto.Account.User.Properties.newBuilder().setPropValue((System.currentTimeMillis())+"").build());
                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_RECOVERY_PREFERENCE")).DELETE();
                Accounts.getPropertiesURI(zaid, zuid, Util.appendIAMPropertyPrefix("TFA_BKPCODES_INFO")).DELETE();
            }
            catch (ResourceException e)
            {
                LOGGER.log(Level.SEVERE, "Error while updating TFA Recovery last modified property for ZUID ::"+zuid, e);
            }
            result = true;
        }

        return result;
    }
    
    public static void deleteTFARecoveryCodes(long zuid) throws IAMException
    {
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);

        if(zaid != null)
        {
            RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid));
        }
    }
    
    public static Map getRecoveryCodes(long zuid) throws IAMException
    {
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        
        // Unlike the other recovery-code methods, the policy is checked before the zaid, so a
        // blocked user gets null even when no zaid is found.
        if ("true".equals(Util.getHighPriorityAuthPolicy(zuidstr, "BLOCK_BACKUP_RECOVERY_CODES")))
        {
            LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
            return null;
        }

        if(zaid != null)
        {
            int limit = Util.getRecoveryCodeLimit();
            // The read is capped at the configured recovery-code limit, the same count
            // generateRecoveryCodes creates.
            AccountsProto.Account.User.RecoveryCode[] recCodes = (AccountsProto.Account.User.RecoveryCode[]) RestProtoUtil.GETS(Accounts.getRecoveryCodeURI(zaid, zuid).getQueryString().setLimit(0,limit).build());

            if(recCodes != null)
            {
                Map codes = new HashMap(2);
                StringBuilder sb = new StringBuilder();;
                long createdTime = -1;
                for (AccountsProto.Account.User.RecoveryCode recCode : recCodes)
                {
                    if(recCode.getRecoveryCode() != null)
                    {
                        try
                        {
                            String code = CryptoUtil.decrypt("recovery_secret", recCode.getRecoveryCode());
                            sb.append(code).append(":");
                            
                            //the created time of the last decrypted code is used as the created time of the whole set
                            createdTime = recCode.getCreatedTime();
                        }
                        catch(Exception ex)
                        {
                            // A code that fails to decrypt is skipped. The rest are still
                            // returned, so the list can be shorter than the limit.
                            LOGGER.log(Level.SEVERE, "Exception while decrypting recovery code :: {0}", new Object[]{ex.getMessage()});
                        }
                    }
                }
                // Codes are joined with ':', for example "a:b:c:". The trailing ':' is removed
                // below, giving "a:b:c".
                String codesList = sb.toString();
                
                // When nothing decrypted, the string is empty and the method returns null. Because
                // of that, CREATED_TIME is never returned as -1.
                if (Util.isValid(codesList))
                {
                    if (codesList.endsWith(":")) 
                    {
                        codesList = codesList.substring(0, codesList.length() - 1);
                    }
                    codes.put("RECOVERY_CODES" , codesList);
                    codes.put("CREATED_TIME", createdTime);
                    return codes;
                }
            }
        }

        return null;
    }
    
    /**
     * Returns false when no zaid is found for the ZUID.
     */
    public static boolean verifyRecoveryCode(String verCode, long zuid) throws IAMException
    {
        boolean result = false;
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);

        if(zaid != null)
        {
            result= verifyRecoveryCode(verCode,zaid,zuidstr);
        }

        return result;
    }

    public static boolean verifyRecoveryCode(String verCode,String zaid,String zuid) throws IAMException
    {
        boolean result = false;

        if(zaid != null && zuid != null)
        {
            if ("true".equals(Util.getHighPriorityAuthPolicy(zuid, "BLOCK_BACKUP_RECOVERY_CODES")))
            {
                LOGGER.log(Level.WARNING, "Recovery codes not allowed in Org Policy");
                return false;
            }
            
            // All stored codes are read and decrypted one by one, because the plain code given by
            // the caller cannot be looked up directly.
            AccountsProto.Account.User.RecoveryCode[] recCodes = (AccountsProto.Account.User.RecoveryCode[]) RestProtoUtil.GETS(Accounts.getRecoveryCodeURI(zaid, zuid));
            if(recCodes != null)
            {
                for (AccountsProto.Account.User.RecoveryCode recCode : recCodes)
                {
                    if(recCode.getRecoveryCode() != null)
                    {
                        try
                        {
                            String code = CryptoUtil.decrypt("recovery_secret", recCode.getRecoveryCode());
                            // A null verCode never matches here, so the method returns false.
                            if(code.equals(verCode))
                            {
                                // A matched code is deleted, which makes each recovery code
                                // single-use. The loop stops at the first match.
                                RestProtoUtil.DELETE(Accounts.getRecoveryCodeURI(zaid, zuid, recCode.getRecoveryCode()));
                                result = true;
                                break;
                            }
                        }
                        catch(Exception ex)
                        {
                            LOGGER.log(Level.SEVERE, "Exception while decrypting recovery code :: {0}", new Object[]{ex.getMessage()});
                        }
                    }
                }
            }
        }

        return result;
    }

    public static boolean updateTFADetails(User user,String tfaTicket,String tfaDetails) throws IAMException
    {
        boolean result =false;
        // A null ticket returns false. Any other ticket returns true once the POST returns without
        // throwing.
        if (tfaTicket == null)
        {
            return result;
        }
        AccountsProto.Account.User.AuthToken.AuthTokenDetails atDetails
                = AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(tfaDetails).build();
        RestProtoUtil.POSTonPUT(Accounts.getAuthTokenDetailsURI(RestProtoUtil.getZAID(user), user.getZUID(), tfaTicket), atDetails);
        result=true;

        return result;
    }
    
    public static boolean verifyAppPassword(User user, String password) throws IAMException
    {
        return Util.AUTHAPI.verifyAppPasswordInternal(user.getZaid(),user.getZUID(),password);
    }
    
    public static String generateAppPassword( User user, String keyLabel,String ipaddress ) throws IAMException
    {
        try
        {
            String password = null;
            AccountsProto.Account.User.AppPassword p = null;
            if( user == null )
            {
                return password;
            }
            // The limit check runs before the duplicate-label check. A user already at the limit
            // gets TFA103 even when the label is a duplicate.
            if( Accounts.getAppPasswordURI( RestProtoUtil.getZAID(user),user.getZUID() ).COUNT() >= Util.getAppPasswordsLimit() )
            {
                throw new IAMException( IAMException.IAMErrorCode.TFA103 );
            }
            // An app password with the same key label makes this fail with TFA101, so labels stay
            // unique per user.
            p = (AccountsProto.Account.User.AppPassword) RestProtoUtil.GET(Accounts.getAppPasswordURI( RestProtoUtil.getZAID(user),user.getZUID() ).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.APPPASSWORD.KEY_LABEL, keyLabel)).build());
            if( p != null )
            {
                throw new IAMException( IAMException.IAMErrorCode.TFA101 );
            }
            password = MailUtil.Generator.AppPassword.generate();
            p = AccountsProto.Account.User.AppPassword.newBuilder().setPassword( password).setKeyLabel( keyLabel ).setIpAddress( ipaddress ).build();
            RestProtoUtil.POST(Accounts.getAppPasswordURI( RestProtoUtil.getZAID(user),user.getZUID() ), p);
            
            // The plain password is returned only here. Only the built proto is posted, and the
            // plain value is not kept anywhere else in this class.
            return password;
        }
        catch (ResourceException e)
        {
            if ( (Object) e instanceof IAMException )
            {
                throw (IAMException) (Object) e;
            }
            LOGGER.log( Level.WARNING, "Exception in generateAppPassword:: ",e);
        }

        return null;
    }
    
    /**
     * Returns null when the read yields null. Otherwise it returns a list that may be empty,
     * because entries without a valid key label are skipped.
     */
    public static List<Map> getAppPasswords(long zuid) throws IAMException
    {
        String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        
        AccountsProto.Account.User.AppPassword[] passwords = (AccountsProto.Account.User.AppPassword[]) RestProtoUtil.GETS(Accounts.getAppPasswordURI(zaid, zuid));
        if( passwords != null)
        {
            List<Map> labels = new ArrayList();
            for(AccountsProto.Account.User.AppPassword val : passwords)
            {
                Map map = new HashMap(4);
                if( Util.isValid(val.getKeyLabel()) )
                {
                    map.put( "label", val.getKeyLabel() );
                    map.put( "passwordid", val.getPasswordId() );
                    
                    // Private IP addresses are replaced with a fixed mask before being put into
                    // the map.
                    if(IAMUtil.isPrivateIP(val.getIpAddress()))
                    {
                    	map.put("generated_ip","******");
                    }
                    else
                    {
                    	map.put("generated_ip",val.getIpAddress());
                    }
                    map.put("generated_time",val.getCreatedTime());
                    labels.add( map );
                }
            }
            return labels;
        }
        return null;
    }
    
    public static boolean deleteAppPassword( User user, String pwdId ) throws IAMException
    {
        if( user == null || !Util.isValid(pwdId) )
        {
            return false;
        }
        
        return RestProtoUtil.DELETE(Accounts.getAppPasswordURI( RestProtoUtil.getZAID(user),user.getZUID(), pwdId ));
    }
    
    public static boolean deleteAppPasswords( User user ) throws IAMException
    {
        if( user == null )
        {
            return false;
        }
        
        return RestProtoUtil.DELETE(Accounts.getAppPasswordURI( RestProtoUtil.getZAID(user),user.getZUID() ));
    } 
    
    /**
     * The new key is encrypted with "recovery_secret" before it is stored. It is saved as neither
     * verified nor primary.
     */
    public static String generateSecretKey( HttpServletRequest req, User user ) throws Exception
    {
        String token = null;
        
        String key = MailUtil.Generator.SecretKey.generate();
        String encryptedKey = CryptoUtil.encrypt("recovery_secret",key);
        
        token = generateSecretKey(req, user , encryptedKey , false , false);
        return token;
    }
    
    public static String generateSecretKey( HttpServletRequest req, User user, String encryptedKey, boolean isVerified, boolean isPrimary ) throws Exception
    {
        String result = null;
        
        if( user == null )
        {
            return result;
        }
        
        String hMacAlgo = (String)AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
        int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue();
        int codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
        
        // The label is the configured label, a ':' and the primary email. The QR code methods take
        // the issuer from the text before the first ':'.
        String label = AccountsConfiguration.TFA_GAUTH_SECRETKEY_LABEL.getValue() + ":" + user.getPrimaryEmail();

        String smartPhone = Util.getI18NMsg(req, "IAM.TFA.SMART_PHONE");
        
        AccountsProto.Account.User.UserSecretKey usk = AccountsProto.Account.User.UserSecretKey.newBuilder()
                .setKeyLabel(label).setSecretKey(encryptedKey).setType(smartPhone).setTimePeriod(timePeriod)
                .setHmacAlgorithm(hMacAlgo).setCodeSize(codeSize).setIsVerified(isVerified).setIsPrimary(isPrimary).build();
        // The token is the resource instance of the created key. generateQRBarCode later uses it,
        // decrypted from the GAUTH_TICKET cookie, to fetch this key.
        String token = RestProtoUtil.POST(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID()), usk).getResourceInstance();
        
        // The result is JSON holding the decrypted secret key and the token, for example
        // {"secretkey":"...","token":"..."}.
        JSONObject jsobj = new JSONObject();
        String key = CryptoUtil.decrypt("recovery_secret",encryptedKey );
        jsobj.put("secretkey", key);
        jsobj.put("token", token);
        result = jsobj.toString();
        return result;
    }
    
    public static boolean hasVerifiedSecretKey(User user){
    	try{
    		if( user == null )
            {
                return false;
            }
    		// Only a key that is both primary and verified counts. A ResourceException is logged
    		// and treated as false.
    		AccountsProto.Account.User.UserSecretKey usk = Accounts.getUserSecretKeyURI( user.getZaid(), user.getZUID() )
					.getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERSECRETKEY.IS_PRIMARY, true).and
							(new Criteria( Accounts.RESOURCE.USERSECRETKEY.IS_VERIFIED, true ))).build().GET();
    		if( usk == null )
            {
                return false;
            }
    	} catch (ResourceException ex){
    		LOGGER.log( Level.WARNING, "Exception in hasValidSecretKey:: ",ex);
    		return false;
    	}
    	return true;
    }
    
    public static boolean deleteUserSecretKey( User user ) throws IAMException
    {
    	// The URI carries no key id, unlike the single-key lookup in generateQRBarCode.
    	boolean deleted = RestProtoUtil.DELETE(Accounts.getUserSecretKeyURI( RestProtoUtil.getZAID(user),user.getZUID() ));
    	return deleted;
    }

    public static boolean changeTFAPreference(long ZUID, int user_tfa_status, int tfa_pref_option) throws IAMException {

        String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
        
        if(zaid == null){
            return false;
        }

        AccountsProto.Account.User.Preference.Builder userpref =
                AccountsProto.Account.User.Preference.newBuilder().setUserTfaStatus(user_tfa_status);
        
        // if tfa_pref_option == -1 then don't update preference
        if(tfa_pref_option != -1){
            userpref.setTfaPrefOption(tfa_pref_option);
        }

        RestProtoUtil.POSTonPUT(Accounts.getPreferenceURI(zaid, ZUID), userpref.build());

        return true;
    }
    
    public static String getUserSecretKeyType( User user ) throws IAMException
    {
        AccountsProto.Account.User.UserSecretKey p = (AccountsProto.Account.User.UserSecretKey)RestProtoUtil.GET(Accounts.getUserSecretKeyURI( RestProtoUtil.getZAID(user),user.getZUID() ));
        if( p != null )
        {
            return p.getType();
        }
            return null;
    }
    
    public static void generateQRBarCode(HttpServletRequest request,HttpServletResponse response, User user) throws IAMException
    {
        try
        {
            // The cookie holds the encrypted token returned by generateSecretKey. Its decrypted
            // value is the key id used in the lookup below.
            String temptkt = IAMUtil.getCookie(request, "GAUTH_TICKET");

            String encryptedCookie = null;
                try
                {
                    encryptedCookie = temptkt != null ? CryptoUtil.decrypt("iamsecret", temptkt) : null;
                }
                catch (Exception ex)
                {
                    // A cookie that fails to decrypt is removed through both overloads. The method
                    // then returns without writing any body.
                    LOGGER.log(Level.WARNING, "Exception while descrypting cookie :: ", ex);
                    IAMUtil.removeCookie(request, response, "GAUTH_TICKET");
                    IAMUtil.removeCookie(response, "GAUTH_TICKET");
                    return;
                }

                if (encryptedCookie != null && user != null)
                {
                    AccountsProto.Account.User.UserSecretKey usk = (AccountsProto.Account.User.UserSecretKey) RestProtoUtil.GET(Accounts.getUserSecretKeyURI(RestProtoUtil.getZAID(user), user.getZUID(), encryptedCookie));
                    if (usk != null)
                    {
                        String uriFormat = "otpauth://totp/%s?secret=%s&period=%s&digits=%s&algorithm=%s&issuer=%s";
                        String encrypetedKey = usk.getSecretKey();
                        String secretKey = CryptoUtil.decrypt("recovery_secret", encrypetedKey);
                        // The issuer is the label text before the first ':'. For a label "L:m" the
                        // issuer is "L". If the configured label itself contains ':', only its
                        // first part is used.
                        String frmStr = String.format(uriFormat, usk.getKeyLabel(), secretKey, usk.getTimePeriod(), usk.getCodeSize(), usk.getHmacAlgorithm(), usk.getKeyLabel().split(":")[0]);
                        
                        CSPersistenceAPIImpl.generateQrForCode(response, frmStr);
                        return;
                    }
                }
                // "error" is written when there is no cookie, no user, or no key for that id.
                response.getWriter().print("error");
        }
        catch(Exception ex)
        {
            // IAMException passes through unchanged. Any other failure is logged and reported as
            // Z101.
            if (ex instanceof IAMException)
            {
                throw (IAMException)ex;
            }
            LOGGER.log(Level.WARNING, "Exception in generating barcode :: " , ex);
                throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }
        
    /**
     * Builds the same otpauth URI as generateQRBarCode, but from current configuration and a plain
     * secret supplied by the caller. It returns a Base64 PNG at 100x100 instead of writing
     * 200x200.
     */
    public static String generateTOTPQR( User user, String secretKey ) throws Exception 
    {
        
        String uriFormat = "otpauth://totp/%s?secret=%s&period=%s&digits=%s&algorithm=%s&issuer=%s";
        String hMacAlgo = (String)AccountsConfiguration.TFA_TOTP_HMACALGO.getValue();
        int timePeriod = AccountsConfiguration.TFA_TOTP_TIME_PERIOD.toIntValue();
        int codeSize = AccountsConfiguration.TFA_TOTP_CODE_SIZE.toIntValue();
        
        String label = AccountsConfiguration.TFA_GAUTH_SECRETKEY_LABEL.getValue() + ":" + user.getPrimaryEmail();
		String code = String.format(uriFormat, label , secretKey, timePeriod, codeSize, hMacAlgo, label.split(":")[0]);
        
        int h=100, w=100;
        Writer qrcode = new QRCodeWriter();
        BitMatrix matrix = qrcode.encode(code, BarcodeFormat.QR_CODE, w, h);
        BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, "png", baos);
        baos.flush();
        byte[] imageInByteArray = baos.toByteArray();
        baos.close();
        String b64 = DatatypeConverter.printBase64Binary(imageInByteArray);
        return b64;
    }
    
    /**
     * The PNG is written straight to the response stream, so nothing else may have been written to
     * the response body first.
     */
    public static void generateQrForCode(HttpServletResponse response, String code) throws IAMException
    {
        try
        {
            int h = 200, w = 200;
            Writer qrcode = new QRCodeWriter();
            BitMatrix matrix = qrcode.encode(code, BarcodeFormat.QR_CODE, w, h);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
            ImageIO.write(bufferedImage, "PNG", response.getOutputStream());
        }
        catch(Exception ex)
        {
                if (ex instanceof IAMException)
                {
                    throw (IAMException)ex;
            }
            LOGGER.log(Level.WARNING, "Exception in generating barcode :: " , ex);
                throw new IAMException(IAMException.IAMErrorCode.Z101);
            }
    }
    
    /**
     * Same 200x200 encoding as generateQrForCode, but the image is returned instead of being
     * written to a response.
     */
    public static BufferedImage getQrForCode(String code) throws IAMException
    {
        try
        {
            int h = 200, w = 200;
            Writer qrcode = new QRCodeWriter();
            BitMatrix matrix = qrcode.encode(code, BarcodeFormat.QR_CODE, w, h);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(matrix);
            return bufferedImage;
        }
        catch (Exception ex)
        {
            if (ex instanceof IAMException)
            {
                throw (IAMException) ex;
            }
            LOGGER.log(Level.WARNING, "Exception in generating barcode :: ", ex);
            throw new IAMException(IAMException.IAMErrorCode.Z101);
        }
    }
}
