/*
 * Stores named presets, each a list of override key/value pairs, as one string in
 * SharedPreferences under a chosen key. In that string, presets are joined by "|" and each is
 * "name;overrides", where overrides are "key=value" pairs joined by ",". load parses the string
 * and savePresets writes it back. Entries that don't split into the expected parts are logged and
 * skipped, so names, keys or values containing "|", ";", "," or "=" don't survive a round trip.
 */
package app.capture;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;

public class PresetManager {
    public SharedPreferences prefs;
    public String prefsKey;

    public static class Preset {
        public String name;
        public ArrayList<OverrideManager.Override> overrides;

        public Preset(String name, ArrayList<OverrideManager.Override> overrides) {
            this.name = name;
            this.overrides = overrides;
        }

        /**
         * Parses "k1=v1,k2=v2"; null or empty input gives an empty list. For example,
         * "iso=400,timer" keeps iso and logs "timer", and "a=b=c" splits into three parts and is
         * logged.
         */
        public Preset(String name, String serializedOverrides) {
            this.name = name;
            this.overrides = new ArrayList<>();
            if(null != serializedOverrides && serializedOverrides.length() > 0) {
                try {
                    for(String serializedOverride : serializedOverrides.split(",")) {
                        String overrideParts[] = serializedOverride.split("=");
                        if(2 == overrideParts.length) {
                            overrides.add(new OverrideManager.Override(overrideParts[0], overrideParts[1]));
                        } else {
                            Log.w("PresetManager", "Unable to parse override '" + serializedOverride + "'");
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Reverses the parsing constructor: overrides iso=400 and timer=3 give "iso=400,timer=3",
         * and an empty list gives "".
         */
        public String serializeOverrides() {
            String result = "";
            for(OverrideManager.Override override : overrides) {
                if(result.length() > 0) result += ",";
                result += override.key + "=" + override.value;
            }
            return result;
        }
    }

    public ArrayList<Preset> presets;

    public PresetManager(SharedPreferences prefs, String prefsKey) {
        this.prefs = prefs;
        load(prefsKey);
    }

    /**
     * A fresh list replaces the old one before reading, so a missing key leaves no presets. A
     * parse exception keeps the presets read up to that point.
     */
    public void load(String prefsKey) {
        this.prefsKey = prefsKey;
        this.presets = new ArrayList<>();
        String presetsRaw = prefs.getString(this.prefsKey, null);
        if(null == presetsRaw) return;
        String[] presetsList;
        try {
            if(presetsRaw.length() > 0) {
                presetsList = presetsRaw.split("\\|");
                for (String presetStr : presetsList) {
                    // A preset with no overrides serializes as "name;"; the limit keeps its
                    // trailing empty part, so it loads with no overrides.
                    String[] parts = presetStr.split(";", -1);
                    if(2 == parts.length) {
                        Preset preset = new Preset(parts[0], parts[1]);
                        presets.add(preset);
                    } else {
                        Log.w("PresetManager", "Unable to parse preset '" + presetStr + "'");
                    }
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    public Preset getPreset(int index) {
        if(index < 0 || index >= presets.size()) return null;
        int i = 0;
        for(Preset preset : presets) {
            if(i++ == index) return preset;
        }
        return null;
    }

    /**
     * For example, preset "A" with iso=400 and preset "B" with no overrides save as
     * "A;iso=400|B;". apply updates the in-memory preferences at once and writes to disk
     * asynchronously.
     */
    public final void savePresets() {
        String presetStr = "";
        for(Preset preset : presets) {
            presetStr += (presetStr.length() == 0 ? "" : "|");
            presetStr += preset.name + ";";
            presetStr += preset.serializeOverrides();
        }
        prefs.edit().putString(prefsKey, presetStr).apply();
    }

}
