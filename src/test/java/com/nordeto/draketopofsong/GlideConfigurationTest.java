/*
 * Checks under Robolectric that the Glide instance built for the test application decodes images
 * as ARGB_8888, reading its private decodeFormat field.
 */
package com.nordeto.draketopofsong;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() {
        // Glide.get builds the shared instance on its first call, which is when any module the app
        // declares gets applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide 3 decodes RGB_565 unless a module asks otherwise.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
