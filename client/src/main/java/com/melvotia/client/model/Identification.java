/*
 * Builds the identity a client reports about itself: a user-agent string from the client type,
 * version info and operating system details, a hostname, and a hashed host identifier. The three
 * header-name constants sit alongside these values.
 */
package com.melvotia.client.model;

import com.melvotia.utils.IdentificationUtil;
import com.melvotia.utils.ShaDigestUtils;

import lombok.Builder;
import lombok.Data;

import java.util.UUID;

@Data
@Builder
public class Identification {
    public static final String HEADER_X_USER_AGENT = "X-User-Agent";
    public static final String HEADER_X_HOSTNAME = "X-Hostname";
    public static final String HEADER_X_HOST_IDENTIFICATION = "X-Host-Identification";

    private String userAgent;
    private String hostname;
    private String hostIdentification;

    public static Identification create(String clientType) {
        VersionInfo versionInfo = VersionInfo.fromFile();
        String operatingSystemDetails = IdentificationUtil.getOperatingSystemDetails();
        String hostname = IdentificationUtil.getHostname();
        String hwIdentification = IdentificationUtil.getIdentificationBasedOnHardware();

        // A null hostname becomes "unknown". A null hardware identifier is replaced by a random
        // UUID before hashing, so in that case the host identification differs on every call.
        return Identification.builder()
                .userAgent("MelvoTiaClient-" + clientType + "/" + versionInfo.getVersion() + " (" + operatingSystemDetails + ")")
                .hostname(hostname == null ? "unknown" : hostname)
                .hostIdentification(ShaDigestUtils.shaHex(1, hwIdentification == null ? UUID.randomUUID().toString() : hwIdentification))
                .build();
    }
}
