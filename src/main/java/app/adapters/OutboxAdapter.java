package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.dalvolio.pna.R;

public class OutboxAdapter extends BaseAdapter {

    final private String logTag = "w4s:MsgOutAdapter";
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy, HH:mm");
    private List items;
    LayoutInflater inflater;

    public OutboxAdapter(LayoutInflater inflater) {
        items = new ArrayList();
        this.inflater = inflater;
    }

    @Override
    public String getItem(int position) {
        return (String) items.get(position);
    }

    /**
     * Only the first argument is used, and only when it is a List. It is kept by reference, so
     * later changes to it are seen by the adapter. A null first argument throws on getClass.
     */
    public void setData(Object ... params){
        if (null!=params && params.length>0) {
            if (List.class.isAssignableFrom(params[0].getClass())) {
                items = (List) params[0];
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
     * creates a message row with header, text and icon
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A ViewHolder keeps references to children views to avoid unnecessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to reinflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.message_line_item, parent, false);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.line_title);
            holder.detail = (TextView) convertView.findViewById(R.id.line_value);
            holder.icon = (ImageView) convertView.findViewById(R.id.line_icon);

            convertView.setTag(holder);
        } else {
            // Get the ViewHolder back to get fast access to the TextViews.
            holder = (ViewHolder) convertView.getTag();
        }


        String title = getItem(position);

        // Items must be at least 17 characters long. Characters 0-14 form the header, 15-16 are
        // skipped, and the rest is the text. Shorter strings throw
        // StringIndexOutOfBoundsException.
        holder.title.setText(title.substring(0,15));
        holder.detail.setText(title.substring(17));
        // Outgoing rows always use the unread icon.
        holder.icon.setImageResource(R.drawable.ic_menu_messages_unread);
        holder.icon.setAdjustViewBounds(true);

        return convertView;
    }

    /**
     * General container for views.
     */
    static class ViewHolder {
        TextView title;
        ImageView icon;
        TextView detail;
    }
}
