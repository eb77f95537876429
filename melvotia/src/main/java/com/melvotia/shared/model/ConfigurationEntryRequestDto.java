/*
 * Requests one configuration group by key, chosen either by explicit version number or by
 * selection mode. validate throws ConfigServerIllegalArgumentException with the entry index as the
 * message argument. getSelectionMode replaces the Lombok getter and supplies a default.
 */
package com.melvotia.shared.model;

import com.melvotia.shared.exceptions.ConfigServerIllegalArgumentException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurationEntryRequestDto {

    private String configurationGroupKey;
    private Integer configurationGroupVersionNumber;
    private VersionedConfigurationGroupSelectionMode selectionMode;

    /**
     * A key of only whitespace such as "  " fails like null. The mode check reads the
     * selectionMode field, not the getter, so a version number with a null mode passes.
     */
    void validate(int index) {

        if (configurationGroupKey == null || configurationGroupKey.trim().length() == 0) {
            throw new ConfigServerIllegalArgumentException("configurationGroupKey should not be null or empty",  "validation.external.configurationentry.missinggroupkey", index);
        }
        // a version number may only be combined with selection mode VERSION_NUMBER
        if (configurationGroupVersionNumber!=null && selectionMode!=null && !VersionedConfigurationGroupSelectionMode.VERSION_NUMBER.equals(selectionMode)) {
            throw new ConfigServerIllegalArgumentException("search by version number should not have selection mode set",
                    "validation.external.configurationentry.versionorselection", index);

        }
    }

    /**
     * An explicit mode wins; otherwise a version number implies VERSION_NUMBER, else LATEST.
     * Example: version 3 with no mode yields VERSION_NUMBER, and neither set yields LATEST.
     */
    public VersionedConfigurationGroupSelectionMode getSelectionMode() {
        if (selectionMode != null) {
            return selectionMode;
        }
        if (configurationGroupVersionNumber != null) {
            return VersionedConfigurationGroupSelectionMode.VERSION_NUMBER;
        }
        return VersionedConfigurationGroupSelectionMode.LATEST;
    }
}
