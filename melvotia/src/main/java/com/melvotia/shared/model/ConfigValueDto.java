package com.melvotia.shared.model;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A configuration value as the server sends it.
 */
@Data
public class ConfigValueDto {

    private String key;
    private String value;
    private LocalDateTime lastUpdate;
    /**
     * Kept beside lastUpdate as ready text; the demo table shows this field, not lastUpdate.
     */
    private String lastUpdateAsString;
}
