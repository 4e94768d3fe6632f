package com.talranex.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Quản lý lưu trữ và mã hóa/giải mã mật khẩu WiFi
 * Sử dụng AES encryption và SharedPreferences để lưu trữ
 */
public class WiFiPasswordManager {
    
    private static final String TAG = "WiFiPasswordManager";
    private static final String PREF_NAME = "wifi_passwords";
    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
    
    // Khóa mã hóa cố định
    private static final String FIXED_KEY = "YOUR_ENCRYPTION_KEY";
    
    private Context context;
    private SecretKeySpec secretKey;
    
    public WiFiPasswordManager(Context context) {
        this.context = context.getApplicationContext();
        initKey();
    }
    
    /**
     * Khởi tạo key mã hóa từ một chuỗi ký tự cố định
     */
    private void initKey() {
        try {
            // Sử dụng SHA-256 để tạo key 256-bit
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] keyBytes = sha.digest(FIXED_KEY.getBytes("UTF-8"));
            
            // Lấy 16 bytes đầu tiên cho AES-128
            byte[] key16 = new byte[16];
            System.arraycopy(keyBytes, 0, key16, 0, 16);
            
            secretKey = new SecretKeySpec(key16, KEY_ALGORITHM);
            Log.d(TAG, "Encryption key initialized");
        } catch (Exception e) {
            Log.e(TAG, "Failed to init key", e);
        }
    }
    
    /**
     * Mã hóa mật khẩu sử dụng AES
     */
    private String encrypt(String plainText) {
        try {
            if (plainText == null || plainText.isEmpty()) {
                return "";
            }
            
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] encrypted = cipher.doFinal(plainText.getBytes("UTF-8"));
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e(TAG, "Encryption failed", e);
            return "";
        }
    }
    
    /**
     * Giải mã mật khẩu
     */
    private String decrypt(String encodedText) {
        try {
            if (encodedText == null || encodedText.isEmpty()) {
                return "";
            }
            
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decrypted = cipher.doFinal(Base64.decode(encodedText, Base64.DEFAULT));
            return new String(decrypted, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "Decryption failed", e);
            return "";
        }
    }
    
    /**
     * Lưu mật khẩu WiFi cho một SSID
     * @param ssid Tên WiFi (SSID)
     * @param password Mật khẩu WiFi
     */
    public void savePassword(String ssid, String password) {
        if (ssid == null || ssid.isEmpty()) {
            Log.w(TAG, "SSID is empty, cannot save password");
            return;
        }
        
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String encryptedPassword = encrypt(password);
            
            // Lưu mật khẩu với SSID làm key
            prefs.edit().putString(sanitizeSsid(ssid), encryptedPassword).apply();
            Log.d(TAG, "Password saved for SSID: " + ssid);
        } catch (Exception e) {
            Log.e(TAG, "Failed to save password for SSID: " + ssid, e);
        }
    }
    
    /**
     * Lấy mật khẩu WiFi đã lưu cho một SSID
     * @param ssid Tên WiFi
     * @return Mật khẩu đã giải mã, hoặc null nếu không tìm thấy
     */
    public String getPassword(String ssid) {
        if (ssid == null || ssid.isEmpty()) {
            return null;
        }
        
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String encryptedPassword = prefs.getString(sanitizeSsid(ssid), null);
            
            if (encryptedPassword == null || encryptedPassword.isEmpty()) {
                Log.d(TAG, "No saved password for SSID: " + ssid);
                return null;
            }
            
            String decryptedPassword = decrypt(encryptedPassword);
            Log.d(TAG, "Password retrieved for SSID: " + ssid);
            return decryptedPassword;
        } catch (Exception e) {
            Log.e(TAG, "Failed to get password for SSID: " + ssid, e);
            return null;
        }
    }
    
    /**
     * Kiểm tra xem có lưu mật khẩu cho SSID này hay không
     */
    public boolean hasPassword(String ssid) {
        if (ssid == null || ssid.isEmpty()) {
            return false;
        }
        
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return prefs.contains(sanitizeSsid(ssid));
    }
    
    /**
     * Xóa mật khẩu đã lưu cho một SSID
     */
    public void removePassword(String ssid) {
        if (ssid == null || ssid.isEmpty()) {
            return;
        }
        
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(sanitizeSsid(ssid)).apply();
        Log.d(TAG, "Password removed for SSID: " + ssid);
    }
    
    /**
     * Xóa tất cả mật khẩu đã lưu
     */
    public void clearAllPasswords() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
        Log.d(TAG, "All passwords cleared");
    }
    
    /**
     * Làm sạch SSID để sử dụng làm key
     * Loại bỏ dấu nháy kép và khoảng trắng ở đầu/cuối
     */
    private String sanitizeSsid(String ssid) {
        if (ssid == null) {
            return "";
        }
        // Loại bỏ " và whitespace
        return ssid.replace("\"", "").trim();
    }
}
