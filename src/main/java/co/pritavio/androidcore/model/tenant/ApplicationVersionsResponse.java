package co.pritavio.androidcore.model.tenant;

import java.util.ArrayList;
import java.util.List;

/**
 * The application versions available to the user or guest; the first is the current one.
 */
public class ApplicationVersionsResponse {

    public List<ApplicationVersion> applications = new ArrayList<>();

}
