/*
 * Receives ADM events as a message handler service and relays them to the shared UNADMHelper
 * instance: registration, unregistration and error callbacks pass through unchanged, and messages
 * are passed on with their message text and channel id. Before relaying a message it can compare
 * an MD5 checksum carried in the extras with one computed from the other extras, but setup turns
 * that check off and empties the consolidation key in both constructors. The checksum is the
 * Base64 MD5 of a key:value list sorted by UTF-8 bytes, built by getSerializedMap, getMd5Bytes and
 * the comparator.
 */
package jp.co.zenledex.lib.ADM;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class UNADMMessageHandler extends ADMMessageHandlerBase {

    private final static String TAG = "UNADMMessageHandler";

    private static final String JSON_DATA_MSG_KEY = "message";
    private static final String JSON_DATA_CHANNEL_ID_KEY = "android_channel_id";

    private static final String ALGORITHM = "MD5";
    private static final String ENCODING = "UTF-8";


    private boolean mMD5ChecksumEnable = false;
    private String mJsonDataConsolidationKey;


    /**
     * Registered receiver whose only job is to name this handler class as the one ADM enqueues
     * messages for.
     */
    public static class MessageAlertReceiver extends ADMMessageReceiver {
        public MessageAlertReceiver() {
            // Sets the class to handle enqueuing the message for processing.
            super(UNADMMessageHandler.class);
        }
    }

    public UNADMMessageHandler() {
        super(UNADMMessageHandler.class.getName());
        setup();
    }

    public UNADMMessageHandler(String className) {
        super(className);
        setup();
    }

    /**
     * Both constructors run this, so every instance starts with the checksum check disabled and an
     * empty consolidation key.
     */
    private void setup()
    {
        this.mMD5ChecksumEnable = false;
        this.mJsonDataConsolidationKey = "";
    }

    @Override
    protected void onMessage(final Intent intent) {
        final Bundle extras = intent.getExtras();
        boolean isValidMD5Checksum = true;
        // With the check off, the message is accepted without any verification.
        if( this.mMD5ChecksumEnable ) isValidMD5Checksum = this.verifyMD5Checksum(extras);

        String msg = extras.getString(JSON_DATA_MSG_KEY);
        String channelId = extras.getString(JSON_DATA_CHANNEL_ID_KEY);
        // Messages without a message extra are dropped; a missing channel id is still passed on
        // and becomes an empty string in UNADMHelper.
        if (isValidMD5Checksum && msg != null) {
            // Send a notification.
            UNADMHelper.getInstance().onMessage(this.getApplicationContext(), msg, channelId);

        }
    }


    private boolean verifyMD5Checksum(Bundle extras)
    {
        // Collects each extra except the checksum itself and the consolidation key, since neither
        // is part of the hashed data.
        final Set<String>entries = extras.keySet();
        final Map<String, String> variables = new HashMap<String, String>();
        for( String entry : entries )
        {
            if( entry.equals("adm_message_md5") ){
            }
            else if( entry.equals(this.mJsonDataConsolidationKey) ){
            }
            else
            {
                variables.put( entry, extras.getString(entry));
            }
        }

        final String checksum = calculateMD5Checksum(variables);
        // Both sides are trimmed because the computed value ends with the newline that
        // Base64.DEFAULT appends.
        final String md5 = extras.getString("adm_message_md5").trim();

        if( md5.equals(checksum.trim()) ) {
            return true;
        }
        return false;
    }



    /**
     * Called after successful registration.
     * @param newRegistrationId The new Registration ID
     */
    @Override
    protected void onRegistered(final String newRegistrationId) {
        UNADMHelper.getInstance().onRegistered(newRegistrationId);
    }

    /**
     * Called after registration is removed (unregistered) from ADM.
     * @param oldRegistrationId previous Registration ID
     */
    @Override
    protected void onUnregistered(final String oldRegistrationId) {
        UNADMHelper.getInstance().onUnregistered(oldRegistrationId);
    }


    /**
     * Called when there was an error trying to register with ADM.
     * @param error Error triggered
     */
    @Override
    protected void onRegistrationError(final String error) {
        UNADMHelper.getInstance().onRegistrationError(error);
    }


    /**
     * This method calculates checksum based on the input variables. Based on these variables MD5 checksum is generated.
     *
     * @param variables
     *            that are used to create MD5 checksum
     * @return Base64 encoded MD5 checksum of the message.
     */
    public static String calculateMD5Checksum(final Map<String, String> variables) {
        final String serialized = getSerializedMap(variables);
        final byte[] md5bytes = getMd5Bytes(serialized);
        // Base64.DEFAULT wraps lines and adds a trailing newline; the 16-byte MD5 digest encodes
        // to 24 characters before that newline.
        return new String(Base64.encode(md5bytes, Base64.DEFAULT));
    }

    /**
     * This comparator allows a string to be compared based on their UTF-8 code unit values.
     */
    private static class UTF8CodeUnitStringComparator implements Comparator<String>, Serializable {

        /**
         * Compares unsigned bytes one by one, then by length: "a" against "ab" matches on the
         * first byte and returns 1 - 2 = -1, so a prefix sorts first.
         */
        @Override
        public int compare(final String str1, final String str2) {
            try {
                final byte[] bytes1 = str1.getBytes(ENCODING);
                final byte[] bytes2 = str2.getBytes(ENCODING);

                final int lengthToCompare = Math.min(bytes1.length, bytes2.length);

                for (int i = 0; i < lengthToCompare; i++) {
                    // Masking with 255 makes bytes unsigned: a UTF-8 lead byte 0xC3 is -61 as a
                    // Java byte but 195 here, so it sorts after every ASCII byte such as 'z' at
                    // 122.
                    final int codeUnit1 = bytes1[i] & 255;
                    final int codeUnit2 = bytes2[i] & 255;
                    if (codeUnit1 != codeUnit2) {
                        return codeUnit1 - codeUnit2;
                    }
                }

                return bytes1.length - bytes2.length;
            } catch (UnsupportedEncodingException e) {
                throw new UnsupportedOperationException(ENCODING + " not supported!", e);
            }
        }
    }

    private static String getSerializedMap(final Map<String, String> variables) {
        // Sorting fixes the order so equal maps always serialize to the same string regardless of
        // HashMap iteration order.
        final SortedMap<String, String> sortedMap = new TreeMap<String, String>(new UTF8CodeUnitStringComparator());
        sortedMap.putAll(variables);
        final StringBuilder serializedMapBuilder = new StringBuilder();

        int index = 1;
        for (final Map.Entry<String, String> entry : sortedMap.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            // Example: {b=2, a=1} becomes "a:1,b:2", with commas only between entries; an empty
            // map gives an empty string, and a null value is written as the text null.
            serializedMapBuilder.append(String.format("%s:%s", key, value));
            if (index++ < sortedMap.size()) {
                serializedMapBuilder.append(",");
            }
        }
        return serializedMapBuilder.toString();
    }

    private static byte[] getMd5Bytes(final String serializedMap) {
        byte[] bytes;
        try {
            bytes = serializedMap.getBytes(ENCODING);
        } catch (final UnsupportedEncodingException e) {
            throw new UnsupportedOperationException(ENCODING + " not supported!", e);
        }
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(ALGORITHM);
        } catch (final NoSuchAlgorithmException e) {
            throw new UnsupportedOperationException(ALGORITHM + " not supported!", e);
        }
        messageDigest.update(bytes);
        return messageDigest.digest();
    }
}
