package app.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.dalvolio.pna.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class InboxAdapterTest {

    @Test
    public void rowShowsDateTextAndReadState() {
        Context ctx = RuntimeEnvironment.getApplication();
        InboxAdapter adapter = new InboxAdapter(LayoutInflater.from(ctx));
        adapter.setData(Arrays.asList("01.02.26, 10:15 | Bitte zurückrufen", "02.02.26, 08:00 | Ladung fertig"),
                Arrays.asList(true, false));
        FrameLayout parent = new FrameLayout(ctx);

        View first = adapter.getView(0, null, parent);
        assertEquals("01.02.26, 10:15", ((TextView) first.findViewById(R.id.line_title)).getText().toString());
        assertEquals("Bitte zurückrufen", ((TextView) first.findViewById(R.id.line_value)).getText().toString().trim());
        assertEquals(R.drawable.ic_menu_messages_unread,
                shadowOf(((ImageView) first.findViewById(R.id.line_icon)).getDrawable()).getCreatedFromResId());

        View second = adapter.getView(1, first, parent);
        assertEquals("Ladung fertig", ((TextView) second.findViewById(R.id.line_value)).getText().toString().trim());
        assertEquals(R.drawable.ic_menu_messages_read,
                shadowOf(((ImageView) second.findViewById(R.id.line_icon)).getDrawable()).getCreatedFromResId());
    }
}
