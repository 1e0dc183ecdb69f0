/*
 * Password change request body holding the old and new password and the device id, all set by the
 * constructor.
 */
package co.pritavio.androidcore.model.user;

public class ChangePasswordRequest {

    public String old_password;
    public String new_password;
    public String device_id;

    public ChangePasswordRequest(String oldPassword, String newPassword, String device_id) {
        this.old_password = oldPassword;
        this.new_password = newPassword;
        this.device_id = device_id;
    }

}
