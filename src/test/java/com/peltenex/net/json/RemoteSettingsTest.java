/*
 * Checks RemoteSettings as Gson fills it from camera config JSON: which video and photo settings
 * allow streaming, when the SD card counts as usable, and how photo_option numbers split into
 * timelapse, burst and self-timer.
 */
package com.peltenex.net.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

public class RemoteSettingsTest {

    /** Read from the camera's config JSON, as the viewer reads it. */
    private static RemoteSettings config(String fields) {
        // Wrapping the fields in braces makes one JSON object; fields not listed stay as Gson and
        // RemoteSettings leave them, so each case sets only what it tests.
        return new Gson().fromJson("{" + fields + "}", RemoteSettings.class);
    }

    @Test
    public void videoStreamsExceptListedResolutionsOptionsAndTimeStamp() {
        assertTrue(config("\"video_resolution\":1,\"video_option\":8").streamable(0));
        // Each string alone must make mode 0 refuse, and the string doubles as the failure
        // message.
        for (String refused : new String[] {"\"video_resolution\":44", "\"video_resolution\":47", "\"video_option\":9",
                "\"video_option\":13", "\"current_mode\":0,\"time_stamp\":1"}) {
            assertFalse(refused, config(refused).streamable(0));
        }
        // The time-stamp rule reads current_mode, not the mode asked about.
        assertTrue(config("\"current_mode\":1,\"time_stamp\":1").streamable(0));
    }

    @Test
    public void photoStreamsExceptTimelapseOptionsOneAndTwo() {
        assertFalse(config("\"photo_option\":1").streamable(1));
        assertFalse(config("\"photo_option\":2").streamable(1));
        assertTrue(config("\"photo_option\":3").streamable(1));
        // Resolution 44, refused for video above, does not matter when mode 1 is asked about.
        assertTrue(config("\"video_resolution\":44,\"photo_option\":0").streamable(1));
    }

    @Test
    public void sdCardIsUsableWhenInsertedWithCapacity() {
        assertTrue(config("\"sd_in\":1,\"sd_card_capacity\":7600").sdUseable());
        // A capacity of -1 still counts, so the rule is a non-zero capacity, not a positive one.
        assertTrue(config("\"sd_in\":1,\"sd_card_capacity\":-1").sdUseable());
        assertFalse(config("\"sd_in\":0,\"sd_card_capacity\":7600").sdUseable());
        assertFalse(config("\"sd_in\":1,\"sd_card_capacity\":0").sdUseable());
        assertFalse(config("").sdUseable());
    }

    @Test
    public void photoOptionsAreTimelapseBurstOrSelfTimer() {
        // One character per option 0 to 11: 1 to 7 timelapse, 8 burst, 9 and 10 self-timer, 0 and
        // 11 none.
        String expected = "-TTTTTTTBSS-";
        StringBuilder actual = new StringBuilder();
        for (int option = 0; option <= 11; option++) {
            RemoteSettings settings = config("\"photo_option\":" + option);
            actual.append(settings.isOptTimelapse() ? "T" : settings.isOptBurst() ? "B" : settings.isOptSelfTimer() ? "S" : "-");
            int flags = (settings.isOptTimelapse() ? 1 : 0) + (settings.isOptBurst() ? 1 : 0) + (settings.isOptSelfTimer() ? 1 : 0);
            // At most one flag may hold, so the first-match chain above cannot hide an overlap.
            assertTrue(flags <= 1);
        }
        assertEquals(expected, actual.toString());
    }
}
