package co.pritavio.androidcore.model;

/**
 * Body of a failed backend call: a machine-readable code (e.g. INVALID_PASSWORD) and a message.
 */
public class ErrorBody {

    public String code;
    public String detail;

}
