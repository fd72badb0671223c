package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.User;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.internal.PhoneUtil;
import com.adventnet.iam.internal.TFAServlet;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONObject;

/**
 * Static helpers that read and write user mobile numbers, verification codes, TFA tickets and
 * devices through the Accounts resource URIs.
 */
public class CSPersistenceAPIImpl {

    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

    public static boolean updateUserMobile(User user, String countryCode, String mobile, int verifyType, int userMobileMode, AccountsInternalConst.MobileSMSUseCase mobileSMSUsecase) throws IAMException{
        try {
            // A verifyType of 2 selects a voice call; any other value means SMS.
            SMS.SMSType smsType = verifyType == 2 ? SMS.SMSType.verification_call : SMS.SMSType.verification_sms;
            UserPhone userPhone = getUserPhone(user.getZUID(), mobile);
            AccountsProto.Account.User.UserMobile.Builder mob = AccountsProto.Account.User.UserMobile.newBuilder().setCountryCode(countryCode).setMobile(mobile).setVerifyType(smsType.getIntegerValue()).setMode(userMobileMode);
            Accounts.UserMobileURI muri =  Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(),mobile);
            if(userPhone == null){

                // Signup and blockunconfirmed updates skip the per-number cap. Every other use
                // case fails with U129 once this ISD code plus number is already mapped
                // MOBILE_MAP_COUNT_LIMIT times or more.
                if(mobileSMSUsecase != AccountsInternalConst.MobileSMSUseCase.signup_update && mobileSMSUsecase != AccountsInternalConst.MobileSMSUseCase.blockunconfirmed_update){
                    SystemResourceProto.MobileCount mc = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode)+"", mobile)).GET();
                    if(mc != null && mc.getCount() >= IAMUtil.getInt((String) AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue())){
                        throw new IAMException(IAMException.IAMErrorCode.U129);
                    }
                }
                // A new number is stored unverified and non-primary, and no verification message
                // is sent in this branch.
                RestProtoUtil.POST(muri, mob.setIsPrimary(false).setIsVerified(false).build());
            }
            else {
                String verCode = null;
                if (userPhone.getModifiedTime() != 0) {
                    // A stored code is reused only while the number was last modified within
                    // TMP_TOKEN_VALIDTY minutes. If it was never modified, its creation time is
                    // used instead. Minutes become milliseconds here: a setting of 30 gives
                    // 30*60*1000 = 1,800,000 ms.
                    if (System.currentTimeMillis() - userPhone.getModifiedTime() <= AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000) {
                        AccountsProto.Account.User.UserMobile usermobile = muri.GET();
                        verCode = usermobile != null ? usermobile.getVerificationCode() : null;
                    }
                } else if (userPhone.getCreatedTime() != 0) {
                    if (System.currentTimeMillis() - userPhone.getCreatedTime() <= AccountsConfiguration.TMP_TOKEN_VALIDTY.toIntValue() * 60 * 1000) {
                        AccountsProto.Account.User.UserMobile usermobile = muri.GET();
                        verCode = usermobile != null ? usermobile.getVerificationCode() : null;
                    }
                }
                // "0" marks a code that has already been consumed, because verifyUserMobile writes
                // "0" after a match. Such a code, or one that is not valid, is replaced by a
                // freshly generated code. Otherwise the pending code is resent, so an SMS sent
                // earlier still works.
                verCode = Util.isValid(verCode) && !"0".equals(verCode) ? verCode : MailUtil.Generator.VerificationCode.generate();
                RestProtoUtil.PUT(muri, mob.setVerificationCode(verCode).build());
                SMS.sendUserPhoneVerification(RestProtoUtil.getZAID(user), String.valueOf(user.getZUID()), mobile, verCode, smsType.getIntegerValue(), countryCode, user.getLanguage(), null, null, mobileSMSUsecase);
            }
            return true;
        }
        catch (ResourceException ex) { com.zoho.accounts.internal.util.Util.throwIAMException(ex); }
        return false;
    }

    public static boolean sendVerificationCode(HttpServletRequest request, User user, AccountsProto.Account.User.UserMobile um) throws Exception{
        if (um != null) {
            String mobileNo = um.getMobile();
            String countryCode = um.getCountryCode();
            String oldVcid = null;
            String vcid = null;
            AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetail = getUserTokenPairDetails(user);
            if (tokenPairDetail != null && tokenPairDetail.hasDetails()) {
                String details = tokenPairDetail.getDetails();
                JSONObject json = new JSONObject(details);
                // Token-pair details hold a JSON object that maps each mobile number to a
                // verification-code id.
                oldVcid = json.optString(mobileNo);
            }
            AccountsProto.Account.User.UserVerificationCode vcode = null;
            if (Util.isValid(oldVcid)) {
                // An earlier id is reused only while its code is still valid. Otherwise a new code
                // is stored and its new id is recorded.
                vcode = Util.getValidUserVerificationCode(user.getZaid(),  user.getZUID()+"",oldVcid);
            }
            String verCode;
            if (vcode == null) {
                verCode = MailUtil.Generator.VerificationCode.generate();
                vcid = SMS.addVerificationCode(user.getZaid(), String.valueOf(user.getZUID()), mobileNo, verCode);
            }
            else {
                verCode = vcode.getVerificationCode();
                vcid = oldVcid;
            }
            SMS.sendUserPhoneVerification( user.getZaid() , String.valueOf(user.getZUID()), mobileNo, verCode, SMS.SMSType.sms.getIntegerValue(),countryCode,user.getLanguage(), null, null, AccountsInternalConst.MobileSMSUseCase.recovery);
            // The id map is rewritten only when the id changed. It is replaced by an object
            // holding only this number's entry.
            if (!vcid.equals(oldVcid)) {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put(mobileNo, vcid);
                if (tokenPairDetail != null) {
                    updateUserTokenPairDetails(user, jsonObj.toString());
                }
                else {
                    generateUserTokenPairDetails(user, jsonObj.toString());
                }
            }
            return true;
        }
        return false;
    }

    public static boolean verifyUserMobileForTFA(User user, String code, String mobile) throws IAMException{
        // The TFA recovery timestamp is written only after a successful code check. A failure to
        // write it is logged and does not change the true result.
        if(verifyUserMobile(user, code, mobile, false)) {
            try {
                Accounts.getPropertiesURI(user.getZaid(), user.getZUID(), Util.appendIAMPropertyPrefix("TFA_RECOVERY_LAST_UPDATED_TIME")).POSTONPUT(AccountsProto.Account.User.Properties.newBuilder().setPropValue(System.currentTimeMillis()+"").build());
            }
            catch (ResourceException ex) {
                LOGGER.log(Level.SEVERE, "Error while updating TFA Recovery last modified property for ZUID ::"+user.getZUID(), ex);
            }
            return true;
        }
        return false;
    }

    public static boolean setAsTFANumber(User user, String mobileNo) throws IAMException, ResourceException{
        AccountsProto.Account.User.UserMobile um = RestProtoUtil.GET( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobileNo));
        // Only a stored, verified number can become the TFA number. It is made primary before the
        // TFA preference switches to SMS.
        if(um == null || !um.getIsVerified()) return false;
        changePrimaryUserMobile(user, mobileNo);
        changeTFAPreference(user.getZUID(), 1, AccountsConstants.TFAPrefOption.ENABLE_TFA_SMS);
        return true;
    }

    public static boolean verifyUserMobile(User user, String code, String mobile) throws IAMException{
        return verifyUserMobile(user, code, mobile, true);
    }

    public static boolean verifyUserMobile(User user, String code, String mobile, boolean makeVerified) throws IAMException{
        AccountsProto.Account.User.UserMobile um = RestProtoUtil.GET( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile));
        // "0" means no code is pending, so a submitted "0" never verifies a number.
        if(um != null && !um.getVerificationCode().equals("0") && um.getVerificationCode().equals(code)) {
            boolean primary = um.getIsPrimary();
            // If the user has no other verified number, this one becomes primary regardless of its
            // own stored flag.
            if(RestProtoUtil.COUNT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID()).getQueryString()
                    .setCriteria(new Criteria(Accounts.RESOURCE.USERMOBILE.IS_VERIFIED, true)
                            .and(new Criteria(Accounts.RESOURCE.USERMOBILE.MOBILE, Criteria.Comparator.NOT_EQUALS, um.getMobile())))
                    .build()) == 0){
                primary = true;//this is the first verified number so make it primary
            }
            // The code is reset to "0" so the same code cannot verify twice. With makeVerified
            // false, the code is consumed but the number stays unverified.
            RestProtoUtil.PUT( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile), AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(primary).setIsVerified(makeVerified).setVerificationCode("0").build());

            return true;
        }
        return false;
    }

    public static boolean changePrimaryMobile(User user, String mobile) throws IAMException, ResourceException{

        AccountsProto.Account.User.UserMobile um = RestProtoUtil.GET( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile));
        if(um == null || ! um.getIsVerified()) return false;
        // Only verified numbers are visited. The target becomes the primary TFA number, and any
        // other primary number loses its primary flag.
        List<UserPhone> userPhoneNumbers = ProtoToZliteUtil.toUserPhoneNumbers(PhoneUtil.getUserVerifiedNumbers(user));
        if(userPhoneNumbers!=null) {
            for (UserPhone userPhone : userPhoneNumbers) {
                if(userPhone.getPhoneNumber().equals(mobile)){
                    RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), userPhone.getPhoneNumber()), AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(true).setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).build());
                }
                else if (!userPhone.getPhoneNumber().equals(mobile) && userPhone.isPrimary()) {
                    RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), userPhone.getPhoneNumber()), AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(false).build());
                }
            }
        }
        return true;
    }

    public static void changeTFAPrimaryMobile(User user, String mobile, String countryCode) throws IAMException, ResourceException{
        if(Util.isValid(mobile) && Util.isValid(countryCode)) {
            AccountsProto.Account.User.UserMobile tfaNumber = PhoneUtil.getUserTFANumber(user);
            // This is a no-op when the number is already the TFA number. The new number is stored
            // directly as verified, primary and in TFA mode, with no pending code and no SMS. The
            // old TFA number is demoted only after that POST.
            if (Util.isValid(tfaNumber) && mobile.equals(tfaNumber.getMobile())) return;
            AccountsProto.Account.User.UserMobile.Builder mob = AccountsProto.Account.User.UserMobile.newBuilder().setCountryCode(countryCode).setMobile(mobile).setVerifyType(SMS.SMSType.verification_sms.getIntegerValue()).setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).setIsPrimary(true).setIsVerified(true).setVerificationCode("0");

            Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), mobile).POST(mob.build());
            if (Util.isValid(tfaNumber)) {
                RestProtoUtil.PUT(Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), tfaNumber.getMobile()), AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(false).build());
            }
        }
    }

    public static boolean deleteUserMobile(User user, String mobile) throws IAMException{
        return RestProtoUtil.DELETE(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile));
    }

    public static boolean resendUserMobileVerification(User user, String phoneNo, AccountsInternalConst.MobileSMSUseCase usecase) throws IAMException{
        try {
            AccountsProto.Account.User.UserMobile um = RestProtoUtil.GET( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), phoneNo));
            if (um == null) return false;
            // A pending code is resent unchanged, and "0" is replaced by a new code. The code is
            // stored before sending so the message matches the stored value.
            String verifyCode = um.getVerificationCode().equals("0") ? MailUtil.Generator.VerificationCode.generate() : um.getVerificationCode();
            AccountsProto.Account.User.UserMobile newUm = AccountsProto.Account.User.UserMobile.newBuilder().setVerificationCode(verifyCode).build();
            RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), phoneNo), newUm);

            // Numbers registered for voice verification always use tfa_setup_resend_call,
            // overriding the caller's use case.
            if(um.getVerifyType() == SMS.SMSType.verification_call.getIntegerValue()){
                usecase = AccountsInternalConst.MobileSMSUseCase.tfa_setup_resend_call;
            }
            SMS.sendUserPhoneVerification(RestProtoUtil.getZAID(user), um.getParent().getZuid(), phoneNo, verifyCode, um.getVerifyType(), um.getCountryCode(), user.getLanguage(), null, null, usecase);
            return true;
        }
        catch (ResourceException ex) { com.zoho.accounts.internal.util.Util.throwIAMException(ex); }
        return false;
    }

    public static boolean changePrimaryUserMobile(User user, String mobile) throws IAMException, ResourceException{
        AccountsProto.Account.User.UserMobile primary = PhoneUtil.getUserTFANumber(user);//tfa number is primary
        // Returns true without writing when the number is already the primary TFA number.
        if(primary != null && primary.getIsPrimary() && primary.getMobile().equals(mobile)) return true;
        if(primary != null) {
            AccountsProto.Account.User.UserMobile.Builder usermobileBuilder = AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(false);
            // When TFA is enabled, the demoted number keeps TFA_NUMBER mode; otherwise it becomes
            // RECOVERY_NUMBER.
            if (Util.isTFAEnabled(user)) {
                usermobileBuilder.setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).setIsPrimary(false);
            } else {
                usermobileBuilder.setMode(AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue());
            }
            RestProtoUtil.PUT(Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), primary.getMobile()), usermobileBuilder.build());
        }
        RestProtoUtil.PUT( Accounts.getUserMobileURI(RestProtoUtil.getZAID(user), user.getZUID(), mobile), AccountsProto.Account.User.UserMobile.newBuilder().setIsPrimary(true).setMode(AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue()).build());// make this mobile tfa
        return true;
    }

    public static String sendTFACode(long zuid, String mobileNo, String oldVcid, int prefOption, AccountsInternalConst.MobileSMSUseCase usecase) throws IAMException{
        try {
            User user = Util.USERAPI.getUser(zuid);
            // TFA100 is thrown before any code is sent when the user has TFA disabled.
            if(!Util.isTFAEnabled(user)){
                throw new IAMException(IAMException.IAMErrorCode.TFA100);
            }
            // A prefOption equal to verification_sms sends an SMS; any other value places a call.
            return prefOption ==  SMS.SMSType.verification_sms.getIntegerValue() ? SMS.sendVerificationCodeSMS(String.valueOf(zuid), mobileNo, oldVcid, usecase) : SMS.sendVerificationCodeCALL(String.valueOf(zuid), mobileNo, oldVcid, usecase);
        }
        catch (ResourceException ex) { com.zoho.accounts.internal.util.Util.throwIAMException(ex); }
        return null;
    }

    public static boolean validateVerificationCode(long zuid, String code, String vcid) throws IAMException {
        try {
            final String zuidStr = String.valueOf(zuid);
            return SMS.validateCode(zuidStr, code, vcid);
        }
        catch (ResourceException ex) { com.zoho.accounts.internal.util.Util.throwIAMException(ex); }
        return false;
    }

    public static boolean deleteVerificationCode(User user, String vcid) throws IAMException {
        return RestProtoUtil.DELETE(Accounts.getUserVerificationCodeURI(RestProtoUtil.getZAID(user), user.getZUID(), vcid));
    }

    public static boolean validateTFATicket(User user, String ticket) throws IAMException{
        return validateTFATicket(user, ticket, false, null);
    }

    public static boolean validateTFATicket(User user, String ticket, boolean setCookie, HttpServletResponse response) throws IAMException{
        if(ticket != null){
            // Only non-one-time tfaticket tokens match. A null ticket returns false without a
            // lookup.
            AccountsProto.Account.User.AuthToken at = RestProtoUtil.GET(Accounts.getAuthTokenURI(RestProtoUtil.getZAID(user), user.getZUID(), ticket).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket).and(new Criteria(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false))).build());
            if(at != null) {
                // Validity is in seconds and falls back to the TFAServlet default when the token
                // has none. For example, 300 s gives 300,000 ms, so a ticket created 200 s ago is
                // still valid.
                boolean isValid = (System.currentTimeMillis() - at.getCreatedTime())  <= ((at.hasValidityPeriod() ? at.getValidityPeriod() : TFAServlet.getTFATicketValidity())*1000L); // If the currentTime exceed  tfaTicketValidity it will return false
                if(isValid) {
                    if (setCookie) {
                        // The cookie's max age is the remaining lifetime in seconds, for example
                        // 300 - 200 = 100. The response must be non-null when setCookie is true.
                        IAMUtil.addCookie(response, Util.getTFACookieName(user.getZUID()), ticket, null, (int) ((at.hasValidityPeriod() ? at.getValidityPeriod() : TFAServlet.getTFATicketValidity()) - ((System.currentTimeMillis() - at.getCreatedTime()) / 1000L)), true, true, true);
                    }
                    return true;
                }
                else{
                    LOGGER.log(Level.FINE, "@@@@@TFA ticket gets invalidated. tokenid :: {0}, isValidTicket :: {1}",new Object[]{at.getTokenId(),isValid});
                    // An expired ticket is deleted as soon as it is checked, so later lookups miss
                    // it.
                    RestProtoUtil.DELETE(Accounts.getAuthTokenURI(at.getParent().getZaid(), at.getParent().getZuid(), at.getToken()));
                }
            }
        }
        return false;
    }

    public static AccountsProto.Account.User.UserDevice[] getUserDevices(long zuid) throws IAMException {
        final String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        if(zaid != null){
            AccountsProto.Account.User.UserDevice[] uds = RestProtoUtil.GETS(Accounts.getUserDeviceURI(zaid, zuid));
            // An empty device list is returned as null, so callers need to check only for null.
            return uds != null && uds.length > 0 ? uds : null;
        }
        return null;
    }

    public static UserPhone getUserPhone(long zuid, String phoneNo) throws IAMException {
        final String zuidstr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidstr);
        // A zuid that maps to no zaid yields null rather than an exception.
        if(zaid != null) {
            return ProtoToZliteUtil.toUserPhoneNumber(RestProtoUtil.GET(Accounts.getUserMobileURI(zaid, zuid, phoneNo)));
        }
        return null;
    }

    public static List<UserSession> getUserTFASession(final long zuid) throws IAMException{
        final String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid != null) {
            return ProtoToZliteUtil.toUserSessions(RestProtoUtil.GETS(Accounts.getAuthTokenURI(zaid, zuid).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket.name()).and(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)).build()));
        }
        return null;
    }

    public static boolean closeAllTFASessions(final long zuid) throws IAMException{
        final String zuidStr = String.valueOf(zuid);
        String zaid = RestProtoUtil.getZAIDFromZUID(zuidStr);
        if(zaid != null) {
            // Deletes every non-one-time TFA ticket of the user. Returns false when the zuid maps
            // to no zaid.
            return RestProtoUtil.DELETE(Accounts.getAuthTokenURI(zaid, zuidStr).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.AUTHTOKEN.TOKEN_TYPE, AccountsConstants.TokenType.tfaticket.name()).and(Accounts.RESOURCE.AUTHTOKEN.IS_ONE_TIME_TOKEN, false)).build());
        }
        return false;
    }

}
