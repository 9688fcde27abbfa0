/*
 * Hosts a Cocos2d-x game activity and connects its native code to a companion library, with
 * separate sign-in and game-connection flows. The static entry points reach the most recently
 * constructed activity through a weak reference and start companion requests. Each request's
 * answer returns through onActivityResult by request code and is passed to one of the native
 * callbacks. A connect or sign-in request first binds the service; when binding succeeds, the
 * stored initial info is applied and the stored title ID list picks the next request. Audio focus
 * is requested at creation and then follows window focus, and a separate check tests whether the
 * app is signed with the debug certificate.
 */
package com.torremex.beyondtouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.playstation.companionutil.CompanionUtilException;
import com.playstation.companionutil.CompanionUtilInitialInfo;
import com.playstation.companionutil.CompanionUtilInitialInfoException;
import com.playstation.companionutil.CompanionUtilManager;
import com.playstation.companionutil.CompanionUtilServerData;
import com.playstation.companionutil.CompanionUtilSigninData;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxRenderer;

public class BeyondTouch extends Cocos2dxActivity {

	/**
	 * Carries the pending title ID list and initial info from the static calls to the bind-service
	 * result, and receives messages from the companion service.
	 */
	private MyCompanionUtilHandler mCompanionUtilHandler;
	/**
	 * The manager is built with this offset and answers each of its requests with the offset plus
	 * the request's number (0x100 to 0x106), giving the request code values below.
	 * onActivityResult reacts only to those; any other code goes only to the superclass.
	 */
	private static final int      REQUEST_CODE_OFFSET                  = 0xff;
	private static final int      REQUEST_CONNECT_AND_START_GAME       = 0x1ff;
	private static final int      REQUEST_REMOTE_OSK                   = 0x200;
	private static final int      REQUEST_DISCONNECT                   = 0x201;
	private static final int      REQUEST_BIND_SERVICE                 = 0x202;
	private static final int      REQUEST_UNBIND_SERVICE               = 0x203;
	private static final int      REQUEST_SIGNIN                       = 0x204;
	private static final int      REQUEST_SIGNIN_AS_ANOTHER_USER       = 0x205;

	/**
	 * Built at field initialization, so it exists before the constructor body runs and is never
	 * replaced afterwards.
	 */
	private CompanionUtilManager  mCompanionManager = new CompanionUtilManager(REQUEST_CODE_OFFSET);

	/** One listener for every audio focus request, so that abandoning it releases the focus held. */
	private AudioManager.OnAudioFocusChangeListener mAfChangeListener = new AudioManager.OnAudioFocusChangeListener() {
	    public void onAudioFocusChange(int focusChange) {
	    }
	};

	/**
	 * Every static entry point goes through this reference; the constructor overwrites it, so
	 * calls target the latest instance, and being weak it does not keep that activity from being
	 * collected.
	 */
	private static WeakReference<BeyondTouch> s_Instance;

	/**
	 * Compared in isDebuggable with the subject of each signing certificate.
	 */
	private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

	static {
        // Loaded in the static initializer, so the native methods below are bound before any
        // instance can call them.
        System.loadLibrary("beyondtouch");
        s_Instance = null;
    }

	/**
	 * Callbacks into native code that report each request's outcome; error variants receive a
	 * ready-formatted message.
	 */
	private static native void nativeDisconnected(String errorMessage);
	private static native void nativeConnectionSucceeded(String name, String ipAddress);
	private static native void nativeConnectionFailed(String errorMessage);
	private static native void nativeConnectionCanceled();
	private static native void nativeSigninSucceeded();
	private static native void nativeSigninFailed(String errorMessage);
	private static native void nativeSigninCanceled();
	private static native void nativeRemoteOskClosed();

	public BeyondTouch() {
        // This is a static field of the manager class, so the broadcast address it sets applies to
        // every manager, not only this activity's.
        CompanionUtilManager.mBroadCastAddress = "192.168.0.255";
		mCompanionUtilHandler = new MyCompanionUtilHandler(this);
        s_Instance = new WeakReference<BeyondTouch>(this);
	}

	@Override
	protected void finalize() throws Throwable
	{
        // A newer activity's reference stays; only this one's cleared reference is dropped.
        if (s_Instance != null && s_Instance.get() == null)
            s_Instance = null;
        super.finalize();
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    	// Uses the same listener as onWindowFocusChanged, so a later abandon releases this
    	// request.
    	am.requestAudioFocus(mAfChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Makes the volume keys adjust the music stream the game plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy(){
        // Disconnect and unbind sit in separate try blocks so a failing disconnect still lets the
        // service be unbound.
        try {
        	mCompanionManager.disconnect();
        } catch (CompanionUtilException e) {
        	e.printStackTrace();
        }
        try {
			mCompanionManager.unbindService();
		} catch (CompanionUtilException e) {
			e.printStackTrace();
		}

        super.onDestroy();
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    try { 
			AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			    
	        // Losing window focus releases audio focus and reports false to the renderer;
	        // regaining it requests focus again and reports true.
	        if(!hasFocus)
	        {
	    	    am.abandonAudioFocus(mAfChangeListener);
	    	    
	    	    Cocos2dxRenderer.focus(false);
	        }
	        else
	        {
			    am.requestAudioFocus(mAfChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	    	    
	    	    Cocos2dxRenderer.focus(true);
	        }
		}
		catch (Exception ex) {
			// Any exception is printed rather than thrown, so a focus change cannot end the
			// activity.
			ex.printStackTrace();
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The superclass sees every result first, including codes this switch ignores.
		super.onActivityResult(requestCode, resultCode, data);

		CompanionUtilServerData   connectionResult;
		CompanionUtilSigninData   signinResult;
		Integer                   result;
        String                    errMsgFmt;
        String                    errMsg;
    	// Used only to load the shared error-message format string.
    	Context                   ctx = getContext();
		
		// result codes: -1 = succeeded, 0 = canceled, anything else is an error
		switch (requestCode) {
		case REQUEST_CONNECT_AND_START_GAME: 
			// obtain the result
			connectionResult = (CompanionUtilServerData) mCompanionManager.getResult(requestCode, resultCode, data);
			Log.d("CompanionUtil", "REQUEST_CONNECT_AND_START_GAME:" + connectionResult);

			if (connectionResult.getError() == 0) { //Cancel
	        	nativeConnectionCanceled();
			} else if (connectionResult.getError() == -1){
				nativeConnectionSucceeded(connectionResult.getName(), connectionResult.getIpAddress());
			} else {
				errMsgFmt = ctx.getResources().getString(R.string.com_playstation_companionutil_msg_error_occurred);
            	// Codes are shown in uppercase hex; for example error -2 with detail 16 gives the
            	// format string followed by " (FFFFFFFE, 10)".
            	errMsg = (errMsgFmt + " (" + Integer.toHexString(connectionResult.getError()).toUpperCase(Locale.ENGLISH) + ", "                        
                        + Integer.toHexString(connectionResult.getDetailError()).toUpperCase(Locale.ENGLISH) + ")");
	        	nativeConnectionFailed(errMsg);
			}
			break;

		case REQUEST_REMOTE_OSK:
			// obtain the result
			result = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
			Log.d("CompanionUtil", "REQUEST_REMOTE_OSK:" + result);
			nativeRemoteOskClosed();
			break;

		case REQUEST_DISCONNECT:
			// obtain the result
			result = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
			Log.d("CompanionUtil", "REQUEST_DISCONNECT:" + result);

			// error
			errMsgFmt = ctx.getResources().getString(R.string.com_playstation_companionutil_msg_error_occurred);
        	// No value is treated as success here: any result, -1 included, is sent to native code
        	// as a disconnection message with the code in hex, such as " (FFFFFFFF)".
        	errMsg = errMsgFmt + " (" + Integer.toHexString(result).toUpperCase(Locale.ENGLISH) + ")";
	        nativeDisconnected(errMsg);
			break;

		case REQUEST_BIND_SERVICE:
			// obtain the result
			result = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
			System.out.println("REQUEST_BIND_SERVICE:" + result);
			Log.d("CompanionUtil", "REQUEST_BIND_SERVICE:" + result);
			
			// Only a successful bind continues the flow; any other result is just logged and no
			// native callback runs.
			if (result == -1) {
				try {
					// Applies the info stored by setInitialInfo, so that call has to come before
					// the bind succeeds; failures to apply it are ignored and the flow goes on.
					mCompanionManager.setInitialInfo(mCompanionUtilHandler.mInitialInfo);
				} catch (CompanionUtilInitialInfoException e) {
				} catch (CompanionUtilException e) {
				}

				// A null or empty list means the bind was started for sign-in, so sign-in is
				// requested instead of a game connection.
				if ((mCompanionUtilHandler.mNpTitleIds != null) && (!mCompanionUtilHandler.mNpTitleIds.isEmpty()))
				{
					mCompanionManager.connectAndStartGame(mCompanionUtilHandler.mNpTitleIds);
				}
				else
					mCompanionManager.signin();
			}
			break;

		case REQUEST_UNBIND_SERVICE:
			// obtain the result
			result = (Integer) mCompanionManager.getResult(requestCode, resultCode, data);
			Log.d("CompanionUtil", "REQUEST_UNBIND_SERVICE:" + result);
			break;
			
		case REQUEST_SIGNIN:
			// obtain the result
			signinResult = (CompanionUtilSigninData) mCompanionManager.getResult(requestCode, resultCode, data);
			Log.d("CompanionUtil", "REQUEST_SIGNIN:" + signinResult.getError());
			
			// On success the online ID is logged only when the manager reports a signed-in user,
			// but native code is told of success either way.
			if (signinResult.getError() == -1){
				if (mCompanionManager.isSignin())
				{
					Log.d("CompanionUtil", "Signin as: " + mCompanionManager.getOnlineId());
				}
	        	nativeSigninSucceeded();
				
			} else if (signinResult.getError() == 0){
	        	nativeSigninCanceled();
			} else {
				errMsgFmt = ctx.getResources().getString(R.string.com_playstation_companionutil_msg_error_occurred);
            	errMsg = (errMsgFmt + " (" + Integer.toHexString(signinResult.getError()).toUpperCase(Locale.ENGLISH) + ", "
                        + Integer.toHexString(signinResult.getDetailError()).toUpperCase(Locale.ENGLISH) + ")");
	        	nativeSigninFailed(errMsg);
			}
			break;

		case REQUEST_SIGNIN_AS_ANOTHER_USER:
			// obtain the result
			signinResult = (CompanionUtilSigninData) mCompanionManager.getResult(requestCode, resultCode, data);
		
			// Here success needs both -1 and a signed-in user; a -1 without a signed-in user falls
			// into the error branch and reports " (FFFFFFFF, detail)".
			if (signinResult.getError() == -1
					&& mCompanionManager.isSignin()) {
				Log.d("CompanionUtil", "Signin as: " + mCompanionManager.getOnlineId());
	        	nativeSigninSucceeded();
			}   else if (signinResult.getError() == 0){
	        	nativeSigninCanceled();
		    }else {
				errMsgFmt = ctx.getResources().getString(R.string.com_playstation_companionutil_msg_error_occurred);
            	errMsg = (errMsgFmt + " (" + Integer.toHexString(signinResult.getError()).toUpperCase(Locale.ENGLISH) + ", "
                        + Integer.toHexString(signinResult.getDetailError()).toUpperCase(Locale.ENGLISH) + ")");
	        	nativeSigninFailed(errMsg);
			}
			break;
		}
	}

	/**
	 * Stores the list first because the connection request itself is sent only after the bind
	 * result arrives under REQUEST_BIND_SERVICE.
	 */
	private void connectAndStartGame(ArrayList<String> NpTitleIds)
	{
	    // set the list of possible Np Title ID in the handler
        mCompanionUtilHandler.mNpTitleIds = NpTitleIds;

	    // bind services
        mCompanionManager.bindService(this, mCompanionUtilHandler);
	}

	public static void connectAndStartGame(String[] NpTitleIdsArray)
	{
        // Concatenating the array logs its type and identity hash, not the title IDs.
        Log.d("CompanionUtil", "connectAndStartGame: " + NpTitleIdsArray);

		if (s_Instance != null)
		{
        	// Copies the array element by element into the list form the manager accepts.
        	ArrayList<String> NpTitleIds = new ArrayList<String>();
        	for (int i = 0 ; i < NpTitleIdsArray.length ; ++i)
        	{
        		NpTitleIds.add(NpTitleIdsArray[i]);
        	}
    		
			s_Instance.get().connectAndStartGame(NpTitleIds);
		}
	}

	private boolean setInitialInfo(CompanionUtilInitialInfo InitialInfo)
	{
		mCompanionUtilHandler.mInitialInfo = InitialInfo;

		return true;
	}

	/**
	 * Builds the info and only stores it in the handler; returns true when an instance is
	 * registered and false otherwise.
	 */
	public static boolean setInitialInfo(String ClientId, String ClientSecret, int ServerEnvironment)
	{
		boolean bIsSet = false;
		
		if (s_Instance != null)
		{
			CompanionUtilInitialInfo InitialInfo = new CompanionUtilInitialInfo();
			InitialInfo.setClientId(ClientId);
			InitialInfo.setClientSecret(ClientSecret);
			InitialInfo.setServer(ServerEnvironment);
			bIsSet = s_Instance.get().setInitialInfo(InitialInfo);
		}
		
		return bIsSet;
	}

	/**
	 * Only binds the service; the sign-in request follows from the bind result when no title IDs
	 * are stored.
	 */
	public static void signin()
	{
		if (s_Instance != null)
		{
			s_Instance.get().mCompanionManager.bindService(s_Instance.get(), s_Instance.get().mCompanionUtilHandler);
		}
	}

	/**
	 * Returns false when no instance is registered or the manager throws, so false does not tell
	 * the two cases from "signed out".
	 */
	public static boolean isSignin()
	{
		boolean isSignin = false;
		
		if (s_Instance != null)
		{
			try
			{
				isSignin = s_Instance.get().mCompanionManager.isSignin();
			}
			catch (CompanionUtilException e)
			{
                Log.d("CompanionUtil", "Failed isSignin with exception: " + e.getLocalizedMessage());
			}
		}
		
		return isSignin;
	}

	/**
	 * Returns null when no instance is registered or the manager throws.
	 */
	public static String getOnlineId()
	{
		String onlineId = null;
		
		if (s_Instance != null)
		{
			try
			{
				onlineId = s_Instance.get().mCompanionManager.getOnlineId();
			}
			catch (CompanionUtilException e)
			{
                Log.d("CompanionUtil", "Failed getOnlineId with exception: " + e.getLocalizedMessage());
			}
		}
		
		return onlineId;
	}

	/**
	 * Unlike signin, this calls the manager directly without binding; the answer arrives under
	 * REQUEST_SIGNIN_AS_ANOTHER_USER.
	 */
	public static void signinAsAnotherUser()
	{
		if (s_Instance != null)
		{
			try
			{
				s_Instance.get().mCompanionManager.signinAsAnotherUser();
			}
			catch (CompanionUtilException e)
			{
                Log.d("CompanionUtil", "Failed signinAsAnotherUser with exception: " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * True means the request was issued, not that the keyboard opened; closing is reported later
	 * through nativeRemoteOskClosed.
	 */
	public static boolean openRemoteOsk()
	{
		boolean bIsOpen = false;
		
		if (s_Instance != null)
		{
			s_Instance.get().mCompanionManager.openRemoteOsk();
			bIsOpen = true;
		}
		
		return bIsOpen;
	}

	public static void disconnect()
	{
		if (s_Instance != null)
		{
			try
			{
				s_Instance.get().mCompanionManager.disconnect();
			}
			catch (CompanionUtilException e)
			{
                Log.d("CompanionUtil", "Failed disconnect with exception: " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Reads the package's signing certificates, parses each as X.509 and returns true as soon as
	 * one subject equals DEBUG_DN; with no match, or if the package or a certificate cannot be
	 * read, it returns false.
	 */
	public static boolean isDebuggable()
	{
		boolean debuggable = false;
		
		if (s_Instance == null)
			return false;
		
		Context myContext = s_Instance.get().getContext();
		
	    try {
	        PackageInfo pinfo = myContext.getPackageManager().getPackageInfo(myContext.getPackageName(), PackageManager.GET_SIGNATURES);
	        Signature signatures[] = pinfo.signatures;

	        CertificateFactory cf = CertificateFactory.getInstance("X.509");

	        for ( int i = 0; i < signatures.length; i++)  {
	            ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
	            X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
	            // X500Principal equality compares canonical names, so differences in spacing or
	            // case in the certificate's name still match.
	            debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
	            if (debuggable)
	                break;
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	        //debuggable variable will remain false
	    } catch (CertificateException e) {
	        //debuggable variable will remain false
	    }
	    
		return debuggable;
	}


	// Forwards network connection errors from the companion service to native code.
	private static class MyCompanionUtilHandler extends Handler {
		/**
		 * Static, so the initial info is shared by all handler instances, while the title ID list
		 * belongs to each handler.
		 */
		public static CompanionUtilInitialInfo mInitialInfo = null;
		public ArrayList<String>      mNpTitleIds     = null;
		public MyCompanionUtilHandler(Activity activity) {
		}

		@Override
        public void handleMessage(Message msg) {
			Context ctx = getContext();
			// Only one message code is acted on; every other message is ignored.
			switch (msg.what) {
			case 512: // network connection error
				String errorString = ctx.getResources().getString(R.string.com_playstation_companionutil_msg_error_while_network_connection);
				
				nativeDisconnected(errorString);
				break;
			default:
			}
		}
	}
}
