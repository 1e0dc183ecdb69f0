package co.pritavio.androidcore.model.user;

public class SendMFARequest {

    /**
     * "email" or "sms".
     */
    public String method;

    public SendMFARequest(String method) {
        this.method = method;
    }
}
