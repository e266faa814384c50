/*
 * Keeps the list of camera overrides the user has chosen, stores it as one SharedPreferences
 * string and pushes each entry to the CameraController. load reads the string under a key, first
 * undoing the camera effects of any previous list. addOverride validates, stores and applies one
 * entry, while removeOverride reverses an entry's camera or preference effect without changing the
 * list. Every method shares the one list, and saveOverrides persists each change at once as
 * comma-separated key=value pairs.
 */
package app.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CaptureRequest;
import android.util.Log;
import android.util.Rational;

import com.dranevo.shoot.le.R;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Class responsible for processing camera overrides.
 */
public class OverrideManager {

    public CameraController camera ;
    public SharedPreferences prefs ;
    public String prefKey ;
    public Context context ;
    /**
     * Entries in insertion order, with at most one per key; each load replaces the whole list.
     */
    public ArrayList<Override> overrides ;

    public OverrideManager(Context ctx, SharedPreferences prefs, String key, CameraController camera) {
        this.context = ctx ;
        this.prefs = prefs;
        this.camera = camera ;
        // The camera must be set before this call, because load applies each parsed entry to it.
        load(key);
    }

    public void load(String key) {
        this.prefKey = key ;
        // Undoes each old entry's effect on the camera and preferences before the list is
        // replaced; on the first load from the constructor there is nothing to undo.
        if (overrides != null) {
            for (Override override : overrides) {
                removeOverride(override);
            }
        }

        this.overrides = new ArrayList<>();
        String prefValue = this.prefs.getString(this.prefKey, null);
        try {
            if (prefValue != null && prefValue.length() > 0) {
                // Example: 'iso=400,timer=3' splits into 'iso=400' and 'timer=3', and each becomes
                // one Override passed to addOverride.
                String[] parts = prefValue.split(",");
                for (String part : parts) {
                    String[] keyValue = part.split("=");
                    // A piece with no '=' or with more than one, such as 'iso' or 'a=b=c', is
                    // logged and skipped, and so is 'iso=' because split drops the trailing empty
                    // value; the other pieces still load.
                    if (2 == keyValue.length) {
                        addOverride(new Override(keyValue[0], keyValue[1]));
                    } else {
                        Log.w("OverrideManager", "Unable to parse override '" + keyValue[0] + "'");
                    }
                }
            } else {
                Log.i("OverrideManager", "No overrides added");
            }
        } catch (Exception e) {
            // Any exception while parsing stops the remaining pieces; entries already added stay
            // in the list.
            Log.w("OverrideManager", "Unable to parse preference '" + this.prefKey + "' containing override data '" + prefValue + "'");
        }
    }

    /**
     * Compares with override.key.equals, so a null argument gives -1 rather than throwing.
     */
    public int indexOfKey(String overrideKey) {
        int i = 0 ;
        for (Override override : overrides) {
            if (override.key.equals(overrideKey)) {
                return i ;
            }

            i ++ ;
        }

        return -1 ;
    }

    public boolean hasOverride(String key) {
        if (key != null) {
            for (Override override : overrides) {
                if (key.equals(override.key)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Walks the list, counting position down until it reaches zero; positions out of range,
     * including negative ones, return null.
     */
    public Override getOverride(int position) {
        if (position >= 0 && position < overrides.size()) {
            for (Override override : overrides) {
                if (position-- == 0) {
                    return override;
                }
            }
        }

        return null;
    }

    /**
     * Returns null both when the key is absent and when the key is null.
     */
    public String getValue(String key) {
        for (Override override : overrides) {
            if (override.key.equals(key)) {
                return override.value;
            }
        }

        return null;
    }

    public void addOverride(Override override) {
        // Checks run in order: the key must be one of the nine known names, the value must be
        // non-null and not the text 'null', and then an existing entry is updated in place or a
        // new one is appended.
        if (isKnownKey(override.key)) {
            if (override.value != null && !override.value.equals("null")) {
                if (hasOverride(override.key)) {
                    for (Override current : overrides) {
                        if (current.key.equals(override.key)) {
                            // Only the value is copied, so the stored entry keeps its list
                            // position and the passed object is not kept.
                            current.value = override.value;
                            // Saving comes before applying, so the preference holds the value even
                            // when applying it fails and is only logged.
                            saveOverrides();
                            applyOverride(override);
                            Log.i("OverrideManager", "Updated override '" + override.key + "' with value '" + override.value + "'");
                            break;
                        }
                    }
                } else {
                    overrides.add(override);
                    saveOverrides();
                    applyOverride(override);
                    Log.i("OverrideManager", "Added override '" + override.key + "' with value '" + override.value + "'");
                }
            } else {
                Log.w("OverrideManager", "Unable to add override '" + override.key + "' with bad value '" + override.value + "'");
            }
        } else {
            Log.w("OverrideManager", "Unable to add unknown override '" + override.key + "' with value '" + override.value + "'");
        }
    }

    /**
     * Rebuilds the whole string from the list each time, e.g. iso→400 and timer→3 give
     * 'iso=400,timer=3'; an empty list stores an empty string, which load treats as no overrides.
     */
    public final void saveOverrides() {
        String value = "";
        for (Override override : overrides) {
            value += (value.length() == 0 ? "" : ",") + override.key + "=" + override.value;
        }

        // apply writes to disk asynchronously, but reads from these preferences see the new value
        // at once.
        this.prefs.edit().putString(this.prefKey, value).apply();
    }

    private boolean isKnownKey(String key) {
        return key != null &&
                (
                        "flash".equals(key) ||
                        "focus".equals(key) ||
                        "whitebalance".equals(key) ||
                        "timer".equals(key) ||
                        "burst".equals(key) ||
                        "output".equals(key) ||
                        "exposurecompensation".equals(key) ||
                        "shutterspeed".equals(key) ||
                        "iso".equals(key)
                );
    }

    /**
     * Maps one entry to camera calls by key. Flash and output values are compared with localized
     * string resources; whitebalance and iso must parse as int, shutterspeed as long, focus as
     * float and exposurecompensation as a rational such as '1/3'.
     */
    public final void applyOverride(Override override) {
        try {
            switch (override.key) {
                case "output":
                    if (this.context.getString(R.string.override_output_low_processing_on).equals(override.value)) {
                        // RAW and low-processing output are exclusive preference flags: turning
                        // one on turns the other off.
                        this.prefs.edit().putBoolean("lowprocessing", true).putBoolean("raw", false).apply();
                    }
                    else if (this.context.getString(R.string.override_output_raw_on).equals(override.value)) {
                        this.prefs.edit().putBoolean("raw", true).putBoolean("lowprocessing", false).apply();
                    }
                    else {
                        Log.w("OverrideManager", "Unknown override value '" + override.value + "' for key '" + override.key + "'");
                    }
                    break ;
                case "flash":
                    if (this.context.getString(R.string.override_flash_on).equals(override.value)) {
                        this.camera.setFlashAlways();
                    }
                    else if (this.context.getString(R.string.override_flash_off).equals(override.value)) {
                        this.camera.setFlashOff();
                    }
                    else if (this.context.getString(R.string.override_flash_torch).equals(override.value)) {
                        // Torch is only requested when the camera reports front-facing; otherwise
                        // the value is accepted but nothing changes.
                        if (this.camera.isFrontFacing()) {
                            this.camera.setFlashTorch();
                        }
                    }
                    else {
                        Log.w("OverrideManager", "Unknown override value '" + override.value + "' for key '" + override.key + "'");
                    }
                    break;
                case "burst":
                    // Burst turns the flash off whatever its value is.
                    this.camera.setFlashOff();
                    break;
                case "whitebalance":
                    this.camera.setAwbMode(Integer.parseInt(override.value));
                    break;
                case "focus":
                    // Manual focus mode is selected before the distance is set.
                    this.camera.applyManualFocus();
                    this.camera.setFocusDistance(Float.parseFloat(override.value));
                    break;
                case "timer":
                    // Timer has no camera effect here; it is only kept in the list.
                    break;
                case "exposurecompensation":
                    this.camera.setExposureCompensation(Rational.parseRational(override.value));
                    break;
                case "iso":
                    // Manual ISO and exposure time need auto exposure off, so both cases disable
                    // it before setting the value.
                    this.camera.disableAutoExposure();
                    this.camera.setIso(Integer.parseInt(override.value));
                    break;
                case "shutterspeed":
                    this.camera.disableAutoExposure();
                    this.camera.setExposureTime(Long.parseLong(override.value));
                    break ;
                default:
                    Log.w("OverrideManager", "Unable to activate unknown override '" + override.key + "' with value '" + override.value + "'");
                    break;
            }
        } catch (RuntimeException re) {
            // Parse failures, such as a non-numeric iso value, throw NumberFormatException, which
            // is a RuntimeException; it is logged and not passed on.
            Log.w("OverrideManager", "Unable to parse override value '" + override.value + "' for key '" + override.key + "'");
        } catch (CameraOverrideException cae) {
            // CameraOverrideException is a checked exception, so some camera call above declares
            // it; it is logged and the entry stays in the list.
            Log.w("OverrideManager", "Unable to activate camera override '" + override.key + "' with value '" + override.value + "'");
        }
    }


    public final void removeOverride(Override override) {
        if (override == null) return ;

        try {
            switch (override.key) {
                case "output":
                    prefs.edit().putBoolean("lowprocessing", false).apply();
                    prefs.edit().putBoolean("raw", false).apply();
                    break;
                case "flash":
                    // Flash is disabled only on a front-facing camera and only when no burst entry
                    // is listed, since burst also controls the flash.
                    if (this.camera.isFrontFacing() && !hasOverride("burst")) {
                        this.camera.disableFlash();
                    }
                    break;
                case "whitebalance":
                    if (this.camera.isSessionActive()) {
                        // The preview request is changed under the camera's request lock and sent
                        // again so the live preview returns to auto white balance; with no active
                        // session nothing is sent.
                        synchronized (this.camera.requestLock) {
                            this.camera.previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                            this.camera.updatePreview();
                        }
                    }
                    break;
                case "focus":
                    this.camera.enableContinuousFocus();
                    break;
                case "burst":
                    // Flash is left alone while a flash entry is listed, so removing burst does
                    // not undo a chosen flash mode.
                    if (!hasOverride("flash")) {
                        this.camera.disableFlash();
                    }
                    break;
                case "timer":
                    break ;
                case "exposurecompensation":
                    // Resets exposure compensation to zero steps rather than restoring an earlier
                    // value.
                    this.camera.setExposureCompensationSteps(0);
                    break ;
                case "iso":
                    // ISO and shutter speed share the auto-exposure switch; it is turned back on
                    // only when the other manual entry is not listed.
                    if (!hasOverride("shutterspeed")) {
                        this.camera.enableAutoExposure();
                    }
                    break ;
                case "shutterspeed":
                    if (!hasOverride("iso")) {
                        this.camera.enableAutoExposure();
                    }
                    break ;
                default:
                    Log.w("OverrideManager", "Unable to deactivate unknown override '" + override.key + "' with value '" + override.value + "'");
                    break;
            }
        } catch (CameraOverrideException cae) {
            Log.w("OverrideManager", "Unable to deactivate camera override '" + override.key + "' with value '" + override.value + "'");
        }
    }

    /**
     * Returns a sorted copy of the keys, joined by commas; e.g. entries timer and iso give
     * 'iso,timer', and an empty list gives ''.
     */
    public String keyList() {
        ArrayList<String> keys = new ArrayList<>();
        for (Override override : overrides) {
            keys.add(override.key);
        }

        Collections.sort(keys);

        String keyList = "";
        for (String key : keys) {
            if (keyList.length() > 0) {
                keyList += ",";
            }

            keyList += key;
        }

        return keyList;
    }

    /**
     * A simple key-value pair class.
     */
    public static class Override {
        /**
         * Key and value are mutable; addOverride overwrites value on an existing entry.
         */
        public String key ;
        public String value ;

        public Override(String key, String value) {
            this.key = key ;
            this.value = value ;
        }
    }
}
