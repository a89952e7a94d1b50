/*
 * Identifier provider that reports nothing: every ID getter returns an empty string, and both
 * isSupported and init, which ignores its Context, return false.
 */
package com.vivo.analytics.core.params.identifier;

import android.content.Context;

public class EmptyIdentifier implements IdentifierProvider{
    @Override
    public String getAAID() {
        return "";
    }

    @Override
    public String getGUID() {
        return "";
    }

    @Override
    public String getOAID() {
        return "";
    }

    @Override
    public String getUDID() {
        return "";
    }

    @Override
    public String getVAID() {
        return "";
    }

    @Override
    public boolean init(Context context) {
        return false;
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
