/*
 * Mutable holder for a set of named string and integer settings, read and written through one
 * getter and setter per field with no validation. streamable, sdUseable and the isOpt methods
 * derive booleans from the int codes as they stand at call time, and until a setter runs every int
 * is 0. checkOpts publishes, per key, the same value sets that streamable rejects, and toString
 * dumps every instance field for inspection.
 */
package com.peltenex.net.json;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class RemoteSettings {
    /**
     * Each key string equals the name of the int field it describes, e.g. KEY_VIDEO_OPTION names
     * video_option.
     */
    public static final String KEY_VIDEO_RESOLUTION = "video_resolution";
    public static final String KEY_VIDEO_OPTION     = "video_option";
    public static final String KEY_PHOTO_OPTION     = "photo_option";

    /**
     * Maps each key to the codes that make streamable return false for that field; streamable
     * compares against literals instead of reading this map, so changing one leaves the other as
     * it was. The time_stamp rule in streamable has no entry here. The map is filled once, at
     * class load, by an anonymous HashMap subclass's instance initializer.
     */
    public static final Map<String, Set<Integer>> checkOpts = new HashMap<String, Set<Integer>>() {{
        put(KEY_VIDEO_RESOLUTION, new HashSet<>(Arrays.asList(44, 47)));
        put(KEY_VIDEO_OPTION, new HashSet<>(Arrays.asList(9, 10, 11, 12, 13)));
        put(KEY_PHOTO_OPTION, new HashSet<>(Arrays.asList(1, 2)));
    }};

    /**
     * String fields start null until set, and toString then prints them as the text null.
     */
    private String cam_name;
    private String fw_version;
    private String wifi_mac;
    private String wifi_driver;
    private String wifi_ssid;
    private String wifi_passwd;
    private String date_time;
    /**
     * Int fields start at 0, which the checks treat as a real code: 0 leaves all three isOpt
     * methods false and makes sdUseable false, and with time_stamp 1 a current_mode of 0 blocks
     * video streaming.
     */
    private int current_mode;
    private int video_resolution;
    private int video_option;
    private int video_quality;
    private int photo_size;
    private int photo_option;
    private int photo_quality;
    private int time_stamp;
    private int upside_down;
    private int aqua_mode;
    private int fov;
    private int mic;
    private int buzzer;
    private int led;
    private int vout;
    private int auto_lcd_off;
    private int auto_power_off;
    private int battery_level;
    private int sd_card_capacity;
    private int video_files;
    private int photo_remain;
    private int recording_status;
    private int capture_status;
    private int sd_in;

    /**
     * Each accessor reads or writes exactly one field; setters accept any value, including null or
     * out-of-range codes, and do nothing else.
     */
    public String getCam_name() {
        return cam_name;
    }

    public void setCam_name(String cam_name) {
        this.cam_name = cam_name;
    }

    public String getFw_version() {
        return fw_version;
    }

    public void setFw_version(String fw_version) {
        this.fw_version = fw_version;
    }

    public String getWifi_mac() {
        return wifi_mac;
    }

    public void setWifi_mac(String wifi_mac) {
        this.wifi_mac = wifi_mac;
    }

    public String getWifi_driver() {
        return wifi_driver;
    }

    public void setWifi_driver(String wifi_driver) {
        this.wifi_driver = wifi_driver;
    }

    public String getWifi_ssid() {
        return wifi_ssid;
    }

    public void setWifi_ssid(String wifi_ssid) {
        this.wifi_ssid = wifi_ssid;
    }

    public String getWifi_passwd() {
        return wifi_passwd;
    }

    public void setWifi_passwd(String wifi_passwd) {
        this.wifi_passwd = wifi_passwd;
    }

    public String getDate_time() {
        return date_time;
    }

    public void setDate_time(String date_time) {
        this.date_time = date_time;
    }

    public int getCurrent_mode() {
        return current_mode;
    }

    public void setCurrent_mode(int current_mode) {
        this.current_mode = current_mode;
    }

    public int getVideo_resolution() {
        return video_resolution;
    }

    public void setVideo_resolution(int video_resolution) {
        this.video_resolution = video_resolution;
    }

    public int getVideo_option() {
        return video_option;
    }

    public void setVideo_option(int video_option) {
        this.video_option = video_option;
    }

    public int getVideo_quality() {
        return video_quality;
    }

    public void setVideo_quality(int video_quality) {
        this.video_quality = video_quality;
    }

    public int getPhoto_size() {
        return photo_size;
    }

    public void setPhoto_size(int photo_size) {
        this.photo_size = photo_size;
    }

    public int getPhoto_option() {
        return photo_option;
    }

    public void setPhoto_option(int photo_option) {
        this.photo_option = photo_option;
    }

    public int getPhoto_quality() {
        return photo_quality;
    }

    public void setPhoto_quality(int photo_quality) {
        this.photo_quality = photo_quality;
    }

    public int getTime_stamp() {
        return time_stamp;
    }

    public void setTime_stamp(int time_stamp) {
        this.time_stamp = time_stamp;
    }

    public int getUpside_down() {
        return upside_down;
    }

    public void setUpside_down(int upside_down) {
        this.upside_down = upside_down;
    }

    public int getAqua_mode() {
        return aqua_mode;
    }

    public void setAqua_mode(int aqua_mode) {
        this.aqua_mode = aqua_mode;
    }

    public int getFov() {
        return fov;
    }

    public void setFov(int fov) {
        this.fov = fov;
    }

    public int getMic() {
        return mic;
    }

    public void setMic(int mic) {
        this.mic = mic;
    }

    public int getBuzzer() {
        return buzzer;
    }

    public void setBuzzer(int buzzer) {
        this.buzzer = buzzer;
    }

    public int getLed() {
        return led;
    }

    public void setLed(int led) {
        this.led = led;
    }

    public int getVout() {
        return vout;
    }

    public void setVout(int vout) {
        this.vout = vout;
    }

    public int getAuto_lcd_off() {
        return auto_lcd_off;
    }

    public void setAuto_lcd_off(int auto_lcd_off) {
        this.auto_lcd_off = auto_lcd_off;
    }

    public int getAuto_power_off() {
        return auto_power_off;
    }

    public void setAuto_power_off(int auto_power_off) {
        this.auto_power_off = auto_power_off;
    }

    public int getBattery_level() {
        return battery_level;
    }

    public void setBattery_level(int battery_level) {
        this.battery_level = battery_level;
    }

    public int getSd_card_capacity() {
        return sd_card_capacity;
    }

    public void setSd_card_capacity(int sd_card_capacity) {
        this.sd_card_capacity = sd_card_capacity;
    }

    public int getVideo_files() {
        return video_files;
    }

    public void setVideo_files(int video_files) {
        this.video_files = video_files;
    }

    public int getPhoto_remain() {
        return photo_remain;
    }

    public void setPhoto_remain(int photo_remain) {
        this.photo_remain = photo_remain;
    }

    public int getRecording_status() {
        return recording_status;
    }

    public void setRecording_status(int recording_status) {
        this.recording_status = recording_status;
    }

    public int getCapture_status() {
        return capture_status;
    }

    public void setCapture_status(int capture_status) {
        this.capture_status = capture_status;
    }

    public int getSd_in() {
        return sd_in;
    }

    public void setSd_in(int sd_in) {
        this.sd_in = sd_in;
    }

    /**
     * Returns true unless a rule blocks streaming; mode 0 applies the video rules, and any other
     * mode, negative included, applies only the photo rule. Example: mode 0 with video_resolution
     * 30, video_option 0 and current_mode 2 returns true, and the same with video_option 11
     * returns false.
     */
    public boolean streamable(int mode) {
        boolean result = true;

        if (mode == 0) {
            // Any one listed resolution or option blocks on its own; these are the
            // KEY_VIDEO_RESOLUTION and KEY_VIDEO_OPTION sets from checkOpts written out.
            if (video_resolution == 44 ||
                    video_resolution == 47 ||
                    video_option == 9 ||
                    video_option == 10 ||
                    video_option == 11 ||
                    video_option == 12 ||
                    video_option == 13) {
                result = false;
            } else if (current_mode == 0 && this.time_stamp == 1) {
                // Reached only when no video code matched; it tests the current_mode field, not
                // the mode argument, so mode 0 with current_mode 1 and time_stamp 1 still returns
                // true.
                result = false;
            }
        } else {
            // Only photo_option is checked here, so video fields never block a non-zero mode;
            // these two codes are the KEY_PHOTO_OPTION set and also count as timelapse in
            // isOptTimelapse.
            if (photo_option == 1 ||
                    photo_option == 2) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Both values must be non-zero, and their sign is not checked: sd_in 1 with capacity -1 counts
     * as usable, while sd_in 1 with capacity 0 does not.
     */
    public boolean sdUseable() {
        return sd_in != 0 && sd_card_capacity != 0;
    }

    /**
     * True for photo_option 1 through 7; only 1 and 2 are rejected by streamable, so codes 3 to 7
     * are timelapse codes that still stream.
     */
    public boolean isOptTimelapse() {
        return photo_option == 1 ||
                photo_option == 2 ||
                photo_option == 3 ||
                photo_option == 4 ||
                photo_option == 5 ||
                photo_option == 6 ||
                photo_option == 7;
    }

    /**
     * The timelapse, self-timer and burst code sets do not overlap, so at most one of these three
     * methods is true; 0 and anything above 10 make all three false.
     */
    public boolean isOptSelfTimer() {
        return photo_option == 9 ||
                photo_option == 10;
    }

    /**
     * Burst is the single code 8, between the timelapse and self-timer ranges.
     */
    public boolean isOptBurst() {
        return photo_option == 8;
    }

    /**
     * Builds one "name = value" line per field in declaration order between two separator lines,
     * with no newline after the closing separator; labels are padded to 16 characters, so the
     * longest names sit right against the equals sign.
     */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("=================================================\n");
        buf.append("cam_name        = " + cam_name).append("\n");
        buf.append("fw_version      = " + fw_version).append("\n");
        buf.append("wifi_mac        = " + wifi_mac).append("\n");
        buf.append("wifi_driver     = " + wifi_driver).append("\n");
        buf.append("wifi_ssid       = " + wifi_ssid).append("\n");
        buf.append("wifi_passwd     = " + wifi_passwd).append("\n");
        buf.append("date_time       = " + date_time).append("\n");
        buf.append("current_mode    = " + current_mode).append("\n");
        buf.append("video_resolution= " + video_resolution).append("\n");
        buf.append("video_option    = " + video_option).append("\n");
        buf.append("video_quality   = " + video_quality).append("\n");
        buf.append("photo_size      = " + photo_size).append("\n");
        buf.append("photo_option    = " + photo_option).append("\n");
        buf.append("photo_quality   = " + photo_quality).append("\n");
        buf.append("time_stamp      = " + time_stamp).append("\n");
        buf.append("upside_down     = " + upside_down).append("\n");
        buf.append("aqua_mode       = " + aqua_mode).append("\n");
        buf.append("fov             = " + fov).append("\n");
        buf.append("mic             = " + mic).append("\n");
        buf.append("buzzer          = " + buzzer).append("\n");
        buf.append("led             = " + led).append("\n");
        buf.append("vout            = " + vout).append("\n");
        buf.append("auto_lcd_off    = " + auto_lcd_off).append("\n");
        buf.append("auto_power_off  = " + auto_power_off).append("\n");
        buf.append("battery_level   = " + battery_level).append("\n");
        buf.append("sd_card_capacity= " + sd_card_capacity).append("\n");
        buf.append("video_files     = " + video_files).append("\n");
        buf.append("photo_remain    = " + photo_remain).append("\n");
        buf.append("recording_status= " + recording_status).append("\n");
        buf.append("capture_status  = " + capture_status).append("\n");
        buf.append("sd_in           = " + sd_in).append("\n");
        buf.append("=================================================");
        return buf.toString();
    }
}
