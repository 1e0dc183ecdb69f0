package co.pritavio.androidcore.model;

import java.io.Serializable;

/**
 * Colours of the application, or of a single page, as hex strings ("#rrggbb" or "#rgb").
 */
public class Theme implements Serializable {

    public String primary_color, secondary_color, tertiary_color;

}
