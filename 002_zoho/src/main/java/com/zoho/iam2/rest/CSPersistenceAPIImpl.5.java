package com.zoho.iam2.rest;

import com.adventnet.iam.CryptoUtil;
import com.adventnet.iam.EnterpriseDomain;
import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.TicketManager;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserPhone;
import com.adventnet.iam.internal.TFAServlet;
import com.adventnet.iam.internal.Util;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.SystemResource;
import com.zoho.accounts.SystemResourceProto;
import com.zoho.accounts.agent.AuthUtil;
import com.zoho.accounts.handler.GeoDCHandler;
import com.zoho.accounts.internal.util.AccountsInternalConst;
import com.zoho.accounts.mail.MailUtil;
import com.zoho.accounts.phone.SMS;
import com.zoho.accounts.phone.SMSUtil;
import com.zoho.resource.AuthHeader;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class CSPersistenceAPIImpl
{
    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());

    private static void handleClientAccountForgotPassword(HttpServletResponse response, String emailId, AccountsProto.Account clientAccount, String acpsecret)
    {
        try
        {
            if(!IAMUtil.isValidEmailId(emailId))
            {
                sendError("Invalid EmailId", response);
                return;
            }
            
            AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(), "_@DOUBLE_SLASH@", emailId)
                                          .GET();
            if(userEmail == null)
            {
                sendError("Client EmailAddress already does not exists", response);
                return;
            }
            
            JSONObject json = new JSONObject();
            json.put(AccountsConstants.DigestParams.ZUID.dbValue(), userEmail.getParent().getZuid());
            String currentTime = System.currentTimeMillis()+"";
            json.put("Generated_Time", currentTime);
            String argsData = json.toString();
            long digestExpiry = System.currentTimeMillis() + (Util.getPasswordDigestExpiryHours()*60*60*1000);
            
            Accounts.DigestURI digestUri = Accounts.getDigestURI("system")
														.POST(AccountsProto.Account.Digest.newBuilder()
																	.setZid(userEmail.getParent().getZuid())
																	.setServiceUrl("")
																	.setExpiryTime(digestExpiry)
																	.setDigestType(AccountsConstants.DigestType.RESET_PASSWORD.dbValue())
																	.setArgsData(argsData)
																	.build());
			String digest = digestUri.getResourceInstance(); 
            digest = CryptoUtil.decrypt("iamsecret", digest);

            Map m = new HashMap();
            m.put("result", "success");
            m.put("digest", digest);
            sendResult(m, response);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e, response);
        }
    }
    
    private static void handleClientAccountChangePassword(HttpServletRequest request, HttpServletResponse response, String digest, String password, AccountsProto.Account clientAccount, EnterpriseDomain etrDomain)
    {
        try
        {
            if(!Util.isValid(digest))
            {
                sendError("Invalid URL. Please try again later", response);
                return;
            }
            if(!Util.isValid(password))
            {
                sendError("Invalid Password", response);
                return;
            }
            AccountsProto.Account.User user = null;
            AccountsProto.Account.Digest accDigest = com.zoho.accounts.internal.util.Util.getDigest(digest, new Criteria(Accounts.RESOURCE.DIGEST.DIGEST_TYPE, AccountsConstants.DigestType.RESET_PASSWORD.dbValue()));
			if(accDigest != null)
			{
				try 
        		{ 
        			if(!Util.isValid(accDigest.getZid()))
    				{
    					sendError("Invalid URL. Please try again later", response);
    					LOGGER.log(Level.WARNING, "Invalid Enteries found in ssop.zp ");
    					return;
    				}
        			if(accDigest.getExpiryTime() <= System.currentTimeMillis())
    				{
    					sendError("Invalid URL. Please try again later", response);
    					return;
    				}
    				long zuid = Long.parseLong(accDigest.getZid());
    				user = (AccountsProto.Account.User) Accounts.getUserURI(clientAccount.getZaid(), zuid)
    									   .addSubResource(Accounts.RESOURCE.SECURITYQA.table())
    									   .GET();
				}
        		catch(Exception ex)
        		{
        			LOGGER.log(Level.INFO, null, ex);
        		}
			}
            
            // Only an active user (status 1) may change the password
            if(user == null || (user.getUserStatus() != 1))
            {
                sendError("No such user", response);
                return;
            }

            if(!(password.length() >= Util.getUserPasswordDefaultMinLength(user.getZuid()+"") && password.length() <= Util.getUserPasswordDefaultMaxLength(user.getZuid()+"")))
            {
                sendError("Password length should be " + Util.getUserPasswordDefaultMinLength(user.getZuid()+"") + " to " + Util.getUserPasswordDefaultMaxLength(user.getZuid()+"") + " characters", response);
                return;
            }
            String answer = request.getParameter("answer");
            List<AccountsProto.Account.User.SecurityQA> userSecurityQA = user.getSecurityQAList();
          
            if(user.getSecurityQACount()>0 && userSecurityQA.get(0).getAnswer() != null && (!userSecurityQA.get(0).getAnswer().equals(answer)))
            {
                sendError("Invalid Answer", response);
                return;
            }
            
            AccountsProto.Account.User.Password p = AccountsProto.Account.User.Password.newBuilder()
            									.setPassword(password)
            									.setIsOneTimePassword(false)
            									.build();
            Accounts.getPasswordURI(clientAccount.getZaid(), user.getZuid())
						.PUT(p);
            sendSuccessResponse(response);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e, response);
        }
    }
    
    public static void handleAccountSignIn(HttpServletRequest request, HttpServletResponse response, String emailId, String password, AccountsProto.Account clientAccount, String acpsecret, String serviceName, String domain, boolean client, boolean fromCentralDesktop)
    {
        try
        {
            AuthHeader ah = new AuthHeader();
            if(acpsecret != null)
        	{
        		ah.setAcpSecret(acpsecret);
        	}
        	
        	AccountsProto.Account.User.UserEmail userEmail = Accounts.getUserEmailURI(clientAccount.getZaid(), "_@DOUBLE_SLASH@", emailId)
        								  .setAuthHeader(ah)
        								  .GET();
            if(userEmail == null)
            {
                sendError("No such user", response);
                return;
            }
            if(Util.isValid(password))
            {
				boolean validPasswd = false;  
				
				int totalDays = -1;
                ArrayList<AccountsProto.Account.AuthDomain.PasswordPolicy> pps = getAllPasswordPoliciesInOrder(IAMUtil.getLong(clientAccount.getZaid()), IAMUtil.getLong(RestProtoUtil.getZUIDFromEmail(userEmail.getEmailId())));
                if(pps != null && pps.size() != 0)
                {
                	AccountsProto.Account.AuthDomain.PasswordPolicy pol = pps.get(0);
                	totalDays = pol.getPassExpiry();
                }
            	validPasswd = AuthUtil.verifyPassword(clientAccount.getZaid(), userEmail.getParent().getZuid(), password, totalDays);
      
	            if(!validPasswd)
	            {
	                throw new RuntimeException("INVALID_CREDENTIALS");
	            }
            }
			getTicket(request, response, clientAccount.getZaid(), userEmail.getParent().getZuid(), ah, serviceName, domain, client, fromCentralDesktop);
        }
        catch(Exception e)
        {
            LOGGER.log(Level.WARNING, null, e);
            sendError(e, response);
        }
    }

    public static String generateTFATicket(HttpServletRequest request, User user, String details) throws IAMException
    {
        String userAgent = request.getHeader("User-Agent");
        String ipAddress = request.getRemoteAddr();
        
        AccountsProto.Account.User.AuthToken.Builder authTokenB = AccountsProto.Account.User.AuthToken.newBuilder()
															.setIpAddress(ipAddress)
															.setUserAgent(userAgent)
															.setTokenType(AccountsConstants.TokenType.tfaticket.name())
															.setValidityPeriod(TFAServlet.getTFATicketValidity())
															.setIsOneTimeToken(false);
        if(details != null)
    	{
        	authTokenB.setAuthTokenDetails(AccountsProto.Account.User.AuthToken.AuthTokenDetails.newBuilder().setDetails(details).build());
    	}
        return RestProtoUtil.POST(Accounts.getAuthTokenURI(RestProtoUtil.getZAID(user), user.getZUID()), authTokenB.build()).getResourceInstance();
    }

    public static boolean updateUserMobile(User user, String countryCode, String mobile, int verifyType, AccountsInternalConst.MobileSMSUseCase mobileSMSUsecase) throws IAMException
    {
        return updateUserMobile(user, countryCode, mobile, verifyType, AccountsInternalConst.UserMobileMode.RECOVERY_NUMBER.getValue(), mobileSMSUsecase);
    }

    public static boolean updateUserVerification(HttpServletRequest request, User user, String emailOrMobile, boolean primary) throws IAMException, ResourceException, JSONException
    {
        return updateUserVerification(request, user, emailOrMobile, -1, -1, null, null, primary);
    }

    public static boolean updateUserVerification(HttpServletRequest request, User user, String emailOrMobile, int verifyType, int userMobileMode, AccountsInternalConst.MobileSMSUseCase mobileSMSUsecase, String countryCode, boolean primary) throws IAMException, ResourceException, JSONException
    {
        if(IAMUtil.isValidEmailId(emailOrMobile))
        {
            UserEmail ue = Util.USERAPI.getEmail(emailOrMobile);
            if(ue == null)
            {
                AccountsProto.Account.User.UserEmail uemail = AccountsProto.Account.User.UserEmail.newBuilder()
                									.setEmailId(emailOrMobile)
                									.setIsPrimary(primary)
                									.setIsVerified(false)
                									.build();
             
                Accounts.UserEmailURI euri = Accounts.getUserEmailURI(user.getZaid(), user.getZUID());
                euri.addAttribute("SEND.VERIFICATION.CODE", "true");
                euri.addAttribute("send.mail", "true");
                RestProtoUtil.POST(euri, uemail);
                
                String vcid = (String) euri.getAttribute("GET.VCID");
                
                AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
                if(at != null)
                {
                    String details = at.getAuthTokenDetails().getDetails();
                    JSONObject jsonObj = new JSONObject(details);
                    jsonObj.put("vcid", vcid);
                    updateTempTokenDetails(user, at.getToken(), jsonObj.toString());
                }
                else
                {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put(emailOrMobile, vcid);
                    AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = getUserTokenPairDetails(user);
                    if(tokenPairDetails != null && tokenPairDetails.hasDetails())
                    {
                        updateUserTokenPairDetails(user, jsonObj.toString());
                    }
                    else
                    {
                        generateUserTokenPairDetails(user, jsonObj.toString());
                    }
                }
                Util.clearCurrentUserCache(user);
                return true;
            }
            else
            {
                throw new IAMException(IAMException.IAMErrorCode.U106);
            }
        }
        else if(Util.isValidPhone(emailOrMobile))
        {
            SMS.SMSType smsType = verifyType == 2 ? SMS.SMSType.verification_call : SMS.SMSType.verification_sms;
            UserPhone userPhone = getUserPhone(user.getZUID(), emailOrMobile);
            if(userPhone == null || (userPhone != null && (primary || ((AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue() == userPhone.getMode()) && !userPhone.isPrimary()))))
            {
                Accounts.UserMobileURI muri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), emailOrMobile);
                String vcid = null;
                if(userPhone != null)
                {
                    RestProtoUtil.PUT(muri,
					AccountsProto.Account.User.UserMobile.newBuilder()
								.setIsPrimary(primary)
								.setIsVerified(false)
								.setMode(userMobileMode)
								.build());
                    String verCode = MailUtil.Generator.VerificationCode.generate();
                    vcid = SMS.addVerificationCode(user.getZaid(), String.valueOf(user.getZUID()), emailOrMobile, verCode);
                }
                else
                {
                    muri.addAttribute("SEND.VERIFICATION.CODE", "true");
					SystemResourceProto.MobileCount mc = SystemResource.getMobileCountURI(UserPhone.formatToIAMMobile(SMSUtil.getISDCode(countryCode)+"", emailOrMobile)).GET();
                    if(!primary && mc != null && mc.getCount() >= IAMUtil.getInt((String) AccountsConfiguration.MOBILE_MAP_COUNT_LIMIT.getValue()))
                    {
                        throw new IAMException(IAMException.IAMErrorCode.U129);
                    }                        
					RestProtoUtil.POST(muri,
					AccountsProto.Account.User.UserMobile.newBuilder()
                                .setCountryCode(countryCode)
                                .setMobile(emailOrMobile)
                                .setVerifyType(smsType.getIntegerValue())
                                .setMode(userMobileMode)
                                .setIsPrimary(primary)
                                .setIsVerified(false)
								.build());
                    vcid = (String)muri.getAttribute("GET.VCID");
					userPhone = ProtoToZliteUtil.toUserPhoneNumber(muri.GET());
                }
                
				if(primary)
				{
					RestProtoUtil.POSTonPUT(Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), userPhone.getIAMFormatMobile()),
							AccountsProto.Account.User.MobileScreenName.newBuilder()
										.setMobileScreenName(userPhone.getIAMFormatMobile())
										.setUserMobileStatus(0)
										.build());
				}
                
                AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
                if(at != null)
                {
                    String details = at.getAuthTokenDetails().getDetails();
                    JSONObject jsonObj = new JSONObject(details);
                    jsonObj.put("vcid", vcid);
                    updateTempTokenDetails(user, at.getToken(), jsonObj.toString());
                }
                else
                {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put(emailOrMobile, vcid);
                    AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = getUserTokenPairDetails(user);
                    if(tokenPairDetails == null)
                    {
                        generateUserTokenPairDetails(user, jsonObj.toString());
                    }
                    else
                    {
                        updateUserTokenPairDetails(user, jsonObj.toString());
                    }
                }
                AccountsProto.Account.User.UserVerificationCode uv = Util.getValidUserVerificationCode(user.getZaid(),  user.getZUID()+"", vcid);
                String verCode = uv.getVerificationCode();
                SMS.sendUserPhoneVerification(user.getZaid(), String.valueOf(user.getZUID()), emailOrMobile, verCode, smsType.getIntegerValue(), countryCode, user.getLanguage(), null, null, mobileSMSUsecase);
                Util.clearCurrentUserCache(user);
                return true;
            }
            else
            {
                if(userPhone != null && (AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue() == userPhone.getMode()) && userPhone.isPrimary())
                {
                    throw new IAMException(IAMException.IAMErrorCode.TFA106);
                }
                throw new IAMException(IAMException.IAMErrorCode.U118);
            }
        }
        else
        {
            return false;
        }
    }

    public static void isEmailOrMobileExists(User user, String emailOrMobile, boolean primary) throws IAMException
    {
        if(Util.USERAPI.isEmailExist(emailOrMobile))
        {
            if(IAMUtil.isValidEmailId(emailOrMobile))
            {
                throw new IAMException(IAMException.IAMErrorCode.U106);
            }
            else if(primary)
            {
                throw new IAMException(IAMException.IAMErrorCode.U118);
            }
        }
        else if(Util.isValidPhone(emailOrMobile) && (!primary && getUserPhone(user.getZUID(), emailOrMobile) != null))
        {
            UserPhone up = getUserPhone(user.getZUID(), emailOrMobile);
            if(up.getMode() == AccountsInternalConst.UserMobileMode.TFA_NUMBER.getValue())
            {
                if(up.isPrimary())
                {
                    throw new IAMException(IAMException.IAMErrorCode.TFA106);
                }
                return;
            }
            throw new IAMException(IAMException.IAMErrorCode.U118);
        }
    	else if(GeoDCHandler.getUserLocation(emailOrMobile) != null)
        {
            throw new IAMException(IAMException.IAMErrorCode.Z112);
        }
    }

    public static boolean verifyUserVerification(User user, String emailOrMobile, String verCode, HttpServletRequest request) throws JSONException, ResourceException, IAMException 
    {
        boolean isUnauth = false;
        String vcid = null;
        AccountsProto.Account.User.AuthToken at = Util.getTempAuthTokenFromThreadLocal();
        AccountsProto.Account.User.UserAllDomainsToken.UserTokenPairDetails tokenPairDetails = null;
        if(at != null)
        {
            String details = at.getAuthTokenDetails().getDetails();
            JSONObject json = new JSONObject(details);
            vcid = json.getString("vcid");
            isUnauth = true;
        }
        else
        {
            tokenPairDetails = getUserTokenPairDetails(user);
            if(tokenPairDetails != null && tokenPairDetails.hasDetails())
            {
                String details = tokenPairDetails.getDetails();
                JSONObject json = new JSONObject(details);
                vcid = json.optString(emailOrMobile);
            }
        }
        
        if(Util.isValid(vcid))
        {
            AccountsProto.Account.User.UserVerificationCode vcode = Util.getValidUserVerificationCode(user.getZaid(),  user.getZUID()+"", vcid);
            if(vcode != null && verCode.equals(vcode.getVerificationCode()))
            {            	
                if(Util.isValidPhone(emailOrMobile) || IAMUtil.isValidIAMMobileFormat(emailOrMobile))
                {
					Accounts.UserMobileURI muri = Accounts.getUserMobileURI(user.getZaid(), user.getZUID(), new UserPhone(emailOrMobile).getPhoneNumber());
					UserPhone up = ProtoToZliteUtil.toUserPhoneNumber(muri.GET());
                    Accounts.MobileScreenNameURI msnCuri = Accounts.getMobileScreenNameURI(user.getZaid(), user.getZUID(), up.getIAMFormatMobile());
					if(msnCuri.GET() == null && !"true".equals(request.getAttribute("ms")))
                    {
						RestProtoUtil.PUT(muri,
						AccountsProto.Account.User.UserMobile.newBuilder()
										.setIsVerified(true)
										.setVerificationCode("0")
										.build());
                    }
                    else
                    {
						RestProtoUtil.PUT(muri.addAttribute("skip_count", "true"),
						AccountsProto.Account.User.UserMobile.newBuilder()
										.setIsVerified(true)
										.setVerificationCode("0")
										.build());
						RestProtoUtil.POSTonPUT(msnCuri, 
						AccountsProto.Account.User.MobileScreenName.newBuilder()
											.setMobileScreenName(up.getIAMFormatMobile())
											.setUserMobileStatus(1)
											.build());
                    }
                    TicketManager.clearCurrentUserCache();
                }
                else
                {
					RestProtoUtil.PUT(Accounts.getUserEmailURI(user.getZaid(), user.getZUID(), emailOrMobile),
					AccountsProto.Account.User.UserEmail.newBuilder()
									.setIsVerified(true)
									.build());
					TicketManager.clearCurrentUserCache();
                }
				
				Accounts.getUserVerificationCodeURI(user.getZaid(), user.getZUID(), vcid)
						.DELETE();
                if(!isUnauth)
                {
                	if(tokenPairDetails != null)
					{
						Accounts.getUserTokenPairDetailsURI(user.getZaid(), user.getZUID(), tokenPairDetails.getParent().getToken())
								.DELETE();
					}					
                }
                return true;
            }
        }
        return false;
    }
}
