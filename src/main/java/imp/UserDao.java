/*
 * Keeps the user's details as string entries in one private SharedPreferences file. Each add
 * method writes a single key and commits it at once, and each getter returns "" when its key is
 * absent. Both passwords are stored only as their SHA-256 hex from digest, so their getters return
 * digests. isLogin treats a non-empty stored password digest as logged in.
 */
package imp;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UserDao {
    SharedPreferences sharedPreferences;
    /**
     * One editor serves every add method. Each put is followed by commit, which writes
     * synchronously and whose boolean result is ignored.
     */
    SharedPreferences.Editor editor;

    /**
     * init user preferences
     *
     * @param context context
     */
    public UserDao(Context context) {
        // MODE_PRIVATE keeps the file to this app. Instances built with the same context and name
        // read and write the same file.
        sharedPreferences = context.getSharedPreferences(
                "dalveren_user", Context.MODE_PRIVATE);// 建立或打开偏好设置文件
        editor = sharedPreferences.edit();// 取得对该文件进行写入的对象

    }

    /**
     * add userid
     * @param userid
     */
    public void adduserId(String userid) {
        editor.putString("userid", userid);
        editor.commit();
    }

    /**
     * add username
     * @param username
     */
    public void addusername(String username) {
        editor.putString("username", username);
        editor.commit();
    }

    /**
     * Writes under any key the caller names into the same file, so a key such as "userid" replaces
     * that field; "password" written here is stored without digesting.
     */
    public void addparams(String key, String values) {
        editor.putString(key, values);
        editor.commit();
    }

    /**
     * add password, kept as its digest
     * @param password
     */
    public void addpassword(String password) {
        // Stores digest(password), so addpassword("") stores "" and isLogin then returns false.
        editor.putString("password", digest(password));
        editor.commit();
    }

    /**
     * add nickname
     * @param nickname
     */
    public void addnickname(String nickname) {
        editor.putString("nickname", nickname);
        editor.commit();
    }

    /**
     * add getui id
     * @param getuiid
     */
    public void addgetuiId(String getuiid) {
        editor.putString("getuiid", getuiid);
        editor.commit();
    }

    /**
     * add email
     * @param email
     */
    public void addemail(String email) {
        editor.putString("email", email);
        editor.commit();
    }

    /**
     * add tel
     * @param tel
     */
    public void addtel(String tel) {
        editor.putString("tel", tel);
        editor.commit();
    }

    /**
     * add lockScreenPassword, kept as its digest
     * @param lockScreenPassword
     */
    public void addLockScreenPassword(String lockScreenPassword) {
        editor.putString("lockScreenPassword", digest(lockScreenPassword));
        editor.commit();
    }

    /**
     * get userid
     *
     */
    public String getuserId() {
        String userid = sharedPreferences.getString("userid", "");
        return userid;
    }

    /**
     * get username
     *
     */
    public String getusername() {
        String username = sharedPreferences.getString("username", "");
        return username;
    }

    /**
     * Reads any key, including the fixed ones used by the other getters, and returns "" when it is
     * absent.
     */
    public String getparams(String params) {
        String param = sharedPreferences.getString(params, "");
        return param;
    }

    /**
     * get password's digest
     *
     */
    public String getpassword() {
        // Returns the stored digest, not the password; to check an entry, compare digest(entry)
        // with this value.
        String password = sharedPreferences.getString("password", "");
        return password;
    }

    /**
     * get nickname
     *
     */
    public String getnickname() {
        String nickname = sharedPreferences.getString("nickname", "");
        return nickname;
    }

    /**
     * get getui id
     *
     */
    public String getgetuiId() {
        String getuiid = sharedPreferences.getString("getuiid", "");
        return getuiid;
    }

    /**
     * get email
     *
     */
    public String getemail() {
        String email = sharedPreferences.getString("email", "");
        return email;
    }

    /**
     * get tel
     *
     */
    public String gettel() {
        String tel = sharedPreferences.getString("tel", "");
        return tel;
    }

    /**
     * get lockScreenPassword's digest
     *
     */
    public String getlockScreenPassword() {
        String lockScreenPassword = sharedPreferences.getString("lockScreenPassword", "");
        return lockScreenPassword;
    }

    public void removeuserId(String userid) {

    }

    public void removeusername(String username) {

    }

    public void removepassword(String password) {

    }

    public void removenickname(String nickname) {

    }

    public void removegetuiId(String getuiid) {

    }

    public void removeemail(String email) {

    }

    public void removetel(String tel) {

    }

    public void removelockScreenPassword() {

    }

    /**
     * SHA-256 of a password in hex, so the file keeps no password; "" (none set) stays "".
     */
    public static String digest(String password) {
        // Checked before hashing because the hash of "" is non-empty and would make isLogin true.
        // A null argument throws NullPointerException here.
        if (password.equals("")) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                // %02x writes each byte as two lowercase hex digits and a negative byte as its
                // unsigned value (-1 gives "ff"), so non-empty input always yields 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this exception is not expected; it is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * clear database
     */
    public void clearDatabase() {
        // Removes every key, so afterwards all getters return "" and isLogin returns false.
        sharedPreferences.edit().clear().commit();
    }

    public boolean isLogin() {
        String password = sharedPreferences.getString("password", "");
        if (!password.equals(""))
            return true;
        return false;
    }
}
