package co.pritavio.androidcore.model.user;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-factor settings: the methods ("email", "sms") and the masked address and number they
 * send to.
 */
public class MFA {

    public List<String> methods = new ArrayList<>();
    public String sanitized_email;
    public String sanitized_sms;

}
