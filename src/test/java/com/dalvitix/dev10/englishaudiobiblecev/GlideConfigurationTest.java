/*
 * Checks that the manifest declares exactly one Glide module, GlideConfiguration, and that
 * building Glide under Robolectric applies its ARGB_8888 decode format.
 */
package com.dalvitix.dev10.englishaudiobiblecev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import java.lang.reflect.Method;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesToArgb8888() throws Exception {
        // ManifestParser reads the module entries from the application's manifest, so a second
        // entry or a missing one fails the size check.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // Glide's own default is PREFER_RGB_565; the module's option reaches the Glide instance
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // The getter is reached by reflection and made accessible, and Glide.get builds the
        // instance, applying the manifest module, on its first call.
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}
