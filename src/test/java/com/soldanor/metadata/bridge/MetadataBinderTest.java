package com.soldanor.metadata.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldanor.adapter.loader.LoaderException;
import com.soldanor.init.Reporter;
import com.soldanor.interfaces.metadata.MetadataProviderAdapter;

import org.junit.jupiter.api.Test;

class MetadataBinderTest {

    static final Reporter reporter = Reporter.create("test", "binder", "");

    /** Written against the older API: the buffer size form without the session. */
    public static class OlderForm extends MetadataProviderAdapter {
        public int getAllowedBufferSize(String user, String item) {
            return user.equals("bob") ? 7 : 3;
        }
    }

    public static class BothForms extends OlderForm {
        @Override
        public int getAllowedBufferSize(String user, String item, String sessionId) {
            return 5;
        }
    }

    public static class CurrentForm extends MetadataProviderAdapter {
        @Override
        public int getAllowedBufferSize(String user, String item, String sessionId) {
            return 5;
        }
    }

    @Test
    void bindsTheOlderFormAndCallsIt() throws Exception {
        MetadataBinder binder = new MetadataBinder(new OlderForm(), "SET", reporter);
        assertTrue(binder.isBound(ProviderMethod.GET_ALLOWED_BUFFER_SIZE));
        assertEquals(7, binder.createWrapper().getAllowedBufferSize("bob", "item", "S1"));

        MetadataBinder current = new MetadataBinder(new CurrentForm(), "SET", reporter);
        assertFalse(current.isBound(ProviderMethod.GET_ALLOWED_BUFFER_SIZE));
        assertEquals(5, current.createWrapper().getAllowedBufferSize("bob", "item", "S1"));
    }

    @Test
    void refusesAnAdapterWithBothForms() {
        assertThrows(LoaderException.class, () -> new MetadataBinder(new BothForms(), "SET", reporter));
    }
}
