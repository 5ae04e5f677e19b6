package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.dalvolio.pna.R;

/**
 * Adapter showing a plain list of text lines
 */
public class TextListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList items;

    public TextListAdapter(LayoutInflater inflater) {
        if (null==inflater)
            throw new IllegalArgumentException("Inflater must be supplied!");
        this.inflater = inflater;
        items = new ArrayList();
    }

    /**
     * Returns the live list, not a copy, so changes to it change what the adapter shows.
     */
    public ArrayList getItems(){
        return items;
    }

    @Override
    public String getItem(int position) {
        return (String) items.get(position);
    }

    /**
     * clears and drops the internal collection
     */
    public void clear(){
        items.clear();
        // After clear, setData must supply a new list before the adapter is counted or drawn,
        // since getCount and getItem dereference items.
        items = null;
    }

    public void setData(Object ... params){
        if (null!=params && params.length>0) {
            if (List.class.isAssignableFrom(params[0].getClass())) {
                // The argument must be an ArrayList, not just any List, or the cast throws. A null
                // first argument also throws on getClass.
                items = (ArrayList) params[0];
            }
        }
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * creates a view with a single text line
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String title = getItem(position);
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.text_list_item, parent, false);

            // Creates a ViewHolder and store a reference to the child view
            // we want to bind data to.
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.line_title);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextView.
            holder = (ViewHolder) convertView.getTag();
        }

        holder.text.setText(title);

        return convertView;
    }

    /**
     * General container for views.
     */
    static class ViewHolder {

        TextView text;

    }



}
