package co.pritavio.androidcore.model.tenant;

import java.io.Serializable;

/**
 * A tenant the multi-tenant password gives access to. external_id is the tenant id used for the
 * public config.
 */
public class Tenant implements Serializable {

    public String name;
    public String external_id;

    /**
     * The spinner shows this, so it is the name alone.
     */
    @Override
    public String toString() {
        return name;
    }
}
