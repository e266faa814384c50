/*
 * Binds each preset from a PresetManager to a list row that shows its name and one icon per
 * override in that preset. onCreateViewHolder makes row views, and onBindViewHolder refills them
 * as the RecyclerView scrolls. The item count reads the store's preset list directly, so the
 * adapter must be notified after that list changes.
 */
package app.capture;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranevo.shoot.le.R;

public class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.PresetViewHolder> {
    public PresetManager store ;

    public PresetAdapter(PresetManager store) {
        this.store = store ;
    }

    @Override
    public int getItemCount() {
        return store.presets.size() ;
    }

    @Override
    public void onBindViewHolder(PresetViewHolder holder, int position) {
        PresetManager.Preset preset = store.getPreset(position) ;
        holder.title.setText(preset.name);
        // Row views are reused for other presets, so icons from an earlier bind are cleared before
        // the new ones are added.
        holder.iconContainer.removeAllViews();

        for (OverrideManager.Override override : preset.overrides) {
            Context context = holder.itemView.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent, so the layout's own root layout attributes are ignored and
            // the container supplies default params when addView runs.
            ImageView icon = (ImageView) inflater.inflate(R.layout.override_preset_icon, null);
            // The keys are the nine that OverrideManager accepts; flash and output also choose an
            // icon by value, while each other key has a single icon.
            switch (override.key) {
                case "flash":
                    if (override.value.equals(context.getString(R.string.override_flash_on))) {
                        icon.setImageResource(R.drawable.ic_flash_on);
                    } else if (override.value.equals(context.getString(R.string.override_flash_off))) {
                        icon.setImageResource(R.drawable.ic_flash_off);
                    } else if (override.value.equals(context.getString(R.string.override_flash_torch))) {
                        icon.setImageResource(R.drawable.ic_flash_torch);
                    }
                    break;
                case "burst":
                    icon.setImageResource(R.drawable.ic_burst_mode);
                    break;
                case "focus":
                    icon.setImageResource(R.drawable.ic_focus);
                    break;
                case "whitebalance":
                    icon.setImageResource(R.drawable.ic_thermometer);
                    break;
                case "timer":
                    icon.setImageResource(R.drawable.ic_timer);
                    break;
                case "exposurecompensation":
                    icon.setImageResource(R.drawable.ic_exposure_compensation);
                    break;
                case "output":
                    if (override.value.equals(context.getString(R.string.override_output_raw_on))) {
                        icon.setImageResource(R.drawable.ic_raw);
                    } else if (override.value.equals(context.getString(R.string.override_output_low_processing_on))) {
                        icon.setImageResource(R.drawable.ic_view_comfy);
                    }
                    break;
                case "iso":
                    icon.setImageResource(R.drawable.ic_iso);
                    break;
                case "shutterspeed":
                    icon.setImageResource(R.drawable.ic_clock_fast);
                    break;
            }

            // The icon is added even when no case set an image, such as a flash value matching
            // none of the three strings, so it keeps whatever image the inflated layout gives it.
            holder.iconContainer.addView(icon);
        }
    }

    @Override
    public PresetViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.manage_presets_item, parent, false) ;
        return new PresetViewHolder(view) ;
    }

    public static class PresetViewHolder extends RecyclerView.ViewHolder {
        public TextView title ;
        public LinearLayout iconContainer;
        public PresetViewHolder(View itemView) {
            super(itemView);

            this.title = itemView.findViewById(R.id.manage_presets_item_text);
            this.iconContainer = itemView.findViewById(R.id.manage_preset_item_icons);
        }
    }
}
