package com.vivo.analytics.core.params.identifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/**
 * The MSA library's support callback without a supplier (a device that does not support it)
 * releases the waiting getters, which then give "".
 */
@RunWith(RobolectricTestRunner.class)
public class MsaSupportCallbackTest {

    /** The shape of the MSA library's supplier and listener. */
    public interface IdSupplier {
        String getOAID();
    }

    public interface IIdentifierListener {
        void OnSupport(boolean isSupport, IdSupplier supplier);
    }

    @Test
    public void callbackWithoutSupplierReleasesTheGetters() {
        final MSAIdentifier.ReflectiveIdentifier identifier = new MSAIdentifier.ReflectiveIdentifier(5);
        identifier.supplierClass = IdSupplier.class;
        final IIdentifierListener listener = (IIdentifierListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IIdentifierListener.class},
                identifier.new SupportListener());

        listener.OnSupport(false, null);

        assertTrue(identifier.ready);
        assertEquals("", identifier.getOAID());
    }
}
