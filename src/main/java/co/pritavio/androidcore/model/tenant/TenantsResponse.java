package co.pritavio.androidcore.model.tenant;

import java.util.ArrayList;
import java.util.List;

/**
 * Tenants for a multi-tenant password.
 */
public class TenantsResponse {

    public List<Tenant> tenants = new ArrayList<>();

}
