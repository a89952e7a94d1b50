package com.vivo.analytics.core.params.identifier;

import android.content.Context;

/**
 * A source of the device's advertising/vendor identifiers (the device identifier service, the MSA
 * library, or none). init binds it; isSupported tells whether it can answer.
 */
public interface IdentifierProvider {
    boolean init(Context context);

    boolean isSupported();

    String getOAID();

    String getVAID();

    String getAAID();

    String getUDID();

    String getGUID();
}
