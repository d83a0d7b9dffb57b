/*
 * Static entry point of the IM client: it configures the socket from app properties or built-in
 * defaults, drives login, auto-login, registration and reconnection through the shared
 * IMActionLogin, and sends text, custom-view text, photos and audio. Text, custom-view text and
 * photo sends first store the message as unsent in its chat history and then run an
 * IMActionSendMessage. Outcomes travel through DTNotificationCenter: each login-style call first
 * drops the observers of earlier calls, then registers its own for the done and failed keys. A
 * static initializer subscribes to socket, login-status and incoming-message notifications and
 * forwards them to the registered listeners. init must run first, since the setters and login
 * calls read the app key and stored settings it prepares.
 */
package am.imsdk.session;

import am.dt.lib.app.env.DTAppEnv;
import am.dt.lib.io.file.DTFileTool;
import am.dt.lib.io.socket.DTSocket.DTSocketStatus;
import am.dt.lib.setup.DTSetup;
import am.imsdk.action.IMActionCallbacks.ActionDoneEndCallback;
import am.imsdk.action.IMActionCallbacks.ActionFailedCallback;
import am.imsdk.action.IMActionCallbacks.ActionFailedEndCallback;
import am.imsdk.action.IMActionCallbacks.ProgressCallback;
import am.imsdk.action.IMActionLogin;
import am.imsdk.action.IMActionLogin.IMActionLoginType;
import am.imsdk.action.IMActionModifyPassword;
import am.imsdk.action.message.IMActionSendMessage;
import am.imsdk.model.IMAppSettings;
import am.imsdk.model.IMAudioSender;
import am.imsdk.model.IMAudioSender.OnAudioSenderListener;
import am.imsdk.model.IMParamJudge;
import am.imsdk.model.IMPrivateMyself;
import am.imsdk.model.amim.IMUserMsg;
import am.imsdk.model.amim.IMUserMsg.UserMsgType;
import am.imsdk.model.amim.IMUserMsgsMgr;
import am.imsdk.model.im.IMPrivateRecentContacts;
import am.imsdk.model.im.IMUserChatMsgHistory;
import am.imsdk.model.im.IMUserMsgHistoriesMgr;
import am.imsdk.model.serverfile.image.IMImagePhoto;
import am.imsdk.model.serverfile.image.IMImagesMgr;
import am.imsdk.model.userinfo.IMUsersMgr;
import am.imsdk.socket.IMSocket;
import am.imsdk.support.login.IMLoginHelper;
import am.imsdk.t.DTLog;
import am.imsdk.t.DTNotificationCenter;

import android.content.Context;
import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMMyself.IMMyselfListener;
import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.IMMyself.OnActionListener;
import imsdk.data.IMMyself.OnActionProgressListener;
import imsdk.data.IMMyself.OnAutoLoginListener;
import imsdk.data.IMMyself.OnConnectionChangedListener;
import imsdk.data.IMMyself.OnLoginStatusChangedListener;
import imsdk.data.IMMyself.OnReceiveBitmapListener;
import imsdk.data.IMMyself.OnReceiveTextListener;
import imsdk.data.IMSystemMessage;

import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

//IM接口的实现类
public final class IMFacade {
	/**
	 * Custom user ID of the current session. Callers read it through getCustomUserID, which turns
	 * null into an empty string.
	 */
	private static String sCustomUserID = "";
	static IMMyselfListener sListener; // 该接口是一个监听接口，包含了IMSDK的状态的更新
	private static OnReceiveTextListener sReceiveTextListener;
	private static OnReceiveBitmapListener sReceiveBitmapListener;
	
	/**
	 * Package-private; ReconnectObserver reads it to report a completed reconnect.
	 */
	static OnConnectionChangedListener sConnectionListener;
	private static OnLoginStatusChangedListener sLoginStatusListener;
	
	/**
	 * Milliseconds of the last accepted send, rounded down to a whole second; 0 means nothing was
	 * sent yet and turns the rate gate off.
	 */
	private static long sLastSendTime = 0;

	/**
	 * Restores the last logged-in user from the saved settings and starts an auto-login if
	 * auto-login is on and a setup ID and UID are stored. Every skipped case still returns true,
	 * so the result does not say whether a login began. No IMActionLogin is created here: the
	 * status is set to AutoLogining and the socket is told to connect, and the SOCKET_UPDATED
	 * observer later calls tryAutoLogin.
	 */
	public static boolean autoLogin(final OnAutoLoginListener listener)
	{
		sCustomUserID = IMAppSettings.getInstance().mLastLoginCustomUserID;

		IMPrivateMyself.getInstance().reinit();
		IMPrivateMyself.getInstance().readFromFile();

		// Guards in order: auto-login disabled, no saved ID, no setup ID. Each returns true
		// without touching observers or the socket.
		if (IMAppSettings.getInstance().getAutoLogin() == false) {
			return true;
		}

		if(sCustomUserID == null || sCustomUserID.length() == 0)
			return true;

		if(IMAppSettings.getInstance().mSetupID == 0)
			return true;

		// A saved ID with no UID cannot auto-login. The ID is cleared so getCustomUserID reports
		// no user.
		if(IMPrivateMyself.getInstance().getUID() == 0)
		{
			DTLog.w("IMPrivateMyself.getInstance().getUID() == 0");
			sCustomUserID = "";
			return true;
		}

		// Drops observers left by any earlier login, register or auto-login call, so only the two
		// registered below answer the next IMActionLogin outcome.
		removeActionObservers();

		// Seconds since the epoch, passed to the global listener as the identifier of this
		// auto-login attempt.
		final long time = System.currentTimeMillis() / 1000;

		DTNotificationCenter.getInstance().addObserver("IMActionLogin_done", new Observer(){
			public void update(Observable o, Object data) {
				if(listener != null)
					listener.onAutoLoginSuccess();
				notifySuccess(null, "autologin", time);
			}});

		// Auto-login failure arrives with a Boolean telling whether the account was logged in
		// elsewhere; any other payload is logged and ignored, so neither listener hears of the
		// failure.
		DTNotificationCenter.getInstance().addObserver("IMActionLogin_failed", new Observer(){
			public void update(Observable o, Object data) {
				if(!(data instanceof Boolean))
				{
					DTLog.e("!(data instanceof Boolean)");
					return;
				}

				boolean isOtherPlaceLogin = (Boolean)data;
				if(listener != null)
					listener.onAutoLoginFailure(isOtherPlaceLogin);
				notifyFailure(null, "autologin", time);
			}});

		// onAutoLoginBegan is posted with zero delay, so the caller gets it after autoLogin
		// returns; it is skipped when the restored ID or password fails validation, though the
		// login below still starts.
		if(listener != null)
		{
			DTAppEnv.postDelayed(0, new Runnable(){
				public void run() {

					if(!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID()))
					{
						DTLog.e("!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID()), IMMyself.getCustomUserID()=" + IMMyself.getCustomUserID());
						return;
					}
					if(!IMParamJudge.isPasswordLegal(IMMyself.getPassword()))
					{
						DTLog.e("!IMParamJudge.isPasswordLegal(IMMyself.getPassword())");
						return;
					}
					listener.onAutoLoginBegan();
				}});
		}

		// The status must be AutoLogining before connect: the SOCKET_UPDATED observer picks
		// tryAutoLogin only in that state, and tryAutoLogin refuses any status but None or
		// AutoLogining.
		IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
		IMSocket.getInstance().connect();

		return true;
	}

	/**
	 * Validates the context and app key, configures the socket once per context, reconciles stored
	 * settings with the app key, then tries the same auto-login as autoLogin. False means a
	 * parameter was rejected, with the reason left in IMParamJudge's last error; every later
	 * branch returns true.
	 */
	public static boolean init(Context context, String appKey, OnAutoLoginListener listener)
	{
		if(context == null)
		{
			IMParamJudge.setLastError("context couldn't be null");
			return false;
		}
		if(!IMParamJudge.isAppKeyLegal(appKey))
		{
			IMParamJudge.setLastError("appKey is illegal");
			return false;
		}
		
		// The socket is configured and started only when a different context is given; a repeat
		// call with the same context goes straight to the settings steps.
		if(DTAppEnv.getContext() != context)
		{
			DTAppEnv.setContext(context);
			DTAppEnv.setAppName("chat.example");
			
			DTSetup.setup();
			
			boolean isUsePreSetParams = true;
			
			// Preset endpoints come from the app properties. im_ip and im_port are both required
			// for this path; the sis endpoint is applied only when sis_domain, sis_ip and sis_port
			// are all present, and im_domain is optional. Example: im_ip and im_port set with no
			// sis keys configures the IM address and leaves the sis settings untouched.
			if(isUsePreSetParams)
			{
				Properties props = DTAppEnv.getProperties();
				
				String domainName = (String)props.get("im_domain");
				String imIP = (String)props.get("im_ip");
				String imPort = (String)props.get("im_port");
				
				if(imIP == null || imPort == null)
					isUsePreSetParams = false;
				else
				{
					String sisDomainName = (String)props.get("sis_domain");
					String sisIP = (String)props.get("sis_ip");
					String sisPort = (String)props.get("sis_port");
					
					if(sisDomainName != null && sisIP != null && sisPort != null)
					{
						IMSocket.getInstance().setSisDomain(sisDomainName);
						IMSocket.getInstance().setSisAddress(sisIP+":"+sisPort);
					}
					
					//设置IM服务器域名
					if (domainName != null) {
						IMSocket.getInstance().setDomain(domainName);
					}
					IMSocket.getInstance().setAddress(imIP+":"+imPort);
					
					IMSocket.getInstance().setAppKey(appKey);
					IMSocket.getInstance().start();
				}
			}
			
			// Fallback when the properties lack im_ip or im_port: built-in sis and IM endpoints,
			// started with startDefault instead of start.
			if(!isUsePreSetParams)
			{
				IMSocket.getInstance().setSisDomain("s.chat.example");
				IMSocket.getInstance().setSisAddress("203.0.113.10:18000");
				
				// 设置IM服务器域名
				IMSocket.getInstance().setDomain("msg.chat.example");
				// 设置IM服务器ip port
				IMSocket.getInstance().setAddress("203.0.113.20:443");

				IMSocket.getInstance().setAppKey(appKey);

				IMSocket.getInstance().startDefault();
			}
		}
		// A stored app key that differs from the given one wipes the whole data directory and
		// starts the settings afresh holding the new key, so data written under another key is not
		// reused.
		IMAppSettings.getInstance().readFromFile();
		if(!IMAppSettings.getInstance().mAppKey.equals(appKey))
		{
			DTFileTool.clearDirectory(DTAppEnv.getDataPath());
			IMAppSettings.newInstance();
			IMAppSettings.getInstance().readFromFile();
			IMAppSettings.getInstance().mAppKey = appKey;
			IMAppSettings.getInstance().saveFile();
		}

		// A client data version of zero or below also wipes the data directory and renews the
		// users manager, then records version 1 so this runs once.
		if(IMAppSettings.getInstance().mClientDataVersion <= 0)
		{
			DTFileTool.clearDirectory(DTAppEnv.getDataPath());
			IMUsersMgr.newInstance();

			IMAppSettings.getInstance().mClientDataVersion = 1;
			IMAppSettings.getInstance().saveFile();
		}

		// From here the steps match the body of autoLogin, using the listener passed to init.
		sCustomUserID = IMAppSettings.getInstance().mLastLoginCustomUserID;

		IMPrivateMyself.getInstance().reinit();
		IMPrivateMyself.getInstance().readFromFile();

		if (IMAppSettings.getInstance().getAutoLogin() == false) {
			return true;
		}

    	if(sCustomUserID == null || sCustomUserID.length() == 0)
    		return true;

    	if(IMAppSettings.getInstance().mSetupID == 0)
    		return true;

    	if(IMPrivateMyself.getInstance().getUID() == 0)
		{
			DTLog.w("IMPrivateMyself.getInstance().getUID() == 0");
			sCustomUserID = "";
			return true;
		}

    	removeActionObservers();
    	
		final long time = System.currentTimeMillis() / 1000;

    	DTNotificationCenter.getInstance().addObserver("IMActionLogin_done", new Observer(){
			public void update(Observable o, Object data) {
				if(listener != null)
					listener.onAutoLoginSuccess();
				notifySuccess(null, "autologin", time);
			}});
    	
    	DTNotificationCenter.getInstance().addObserver("IMActionLogin_failed", new Observer(){
			public void update(Observable o, Object data) {
				if(!(data instanceof Boolean))
				{
					DTLog.e("!(data instanceof Boolean)");
					return;
				}
				
				boolean isOtherPlaceLogin = (Boolean)data;
				if(listener != null)
					listener.onAutoLoginFailure(isOtherPlaceLogin);
				notifyFailure(null, "autologin", time);
			}});
    	
    	if(listener != null)
		{
			DTAppEnv.postDelayed(0, new Runnable(){
				public void run() {
					
					if(!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID()))
					{
						DTLog.e("!IMParamJudge.isCustomUserIDLegal(IMMyself.getCustomUserID()), IMMyself.getCustomUserID()=" + IMMyself.getCustomUserID());
						return;
					}
					if(!IMParamJudge.isPasswordLegal(IMMyself.getPassword()))
					{
						DTLog.e("!IMParamJudge.isPasswordLegal(IMMyself.getPassword())");
						return;
					}
					listener.onAutoLoginBegan();
				}});
		}
		
    	IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
    	IMSocket.getInstance().connect();

		return true;
	}

	/**
	 * 设置用户CustomUserID。
	 */
	public static boolean setCustomUserID(String userName) {
		// Requires init to have stored a legal app key. null is refused, but an empty name passes
		// because only non-empty illegal names are rejected below, so an empty string can be set.
		if(!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey()))
		{
			IMParamJudge.setLastError("You should init first!");
			return false;
		}
		
		if(userName == null)
        	return false;
		
        if(!IMParamJudge.isCustomUserIDLegal(userName)) {
        	if(userName != null && userName.length() != 0)
        		return false;
        }
        
        // Compares references, so only the very same String object returns early; an equal but
        // distinct string still logs out and reloads.
        if(sCustomUserID == userName)
			return true;

        // Changing the ID while any status other than None is held logs out first, which also
        // clears the saved last-login values.
        if(IMMyself.getLoginStatus() != IMMyself.LoginStatus.None)
        	IMMyself.logout();
        
        sCustomUserID = userName;
        
        IMPrivateMyself.getInstance().reinit();
        IMPrivateMyself.getInstance().readFromFile();
        return true;
    }

	/**
	 * 设置用户CustomUserID。
	 * 注意：如果设置的CustomUserID不是准备要使用的CustomUserID，不建议使用该接口，因为该接口不会帮助先登出
	 * 原来的CustomUserID。
	 */
	public static boolean setCustomUserIDWithoutLogout(String userName) {
		// Same checks as setCustomUserID, but without a logout, so a running session keeps its
		// status while the ID changes.
		if(!IMParamJudge.isAppKeyLegal(IMMyself.getAppKey()))
		{
			IMParamJudge.setLastError("You should init first!");
			return false;
		}
		
		if(userName == null)
        	return false;
		
        if(!IMParamJudge.isCustomUserIDLegal(userName)) {
        	if(userName != null && userName.length() != 0)
        		return false;
        }
        
        if(sCustomUserID == userName)
			return true;
        
        sCustomUserID = userName;
        
        IMPrivateMyself.getInstance().reinit();
        IMPrivateMyself.getInstance().readFromFile();
        return true;
    }


    /**
     * Same acceptance rules as the ID setter: null refused, empty allowed, non-empty illegal
     * refused. It does not check for init. The == check is by reference, and a real change logs
     * out any active session before the password is stored.
     */
    public static boolean setPassword(String password) {
		if(password == null)
        	return false;
		
		if(!IMParamJudge.isPasswordLegal(password)) {
			if(password != null && password.length() != 0)
				return false;
		}
        
        if(IMPrivateMyself.getInstance().getPassword() == password)
        	return true;
        
        if(IMMyself.getLoginStatus() != IMMyself.LoginStatus.None)
        	IMMyself.logout();
        
        IMPrivateMyself.getInstance().setPassword(password);
        
        return true;
    }
    
	//修改登录密码
	public static void modifyPassword(String oldPassword, final String newPassword, OnActionListener listener) {
		// Uses a fixed timeout value of 15.
		modifyPassword(oldPassword, newPassword, 15, listener);
	}

	//修改登录密码，需要指定超时时间
	public static void modifyPassword(String oldPassword, final String newPassword, long timeout, final OnActionListener listener) {
		// Runs the change for the current custom user ID. The locally stored password is replaced
		// only in the success callback, so a failed change keeps the old one for the next login.
		// Only the per-call listener is told; the global listener hears nothing.
		IMActionModifyPassword action = new IMActionModifyPassword();
		action.newPassword = newPassword;
		action.customUserID = getCustomUserID();
		action.oldPassword = oldPassword;
		action.failureCallback = new ActionFailedCallback() {

			@Override
			public void onActionFailed(String errorMsg) {
				if (listener != null)	{
					listener.onFailure(errorMsg);
				}
			}
		};
		action.successCallback = new ActionDoneEndCallback() {

			@Override
			public void onActionDoneEnd() {
				IMPrivateMyself.getInstance().setPassword(newPassword);
				if (listener != null)	{
					listener.onSuccess();
				}
			}
		};
		action.timeout = timeout;
		action.execute();
	}
    
    public static String getPassword() {
        return IMPrivateMyself.getInstance().getPassword(); 
    }
    
    public static boolean isLogined() {
        // True only for Logined; Reconnecting and the logining states count as not logged in.
        return IMPrivateMyself.getInstance().getLoginStatus().equals(IMMyself.LoginStatus.Logined);
    }
    
    //注册
    public static long register(long timeout, final OnActionListener listener)
    {
    	// The returned second-based time identifies this attempt in the global listener's
    	// callbacks. Validation failures report through notifyFailure with IMParamJudge's last
    	// error, or a fixed message for an empty app key.
    	final long time = System.currentTimeMillis() / 1000;
    	
    	if(!IMParamJudge.isCustomUserIDLegal(IMFacade.getCustomUserID()))
		{
			notifyFailure(listener, "register", time);
			return time;
		}
    	if(!IMParamJudge.isPasswordLegal(IMPrivateMyself.getInstance().getPassword()))
    	{
			notifyFailure(listener, "register", time);
			return time;
    	}
    	if(getAppKey().length() == 0)
    	{
    		notifyFailure(listener, "register", time, "appKey不能为空");
    		return time;
    	}
    	
    	// Register listens on IMActionUserLogin_failed for a String message; a null payload
    	// becomes an empty message and any other type is dropped without callbacks.
    	removeActionObservers();
    	
    	DTNotificationCenter.getInstance().addObserver("IMActionLogin_done", new Observer(){
    		public void update(Observable o, Object data) {
    			notifySuccess(listener, "register", time);
    		}});

    	DTNotificationCenter.getInstance().addObserver("IMActionUserLogin_failed", new Observer(){
    		public void update(Observable o, Object data) {
    			if(data == null)
    				data = "";
    			
    			if(!(data instanceof String))
    			{
    				DTLog.e("!(data instanceof String)");
    				return;
    			}
    			
    			String errorMsg = (String)data;
    			notifyFailure(listener, "register", time, errorMsg);
    		}});

    	// IMActionLogin.create runs before the shared instance from getInstance is filled with the
    	// current ID, stored UID, password and the settings' app key and run as PureRegister.
    	IMActionLogin.create();
    	IMActionLogin.getInstance().setType(IMActionLoginType.PureRegister);
    	IMActionLogin.getInstance().timeout = timeout;
    	IMActionLogin.getInstance().uid = IMPrivateMyself.getInstance().getUID();
    	IMActionLogin.getInstance().customUserID = IMMyself.getCustomUserID();
    	IMActionLogin.getInstance().appKey = IMAppSettings.getInstance().mAppKey;
    	IMActionLogin.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
    	IMActionLogin.getInstance().execute();
    	
    	return time;
    }
    
    //登录，不带登录超时时间
    public static long loginWithAutoRegister() {
		// Requires a legal ID and password, passes a timeout of 0 and no per-call listener, so
		// results reach only the global listener under the name loginWithAutoRegister.
		return login(false, 0, null);
	}

	/**
	 * With canLoginWithoutCustomUserID true, the ID and password may be empty but a non-empty
	 * value must be legal, and the action runs as OneKeyLogin named login; with false, both must
	 * be legal and it runs as PureLogin named loginWithAutoRegister. Example: an empty ID passes
	 * with true, while with false it fails at once through notifyFailure.
	 */
	public static long login(boolean canLoginWithoutCustomUserID, long timeout, final OnActionListener listener){
		final long time = System.currentTimeMillis() / 1000;
		final String action = canLoginWithoutCustomUserID ? "login" : "loginWithAutoRegister";

		if(canLoginWithoutCustomUserID)
		{
			if(!IMParamJudge.isCustomUserIDLegal(IMFacade.getCustomUserID()) && IMFacade.getCustomUserID() != null && IMFacade.getCustomUserID().length() != 0)
			{
				notifyFailure(listener, action, time);
				return time;
			}
		}
		else
		{
			if(!IMParamJudge.isCustomUserIDLegal(IMFacade.getCustomUserID()))
			{
				notifyFailure(listener, action, time);
				return time;
			}
		}

		if(canLoginWithoutCustomUserID)
		{
			if(!IMParamJudge.isPasswordLegal(IMPrivateMyself.getInstance().getPassword()) && IMPrivateMyself.getInstance().getPassword() != null && IMPrivateMyself.getInstance().getPassword().length() != 0)
			{
				notifyFailure(listener, action, time);
				return time;
			}
		}
		else
		{
			if(!IMParamJudge.isPasswordLegal(IMPrivateMyself.getInstance().getPassword()))
			{
				notifyFailure(listener, action, time);
				return time;
			}
		}

		//检查AppKey是否合法
    	if(getAppKey().length() == 0)
    	{
    		notifyFailure(listener, action, time, "appKey不能为空");
    		return time;
    	}

    	// After this only this call's observers remain. On success IMLoginHelper is told before
    	// the listeners are notified.
    	removeActionObservers();

    	DTNotificationCenter.getInstance().addObserver("IMActionLogin_done", new Observer() {

    		public void update(Observable o, Object data) {
    			IMLoginHelper.onLoginSuccess(DTAppEnv.getContext());
    			notifySuccess(listener, action, time);
    		}});

    	DTNotificationCenter.getInstance().addObserver("IMActionUserLogin_failed", new Observer() {

    		public void update(Observable o, Object data) {
    			if (data == null) {
    				data = "";
    			}
    			if (!(data instanceof String)) {
    				DTLog.e("!(data instanceof String)");
    				return;
    			}

    			String errorMsg = (String)data;
    			notifyFailure(listener, action, time, errorMsg);
    		}});


		// One-key path: when no ID is set but the settings hold a saved one-key ID, that ID and
		// its saved password become current through the public setters. If the saved password is
		// missing, only an error is logged and the login goes on with whatever ID and password are
		// current.
		if (canLoginWithoutCustomUserID) {
			// 一键登陆的接口
			if (IMMyself.getCustomUserID().length() == 0
					&& (IMAppSettings.getInstance().mOneKeyLoginCustomUserID != null
					&& IMAppSettings.getInstance().mOneKeyLoginCustomUserID.length() != 0)) {
				if (IMAppSettings.getInstance().mOneKeyLoginPassword == null
						|| IMAppSettings.getInstance().mOneKeyLoginPassword.length() == 0)
					DTLog.e("IMAppSettings.getInstance().mOneKeyLoginPassword == null || IMAppSettings.getInstance().mOneKeyLoginPassword.length() == 0");
				else
				{
					IMMyself.setCustomUserID(IMAppSettings.getInstance().mOneKeyLoginCustomUserID);
					IMMyself.setPassword(IMAppSettings.getInstance().mOneKeyLoginPassword);
				}
			}
		}

		// An empty password is stored and sent as a fixed default string instead.
		if(IMPrivateMyself.getInstance().getPassword().length() == 0)
			IMPrivateMyself.getInstance().setPassword("www.chat.example");

		// OneKeyLogin or PureLogin according to the flag; the timeout is passed through as given,
		// including 0.
		IMActionLogin.create();
		IMActionLogin.getInstance().setType(canLoginWithoutCustomUserID ? IMActionLoginType.OneKeyLogin : IMActionLoginType.PureLogin);
		IMActionLogin.getInstance().timeout = timeout;
		IMActionLogin.getInstance().uid = IMPrivateMyself.getInstance().getUID();
    	IMActionLogin.getInstance().customUserID = IMMyself.getCustomUserID();
    	IMActionLogin.getInstance().appKey = IMAppSettings.getInstance().mAppKey;
    	IMActionLogin.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
    	IMActionLogin.getInstance().execute();

		return time;
    }
    
    //退出登录，清空登录信息
    public static void logout() {
    	// Forgets the saved last-login ID and password so a later init or autoLogin finds no user
    	// to restore, then sets the status to None. sCustomUserID and the password in
    	// IMPrivateMyself stay as they are, and no socket call is made here.
    	IMAppSettings.getInstance().mLastLoginCustomUserID = "";
    	IMAppSettings.getInstance().mLastLoginPassword = "";
    	IMAppSettings.getInstance().saveFile();
    	
    	//当设置登录状态为No后，所有消息的广播监听都无效了
    	IMPrivateMyself.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
    }
    
    public static long sendText(String text, String customUserID) {
		// Text send with a timeout value of 10 and no per-call listener.
		return sendTextMessage(text, customUserID, 10, null);
	}
    
    /**
     * Stores the text as an unsent message in the recipient's history, announces it, then sends it
     * with IMActionSendMessage. The returned second-based time is the one given to
     * getUnsentUserMsg and to the action as sendTime, and identifies the send to the global
     * listener. Validation and rate failures report through notifyFailure with IMParamJudge's last
     * error.
     */
    public static long sendTextMessage(String text, String customUserID, long timeout, final OnActionListener listener) {

    	final long time = System.currentTimeMillis() / 1000;

    	if(!IMParamJudge.isCustomUserIDLegal(customUserID))
    	{
			notifyFailure(listener, "sendText", time);
			return time;
    	}
    	if(!IMParamJudge.isIMTextLegal(text))
    	{
			notifyFailure(listener, "sendText", time);
			return time;
    	}
    	
    	// Rate gate shared by the text, photo and custom-view sends: a send within 1000 ms of the
    	// stored last send is refused. The stored value is the previous send's second times 1000,
    	// so the gap runs from the start of that second. Example: a send at 5,400 ms stores 5,000;
    	// one at 5,900 sees 900 and is refused, one at 6,050 sees 1,050 and proceeds.
    	if(IMFacade.sLastSendTime != 0)
    	{
	    	if(System.currentTimeMillis() - IMFacade.sLastSendTime < 1000)
	    	{
				notifyFailure(listener, "sendText", time);
				return time;
	    	}
    	}
    	
    	// Recorded before the message is built, so a send that later fails still counts for the
    	// gate.
    	IMFacade.sLastSendTime = time * 1000;
    	
    	// A null message ends the call with only a log entry; no listener is told.
    	final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(customUserID, time);
    	if(userMsg == null)
    	{
    		DTLog.e("userMsg == null");
    		return time;
    	}
    	
    	userMsg.mToCustomUserID = customUserID;
    	userMsg.mContent = text;
    	userMsg.mUserMsgType = UserMsgType.Normal;
    	userMsg.saveFile();
    	
    	final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
    	if(history == null)
    	{
    		DTLog.e("history == null");
    		return time;
    	}
    	//把当前文本消息插入未发送消息列表，以便能及时显示
    	history.insertUnsentUserMsg(userMsg.mClientSendTime);
    	history.saveFile();
    	DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());
    	
    	// The recipient is moved into the recent contacts and that list's observers are notified
    	// before the network send starts.
    	IMPrivateRecentContacts.getInstance().insert(customUserID);
    	IMPrivateRecentContacts.getInstance().saveFile();
    	DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
    	
    	IMActionSendMessage sendAction = new IMActionSendMessage();
        // On success the unsent entry is replaced by the sent one and the history saved again; on
        // failure the unsent entry stays and is only reported.
        sendAction.successCallback = new ActionDoneEndCallback() {
		
			public void onActionDoneEnd() {
				history.replaceUnsentUserMsgToSent(userMsg);
		    	history.saveFile();
				
				notifySuccess(listener, "sendText", time);
			}
		};
		
		sendAction.failedEndCallback = new ActionFailedEndCallback() {
			
			public void onActionFailedEnd(String errorMsg) {
				// 这个错误发生的时候，文本信息不删除
				notifyFailure(listener, "sendText", time, errorMsg);
			}
		};
		
		sendAction.userMsg = userMsg;
		sendAction.timeout = timeout;
		sendAction.sendTime = time;
    	sendAction.execute();
    	
		return time;
	}

	//不发送消息，只把历史消息记录保存
	public static long saveUnsentUserMsg(UserMsgType type, String content, String toUserID) {
		// Stores a message of any type as unsent without sending it, without the rate gate and
		// without touching recent contacts; returns the second-based time used. A null from either
		// manager ends the call with a log entry.
		final long time = System.currentTimeMillis() / 1000;

		final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toUserID, time);
		if (userMsg == null) {
			DTLog.e("userMsg == null");
			return time;
		}

		userMsg.mToCustomUserID = toUserID;
		userMsg.mContent = content;
		userMsg.mUserMsgType = type;
		userMsg.saveFile();

		final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(toUserID);
		if (history == null) {
			DTLog.e("history == null");
			return time;
		}
		//把当前消息插入未发送消息列表，以便能及时显示
		history.insertUnsentUserMsg(userMsg.mClientSendTime);
		history.saveFile();
		DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());
		return time;
	}
    
    public static boolean startRecording(String customUserID) {
    	// False for an illegal recipient or when IMAudioSender refuses to start.
    	if(!IMParamJudge.isCustomUserIDLegal(customUserID))
    		return false;
    	
    	return IMAudioSender.getInstance().startRecordingToUser(customUserID);
    }

    /**
     * 结束录音并发送给指定用户
     */
    public static long stopRecording(boolean cancel, long timeout, final OnActionListener listener) {
    	// Ends the recording through IMAudioSender, passing cancel, timeout and this call's time.
    	// Send success and both record and send failures go through notifySuccess or notifyFailure
    	// under SendAudio; record success reports nothing. A false return from stopRecording only
    	// tells the per-call listener, with a fixed error text.
    	final long time = System.currentTimeMillis() / 1000;
    	
    	if(!IMAudioSender.getInstance().stopRecording(cancel, timeout, new OnAudioSenderListener(){
			
			public void onSendSuccess() {
				notifySuccess(listener, "SendAudio", time);
			}
			
			public void onSendFailure(String errorMsg) {
				notifyFailure(listener, "SendAudio", time, errorMsg);
			}
			
			public void onRecordSuccess() {
			}
			
			public void onRecordFailure(String errorMsg) {
				notifyFailure(listener, "SendAudio", time, errorMsg);
			}}, time))
    	{
    		if(listener != null)
    			listener.onFailure("IMSDK Error");
    	}
    	
    	return time;
    }
    
    public static long sendBitmap(Bitmap bitmap, String toUserID, long timeout, final OnActionProgressListener listener) {
    	// Saves the bitmap as a photo and stores a Photo message whose content is JSON holding the
    	// photo's fileID, width and height, then sends it. Unlike the text path it calls both
    	// listeners directly instead of through notifyFailure, so there is no UI-thread check and
    	// early failures arrive before the method returns. Early failures use the name sendBitmap;
    	// the send's own outcome uses SendBitmap.
    	final long time = System.currentTimeMillis() / 1000;
    	
    	if(!IMParamJudge.isCustomUserIDLegal(toUserID))
    	{
    		if(listener != null)
    			listener.onFailure(IMParamJudge.getLastError());
    		
    		if(IMFacade.sListener != null)
    			sListener.onActionFailure("sendBitmap", IMParamJudge.getLastError(), time);
    		
    		return time;
    	}

    	if(IMFacade.sLastSendTime != 0)
    	{
	    	if(System.currentTimeMillis() - IMFacade.sLastSendTime < 1000)
	    	{
	    		if(listener != null)
	    			listener.onFailure("发送频率太快");
	    		
	    		if(IMFacade.sListener != null)
	    			sListener.onActionFailure("sendBitmap", "发送频率太快", time);
	    		
	    		return time;
	    	}
    	}
    	
    	IMFacade.sLastSendTime = time * 1000;
    	
    	// The photo is saved before the message exists, so a later failure leaves it stored.
    	final IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(bitmap);
    	
    	photo.saveFile();
    	
    	final JSONObject jsonObject = new JSONObject();
    	try {
			jsonObject.put("fileID", photo.mFileID);
			jsonObject.put("width", photo.getBitmap().getWidth());
			jsonObject.put("height", photo.getBitmap().getHeight());
		} catch (JSONException e) {
			e.printStackTrace();
			DTLog.e("jsonObject.put error! jsonObject=" + jsonObject + " fileID=" + photo.mFileID + " width=" + photo.getBitmap().getWidth() + " height=" + photo.getBitmap().getHeight());
			if(listener != null)
    			listener.onFailure("IMSDK Error");
			
			if(IMFacade.sListener != null)
    			sListener.onActionFailure("sendBitmap", "IMSDK Error", time);
			
	    	return time;
		}

    	final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(toUserID, time);
    	
    	userMsg.mToCustomUserID = toUserID;
    	userMsg.mContent = jsonObject.toString();
    	userMsg.mUserMsgType = UserMsgType.Photo;
    	userMsg.saveFile();
    	
    	final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(toUserID);
    	//把当前图片消息插入未发送消息列表，以便能及时显示
    	history.insertUnsentUserMsg(userMsg.mClientSendTime);
    	history.saveFile();
    	DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());
    	
    	IMPrivateRecentContacts.getInstance().insert(toUserID);
    	IMPrivateRecentContacts.getInstance().saveFile();
    	DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
    	
    	IMActionSendMessage sendAction = new IMActionSendMessage();
        sendAction.successCallback = new ActionDoneEndCallback() {
		
			public void onActionDoneEnd() {
				history.replaceUnsentUserMsgToSent(userMsg);
				history.saveFile();

				if(listener != null)
					listener.onSuccess();
				if(IMFacade.sListener != null)
					sListener.onActionSuccess("SendBitmap", time);
			}
		};
		
		// Send progress is scaled by 1/100 for the listener, so 45 becomes 0.45; the global
		// listener gets no progress.
		sendAction.progressCallback = new ProgressCallback() {
			
			@Override
			public void onProgress(double progress) {
				if(listener != null)
					listener.onProgress(progress / 100);
			}
		};
		
		sendAction.failedEndCallback = new ActionFailedEndCallback() {
			
			public void onActionFailedEnd(String errorMsg) {
				if(listener != null)
    				listener.onFailure(errorMsg);
				if(IMFacade.sListener != null)
					sListener.onActionFailure("SendBitmap", errorMsg, time);
			}
		};
		
		sendAction.userMsg = userMsg;
		// A timeout of zero or below keeps the action's own default.
		if(timeout > 0)
			sendAction.timeout = timeout;
		sendAction.sendTime = time;
		sendAction.execute();
    	
		return time;
    }
    
    /**
     * Same flow as sendTextMessage with type CustomViewText, but without a text check, only the
     * per-call listener hears results, and a non-positive timeout keeps the action's default.
     */
    public static long sendCustomViewText(String text, String customUserID, long timeout, final OnActionListener listener) {

    	final long time = System.currentTimeMillis() / 1000;

    	if(!IMParamJudge.isCustomUserIDLegal(customUserID))
    	{
    		if(listener != null)
    			listener.onFailure(IMParamJudge.getLastError());
			return time;
    	}
    	
    	if(IMFacade.sLastSendTime != 0)
    	{
	    	if(System.currentTimeMillis() - IMFacade.sLastSendTime < 1000)
	    	{
	    		if(listener != null)
	    			listener.onFailure("发送频率太快");
				return time;
	    	}
    	}
    	
    	IMFacade.sLastSendTime = time * 1000;
    	
    	final IMUserMsg userMsg = IMUserMsgsMgr.getInstance().getUnsentUserMsg(customUserID, time);
    	userMsg.mToCustomUserID = customUserID;
    	userMsg.mContent = text;
    	userMsg.mUserMsgType = UserMsgType.CustomViewText;
    	userMsg.saveFile();
    	
    	final IMUserChatMsgHistory history = IMUserMsgHistoriesMgr.getInstance().getUserChatMsgHistory(customUserID);
    	//把当前文本消息插入未发送消息列表，以便能及时显示
    	history.insertUnsentUserMsg(userMsg.mClientSendTime);
    	history.saveFile();
    	DTNotificationCenter.getInstance().postNotification(history.getNewMsgNotificationKey());
    	
    	IMPrivateRecentContacts.getInstance().insert(customUserID);
    	IMPrivateRecentContacts.getInstance().saveFile();
    	DTNotificationCenter.getInstance().postNotification(IMPrivateRecentContacts.getInstance().notificationKey());
    	
    	IMActionSendMessage sendAction = new IMActionSendMessage();
        sendAction.successCallback = new ActionDoneEndCallback() {
		
			public void onActionDoneEnd() {
				history.replaceUnsentUserMsgToSent(userMsg);
		    	history.saveFile();
				if(listener != null)
					listener.onSuccess();
			}
		};
		
		sendAction.failedEndCallback = new ActionFailedEndCallback() {
			
			public void onActionFailedEnd(String errorMsg) {
				if(listener != null)
    				listener.onFailure(errorMsg);
			}
		};
		
		sendAction.userMsg = userMsg;
		if(timeout > 0)
			sendAction.timeout = timeout;
		sendAction.sendTime = time;
    	sendAction.execute();
    	
		return time;
	}
    
	/**
     * 设置接收IMSDK的消息事件。
     */
	public static void setListener(IMMyselfListener listener) {
		sListener = listener;
	}
	
	/**
	 * 获取登录用户CustomUserID。
	 * @return CustomUserID。
	 */
	public static String getCustomUserID() {
        // Null becomes an empty string, so callers can call length() on the result.
        if(sCustomUserID != null)
            return sCustomUserID;
        return "";
    }
    
	/**
	 * 获取登录用的AppKey。
	 * @return AppKey。
	 */
    public static String getAppKey() {
        // A null app key is replaced by an empty string inside the settings, so later direct reads
        // of mAppKey see it too.
        if(IMAppSettings.getInstance().mAppKey == null)
            IMAppSettings.getInstance().mAppKey = "";
        return IMAppSettings.getInstance().mAppKey;
    }
    
    /**
	 * 获取登录状态。
	 * @return 登录状态。
	 */
    public static LoginStatus getLoginStatus() {
        return IMPrivateMyself.getInstance().getLoginStatus();
    }

    /**
     * Reports success to the per-call listener and then the global listener, each posted with zero
     * delay instead of called in place. Called off the UI thread it logs an error and reports
     * nothing at all.
     */
    protected static void notifySuccess(final OnActionListener listener, final String action, final long time) {
    	if(!DTAppEnv.isUIThread()) {
        	DTLog.e("!DTAppEnv.isUIThread()");
        	return;
        }

		if(listener != null) {
			DTAppEnv.postDelayed(0,
			new Runnable() {
				
				public void run() {
					listener.onSuccess();
				}
			});
		}

    	if(IMFacade.sListener != null)
    		DTAppEnv.postDelayed(0, new Runnable() {
				
				public void run() {
					IMFacade.sListener.onActionSuccess(action, time);
				}
			});
    }

    protected static void notifyFailure(final OnActionListener listener, final String action, final long time) {
    	// Uses IMParamJudge's last error as the message, which is whatever the most recent failed
    	// check stored.
    	notifyFailure(listener, action, time, IMParamJudge.getLastError());
    }
    
	/**
	 * Failure counterpart of notifySuccess, with the same UI-thread rule and the same posting
	 * order.
	 */
	protected static void notifyFailure(final OnActionListener listener, final String action, final long time, final String message) {
		
		if(!DTAppEnv.isUIThread())
		{
			DTLog.e("!DTAppEnv.isUIThread()");
			return;
		}
		
		if(listener != null)
		{
			DTAppEnv.postDelayed(0, new Runnable() {
				
				public void run() {
					listener.onFailure(message);
				}
			});
		}
		
		if(IMFacade.sListener != null)
		{
			DTAppEnv.postDelayed(0, new Runnable() {
				
				public void run() {
					IMFacade.sListener.onActionFailure(action, message, time);
				}
			});
		}
	}
    
	
	public static void setReceiveTextListener(OnReceiveTextListener listener) {
		// The receive observers call this listener before the global one.
		sReceiveTextListener = listener;
    }
    
    public static void setReceiveBitmapListener(OnReceiveBitmapListener listener) {
    	sReceiveBitmapListener = listener;
    }
    
    public static void setConnectionChangedListener(OnConnectionChangedListener listener) {
    	sConnectionListener = listener;
    }
    
	/**
	 * Reacts to SOCKET_UPDATED by login status. Reconnecting with no login action starts a
	 * reconnect; Logined with a socket in None or Connecting also starts one; AutoLogining with no
	 * action, or one of type None, starts an auto-login. The remaining checks only log, and None
	 * and Logining change nothing.
	 */
	private static Observer sSocketObserver = new Observer(){
		public void update(Observable o, Object data)
		{
			DTLog.d("sSocketUpdatedObserver");
			DTLog.d("IMPrivateMyself.getInstance().getLoginStatus():" + IMPrivateMyself.getInstance().getLoginStatus());
			if(IMActionLogin.getInstance() != null)
				DTLog.d("IMActionLogin.getInstance().getType():" + IMActionLogin.getInstance().getType());
			DTLog.d("IMSocket.getInstance().getStatus():" + IMSocket.getInstance().getStatus());
			switch (IMPrivateMyself.getInstance().getLoginStatus()) {
			case None:
				break;
			// After tryReconnect, the checks below only log when the action is missing, of another
			// type or over; none changes state.
			case Reconnecting:
				if(IMActionLogin.getInstance() == null)
					tryReconnect();
				
				if(IMActionLogin.getInstance() == null)
				{
					DTLog.e("IMActionLogin.getInstance() == null");
					return;
				}
				if(IMActionLogin.getInstance().getType() != IMActionLoginType.Reconnect)
				{
					DTLog.e("IMActionLogin.getInstance().getType() != IMActionLoginType.Reconnect");
					return;
				}
	        	if(IMActionLogin.getInstance().isOver())
	        	{
	        		DTLog.e("IMActionLogin.getInstance().isOver()");
	        		return;
	        	}
				break;
			case Logined:
				
				// Socket statuses other than the three listed leave a Logined session alone.
				switch (IMSocket.getInstance().getStatus()) {
				case None:
				case Connecting:
					tryReconnect();
					break;
					
				case Connected:
					DTLog.wi("IMSocket.getInstance().getStatus()=Connected");
					break;
				}
				break;
			case Logining:
				if(IMActionLogin.getInstance() == null)
				{
					DTLog.w("IMActionLogin.getInstance() == null");
					return;
				}
				if(IMActionLogin.getInstance().getType() != IMActionLoginType.OneKeyLogin
						&& IMActionLogin.getInstance().getType() != IMActionLoginType.PureLogin
						&& IMActionLogin.getInstance().getType() != IMActionLoginType.PureRegister)
				{
					DTLog.w("IMActionLogin.getInstance().getType() != IMActionLoginType.OneKeyLogin && IMActionLogin.getInstance().getType() != IMActionLoginType.PureLogin && IMActionLogin.getInstance().getType() != IMActionLoginType.PureRegister");
					return;
				}
	        	if(IMActionLogin.getInstance().isOver())
	        	{
	        		DTLog.w("IMActionLogin.getInstance().isOver()");
	        		return;
	        	}
				break;
			case AutoLogining:
				
				if(IMActionLogin.getInstance() != null)
					DTLog.d("LoginType:" + IMActionLogin.getInstance().getType());
				
				// Both branches call tryAutoLogin; when the socket is not Connected the method
				// returns right after, skipping the type checks.
				if(IMActionLogin.getInstance() == null || IMActionLogin.getInstance().getType() == IMActionLoginType.None)
				{
					if(IMSocket.getInstance().getStatus() != DTSocketStatus.Connected)
					{
						tryAutoLogin();
						return;
					}
					else
						tryAutoLogin();
				}
	        	
				if(IMActionLogin.getInstance() == null)
				{
					DTLog.e("IMActionLogin.getInstance() == null");
					return;
				}
				if(IMActionLogin.getInstance().getType() != IMActionLoginType.AutoLogin)
				{
					DTLog.e("IMActionLogin.getInstance().getType() != IMActionLoginType.AutoLogin\n" + IMActionLogin.getInstance().getType().toString());
					return;
				}
	        	if(IMActionLogin.getInstance().isOver())
	        	{
	        		DTLog.e("IMActionLogin.getInstance().isOver()");
	        		return;
	        	}
				break;
			}
		}};

	static {
		// Runs when the class is first loaded, so the socket and message observers are in place
		// before init is called; they are registered once per class load.
		registerActionForGlobalLogin();
		registerNotificationForMessage();
	}
		
		/**
		 * Each user-message handler passes on only an IMUserMsg that was received, of the expected
		 * type, while Logined, with a non-zero own UID and addressed to that UID; anything else is
		 * dropped, mostly with a log entry.
		 */
		private static void registerNotificationForMessage()
		{
			DTNotificationCenter.getInstance().addObserver("IMReceiveText", new Observer(){
				public void update(Observable o, Object data)
				{
					if(!(data instanceof IMUserMsg))
	        		{
						DTLog.e("!(data instanceof IMUserMsg)");
	        			return;
	        		}
	        		IMUserMsg userMsg = (IMUserMsg)data;
	        		if(!userMsg.mIsRecv)
	        		{
	        			DTLog.e("!userMsg.mIsRecv");
						return;
	        		}
	        		if(userMsg.mUserMsgType != UserMsgType.Normal)
	        		{
	        			DTLog.w("userMsg.mUserMsgType != UserMsgType.Normal");
	        			return;
	        		}
	        		
		        	// Messages arriving in any other status are dropped without a log entry.
		        	if(IMFacade.getLoginStatus() != LoginStatus.Logined)
		        		return;
		        	
		        	if(IMPrivateMyself.getInstance().getUID() == 0)
		        	{
		        		DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
		        		return;
		        	}
		        	
		        	if(userMsg.getToUID() == 0)
		        	{
		        		DTLog.e("userMsg.getToUID() == 0");
		        		return;
		        	}
		        	if(userMsg.getToUID() != IMPrivateMyself.getInstance().getUID())
		        	{
		        		DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , userMsg.getToUID()=" + userMsg.getToUID() + "IMPrivateMyself.getInstance().getUID()=" + IMPrivateMyself.getInstance().getUID());
		        		return;
		        	}
		        	
		        	// The text listener is called first, then the global listener, both directly
		        	// rather than posted.
		        	if(IMFacade.sReceiveTextListener != null)
		        		IMFacade.sReceiveTextListener.onReceiveText(userMsg.mContent, userMsg.mFromCustomUserID, userMsg.mServerSendTime);
		        	if(IMFacade.sListener != null)
		        		IMFacade.sListener.onReceiveText(userMsg.mContent, userMsg.mFromCustomUserID, userMsg.mServerSendTime);
				}});
			
			// System texts skip the received, type and addressee checks; only Logined status and a
			// non-zero own UID are needed.
			DTNotificationCenter.getInstance().addObserver("IMReceiveSystemText", new Observer(){
				public void update(Observable o, Object data)
				{
					if (!(data instanceof IMSystemMessage)) {
						DTLog.e("!(data instanceof IMSystemMessage)");
						return;
					}
					IMSystemMessage message = (IMSystemMessage)data;

					if (IMFacade.getLoginStatus() != LoginStatus.Logined) {
						return;
					}

					if(IMPrivateMyself.getInstance().getUID() == 0)
					{
						DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
						return;
					}

					if(IMFacade.sReceiveTextListener != null) {
						DTLog.d("onReceiveText");
						IMFacade.sReceiveTextListener.onReceiveSystemText(message.mContent, message.mServerSendTime);
					}
					if(IMFacade.sListener != null) {
						DTLog.d("sListener onReceiveText");
						IMFacade.sListener.onReceiveSystemText(message.mContent, message.mServerSendTime);
					}
				}});
			
			// Acts only while logged in or auto-logging in. Clearing the saved last-login ID means
			// a later autoLogin finds no user; then the status becomes None, connect is called on
			// the socket and both listeners get a disconnection with true.
			DTNotificationCenter.getInstance().addObserver("LoginConflict", new Observer(){
				public void update(Observable o, Object data)
				{
					if(!IMPrivateMyself.getInstance().isLogined() && IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining)
						return;

					IMAppSettings.getInstance().mLastLoginCustomUserID = "";
					IMAppSettings.getInstance().saveFile();
					
					IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.None);
			       	IMSocket.getInstance().connect();

			       	if(IMFacade.sConnectionListener != null) {
			       		IMFacade.sConnectionListener.onDisconnected(true);
			       	}
			       	if(IMFacade.sListener != null) {
			       		IMFacade.sListener.onDisconnected(true);
			       	}
				}});
			
			// Audio results reach only the global listener, keyed by the message's client send
			// time; deliveries off the UI thread are dropped.
			DTNotificationCenter.getInstance().addObserver("StopRecordingThenSendAudio", new Observer(){
				public void update(Observable o, Object data)
				{
					if(!(data instanceof IMUserMsg))
        			{
						DTLog.e("!(data instanceof IMUserMsg)");
        				return;
        			}
					IMUserMsg userMsg = (IMUserMsg)data;
					if(userMsg.mUserMsgType != UserMsgType.Audio)
					{
						DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio");
						return;
					}
					
					if(!DTAppEnv.isUIThread())
		        	{
		        		DTLog.e("!DTAppEnv.isUIThread()");
		        		return;
		        	}

		        	if(IMFacade.sListener != null)
		        		IMFacade.sListener.onActionSuccess("StopRecordingThenSendAudio", userMsg.mClientSendTime);
				}});
			
			// Failure is reported with an empty message text.
			DTNotificationCenter.getInstance().addObserver("StopRecordingThenSendAudioFailed", new Observer(){
				public void update(Observable o, Object data)
				{
					if(!(data instanceof IMUserMsg))
        			{
						DTLog.e("!(data instanceof IMUserMsg)");
        				return;
        			}
        			IMUserMsg userMsg = (IMUserMsg)data;
					if(userMsg.mUserMsgType != UserMsgType.Audio)
					{
						DTLog.e("userMsg.mUserMsgType != UserMsgType.Audio");
						return;
					}
					
					if(!DTAppEnv.isUIThread())
		        	{
		        		DTLog.e("!DTAppEnv.isUIThread()");
		        		return;
		        	}
					
					if(IMFacade.sListener != null)
		        		IMFacade.sListener.onActionFailure("StopRecordingThenSendAudio", "", userMsg.mClientSendTime);
					
				}});
	        	
	        	// Announces an incoming photo message; its message ID is passed on as a string.
	        	DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapMessage", new Observer(){
					public void update(Observable o, Object data)
					{
						if(!(data instanceof IMUserMsg))
	        			{
							DTLog.e("!(data instanceof IMUserMsg)");
	        				return;
	        			}
	        			IMUserMsg userMsg = (IMUserMsg)data;
	        			if(!userMsg.mIsRecv)
	        			{
	        				DTLog.e("!userMsg.mIsRecv");
							return;
	        			}
	        			if(userMsg.mUserMsgType != UserMsgType.Photo)
	        			{
	        				DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
	        				return;
	        			}
	        			
			        	if(IMFacade.getLoginStatus() != LoginStatus.Logined)
			        		return;
			        	
			        	if(IMPrivateMyself.getInstance().getUID() == 0)
			        	{
			        		DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
			        		return;
			        	}
			        	
			        	if(userMsg.getToUID() == 0)
			        	{
			        		DTLog.e("userMsg.getToUID() == 0");
			        		return;
			        	}
			        	if(userMsg.getToUID() != IMPrivateMyself.getInstance().getUID())
			        	{
			        		DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() ," + "userMsg.getToUID()=" + userMsg.getToUID());
			        		return;
			        	}
			        	
			        	if(IMFacade.sReceiveBitmapListener != null)
			        		IMFacade.sReceiveBitmapListener.onReceiveBitmapMessage(String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);
			        	
			        	if(IMFacade.sListener != null)
			        		IMFacade.sListener.onReceiveBitmapMessage(String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);
			        	
					}});
	        	
	        	// A missing or non-numeric progress value in the extra data is caught and passed
	        	// on as 0.0; the value is not scaled as on the send path.
	        	DTNotificationCenter.getInstance().addObserver("IMReceiveBitmapProgress", new Observer(){
					public void update(Observable o, Object data)
					{
						if(!(data instanceof IMUserMsg))
	        			{
							DTLog.e("!(data instanceof IMUserMsg)");
	        				return;
	        			}
	        			IMUserMsg userMsg = (IMUserMsg)data;
	        			if(!userMsg.mIsRecv)
	        			{
	        				DTLog.e("!userMsg.mIsRecv");
							return;
	        			}
	        			if(userMsg.mUserMsgType != UserMsgType.Photo)
	        			{
	        				DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
	        				return;
	        			}
	        			
			        	if(IMFacade.getLoginStatus() != LoginStatus.Logined)
			        		return;
			        	
			        	if(IMPrivateMyself.getInstance().getUID() == 0)
			        	{
			        		DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
			        		return;
			        	}
			        	
			        	if(userMsg.getToUID() == 0)
			        	{
			        		DTLog.e("userMsg.getToUID() == 0");
			        		return;
			        	}
			        	if(userMsg.getToUID() != IMPrivateMyself.getInstance().getUID())
			        	{
			        		DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , userMsg.getToUID()=" + userMsg.getToUID());
			        		return;
			        	}
			        	
			        	if(userMsg.mExtraData == null) {
			        		DTLog.e("userMsg.mExtraData == null");
			        		return;
			        	}
		        		
		        		double progress = 0.0;
						try {
							progress = userMsg.mExtraData.getDouble("progress");
						} catch (JSONException e) {
							e.printStackTrace();
						}
	            		if(IMFacade.sReceiveBitmapListener != null)
	            			IMFacade.sReceiveBitmapListener.onReceiveBitmapProgress(progress, String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);
	            		if(IMFacade.sListener != null)
	            			IMFacade.sListener.onReceiveBitmapProgress(progress, String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);
					}});
	        	
	        	// The image is looked up by file ID; an illegal ID or a photo without a bitmap
	        	// drops the notification.
	        	DTNotificationCenter.getInstance().addObserver("IMReceiveBitmap", new Observer(){
					public void update(Observable o, Object data)
					{
						if(!(data instanceof IMUserMsg))
	        			{
							DTLog.e("!(data instanceof IMUserMsg)");
	        				return;
	        			}
	        			IMUserMsg userMsg = (IMUserMsg)data;
	        			if(!userMsg.mIsRecv)
	        			{
	        				DTLog.e("!userMsg.mIsRecv");
							return;
	        			}
	        			if(userMsg.mUserMsgType != UserMsgType.Photo)
	        			{
	        				DTLog.e("userMsg.mUserMsgType != UserMsgType.Photo");
	        				return;
	        			}
	        			
			        	if(IMFacade.getLoginStatus() != LoginStatus.Logined)
			        		return;
			        	
			        	if(IMPrivateMyself.getInstance().getUID() == 0)
			        	{
			        		DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
			        		return;
			        	}
			        	
			        	if(userMsg.getToUID() == 0)
			        	{
			        		DTLog.e("userMsg.getToUID() == 0");
			        		return;
			        	}
			        	if(userMsg.getToUID() != IMPrivateMyself.getInstance().getUID())
			        	{
			        		DTLog.e("userMsg.getToUID() != IMPrivateMyself.getInstance().getUID() , userMsg.getToUID()=" + userMsg.getToUID());
			        		return;
			        	}
	        			
	        			String fileID = userMsg.getFileID();
	        			if(!IMParamJudge.isFileIDLegal(fileID))
	        			{
	        				DTLog.e("!IMParamJudge.isFileIDLegal(fileID)");
	        				return;
	        			}
	        			
	        			IMImagePhoto photo = IMImagesMgr.getInstance().getPhoto(fileID);
	        			if(photo.getBitmap() == null)
	        			{
	        				DTLog.e("photo.getBitmap() == null");
	        				return;
	        			}
	        			
	        			if(IMFacade.sReceiveBitmapListener != null)
	        				IMFacade.sReceiveBitmapListener.onReceiveBitmap(photo.getBitmap(), String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);

	        			if(IMFacade.sListener != null)
	        				IMFacade.sListener.onReceiveBitmap(photo.getBitmap(), String.valueOf(userMsg.mMsgID), userMsg.mFromCustomUserID, userMsg.mServerSendTime);

					}});
		}
		
		/**
		 * Entering Reconnecting is reported as a disconnection with false to both listeners,
		 * unlike the true that LoginConflict sends.
		 */
		private static void registerActionForGlobalLogin() {
			DTNotificationCenter.getInstance().addObserver("SOCKET_UPDATED", sSocketObserver);

			DTNotificationCenter.getInstance().addObserver("IMLoginStatusUpdated", new Observer(){
				public void update(Observable o, Object data) {
					if (IMPrivateMyself.getInstance().getLoginStatus() == LoginStatus.Reconnecting) {
						if (sConnectionListener != null) {
							sConnectionListener.onDisconnected(false);
						}
						if (sListener != null) {
							sListener.onDisconnected(false);
						}
					}

					if (sLoginStatusListener == null) {
						return;
					}

					// The payload is the previous status and the new one is read from
					// IMPrivateMyself; any other payload drops the status callback.
					if (!(data instanceof IMMyself.LoginStatus)) {
						DTLog.e("!(data instanceof LoginStatus)");
						return;
					}

					IMMyself.LoginStatus oldStatus = (IMMyself.LoginStatus) data;
					sLoginStatusListener.onLoginStatusChanged(oldStatus, getLoginStatus());
				}
			});
		}
	    
	    /**
	     * Removes every observer under the three login outcome keys, including those of a
	     * still-pending call, so only the latest login-style call receives a result.
	     */
	    private static void removeActionObservers()
		{
			DTNotificationCenter.getInstance().removeObservers("IMActionLogin_done");
			DTNotificationCenter.getInstance().removeObservers("IMActionUserLogin_failed");
			DTNotificationCenter.getInstance().removeObservers("IMActionLogin_failed");
		}

	    public static long getLastSendTime() {
	    	// Milliseconds rounded down to a whole second, or 0 if nothing was sent.
	    	return IMFacade.sLastSendTime;
	    }
	    
	    /**
	     * Starts an AutoLogin action from the stored UID, ID and password. It needs auto-login
	     * enabled, a non-zero UID, a status of None or AutoLogining and a non-empty password,
	     * otherwise it returns without reporting. Its outcome reaches whatever observers autoLogin
	     * or init left registered.
	     */
	    private static void tryAutoLogin() {
	    	DTLog.d("tryAutoLogin");
			
			if (IMAppSettings.getInstance().getAutoLogin() == false) {
				return;
			}
			if(IMPrivateMyself.getInstance().getUID() == 0)
			{
				DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
				return;
			}
			
			if(IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.None && IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining)
			{
				DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.None && IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.AutoLogining");
				return;
			}
			
    		if(IMPrivateMyself.getInstance().getPassword() == null || IMPrivateMyself.getInstance().getPassword().length() == 0)
    		{
    			DTLog.e("IMPrivateMyself.getInstance().getPassword() == null || IMPrivateMyself.getInstance().getPassword().length() == 0");
    			return;
    		}
    		
    		DTLog.d("AutoLogin begin");
    		
    		IMActionLogin.create();
        	IMActionLogin.getInstance().setType(IMActionLoginType.AutoLogin);
        	IMActionLogin.getInstance().uid = IMPrivateMyself.getInstance().getUID();
        	IMActionLogin.getInstance().customUserID = IMPrivateMyself.getInstance().getCustomUserID();
        	IMActionLogin.getInstance().appKey = IMAppSettings.getInstance().mAppKey;
        	IMActionLogin.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
        	IMActionLogin.getInstance().execute();
		}
	    
	    /**
	     * A Logined session whose socket is not Connected is first moved to Reconnecting; after
	     * that only Reconnecting proceeds. Example: Logined with socket Connecting becomes
	     * Reconnecting and continues, while Logined with socket Connected returns. Only a done
	     * observer is registered, so a failed reconnect reports nothing from here.
	     */
	    private static void tryReconnect() {
	    	DTLog.d("tryReconnect");
			if(IMPrivateMyself.getInstance().getUID() == 0)
			{
				DTLog.e("IMPrivateMyself.getInstance().getUID() == 0");
				return;
			}
			
			if(IMPrivateMyself.getInstance().getLoginStatus() == LoginStatus.Logined)
			{
				if(IMSocket.getInstance().getStatus() == DTSocketStatus.Connected)
				{
					DTLog.e("IMSocket.getInstance().getStatus() == DTSocketStatus.Connected");
					return;
				}
				IMPrivateMyself.getInstance().setLoginStatus(LoginStatus.Reconnecting);
			}

			if(IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting)
			{
				DTLog.e("IMPrivateMyself.getInstance().getLoginStatus() != LoginStatus.Reconnecting");
				return;
			}

			removeActionObservers();
			
			// Handed to ReconnectObserver as the identifier for the reconnect success report.
			final long time = System.currentTimeMillis() / 1000;

			DTNotificationCenter.getInstance().addObserver("IMActionLogin_done", new ReconnectObserver(time));

			IMActionLogin.create();
			IMActionLogin.getInstance().setType(IMActionLoginType.Reconnect);
			IMActionLogin.getInstance().uid = IMPrivateMyself.getInstance().getUID();
			IMActionLogin.getInstance().customUserID = IMPrivateMyself.getInstance().getCustomUserID();
			IMActionLogin.getInstance().appKey = IMAppSettings.getInstance().mAppKey;
			IMActionLogin.getInstance().setPassword(IMPrivateMyself.getInstance().getPassword());
			IMActionLogin.getInstance().execute();
		}

	public static void setLoginStatusListener(OnLoginStatusChangedListener listener) {
		// Null stops status callbacks, since the status observer checks for null first.
		sLoginStatusListener = listener;
	}
}
