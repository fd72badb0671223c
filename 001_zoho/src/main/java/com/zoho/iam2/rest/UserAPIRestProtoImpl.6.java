package com.zoho.iam2.rest;

import com.adventnet.iam.IAMException;
import com.adventnet.iam.IAMException.IAMErrorCode;
import com.adventnet.iam.IAMUtil;
import com.adventnet.iam.IPRange;
import com.adventnet.iam.Service;
import com.adventnet.iam.User;
import com.adventnet.iam.UserEmail;
import com.adventnet.iam.UserSession;
import com.adventnet.iam.VO;
import com.adventnet.iam.api.UserInternalAPI;
import com.adventnet.iam.internal.Util;
import com.adventnet.iam.security.IPUtil;
import com.adventnet.iam.servlet.Confirmation;
import com.adventnet.zoho.Cacheable;
import com.zoho.accounts.Accounts;
import com.zoho.accounts.Accounts.PasswordHistoryURI;
import com.zoho.accounts.Accounts.UserAllDomainsTokenURI;
import com.zoho.accounts.Accounts.UserAuthorizedIpURI;
import com.zoho.accounts.AccountsConfiguration;
import com.zoho.accounts.AccountsConstants;
import com.zoho.accounts.AccountsConstants.AuditOperation;
import com.zoho.accounts.AccountsProto;
import com.zoho.accounts.AccountsProto.Account.User.PasswordHistory;
import com.zoho.accounts.AccountsProto.Account.User.TrustedDomain;
import com.zoho.accounts.AccountsProto.Account.User.UserAllDomainsToken;
import com.zoho.accounts.AccountsProto.Account.User.UserAuthorizedIp;
import com.zoho.accounts.AccountsUtil;
import com.zoho.accounts.AgentResource;
import com.zoho.accounts.AgentResource.UserTicketURI;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.Email;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.UserName;
import com.zoho.accounts.AgentResourceProto.ZAID.ZUID.UserTicket;
import com.zoho.accounts.TokenPairManager.TokenPairAuthHeader;
import com.zoho.accounts.internal.util.AccountsInternalConst.TokenPairAuthoTokenType;
import com.zoho.resource.Criteria;
import com.zoho.resource.ResourceException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User API operations for resending confirmations, looking up names, managing
 * allowed IP ranges, trusted domains, sessions and password checks.
 */
public class UserAPIRestProtoImpl extends Cacheable implements UserInternalAPI
{
	private static final Logger LOGGER = Logger.getLogger(UserAPIRestProtoImpl.class.getName());
	
	public boolean resendConfirmation(String emailId, String ipAddress) throws IAMException
	{
		User user = Util.USERAPI.getUser(emailId);
		if(user != null && (user.isActive() || user.getUserRealStatus() == 6 || user.getUserRealStatus() == 7))
		{
			Service service = Util.getCurrentService();
			if((service != null && service.getServiceName().equals("ZohoProjects")) || CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true,true))
			{
				AccountsProto.Account.User.Password passwd = null;
				try {
					passwd = Accounts.getPasswordURI(user.getZaid(), user.getZUID() + "").GET();
				}catch(ResourceException e) {
					LOGGER.log(Level.INFO, "Exception while getting user password for Resending confirmation", e);
				}
				boolean sendPassword = passwd == null && user.getIDP() == AccountsConstants.IdentityProvider.ZOHO.dbValue();
				String serviceName = service != null ? service.getServiceName() : Util.getIAMServiceName();
				String serviceUrl = (service != null ? service.getWebUrl() : Util.getIAMURL());
				return Confirmation.SEND(emailId, user, null, ipAddress, serviceName, serviceUrl, sendPassword);
			}
			else
			{
				throw new IAMException(IAMErrorCode.ACL01);
			}
		}
		return false;
	}
	
	public List<UserEmail> getLoginNames(Long[] ZUIDs)throws IAMException
	{
		List<User> users = Util.USERAPI.getUsers(ZUIDs);
		List<UserEmail> l = null;
		if(users != null)
		{
			l = new ArrayList<UserEmail>(users.size());
			for(User user : users)
			{
				for(UserEmail ue : user.getEmails())
				{
					if(ue.isLoginName()) {
						l.add(ue);
					}
				}
			}
		}
		return l;
	}
	
	@Override
	public VO getDisplayNames(Long[] listZUID) throws IAMException
	{
		List<User> users = Util.USERAPI.getUsers(listZUID);	
		if(users != null)
		{
			Map<String,Object> l = new HashMap<String,Object>(users.size());
			String CN= null;
			for(User u : users) {
				l.put(String.valueOf(u.getZUID()), (CN=u.getDisplayName()) == null ? u.getFullName() : CN);
			}
			return new VO(l);
		}
		return null;
	}
	
	@Override
	public List<User> getUsers(String [] userNames) throws IAMException
	{
		try
		{
			if(userNames == null ){
				return null;
			}
			else if(userNames.length >= Integer.parseInt(AccountsConfiguration.getConfiguration("getusers.api.array.value","1000"))){
				throw new IAMException(IAMErrorCode.U122);
			}
			else{
				List<String> userNamesList = new ArrayList<String>(userNames.length);
				List<String> emailsList = new ArrayList<String>(userNames.length);
				
				for(String userName : userNames){
					if(userName.contains("@")){
						if(!emailsList.contains(userName)){
							emailsList.add(userName);
						}
					}
					else{
						if(!userNamesList.contains(userName)){
							userNamesList.add(userName);
						}
					}
				}
				
				ArrayList<Long> zuidList = new ArrayList<Long>(userNames.length);
				
				if(userNamesList.size() > 0){
					Criteria c = new Criteria(AgentResource.RESOURCE.USERNAME.USER_NAME,Criteria.Comparator.IN,(Object[]) userNamesList.toArray(new String[userNamesList.size()]));
					AgentResource.UserNameURI usernameuri =AgentResource.getUserNameURI("_@DOUBLE_SLASH@", "_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
					UserName[] userNamesObj =(UserName[]) RestProtoUtil.getAllMessages(usernameuri);
					if(userNamesObj != null){
						for(UserName userName : userNamesObj){
							zuidList.add(Long.parseLong(userName.getZuid()));
						}
					}	
				}	
				
				if(emailsList.size() > 0){
					Criteria c = new Criteria(AgentResource.RESOURCE.EMAIL.EMAIL_ID,Criteria.Comparator.IN, (Object[]) emailsList.toArray(new String[emailsList.size()]));
					AgentResource.EmailURI emailuri =AgentResource.getEmailURI("_@DOUBLE_SLASH@","_@DOUBLE_SLASH@").getQueryString().setCriteria(c).build();
					Email[] emailObj =(Email[]) RestProtoUtil.getAllMessages(emailuri);
					if(emailObj != null){
						for(Email email : emailObj){
							zuidList.add(Long.parseLong(email.getZuid()));
						}
					}
				}	
				return Util.USERAPI.getUsers(zuidList.toArray(new Long[zuidList.size()]));
			}
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			LOGGER.log(Level.INFO,null,ex);
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}
	
	@Override
	public VO getDisplayNames(String [] userNames) throws IAMException
	{
		List<User> users = Util.USERAPI.getUsers(userNames);
		if(users == null)return null;
		Map<String,Object> dissplayMap = new HashMap<String,Object>(users.size());
		for( String userName : userNames ){
			for ( User user : users ) {
				if(user.getEmail(userName) != null){
					dissplayMap.put( userName, user.getDisplayName() );
					break;
				}
			}
		}
		return new VO(dissplayMap);
	}
	
	@Override
	public boolean addAllowedIPForUser(long ZUID, String ipAddress) throws IAMException
	{
		return addAllowedIPRangeForUser(ZUID, ipAddress, null);
	}
	
	@Override
	public boolean addAllowedIPRangeForUser(long ZUID, String fromIpRange,String toIpRange) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		if(!user.isActive())
		{
			throw new IAMException(IAMErrorCode.U120);
		}
		if(!CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user, true, true))
		{
			throw new IAMException(IAMErrorCode.ACL01);
		}
		if(!Util.isValid(fromIpRange))
		{
			throw new IAMException(IAMErrorCode.IP101,"Invalid IP Specified");
		}
		
		long fromIpRangeInLong = IPUtil.IP_LONG(fromIpRange);
		long toIpRangeInLong = Util.isValid(toIpRange) ?  IPUtil.IP_LONG(toIpRange)  : -1;
		
		if(toIpRangeInLong != -1 && (fromIpRangeInLong > toIpRangeInLong))
		{
			throw new IAMException(IAMErrorCode.IP102,"Invalid start range IP");
		}
		
		fromIpRange = IPUtil.IP_STRING(fromIpRangeInLong);
		// Without an end address the range covers only the start address
		toIpRange = toIpRangeInLong == -1 ? fromIpRange : IPUtil.IP_STRING(toIpRangeInLong);
		
		String ZAID = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if(ZAID != null)
		{
			UserAuthorizedIpURI uaiu = Accounts.getUserAuthorizedIpURI(ZAID, ZUID);
			AccountsProto.Account.User.UserAuthorizedIp.Builder uaiB = AccountsProto.Account.User.UserAuthorizedIp.newBuilder().setFromIp(fromIpRange).setToIp(toIpRange);
			RestProtoUtil.POST(uaiu, uaiB.build());
			return true;
		}
		return false;
	}
	
	@Override
	public List<IPRange> getAllowedIPRanges(long ZUID) throws IAMException
	{
		try
		{
			String ZAID = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
			UserAuthorizedIpURI uaiu = Accounts.getUserAuthorizedIpURI(ZAID, ZUID);
			
			UserAuthorizedIp [] uais = (UserAuthorizedIp[]) RestProtoUtil.GETS(uaiu);
			if(uais == null){
				return null;
			}
			List<IPRange> l = new ArrayList<IPRange>(uais.length);
			for(UserAuthorizedIp uai : uais)
			{
				IPRange ip = ProtoToZliteUtil.toIPRange(uai);
				l.add(ip);
			}
			return l;
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
	}
	
	public boolean isTrustedDomain(long ZUID, String serviceurl) throws  IAMException
	{
		return IAMUtil.isTrustedDomain(ZUID,serviceurl);
	}
	
	public boolean addTrustedDomain(long ZUID,String domain) throws IAMException
	{
		return addTrustedDomain(ZUID, domain, null);
	}
	
	public boolean addTrustedDomain(long ZUID,String domain,String ipaddress) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		if(user != null)
		{
			if("true".equals(AccountsConfiguration.getConfiguration("enable.aclcheck.addtrusteddomain","true")) && IAMUtil.getCurrentUser() != null && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(user,true,true))
			{
				throw new IAMException(IAMErrorCode.ACL01);
			}
			else
			{
				TrustedDomain.Builder builder = TrustedDomain.newBuilder().setTrustedDomain(domain).setCreatedTime(System.currentTimeMillis());
				if(Util.isValid(ipaddress))
				{
					builder.setIpAddress(ipaddress);
				}
				RestProtoUtil.POST(Accounts.getTrustedDomainURI(user.getZaid(), ZUID), builder.build());
				return true;
			}	
		}
		return false;
	}
	
	@Override
	public boolean deleteTrustedDomain(long ZUID,String domain)throws IAMException
	{
		AccountsProto.Account.User userProto = RestProtoUtil.getUserByZUID(""+ZUID);
		if(userProto != null && userProto.getUserStatus() != 5 && userProto.getUserStatus() != 2){
			return RestProtoUtil.DELETE(Accounts.getTrustedDomainURI(userProto.getParent().getZaid(), ZUID, domain));
		}
		return false;			
	}
	
	@Override
	public List<String> getTrustedDomains(long ZUID) throws IAMException
	{
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if (zaid != null) {
			TrustedDomain[] tds = (TrustedDomain[]) RestProtoUtil.GETS(Accounts.getTrustedDomainURI(zaid, ZUID));
			if ((tds != null) && (tds.length > 0))
			{
				List<String> domainList = new ArrayList<String>(tds.length);
				for (TrustedDomain td : tds)
				{
					domainList.add(td.getTrustedDomain());
				}
				return domainList;
			}
		}
		return null;
	}
	
	@Override
	public List<AccountsProto.Account.User.TrustedDomain> getAllTrustedDomains(long ZUID) throws IAMException {
		String zaid = RestProtoUtil.getZAIDFromZUID(String.valueOf(ZUID));
		if (zaid != null) {
			TrustedDomain[] tds = (TrustedDomain[]) RestProtoUtil.GETS(Accounts.getTrustedDomainURI(zaid, ZUID));
			if ((tds != null) && (tds.length > 0)) {
				List<AccountsProto.Account.User.TrustedDomain> domainList = new ArrayList<AccountsProto.Account.User.TrustedDomain>(tds.length);
				for (TrustedDomain td : tds) {
					domainList.add(td);
				}
				return domainList;
			}
		}
		return null;
	}
	
	
	@Override
	public List<UserSession> getAllSessions(long ZUID) throws IAMException
	{
		try
		{
			if(AccountsUtil.isIAMTicketModelDisabled()) {
				String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
				if(zaid != null) {
					UserAllDomainsToken [] uADTs = (UserAllDomainsToken[]) Accounts.getUserAllDomainsTokenURI(zaid, ZUID).addSubResource(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.table(), new Criteria(Accounts.RESOURCE.TOKENPAIRAUTHTOKEN.TYPE, TokenPairAuthoTokenType.API.getIntValue())).GETS();
					if(uADTs != null && uADTs.length > 0){
						List<UserSession> usList = new ArrayList<UserSession>(uADTs.length);
						for(UserAllDomainsToken uADT : uADTs){
							String apiToken =  null;
							if(uADT.getTokenPairAuthTokenCount() > 0) {
								apiToken = uADT.getTokenPairAuthTokenList().get(0).getAuthToken();
							}
							usList.add(ProtoToZliteUtil.toUserSession(uADT, apiToken));
						}
						return usList;
					}
				}
			}
			else {
				UserTicket [] uts = (UserTicket[]) RestProtoUtil.GETS(AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", String.valueOf(ZUID)).getQueryString().setOrderBy(AgentResource.RESOURCE.USERTICKET.CREATED_TIME.column(), false).build());
				if(uts != null && uts.length > 0)
				{
					List<UserSession> usList = new ArrayList<UserSession>(uts.length);
					for(UserTicket ut : uts)
					{
						usList.add(ProtoToZliteUtil.toUserSession(ut));
					}
					return usList;
				}
			}
		}
		catch(Exception ex)
		{
			if(ex instanceof IAMException)
			{
				throw (IAMException) ex;
			}
			throw new IAMException(IAMErrorCode.Z101,ex);
		}
		return null;
	}
	
	@Override
	public boolean closeAllSessions(long ZUID) throws IAMException
	{
		User user = Util.USERAPI.getUser(ZUID);
		
		String [] roles = new String[]{"IAMAdmininistrator","IAMOperator","SupportAdmin","IAMSupportAdmin"};
		
		if(IAMUtil.getCurrentUser() != null && !CSPersistenceAPIImpl.isAPIAllowedForCurrentUserRole(IAMUtil.getCurrentUser(),user, true, true, roles))
		{
			//Current user is not allowed to close this user's sessions
			throw new IAMException(IAMErrorCode.ACL01);
		}
		
		boolean flag =RestProtoUtil.DELETE(AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", ZUID));

		String zaid = RestProtoUtil.getZAIDFromZUID(ZUID);
		if(zaid != null) {
			boolean newFlag = RestProtoUtil.DELETE(Accounts.getUserAllDomainsTokenURI(zaid, ZUID));
			if(!flag) {
				flag = newFlag;
			}
		}
		return flag;
	}
	
	@Override
	public boolean closeOtherSessions(long ZUID,String ticket) throws IAMException
	{
		if(IAMUtil.isValid(ticket))
		{
			if(!AccountsUtil.isTokenPair(ticket))
			{
				UserTicketURI uturi = AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", ZUID).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.USERTICKET.TICKET,Criteria.Comparator.NOT_EQUALS, ticket)).build();
				uturi.addAttribute("signout_type", AuditOperation.RTO.dbValue());
				return RestProtoUtil.DELETE(uturi);
			}
			else
			{
				TokenPairAuthHeader header = null;
				String digestADT = null;
				
				if(AccountsUtil.isTokenPairAPI(ticket)) {
					header = com.zoho.accounts.internal.util.Util.getInstanceForAPITokenWithZAID(ticket, null, false);
					UserAllDomainsToken.TokenPairAuthToken apiToken = (UserAllDomainsToken.TokenPairAuthToken) RestProtoUtil.GET(Accounts.getTokenPairAuthTokenURI(header.getZaid(), header.getZuid(), "_@DOUBLE_SLASH@", header.getAuthtoken()));
					if(apiToken != null) {
						digestADT = apiToken.getParent().getToken();
					}
				}
				else {
					header = TokenPairAuthHeader.getInstance(ticket, null, false);
					digestADT = com.zoho.accounts.internal.util.Util.getDigestADTFromTokenPair(header);
				}
				
				if(digestADT != null)
				{
					if(AccountsUtil.isIAMTicketModelDisabled()) {
						UserAllDomainsTokenURI uadturi = Accounts.getUserAllDomainsTokenURI(header.getZaid(), header.getZuid()).getQueryString().setCriteria(new Criteria(Accounts.RESOURCE.USERALLDOMAINSTOKEN.TOKEN, Criteria.Comparator.NOT_EQUALS, digestADT)).build();
						uadturi.addAttribute("signout_type", AuditOperation.RTO.dbValue());
						return RestProtoUtil.DELETE(uadturi);
					}
					else {
						UserTicketURI uturi = AgentResource.getUserTicketURI("_@DOUBLE_SLASH@", ZUID).getQueryString().setCriteria(new Criteria(AgentResource.RESOURCE.USERTICKET.TICKET,Criteria.Comparator.NOT_EQUALS, digestADT)).build();
						uturi.addAttribute("signout_type", AuditOperation.RTO.dbValue());
						return RestProtoUtil.DELETE(uturi);
					}					
				}
			}
		}
		return false;
	}
	
	@Override
	public boolean isPasswordPolicyMatches(long ZUID, String password) throws IAMException{
		User user = Util.USERAPI.getUser(ZUID);
		if(user == null)
		{
			throw new IAMException(IAMErrorCode.U101);
		}
		List<UserEmail> emails = user.getEmails();
		if(emails != null)
		{
			for(UserEmail userEmail:emails)
			{
				if(userEmail != null && userEmail.getEmailId().equals(password)){
					throw new IAMException(IAMErrorCode.PP104);
				}
			}
		}
		if(user.isOrgUser()){
			return CSPersistenceAPIImpl.isPasswordPolicyMatches(user.getZUID()+"", password);
		}
		else if("true".equals(AccountsConfiguration.getConfiguration("enable.defaultpassword.len_validation","false"))){
			int userPasswordMinLen = Util.getUserPasswordDefaultMinLength();
			int userPasswordMaxLen = Util.getUserPasswordDefaultMaxLength();
			if (!Util.isValid(password)) {
				throw new IAMException(IAMErrorCode.U110);
            } else if (password.length() < userPasswordMinLen) {
                throw new IAMException(IAMErrorCode.PP101,"Password length should not be less than "+userPasswordMinLen+" character");
            } else if (password.length() > userPasswordMaxLen) {
                throw new IAMException(IAMErrorCode.PP106,"Password length should not be greater than "+userPasswordMaxLen+" character");
            }
		}
        return true;
    }
	
	public Properties getPasswordHistory(long ZUID, int total) throws IAMException
	{
		String zidStr = String.valueOf(ZUID);
		String zaid = RestProtoUtil.getZAIDFromZUID(zidStr);
		if(zaid == null){
			return null;
		}
		PasswordHistoryURI phuri = Accounts.getPasswordHistoryURI(zaid, zidStr);
		phuri.setQueryString(phuri.getQueryString().setOrderBy(Accounts.RESOURCE.PASSWORDHISTORY.MODIFIED_TIME.column(), false).setLimit(0,total));
		PasswordHistory [] phs = (PasswordHistory[]) RestProtoUtil.GETS(phuri);
		if(phs == null)
		{
			return null;
		}
		Properties passwordProps = new Properties();
		for(PasswordHistory ph : phs)
		{
			passwordProps.put(ph.getModifiedTime(), ProtoConverterUtil.getUserPassInfo(ph.getPassword(), ph.getSalt(), null, null));
		}
		return passwordProps;
	}
}
