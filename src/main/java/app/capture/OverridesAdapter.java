/*
 * Binds the active camera overrides held by an OverrideManager to a RecyclerView, one row per
 * override with an icon and a short formatted value. Rows are read from the manager by position,
 * so adapter positions follow the order of overrideManager.overrides. addOverride and
 * removeOverride change the manager first and then send the matching item notification, which
 * RecyclerView needs to stay in step with getItemCount.
 */
package app.capture;

import android.content.Context;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranevo.shoot.le.R;

public class OverridesAdapter extends RecyclerView.Adapter<OverridesAdapter.ViewHolder> {
    public OverrideManager overrideManager;

    public OverridesAdapter(OverrideManager overrideManager) {
        this.overrideManager = overrideManager;
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.override_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        OverrideManager.Override override = overrideManager.getOverride(position);
        final String key = override.key;
        String value = override.value;

        Context context = holder.icon.getContext();
        // Some branches call setAllCaps(false) and none set it back. Keeping holders out of the
        // recycle pool stops that casing from carrying over to another row.
        holder.setIsRecyclable(false);
        holder.itemView.setTag(key);

        // Each case sets the icon and text and returns; only "burst" breaks out to the shared
        // setText at the end. Unknown keys log a warning and leave the row as inflated. In the
        // numeric cases a parse failure logs and leaves the text unset.
        switch (key) {
            case "flash":
                // Flash and output values are compared with localized string resources, so a
                // stored value must equal that resource text exactly; the row then shows the value
                // itself.
                if (context.getString(R.string.override_flash_on).equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_flash_on);
                } else if (context.getString(R.string.override_flash_off).equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_flash_off);
                } else if (context.getString(R.string.override_flash_torch).equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_flash_torch);
                } else {
                    Log.w("OverridesAdapter", "Unknown override value '" + value + "' for key '" + key);
                }
                holder.text.setText(value);
                return;
            case "focus":
                holder.icon.setImageResource(R.drawable.ic_focus);
                try {
                    // The value is treated as a reciprocal distance: 0 shows infinity, otherwise
                    // 1/value is the distance in metres.
                    float dist = Float.parseFloat(value);
                    if(0 == dist) {
                        holder.text.setText("∞");
                    } else {
                        dist = 1/dist;
                        // Examples: value 20 gives 0.05 m, shown as "5 cm"; value 4 gives 0.25 m,
                        // rounded to tens as "30 cm"; value 0.5 gives "2.0 m"; value 0.1 gives "10
                        // m".
                        if(dist < 0.1f) {
                            holder.text.setText(Math.round(dist * 100) + " cm");
                        } else if(dist < 1f) {
                            holder.text.setText(Math.round(dist * 10) * 10 + " cm");
                        } else if(dist <= 5f) {
                            holder.text.setText(Math.round(dist * 10) / 10f + " m");
                        } else {
                            holder.text.setText(Math.round(dist) + " m");
                        }
                        // Keeps the lowercase "cm" and "m" units. The infinity branch leaves
                        // casing alone.
                        holder.text.setAllCaps(false);
                    }
                    return;
                } catch(RuntimeException ex) {
                    Log.w("OverridesAdapter", "Unable to parse override value '" + value + "' for key '" + key + "'");
                }
                return;
            case "output":
                if (context.getString(R.string.override_output_low_processing_on).equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_view_comfy);
                } else if (context.getString(R.string.override_output_raw_on).equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_raw);
                } else {
                    Log.w("OverridesAdapter", "Unknown override value '" + value + "' for key '" + key);
                }
                holder.text.setText(value);
                return;
            case "whitebalance":
                // White balance values are numeric strings from "2" to "8". Only the icon depends
                // on the value; the text is the same label for every value.
                if ("2".equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_wb_incandescent);
                } else if ("3".equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_wb_iridescent);
                } else if ("4".equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_wb_iridescent_more);
                } else if ("5".equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_wb_sunny);
                } else if ("6".equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_wb_cloudy);
                } else if ("7".equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_wb_twilight);
                } else if ("8".equals(value)) {
                    holder.icon.setImageResource(R.drawable.ic_wb_shade);
                } else {
                    Log.w("OverridesAdapter", "Unknown override value '" + value + "' for key '" + key);
                }
                holder.text.setText(context.getString(R.string.override_white_balance_item));
                return;
            case "iso":
                holder.icon.setImageResource(R.drawable.ic_iso);
                try {
                    // Parsing and printing again normalises the number, so "0400" shows as "400".
                    // Anything that isn't an integer goes to the catch.
                    holder.text.setText("" + Integer.parseInt(value));
                    return;
                } catch(RuntimeException ex) {
                    Log.w("OverridesAdapter", "Unable to parse override value '" + value + "' for key '" + key + "'");
                }
                return;
            case "exposurecompensation":
                holder.icon.setImageResource(R.drawable.ic_exposure_compensation);
                try {
                    Rational rational = Rational.parseRational(value);
                    // "+" is added for a positive numerator and "±" for zero; a negative value
                    // already prints its "-". The value is rounded to one decimal: "1/3" shows
                    // "+0.3", "-1/2" shows "-0.5", "0/1" shows "±0.0".
                    holder.text.setText(String.valueOf(rational.getNumerator() > 0 ? "+" : rational.getNumerator() == 0 ? "±" : "") + (Math.round(rational.floatValue() * 10) / 10f));
                    return;
                } catch(RuntimeException ex) {
                    Log.w("OverridesAdapter", "Unable to parse override value '" + value + "' for key '" + key + "'");
                }
                return;
            case "shutterspeed":
                holder.icon.setImageResource(R.drawable.ic_clock_fast);
                try {
                    // The value is an exposure time in nanoseconds. Up to 3.3333334e8 ns it is
                    // shown as 1/N, with N rounded to thousands above 20000. Examples: 1000000
                    // gives "1/1000", 40000 gives "1/25000", and 500000000 gives "0.5 s".
                    long exposureTime = Long.parseLong(value);
                    if(exposureTime <= 3.3333334e8f) {
                        if(1e9f / exposureTime > 20000) {
                            holder.text.setText("1/" + Math.round(1e9f / exposureTime / 1000) * 1000);
                        } else {
                            holder.text.setText("1/" + Math.round(1e9f / exposureTime));
                        }
                    } else {
                        holder.text.setText((Math.round((exposureTime / 1e9f)* 10) / 10f) + " s");
                    }
                    holder.text.setAllCaps(false);
                    return;
                } catch(RuntimeException ex) {
                    Log.w("OverridesAdapter", "Unable to parse override value '" + value + "' for key '" + key + "'");
                }
                return;
            case "burst":
                holder.icon.setImageResource(R.drawable.ic_burst_mode);
                // Burst has no special formatting and falls through to the shared setText, which
                // shows the raw value.
                break;
            case "timer":
                holder.icon.setImageResource(R.drawable.ic_timer);
                // The stored timer value is shown as seconds without conversion.
                holder.text.setText(value + " s");
                holder.text.setAllCaps(false);
                return;
            default:
                Log.w("OverridesAdapter", "Unknown override key '" + key + "' with value '" + value + "'");
                return;
        }

        holder.text.setText(value);
    }

    /**
     * Returns the first position whose key matches, scanning in list order. Returns -1 when the
     * manager reports no such key.
     */
    public int indexOfOverride(String key) {
        if(overrideManager.hasOverride(key)) {
            int index = 0;
            for(OverrideManager.Override override : overrideManager.overrides) {
                if(override.key.equals(key)) return index;
                index++;
            }
        }
        return -1;
    }

    /**
     * The count is read straight from the manager's list, so every change to that list needs a
     * matching notification.
     */
    @Override public int getItemCount() {
        return overrideManager.overrides.size();
    }

    public void removeOverride(String key) {
        if(overrideManager.hasOverride(key)) {
            // The index is taken before anything is removed, because notifyItemRangeRemoved needs
            // the row's old position. The list is saved before the view is notified.
            final int index = overrideManager.indexOfKey(key);
            overrideManager.removeOverride(overrideManager.getOverride(index));
            overrideManager.overrides.remove(index);
            overrideManager.saveOverrides();
            notifyItemRangeRemoved(index, 1);
        }
    }

    /**
     * An existing key is reported as changed at its current index. A new key is reported as
     * inserted at the list size taken before adding.
     */
    public void addOverride(OverrideManager.Override override) {
        String key = override.key;
        if(overrideManager.hasOverride(key)) {
            final int index = overrideManager.indexOfKey(key);
            overrideManager.addOverride(override);
            notifyItemRangeChanged(index, 1);
        } else {
            final int startIndex = overrideManager.overrides.size();
            overrideManager.addOverride(override);
            notifyItemRangeInserted(startIndex, 1);
        }
    }

    /**
     * Holds the row's icon and text views, looked up once from the inflated override_list_item
     * layout.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView text;

        public ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.override_list_item_icon);
            text = view.findViewById(R.id.override_list_item_text);
        }
    }
}
