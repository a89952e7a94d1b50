package com.vivo.analytics.core.params.identifier;

import com.vivo.analytics.Keep;

/**
 * Identifiers an app supplies itself (VivoTracker.setExternalIdentifier). Type 2 values are always
 * used; type 1 values only where the device's identifier service is missing.
 */
@Keep
public interface ExternalIdentifier {
    int TYPE_IDENTIFIER_MSA = 1;
    int TYPE_IDENTIFIER_ALL = 2;

    int getIdentifierType();

    String getImei();

    String getEmmc_id();

    String getOAID();

    String getVAID();

    String getAAID();

    String getUDID();

    String getGUID();
}
