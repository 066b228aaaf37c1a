/*
 * Bridges the ADM SDK and Unity: Unity calls the static methods, each of which forwards to one
 * lazily created shared instance, and the ADM message handler later calls the instance's on*
 * methods. obtainRegistrationId stores the target object, the four callback method names and the
 * key, and later results go back through UnityPlayer.UnitySendMessage to those names, so it must
 * run before registration results can reach Unity. Incoming messages go to Unity and are also
 * handed to UNNotificationHelper with the icon options set by setRemoteNotificationOptions.
 */
package jp.co.zenledex.lib.ADM;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.unity3d.player.UnityPlayer;

import jp.co.zenledex.lib.Notification.UNNotificationHelper;

/**
 * ADMのヘルパー
 */
public class UNADMHelper {
	private static final String TAG = "UNADMHelper";

	// error message
	private static final String ERROR_NEW_ADM = "Error creating instance of ADM.";
	private static final String ERROR_ADM_IS_NOT_SUPPORTED = "Error ADM is not supported on the current device.";

	/**
	 * インスタンス
	 */
	private static UNADMHelper mInstance;

	/*! ADM SDK利用可否 */
	private boolean mADMAvailable = false;

	/*! UNServiceのパッケージをつけたクラス名(UnitySendMessageに使う) */
	private String mCallbackClass = "";

	/*! 	登録成功コールバック名. */
	private String mReceiveRegistered = "";
	/*! 	登録解除成功コールバック名. */
	private String mReceiveUnregistered = "";
	/*! 	登録失敗コールバック名. */
	private String mReceiveRegistrationError = "";
	/*! 	リモートプッシュ通知受信成功コールバック名.  */
	private String mReceiveMessage = "";

	/*! リモート通知のキー（端末に複数の同一アプリが入っている場合にアプリを特定する為に必要） */
	private String mRemoteNotificationKey;

	/*! スモールアイコンのリソース名 */
	private String mSmallIconResName = "";
	/*! ラージアイコンのファイルパス名 */
	private String mLargeIconPathName = "";



	/***
	 * コンストラクタ
	 */
	private UNADMHelper() {
		// ADM SDK利用可否
		try {
			// Probes for the SDK class once, at construction; isAvailable reports this cached
			// result without creating an ADM object.
			Class.forName("com.amazon.device.messaging.ADM");
			mADMAvailable = true;
		} catch (ClassNotFoundException e) {
			mADMAvailable = false;
		}
	}
	
	public static UNADMHelper getInstance()
	{
		// Created on first use; all static entry points and ADM callbacks share this one instance,
		// so fields set by one call are seen by the others.
		if (null == mInstance)
			mInstance = new UNADMHelper();
		
		return mInstance;
	}
	/**
	 * Builds a fresh ADM object on every call from Unity's current activity, and returns null
	 * instead of throwing when the SDK classes are absent at run time; each caller treats null as
	 * not supported.
	 */
	private ADM getADM() {
		try {
			// Create an instance of ADM. Don't do this in onCreate().
			// Save it to a local variable so it's easily accessible.
			Activity activity = UnityPlayer.currentActivity;
			return new ADM(activity);
		} catch (java.lang.NoClassDefFoundError e) {
			// ADM SDKが無い端末ではNoClassDefFoundErrorになる
			Log.e(TAG, "unable to crate new-instance of class ADM. Exception: " + e);
			return null;
		}
	}
	public static boolean isAvailable()
	{
		return UNADMHelper.getInstance().mADMAvailable;
	}

	/**
	 * ADMがサポートされているかを調べる.<br>
	 * @return サポートされていればtrue
	 */
	public static boolean isSupported()
	{
		return getInstance()._isSupported();
	}
	/**
	 * Unlike isAvailable, this asks the SDK itself, so it can return false even when the ADM class
	 * is present.
	 */
	private boolean _isSupported()
	{
		ADM adm = this.getADM();
		if(adm == null)
		{
			return false;
		}
		return adm.isSupported();
	}


	/**
	 * リモートプッシュ通知オプションを設定する.<br>
	 * @param smallIconResName	スモールアイコンのリソース名
	 * @param largeIconPathName	ラージアイコンのファイルパス名
	 */
	public static void setRemoteNotificationOptions(String smallIconResName, String largeIconPathName)
	{
		getInstance()._setRemoteNotificationOptions(smallIconResName, largeIconPathName);
	}
	private void _setRemoteNotificationOptions(String smallIconResName, String largeIconPathName)
	{
		// Only stored here; onMessage reads them when it builds the local notification, so options
		// set after a message arrives apply only to later messages.
		this.mSmallIconResName = smallIconResName;
		this.mLargeIconPathName = largeIconPathName;
	}


	public static void obtainRegistrationId(
        String remoteNotificationKey,
		String targetGameObjectName, 
		String receiveRegistered, 
		String receiveUnregistered,
		String receiveRegistrationError, 
		String receiveMessage) 
	{
		getInstance()._obtainRegistrationId(remoteNotificationKey,
				targetGameObjectName,
				receiveRegistered,
				receiveUnregistered,
				receiveRegistrationError,
				receiveMessage);
	}
	private void _obtainRegistrationId(
        String remoteNotificationKey,
			String targetGameObjectName, 
			String receiveRegistered, 
			String receiveUnregistered,
			String receiveRegistrationError, 
			String receiveMessage) 
	{
		// Each call overwrites the target and callback names, so a result from an earlier request
		// that is still pending is reported to the newest names.
		this.mRemoteNotificationKey = remoteNotificationKey;

		mCallbackClass = targetGameObjectName;
		mReceiveRegistered = receiveRegistered;
		mReceiveUnregistered = receiveUnregistered;
		mReceiveRegistrationError = receiveRegistrationError;
		mReceiveMessage = receiveMessage;


		// In both failure cases Unity gets the error callback with a fixed message instead of no
		// reply.
		ADM adm = getADM();
		if(adm == null)
		{
			UnityPlayer.UnitySendMessage(mCallbackClass, mReceiveRegistrationError, ERROR_NEW_ADM);
			return;
		}

		if(adm.isSupported() == false)
		{
			UnityPlayer.UnitySendMessage(mCallbackClass, mReceiveRegistrationError, ERROR_ADM_IS_NOT_SUPPORTED);
			return;
		}

		// Get the registration ID for the app instance
		String registrationId = adm.getRegistrationId();

		// A stored ID is reported at once; otherwise startRegister is asynchronous and the result
		// arrives later through onRegistered or onRegistrationError.
		if (null != registrationId) {
			// Already registered: pass the ID to Unity
			UnityPlayer.UnitySendMessage(mCallbackClass, mReceiveRegistered, registrationId);
		} else {
			// Register for a new registration ID
			adm.startRegister();
		}
	}


	public static void unregister()
	{
		getInstance()._unregister();
	}
	private void _unregister()
	{
		// Each early return is silent, so Unity gets no callback unless startUnregister is reached
		// and ADM later reports through onUnregistered.
		ADM adm = getADM();
		if(adm == null)
		{
			return;
		}

		// サポートされていない場合
		if(adm.isSupported() == false)
		{
			return;
		}

		// 登録されていない場合
		if(adm.getRegistrationId() == null)
		{
			return;
		}

		adm.startUnregister();
	}






	/**
	 * Null becomes an empty string before sending. If obtainRegistrationId has not run yet, the
	 * target and method names are still their initial empty strings.
	 */
	public void onRegistered(String registrationId) {
		if(registrationId == null) registrationId = "";
		UnityPlayer.UnitySendMessage(mCallbackClass, mReceiveRegistered, registrationId);
	}
	public void onUnregistered(String registrationId) {
		if(registrationId == null) registrationId = "";
		UnityPlayer.UnitySendMessage(mCallbackClass, mReceiveUnregistered, registrationId);
	}
	public void onRegistrationError(String error) {
		if(error == null) error = "";
		UnityPlayer.UnitySendMessage(mCallbackClass, mReceiveRegistrationError, error);
	}
	public void onMessage(Context applicationContext, String msg, String channelId)
	{
		if(msg == null) msg = "";
		if(channelId == null) channelId = "";
		
        // The raw message goes to Unity first; then the same text becomes a local notification
        // with the stored key, which stays null until obtainRegistrationId sets it.
        UnityPlayer.UnitySendMessage(mCallbackClass, mReceiveMessage, msg);

        UNNotificationHelper
            .getInstance()
            .registNotification(
                    applicationContext,
                    this.mRemoteNotificationKey,
                    "NotApply",
                    "",
                    msg,
                    this.mSmallIconResName,
                    this.mLargeIconPathName,
                    "",
                    "",
                    "",
                    "",
                    channelId,
                    -1L,
                    0L
            );
	}

}
