package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvolio.pna.R;

import net.mellalio.Setting;

import app.settings.PnaBasicSettingsFragment;

/**
 * rows of the settings screen: display name and value of each setting of the fragment
 */
public class SettingsAdapter extends BaseAdapter {

    private final PnaBasicSettingsFragment.Host host;

    public SettingsAdapter(PnaBasicSettingsFragment.Host host) {
        this.host = host;
    }

    @Override
    public int getCount() {
        return host.getHost().settings == null ? 0 : host.getHost().settings.size();
    }

    @Override
    public Setting getItem(int position) {
        return (Setting) host.getHost().settings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        }
        Setting setting = getItem(position);
        ((TextView) convertView.findViewById(R.id.list_item_title)).setText(setting.displayName);
        ((TextView) convertView.findViewById(R.id.list_item_value)).setText(setting.value);
        return convertView;
    }
}
